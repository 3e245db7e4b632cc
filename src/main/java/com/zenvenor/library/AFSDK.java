/*
 * Connects a Cocos2d-x game to a channel SDK on Android through a singleton string map and a
 * Handler on the main looper. readAppInfo loads key/value pairs from the cocos2dx block of
 * AppInfo.properties into the map. Entries named Fun_* hold names of static methods on SDK, which
 * doCallStaticMethod looks up and invokes by reflection. The AF_* calls post those lookups to the
 * Handler, and numeric message ids sent to the Handler become "NAME/param" strings passed to
 * Cocos2dxSupportClass.supportReturnResult. mainActivityContext must run first, because it stores
 * the Activity context that toasts, dialogs, permission checks and the device-id upload all cast
 * or read.
 */
package com.zenvenor.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvenor.sdk.SDK;
import com.zenvenor.sdk.TopWindowClass;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AFSDK {
	public static final String TAG = "Cocos2dx";
    private static final String mPlatform = "cocos2dx";
    private static AFSDK mInstance = null;
    /**
     * Set only by mainActivityContext and cast to Activity wherever a UI thread or permission call
     * is needed, so it must hold an Activity before those paths run.
     */
    private static Context mContext = null;
    /**
     * Chooses between routing switch-account and quit to the SDK through Fun_* entries (true) or
     * to the local login view and quit dialog (false).
     */
    public static boolean isAttachSDK = true;

	public static TopWindowClass popWin ;
	/**
	 * Guards against stacking quit dialogs: set just before show and cleared by either button.
	 */
	public static boolean DialogShowing = false;
    
    /**
     * Callback id passed with every sendToGame result; globalInit overwrites it, and
     * mainActivityContext passes 0.
     */
    public static int functionID = 0;
    
    /**
     * Holds both the properties read from AppInfo.properties and runtime state such as
     * Game_Sdk_Uid and Game_Used_Uid, all as strings.
     */
    private HashMap<String, String> mMaps = null;

    /**
     * Lazily creates the single instance on first call; every static helper below goes through it,
     * so all share one map.
     */
    public static AFSDK getInstance() {
        if (mInstance == null) {
            mInstance = new AFSDK();
        }
        return mInstance;
    }

    private AFSDK() {
        mMaps = new HashMap<String, String>();
    }

    public void setValue(String key, String value) {
        mMaps.put(key, value);
    }
    
    /**
     * Returns "" rather than null for a missing key and logs a warning, so callers that
     * concatenate values get empty pieces, not "null".
     */
    public String getValue(String key) {
    	if (!mMaps.containsKey(key)) {
    		Log.w(TAG, "!!! NOT contains key: " + key);
    		return "";
    	}
        return mMaps.get(key);
    }

    public boolean containsKey(String key) {
        return mMaps.containsKey(key);
    }

    public void deleteKey(String key) {
        mMaps.remove(key);
    }

    public void printAllValue() {
        for (Map.Entry<String, String> entry : mMaps.entrySet()) {
            Log.d(TAG, String.format("%s -> %s", entry.getKey(), entry.getValue()));
        }
    }

    /* ------- deal with java thread ------- */
    private static final int CALL_FUN = 99999999;
    /**
     * Bound to the main looper, so results and reflective SDK calls posted here run on the UI
     * thread whatever thread posted them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int id = msg.what;
            Bundle bundle = msg.getData();
            switch (id) {
                case 1000:
                    // Ids 1000 to 1012 and 2000 each map to one fixed result name; the string
                    // after the slash is "true", "false", a uid, a bundle value or empty.
                    sendToGame("INITRESULT", "true");
                    break;
                case 1001:
                    sendToGame("INITRESULT", "false");
                    break;
                case 1002: {
                    // When the platform flag is set, only a toast is shown and no LOGINRESULT is
                    // sent.
                    if (MobileInfo.isPlatformChange) {
                        ToastMessage("请使用第一次登录游戏的应用登录");
                        return;
                    }
                    String sdk = mMaps.get("Sdk");
                    String sdkUid = mMaps.get("Game_Sdk_Uid");
                    if (TextUtils.isEmpty(sdk) || TextUtils.isEmpty(sdkUid)) {
                        ToastMessage("!!! sdk 或 sdk_uid 为空，请检查");
                    } else {
                        // For example Sdk "abc" and Game_Sdk_Uid "42" give "abc_42", which is
                        // stored and sent as "LOGINRESULT/abc_42".
                        String usedUid = sdk + "_" + sdkUid;
                        mMaps.put("Game_Used_Uid", usedUid);
                        sendToGame("LOGINRESULT", usedUid);
                    }
                    break;
                }
                case 1003:
                    sendToGame("LOGINRESULT", "");
                    break;
                case 1004:
                    sendToGame("PAYRESULT", "true");
                    break;
                case 1005:
                    sendToGame("PAYRESULT", "false");
                    break;
                case 1006:
                    sendToGame("SESSIONRESULT", "true");
                    break;
                case 1007:
                    sendToGame("SESSIONRESULT", "false");
                    break;
                case 1008: {
                    // Both uids are cleared before the game is told to go back to login, so later
                    // reads return empty until a new login fills them.
                    setValue("Game_Sdk_Uid", "");
                    setValue("Game_Used_Uid", "");
                    sendToGame("BACKTOLOGIN", "");
                    break;
                }
                case 1009: {
                    sendToGame("ToGame_ChangeAccount", "");
                    break;
                }
                case 1010: {
                    sendToGame("ToGame_AuthenticeState", "");
                    break;
                }
                case 2000:
                    sendToGame("ToGame_StartUp", "");
                    break;
                case CALL_FUN: {
                    // The bundle carries the map key (a Fun_* name), not the method name;
                    // doCallStaticMethod resolves it.
                    String methodname = bundle.getString("key");
                    doCallStaticMethod(methodname);
                    break;
                }
                case 1011:
                    // Ids 1011 and 1012 pass the bundle's "key" string straight through as the
                    // parameter.
                    sendToGame("ToGame_GetValueByUserDefault", bundle.getString("key"));
                    break;
                case 1012:
                    sendToGame("ToGame_SetValueByUserDefault", bundle.getString("key"));
                    break;
            }
        }
    };

    /**
     * Posts asynchronously: the message is handled later on the main thread, not inside this call.
     */
    public void sendMessage(int id, Bundle bundle) {
        Message msg = new Message();
        msg.what = id;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    public void sendMessageDelayed(int id, Bundle bundle, long delayTime) {
        Message msg = new Message();
        msg.what = id;
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delayTime);
    }

    public void sendEmptyMessage(int id) {
        handler.sendEmptyMessage(id);
    }

    public void sendEmptyMessageDelayed(int id, long delayTime) {
        handler.sendEmptyMessageDelayed(id, delayTime);
    }
    /* ----------------------------------------- */
    private static void sendToGame(String funcName, String parameter) {
        // The game receives one string, e.g. "PAYRESULT/true"; the name and parameter are split on
        // the first slash by whoever reads it.
        String eventString = funcName + "/" + parameter;
        Cocos2dxSupportClass.supportReturnResult(functionID, eventString);
    }

    /**
     * Defers the reflective call to the main thread through the Handler instead of invoking
     * directly.
     */
    public static void callStaticMethod(String key) {
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        AFSDK.getInstance().sendMessage(CALL_FUN, bundle);
    }

    /**
     * Does nothing when the key was never registered, so unconfigured Fun_* entries are silently
     * skipped. getDeclaredMethod only finds a method declared on SDK itself with no parameters,
     * and invoke with a null target needs it to be static; any lookup or invocation error is
     * logged with the resolved name.
     */
    private void doCallStaticMethod(String key) {
    	System.out.println("AFSDK.getInstance().containsKey(key) ");
        if (AFSDK.getInstance().containsKey(key)) {
            String methodname = "";
            try {
                Class sdkClass = SDK.class;
                Class[] parameterTypes = {};
                methodname = AFSDK.getInstance().getValue(key);
                Method method = sdkClass.getDeclaredMethod(methodname, parameterTypes);
                method.invoke(null, new Object[] {});
            } catch (Exception e) {
                Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + methodname);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Skips lines until one contains "cocos2dx", then reads key=value lines up to the one
     * containing "}". Each line splits at its first "=", so "Url = a=b" gives key "Url" and value
     * "a=b"; both sides are trimmed. Errors are logged, and pairs already stored stay in the map.
     */
    public void readAppInfo(Context context) {
    	AssetManager assetMg = context.getAssets();
    	BufferedReader br = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(assetMg.open("AppInfo.properties")));
        	String line;
        	while ((line = br.readLine()).contains(mPlatform) == false) {
        	}
        	// the opening brace may be on the platform line itself
        	while (line.contains("{") == false) {
        		line = br.readLine();
        	}
        	while ((line = br.readLine()).contains("}") == false) {
        		int eq = line.indexOf("=");
        		String key = line.substring(0, eq);
        		String value = line.substring(eq + 1);
        		setValue(key.trim(), value.trim());
        	}
    	} catch (Exception e) {
            Log.e(TAG, "!!! Exception e = " + e.toString());
            e.printStackTrace();
		} finally {
			// Closes the reader on every path, including after an exception.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    public static void globalSetValue(String key, String value) {
    	AFSDK.getInstance().setValue(key, value);
    }
    
    public static String globalGetValue(String key) {
    	return AFSDK.getInstance().getValue(key);
    }
    
    public Context getContext() {
    	return mContext;
    }
    
    public void registerFunction(String key, String value) {
    	AFSDK.getInstance().setValue(key, value);
    }
    
    /**
     * Posts to the Activity's UI thread so it may be called from any thread; with no context set
     * it does nothing.
     */
    public void ToastMessage(final String message){
    	if (mContext != null) {
    		((Activity) AFSDK.mContext).runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();  
    			}
    		});
    	}
    }
    
    /* functions called by game or register */
    public static void globalInit(String platform, int onFunKey) {
    	// Must run after readAppInfo so that Sdk is present; otherwise Channel becomes just
    	// "Android_" and a warning is logged.
    	functionID = onFunKey;
    	AFSDK.getInstance().setValue("Platform", platform);
    	String sdk = AFSDK.getInstance().getValue("Sdk");
    	AFSDK.getInstance().setValue("Channel", "Android_" + sdk);
    	// Registers its own map entry so the posted call resolves to SDK.globalInit on the main
    	// thread.
    	AFSDK.getInstance().registerFunction("Fun_GlobalInit", "globalInit");
    	AFSDK.callStaticMethod("Fun_GlobalInit");
    }
    
    public static void AF_Init() {
    	// Runs the on-create hook synchronously first, and only then posts Fun_Init, so the SDK
    	// sees its create callback before init.
    	AFSDK.getInstance().Android_OnCreate(mContext);
    	AFSDK.callStaticMethod("Fun_Init");
    }
    
    public static void AF_Login() {
    	AFSDK.callStaticMethod("Fun_Login");
    }
    
    public static void AF_SwitchAccount() {
    	// Clearing both uids before asking the SDK to switch means the old identity is not reused
    	// if the switch never reports back.
    	if (isAttachSDK == true) {
    		AFSDK.getInstance().setValue("Game_Sdk_Uid", "");
    		AFSDK.getInstance().setValue("Game_Used_Uid", "");

    		AFSDK.callStaticMethod("Fun_SwitchAccount");
    	}else{
    		Cocos2dxSupportClass.supportLoginView();
    	}
    }
    
    public static void AF_EnterUserCenter() {
    	AFSDK.callStaticMethod("Fun_EnterUserCenter");
    }
    
    public static void AF_Charge() {
    	AFSDK.callStaticMethod("Fun_Charge");
    }
    
    public static void AF_CheckSessionValid() {
    	AFSDK.callStaticMethod("Fun_CheckSession");
    }
    
    public static void AF_CheckAuthenticate() {
    	AFSDK.callStaticMethod("Fun_CheckAuthenticate");
    }
    
    public static void AF_OnRoleCreate() {
    	AFSDK.callStaticMethod("Fun_OnRoleCreate");
    }
    
    public static void AF_OnEnterGame() {
    	AFSDK.callStaticMethod("Fun_OnEnterGame");
    }
    
    public static void AF_OnRoleLevelUp() {
    	AFSDK.callStaticMethod("Fun_OnRoleLevelUp");
    }
    
    public static void AF_QuitDialog() {
    	if (isAttachSDK == true) {
    		AFSDK.callStaticMethod("Fun_QuitDialog");
    	}else{
    		((Activity) AFSDK.mContext).runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				// Runs on the UI thread, where the flag is read and set, so a second tap while
    				// the dialog is up is ignored.
    				if (DialogShowing) return;
    				
    				// Picks the dark theme by API level: HOLO_DARK above HONEYCOMB,
    				// DEVICE_DEFAULT_DARK otherwise.
    				int builderStyle = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB
    						? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    				AlertDialog.Builder builder = new AlertDialog.Builder(mContext, builderStyle)
    	            .setMessage("退出游戏 ?")
    	            .setCancelable(false)
    	            .setPositiveButton("退出", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                	DialogShowing = false;
    	                    dialog.dismiss();
    	                    ((Activity) AFSDK.mContext).finish();
    	                    // Ends the process right after finishing the activity rather than
    	                    // leaving it to the system.
    	                    System.exit(0);
    	                }
    	            });
    	    		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int id) {
    	                	DialogShowing = false;
    	                	dialog.dismiss();
    	                }
    	    		});
    	    		
    	    		DialogShowing = true;
    	    		builder.show();
    		}
    		});
    	}
    }
    
    
    /* --------------------------------------------------------------------- */
    public void mainActivityContext(Context context) {
    	// Order matters: the context is stored first, the properties are loaded next so globalInit
    	// can read Sdk, and the on-create entry is registered last, before AF_Init needs it.
    	mContext = context;
    	MobileInfo.getMobileModel();
    	AFSDK.getInstance().readAppInfo(context);
    	AFSDK.globalInit(mPlatform, 0);
    	AFSDK.getInstance().registerFunction("Fun_Android_On_Create", "androidOnCreate");
    }
    
    /**
     * The lifecycle forwards below call doCallStaticMethod directly on the caller's thread, not
     * through the Handler; each does nothing unless its Fun_Android_* key is present in the map.
     */
    public void Android_OnCreate(Context context) {
        doCallStaticMethod("Fun_Android_On_Create");
    }

    public void Android_OnStart() {
        doCallStaticMethod("Fun_Android_On_Start");
    }

    public void Android_OnRestart() {
        doCallStaticMethod("Fun_Android_On_Restart");
    }

    public void Android_OnResume() {
        doCallStaticMethod("Fun_Android_On_Resume");
    }

    public void Android_OnPause() {
        doCallStaticMethod("Fun_Android_On_Pause");
    }

    public void Android_OnStop() {
        doCallStaticMethod("Fun_Android_On_Stop");
    }

    public void Android_OnDestroy() {
        doCallStaticMethod("Fun_Android_On_Destroy");
    }

    public void Android_GetFocus() {
        doCallStaticMethod("Fun_Android_Get_Focus");
    }

    public void Android_LostFocus() {
        doCallStaticMethod("Fun_Android_Lost_Focus");
    }

    public void Android_OnConfigurationChanged() {
        doCallStaticMethod("Fun_Android_On_Configuration_Changed");
    }

    public void Android_OnActivityResult(int requestCode, int resultCode, Intent data) {
    	 	
        // Same lookup as doCallStaticMethod, but the SDK method must take exactly (int, int,
        // Intent); the ints are boxed for invoke.
        if (AFSDK.getInstance().containsKey("Fun_Android_On_Activity_Result")) {
            String methodname = "";
            try {
                Class sdkClass = SDK.class;
                Class[] parameterTypes = {int.class, int.class, Intent.class};
                methodname = AFSDK.getInstance().getValue("Fun_Android_On_Activity_Result");
                Method method = sdkClass.getDeclaredMethod(methodname, parameterTypes);
                method.invoke(null, new Object[] {requestCode, resultCode, data});
            } catch (Exception e) {
                Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + methodname);
                e.printStackTrace();
            }
        }
    }

    public void Android_OnNewIntent(Intent intent) {
        if (AFSDK.getInstance().containsKey("Fun_Android_On_New_Intent")) {
            String methodname = "";
            try {
                Class sdkClass = SDK.class;
                // The target method must take a single Intent parameter.
                Class[] parameterTypes = {Intent.class};
                methodname = AFSDK.getInstance().getValue("Fun_Android_On_New_Intent");
                Method method = sdkClass.getDeclaredMethod(methodname, parameterTypes);
                method.invoke(null, new Object[] {intent});
            } catch (Exception e) {
                Log.e(TAG, "!!! Exception e = " + e.toString() + ", method = " + methodname);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
     * MD5 is unavailable.
     */
    public String getMD5(String val) {
        String re_md5 = "";
        try {  
            MessageDigest md5 = MessageDigest.getInstance("MD5");  
            md5.update(val.getBytes());  
            byte b[] = md5.digest();  
            int i;  
            StringBuffer buf = new StringBuffer("");  
            for (int offset = 0; offset < b.length; offset++) {  
            i = b[offset];  
            // Maps a signed byte to 0..255 and pads to two digits: byte -1 becomes 255 and "ff",
            // byte 5 becomes "05".
            if (i < 0)  i += 256;  
            if (i < 16) buf.append("0");    
            buf.append(Integer.toHexString(i));
            re_md5 = buf.toString();
        }  
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();
        }
        return re_md5;
    }
    
    public void sendImei() { 
        String sdk = AFSDK.getInstance().getValue("Sdk");
        String serverid = AFSDK.getInstance().getValue("Game_Server_Id");
        String sdkuid = AFSDK.getInstance().getValue("Game_Sdk_Uid");
        // For example Sdk "abc", server "7" and uid "42" give identityId "abc_7_42", and the
        // signature is the MD5 of "abc_7_42" + "42" + imei. Any missing key adds an empty piece
        // and a warning.
        String identityId = sdk + "_" + serverid + "_" + sdkuid;
        String uid = AFSDK.getInstance().getValue("Game_Sdk_Uid");
        String usedUid = AFSDK.getInstance().getValue("Game_Used_Uid");
    	String imei = "";
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);     
        // getDeviceId requires READ_PHONE_STATE, which getJurisdiction asks for. Newer Android
        // versions refuse it to apps even so, and then the imei stays empty.
        try {
            imei =  tm.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        
  	  //渠道编号1
  	  String qdCode1 = AFSDK.getInstance().getValue("qdCode1");
  	  //渠道编号2
  	  String qdCode2 = AFSDK.getInstance().getValue("qdCode2");
  	  String sign =  AFSDK.getInstance().getMD5(identityId + uid + imei);
      String url = AFSDK.getInstance().getValue("Send_Imei_Url");
      RequestParams params = new RequestParams();
      params.put("identityId", identityId);
      params.put("uid", uid);
      params.put("imei", imei);
      params.put("androidId", androidId);
      params.put("qdCode1", qdCode1);
      params.put("qdCode2", qdCode2);
      params.put("serverid", serverid);
      params.put("sign", sign);
      params.put("os", "android");
      // Sends all values as GET query parameters to the URL from Send_Imei_Url; the response body
      // does not change any state here.
      HttpUtil.get(url, params, new JsonHttpResponseHandler() {
              @Override
              public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                      try {
                        response.getInt("state");
                      } catch (JSONException e) {
                              e.printStackTrace();
                      }
                    }

              @Override
              public void onFailure(int statusCode, Header[] headers,
                              Throwable e, JSONObject errorResponse) {

                      super.onFailure(statusCode, headers, e, errorResponse);
              }
      });
    }
    
    /**
     * Request code 1 is the code the Activity receives in its permission result callback.
     */
    private static void requestPermissions() {       
        String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
        };        
        ActivityCompat.requestPermissions((Activity) mContext, permissions,1);
        popWin = new TopWindowClass((Activity)mContext);
        
    }
    /**
     * Returns true only when READ_PHONE_STATE is already granted. It returns false whenever
     * permission is missing, even if a request was just made. With askIfMissing false, no request
     * is made at all.
     */
    public static Boolean getJurisdiction(Boolean askIfMissing) {
    	// Re-asks are throttled in SharedPreferences "SHARE_APP_TAG". After a denial (rationale
    	// shown) it asks again only when jurisdictionTime is the default 1 or more than 172800
    	// seconds old: stored 1000 and now 200000 give 199000, so it asks and stores 200000.
    	// Without rationale it asks only while FIRSTStart is still true, then clears that flag.
    	int havePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
    	if(havePermission !=  PackageManager.PERMISSION_GRANTED){
    		if (askIfMissing) {
    			// Seconds, not milliseconds, to match the stored jurisdictionTime and the 172800
    			// threshold.
    			long time=System.currentTimeMillis()/1000;
    			if(ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.READ_PHONE_STATE))  
                { 
    				SharedPreferences sp = mContext.getSharedPreferences("SHARE_APP_TAG", 0);
    				long jurisdictionTime=sp.getLong("jurisdictionTime",1);
    				if (jurisdictionTime ==1 ||(jurisdictionTime !=1 && time-jurisdictionTime>172800)) {
    					requestPermissions();
    					// commit writes synchronously, so the new time is on disk before this
    					// method returns.
    					sp.edit().putLong("jurisdictionTime", time).commit();
    				}
                }else{
                	SharedPreferences sp = mContext.getSharedPreferences("SHARE_APP_TAG", 0);
                	boolean first= sp.getBoolean("FIRSTStart", true);
                	if (first) {
                		sp.edit().putBoolean("FIRSTStart", false).commit();
                		sp.edit().putLong("jurisdictionTime", time).commit();
                		requestPermissions();
					}
                }

    		}
    		return false;
    	}
		return true;
    }
}
