/*
 * Connects the game engine to the Xiaomi game center SDK and to a second reporting library through
 * static methods. globalInit registers engine-side names that map to these methods. SDK_Init
 * accepts the agreement, asks for login, starts the second SDK and sends the machine code. A
 * successful miLogin stores the uid and session, and the main-thread handler then checks them
 * against the server's check_uid endpoint. Only a status of 1 keeps the uid and reports the login.
 * canLogin stops logins from overlapping, and the handler and the HTTP callbacks share the
 * progress dialog. Charging goes through miUniPay, and the result is reported with price and role
 * values read from AFSDK.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.HttpUtil;
import com.zenvenor.library.MobileInfo;
import com.ledi.util.Operateed;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qt.ld.LediDialogd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONObject;

public class SDK {

	/**
	 * Assigned only in androidOnCreate from AFSDK. Every SDK call casts it to Activity, so
	 * androidOnCreate has to run before the others.
	 */
	private static Context mContext;
	
	/**
	 * What codes the handler below switches on; LOGIN and ISRELOGIN are also posted to AFSDK with
	 * the same values.
	 */
	private static final int LOGIN = 1000;
	private static final int ENTER_GAME = 1001;
	private static final int ISRELOGIN = 1002;
	
	
	/**
	 * Cleared when a login starts. It is set back by cancel or failure, by a failed server check,
	 * or by the delayed ISRELOGIN after success.
	 */
	private static boolean canLogin = true;
	
	/**
	 * Filled by a successful miLogin and read by both server checks; null until the first login
	 * succeeds.
	 */
	private static String mUid;
	private static String mSession;
	/**
	 * Turns true only after sendMachineCode passes the permission check.
	 */
	public static boolean machineCodeSent = false;
	
	/**
	 * Created by the ENTER_GAME case; the ISRELOGIN case and the failure paths dismiss it, so they
	 * depend on ENTER_GAME having run first.
	 */
	private static ProgressDialog progress;

	/**
	 * Bound to the main looper, so the dialog and login calls run on the UI thread no matter which
	 * thread posts the message.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case LOGIN:
				SDK_Login();
				break;

			case ENTER_GAME:
				// The dialog can be cancelled by the user; otherwise the ISRELOGIN case, or a failed
				// uid check, dismisses it.
				progress=ProgressDialog.show(mContext, "", "请稍后...",true,true);
				doTryEnterGame();
				break;
			case ISRELOGIN:
				canLogin = true;
				progress.dismiss();
				break;
				
			}
		}

	};
	
	
	public static void androidOnCreate(){
		Log.d("Cocos2dx", "!!! androidOnCreate");
		// Channel info is fetched on a background thread so onCreate work is not blocked.
		mContext = AFSDK.getInstance().getContext();
		new Thread(new Runnable(){
			@Override
			public void run() {
				Operateed.getChannelInfo(mContext);
			}}).start();
	}
	
	 private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder,final URLSpan urlSpan,String xmlFile)  
	    {  
	        int start = clickableHtmlBuilder.getSpanStart(urlSpan);  
	        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);  
	        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);  
	        ClickableSpan clickableSpan = new ClickableSpan() {
	            public void onClick(View view) {	
	            }  
	        };  
	        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);  
	    }  

	/**
	 * Each pair links an engine-side function name to the name of one of this class's static
	 * methods.
	 */
	public static void globalInit() {
		Log.d("Cocos2dx", "!!! globalInit");
		AFSDK.getInstance().registerFunction("Fun_Init", "SDK_Init");
		AFSDK.getInstance().registerFunction("Fun_Login", "SDK_Login");
		AFSDK.getInstance().registerFunction("Fun_CheckSession", "SDK_CheckSession");
		AFSDK.getInstance().registerFunction("Fun_SwitchAccount", "SDK_SwitchAccount");
		AFSDK.getInstance().registerFunction("Fun_QuitDialog", "SDK_QuitDialog");
		
		AFSDK.getInstance().registerFunction("Fun_EnterUserCenter", "SDK_EnterUserCenter");
		AFSDK.getInstance().registerFunction("Fun_Charge", "SDK_ChargeCoin");
		AFSDK.getInstance().registerFunction("Fun_OnRoleLevelUp", "SDK_OnRoleLevelUp");
		
		AFSDK.getInstance().registerFunction("Fun_OnEnterGame", "SDK_EnterGame");
		AFSDK.getInstance().registerFunction("Fun_Android_On_Destroy", "SDK_OnDestroy");

		AFSDK.getInstance().registerFunction("Fun_OnRoleCreate", "SDK_OnRoleCreate");
	}


	/**
	 * The Xiaomi agreement is accepted before LOGIN is posted; passing true lets the machine-code
	 * step ask for permission.
	 */
	public static void SDK_Init() {
		MiCommplatform.getInstance().onUserAgreed((Activity)mContext);	
		
		AFSDK.getInstance().sendEmptyMessage(LOGIN);
		SDK.init44755Sdk();

		sendMachineCode(true);
	}
	
	/**
	 * Passes the Game_ID and Channel_ID values from AFSDK to the second SDK's start call.
	 */
	public static void init44755Sdk() {
		String gameId = AFSDK.getInstance().getValue("Game_ID");
		String channelId = AFSDK.getInstance().getValue("Channel_ID");
		LediDialogd.quick((Activity)mContext,gameId,channelId);
	}
	
	public static void sendMachineCode(Boolean askForPermission){
		// askForPermission goes straight to getJurisdiction; only a true result sets the flag and
		// sends the code.
		if(AFSDK.getJurisdiction(askForPermission)){
			machineCodeSent = true;
			MobileInfo.sendMachineCode();
		}
	}
	
	public static void SDK_Login() {
		// A call while a login is in progress does nothing.
		if (canLogin) {
			canLogin = false;
			MiCommplatform.getInstance().miLogin((Activity)mContext,
					new OnLoginProcessListener() {
						public void finishLoginProcess(int code,
								MiAccountInfo accountInfo) {
							switch (code) {
							case 0:// 登录成功
								mUid = String.valueOf(accountInfo.getUid());
								mSession = accountInfo.getSessionId();
								// Posting ENTER_GAME moves the progress dialog and the server
								// check onto the main looper.
								handler.sendEmptyMessage(ENTER_GAME);
								break;

							// Cancel and every failure reset canLogin and request login again, so
							// the prompt returns until login succeeds.
							case -12:// 取消登录
								canLogin = true;
								handler.sendEmptyMessage(LOGIN);
								break;
								
							// canLogin stays false because a login is already in progress.
							case -18006://-18006 	SDK正在登陆中,请勿重新调用Login。
								break;
								
							case -102:// 登录失败
								canLogin = true;
								handler.sendEmptyMessage(LOGIN);
								break;

							default:
								canLogin = true;
								handler.sendEmptyMessage(LOGIN);
								break;
							}

						}
					});

		}
	}

	private static void doTryEnterGame() {
		// Checks the uid against Client_Url with "/check_uid" appended. SDK_CheckSession instead
		// posts to Client_Url itself with an operation parameter.
		final String url = AFSDK.getInstance().getValue("Client_Url") + "/check_uid";
		RequestParams params = new RequestParams();
		params.put("uid", mUid);
		params.put("session", mSession);
		HttpUtil.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				boolean success = false;
				try {
					// getInt throws if status is missing or not a number, and the catch treats
					// that as a failure. For example, {"status":0} leaves success false, so
					// canLogin resets, the dialog closes and 1003 is sent. {"status":1} stores the
					// uid.
					int status = response.getInt("status");
					if (status == 1) {
						
						Log.d("Cocos2dx", "!!! mUid = " + mUid);
						success = true;
						AFSDK.getInstance().setValue("Game_Sdk_Uid", mUid);
						Operateed.dologin((Activity)mContext,mUid,"");
						AFSDK.getInstance().sendEmptyMessage(ISRELOGIN);
						// canLogin stays false for one more second after success, so a repeated
						// login request in that time is ignored.
						handler.sendEmptyMessageDelayed(ISRELOGIN, 1000);
					}
				} catch (Exception evt) {
					evt.printStackTrace();
				}
				if (!success) {// 登录失败
					canLogin = true;
					progress.dismiss();
					// A rejected check sends the same 1003 code to AFSDK as a network failure.
					AFSDK.getInstance().sendEmptyMessage(1003);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				canLogin = true;
				progress.dismiss();
				AFSDK.getInstance().sendEmptyMessage(1003);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// A failure with a text body goes to the JSON overload with null, so both failure
				// forms reset state the same way.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * Touches neither canLogin nor progress; the result is sent to AFSDK only, 1006 for status 1
	 * and 1007 for anything else, including network errors.
	 */
	public static void SDK_CheckSession() {//检验用户登录状态
		final String url = AFSDK.getInstance().getValue("Client_Url");
		RequestParams params = new RequestParams();
		params.put("operation", "CHECK_UID");
		params.put("uid", mUid);
		params.put("session", mSession);
		
		HttpUtil.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.d("Cocos2dx", "!!! onSuccess response = " + response);
				boolean success = false;
				try {
					int status = response.getInt("status");
					if (status == 1) {
						success = true;
						AFSDK.getInstance().sendEmptyMessage(1006);
					}
				} catch (Exception evt) {
					evt.printStackTrace();
				}
				if (!success) {// 服务器验证失败
					AFSDK.getInstance().sendEmptyMessage(1007);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
					AFSDK.getInstance().sendEmptyMessage(1007);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});

	}

	public static void SDK_SwitchAccount() {//切换账号
		// The stored uid is cleared even if SDK_Login then returns early because a login is
		// already in progress.
		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
		SDK_Login();
	}

	public static void SDK_QuitDialog() {//退出游戏
		
		MiCommplatform.getInstance().miAppExit((Activity)mContext, new OnExitListner() {
			
			@Override
			public void onExit(int code) {
				// Only code 10001 finishes the activity and ends the process; any other code
				// leaves the game running.
				if(code == 10001){
					((Activity)mContext).finish();
					System.exit(0);
				}
			}
		});
	}

	private static void sendRoleInfo() {
		String heroName = AFSDK.getInstance().getValue("Game_Role_Name");
		// This role name stops the report before any other value is read.
		if(heroName.equals("部队战士")){
			return;
		}
		String hero_id = AFSDK.getInstance().getValue("Game_Role_Identityid");
		String hero_level = AFSDK.getInstance().getValue("Game_Role_Level");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String zoneName = AFSDK.getInstance().getValue("Game_Server_Name");
		String vipLevel = AFSDK.getInstance().getValue("Game_Role_Vip_Level");
		String createDate = AFSDK.getInstance().getValue("Game_Role_Create_Date");
		
		Operateed.roleInfo1((Activity)mContext,zoneId,zoneName,heroName,hero_id,hero_level,vipLevel,createDate);

	}

	private static void sendPayInfo(String payResult) {
		String orderId = AFSDK.getInstance().getValue("Game_Charge_Cpid");
		int amount = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_Money"));
		String uid = AFSDK.getInstance().getValue("Game_Role_Identityid");
		String heroName = AFSDK.getInstance().getValue("Game_Role_Name");
		String zoneId = AFSDK.getInstance().getValue("Game_Server_Id");
		String zoneName = AFSDK.getInstance().getValue("Game_Server_Name");
		
		String money_name = AFSDK.getInstance().getValue("Game_Money_Name");
		// The exact decimal product is truncated. With amount 6 and Rate 10, buyNum is 60 and
		// buyName is "60" plus money_name. With amount 3 and Rate 0.5, buyNum is 1.
		int buyNum = BigDecimal.valueOf(amount).multiply(
				BigDecimal.valueOf(Double.parseDouble(AFSDK.getInstance().getValue("Rate")))).intValue();
		String buyName = buyNum+money_name;
		// For a gift purchase the quantity becomes 1 and the name is the amount plus the gift
		// label. For example, amount 30 gives buyName "30活动礼包".
		if(AFSDK.getInstance().getValue("Game_Charge_Type").equals("2")){//买的是礼包
			buyNum = 1;
			buyName = amount+"活动礼包";
			money_name = "活动礼包";
		}
		
		// Passes the order id twice and the amount times 100, so amount 6 is sent as 600.
		Operateed.Payment((Activity)mContext,zoneId,zoneName,heroName,uid,orderId,
				money_name,buyNum,amount*100,buyName,orderId,payResult);
	}
	
	private static void submitRoleData(){
		
	}
	
	/**
	 * Entering the game and creating a role both send role info; SDK_OnRoleLevelUp does not.
	 */
	public static void SDK_EnterGame() {//提交玩家数据
		sendRoleInfo();
		submitRoleData();
	}

	public static void SDK_OnRoleCreate() {//创建角色
		sendRoleInfo();
		submitRoleData();
	}
	
	public static void SDK_OnRoleLevelUp() {//玩家升级
		submitRoleData();
	}

	public static void SDK_EnterUserCenter() {//用户中心
		AFSDK.getInstance().ToastMessage("暂不支持个人中心");
	}

	public static void SDK_OnDestroy() {

	}
		
	public static void SDK_ChargeCoin() {//充值
		String orderId = AFSDK.getInstance().getValue("Game_Charge_Cpid");
		// The server id is sent to Xiaomi as the CP user info, with the integer charge amount.
		String extraInfo = AFSDK.getInstance().getValue("Game_Server_Id");
		Log.e("Cocos2dx", "!!!orderID:"+orderId);
		int amount = Integer.parseInt(AFSDK.getInstance().getValue("Game_Charge_Money"));
		
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setCpOrderId(orderId);
		miBuyInfo.setCpUserInfo(extraInfo);
		miBuyInfo.setAmount(amount);

		MiCommplatform.getInstance().miUniPay((Activity)mContext, miBuyInfo, new OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
			   // Every result is reported: code 0 as "success", and the two listed codes and all
			   // others as "fail".
			   switch (code) {
			   	case 0:// 支付成功
			   		sendPayInfo("success");
			   		break;
			   	
			   	case -18003:
			   	case -18004:
			   		sendPayInfo("fail");
			   		break;
			   	default:
			   		sendPayInfo("fail");
			   		break;
			   }
			}
		});
	}
}
