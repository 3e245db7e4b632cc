/* Stand-in for the Mi game center SDK: the orientation its screens take. */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
	horizontal, vertical
}
