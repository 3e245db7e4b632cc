/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity. There is no GL surface here: a task for
 * the GL thread runs on the UI thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
