package com.tendcloud.tenddata;

/*
 * Stand-in for TDGAVirtualCurrency of the TalkingData game analytics SDK (outside code, not
 * shipped here). Nothing is sent anywhere: each call is recorded in memory, in
 * TalkingDataGA.CALLS, one line a call.
 */

public class TDGAVirtualCurrency {

	public static void onChargeRequest(String orderId, String iapId, double currencyAmount,
			String currencyType, double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.CALLS.add("onChargeRequest " + orderId + " " + iapId + " " + currencyAmount + " "
				+ currencyType + " " + virtualCurrencyAmount + " " + paymentType);
	}

	public static void onChargeSuccess(String orderId) {
		TalkingDataGA.CALLS.add("onChargeSuccess " + orderId);
	}
}
