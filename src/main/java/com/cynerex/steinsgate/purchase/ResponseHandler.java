/*
 * Handles one payment answer in two steps. The local record is written on the caller's thread,
 * then the report goes out from a new thread, so the caller never waits on the network.
 */
package com.cynerex.steinsgate.purchase;

import android.content.Context;

import com.zalrinia.steinsgate.SteinsGateMain;

/**
 * Takes the answer of the payment service for an order: records it in the purchase database at
 * once, then reports it to the purchase-report server on a worker thread (ResourceDownloader
 * .setPurchase, which also refreshes the shop's product states).
 */
public class ResponseHandler {

	public static void purchaseResponse(final Context context, final Consts.PurchaseState purchaseState,
			final String productId, final String orderId, final long purchaseTime,
			final String developerPayload) {
		// The record is written and closed before the thread starts, so the product counts as
		// bought even if the report never runs.
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		db.close();

		new Thread() {
			@Override
			public void run() {
				// m_pEngine is null after the activity is destroyed; the report is then skipped
				// and only the local record remains.
				if (SteinsGateMain.m_pEngine != null && SteinsGateMain.m_pEngine.m_resourcedownloader != null) {
					SteinsGateMain.m_pEngine.m_resourcedownloader.setPurchase(orderId, productId,
							purchaseState, purchaseTime, developerPayload);
				}
			}
		}.start();
	}
}
