/*
 * Follows the launch from the launcher tap: the agreement dialog on a first launch, then the
 * splash and game activity once it is accepted. It also covers the SDK init with its globals and
 * permission request, the logo fitted to the screen, and the machine code sent once phone-state
 * permission is granted.
 */
package com.zenvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.sdk.SDK;
import com.zenvenor.start.Host;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends GameTestBase {

	@Test
	public void firstLaunchAsksForTheAgreementAndAcceptOpensTheGame() {
		// Before the agreement no activity is started, so follow finds none and returns null.
		assertEquals(null, Host.launch());
		AlertDialog first = dialog();
		assertEquals("用户协议和隐私政策 ", shadowOf(first).getTitle().toString());
		TextView text = (TextView) shadowOf(first).getView();
		assertTrue(text.getText().toString().contains("《隐私政策》"));
		// Two URL spans and LinkMovementMethod make the policy links in the text tappable.
		assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);

		assertEquals(null, Host.launch());
		AlertDialog again = dialog();
		assertNotSame(first, again);
		// Refusing closes that dialog and opens a new one, so the agreement stays on screen.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNotSame(again, dialog());
		assertTrue(dialog().isShowing());

		// Accepting starts the splash activity, and AFSDK's context is then the game activity.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.follow() instanceof Cocos2dxSupportActivity);
		assertTrue(AFSDK.getInstance().getContext() instanceof AppActivity);

		// With the agreement stored, a later launch goes straight to the splash with no dialog.
		assertTrue(Host.launch() instanceof Cocos2dxSupportActivity);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void applicationStartSetsTheMiOrientationFromAppInfo() {
		// Creating the Application alone, before any activity, has already called the stub's Init
		// with the orientation AppInfo gives.
		assertTrue(log("MiSDK").contains("Init appId=YOUR_MI_APP_ID appKey=YOUR_MI_APP_KEY orientation=horizontal"));
	}

	@Test
	public void gameStartShowsTheSplashThenInitialisesTheSdk() {
		Activity splash = laterLaunch();
		// 500 ms is enough for the splash to finish and for the init below to have run.
		idle(500);
		assertTrue(splash.isFinishing());
		AppActivity game = (AppActivity) AFSDK.getInstance().getContext();
		assertEquals("cocos2dx", AFSDK.globalGetValue("Platform"));
		assertEquals("Android_mi", AFSDK.globalGetValue("Channel"));
		assertEquals("SDK_Login", AFSDK.globalGetValue("Fun_Login"));
		assertEquals("1.0.0", AFSDK.globalGetValue("Version"));
		assertFalse(AFSDK.globalGetValue("uuid").isEmpty());
		assertTrue(lua().startsWith("ToGame_StartUp/\n"));
		assertTrue(log("MiSDK").contains("onUserAgreed org.cocos2dx.lua.AppActivity"));
		assertTrue(log("Ledi").contains("quick [org.cocos2dx.lua.AppActivity, 1001, 1]"));
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		// The popup shown with the permission request is the one onRequestPermissionsResult hides.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void logoNarrowerThanTheScreenIsCroppedToFillIt() {
		// The screen is 1000 by 200 dp, and the logo bitmap must end up exactly that size.
		RuntimeEnvironment.setQualifiers("w1000dp-h200dp");
		laterLaunch();
		assertEquals(1000, Cocos2dxSupportActivity.bitmap.getWidth());
		assertEquals(200, Cocos2dxSupportActivity.bitmap.getHeight());
	}

	@Test
	public void grantedPermissionSendsTheMachineCode() throws Exception {
		AppActivity game = startGame();
		String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
		// A denial hides the popup and sends nothing.
		game.onRequestPermissionsResult(1, phoneState, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertFalse(SDK.machineCodeSent);
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530900000001");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(phoneState);
		game.onRequestPermissionsResult(1, phoneState, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(SDK.machineCodeSent);
		// With no login uid the identity is mi__, and the sign is the MD5 of that identity
		// followed by the device id.
		String sign = AFSDK.getInstance().getMD5("mi__" + "867530900000001");
		waitFor("GameServer", "GET /imei {identityId=mi__, imei=867530900000001, os=android, qdCode1=mi, qdCode2=1, serverid=, sign=" + sign + ", uid=} -> {\"state\":1}");
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		// Without the phone-state permission the code is still sent, with an empty imei.
		SDK.sendMachineCode(true);
		waitFor("GameServer", "imei=, os=android");
	}
}
