/*
 * Stand-in for the cocos2d-x engine's Lua bridge. There is no Lua state here: the call logs, with
 * tag "Lua", the id of the Lua function and the message it would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i("Lua", "function " + luaFunctionId + " <- " + value);
		return 0;
	}
}
