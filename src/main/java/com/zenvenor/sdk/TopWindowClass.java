/*
 * Shows a full-width popup from the ws_pop layout at the top of an activity's window. The popup is
 * static, so the first construction builds it and each later construction shows the same window
 * again over the new activity's decor view. hide dismisses that shared popup.
 */
package com.zenvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.gamewinner.luomadiguo.mi.R;

public class TopWindowClass{
	private Activity activity;
	/**
	 * Shared by all instances. The inflater is an instance field and is set only on the instance
	 * that builds the popup.
	 */
	private static PopupWindow popupWindow;
	private LayoutInflater inflater;

	public TopWindowClass(Activity mActivity){
		if(popupWindow==null){
			popupWindow= new PopupWindow();
			inflater= (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView=inflater.inflate(R.layout.ws_pop,new LinearLayout(mActivity));
			popupWindow.setContentView(contentView);
			popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			popupWindow.setAnimationStyle(R.style.PopAnim);
		}
		// Runs on every construction, even when the popup already exists.
		popupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
	}

	public void hide(){
		popupWindow.dismiss();
	}
}
