package com.zenvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameTestBase {

	@Test
	public void loginChecksTheUidWithTheServerAndGivesTheGameItsUid() throws Exception {
		startGame();
		Cocos2dxSupportClass.supportLoginView();
		idle(0);
		assertEquals("请稍后...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Stub uid 10001 reaches Lua as mi_10001 after the server's check_uid and is kept as
		// Game_Used_Uid. The progress dialog closes within the next second.
		waitFor("Lua", "LOGINRESULT/mi_10001");
		assertEquals("mi_10001", AFSDK.globalGetValue("Game_Used_Uid"));
		assertTrue(log("GameServer").contains("GET /client/check_uid {session="));
		assertTrue(log("Ledi").contains("dologin [10001, ]"));
		idle(1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refusedOrUnreachableCheckGivesAnEmptyLoginAndAllowsAnother() throws Exception {
		startGame();
		// An error page, a reply the login cannot read and a closed port each give Lua an empty
		// LOGINRESULT. The three miLogin calls show that each failure allows a new login.
		AFSDK.globalSetValue("Client_Url", errorPage());
		AFSDK.AF_Login();
		waitFor("Lua", "LOGINRESULT/\n");
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:18680/imei?unreadable=");
		AFSDK.AF_Login();
		waitUntil("a second empty login", () -> count(lua(), "LOGINRESULT/\n") == 2);
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:1/client");
		AFSDK.AF_Login();
		idle(0);
		assertEquals(3, count(log("MiSDK"), "miLogin"));
		waitUntil("a third empty login", () -> count(lua(), "LOGINRESULT/\n") == 3);
	}

	@Test
	public void cancelledLoginAsksAgainButLoginInProgressWaits() {
		startGame();
		System.setProperty("mi.login.code", "-12");
		AFSDK.AF_Login();
		for (int i = 0; i < 5; i++) {
			// With code -12 the login is asked again: running five main-thread tasks one at a time
			// makes five miLogin calls.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(5, count(log("MiSDK"), "miLogin code=-12"));
		// The retry still queued runs under -18006, and AF_Login during that login adds no call,
		// so only one miLogin with -18006 is logged.
		System.setProperty("mi.login.code", "-18006");
		idle(0);
		AFSDK.AF_Login();
		idle(0);
		assertEquals(1, count(log("MiSDK"), "miLogin code=-18006"));
	}

	@Test
	public void developmentLoginDialogKeepsTheNameAndRefusesAnEmptyOne() {
		startGame();
		AFSDK.isAttachSDK = false;
		Cocos2dxSupportClass.supportLoginView();
		idle(0);
		AlertDialog first = dialog();
		press(AlertDialog.BUTTON_POSITIVE);
		// An empty name is refused with a toast and a new dialog.
		assertEquals("用户名为空。", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog() != first && dialog().isShowing());
		((EditText) shadowOf(dialog()).getView()).setText(" tester ");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(lua().endsWith("LOGINRESULT/tester\n"));
		AFSDK.AF_SwitchAccount();
		idle(0);
		assertEquals("tester", ((EditText) shadowOf(dialog()).getView()).getText().toString());
	}

	@Test
	public void switchAccountClearsBothUidsAndLogsInAgain() throws Exception {
		startGame();
		AFSDK.AF_Login();
		waitFor("Lua", "LOGINRESULT/mi_10001");
		idle(1000);
		System.setProperty("mi.uid", "20002");
		AFSDK.AF_SwitchAccount();
		// Switching empties both uids at once, before the new login's answer, which then brings
		// mi_20002.
		assertEquals("", AFSDK.globalGetValue("Game_Sdk_Uid") + AFSDK.globalGetValue("Game_Used_Uid"));
		waitFor("Lua", "LOGINRESULT/mi_20002");
		System.clearProperty("mi.uid");
	}

	@Test
	public void sessionCheckAsksTheServer() throws Exception {
		startGame();
		AFSDK.AF_CheckSessionValid();
		// Before any login the check is false, and after it the check is true using CHECK_UID.
		// With an error page it is false again.
		waitFor("Lua", "SESSIONRESULT/false");
		AFSDK.AF_Login();
		waitFor("Lua", "LOGINRESULT/mi_10001");
		AFSDK.AF_CheckSessionValid();
		waitFor("Lua", "SESSIONRESULT/true");
		assertTrue(log("GameServer").contains("GET /client {operation=CHECK_UID, session="));
		AFSDK.globalSetValue("Client_Url", errorPage());
		AFSDK.AF_CheckSessionValid();
		waitUntil("a refused check", () -> count(lua(), "SESSIONRESULT/false") == 2);
	}
}
