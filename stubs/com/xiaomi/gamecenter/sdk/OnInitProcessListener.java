/* Stand-in for the Mi game center SDK: the listener of MiCommplatform.Init. */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {

	void onMiSplashEnd();

	void finishInitProcess(List<String> methods, int code);
}
