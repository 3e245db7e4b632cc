package com.zenvenor.library;

import android.os.Build;

/**
 * The device's details that the library keeps and sends to the game's server.
 */
public class MobileInfo {

	/** Whether the account first played through another app; nothing in this version sets it. */
	public static boolean isPlatformChange = false;

	/** Keeps the device's model as AFSDK value Mobile_Model. */
	public static void getMobileModel() {
		AFSDK.getInstance().setValue("Mobile_Model", Build.MODEL);
	}

	/** Sends the machine code to Send_Imei_Url. */
	public static void sendMachineCode() {
		AFSDK.getInstance().sendImei();
	}
}
