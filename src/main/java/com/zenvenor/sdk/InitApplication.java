/*
 * Initializes the Mi game center SDK when the application process starts, building its app info
 * from fixed id and key strings and an orientation setting read from AFSDK.
 */
package com.zenvenor.sdk;

import android.app.Application;

import com.zenvenor.library.AFSDK;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.List;

public class InitApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		String appid = "YOUR_MI_APP_ID";
		String appkey = "YOUR_MI_APP_KEY";
		AFSDK.getInstance().readAppInfo(this);
		String orientation = AFSDK.getInstance()
	              .getValue("Orientation");
	      MiAppInfo appInfo = new MiAppInfo();
	      appInfo.setAppId(appid);
	      appInfo.setAppKey(appkey);
	      // Only the exact, case-sensitive string "landscape" selects horizontal; any other value,
	      // such as "Landscape", gives vertical.
	      if (orientation.equals("landscape")) {
	      	appInfo.setOrientation(ScreenOrientation.horizontal);
	      } else {
	      	appInfo.setOrientation(ScreenOrientation.vertical);
	      }
		MiCommplatform.Init(
				getApplicationContext(), 
				appInfo, 
				new OnInitProcessListener() {
			
			// Both init callbacks have empty bodies, so the splash end and the init result code
			// are not acted on here.
			@Override
			public void onMiSplashEnd() {
			}
			
			@Override
			public void finishInitProcess(List<String> methods, int code) {
			}
		});
	}
}
