/*
 * The start: Robolectric, as the host, creates the Application and taps the launcher icon, with
 * the game server stand-in running; it prints what the screen shows. Run with
 * -Drobolectric.logging=stdout to see the log lines of the app and its stand-ins.
 */
package com.zenvenor.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Host.startGameServer();
		Activity top = Host.launch();
		Host.idle(5000);
		System.out.println("screen: " + Host.screen(top));
	}
}
