package com.zenvenor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.Cocos2dxSupportLogcat;
import com.zenvenor.library.MobileInfo;
import com.zenvenor.sdk.SDK;
import com.zenvenor.sdk.TopWindowClass;
import com.zenvenor.start.Host;

import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the game as Android and the host do; after each test the process is new again. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	@Before
	public void gameServerUp() {
		Host.startGameServer();
	}

	@After
	public void newProcess() throws Exception {
		set(AFSDK.class, "mInstance", null);
		set(AFSDK.class, "mContext", null);
		AFSDK.isAttachSDK = true;
		AFSDK.popWin = null;
		AFSDK.functionID = 0;
		AFSDK.DialogShowing = false;
		set(SDK.class, "canLogin", true);
		set(SDK.class, "mUid", null);
		set(SDK.class, "mSession", null);
		SDK.machineCodeSent = false;
		for (String field : new String[] {"mContext", "mAlarm", "mPendingList", "mLock"}) {
			set(Cocos2dxSupportClass.class, field, null);
		}
		set(Cocos2dxSupportClass.class, "isGettingCpid", false);
		Cocos2dxSupportActivity.mHandler = null;
		set(Cocos2dxSupportActivity.class, "activityState", 0);
		set(TopWindowClass.class, "popupWindow", null);
		set(Cocos2dxSupportLogcat.class, "INSTANCE", null);
		MobileInfo.isPlatformChange = false;
		System.clearProperty("mi.login.code");
		System.clearProperty("mi.exit.code");
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A launch after the agreement was accepted; returns the activity on top, the splash. */
	protected static Activity laterLaunch() {
		RuntimeEnvironment.getApplication().getSharedPreferences("SHARE_APP_TAG", 0).edit()
				.putBoolean("authorize", true).commit();
		return Host.launch();
	}

	/** A later launch: the game activity with its splash faded and the SDK initialised. */
	protected static AppActivity startGame() {
		laterLaunch();
		idle(5000);
		return (AppActivity) AFSDK.getInstance().getContext();
	}

	/** A server on this machine that answers every request with an error page; its address. */
	protected static String errorPage() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>502 Bad Gateway</html>".getBytes();
			exchange.sendResponseHeaders(502, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** All that was logged under tag, a line each. */
	protected static String log(String tag) {
		StringBuilder out = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.append(item.msg).append('\n');
		}
		return out.toString();
	}

	protected static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	/** What the Lua side received, a "NAME/param" string a line. */
	protected static String lua() {
		return log("Lua").replaceAll("function \\d+ <- ", "");
	}

	/** Runs the main thread until done, as answers from the server arrive. */
	protected static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("never came: " + what, done.getAsBoolean());
	}

	protected static void waitFor(String tag, String text) throws InterruptedException {
		waitUntil(text + " in log " + tag, () -> log(tag).contains(text));
	}

	protected static void waitForToast(String text) throws InterruptedException {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A tap on a button of the dialog on top. */
	protected static void press(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs action with the process's exit refused; tells whether an exit was asked for. */
	protected static boolean exitAsked(Runnable action) {
		final boolean[] asked = {false};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				asked[0] = true;
				throw new SecurityException("exit refused");
			}
		});
		try {
			action.run();
		} catch (SecurityException refused) {
		} finally {
			System.setSecurityManager(null);
		}
		return asked[0];
	}
}
