/*
 * Holds the order states the purchase code stores and reports.
 */
package com.cynerex.steinsgate.purchase;

public class Consts {

	/** State of an order; its ordinal is what is stored and reported to the server. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;
	}
}
