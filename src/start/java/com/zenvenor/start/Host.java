/*
 * The host's part, as Android does it, for the start and the tests under Robolectric: the
 * launcher tap, the activities the app starts, time passing on the main thread, and the game
 * server stand-in at the URLs that AppInfo.properties names.
 */
package com.zenvenor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvenor.library.AFSDK;
import com.zenvenor.sdk.MainActivity;

import gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class Host {

	public static void startGameServer() {
		GameServer.start(AFSDK.getInstance().getValue("Client_Url"), AFSDK.getInstance().getValue("Send_Imei_Url"));
	}

	/** A tap on the app's icon: the launcher activity, then each activity it starts. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		return follow();
	}

	/** Creates, in order, each activity that the app asked Android to start; returns the last. */
	public static Activity follow() {
		Application app = RuntimeEnvironment.getApplication();
		Activity last = null;
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			ComponentName component = next.getComponent();
			if (component == null || !component.getPackageName().equals(app.getPackageName())) {
				System.out.println("started outside the app: " + next);
				continue;
			}
			try {
				Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
				last = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return last;
	}

	/** Lets ms of time pass on the main thread, then waits for answers from other threads. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (int i = 0; i < 50; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What the screen shows: the dialog on top with its title, text and buttons, else the activity. */
	public static String screen(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return activity == null ? "nothing" : activity.getClass().getName();
		}
		StringBuilder out = new StringBuilder("dialog");
		if (dialog instanceof AlertDialog) {
			out.append("\n  title: ").append(shadowOf((AlertDialog) dialog).getTitle());
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			View view = shadowOf((AlertDialog) dialog).getView();
			if (message != null && message.length() > 0) {
				out.append("\n  text: ").append(message);
			} else if (view instanceof TextView) {
				out.append("\n  text: ").append(((TextView) view).getText());
			}
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE) {
					out.append("\n  button: ").append(button.getText());
				}
			}
		}
		return out.toString();
	}
}
