/*
 * Holds the game's long-lived state (options, system variables and flags, and the EV, tips,
 * achievement, movie and BGM lists) alongside per-playthrough script variables, flags, run stack
 * and phone/mail state. On first run the constructor copies bundled assets into the user
 * directory, opens the read-only constants database, then unpacks the saved system file, or the
 * bundled plist, into fields. Variable and flag IDs are routed to the system or script tables by
 * numeric range. commitDataBase snapshots script state and starts fresh backup tables;
 * setValueForVar and setFlag record first-seen old values; rollBackDataBase restores them. Save
 * slots and the system file use Java serialization limited on load to java.lang and java.util
 * classes.
 */
package com.cynerex.steinsgate.gameclass;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cynerex.steinsgate.util.Plist;
import com.cynerex.steinsgate.util.XmlParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

/**
 * Most state comes in pairs: a live field and an underscore-prefixed snapshot that commitDataBase
 * fills and rollBackDataBase copies back.
 */
public class GameDatabase {

	/**
	 * Maps a variable key to its value before its first change since the last commit, or to the
	 * marker "--NULL--" when it had none; stays null until the first commitDataBase, and while
	 * null setValueForVar records nothing.
	 */
	public Hashtable<String, Object> _backupVariables;
	/**
	 * Same first-change record for flags; created at declaration, so setFlag can record changes
	 * even before the first commit.
	 */
	public Hashtable<String, Object> _backupFlags = new Hashtable<String, Object>();
	/**
	 * Shallow clone of scriptRunStack taken at commit; rollBackDataBase clones it again instead of
	 * handing it out, so it stays reusable.
	 */
	public Stack<Object> _scriptRunStack;
	public String _currentScriptName;
	public int _currentScriptLine;
	/**
	 * Commit assigns the live list itself rather than a copy, so in-place changes to
	 * callActivedAddress after a commit also appear here.
	 */
	public ArrayList<Object> _callActivedAddress;
	public ArrayList<Object> _sendActivedAddress;
	/**
	 * Copy of mailFlag at commit time, 646 bytes like mailFlag.
	 */
	public byte[] _mailFlag = new byte[646];
	public boolean _randomMailActive;
	/**
	 * Set to 999 by the constructor and by initGameData.
	 */
	public int _randomMailAccount;
	/**
	 * 13 entries, copied element by element to and from addressBook.
	 */
	public boolean[] _addressBook = new boolean[13];
	
	/**
	 * Modes for getPlayTimeString: SHORT_TIME gives the text with Japanese hour/minute/second
	 * units, any other value the colon form.
	 */
	public static final int SHORT_TIME = 0;
	public static final int FULL_TIME = 1;
	
	/**
	 * Read-only handle to gameconst.db, opened in the constructor and kept open; used by
	 * getMacroValue, the mail queries and initReceiveTypeMail.
	 */
	public SQLiteDatabase m_constdb;
	
	/**@
	 *  ゲーム用の変数値及びフラグ
	 */
	public Hashtable<String, Object> scriptFlags;
	/**
	 * Per-playthrough tables keyed by decimal strings; null until initGameData() or a successful
	 * loadGameData creates them, and the accessors skip them while null.
	 */
	public Hashtable<String, Object> scriptVariables;
	/**
	 * Options, system variables and flags, and the lists below are pulled out of the system table
	 * in the constructor and written back by saveSystemData.
	 */
	public Hashtable<String, Object> gameOption;
	public Hashtable<String, Object> gameConstants; /**@ゲーム定数*/
	/**
	 * Holds the raw system table only during construction and saveSystemData; both set it back to
	 * null afterwards.
	 */
	public Hashtable<String, Object> gameDataBase; /**@ゲームデータバック*/
	public ArrayList<Object> addressData;
	public ArrayList<Object> titleList;
	public ArrayList<Object> attachData;
	public ArrayList<Object> phoneRingData;
	public ArrayList<Object> phoneWallData;
	public Hashtable<String, Object> systemVariables;
	public Hashtable<String, Object> systemFlags;
	public ArrayList<Object> evData;
	public ArrayList<Object> tipsData;
	public ArrayList<Object> achievementData;
	public ArrayList<Object> movieData;
	public ArrayList<Object> bgmData;
	/**
	 * Next slot taken when saveGameData is called with slot 48; it climbs to 48 and then saves
	 * rotate the files instead.
	 */
	public int currentQSaveSlot; /**@クイックセーブスロット*/
	/**
	 * Seconds accumulated up to gameStartTime; getPlayTime adds the time elapsed since then.
	 */
	public long gamePlayTime; /**@ゲームプレイ時間*/
	public Date gameStartTime;
	public int lastSaveNo;
	public Stack<Object> scriptRunStack; /**@ゲームスクリプト行スタック*/
	public String currentScriptName; /**@現在実行中スクリプト名*/
	public int currentScriptLine; /**@現在実行中スクリプト行*/
	public ArrayList<Object> callActivedAddress;
	public ArrayList<Object> sendActivedAddress;
	/**
	 * One flag byte per mail, 646 of them; setUnreadMail tests the bits selected by masks 1 and 4.
	 */
	public byte[] mailFlag = new byte[646];
	/**
	 * Cache built by the first getMailBox call and reused afterwards.
	 */
	public Vector<Object> m_mailBox; /**@全メール*/
	/**
	 * Zero-based mail indices, whereas m_receiveTypeMail holds one-based database ids, hence the
	 * id+1 in setUnreadMail.
	 */
	public Vector<Integer> m_unReadMail;
	public Vector<Integer> m_receiveTypeMail;
	/**
	 * 208800-byte buffer written into each save as "Icon" and zeroed on a new game and on load.
	 */
	public byte[] m_arrIconData = new byte[208800];
	/**
	 * Row count of tblTipsData taken once in the constructor.
	 */
	public int m_TipsCount;
	/**
	 * Flags are stored as the text "YES" or "NO"; comparisons use equals, so these separate
	 * instances behave like the literals.
	 */
	public String flagYES;
	public String flagNO;
	public boolean randomMailActive;
	public int randomMailAccount;
	public String lastReleasedTips;
	public 	boolean[] addressBook = new boolean[13];
	public String runDepthLogString;

	public final static String GAME_DATABASE_FILE          = "game-Database.plist";        /**@データベース　保存ファイル名*/
	public final static String GAME_DATABASE_FILE_DAT      = "game-Database.dat";          /**@データベース　保存ファイル名*/
	public final static String GAME_CONST_FILE             = "game-Constant.plist";         /**@定数　ファイル名*/
	public final static String TIPS_DATA_FILE              = "tipsdata.db";
	/**
	 * Slot numbers are zero-padded to two digits, e.g. slot 7 gives QS07.dat, and GS07.dat for the
	 * full-save pattern.
	 */
	public final static String QUICK_SAVE_FORMAT           = "QS%02d.dat";   /**@クイックセーブ　保存ファイル名　フォーマット*/
	/**
	 * Quick slots run 0 to 47; passing 48 to saveGameData selects the next slot automatically.
	 */
	public final static int QUICK_SAVE_SLOT_COUNT          = 48; 		  /**@セーブスロット数量*/
	public final static String GAME_SAVE_FORMAT            = "GS%02d.dat";   /**@セーブ　保存ファイル名　フォーマット*/
	/**@
	 *  コンストラクタ
	 */
	public GameDatabase() {
		// The Save and constants directories must exist before any asset is copied into them.
		File Save = new File(kdMacros.USER_PATH + "Save/");
		if (!Save.exists()) {
			Save.mkdirs();
		}
		File constants = new File(kdMacros.USER_PATH + "constants/");
		if (!constants.exists()) {
			constants.mkdirs();
		}
		// Each bundled asset is copied only when its target is missing, so files already in the
		// user directory take precedence; one IOException skips every copy after it.
		try {
			File filePath = new File(kdMacros.USER_PATH + "constants/" + GAME_CONST_FILE);
			if (!filePath.exists()) {
				KDDirector.sharedDirector();
				InputStream inFile = KDDirector.theApp.getAssets().open(
						GAME_CONST_FILE);
				OutputStream outFile = new FileOutputStream(kdMacros.USER_PATH
						+ "constants/" + GAME_CONST_FILE);
				copyFile(inFile, outFile);
			}

			File filePath1 = new File(kdMacros.USER_PATH + "constants/" + GAME_DATABASE_FILE);

			if (!filePath1.exists()) {
				KDDirector.sharedDirector();
				InputStream inFile1 = KDDirector.theApp.getAssets().open(
						GAME_DATABASE_FILE);
				OutputStream outFile1 = new FileOutputStream(kdMacros.USER_PATH + "constants/" + GAME_DATABASE_FILE);
				copyFile(inFile1, outFile1);
			}

			File filePath2 = new File(kdMacros.USER_PATH + "constants/" + "gameconst.db");
			if (!filePath2.exists()) {
				KDDirector.sharedDirector();
				InputStream inFile2 = KDDirector.theApp.getAssets().open("gameconst.db");
				OutputStream outFile2 = new FileOutputStream(kdMacros.USER_PATH + "constants/" + "gameconst.db");
				copyFile(inFile2, outFile2);
			}

			File filePath3 = new File(kdMacros.USER_PATH + "constants/" + "packinfo.db");
			if (!filePath3.exists()) {
				KDDirector.sharedDirector();
				InputStream inFile3 = KDDirector.theApp.getAssets().open("packinfo.db");
				OutputStream outFile3 = new FileOutputStream(kdMacros.USER_PATH + "constants/" + "packinfo.db");
				copyFile(inFile3, outFile3);
			}
			
			// The tips database goes into Save rather than constants because setTipsFlag and
			// setTipsViewCheck write to it.
			File filePath4 = new File(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE);
			if (!filePath4.exists()) {
				KDDirector.sharedDirector();
				InputStream inFile4 = KDDirector.theApp.getAssets().open(TIPS_DATA_FILE);
				OutputStream outFile4 = new FileOutputStream(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE);
				copyFile(inFile4, outFile4);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Counted after the copy so the count comes from the user's copy of the tips database.
		m_TipsCount = this.getTipsCount();
		// Must follow the copy of gameconst.db; initReceiveTypeMail below queries this handle and
		// also creates m_unReadMail.
		m_constdb = SQLiteDatabase.openDatabase(kdMacros.USER_PATH + "constants/" + "gameconst.db", null, SQLiteDatabase.OPEN_READONLY);
		initReceiveTypeMail();
		// The constants plist supplies the address book, title, attachment and phone lists; the
		// table itself is dropped at the end of the constructor.
		gameConstants = initGameData(GAME_CONST_FILE);
		addressData = (ArrayList<Object>) gameConstants.get("AdressBookData");
		titleList = (ArrayList<Object>) gameConstants.get("TitleList");
		attachData = (ArrayList<Object>) gameConstants.get("AttachData");
		phoneRingData = (ArrayList<Object>) gameConstants.get("PhoneRingData");
		phoneWallData = (ArrayList<Object>) gameConstants.get("PhoneWallPaperData");

		// Prefer the serialized system file; when it is missing or fails to load, fall back to the
		// bundled plist copied above.
		String gameDatabaseDataPath = String.format(kdMacros.USER_PATH + "Save/" + GAME_DATABASE_FILE_DAT);
		gameDataBase = loadDataFromFile(gameDatabaseDataPath);
		if (gameDataBase == null) {
			gameDataBase = initGameData(GAME_DATABASE_FILE);
		}
		gameOption = GlobalMacro.getHashtableFromObject(gameDataBase
				.get("GameOption"));
		systemVariables = GlobalMacro.getHashtableFromObject(gameDataBase
				.get("SystemVariable"));
		systemFlags = GlobalMacro.getHashtableFromObject(gameDataBase
				.get("SystemFlag"));
		evData = (ArrayList<Object>) gameDataBase.get("EVData");
		tipsData = (ArrayList<Object>) gameDataBase.get("TIPSData");
		achievementData = (ArrayList<Object>) gameDataBase.get("AchievementData");
		movieData = (ArrayList<Object>) gameDataBase.get("MovieData");
		bgmData = (ArrayList<Object>) gameDataBase.get("BGMData");
		// Parsed through toString so a number or its text both work; a missing key throws.
		currentQSaveSlot = Integer.parseInt(gameDataBase.get("CurrentQSaveSlot").toString());
		gamePlayTime = Long.parseLong(gameDataBase.get("GamePlayTime").toString());
		lastSaveNo = Integer.parseInt(gameDataBase.get("lastSaveNo").toString());
		flagYES = new String("YES");
		flagNO = new String("NO");
		
		// Dropped so only the extracted fields keep the data; saveSystemData rebuilds the table
		// from them.
		gameDataBase = null;
		gameConstants = null;
		// Start with an empty mail snapshot and empty call/send snapshots; _backupVariables stays
		// null until the first commit.
		GlobalMacro.memset(_mailFlag, 0, 646);
		_callActivedAddress = new ArrayList<Object>();
		_sendActivedAddress = new ArrayList<Object>();
		_randomMailActive = false;
		_randomMailAccount = 999;
	}

	/**
	 * Streams in 1 KB chunks until read returns -1, then closes both streams.
	 */
	private void copyFile(InputStream inFile, OutputStream outFile)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inFile.read(buffer)) != -1) {
			outFile.write(buffer, 0, len);
		}
		inFile.close();
		outFile.close();
	}

	/**@
	 *  ゲーム変数のタイプを取得する
	 *  @param variable 変数ID
	 *  @return 変数タイプ
	 */
	public int getVariableType(int variable) {
		// 600-999 gives type 0 (systemVariables); 300-599 and 2300-3399 give type 1; everything
		// else type 2. Examples: 650 gives 0, 2400 gives 1, 200 gives 2. Types 1 and 2 share
		// scriptVariables, but type 2 is never backed up and is reset to 0 on load.
		int type = -1;
		if (variable >= 600 && variable <= 999) {
			type = 0;
		} else if ((variable >= 300 && variable <= 599) || (variable >= 2300 && variable <= 3399)) {
			type = 1;
		} else {
			type = 2;
		}
		return type;
	}

	/**@
	 *  ゲームフラグのタイプを取得する
	 *  @param flag フラグID
	 *  @return フラグタイプ
	 */
	public int getFlagType(int flag) {
		// 800-1199 and 3680-3999 give type 0 (systemFlags); 400-799 and 2400-3199 give type 1; the
		// rest type 2, e.g. 3999 gives 0 and 100 gives 2. Types 1 and 2 share scriptFlags; type 2
		// is never backed up and is reset to NO on load.
		int type = -1;
		if ((flag >= 800 && flag <= 1199) || (flag >= 3680 && flag <= 3999)) {
			// システムフラグ格納位置
			type = 0;
		} else if ((flag >= 400 && flag <= 799)
				|| (flag >= 2400 && flag <= 3199)) {
			// ゲーム値フラグ格納位置
			type = 1;
		} else {
			type = 2;
		}
		return type;
	}

	/**@
	 *  変数の値を取得する
	 *  @param key 変数キー(例えば：200)
	 *  @return 変数値
	 */
	public Object getValueForVar(Object key) {
		// Locks on this instance, the same monitor used by setValueForVar, getFlagWithKey and
		// setFlag.
		synchronized (this) {
			Object desiredVariable = null;
			if (key == null) {
				kdMacros.KDLOGERROR("SteinsGate",
						"Error: Variable key is nil.\n");
			} else {
				// The key is turned into an int only for range routing; the lookup uses its string
				// form, since the tables are keyed by decimal strings.
				int variableIndex = GlobalMacro.ObjectToInt(key);
				switch (getVariableType(variableIndex)) {
				case 0:
					desiredVariable = systemVariables
							.get(GlobalMacro.toStringAny(key));
					break;
				case 1:
				case 2:
					// Before a game is started or loaded the script table is null; the result then
					// stays null and only a warning is logged.
					if (scriptVariables != null) {
						desiredVariable = scriptVariables
								.get(GlobalMacro.toStringAny(key));
					}
					break;
				}
				// A missing value is logged and returned as null, so callers must handle null.
				if (desiredVariable == null) {
					kdMacros.KDLOGERROR("SteinsGate", "Warnnig: Variable["
							+ GlobalMacro.ObjectToInt(key)
							+ "] isn't initialized.\n");
				}
			}
			return desiredVariable;
		}
	}

	/**@
	 *  変数値を設定する
	 *  @param varName 変数キー(例えば：200, @200)
	 *  @param varValue 変数値
	 */
	public boolean setValueForVar(Object varName, Object varValue) {
		// Returns false only for a null name or null value; otherwise the value is stored and true
		// returned.
		synchronized (this) {
			if (varName == null) {
				kdMacros.KDLOGERROR("SteinsGate",
						"Error: Variable isn't registered.\n");
			} else if (varValue == null) {
				kdMacros.KDLOGERROR("SteinsGate",
						"Error: Nil value is substituted to variable"
								+ varName.toString() + ".\n");
			} else {
				Object oldValue = null;
				String varDescription = varName.toString();
				// The name goes through Integer.parseInt, so a non-numeric name throws
				// NumberFormatException instead of returning false.
				int varType = getVariableType(Integer.parseInt(varName
						.toString()));
				switch (varType) {
				case 0:
					if (systemVariables != null) {
						oldValue = systemVariables.get(varDescription);
						systemVariables.put(varDescription, varValue);
					}
					break;
				case 1:
				case 2:
					if (scriptVariables != null) {
						oldValue = scriptVariables.get(varDescription);
						scriptVariables.put(varDescription, varValue);
					}
					break;
				}
				// Only the first change to a key after a commit is recorded, so rollback restores
				// the committed value, not an intermediate one. Example: commit, set 650 from 1 to
				// 2, then to 3; the backup keeps 1. "--NULL--" marks keys that did not exist,
				// which rollback removes.
				if (_backupVariables != null		// バックアップをとる
						&& varType != 2
						&& _backupVariables.get(varDescription) == null) {
					if (oldValue != null) {
						_backupVariables.put(varDescription, oldValue);
					} else {
						_backupVariables.put(varDescription, "--NULL--");
					}
				}
				return true;
			}
			return false;
		}
	}

	/**@
	 *  フラグ値を取得する
	 *  @param flag フラグID
	 *  @return フラグ値
	 */
	public boolean getFlagWithKey(int flag) {
		// A missing flag, a null script table or any value other than "YES" all read as false.
		synchronized (this) {
			boolean check = false;
			String value = null;
			switch (getFlagType(flag)) {
			case 0:
				if (systemFlags != null) {
					value = GlobalMacro
							.toStringAny(systemFlags.get(String.valueOf(flag)));
				}
				break;
			case 1:
			case 2:
				if (scriptFlags != null) {
					value = GlobalMacro.toStringAny(scriptFlags.get(String
							.valueOf(flag)));
				}
				break;
			}
			if (value != null && value.equals(flagYES)) {
				check = true;
			}
			return check;
		}

	}

	/**@
	 *  フラグ値を設定する
	 *  @param flagKey フラグID
	 *  @param flagValue フラグ値
	 *  @return 常にtrue
	 */
	public boolean setFlag(Object flagKey, boolean flagValue) {
		// Values are stored as "YES"/"NO" text, matching getFlagWithKey and the saved files.
		synchronized (this) {
			String value = null;
			if (flagValue) {
				value = "YES";
			} else {
				value = "NO";
			}
			// The key must be numeric; routing uses the parsed int but the table key is the
			// original text, so "0800" and "800" are separate entries.
			int flag = Integer.parseInt(flagKey.toString());
			Object oldValue = null;
			int type = getFlagType(flag);
			String flagDescription = flagKey.toString();
			switch (type) {
			case 0:
				oldValue = systemFlags.get(flagDescription);
				systemFlags.put(flagDescription, value);
				break;
			case 1:
			case 2:
				if (scriptFlags != null) {
					oldValue = scriptFlags.get(flagDescription);
					scriptFlags.put(flagDescription, value);
				}
				break;
			}
			// _backupFlags is never null here, because it is initialized at declaration and
			// replaced by commitDataBase, so flag backups need no null check.
			if (type != 2						// バックアップをとる
					&& _backupFlags.get(flagDescription) == null) {
				if (oldValue != null) {
					_backupFlags.put(flagDescription, oldValue);
				} else {
					_backupFlags.put(flagDescription, "--NULL--");
				}
			}
			return true;
		}
	}

	/**@
	 *  マクロ値を取得する
	 *  @param macroName マクロ名
	 *  @return マクロ値
	 */
	public Object getMacroValue(String macroName) {
		// Returns the second column of the first matching row as an Integer, or null when the name
		// is not in tblScriptMacros.
		String query = "SELECT * FROM tblScriptMacros WHERE key=?;";
		int desiredIndex;
		Cursor cu = m_constdb.rawQuery(query, new String[] { macroName });
		if (cu.getCount() == 0) {
			cu.close();
			return null;
		} else {
			cu.moveToFirst();
			desiredIndex = cu.getInt(1);
		}
		cu.close();
		return Integer.valueOf(desiredIndex);
	}

	/**@
	 * Setを変換し、ArrayListを返却
	 * @param setobj
	 * @return ArrayList
	 */
	public ArrayList<Object> SetToArrayList(Set<String> setobj) {
		// Copies the keys in the set's iteration order, which for a Hashtable key set is
		// unspecified.
		ArrayList<Object> ret = new ArrayList<Object>();
		Iterator<String> it = setobj.iterator();
		while (it.hasNext()) {
			ret.add(it.next());
		}
		return ret;
	}
	
	/**
	 * Each getAll method returns keys only; the script ones need scriptVariables or scriptFlags to
	 * have been created.
	 */
	public ArrayList<Object> getAllSystemVariables() {
		return SetToArrayList(systemVariables.keySet());
	}

	public ArrayList<Object> getAllGameVariables() {
		return SetToArrayList(scriptVariables.keySet());
	}

	public ArrayList<Object> getAllSystemFlags() {
		return SetToArrayList(systemFlags.keySet());
	}

	public ArrayList<Object> getAllGameFlags() {
		return SetToArrayList(scriptFlags.keySet());
	}

	/**
	 * Throws when the option is absent or its value does not parse as an int.
	 */
	public int getOptionValueOf(String option) {
		return Integer.parseInt(gameOption.get(option).toString());
	}

	public void setOption(String option, int _value) {
		gameOption.put(option, _value);
	}

	/**
	 * Marks the first entry whose MovieName matches by storing "1" under Check; an unknown name
	 * changes nothing. The entry is converted and written back, so that list position holds a
	 * Hashtable afterwards.
	 */
	public void setMovieFlag(String _movieName) {
		Hashtable<String, Object> moData;
		Hashtable<String, Object> newModata;
		String movieName;
		for (int iMovie = 0; iMovie < movieData.size(); iMovie++) {
			moData = GlobalMacro.getHashtableFromObject(movieData.get(iMovie));
			movieName = moData.get("MovieName").toString();
			if (movieName.equals(_movieName)) {
				newModata = GlobalMacro.getHashtableFromObject(moData);
				newModata.put("Check", "1");
				movieData.set(iMovie, newModata);
				break;
			}
		}
	}

	/**
	 * Tips ids are one-based, so index 0 updates id 1. lastReleasedTips gets the name from the
	 * last matching row only when a row exists; the database is opened and closed on every call.
	 */
	public void setTipsFlag(int tipsIndex) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE, null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT * FROM tblTipsData WHERE id=?;";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(tipsIndex + 1) });
		if (c.getCount() != 0) {
			c.moveToFirst();
			String name = null;
			while (!c.isAfterLast()) {
				name =  c.getString(1);
				c.moveToNext();
			}
			c.close();
			String updateSql = "UPDATE tblTipsData SET checkflag=1 WHERE id='"+ String.valueOf(tipsIndex + 1)+"';";
			db.execSQL(updateSql);
			lastReleasedTips = name;
			db.close();
			SQLiteDatabase.releaseMemory();
		} else {
			c.close();
			db.close();
		}
	}

	/**
	 * Same lookup as setTipsFlag, but writes the given check value and leaves lastReleasedTips
	 * unchanged; an id with no row changes nothing.
	 */
	public void setTipsViewCheck(int tipsIndex, int _check) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE, null, SQLiteDatabase.OPEN_READWRITE);
		String query = "SELECT * FROM tblTipsData WHERE id=?;";
		Cursor c = db.rawQuery(query,  new String[] { String.valueOf(tipsIndex + 1) });
		if (c.getCount() == 0) {
			c.close();
			db.close();
		} else {
			c.close();
			String updateSql = "UPDATE tblTipsData SET checkflag=" + String.valueOf(_check) + " WHERE id='"+ String.valueOf(tipsIndex + 1)+"';";
			db.execSQL(updateSql);
			db.close();
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Indexes evData directly, unlike the name search used for movies and BGM, so an out-of-range
	 * index throws.
	 */
	public void setEvFlag(int evIndex) {
		Hashtable<String, Object> ev;
		ev = GlobalMacro.getHashtableFromObject(evData
					.get(evIndex));
		ev.put("Check", "1");
		evData.set(evIndex, ev);
	}

	public void setAchievementFlag(int achIndex) {
		Hashtable<String, Object> achieve;
		achieve = GlobalMacro.getHashtableFromObject(achievementData
					.get(achIndex));
		achieve.put("Check", "1");
		achievementData.set(achIndex, achieve);
	}
	
	/**
	 * iBGM tracks the position because the for-each loop gives no index; it is incremented only
	 * after a non-match, so set() writes the matching slot.
	 */
	public void setBGMFlag(String bgmName) {
		int iBGM = 0;
		Hashtable<String, Object> bgData;
		Hashtable<String, Object> newBGData;
		for (Object ibgData : bgmData) {
			bgData = GlobalMacro.getHashtableFromObject(ibgData);
			if (bgData.get("BGMName").toString().equals(bgmName)) {
				newBGData = GlobalMacro.getHashtableFromObject(bgData);
				newBGData.put("Check", "1");
				bgmData.set(iBGM, newBGData);
				break;
			}
			iBGM++;
		}
	}
	
	/**
	 * True only when the first entry with that name has Check equal to "1"; unknown names give
	 * false.
	 */
	public boolean getMovieFlag(String _movieName) {
		boolean result = false;
		String movieName;
		Hashtable<String, Object> moData;
		for (Object imoData : movieData) {
			moData = GlobalMacro.getHashtableFromObject(imoData);
			movieName = moData.get("MovieName").toString();
			if (movieName.equals(_movieName)) {
				result = GlobalMacro.toStringAny(moData.get("Check"))
						.equals("1");
				break;
			}
		}
		return result;
	}

	public Object getMovieData(int _movieIndex, String key) {
		Hashtable<String, Object> moData;
		moData = GlobalMacro.getHashtableFromObject(movieData.get(_movieIndex));
		return moData.get(key);
	}
	
	/**
	 * Any failure, such as a missing file, is printed and yields 0.
	 */
	public int getTipsCount() {
		int count = 0;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE, null, SQLiteDatabase.OPEN_READONLY);
			String query = "SELECT count(*) FROM tblTipsData;";
			Cursor c = db.rawQuery(query, null);
			if (c.getCount() == 0) {
				c.close();
				db.close();
				return 0;
			} else {
				c.moveToFirst();
				count = c.getInt(0);
				c.close();
				db.close();
				SQLiteDatabase.releaseMemory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Column positions are 1 Name, 2 Content, 3 Category, 4 Check, 5 Pronun and 6 SortKey; an
	 * unknown key gives null, and a missing row returns null.
	 */
	public Object getTipsData(int tipsIndex, String key) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(kdMacros.USER_PATH + "Save/" + TIPS_DATA_FILE, null, SQLiteDatabase.OPEN_READONLY);
		String result = new String();
		String query = "SELECT * FROM tblTipsData WHERE id=?";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(tipsIndex + 1) });
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if(key.equals("Name")) {
					result =  c.getString(1);
				} else if(key.equals("Content")) { 
					result = c.getString(2);
				} else if(key.equals("Category")) { 
					result = c.getString(3);
				} else if(key.equals("Check")) { 
					result = c.getString(4);
				} else if(key.equals("Pronun")) { 
					result = c.getString(5);
				} else if(key.equals("SortKey")) {
					result = c.getString(6);
				} else {
					result = null;
				}
				c.moveToNext();
			}
			c.close();
			db.close();
			SQLiteDatabase.releaseMemory();
		} else {
			c.close();
			db.close();
			return null;
		}
		return result;
	}
	
	public Object getEvData(int evIndex, String key) {
		Hashtable<String, Object> ev = GlobalMacro.getHashtableFromObject(evData.get(evIndex));
		return ev.get(key);
	}

	public Object getAchievementData(int achIndex, String key) {
		Hashtable<String, Object> achieve = GlobalMacro.getHashtableFromObject(achievementData.get(achIndex));
		return achieve.get(key);
	}

	public boolean getBGMFlag(String bgmName) {
		boolean result = false;
		String resultName;
		Hashtable<String, Object> bgData;
		for (Object ibgData : bgmData) {
			bgData = GlobalMacro.getHashtableFromObject(ibgData);
			if (bgData.get("BGMName").toString().equals(bgmName)) {
				resultName = GlobalMacro.toStringAny(bgData.get("Check"));
				result = resultName.equals("1");
				break;
			}
		}
		return result;
	}
	
	public Object getBGMData(int musciIndex, String key) {
		Hashtable<String, Object> bgData = GlobalMacro.getHashtableFromObject(bgmData.get(musciIndex));
		return bgData.get(key);
	}
	
	/**
	 * The checked count is divided by a fixed 106, not by evData.size(); e.g. 53 checked entries
	 * give 50.0.
	 */
	public float getEVReleasePercent() {
		Hashtable<String, Object> ev;
		int count = 0;
		for (Object iev : evData) {
			ev = GlobalMacro.getHashtableFromObject(iev);
			if (GlobalMacro.toStringAny(ev.get("Check")).equals("1")) {
				count++;
			}
		}
		return (count * 100.0f / 106);
	}

	public int getEVReleaseCount() {
		Hashtable<String, Object> ev;
		int count = 0;
		for (Object iev : evData) {
			ev = GlobalMacro.getHashtableFromObject(iev);
			if (GlobalMacro.toStringAny(ev.get("Check")).equals("1")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * mailFlag takes the saved array itself while _mailFlag gets a clone, so later changes to
	 * mailFlag leave the snapshot alone; a save without ScriptMailFlg clears both.
	 */
	public void loadPhoneInfo(Hashtable<String, Object> gameData) {
		Object mailFlagData = gameData.get("ScriptMailFlg");
		ArrayList<Object> arr_addressBook;
		if (mailFlagData != null) { // 携帯のメールのフラグをロードする
			mailFlag = (byte[]) mailFlagData;
			_mailFlag = ((byte[]) mailFlagData).clone();
		} else {
			GlobalMacro.memset(mailFlag, 0, 646);
			GlobalMacro.memset(_mailFlag, 0, 646);
		}
		// The unread list is emptied here and is rebuilt only through setUnreadMail or
		// setUnreadAllMail.
		m_unReadMail.clear();

		// アドレス帳をロードする
		arr_addressBook = (ArrayList<Object>) gameData
				.get("ScriptAddressBook");
		// Entries not listed in the save are cleared. Each stored number must be 0 to 12.
		for (int i = 0; i < 13; i++) {
			addressBook[i] = false;
			_addressBook[i] = false;
		}
		// Each entry is parsed from its text, so Integer and numeric String entries both work.
		for (Object number : arr_addressBook) {
			addressBook[Integer.parseInt(number.toString())] = true;
			_addressBook[Integer.parseInt(number.toString())] = true;
		}
	}

	/**
	 * Each stored entry is compared through its text parsed as an int, so Integer and numeric
	 * String entries both match.
	 */
	public boolean isActiveAddressToSendMail(int addressID) {
		for (Object activeAddress : sendActivedAddress) {
			if (Integer.parseInt(activeAddress.toString()) == addressID) {
				return true;
			}
		}
		return false;
	}

	public boolean isActiveAddressToCall(int addressID) {
		for (Object activeAddress : callActivedAddress) {
			if (Integer.parseInt(activeAddress.toString()) == addressID) {
				return true;
			}
		}
		return false;
	}

	/**@
	 *  ゲームデータを初期化する
	 */
	public void initGameData() {
		// Starts a fresh playthrough by clearing mail, address book and icon data and creating
		// empty script tables and stack; it ends with commitDataBase, which makes the new state
		// the rollback point.
		GlobalMacro.memset(mailFlag, 0, 646);
		GlobalMacro.memset(_mailFlag, 0, 646);
		m_unReadMail.clear();
		for (int i = 0; i < 13; i++) {
			addressBook[i] = false;
		}
		GlobalMacro.memset(m_arrIconData, 0, m_arrIconData.length);
		scriptVariables = new Hashtable<String, Object>();
		scriptFlags = new Hashtable<String, Object>();
		scriptRunStack = new Stack<Object>();
		// Flag 3999 is in the system range, so it carries over between playthroughs and picks the
		// starting line in MAIN00: 109 when unset, 141 when set.
		if (!getFlagWithKey(3999))
			currentScriptLine = 109;
		else
			currentScriptLine = 141;
		currentScriptName = "MAIN00";
		callActivedAddress = new ArrayList<Object>();
		sendActivedAddress = new ArrayList<Object>();
		randomMailActive = false;
		randomMailAccount = 999;
		_callActivedAddress = new ArrayList<Object>();
		_sendActivedAddress = new ArrayList<Object>();
		_randomMailActive = false;
		_randomMailAccount = 999;	
		commitDataBase();
	}

	/**@
	 *  セーブデータを読出し/ロード
	 *  @param nSlot ロードするデータのスロット
	 *  @param bQuick ロードするデータのタイプ(true=クイックセーブデータ, false=フルセーブデータ)
	 *  @return ロードが成功する場合true, そうではない場合false
	 */
	public boolean loadGameData(int nSlot, boolean bQuick) {
		// Clears mailFlag and the unread list first; if the slot cannot be read it falls back to
		// initGameData() and returns false.
		GlobalMacro.memset(mailFlag, 0, 646);
		m_unReadMail.clear();
		String lastSavedDataName;
		if (bQuick) {
			// Example: slot 3 gives QS03.dat for a quick save and GS03.dat otherwise.
			lastSavedDataName = String.format(QUICK_SAVE_FORMAT, nSlot);
		} else {
			lastSavedDataName = String.format(GAME_SAVE_FORMAT, nSlot);
		}

		String gameDataPath = String.format(kdMacros.USER_PATH + "Save/"
				+ lastSavedDataName);
		System.out.println("============lastSavedDataName===========" + lastSavedDataName);
		Hashtable<String, Object> gamedata = loadDataFromFile(gameDataPath);

		if (gamedata != null) {
			// 各変数をロードする
			scriptVariables = GlobalMacro
					.getHashtableFromObject(gamedata.get("ScriptVariables"));
			scriptFlags = GlobalMacro.getHashtableFromObject(gamedata
					.get("ScriptFlags"));
			scriptRunStack = (Stack<Object>) gamedata.get("ScriptRunStack");
			currentScriptLine = Integer.parseInt(gamedata.get(
					"currentLineNumber").toString());
			currentScriptName = gamedata.get("currentScript").toString();
			callActivedAddress = (ArrayList<Object>) gamedata.get("CallActive");
			sendActivedAddress = (ArrayList<Object>) gamedata.get("MailActive");
			randomMailActive = GlobalMacro.ObjectToBoolean(gamedata.get(
					"RandomMailActive").toString());
			randomMailAccount = Integer.parseInt(gamedata.get(
					"RandomMailAccount").toString());
			loadPhoneInfo(gamedata);
			// Every type-2 variable is reset to 0 and every type-2 flag to NO, so only the other
			// types keep their saved values; put on an existing key leaves the key set unchanged
			// during these loops.
			Integer initValue = Integer.valueOf(0);
			Set<String> arr_var = scriptVariables.keySet();
			for (String var : arr_var) {
				if (getVariableType(Integer.parseInt(var)) == 2) {
					scriptVariables.put(var, initValue);
				}
			}
			Set<String> arr_flag = scriptFlags.keySet();
			for (String flag : arr_flag) {
				if (getFlagType(Integer.parseInt(flag)) == 2)
					scriptFlags.put(flag, flagNO);
			}

			// The icon buffer is cleared, then the commit makes the loaded state the rollback
			// point.
			GlobalMacro.memset(m_arrIconData, 0, m_arrIconData.length);
			commitDataBase();
			return true;
		}
		initGameData();
		return false;
	}

	/**@
	 *  開始ポイントのデータをロードする
	 */
	public boolean rollBackDataBase() {
		// Returns true when any variable, flag, stack, script name or line was restored.
		Object backupValue;
		int varType;
		Set<String> arr_changedVars = _backupVariables.keySet();
		boolean ret = false;
		
		// setValueForVar writes the backup value back; since the key is already in
		// _backupVariables, no new backup entry is added during this loop.
		for (String varName : arr_changedVars) {
			backupValue = _backupVariables.get(varName);
			if (backupValue.toString().equals("--NULL--")) {
				varType = getVariableType(Integer.parseInt(varName));
				switch (varType) {
				case 0:
					systemVariables.remove(varName);
					break;
				case 1:
				case 2:
					scriptVariables.remove(varName);
					break;
				}
			} else {
				setValueForVar(varName, backupValue);
			}
			ret = true;
		}

		int flagType;
		Set<String> arr_changedFlags = _backupFlags.keySet();
		for (String flagName : arr_changedFlags) {
			backupValue = _backupFlags.get(flagName);
			// Flag backups hold "YES"/"NO" text, so equals(flagYES) turns them back into a boolean
			// for setFlag.
			if (backupValue.toString().equals("--NULL--")) {
				flagType = getFlagType(Integer.parseInt(flagName));
				switch (flagType) {
				case 0:
					systemFlags.remove(flagName);
					break;
				case 1:
				case 2:
					scriptFlags.remove(flagName);
					break;
				}
			} else {
				setFlag(flagName, backupValue.equals(flagYES));
			}
			ret = true;
		}
		
		// This is a reference comparison: any stack other than the snapshot object is replaced by
		// a copy of it, so the snapshot stays as committed for a later rollback.
		if(scriptRunStack != _scriptRunStack) {
			scriptRunStack = (Stack<Object>) _scriptRunStack.clone();
			ret = true;
		}
		
		if(!currentScriptName.equals(_currentScriptName)) {
			currentScriptName = _currentScriptName;
			ret = true;
		}
		
		if(currentScriptLine != _currentScriptLine) {
			currentScriptLine = _currentScriptLine;
			ret = true;
		}
		
		// These restore the references taken at commit and do not affect the return value; backup
		// tables are not cleared, so a second rollback without a commit restores the same values.
		callActivedAddress = _callActivedAddress;
		sendActivedAddress = _sendActivedAddress;
		randomMailActive = _randomMailActive;
		randomMailAccount = _randomMailAccount;
		
		// mailFlag is restored by copy, then the unread list is recomputed from it; passing no
		// engine skips the date view check.
		GlobalMacro.memcpy(mailFlag, _mailFlag, 0, 646);
		setUnreadAllMail(null);
		
		for(int i = 0; i < 13; i++) {
			addressBook[i] = _addressBook[i];
		}
		
		return ret;
	}

	public boolean isRetinaDisplay() {
		return true;
	}

	/**@
	 *  現在のデータをバックアップする
	 */
	public void commitDataBase() {
		// New empty backup tables mean later changes are measured against this point. The run
		// stack is cloned (shallow), while the call/send lists are shared by reference;
		// scriptRunStack must be non-null here.
		_backupVariables = new Hashtable<String, Object>();
		_backupFlags = new Hashtable<String, Object>();
		_scriptRunStack = (Stack<Object>) scriptRunStack.clone();
		_currentScriptName = currentScriptName;
		_currentScriptLine = currentScriptLine;
		_callActivedAddress = callActivedAddress;
		_sendActivedAddress = sendActivedAddress;
		_randomMailActive = randomMailActive;
		_randomMailAccount = randomMailAccount;
		GlobalMacro.memcpy(_mailFlag, mailFlag, 0, 646);
		for(int i = 0; i < 13; i++) {
			_addressBook[i] = addressBook[i];
		}
	}

	/**@
	 *  データをセーブする
	 *  @param nSlot  保存するデータのスロット
	 *  @param bQuickSave 保存するデータのタイプ(true=クイックセーブデータ, false=フルセーブデータ)
	 */
	public void saveGameData(int nSlot, boolean bQuickSave) {
		// Builds one table with the keys that loadGameData, loadPhoneInfo and getGameDataValue
		// read back.
		Hashtable<String, Object> gameSaveData = new Hashtable<String, Object>();
		gameSaveData.put("ScriptFlags", scriptFlags);
		gameSaveData.put("ScriptVariables", scriptVariables);
		gameSaveData.put("ScriptRunStack", scriptRunStack);
		gameSaveData.put("currentScript", currentScriptName);
		gameSaveData.put("CallActive", callActivedAddress);
		gameSaveData.put("MailActive", sendActivedAddress);
		gameSaveData.put("currentLineNumber", currentScriptLine);

		gameSaveData.put("RandomMailActive", randomMailActive);
		gameSaveData.put("RandomMailAccount", randomMailAccount);

		// The address book is saved as the list of set indices, e.g. entries 0 and 5 set gives [0,
		// 5].
		ArrayList<Object> arr_addressBook = new ArrayList<Object>(13);
		for (int iAdr = 0; iAdr < 13; iAdr++) {
			if (addressBook[iAdr]) {
				arr_addressBook.add(iAdr);
			}
		}
		gameSaveData.put("ScriptAddressBook", arr_addressBook);
		// The save gets its own copy of the flag bytes rather than a reference to mailFlag.
		byte[] mailFlagData = new byte[646];
		for (int i = 0; i < 646; i++) {
			mailFlagData[i] = mailFlag[i];
		}
		gameSaveData.put("ScriptMailFlg", mailFlagData);
		gameSaveData.put("SaveTime", new Date());
		// PlayTime is stored as display text, not seconds; getGameDataValue returns it as is.
		gameSaveData.put("PlayTime", getPlayTimeString(SHORT_TIME));
		gameSaveData.put("Icon", m_arrIconData);
		String gdName = null;
		if (bQuickSave) {
			// Slot 48 is the automatic slot: below 48, currentQSaveSlot is used and then advanced,
			// e.g. 5 writes QS05.dat and becomes 6; at 48, QS00 is deleted, QS01 to QS47 are
			// renamed one lower and the save goes to QS47.
			if (nSlot == QUICK_SAVE_SLOT_COUNT) {
				if (currentQSaveSlot >= QUICK_SAVE_SLOT_COUNT) {
					// セーブスロット48区データを移動する
					File qs00 = new File(kdMacros.USER_PATH + "Save/" + "QS00.dat");
					qs00.delete();
					for (int i = 1; i < QUICK_SAVE_SLOT_COUNT; i++) {
						File dest = new File(String.format(kdMacros.USER_PATH + "Save/"
								+ QUICK_SAVE_FORMAT, i));
						dest.renameTo(new File(String.format(kdMacros.USER_PATH + "Save/"
								+ QUICK_SAVE_FORMAT, i - 1)));
					}

					gdName = String.format(QUICK_SAVE_FORMAT,QUICK_SAVE_SLOT_COUNT - 1);

				} else {
					gdName = String.format(QUICK_SAVE_FORMAT, currentQSaveSlot);
					currentQSaveSlot++;
				}
			} else {
				gdName = String.format(QUICK_SAVE_FORMAT, nSlot);
			}
			// Before a quick save, an existing system file is copied to game-Database_backup.dat
			// in the Save directory.
			File gameDatabase = new File(kdMacros.SAVE_PATH + GAME_DATABASE_FILE_DAT);
			if (gameDatabase.exists()) {
				copyfile(GAME_DATABASE_FILE_DAT, "game-Database_backup.dat",
						kdMacros.USER_PATH + "Save/");
			}
		} else {
			gdName = String.format(GAME_SAVE_FORMAT, nSlot);
		}
		saveDataToFile(kdMacros.SAVE_PATH + gdName, gameSaveData);

	}

	/**@
	 *  セーブデータを読み出す
	 *  @param nSlot ロードするデータのスロット
	 *  @param bQuickSave ロードするデータのタイプ(true=クイックセーブデータ, false=フルセーブデータ)
	 *  @return ロードされたデータ、失敗した場合null
	 */
	public Hashtable<String, Object> getGameData(int nSlot, boolean bQuickSave) {
		// Reads a slot without applying it; null when the file is missing or cannot be read.
		String gdName = null;
		if (bQuickSave) {
			gdName = String.format(QUICK_SAVE_FORMAT, nSlot);
		} else {
			gdName = String.format(GAME_SAVE_FORMAT, nSlot);
		}
		return loadDataFromFile(kdMacros.SAVE_PATH + gdName);
	}

	/**@
	 *  特定セーブ情報を取得
	 *  @param gamedata セーブデータ
	 *  @param key セーブ情報キー(例えば：Chapter)
	 *  @return 特定セーブ情報
	 */
	public Object getGameDataValue(Hashtable<String, Object> gamedata,
			String key) {
		// Chapter and Title come from script variable 324, whose text holds a two-digit chapter
		// after the leading "SG", e.g. "SG05..." gives 5; unrecognized keys return null.
		Object result = null;
		Hashtable<String, Object> scriptVariable;
		String scenaroName;
		int chapter;

		if (key.equals("Chapter")) {
			scriptVariable = GlobalMacro
					.getHashtableFromObject(gamedata.get("ScriptVariables"));
			scenaroName = GlobalMacro.toStringAny(scriptVariable.get(String.format(
					"%d", 324)));
			if (scenaroName.startsWith("SG")) {
				chapter = Integer.parseInt(scenaroName.substring(2, 4));
				result = chapter;
			}
		} else if (key.equals("Title")) {
			scriptVariable = GlobalMacro
					.getHashtableFromObject(gamedata.get("ScriptVariables"));
			scenaroName = GlobalMacro.toStringAny(scriptVariable.get(String.format(
					"%d", 324)));
			if (scenaroName != null && scenaroName.startsWith("SG")) {
				chapter = Integer.parseInt(scenaroName.substring(2, 4));
				// Chapter 10 is split: a name ending in C maps to 12, ending in M stays 10,
				// otherwise bit mask 4 of the saved mail flag byte 334 decides, with set giving
				// 12. The result indexes titleList.
				if (chapter == 10) {
					if (scenaroName.endsWith("C")) {
						chapter = 12;
					} else if (scenaroName.endsWith("M")) {
						chapter = 10;
					} else {
						if (((((byte[]) gamedata.get("ScriptMailFlg"))[334]) & 4) != 0) {
							chapter = 12;
						} else {
							chapter = 10;
						}
					}
				}
				result = titleList.get(chapter);
			}
		} else if (key.equals("SaveTime")) {
			// Formatted as yyyy/MM/dd HH:mm:ss in the default time zone.
			Date saveTime = (Date) gamedata.get("SaveTime");
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			return dateFormater.format(saveTime);
		} else if (key.equals("PlayTime")) {
			return gamedata.get("PlayTime").toString();
		} else if (key.equals("Icon")) {
			return gamedata.get("Icon");
		}
		return result;
	}

	/**@
	 *  総プレイ時間を取得
	 *  @return プレイ時間
	 */
	public long getPlayTime() {
		// Seconds since gameStartTime plus the stored total, e.g. 3600 stored and 90 s elapsed
		// give 3690; gameStartTime must be set, which saveSystemData does on each call.
		Date current = Calendar.getInstance().getTime();
		long interval = (current.getTime() - gameStartTime.getTime())/1000;
		interval += gamePlayTime;
		return interval;
	}

	/**@
	 *  データベースを保存する
	 */
	public void saveSystemData() {
		if (gameDataBase != null) {
			gameDataBase = null;
		}
		// Rebuilds the table from the live fields, folds elapsed time into gamePlayTime and
		// restarts the clock so no interval is counted twice, writes the file, then drops the
		// table.
		gameDataBase = new Hashtable<String, Object>();
		gameDataBase.put("GameOption", gameOption);
		gameDataBase.put("EVData", evData);
		gameDataBase.put("AchievementData", achievementData);
		gameDataBase.put("MovieData", movieData);
		gameDataBase.put("BGMData", bgmData);
		gameDataBase.put("SystemVariable", systemVariables);
		gameDataBase.put("SystemFlag", systemFlags);
		gameDataBase.put("CurrentQSaveSlot", currentQSaveSlot);
		gamePlayTime = getPlayTime();
		gameStartTime = new Date();
		gameDataBase.put("GamePlayTime", gamePlayTime);
		gameDataBase.put("lastSaveNo", lastSaveNo);
		saveDataToFile(kdMacros.SAVE_PATH + GAME_DATABASE_FILE_DAT, gameDataBase);
		gameDataBase = null;
	}

	public String getPlayTimeString(int mode) {
		// Example: 3725 seconds gives hour 1, minute 2, second 5, shown as "    1:02:05" in the
		// colon form; hours are padded to width 5.
		long time = getPlayTime(), hour, minute, second;
		hour = (int) ((time / 60) / 60);
		minute = (int) ((time - (hour * 60 * 60)) / 60);
		second = (int) ((time - (hour * 60 * 60)) % 60);
		String playTime;
		if (mode == SHORT_TIME)
			playTime = String.format("%5d時間 %02d分 %02d秒", hour, minute, second);
		else
			playTime = String
					.format("%5d:%02d:%02d", hour, minute, second);
		return playTime;
	}

	public Vector<Object> getMailBox() {
		Vector<Object> desiredMailBox = null;
		Hashtable<String, Object> data;
		// Built once and cached; if the query yields no rows this call returns null, yet m_mailBox
		// is then an empty vector that later calls return.
		if (m_mailBox != null) {
			desiredMailBox = m_mailBox;
		} else {
			// Columns 0 and 1 are the mail id and its comma-joined metadata, which is split back
			// into MetaData; the tblMailData columns begin at index 2.
			String query = "SELECT A.mailid, group_concat(A.data) as data, B.* FROM tblMailMetaData A"
					+ " INNER JOIN tblMailData B ON B.id = A.mailid GROUP BY A.mailid ORDER BY A.mailid, A.metaid ";
			m_mailBox = new Vector<Object>();
			Cursor cu = m_constdb.rawQuery(query, null);
			Log.i("debug", "db2");
			if (cu.getCount() != 0) {
				cu.moveToFirst();
				while (!cu.isAfterLast()) {
					cu.getInt(0);
					data = new Hashtable<String, Object>();
					data.put("Subject", cu.getString(3));
					data.put("FromTo", cu.getString(4));
					data.put("Content", cu.getString(5));
					String[] meatadata = cu.getString(1).split(",");
					data.put("MetaData", meatadata);
					m_mailBox.add(data);
					cu.moveToNext();
				}
				cu.close();
				desiredMailBox = m_mailBox;
			} else {
				cu.close();
			}
		}
		return desiredMailBox;
	}

	public Hashtable<String, Object> getMail(int mailIndex) {
		Hashtable<String, Object> desiredMail = new Hashtable<String, Object>();
		// Reads the mail whose id is mailIndex + 1, with the same column layout as getMailBox.
		String query = "SELECT A.mailid, group_concat(A.data) as data, B.* FROM tblMailMetaData A"
				+ " INNER JOIN tblMailData B ON B.id = A.mailid where B.id=?";
		Cursor cu = m_constdb.rawQuery(query,new String[] { String.valueOf(mailIndex + 1) });
		if (cu.getCount() != 0) {
			cu.moveToFirst();
			while (!cu.isAfterLast()) {
				desiredMail.put("Subject", cu.getString(3));
				desiredMail.put("FromTo", cu.getString(4));
				desiredMail.put("Content", cu.getString(5));
				String[] meatadata = cu.getString(1).split(",");
				desiredMail.put("MetaData", meatadata);
				cu.moveToNext();
			}
			cu.close();
		} else {
			cu.close();
			desiredMail = null;
		}
		return desiredMail;
	}

	public static boolean convertIntToBoolean(int intValue) {
		return (intValue == 0) ? false : true;
	}

	public void initReceiveTypeMail() {
		int id;
		// Also creates m_unReadMail, so it must run before loadPhoneInfo, initGameData or
		// setUnreadMail touch it; collects ids of mails whose metadata row 1 holds "0" or "2".
		m_unReadMail = new Vector<Integer>();
		m_receiveTypeMail = new Vector<Integer>();
		String query = "SELECT A.id FROM tblMailData A "
				+ "INNER JOIN tblMailMetaData B "
				+ "ON A.id = B.mailid AND B.metaid = 1 AND (B.data='0' OR B.data='2');";
		Cursor cu = m_constdb.rawQuery(query, null);
		if (cu.getCount() != 0) {
			cu.moveToFirst();
			while (!cu.isAfterLast()) {
				id = cu.getInt(0);
				m_receiveTypeMail.add(Integer.valueOf(id));
				cu.moveToNext();
			}
			cu.close();
		} else {
			cu.close();
		}
	}

	public void setUnreadAllMail(GameEngine engine) {
		// With a null engine the display check is skipped; with an engine, the list is updated
		// only while the date view has a parent.
		if (engine == null || engine.m_pDisplay.m_dateView.getParent() != null) {
			for (int iMail = 0; iMail < 646; iMail++) {
				setUnreadMail(engine, iMail);
			}
		}
	}

	public void setUnreadMail(GameEngine engine, int id) {
		if (engine == null || engine.m_pDisplay.m_dateView.getParent() != null) {
			// A mail counts as unread when mask 1 is set and mask 4 is clear in its flag byte and
			// its one-based id is a receive-type mail; e.g. flag 1 at index 9 with 10 in
			// m_receiveTypeMail adds 9, while flag 5 removes it.
			if (convertIntToBoolean(mailFlag[id] & 1)
					&& !convertIntToBoolean(mailFlag[id] & 4)) {

				// remove takes Integer.valueOf(id) so the element is removed, not the item at
				// position id.
				if (m_receiveTypeMail.contains(id+1) && !m_unReadMail.contains(id))
					m_unReadMail.add(Integer.valueOf(id));
			} else if (m_unReadMail.contains(id))
				m_unReadMail.remove(Integer.valueOf(id));
		}
	}
	
	public Hashtable<String, Object> getAttach(int attachIndex) {
		return GlobalMacro.getHashtableFromObject(attachData.get(attachIndex));
	}

	public Hashtable<String, Object> getAddress(int addressIndex) {
		return GlobalMacro.getHashtableFromObject(addressData.get(addressIndex));
	}
	
	/**@
	 *  ゲーム情報をファイルからロードする
	 *  @param filename ファイル名
	 *  @return ロードされた情報
	 */

	public Hashtable<String, Object> initGameData(String filename) {
		// Parses a plist from the constants directory into a Hashtable; parse and IO errors both
		// give null.
		Hashtable<String, Object> result = null;
		HashMap<String, Object> fromfile = null;
		try {
			fromfile = (HashMap<String, Object>) Plist.load(kdMacros.USER_PATH+ "constants/" + filename);
		} catch (XmlParseException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fromfile != null) {
			result = new Hashtable<String, Object>();
			result.putAll(fromfile);
		}
		return result;
	}
	
	/**@
	 *  シリアル化を使用し、オブジェクトから指定路線に一時保存
	 *  @param filePath 保存パス
	 *  @param data 保存データ
	 */
	public void saveDataToFile(String filePath, Object data) {
		// Serializes the whole object graph, overwriting the file; stored values must be java.lang
		// or java.util types, or arrays of them, for loadDataFromFile to accept the file.
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**@
	 *  指定したファイルパスからデータをロードし、Hashtableに返却
	 *  @param filePath ファイルパス
	 *  @return ロードされたデータ
	 */
	public static Hashtable<String, Object> loadDataFromFile(String filePath) {
		// Returns null when the file is missing, an unlisted class appears, or reading fails.
		Hashtable<String, Object> result = null;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						// resolveClass runs for every class descriptor in the stream, so nested
						// objects are checked as well as the root.
						if (!isStoredDataClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "unexpected class in save data");
						}
						return super.resolveClass(desc);
					}
				};
				result = GlobalMacro.getHashtableFromObject(ois.readObject());
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**@
	 *  セーブデータに含まれるクラス(java.lang / java.util の型とその配列)か判定
	 *  @param className クラス名
	 *  @return 読み込み可能な場合true
	 */
	private static boolean isStoredDataClass(String className) {
		// Strips array brackets; a lone letter left over is a primitive element type and passes,
		// and object elements must be in L...; form. Examples: "[B" passes, "[Ljava.lang.String;"
		// checks java.lang.String, and java.util.concurrent classes fail because the package must
		// match exactly.
		String name = className;
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.length() != className.length()) {
			if (!name.startsWith("L")) {
				return name.length() == 1;
			}
			if (!name.endsWith(";")) {
				return false;
			}
			name = name.substring(1, name.length() - 1);
		}
		int lastDot = name.lastIndexOf('.');
		if (lastDot < 0) {
			return false;
		}
		String pkg = name.substring(0, lastDot);
		return pkg.equals("java.lang") || pkg.equals("java.util");
	}
	
	/**@
	 *  ファイルコピーを行う
	 *  @param srFile 資源ファイル名
	 *  @param dtFile 対象ファイル名
	 *  @param filePath ディレクトリパス
	 */
	public static void copyfile(String srFile, String dtFile, String filePath) {
		// Copies srFile to dtFile inside filePath in 1 KB chunks, stopping when read returns zero
		// or less.
		try {
			File path = new File(filePath);
			File f1 = new File(path, srFile);
			File f2 = new File(path, dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException ex) {
			System.exit(0);
		} catch (IOException e) {
		}
	}
}
