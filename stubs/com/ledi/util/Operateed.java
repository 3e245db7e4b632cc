/*
 * Stand-in for the second channel SDK's reporting class, a sign-in and billing service that is
 * not rebuilt here: each call logs, with tag "Ledi", its name and every argument it is handed.
 */
package com.ledi.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Operateed {

	static void log(String method, Object... args) {
		Log.i("Ledi", method + " " + Arrays.toString(args));
	}

	public static void getChannelInfo(Context context) {
		log("getChannelInfo", context.getPackageName());
	}

	public static void dologin(Activity activity, String uid, String extra) {
		log("dologin", uid, extra);
	}

	public static void roleInfo1(Activity activity, String zoneId, String zoneName, String roleName,
			String roleId, String roleLevel, String vipLevel, String createDate) {
		log("roleInfo1", zoneId, zoneName, roleName, roleId, roleLevel, vipLevel, createDate);
	}

	public static void Payment(Activity activity, String zoneId, String zoneName, String roleName,
			String roleId, String orderId, String moneyName, int buyNum, double amount,
			String buyName, String cpOrderId, String result) {
		log("Payment", zoneId, zoneName, roleName, roleId, orderId, moneyName, buyNum, amount,
				buyName, cpOrderId, result);
	}
}
