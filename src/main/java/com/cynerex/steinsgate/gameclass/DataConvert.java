/*
 * Copies game data held in memory into SQLite database files under kdMacros.USER_PATH +
 * "constants/". Two SQLiteOpenHelper subclasses define the schemas: one for gameconst.db, which
 * holds mail, mail metadata and script macros, and one for tipsdata.db. Each convert method opens
 * its helper at version 1 and gets a writable database. It runs all of its INSERTs inside one
 * transaction, then closes the database. Text values are inserted by doubling every single quote
 * and placing the value between quotes in the SQL string.
 */
package com.cynerex.steinsgate.gameclass;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

public class DataConvert {

    /**
     * Inner, non-static helper, so it can only be built from a DataConvert instance. onCreate runs
     * only when the database file does not exist yet, and it creates the three tables together.
     */
    public class DBManager_Const extends SQLiteOpenHelper {
        public DBManager_Const(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "";
            // The AUTOINCREMENT id lets convertConst pass null for the first column and get the
            // next id assigned.
            sql = "CREATE TABLE tblMailData(id INTEGER PRIMARY KEY AUTOINCREMENT, subject TEXT, fromto TEXT, content TEXT);";
            db.execSQL(sql);

            sql = "CREATE TABLE tblMailMetaData(mailid INTEGER, metaid INTEGER, data INTEGER);";
            db.execSQL(sql);

            sql = "CREATE TABLE tblScriptMacros(key TEXT PRIMARY KEY, value INTEGER);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXSITS tblMailData");
            db.execSQL("DROP TABLE IF EXSITS tblMailMetaData");
            db.execSQL("DROP TABLE IF EXSITS tblScriptMacros");
            onCreate(db);
        }
    }

    public class DBManager_Tips extends SQLiteOpenHelper {
        public DBManager_Tips(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "";
            // Unlike the mail table, this id is supplied explicitly by convertTips, so two tips
            // with the same id make that insert throw.
            sql = "CREATE TABLE tblTipsData(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, content TEXT, category TEXT, checkflag INTEGER, pronun TEXT, sortkey TEXT, sortby INTEGER);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXSITS tblTipsData");
            onCreate(db);
        }
    }

    /**
     * Each element of mailData must be a HashMap with String values under "Subject", "FromTo" and
     * "Content", and each element becomes one row. A missing key makes replaceAll throw a
     * NullPointerException. The transaction then ends without success, so no rows are kept and
     * db.close is skipped.
     */
    public void convertConst(ArrayList<Object> mailData, Hashtable<String, Object> macros) {


        int size = mailData.size();

        Activity theApp = KDDirector.sharedDirector().theApp;
        String dbPath = String.valueOf(kdMacros.USER_PATH) + "constants/" + "gameconst.db";
        DBManager_Const dManager = new DBManager_Const(theApp, dbPath, null, 1);
        SQLiteDatabase db = dManager.getWritableDatabase();
        db.beginTransaction();

        try
        {
            for (int i = 0; i < size; ++i) {
                HashMap<String, Object> mail = (HashMap<String, Object>)mailData.get(i);
                StringBuilder strbSQL = new StringBuilder();
                // Doubling quotes keeps the literal intact, for example O'Neil becomes 'O''Neil'
                // inside the statement.
                String subject = ((String)mail.get("Subject")).replaceAll("'", "''");
                String FromTo = ((String)mail.get("FromTo")).replaceAll("'", "''");
                String Content = ((String)mail.get("Content")).replaceAll("'", "''");

                strbSQL.append("insert into tblMailData values");
                strbSQL.append("(null, ");
                strbSQL.append("'" + subject + "', ");
                strbSQL.append("'" + FromTo + "', ");
                strbSQL.append("'" + Content + "');");

                db.execSQL(strbSQL.toString());
            }

            // This is reached only after every row is inserted, so endTransaction commits all of
            // them or none.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Opening the database through DBManager_Const creates the three tables if gameconst.db is
     * new. The transaction that follows commits without executing any statement.
     */
    public void convertScriptMacros(Hashtable<String, Object> macros) {
        int size = macros.size();
        Activity theApp = KDDirector.sharedDirector().theApp;
        String dbPath = String.valueOf(kdMacros.USER_PATH) + "constants/" + "gameconst.db";
        DBManager_Const dManager = new DBManager_Const(theApp, dbPath, null, 1);
        SQLiteDatabase db = dManager.getWritableDatabase();
        db.beginTransaction();

        try
        {
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * tipsData and orderData are read by the same index, so orderData must have at least as many
     * entries. A shorter list throws inside the inner try, which ends the loop as a failed entry.
     */
    public boolean convertTips(ArrayList<Object> tipsData, ArrayList<Object> orderData) {
        int size = tipsData.size();

        Activity theApp = KDDirector.sharedDirector().theApp;
        String dbPath = String.valueOf(kdMacros.USER_PATH) + "constants/" + "tipsdata.db";
        DBManager_Tips dManager = new DBManager_Tips(theApp, dbPath, null, 1);
        SQLiteDatabase db = dManager.getWritableDatabase();
        db.beginTransaction();

        // i lives outside the loop so that, after a break, it still holds the index that failed.
        // It reaches size only when every entry succeeded.
        int i = 0;
        try
        {
            for (; i < size; ++i) {
                try {

                    HashMap<String, Object> tip = (HashMap<String, Object>)tipsData.get(i);
                    HashMap<String, Object> order = (HashMap<String, Object>)orderData.get(i);
                    // sortby is the entry's position in tipsData, so the third tip gets 2.
                    Integer sortnum = Integer.valueOf(i);
                    String Category = ((String)tip.get("Category")).replaceAll("'", "''");
                    Integer Check = (Integer)tip.get("Check");
                    // JP_ID is shifted by one, so a tip with JP_ID 0 is stored with id 1.
                    Integer id = (Integer)tip.get("JP_ID") + 1;
                    String Content = ((String)tip.get("Content")).replaceAll("'", "''");
                    String Name = ((String)tip.get("Name")).replaceAll("'", "''");
                    String Pronun = ((String)tip.get("Pronun")).replaceAll("'", "''");
                    String SortKey = ((String)tip.get("SortKey")).replaceAll("'", "''");

                    StringBuilder strbSQL = new StringBuilder();
                    strbSQL.append("insert into tblTipsData values");
                    strbSQL.append("(");
                    strbSQL.append(id + ", ");
                    strbSQL.append("'" + Name + "', ");
                    strbSQL.append("'" + Content + "', ");
                    strbSQL.append("'" + Category + "', ");
                    // A missing "Check" value appends the word null, which SQLite stores as NULL
                    // rather than failing.
                    strbSQL.append(Check + ",");
                    strbSQL.append("'" + Pronun + "',");
                    strbSQL.append("'" + SortKey + "', ");
                    strbSQL.append(sortnum);
                    strbSQL.append(");");

                    db.execSQL(strbSQL.toString());
                    Log.i("---", String.valueOf(i));
                }
                catch (Exception e) {
                    // break stops at the first bad entry, so the rows inserted before it are
                    // rolled back along with it.
                    Log.i("convert error", e.getMessage());
                    break;
                }

            }

            // commit only when every entry was inserted
            if (i >= size) db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        db.close();
        // false when an entry failed and nothing was kept
        return i >= size;
    }
}
