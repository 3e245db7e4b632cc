package com.zenvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.zenvenor.library.AFSDK;
import com.zenvenor.library.Cocos2dxSupportClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChargeTest extends GameTestBase {

	private static void role(String money, String type) {
		startGame();
		AFSDK.globalSetValue("Game_Role_Name", "凯撒");
		AFSDK.globalSetValue("Game_Server_Id", "7");
		AFSDK.globalSetValue("Game_Server_Name", "罗马");
		AFSDK.globalSetValue("Game_Role_Identityid", "r42");
		AFSDK.globalSetValue("Game_Charge_Money", money);
		AFSDK.globalSetValue("Game_Charge_Type", type);
	}

	@Test
	public void chargeFetchesAnOrderThenPaysAndReportsIt() throws Exception {
		role("6", "");
		Cocos2dxSupportClass.supportGameCharge();
		// The second call comes while the first order request is still out, and the log check
		// below expects only one getcpid request.
		Cocos2dxSupportClass.supportGameCharge();
		idle(0);
		assertEquals("正在获取订单号", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor("Ledi", "Payment");
		String order = AFSDK.globalGetValue("Game_Charge_Cpid");
		// With no Rate set, a charge of 6 goes to the server as amount=60, and the order id the
		// server returned is the one kept in Game_Charge_Cpid.
		assertTrue(log("GameServer").contains("GET /client/getcpid {amount=60, identityId=r42, identityName=凯撒, payType=0, platform=android, qdcode1=mi, qdcode2=1, serverid=7} -> {\"status\":1,\"data\":{\"orderid\":\"" + order + "\"}}\n"));
		assertEquals(1, log("GameServer").split("getcpid").length - 1);
		assertTrue(log("MiSDK").contains("miUniPay cpOrderId=" + order + " cpUserInfo=7 amount=6 code=-18003"));
		// The report carries 600.0 for a charge of 6, the money times 100, and ends in fail after
		// the stub's -18003 answer.
		assertTrue(log("Ledi").contains("Payment [7, 罗马, 凯撒, r42, " + order + ", 钻石, 60, 600.0, 60钻石, " + order + ", fail]"));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void giftPackIsOneItemAndAmountsAreTruncatedButWholeOnesKept() throws Exception {
		role("3", "2");
		AFSDK.globalSetValue("Rate", "0.5");
		Cocos2dxSupportClass.supportGameCharge();
		waitFor("Ledi", "Payment");
		// Type 2 is a gift pack counted as one item: 3 at rate 0.5 is 1.5, sent as amount=1.
		assertTrue(log("GameServer").contains("{amount=1, identityId=r42, identityName=凯撒, payType=2,"));
		assertTrue(log("Ledi").contains(", 活动礼包, 1, 300.0, 3活动礼包, "));
		AFSDK.globalSetValue("Game_Charge_Money", "225");
		AFSDK.globalSetValue("Game_Charge_Type", "");
		AFSDK.globalSetValue("Rate", "8.36");
		Cocos2dxSupportClass.supportGameCharge();
		// 225 at 8.36 is exactly 1881 in decimal, and the test expects 1881, not 1880, both in the
		// report and at the server.
		waitFor("Ledi", ", 钻石, 1881, 22500.0, 1881钻石, ");
		assertTrue(log("GameServer").contains("{amount=1881, identityId=r42"));
	}

	@Test
	public void failedOrUnreadableOrderIsToldAndAllowsAnotherCharge() throws Exception {
		role("6", "");
		AFSDK.globalSetValue("Client_Url", errorPage());
		// A 502 page, a reply without an order and a closed port each end in a toast, and each
		// following charge is still made.
		Cocos2dxSupportClass.supportGameCharge();
		waitForToast("订单获取失败");
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:18680/client?operation=CHECK_UID&uid=1&session=1&path=");
		Cocos2dxSupportClass.supportGameCharge();
		waitForToast("订单获取异常");
		AFSDK.globalSetValue("Client_Url", "http://127.0.0.1:1/client");
		Cocos2dxSupportClass.supportGameCharge();
		waitForToast("订单获取失败");
	}
}
