/* Stand-in for the Mi game center SDK: the listener of MiCommplatform.miUniPay. */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

	void finishPayProcess(int code);
}
