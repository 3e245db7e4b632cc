/*
 * Acts as the static bridge between the Lua game layer and Android services. supportClassInit
 * stores the activity context, sets up the shared alarm service, the PendingIntent list and a held
 * wake lock, then writes the app version and a device id into AFSDK values. Later calls hand work
 * to the UI thread (login dialog, charge request) or to the GL thread (results passed to Lua by
 * function ID). Push alarms are kept in mPendingList so supportStopPush can cancel them. Most
 * methods read mContext and the other static fields without checks, so supportClassInit must run
 * first.
 */
package com.zenvenor.library;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxSupportClass {

	/** 当获取版本失败时，会将此版本号当作当前版本。*/
	private static String VERSION_DEFAULT = "1.0.0";
	/** 通用上下文。*/
	private static Context mContext;
	/** 全局闹钟服务。*/
	private static AlarmManager mAlarm;
	/** 全局闹钟集合。*/
	private static List<PendingIntent> mPendingList;
	/** 全局休眠锁。*/
	private static PowerManager.WakeLock mLock;
	/** 指示是否正在获取CPID的标志位。True表示正在获取，False表示可以获取。*/
	private static volatile boolean isGettingCpid;

	/**
	 * 设置通用上下文，在supportClassInit()中调用。
	 * @param context 通用上下文，需为Cocos2dxActivity。
	 */
	private static void setContext(Context context) {
		// A null context fails here instead of later inside initInstance; calling again with
		// another non-null context replaces the stored one.
		if (context != null) {
			mContext = context;
		} else {
			throw new RuntimeException("context is null");
		} 
	}

	/**
	 * 对后台服务的一些必要实例进行初始化工作。包括初始化全局闹钟服务、
	 * 全局闹钟Intent集合、创建全局休眠锁并获取。
	 */
	private static void initInstance() {
		// All three creators read mContext, so setContext must already have run; each is guarded,
		// so repeated init keeps the first instances.
		createAlarmManager();
		createPendingList();
		createWakeLock();
	}

	/**
	 * 对全局闹钟进行初始化。初始化完成后在整个应用内，
	 * mAlarm均代表整个应用都共用同一个闹钟服务。
	 */
	private static void createAlarmManager() {
		if (mAlarm == null) {
			mAlarm = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		}
	}

	/**
	 * 对全局闹钟集合进行初始化。在整个应用内，
	 * mPendingList代表整个应用都共用同一个闹钟集合。
	 */
	private static void createPendingList() {
		// The list is never recreated, so PendingIntents added before a second init can still be
		// cancelled by supportStopPush.
		if (mPendingList == null) {
			mPendingList = new ArrayList<PendingIntent>();
		}
	}
	
	/**
	 * 对休眠锁进行初始化。初始化完成后在整个应用内，
	 * 该休眠锁代表整个应用均已经申请了相同的唯一的休眠锁。
	 */
	private static void createWakeLock() {
		if (mLock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness; acquire has no
			// timeout, so the lock stays held until supportClassDestroy releases it.
			mLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "lock");
			mLock.acquire();
		}
	}

	/**
	 * 初始化Version和uuid的数据。之后可由SDK取到相应数值。
	 */
	public static void initDate() {
		setVersionDate();
		setUuidDate();
	}

	/**
	 * 将应用当前的版本保存。
	 * 将当前版本以字符串格式，保存到SDK内。取得失败，将采用默认版本号。
	 */
	private static final void setVersionDate() {
		// If the package lookup throws, the default "1.0.0" is stored instead.
		String version = VERSION_DEFAULT;
		try {
			version = mContext.getPackageManager().
					getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		AFSDK.getInstance().setValue("Version", version);
	}

	/**
	 * 将当前设备的唯一ID保存。
	 * 获取手机的唯一识别号，如果有则直接保存。
	 * 如果无法获取，则获取电话识别号，如果有，则保存。
	 * 如果无法获取，则生成一个随机的并保存这个值。
	 */
	public static void setUuidDate() {
		String uuid = null;

		try {
			uuid = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {}

		// An empty Android ID and this one fixed value are both discarded, so the telephony device
		// id is tried next.
		if(StringUtil.isEmpty(uuid) || "9774d56d682e549c".equals(uuid)) {
			uuid = null;
			try {
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Any exception from the telephony lookup is swallowed, leaving uuid null for the
				// random fallback below.
				uuid = tm.getDeviceId();
			} catch (Exception e) {}
		}

		if(StringUtil.isEmpty(uuid)) {
			// A new random UUID is made on each call and nothing here persists it, so devices
			// reaching this branch get a different "uuid" every time initDate runs.
			uuid = UUID.randomUUID().toString();
		}

		AFSDK.getInstance().setValue("uuid", uuid); 
	}

	/**
	 * 由后台服务调用，获取当前的版本号，以字符串格式。
	 * 获取失败，则返回默认版本号。
	 * @return 当前应用版本号。
	 */
	public static String supportGetVersion() {
		// Same lookup as setVersionDate, but the string is returned instead of stored.
		String version = VERSION_DEFAULT;
		try {
			version = mContext.getPackageManager().
					getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * 在UI主线程的方法。
	 * @param runnable 需要在UI主线程执行的操作。
	 */
	private static void runOnUiThread(Runnable runnable) {
		((Activity) mContext).runOnUiThread(runnable);
	}

	/**
	 * 在UI主线程中执行的函数。
	 * 弹出一个ProgressDialog ，表示正在获取订单号。
	 * 用回调的方式请求URL并处理返回的JSONObject，
	 * 获取订单号成功后调用充值接口。
	 */
	private static void chargeAction() {
		// Cancelling the dialog does not stop the request; isGettingCpid is cleared only by the
		// callbacks below.
		final ProgressDialog progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取订单号");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// On status 1 the returned data.orderid is stored as "Game_Charge_Cpid" before
		// AFSDK.AF_Charge runs, so the charge reads the new order id.
		HttpUtil.get(
				AFSDK.getInstance().getValue("Client_Url") + "/getcpid",
				getConfigureParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// Any other status closes the spinner with no toast and no charge.
							if (response.getInt("status") == 1) {
								String orderid = response
										.getJSONObject("data").getString(
												"orderid");
								AFSDK.getInstance()
								.setValue(
										"Game_Charge_Cpid",
										orderid);
								AFSDK.AF_Charge();
							}
						} catch (JSONException e) {
							AFSDK.getInstance().ToastMessage(
									"订单获取异常");
						} finally {
							// finally runs on success, on a status other than 1 and on JSON errors
							// alike, so in each case the spinner closes and a new charge is
							// allowed.
							progressDialog.dismiss();
							isGettingCpid = false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						AFSDK.getInstance().ToastMessage("订单获取失败");
						progressDialog.dismiss();
						isGettingCpid = false;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Non-JSON failure bodies are forwarded to the JSON overload, so both
						// failure kinds show the same toast and reset the flag; the cast picks
						// that overload.
						onFailure(statusCode, headers, throwable, (JSONObject) null);
					}
				});

	}

	/**
	 * 构建获取订单号请求的参数。
	 * @return RequestParams
	 */
	private static RequestParams getConfigureParams() {
		RequestParams params = new RequestParams();
		params.add("platform", "android");
		params.add("identityName", AFSDK.getInstance().getValue("Game_Role_Name"));
		params.add("serverid", AFSDK.getInstance().getValue("Game_Server_Id"));
		params.add("identityId", AFSDK.getInstance().getValue("Game_Role_Identityid"));
		String payType = AFSDK.getInstance().getValue("Game_Charge_Type");
		// An empty or null pay type is sent as "0".
		params.add("payType", TextUtils.isEmpty(payType) ? "0" : payType);
		// parseDouble throws on a null or non-numeric value, so "Game_Charge_Money" and "Rate"
		// must be set before a charge starts.
		double money = Double.parseDouble(AFSDK.getInstance().getValue("Game_Charge_Money"));
		double rate = Double.parseDouble(AFSDK.getInstance().getValue("Rate"));
		// valueOf uses each double's shortest string form and intValue truncates the product, e.g.
		// money 0.99 and rate 10 give 9.900, sent as "9".
		BigDecimal amount = BigDecimal.valueOf(money).multiply(BigDecimal.valueOf(rate));
		params.add("amount", String.valueOf(amount.intValue()));
		params.add("qdcode1", AFSDK.getInstance().getValue("qdCode1"));
		params.add("qdcode2", AFSDK.getInstance().getValue("qdCode2"));
		return params;
	}

	/**
	 * 获取一个用于推送的Intent。
	 * @param info 推送信息，将被保存在Intent中。
	 * @return 返回携带有推送信息的Intent。
	 */
	private static final PendingIntent getPendingIntent(String info) {
		Intent intent = new Intent();
		// Package and action address Cocos2dxSupportService, and TYPE_PUSH sends its onStart into
		// the push branch, which shows info as a notification.
		intent.setPackage(mContext.getPackageName());
		intent.setAction(Cocos2dxSupportService.ACTION);
		intent.putExtra(Cocos2dxSupportService.PUSH_MSG, info);
		intent.putExtra(Cocos2dxSupportService.SERVICETYPE, Cocos2dxSupportService.TYPE_PUSH);
		// The request code is the list's current size, so successive pushes get codes 0, 1, 2 and
		// FLAG_UPDATE_CURRENT does not overwrite an earlier one; the caller must add the result to
		// mPendingList for the next code to advance.
		return PendingIntent.getService(mContext.getApplicationContext(), 
				mPendingList.size(), intent, PendingIntent.FLAG_UPDATE_CURRENT); 
	}

	/**
	 * 初始化该静态类所使用的资源。
	 * 先保存上下文，其次初始化全局闹钟、闹钟集合、休眠锁等等资源。
	 * 最后保存UUID和Version数据。
	 * @param context 通用的上下文，需为Cocos2dxActivity，
	 * 以便在UI线程和GL线程中执行操作。
	 */
	public static void supportClassInit(Context context) {
		// Order is required: initInstance and initDate both read the context stored by setContext.
		setContext(context);
		initInstance();
		initDate();
	}

	/**
	 * 本静态类的销毁函数。由于休眠锁为全局唯一可操作的，故
	 * 应在销毁方法内将其释放。
	 */
	public final static void supportClassDestroy() {
		// Nulling the field lets a later supportClassInit create and acquire a fresh lock, since
		// createWakeLock acts only when mLock is null.
		if (mLock != null) {
			mLock.release();
			mLock = null;
		}
	}

	/**
	 * 静态类初始化时，会对mContext变量进行初试。
	 * 该方法会将这个mContext返回给上层调用者。
	 * @return 返回mContext，用于外组调用。
	 */
	public final static Context supportGetContext() {
		if (mContext != null) {
			return mContext;
		} else {
			throw new RuntimeException("context is null");
		}
	}

	/**
	 * 如果返回信息为"INITRESULT/true"，则代表SDK初始化成功，finish掉后台Activity。
	 * 如果返回信息为"INITRESULT/false"，则代表SDK初始化失败，提示用户失败并重新
	 * 调用初始化流程。
	 * 如果返回信息为其他，则在GL线程中将fMsg消息回传给Lua函数。
	 * mContext必须为Cocos2dxActivity或其子类。
	 * @param fFunctionID 需要调用的Lua的函数ID
	 * @param fMsg 当前的消息。
	 */
	public final static void supportReturnResult(final int fFunctionID, final String fMsg) {
		// "INITRESULT/true" closes the support activity after 500 ms; "INITRESULT/false" shows a
		// toast and runs AF_Init again; any other message is posted to the GL thread for the Lua
		// callback fFunctionID.
		if ("INITRESULT/true".equals(fMsg)) {
			Cocos2dxSupportActivity.finishActivityDelay(500L);
		} else if ("INITRESULT/false".equals(fMsg)) {
			AFSDK.getInstance().ToastMessage("SDK初始化失败, 重试");
			AFSDK.AF_Init();
		} else {
			((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fFunctionID, fMsg);
				}
			});
		}
	}

	/**
	 * 登录界面的调用方法。如果SDK采用接入模式，
	 * 则由SDK内部的登录界面，如果采用开发模式，
	 * 则调用测试用的登录界面。
	 */
	public static void supportLoginView() {
		// Both branches post to the UI thread because each one opens UI: AF_Login when attached to
		// the SDK, the local test dialog otherwise.
		if (AFSDK.isAttachSDK == true) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AFSDK.AF_Login();
				}
			});
		} else if (AFSDK.isAttachSDK == false) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					testLoginDialog();
				}
			});
		}
	}

	/**
	 * 打开显示指定URL的WebView Activity。
	 */
	public final static void supportWebviewActivity(String url) {
		Cocos2dxSupportActivity.createWebViewActivity(mContext, url);
	}

	/**
	 * 当updateInfoUrl不为空时，打开更新Activity。
	 */
	public final static void supportUpdate(
			String updateUrl,
			String updateInfoUrl,
			String version) {
		// An empty updateInfoUrl means no update is opened; a null one throws here.
		if (0 != updateInfoUrl.length()) {
			Cocos2dxSupportActivity.createUpdateActivity(
					supportGetContext(), updateUrl, updateInfoUrl, version);
		}
	}

	/**
	 * 充值入口。正在获取订单号时直接返回，否则在UI线程中获取订单号。
	 */
	public final static void supportGameCharge() {
		// A second charge call while a request is pending returns at once; the response callbacks
		// in chargeAction clear the flag.
		if (isGettingCpid) {
			return;
		} else {
			isGettingCpid = true;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chargeAction();
			}
		});
	}

	/**
	 * 通知游戏获取本地推送数据。
	 */
	public static void supportStartPush() {
		// This only sends a fixed message to the Lua callback registered as AFSDK.functionID and
		// schedules nothing itself.
		supportReturnResult(AFSDK.functionID, "ToGame_GetLocalNotificationData");
	}

	/**
	 * 停止所有的Push推送服务。
	 */
	public static void supportStopPush() {
		// Alarms are cancelled but the list is kept, so later request codes keep counting from its
		// size.
		for (PendingIntent pending : mPendingList) {
			mAlarm.cancel(pending);
		}
	}

	/**
	 * 用于设置每周的定时Push。
	 * @param time 单位为"秒"
	 * @param info 需要保存的Push信息。
	 */
	public final static void supportSetOnTimePush(String time, String info) {
		// time is a decimal count of seconds, e.g. "3600" sets the first alarm one hour from now;
		// a non-numeric string throws NumberFormatException.
		long timeMillis = System.currentTimeMillis() + 
				Long.parseLong(time) * 1000;
		PendingIntent pending = getPendingIntent(info);
		// Any alarm already registered with this same PendingIntent is removed before the new one
		// is set.
		mAlarm.cancel(pending);
		mPendingList.add(pending);
		// RTC_WAKEUP fires by wall-clock time and wakes the device; INTERVAL_DAY * 7 repeats it
		// weekly at that time.
		mAlarm.setRepeating(AlarmManager.RTC_WAKEUP, 
				timeMillis, AlarmManager.INTERVAL_DAY * 7, pending);
	}

	/**
	 * 用于设置一次性的倒计时的定时Push。
	 * @param time 单位为"秒"
	 * @param info 需要保存的Push信息。
	 */
	public final static void supportSetCountPush(String time, String info) {
		long timeMillis = System.currentTimeMillis() + 
				Long.parseLong(time) * 1000;
		PendingIntent pending = getPendingIntent(info);
		mAlarm.cancel(pending);
		mPendingList.add(pending);
		// One-shot variant: scheduled the same way as the weekly push, but with set instead of
		// setRepeating.
		mAlarm.set(AlarmManager.RTC_WAKEUP, 
				timeMillis, pending);
	}
	
	/**
	 * 该方法会为调用Activity设置沉浸式全屏（隐藏状态栏和导航栏）。
	 * 在API 11及以下的版本，该方法不起任何作用。
	 * @param activity 需要设置隐藏Bar的Activity。
	 */
	public final static void supportSetImmersive(Activity activity) {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			View decor =  activity.getWindow().getDecorView();
			int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			// Flags are applied only when they differ from the current ones, so repeat calls with
			// no change do nothing.
			if(decor.getSystemUiVisibility() != immersiveFlags) {
				decor.setSystemUiVisibility(immersiveFlags);
			}
		}
	}

	/**
	 * 开发模式下的测试登录对话框，输入的用户名会保存在本地并回传给Lua。
	 */
	private static void testLoginDialog() {
		final SharedPreferences prefs = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		final EditText editText = new EditText(mContext);
		editText.setText(prefs.getString("username", ""));
		int theme = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, theme);
		builder.setTitle("用户名").setView(editText);
		builder.setPositiveButton("登陆", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String username = editText.getText().toString().trim();
				// An empty name shows a toast and opens a new dialog, so the prompt repeats until
				// a name is entered or Cancel is pressed.
				if("".equals(username)) {
					AFSDK.getInstance().ToastMessage("用户名为空。");
					dialog.dismiss();
					testLoginDialog();
				} else {
					// The name is stored as "Game_Sdk_Uid", sent to Lua as "LOGINRESULT/" plus the
					// name, then saved under "username" so the next dialog is prefilled.
					AFSDK.getInstance().setValue("Game_Sdk_Uid", username);
					supportReturnResult(
							AFSDK.functionID,
							"LOGINRESULT/" + username);
					prefs.edit().putString("username", username).commit();
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	/**
	 * 重新获取本地保存的标志符。
	 * 根据本地保存的值，通知message给activity。
	 * 来执行不同的操作。
	 */
	public static void AF_GetValueByUserDefault() {
		String value = AFSDK.getInstance().getValue("isAgreePolicy");
		// equals is called on the stored value itself, so "isAgreePolicy" must be set; any value
		// other than "true" shows the agreement.
		if (value.equals("true")) {
			Cocos2dxSupportActivity.mHandler.
			sendEmptyMessage(Cocos2dxSupportActivity.WHAT_INITSDK);
		} else {
			Cocos2dxSupportActivity.mHandler.
			sendEmptyMessage(Cocos2dxSupportActivity.WHAT_SHOWAGREEMENT);	
		}
	}
}
