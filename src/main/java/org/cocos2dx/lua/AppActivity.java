package org.cocos2dx.lua;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportActivity;
import com.zenvenor.library.Cocos2dxSupportClass;
import com.zenvenor.sdk.SDK;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity. It sets up AFSDK and Cocos2dxSupportClass, opens the splash screen, whose end
 * starts the SDK init, and hands its lifecycle events to AFSDK.
 */
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AFSDK.getInstance().mainActivityContext(this);
		Cocos2dxSupportClass.supportClassInit(this);
		// AF_Init, started when the splash has faded, calls Android_OnCreate.
		Cocos2dxSupportActivity.createFlashScreenActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AFSDK.getInstance().Android_OnStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AFSDK.getInstance().Android_OnRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AFSDK.getInstance().Android_OnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AFSDK.getInstance().Android_OnPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AFSDK.getInstance().Android_OnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AFSDK.getInstance().Android_OnDestroy();
		Cocos2dxSupportClass.supportClassDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			AFSDK.getInstance().Android_GetFocus();
		} else {
			AFSDK.getInstance().Android_LostFocus();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AFSDK.getInstance().Android_OnConfigurationChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AFSDK.getInstance().Android_OnActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AFSDK.getInstance().Android_OnNewIntent(intent);
	}

	/**
	 * The answer to the phone-state request that AFSDK.requestPermissions makes: the popup goes,
	 * and a granted permission sends the machine code that was held back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AFSDK.popWin.hide();
		for (int i = 0; i < permissions.length; i++) {
			if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED && !SDK.machineCodeSent) {
				SDK.sendMachineCode(false);
			}
		}
	}

	/**
	 * Opens the update screen of Cocos2dxSupportActivity with the extras it reads.
	 */
	public static void createUpdateActivity(String updateUrl, String updateInfoUrl, String version) {
		Context context = AFSDK.getInstance().getContext();
		Intent intent = new Intent(context, Cocos2dxSupportActivity.class);
		intent.putExtra("activity_type", Cocos2dxSupportActivity.ACTIVITY_TYPE_UPDATE);
		intent.putExtra("update_url", updateUrl);
		intent.putExtra("update_info_url", updateInfoUrl);
		intent.putExtra("version", version);
		context.startActivity(intent);
	}
}
