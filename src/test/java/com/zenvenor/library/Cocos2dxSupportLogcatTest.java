/*
 * Checks that the logcat capture writes one timestamped file into the folder it is given, creating
 * that folder when needed, and falls back to the app's files folder when the path cannot be a
 * folder.
 */
package com.zenvenor.library;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxSupportLogcatTest {

	private static boolean hasLog(File folder) {
		String[] names = folder.list();
		// Passes only when the folder holds exactly one file named like "logcat-YYYY-MM-DD
		// hh:mm:ss.log"; a second file fails the check.
		return names != null && names.length == 1 && names[0].matches("logcat-\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.log");
	}

	@Test
	public void logGoesIntoTheFolderOrElseTheFilesFolder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File folder = new File(app.getCacheDir(), "logs/today");
		Cocos2dxSupportLogcat.getInstance(app).start(folder.getPath());
		// The second start on the same instance must not open another file, since hasLog requires
		// exactly one.
		Cocos2dxSupportLogcat.getInstance(app).start(folder.getPath());
		Cocos2dxSupportLogcat.getInstance(app).stop();
		assertTrue(hasLog(folder));

		File plainFile = new File(app.getCacheDir(), "plain");
		assertTrue(plainFile.createNewFile());
		// "plain" is a regular file, so no folder can be made under it and the log goes to
		// getFilesDir instead.
		Cocos2dxSupportLogcat.getInstance(app).start(new File(plainFile, "logs").getPath());
		Cocos2dxSupportLogcat.getInstance(app).stop();
		assertTrue(hasLog(app.getFilesDir()));
	}
}
