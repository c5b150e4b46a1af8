/*
 * Answers which store products are bought and which chapters are on the device, and copies the
 * save files between two folders under the user path. isFeaturePurchased and initProductDatas each
 * open a PurchaseDatabase and close it before returning. initProductDatas writes buy and download
 * states into the engine's ProductData array, whose index matches g_arrProductList, and derives
 * the whole set's download state from every chapter entry. requestProductDatas runs that refresh
 * only when online. backUpData and recoverData share copyFolder, and a recovery then swaps in a
 * fresh GameDatabase.
 */
package com.cynerex.steinsgate.appstoreclass;

import android.content.Context;
import android.util.Log;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.cynerex.steinsgate.gameclass.GameDatabase;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.purchase.PurchaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

/**
 * The store: tells which products are bought (purchase database) and which chapters are on the
 * device, and keeps a copy of the save data.
 *
 * Products follow GameEngine.g_arrProductList: index 0 is the whole set, index i (1 to 11) is
 * chapter i-1. A product without a price is free.
 */
public class MKStoreManager {
	private static final String TAG = "MKStoreManager";
	private static final String PRODUCT_ALL = "steins_chapter_all";
	private static final String SAVE_DIR   = "Save/";
	private static final String BACKUP_DIR = "Backup/";

	public static MKStoreManager _sharedStoreManager = null;

	/**
	 * Creates the single instance on first use; synchronized so two threads calling at once get
	 * the same object.
	 */
	public static synchronized MKStoreManager sharedManager() {
		if (_sharedStoreManager == null) {
			_sharedStoreManager = new MKStoreManager();
		}
		return _sharedStoreManager;
	}

	/** True when the product, or the whole set, has been bought. */
	public static boolean isFeaturePurchased(String featureId) {
		Context context = KDDirector.theApp;
		if (context == null || featureId == null) {
			return false;
		}
		PurchaseDatabase db = new PurchaseDatabase(context);
		// A purchase of the whole set counts for every product, so a chapter reports bought after
		// PRODUCT_ALL was bought even with no record of its own.
		boolean bPurchased = db.isPurchasedProduct(featureId) || db.isPurchasedProduct(PRODUCT_ALL);
		db.close();
		return bPurchased;
	}

	/** Sets the buy and download states of the engine's products. */
	public synchronized void initProductDatas() {
		GameEngine engine = SteinsGateMain.m_pEngine;
		// Without an engine or its product array, nothing is changed.
		if (engine == null || engine.m_arrProductData == null) {
			return;
		}
		ProductData[] products = engine.m_arrProductData;
		boolean bAllBought = false;
		PurchaseDatabase db = null;
		// With no application context there is no database, so only free products count as bought
		// and bAllBought stays false.
		if (KDDirector.theApp != null) {
			db = new PurchaseDatabase(KDDirector.theApp);
			bAllBought = db.isPurchasedProduct(PRODUCT_ALL);
		}
		// Starts true and is ANDed with each chapter entry; a null entry also makes it false.
		boolean bAllDownloaded = true;
		for (int i = 0; i < products.length; i++) {
			ProductData pData = products[i];
			if (pData == null) {
				bAllDownloaded = false;
				continue;
			}
			// A free entry or a whole-set purchase skips the per-product lookup; otherwise entry i
			// is looked up by the name at g_arrProductList[i].
			boolean bBought = pData.m_strPrice == null || bAllBought;
			if (!bBought && db != null && engine.g_arrProductList[i] != null) {
				bBought = db.isPurchasedProduct(engine.g_arrProductList[i]);
			}
			pData.m_nBuyStatus = bBought ? 2 : 0;
			// Entry 0 is the set and has no package of its own; entry i checks chapter package
			// i-1, so entry 3 checks package 2.
			if (i > 0) {
				boolean bDownloaded = isChapterDownloaded(engine, i - 1);
				pData.m_nDownLoadStatus = bDownloaded ? 2 : 0;
				bAllDownloaded &= bDownloaded;
			}
		}
		// Example: entries 1 and 2 downloaded but entry 3 missing gives the set 0. With only entry
		// 0 present the loop never clears bAllDownloaded, so the set shows 2.
		if (products.length > 0 && products[0] != null) {
			products[0].m_nDownLoadStatus = bAllDownloaded ? 2 : 0;
		}
		if (db != null) {
			db.close();
		}
	}

	/**
	 * The product list is kept on the device, so a request refreshes it from there; the engine's
	 * connection message (phase 1000) then opens the store, or, offline, asks to try again
	 * (phase 1003).
	 */
	public void requestProductDatas() {
		GameEngine engine = SteinsGateMain.m_pEngine;
		// Offline, the statuses are left as they were and the game moves to phase 1003.
		if (!KDDirector.isOnline()) {
			engine.m_pDisplay.removeMessageView(2);
			engine.setGamePhase(1003);
			return;
		}
		initProductDatas();
		engine.m_pDisplay.removeMessageView(4);
	}

	/** Copies the save data (user folder "Save/") into "Backup/". */
	public void backUpData() {
		if (kdMacros.USER_PATH == null) {
			return;
		}
		// Only plain files at the top level are copied. Files of the same name in Backup/ are
		// overwritten, and other files there stay.
		int count = copyFolder(new File(kdMacros.USER_PATH + SAVE_DIR), new File(kdMacros.USER_PATH + BACKUP_DIR));
		Log.i(TAG, "backup: " + count + " files");
	}

	/** Copies the backup back into "Save/" and reloads the game's data from it. */
	public void recoverData() {
		if (kdMacros.USER_PATH == null) {
			return;
		}
		File backup = new File(kdMacros.USER_PATH + BACKUP_DIR);
		// Without a backup folder, neither the files nor the in-memory game data change.
		if (!backup.isDirectory()) {
			Log.i(TAG, "recover: no backup");
			return;
		}
		int count = copyFolder(backup, new File(kdMacros.USER_PATH + SAVE_DIR));
		Log.i(TAG, "recover: " + count + " files");
		GameEngine engine = SteinsGateMain.m_pEngine;
		if (engine != null && engine.m_database != null) {
			// A fresh GameDatabase replaces the old one; only gameStartTime is carried over from
			// it.
			GameDatabase database = new GameDatabase();
			database.gameStartTime = engine.m_database.gameStartTime;
			engine.m_database = database;
		}
	}

	private boolean isChapterDownloaded(GameEngine engine, int chapter) {
		// With no downloader, every chapter counts as not downloaded, so all chapter entries get
		// status 0.
		if (engine.m_resourcedownloader != null) {
			return engine.m_resourcedownloader.checkPkg(chapter);
		}
		return false;
	}

	private int copyFolder(File from, File to) {
		// listFiles gives null when the folder is missing or unreadable; then no target folder is
		// created and 0 is returned.
		File[] files = from.listFiles();
		if (files == null) {
			return 0;
		}
		if (!to.exists()) {
			// The mkdirs result is not checked; if the folder can't be made, each FileOutputStream
			// throws and that file is logged as failed.
			to.mkdirs();
		}
		int count = 0;
		// One 64 KiB buffer is reused for every file.
		byte[] buffer = new byte[64 * 1024];
		for (File f : files) {
			if (!f.isFile()) {
				continue;
			}
			try {
				InputStream in = new FileInputStream(f);
				OutputStream out = new FileOutputStream(new File(to, f.getName()));
				try {
					int n;
					// Copies chunk by chunk until read reports the end of the file.
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					in.close();
					out.close();
				}
				// A file counts only when its copy and both closes succeed; a failing file is
				// logged and the loop goes on with the rest.
				count++;
			} catch (IOException e) {
				Log.e(TAG, "copy " + f + " failed: " + e.getMessage());
			}
		}
		return count;
	}
}
