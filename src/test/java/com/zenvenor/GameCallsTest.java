/*
 * Calls the game's entry points in AFSDK and Cocos2dxSupportClass on a started game. It checks
 * what reaches the logs, toasts, dialogs and the activity for role reports, quitting, Lua results,
 * lifecycle events, login checks, the phone-state permission and a failed init. GameTestBase
 * restores a new process state after each test.
 */
package com.zenvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.PowerManager;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.library.MobileInfo;
import com.zenvenor.start.Host;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

public class GameCallsTest extends GameTestBase {

	@Test
	public void roleReportsCarryTheRoleButNeverTheSoldier() {
		startGame();
		String[][] role = {{"Game_Role_Name", "凯撒"}, {"Game_Role_Identityid", "r42"}, {"Game_Role_Level", "12"},
				{"Game_Server_Id", "7"}, {"Game_Server_Name", "罗马"}, {"Game_Role_Vip_Level", "3"},
				{"Game_Role_Create_Date", "2026-12-01"}};
		for (String[] value : role) {
			AFSDK.globalSetValue(value[0], value[1]);
		}
		AFSDK.AF_OnEnterGame();
		AFSDK.AF_OnRoleCreate();
		AFSDK.AF_OnRoleLevelUp();
		// Runs any report queued on the main thread before the role name changes.
		idle(0);
		AFSDK.globalSetValue("Game_Role_Name", "部队战士");
		AFSDK.AF_OnEnterGame();
		idle(0);
		// Removing every line that is not a roleInfo1 report leaves exactly two, both with the
		// first name, so the call made under the second name added none.
		assertEquals("roleInfo1 [7, 罗马, 凯撒, r42, 12, 3, 2026-12-01]\n".repeat(2), log("Ledi").replaceAll("(?m)^(?!roleInfo1).*\n", ""));
		assertFalse(log("Cocos2dx").contains("Exception"));
	}

	@Test
	public void userCentreIsNotSupported() {
		startGame();
		AFSDK.AF_EnterUserCenter();
		idle(0);
		assertEquals("暂不支持个人中心", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quitEndsTheGameOnlyOnCode10001() {
		AppActivity game = startGame();
		// mi.exit.code sets what the stub's exit answers, and 10002 must leave the game running.
		// With the property cleared, AF_QuitDialog asks for a process exit, which exitAsked
		// refuses, and the activity finishes.
		System.setProperty("mi.exit.code", "10002");
		AFSDK.AF_QuitDialog();
		idle(0);
		assertFalse(game.isFinishing());
		System.clearProperty("mi.exit.code");
		assertTrue(exitAsked(() -> {
			AFSDK.AF_QuitDialog();
			idle(0);
		}));
		assertTrue(game.isFinishing());
	}

	@Test
	public void developmentQuitAsksFirst() {
		AppActivity game = startGame();
		// Without the attached SDK, quitting shows the game's own confirm dialog. Its negative
		// button only closes it, and its positive button asks for the exit.
		AFSDK.isAttachSDK = false;
		AFSDK.AF_QuitDialog();
		idle(0);
		assertEquals("退出游戏 ?", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing() || game.isFinishing());
		AFSDK.AF_QuitDialog();
		idle(0);
		assertTrue(exitAsked(() -> press(AlertDialog.BUTTON_POSITIVE)));
		assertTrue(game.isFinishing());
	}

	@Test
	public void resultsGoToTheLuaFunctionOfGlobalInit() throws Exception {
		startGame();
		// Results go to the Lua function id given here, 7, as the Lua log line shows. A key never
		// set reads as "".
		AFSDK.globalInit("cocos2dx", 7);
		AFSDK.globalSetValue("Game_Server_Id", "9");
		assertEquals("9", AFSDK.globalGetValue("Game_Server_Id"));
		assertEquals("", AFSDK.globalGetValue("never_set"));
		assertEquals("1.0.0", Cocos2dxSupportClass.supportGetVersion());
		AFSDK.AF_CheckSessionValid();
		waitFor("Lua", "function 7 <- SESSIONRESULT/false");
	}

	@Test
	public void activityEventsReachTheChannelMethodsRegisteredForThem() {
		// The activity is built directly rather than through the launcher. follow and 5000 ms let
		// the splash it opens fade so the SDK init runs.
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		Host.follow();
		idle(5000);
		String[] events = {"On_Start", "On_Restart", "On_Pause", "On_Stop", "On_Destroy", "Get_Focus", "Lost_Focus",
				"On_Configuration_Changed", "On_Activity_Result", "On_New_Intent"};
		for (String event : events) {
			// Each event gets a function name under Fun_Android_<event>. The log line "method =
			// channel_<event>" shows that name was looked up and called.
			AFSDK.getInstance().registerFunction("Fun_Android_" + event, "channel_" + event);
		}
		// On_Resume is mapped to a real method instead, and its toast is checked at the end.
		AFSDK.getInstance().registerFunction("Fun_Android_On_Resume", "SDK_EnterUserCenter");
		game.pause().stop().restart().start().resume();
		game.windowFocusChanged(false).windowFocusChanged(true);
		Configuration turned = new Configuration(game.get().getResources().getConfiguration());
		// PORTRAIT and LANDSCAPE are 1 and 2, so this swaps them: from landscape, 1 + 2 - 2 = 1.
		turned.orientation = Configuration.ORIENTATION_PORTRAIT + Configuration.ORIENTATION_LANDSCAPE - turned.orientation;
		game.configurationChange(turned);
		Intent pick = new Intent(Intent.ACTION_PICK);
		game.get().startActivityForResult(pick, 5);
		shadowOf(game.get()).receiveResult(pick, Activity.RESULT_OK, new Intent());
		game.newIntent(new Intent()).pause().stop().destroy();
		idle(0);
		for (String event : events) {
			assertTrue(event, log("Cocos2dx").contains("method = channel_" + event + "\n"));
		}
		assertEquals("暂不支持个人中心", ShadowToast.getTextOfLatestToast());
		// After destroy, no wake lock may still be held.
		assertFalse(shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService("power")).getLatestWakeLock().isHeld());
	}

	@Test
	public void loginResultNeedsSdkAndUidAndTheFirstAppAndUnknownKeysCallNothing() {
		startGame();
		AFSDK.globalSetValue("Game_Sdk_Uid", "");
		// Message 1002 with an empty Game_Sdk_Uid only shows a toast. With a uid but
		// isPlatformChange set, another toast shows and no LOGINRESULT reaches Lua.
		AFSDK.getInstance().sendEmptyMessage(1002);
		idle(0);
		assertEquals("!!! sdk 或 sdk_uid 为空，请检查", ShadowToast.getTextOfLatestToast());
		AFSDK.globalSetValue("Game_Sdk_Uid", "5");
		MobileInfo.isPlatformChange = true;
		AFSDK.getInstance().sendEmptyMessage(1002);
		AFSDK.AF_CheckAuthenticate();
		idle(0);
		assertEquals("请使用第一次登录游戏的应用登录", ShadowToast.getTextOfLatestToast());
		assertFalse(lua().contains("LOGINRESULT") || log("Cocos2dx").contains("Exception"));
		// MD5 comes back as 32 characters even for an empty string, and "abc" gives its well-known
		// digest.
		assertEquals(32, AFSDK.getInstance().getMD5("").length());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AFSDK.getInstance().getMD5("abc"));
	}

	@Test
	public void permissionIsAskedAgainOnlyAfter48HoursWhenARationaleIsDue() {
		AppActivity game = startGame();
		PermissionsRequest first = shadowOf(game).getLastRequestedPermission();
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
		long now = System.currentTimeMillis() / 1000;
		// The last request time is kept in seconds under jurisdictionTime. 47 hours ago is inside
		// the 48-hour wait, so no new request is made and the last request is the same object.
		game.getSharedPreferences("SHARE_APP_TAG", 0).edit().putLong("jurisdictionTime", now - 47 * 3600).commit();
		assertFalse(AFSDK.getJurisdiction(true));
		assertSame(first, shadowOf(game).getLastRequestedPermission());
		// 49 hours ago is past the wait, so a new request replaces the first.
		game.getSharedPreferences("SHARE_APP_TAG", 0).edit().putLong("jurisdictionTime", now - 49 * 3600).commit();
		assertFalse(AFSDK.getJurisdiction(true));
		assertNotSame(first, shadowOf(game).getLastRequestedPermission());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(AFSDK.getJurisdiction(false));
	}

	@Test
	public void failedInitIsToldAndTriedAgain() {
		startGame();
		// A false INITRESULT is not passed to Lua. It shows a toast and runs the agreement
		// callback a second time.
		Cocos2dxSupportClass.supportReturnResult(0, "INITRESULT/false");
		idle(0);
		assertEquals("SDK初始化失败, 重试", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(log("MiSDK"), "onUserAgreed"));
		assertFalse(lua().contains("INITRESULT"));
	}
}
