/*
 * Stand-in for the second channel SDK's start-up: the call logs, with tag "Ledi", every argument
 * it is handed.
 */
package com.qt.ld;

import android.app.Activity;
import android.util.Log;

public class LediDialogd {

	public static void quick(Activity activity, String gameId, String channelId) {
		Log.i("Ledi", "quick [" + activity.getClass().getName() + ", " + gameId + ", " + channelId + "]");
	}
}
