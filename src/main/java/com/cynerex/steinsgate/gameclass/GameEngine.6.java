package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.util.Log;
import com.zalrinia.steinsgate.modify.GameUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {

	public boolean m_bSuspend = false;

	public Timer m_engineTimer;

	public GameDatabase m_database;
	public ScriptParser m_pScriptParser;
	public GameView m_pDisplay;
	public GameEngine m_pSubThreadEngine;
	
	public Vector<Object> m_threadVariables;
	public HashMap<String, Object> volumeTable;
	
	public int m_nBGMVolum;
	public int m_nEFFVolum;
	public int m_nVOCVolum;
	public boolean m_fPhoneTrigger;
	public boolean m_fAdjustVolume;
	public boolean m_fTipsInfo;
	public int m_messageSpeed;
	public boolean m_fAutoSaveForScene;
	public boolean m_fAutoSaveForPhoneCall;
	public boolean m_fAutoSaveForNewMail;
	public boolean m_fSensorDetect;
	public int m_nScreenMode;
	
	public boolean m_bTitle;
	
	public Stack<Object> operatorStack;
	public Stack<Object> operandStack;

	public void returnPreview() {
		removeAllSound();
		// Reinitialises as a new game before fading and switching to phase 1.
		loadStart(-1, true);
		m_pDisplay.transitionFade(1.f);
		clearGamePhase();
		setGamePhase(1);
	}

	public boolean loadGamePhase(int nSlot, boolean bQuick) {
		boolean ret = m_database.loadGameData(nSlot, bQuick);
		m_pDisplay.loadLastGameState(1.f);
		return ret;

	}

	public void saveGamePhase(int nSlotNo, boolean bQuick) {
		boolean result;

		Hashtable<String, Object> _systemVariables = null;
		Hashtable<String, Object> _systemFlags = null;
		Hashtable<String, Object> _scriptVariables = null;
		Hashtable<String, Object> _scriptFlags = null;
		Stack<Object> _scriptRunStack = null;
		String _currentScriptName = null;
		int _currentScriptLine;
		@SuppressWarnings("unchecked")
		ArrayList<Object> _callActivedAddress = null;
		@SuppressWarnings("unchecked")
		ArrayList<Object> _sendActivedAddress = null;
		boolean _randomMailActive;
		int _randomMailAccount;
		// These sizes must match the database arrays copied below and back on restore.
		byte[] _mailFlag = new byte[646];
		boolean[] _addressBook = new boolean[13];

		// Snapshots the live runtime data first, because rollBackDataBase replaces it with the
		// state to be written. Hashtable, Stack and ArrayList clones are shallow, so nested values
		// stay shared. A NullPointerException while copying abandons the save entirely.
		try {
			if (m_database.systemVariables != null) {
				_systemVariables = (Hashtable<String, Object>) m_database.systemVariables
						.clone();
			}

			if (m_database.systemFlags != null) {
				_systemFlags = (Hashtable<String, Object>) m_database.systemFlags
						.clone();
			}

			if (m_database.scriptVariables != null) {
				_scriptVariables = (Hashtable<String, Object>) m_database.scriptVariables
						.clone();
			}

			if (m_database.scriptFlags != null) {
				_scriptFlags = (Hashtable<String, Object>) m_database.scriptFlags
						.clone();
			}

			if (m_database.scriptRunStack != null) {
				_scriptRunStack = (Stack<Object>) m_database.scriptRunStack
						.clone();
			}

			if (m_database.currentScriptName != null) {
				_currentScriptName = new String(m_database.currentScriptName);
			}

			_currentScriptLine = m_database.currentScriptLine;
			GameUtils.Log("_currentScriptName:" + _currentScriptName
					+ "   _currentScriptLine:" + _currentScriptLine);

			if (m_database.callActivedAddress != null) {
				_callActivedAddress = (ArrayList<Object>) m_database.callActivedAddress
						.clone();
			}

			if (m_database.sendActivedAddress != null) {
				_sendActivedAddress = (ArrayList<Object>) m_database.sendActivedAddress
						.clone();
			}

			_randomMailActive = m_database.randomMailActive;
			_randomMailAccount = m_database.randomMailAccount;

			GlobalMacro.memcpy(_addressBook, m_database.addressBook, 0, 13);

			GlobalMacro.memcpy(_mailFlag, m_database.mailFlag, 0, 646);
		} catch (NullPointerException e) {
			return;
		}

		// 记录当前读取标签位置
		m_pScriptParser.saveReadCheckData();
		// 回滚游戏数据中的临时数据
		result = m_database.rollBackDataBase();

		// 保存游戏 // true为快速存档 // false为正常存档
		m_database.saveGameData(nSlotNo, bQuick);
		// 保存系统数据
		m_database.saveSystemData();

		// 回滚后恢复保存前的运行数据
		if (result == true) {
			m_database.systemVariables = _systemVariables;
			m_database.systemFlags = _systemFlags;
			m_database.scriptVariables = _scriptVariables;
			m_database.scriptFlags = _scriptFlags;
			m_database.scriptRunStack = _scriptRunStack;

			m_database.currentScriptName = _currentScriptName;
			m_database.currentScriptLine = _currentScriptLine;

			m_database.callActivedAddress = _callActivedAddress;
			m_database.sendActivedAddress = _sendActivedAddress;
			m_database.randomMailActive = _randomMailActive;
			m_database.randomMailAccount = _randomMailAccount;

			GlobalMacro.memcpy(m_database.addressBook, _addressBook, 0, 13);

			GlobalMacro.memcpy(m_database.mailFlag, _mailFlag, 0, 646);
		}
	}

	public void saveSystemData() {

		saveGameOption();
		m_database.saveSystemData();
	}

	// 读取系统配置
	public boolean loadGameOption() {
		m_nBGMVolum = GlobalMacro.ObjectToInt(m_database.gameOption.get("BGVolume"));
		m_nEFFVolum = GlobalMacro.ObjectToInt(m_database.gameOption.get("SEVolume"));
		m_nVOCVolum = GlobalMacro.ObjectToInt(m_database.gameOption.get("VoiceVolume"));
		m_messageSpeed = GlobalMacro.ObjectToInt(m_database.gameOption.get("MessageSpeed"));
		m_fPhoneTrigger = GlobalMacro.ObjectToBoolean(m_database.gameOption
				.get("SkipModeInPhoneTrigger"));
		m_fAdjustVolume = GlobalMacro.ObjectToBoolean(m_database.gameOption.get("AdjustVolume"));
		m_fTipsInfo = GlobalMacro.ObjectToBoolean(m_database.gameOption.get("TipsInfoDisplay"));
		// A missing SensorDetect entry defaults to true. The other options are converted as they
		// are found.
		if (m_database.gameOption.get("SensorDetect") == null) {
			m_fSensorDetect = true;
		} else {
			m_fSensorDetect = GlobalMacro.ObjectToBoolean(m_database.gameOption
					.get("SensorDetect"));
		}

		m_fAutoSaveForScene = GlobalMacro.ObjectToBoolean(m_database.gameOption.get("QuickSave1"));
		m_fAutoSaveForPhoneCall = GlobalMacro.ObjectToBoolean(m_database.gameOption
				.get("QuickSave2"));
		m_fAutoSaveForNewMail = GlobalMacro.ObjectToBoolean(m_database.gameOption
				.get("QuickSave3"));

		m_nScreenMode = GlobalMacro.ObjectToInt(m_database.gameOption.get("ScreenMode"));

		// 设置flag
		setFlag(3998, m_fPhoneTrigger);
		// The stored ScreenMode is overwritten, so the director is always given mode 1.
		m_nScreenMode = 1;
		KDDirector.sharedDirector().setScreenMode(m_nScreenMode);

		HashMap<String, Object> volumes = (HashMap<String, Object>) m_database.gameOption
				.get("CharaVolumes");

		// A stored table is used by reference, so setVolume writes straight into the gameOption
		// entry. The defaults set OKA_ to 100 and every other entry to 70. MAN_ and WOMAN are the
		// fallbacks used by getVolume.
		if (volumes != null) {
			volumeTable = volumes;
		} else {
			volumeTable = new HashMap<String, Object>();
			volumeTable.put("OKA_", 100);
			volumeTable.put("MAY_", 70);
			volumeTable.put("DAR_", 70);
			volumeTable.put("CRS_", 70);
			volumeTable.put("MOE_", 70);
			volumeTable.put("RUK_", 70);
			volumeTable.put("FEI_", 70);
			volumeTable.put("SUZ_", 70);
			volumeTable.put("TEN_", 70);
			volumeTable.put("MAR_", 70);
			volumeTable.put("SDO_", 70);
			volumeTable.put("MAN_", 70);
			volumeTable.put("WOMAN", 70);
		}
		return true;
	}

	// 设置系统配置
	public void saveGameOption() {

		m_database.gameOption.put("BGVolume", m_nBGMVolum);
		m_database.gameOption.put("SEVolume", m_nEFFVolum);
		m_database.gameOption.put("VoiceVolume", m_nVOCVolum);
		m_database.gameOption.put("MessageSpeed", m_messageSpeed);
		m_database.gameOption.put("SkipModeInPhoneTrigger", m_fPhoneTrigger);
		m_database.gameOption.put("AdjustVolume", m_fAdjustVolume);
		m_database.gameOption.put("TipsInfoDisplay", m_fTipsInfo);
		m_database.gameOption.put("SensorDetect", m_fSensorDetect);

		m_database.gameOption.put("QuickSave1", m_fAutoSaveForScene);
		m_database.gameOption.put("QuickSave2", m_fAutoSaveForPhoneCall);
		m_database.gameOption.put("QuickSave3", m_fAutoSaveForNewMail);

		m_database.gameOption.put("CharaVolumes", volumeTable);
		m_database.gameOption.put("ScreenMode", m_nScreenMode);
	}

	public float getVolume(String voiceFileName) {
		// Names shorter than four characters cannot form a key and get 1.0.
		if (voiceFileName.length() < 4) {
			return 1.0f;
		}

		Vector<String> womanKeys = new Vector<String>();
		womanKeys.add("ANA_");
		womanKeys.add("INA_");
		womanKeys.add("INC_");
		womanKeys.add("MIX_");
		womanKeys.add("STU_");
		womanKeys.add("WOMA");

		// Only the first four characters are matched. "MAY_0012" looks up "MAY_". An unknown
		// prefix falls back to WOMAN if it is listed above, otherwise to MAN_. "WOMA" is the
		// four-character form of "WOMAN".
		String key = voiceFileName.substring(0, 4);
		Object value = volumeTable.get(key);

		if (value != null) {
			return GlobalMacro.ObjectToFloat(value);
		} else {
			if (womanKeys.contains(key)) {
				return GlobalMacro.ObjectToFloat(volumeTable.get("WOMAN"));
			} else {
				return GlobalMacro.ObjectToFloat(volumeTable.get("MAN_"));
			}
		}
	}

	public void setVolume(float volume, String key) {
		volumeTable.put(key, volume);
	}

	public void backupGamePhase() {}

	public boolean canOpenExtra() {

		return false;
	}

	public void loadSound() {

		// Variable 500 is passed to playBGM even when empty. The others are skipped when empty,
		// and 501 to 503 all go to playSE.
		Vector<Object> params = (Vector<Object>) getValueForVariable(500);
		if (params != null) {
			playBGM(params);
		}

		params = (Vector<Object>) getValueForVariable(504);
		if (params != null && params.size() != 0) {
			playRing(params);
		}

		params = (Vector<Object>) getValueForVariable(505);
		if (params != null && params.size() != 0) {
			playVibration(params);
		}

		params = (Vector<Object>) getValueForVariable(501);
		if (params != null && params.size() != 0) {
			playSE(params);
		}

		params = (Vector<Object>) getValueForVariable(502);
		if (params != null && params.size() != 0) {
			playSE(params);
		}

		params = (Vector<Object>) getValueForVariable(503);
		if (params != null && params.size() != 0) {
			playSE(params);
		}
	}

	public boolean loadStart(int slot, boolean bQuick) {
		boolean ret = false;
		stopScript();

		if (m_pSubThreadEngine != null) {
			m_pSubThreadEngine.stopScript();
		}

		// Scripts on both engines are stopped before any state is reset, so no timer tick can see
		// half-initialised data.
		m_bTitle = false;
		m_bSuspend = true;
		initGameValue();

		m_pDisplay.resetGameView();

		// Slot -1 starts a new game, and then the return value stays false.
		if (slot == -1) {
			m_database.initGameData();// 新游戏
		} else {
			// 继续游戏
			ret = loadGamePhase(slot, bQuick);
		}
		// Variable 2250 is cleared before the parser state is loaded and the script restarts.
		setVarForKey(2250, new String());
		// 读取parser的状态
		m_pScriptParser.loadParserState();
		runScript();
		loadSound();
		return ret;
	}

	public void loadResume() {
		stopScript();

		if (m_pSubThreadEngine != null) {
			m_pSubThreadEngine.stopScript();
		}

		// Unlike loadStart, this neither calls initGameValue nor resets the view, and it always
		// reads quick slot 49.
		m_database.loadGameData(49, true);

		// 读取parser的状态
		m_pScriptParser.loadParserState();
		runScript();

		loadSound();
	}

	public void lpUp() {
		
	}

	public void runScript() {

		// Only one timer may drive the script. The callback runs every 1 ms on the Timer's own
		// background thread, starting immediately.
		if (m_engineTimer == null) {
			m_engineTimer = new Timer();
			m_engineTimer.schedule(new runScriptCallbackTimer(this), 0, 1);
		}
	}

	public void stopScript() {
		// A cancelled Timer cannot be rescheduled, so the field is cleared to let runScript create
		// a new one.
		if (m_engineTimer != null) {
			m_engineTimer.cancel();
			m_engineTimer = null;
		}
	}

	class runScriptCallbackTimer extends TimerTask {
		GameEngine pEngine;

		public runScriptCallbackTimer(GameEngine pEngine) {
			this.pEngine = pEngine;
		}

		@Override
		public void run() {
			pEngine.runScriptCallback();
		}
	}

	// 根据串中的名字返回角色名称
	public String splitName(String strCommand)

	{
		String strName = "";

		String _strCommand = strCommand.toLowerCase();
		int keyPos = _strCommand.indexOf("＠「".toLowerCase());
		if (keyPos == -1) {
			keyPos = _strCommand.indexOf("＠&cPhC;「".toLowerCase());
		}
		if (keyPos == -1) {
			keyPos = _strCommand.indexOf("＠&lc「".toLowerCase());
		}

		// The name is everything between the first character and the first marker found. With no
		// marker it stays empty.
		if (keyPos != -1) {
			strName = strCommand.substring(1, keyPos);
		}

		// Only the first 80 rows are scanned. The first exact match replaces the name; otherwise
		// the raw name is returned.
		for (int i = 0; i < 80; i++) {
			if (charNameTable[i][0].equals(strName)) {
				strName = charNameTable[i][1];
				break;
			}
		}

		return strName;
	}

	// 根据包含名字的串中的返回消息串
	public String splitMess(String strCommand)

	{
		String _strCommand = strCommand.toLowerCase();
		int keyPos = _strCommand.indexOf("＠「".toLowerCase());
		if (keyPos == -1) {
			keyPos = _strCommand.indexOf("＠&cPhC;「".toLowerCase());
		}
		if (keyPos == -1) {
			keyPos = _strCommand.indexOf("＠&lc「".toLowerCase());
		}

		if (keyPos != -1) {
			// Drops the text before the marker and the marker's first character, so the result
			// begins at "「".
			return strCommand.substring(keyPos + 1);
		}
		return strCommand;
	}
	
	public boolean getFlag(int flagKey) {
		return m_database.getFlagWithKey(flagKey);
	}

	public Object getValueForVariable(int varKey) {
		return m_database.getValueForVar(varKey);
	}

	/**
	 * Evaluates the two stacks by recursion: pop the right operand, pop an operator, combine, push
	 * the result back and recurse. It stops when the operator stack runs dry or a "(" is reached.
	 * For example, operands [3, 4] with operators ["+"] pop 4 and "+", then pop 3 and push 7. The
	 * next call finds no operator and returns 7, which is left popped off the operand stack.
	 */
	public Object calculate() {

		Object operand1;

		Object ret = null;
		String operatorStr = null;

		// An empty operand stack throws EmptyStackException here; the null check only catches a
		// null value that was pushed.
		Object operand2 = operandStack.pop();
		if (operand2 == null) {
			kdMacros.KDLOGERROR("SteinsGate", "Error: Operand stack.\n");
			return null;
		}

		if (!operatorStack.isEmpty())
			operatorStr = GlobalMacro.toStringAny(operatorStack.pop());

		if (operatorStr == null) {
			return operand2;// 没有表达式，只有一个数
		}

		// 遇到左括号，说明一个表达式已经完整，返回结果即可
		if (operatorStr.equals("(")) {
			String prevOP = null;

			if (!operatorStack.isEmpty())
				prevOP = GlobalMacro.toStringAny(operatorStack.get(operatorStack.size() - 1));
			// A "$" operator directly under the "(" means the parenthesis wraps a prefix call. The
			// call is applied to the inner value, and both the "(" and the prefix are consumed.
			if (prevOP != null && prevOP.startsWith("$")) {
				// 遇到的括号是前缀表达式的括号，按前缀运算求值
				if (prevOP.equals("$W")) {
					ret = m_database.getValueForVar(operand2);
				} else if (prevOP.equals("$T")) {
					ret = m_threadVariables.get(GlobalMacro.ObjectToInt(operand2));
				} else if (prevOP.equals("$F")) {
					ret = m_database.getFlagWithKey(GlobalMacro.ObjectToInt(operand2));
				} else if (prevOP.equals("$R")) {
					// 产生随机数
					Random randomGenerator = new Random();
					Log.i("random",
							"operand2=" + GlobalMacro.ObjectToInt(operand2));
					int temp = GlobalMacro.ObjectToInt(operand2);
					// Random.nextInt rejects a bound of zero or less, so such bounds become 1 and
					// the result is always 0. For a positive bound n, the result is in 0..n-1.
					if (temp <= 0) {
						temp = 1;
					}
					ret = randomGenerator.nextInt(temp);
				} else if (prevOP.equals("$L")) {
					ret = operand2;
				}

				operatorStack.pop();
				operandStack.push(ret);

			} else {
				// 不是前缀表达式的括号
				operandStack.push(operand2);
				ret = operand2;
			}

			return ret;
		}

		if (operatorStr.equals("+")) {
			operand1 = operandStack.pop();

			ret = GlobalMacro.ObjectToInt(operand1) + GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("-")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) - GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("*")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) * GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("/")) {
			operand1 = operandStack.pop();
			// A divisor that prints as "0" yields the left operand unchanged instead of dividing.
			if (operand2.toString().equals("0"))
				ret = operand1;
			else
				ret = GlobalMacro.ObjectToInt(operand1) / GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals(">>")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) >> GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("<<")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) << GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("<=")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) <= GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals(">=")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) >= GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("==")) {
			operand1 = operandStack.pop();
			// Equality compares string forms, so an Integer 1 and the String "1" count as equal.
			// The result is pushed as 1 or 0.
			if (GlobalMacro.toStringAny(operand1).equals(GlobalMacro.toStringAny(operand2)))
				ret = 1;
			else
				ret = 0;
		} else if (operatorStr.equals("!=")) {
			operand1 = operandStack.pop();
			if (GlobalMacro.toStringAny(operand1).equals(GlobalMacro.toStringAny(operand2)))
				ret = 0;
			else
				ret = 1;
		} else if (operatorStr.equals(">")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) > GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("<")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) < GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("&")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) & GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("|")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) | GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("^")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) ^ GlobalMacro.ObjectToInt(operand2);
		} else if (operatorStr.equals("%")) {
			operand1 = operandStack.pop();
			ret = GlobalMacro.ObjectToInt(operand1) % GlobalMacro.ObjectToInt(operand2);
		}

		// 结果压回操作数栈，继续计算剩余的表达式
		operandStack.push(ret);
		return calculate();
	}

	/**
	 * Any parse failure, including null or out-of-range text, yields false.
	 */
	public boolean isInteger(String inpt) {
		boolean result = false;
		try {
			Integer.parseInt(inpt);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
}
