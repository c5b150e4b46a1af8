/*
 * Records orders and answers whether a product is owned. An instance opens the database file in
 * its constructor and keeps it until close(). updatePurchase writes one row per order id, and
 * isPurchasedProduct counts that product's rows in the PURCHASED state. States are stored as
 * Consts.PurchaseState ordinals, so the enum's order is part of the stored data.
 */
package com.cynerex.steinsgate.purchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the orders the payment service has confirmed, one row for each order, in SQLite.
 * A product counts as purchased while one of its orders is in the PURCHASED state.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME    = "purchase.db";
	private static final int    DATABASE_VERSION = 1;

	private static final String HISTORY_TABLE         = "history";
	private static final String HISTORY_ORDER_ID_COL  = "_id";
	private static final String HISTORY_STATE_COL     = "state";
	private static final String HISTORY_PRODUCT_ID_COL = "productId";
	private static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

	/**
	 * Opened once in the constructor and used by every query, so close() must be the last call on
	 * the instance.
	 */
	private SQLiteDatabase m_db;
	private DatabaseHelper m_helper;

	public PurchaseDatabase(Context context) {
		m_helper = new DatabaseHelper(context);
		m_db = m_helper.getWritableDatabase();
	}

	public void close() {
		m_helper.close();
	}

	/** Records (or updates) an order. */
	public void updatePurchase(String orderId, String productId, Consts.PurchaseState state,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(HISTORY_ORDER_ID_COL, orderId);
		values.put(HISTORY_PRODUCT_ID_COL, productId);
		values.put(HISTORY_STATE_COL, state.ordinal());
		values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
		values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		// replace matches on the order id, so a later answer for the same order overwrites its
		// row. Example: PURCHASED followed by REFUNDED leaves one REFUNDED row, and the product no
		// longer counts as bought unless another order holds it.
		m_db.replace(HISTORY_TABLE, null, values);
	}

	public boolean isPurchasedProduct(String productId) {
		if (productId == null) {
			return false;
		}
		// The state is bound as the text of its ordinal, e.g. "0" for PURCHASED. COUNT(*) always
		// yields one row, holding 0 when nothing matches.
		Cursor cursor = m_db.rawQuery("SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE "
				+ HISTORY_PRODUCT_ID_COL + "=? AND " + HISTORY_STATE_COL + "=?",
				new String[] { productId, String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) });
		boolean bPurchased = false;
		try {
			if (cursor.moveToFirst()) {
				bPurchased = cursor.getInt(0) > 0;
			}
		} finally {
			cursor.close();
		}
		return bPurchased;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id holds the order id, and as the primary key it is the column replace matches on.
			db.execSQL("CREATE TABLE " + HISTORY_TABLE + "("
					+ HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ HISTORY_STATE_COL + " INTEGER, "
					+ HISTORY_PRODUCT_ID_COL + " TEXT, "
					+ HISTORY_PURCHASE_TIME_COL + " INTEGER, "
					+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
