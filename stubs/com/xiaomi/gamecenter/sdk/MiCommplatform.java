/*
 * Stand-in for the Mi game center SDK, a sign-in and billing service that is not rebuilt here.
 * Each call logs, with tag "MiSDK", what it was handed. miLogin answers the code in system
 * property mi.login.code (default 0) with an account whose uid is mi.uid (default 10001) and a
 * new session id; miAppExit answers the code in mi.exit.code (default 10001); miUniPay always
 * answers unpaid (-18003).
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
	private static final String TAG = "MiSDK";
	private static MiCommplatform instance;

	public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
		Log.i(TAG, "Init " + appInfo);
	}

	public static MiCommplatform getInstance() {
		if (instance == null) {
			instance = new MiCommplatform();
		}
		return instance;
	}

	public void onUserAgreed(Activity activity) {
		Log.i(TAG, "onUserAgreed " + activity.getClass().getName());
	}

	public void miLogin(Activity activity, OnLoginProcessListener listener) {
		int code = Integer.getInteger("mi.login.code", 0);
		MiAccountInfo account = null;
		if (code == 0) {
			account = new MiAccountInfo(Long.getLong("mi.uid", 10001), UUID.randomUUID().toString());
			Log.i(TAG, "miLogin code=0 uid=" + account.getUid() + " session=" + account.getSessionId());
		} else {
			Log.i(TAG, "miLogin code=" + code);
		}
		listener.finishLoginProcess(code, account);
	}

	public void miAppExit(Activity activity, OnExitListner listener) {
		int code = Integer.getInteger("mi.exit.code", 10001);
		Log.i(TAG, "miAppExit code=" + code);
		listener.onExit(code);
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
		Log.i(TAG, "miUniPay " + buyInfo + " code=-18003");
		listener.finishPayProcess(-18003);
	}
}
