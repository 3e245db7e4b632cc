/*
 * Keeps the game from starting until the user has accepted the agreement dialog once. onCreate
 * reads the "authorize" flag from the "SHARE_APP_TAG" preferences. If the flag is missing or
 * false, it shows a dialog that cannot be cancelled: Accept saves the flag and starts AppActivity,
 * and Reject builds the same dialog again. Once the flag is saved, onCreate starts AppActivity
 * right away. The static dialog builder works over any activity, and the caller supplies what
 * Accept does.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.gamewinner.luomadiguo.mi.R;
import com.zenvenor.library.Cocos2dxSupportActivity;

import org.cocos2dx.lua.AppActivity;

public class MainActivity extends Activity {
	
	/**
	 * Set in onCreate before either branch runs; showAppActivity uses it to build and start the
	 * intent, so it must not be null there.
	 */
	public Context mContext;
	
	/**
	 * Shows the agreement dialog until it is accepted once; every later launch goes straight to
	 * the game activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		SharedPreferences sp = getSharedPreferences("SHARE_APP_TAG", 0);
		boolean authorize = sp.getBoolean("authorize", false);
		System.out.println("!!!!!! authorize==" + authorize);
		// A missing key reads as the default false, so a fresh install takes this branch.
		if (authorize == false) {
			this.showAgreementPolicy();
		} else {
			this.showAppActivity();
		}
	}

	public void showAgreementPolicy() {
		showAgreementPolicy(this, new Runnable() {
			public void run() {
				// The flag is saved only on Accept, so the dialog comes back until it is accepted.
				getSharedPreferences("SHARE_APP_TAG", 0).edit().putBoolean("authorize", true).commit();
				MainActivity.this.showAppActivity();
			}
		});
	}

	/**
	 * Shows the agreement dialog over the given activity; Accept runs onAgree.
	 */
	public static void showAgreementPolicy(final Activity activity, final Runnable onAgree) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, getDialogTheme());
		builder.setTitle("用户协议和隐私政策 ");
		builder.setCancelable(false);
		builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes after a button click, so Reject builds a fresh copy with the
				// same callback to keep the agreement on screen.
				showAgreementPolicy(activity, onAgree);
			}
		});
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				onAgree.run();
			}
		});
		TextView tv = new TextView(activity);
		tv.setText(R.string.main_content);
		tv.setMovementMethod(LinkMovementMethod.getInstance());// 改文字有链接需要设置
		tv.setTextColor(Color.rgb(0, 0, 0));
		builder.setView(tv);

		builder.show();
	}

	private static int getDialogTheme() {
		int currentapiVersion = Build.VERSION.SDK_INT;
		// Any API level above HONEYCOMB gets the holo light theme; only HONEYCOMB and older fall
		// back to the device default light theme.
		if (currentapiVersion > Build.VERSION_CODES.HONEYCOMB) {
			return AlertDialog.THEME_HOLO_LIGHT;
		} else {
			return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
		}
	}
	
	private void showAppActivity(){
		Intent intent = new Intent(mContext,AppActivity.class);
        // The activity_type extra is set to the flash-screen constant from
        // Cocos2dxSupportActivity; AppActivity reads it.
        intent.putExtra("activity_type",Cocos2dxSupportActivity.ACTIVITY_TYPE_FLASHSCREEN);
        mContext.startActivity(intent);
	}
}
