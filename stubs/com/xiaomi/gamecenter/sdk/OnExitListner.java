/* Stand-in for the Mi game center SDK: the listener of MiCommplatform.miAppExit. */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {

	void onExit(int code);
}
