/*
 * Stores and reads DownloadBlock rows. getDB creates the single instance lazily, and every method
 * is synchronized on it, so threads saving and looking up blocks do not interleave. Rows are keyed
 * by the block's file name: updateDownload writes a block with replace, and
 * getDownloadBlockByFileName rebuilds one from the same columns. The helper opens the database
 * file on first use, not in getDB.
 */
package com.peltavel.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the download blocks (DownloadBlock, 20 MiB pieces of a package) in SQLite, one row for
 * each block file name. There is one instance for the process; close() closes the file, and the
 * next use opens it again.
 */
public class DownloadsDB {
	private static final String DATABASE_NAME    = "DownloadsDB";
	private static final int    DATABASE_VERSION = 1;
	private static final String TABLE            = "DownloadBlocks";

	private static final String COL_SAVE_FILE  = "saveFile";
	private static final String COL_URI        = "uri";
	/**
	 * The column is named blockIndex, not index, because INDEX is an SQL keyword and would need
	 * quoting in the CREATE and query strings.
	 */
	private static final String COL_INDEX      = "blockIndex";
	private static final String COL_STARTPOINT = "startpoint";
	private static final String COL_ENDPOINT   = "endpoint";
	private static final String COL_BLOCK_SIZE = "blockSize";
	private static final String COL_FILE_SIZE  = "fileSize";
	private static final String COL_STATE      = "state";

	/**
	 * getDownloadBlockByFileName reads the values by position in this order, so a change here must
	 * be made there as well.
	 */
	private static final String[] COLUMNS = { COL_SAVE_FILE, COL_URI, COL_INDEX, COL_STARTPOINT,
			COL_ENDPOINT, COL_BLOCK_SIZE, COL_FILE_SIZE, COL_STATE };

	/**
	 * Set once in getDB and never cleared; close() leaves the instance in place.
	 */
	private static DownloadsDB mDownloadsDB;

	private final DownloadsHelper mHelper;

	public static synchronized DownloadsDB getDB(Context context) {
		if (mDownloadsDB == null) {
			// The application context outlives any activity, so the instance does not hold on to
			// one. If getApplicationContext returns null, the given context is used.
			Context app = context.getApplicationContext();
			mDownloadsDB = new DownloadsDB(app != null ? app : context);
		}
		return mDownloadsDB;
	}

	private DownloadsDB(Context context) {
		mHelper = new DownloadsHelper(context);
	}

	/** Stores the block (a new row, or the row of the same file replaced). */
	public synchronized boolean updateDownload(DownloadBlock block) {
		// A block without a file name has no key, so nothing is stored and the method returns
		// false.
		if (block == null || block.saveFile == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(COL_SAVE_FILE, block.saveFile);
		values.put(COL_URI, block.uri);
		values.put(COL_INDEX, block.index);
		values.put(COL_STARTPOINT, block.startpoint);
		values.put(COL_ENDPOINT, block.endpoint);
		values.put(COL_BLOCK_SIZE, block.blockSize);
		values.put(COL_FILE_SIZE, block.fileSize);
		values.put(COL_STATE, block.state);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// replace returns -1 when the row cannot be written. Saving the same saveFile twice leaves
		// one row holding the latest values.
		return db.replace(TABLE, null, values) != -1;
	}

	/** The stored block saved under this file name, or null. */
	public synchronized DownloadBlock getDownloadBlockByFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// saveFile is the primary key, so at most one row matches.
		Cursor cursor = db.query(TABLE, COLUMNS, COL_SAVE_FILE + "=?", new String[] { fileName },
				null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DownloadBlock block = new DownloadBlock();
			block.saveFile   = cursor.getString(0);
			block.uri        = cursor.getInt(1);
			block.index      = cursor.getInt(2);
			block.startpoint = cursor.getLong(3);
			block.endpoint   = cursor.getLong(4);
			block.blockSize  = cursor.getLong(5);
			block.fileSize   = cursor.getLong(6);
			block.state      = cursor.getInt(7);
			return block;
		} finally {
			cursor.close();
		}
	}

	public synchronized void close() {
		mHelper.close();
	}

	private static class DownloadsHelper extends SQLiteOpenHelper {
		DownloadsHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " ("
					+ COL_SAVE_FILE + " TEXT PRIMARY KEY, "
					+ COL_URI + " INTEGER, "
					+ COL_INDEX + " INTEGER, "
					+ COL_STARTPOINT + " INTEGER, "
					+ COL_ENDPOINT + " INTEGER, "
					+ COL_BLOCK_SIZE + " INTEGER, "
					+ COL_FILE_SIZE + " INTEGER, "
					+ COL_STATE + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
