package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.Log;
import android.webkit.WebView;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.nodes.KDNode;

@SuppressLint("ParserError")
public	class		GameEngine		implements KDDirector.EngineProcessor
{

	public GameDatabase    m_database            ;							 //游戏数据库
	public GameView        m_pDisplay            ;							 //父显示
	public WebView         m_webView             ;
	public RepeatableVideoView m_movPlayer       ;                           //视频解码器

	public ScriptParser    m_pScriptParser       ;			                 //剧本解释器
	public boolean         m_bPhoneAutoDisable   ;                           //手机自动禁用标志
	public boolean         m_bScriptRunDisable   ;                           //剧本运行停止标志
	public boolean         m_bCommandRunning     ;	                         //剧本在运行标志
	public boolean         m_bCommandRunningOnProcess ;                      //后台运行标志
	
	public GlobalMacro.BGMDATA m_sndBGM          = new GlobalMacro.BGMDATA(); //游戏背景音乐播放
	public int             m_nDownloadPhase      ;                           //下载标志
	public boolean         m_bInterruptMes       = false;                           //信息中断标志位
	public static boolean  m_bGamePause          ;                           //游戏暂停标志
	public static boolean  m_bIsPasueByShowView  = false;
	public static boolean  m_bGameDestory        ;                           //游戏销毁标志
	public boolean         m_bFreeDownload       = false;                           //自由下载标志位
	public String          m_strProductID        ;                           //内购标识符

	public Method          m_currentMethod       = null;
	public Vector<String>  m_parseResult         = null;
	public String          m_shareCurrentScript  = "";

	public int		       m_isViewBackuped      = 0  ;
	public int		       m_isViewBackuped_3D   = 0  ;
	public boolean         m_needAssignFlagValue ;
	public int             m_needAssignType      ;
	public Object          m_needAssignKey       ;
	public Object          m_needAssignValue	   ;	


	public Timer           m_bgmSeekTimer        ;                           //背景音乐Seek_Time
	public int             m_nWaitCount          ;
    public double          threadSleeepDuration  ;

    public boolean m_bIsReadLetterMode = false; //是否读邮件状态


	public Stack<Object>                operandStack    ;
	public Stack<Object>                operatorStack   ;
	/**
	 * Wait start in epoch milliseconds. 0 means no timed wait is active.
	 */
	public            double            theadWaitStartTime;

	/*
	 * Evaluate the expression with var value.
	 */
	public Object evaluate(String expresion)
	{
		// The operator and operand stacks are fields that are replaced on every call. The lock
		// keeps two evaluations from sharing them.
		synchronized (this)
		{
			operatorStack = new Stack<Object>();
			operandStack = new Stack<Object>();
			int i = 0;
			boolean flag = false;
			while (i < expresion.length())
			{
				String token = expresion.substring(i);

				if (token.startsWith("$"))
				{
					// Takes '$' together with the following character as a single operator and
					// skips one extra position.
					operatorStack.push(token.substring(0, 2));
					i++;
					flag = false;
				}
				else if (token.startsWith("("))
				{
					operatorStack.push(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith(")"))
				{

					calculate();
					flag = true;
				}
				else if (token.startsWith("+"))
				{
					operatorStack.push(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith("-"))
				{
					// flag is true right after an operand. A '-' in that position is subtraction.
					// Anywhere else it starts a signed operand, so this split leaves '-' out of
					// its delimiters.
					if (flag == true)
					{
						operatorStack.push(token.substring(0, 1));

						flag = false;
					}
					else
					{
						String temp = token.trim();
						// Builds an alternation of escaped single characters, "(\(|\)|\+|...)".
						// The first split piece is the operand text up to the next operator.
						String regex = "("
								+ new String(new char[] { '(', ')', '+', '*',
										'/', '<', '>', '$', '&', '!', '|' })
										.replaceAll("(.)", "\\\\$1|")
										.replaceAll("\\|$", ")");
						String[] arrToken = temp.split(regex);
						if (arrToken.length == 0)
						{
							kdMacros.KDLOGERROR("SteinsGate",
									"Error: Expression couldn't be parsed.\n");
							return 0;
						}
						String tempToken = arrToken[0];
						if (arrToken[0].length() != 0)
						{
							Object o;
							if (tempToken.startsWith("0x"))
							{
								// A hex literal yields a Long, while a decimal yields an int. For
								// example, "0x1F" gives 31L.
								o = Long.parseLong(tempToken.substring(2).toUpperCase(), 16);
							}
							else if (isInteger(tempToken))
							{
								o = GlobalMacro.ObjectToInt(tempToken);
							}
							else
							{
								o = this.m_database.getMacroValue(tempToken);
							}
							operandStack.add(o);
							// Together with the i++ at the end of the loop, this moves i past the
							// whole operand.
							i += (tempToken.length() - 1);
							flag = true;
						}
					}
				}
				else if (token.startsWith("*"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;

				}
				else if (token.startsWith("/"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith(">>"))
				{
					// Two-character operators must be tested before their one-character prefixes.
					// Otherwise ">>" would be read as two '>' tokens.
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;

				}
				else if (token.startsWith("<<"))
				{
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;
				}
				else if (token.startsWith("<="))
				{
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;
				}
				else if (token.startsWith(">="))
				{
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;
				}
				else if (token.startsWith("=="))
				{
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;
				}
				else if (token.startsWith("!="))
				{
					operatorStack.add(token.substring(0, 2));

					flag = false;
					i++;
				}
				else if (token.startsWith(">"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith("<"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith("&"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;
				}
				else if (token.startsWith("|"))
				{
					operatorStack.add(token.substring(0, 1));

					flag = false;
				}
				else if(token.startsWith("^"))
				{
					operatorStack.add(token.substring(0,1));
					flag = false;
				}
				else if(token.startsWith("%"))
				{
					operatorStack.add(token.substring(0,1));
					flag = false;
				}
				else
				{
					String temp = token.trim();
					String regex = "("
							+ new String(new char[] { '(', ')', '+', '-', '*',
									'/', '<', '>', '$', '&', '!', '|' })
									.replaceAll("(.)", "\\\\$1|")
									.replaceAll("\\|$", ")");
					String[] arrToken = temp.split(regex);
					if (arrToken.length == 0)
					{
						kdMacros.KDLOGERROR("SteinsGate",
								"Error: Expression couldn't be parsed.\n");
						return 0;
					}
					String tempToken = arrToken[0];
					if (arrToken[0].length() != 0)
					{
						Object o;
						if (tempToken.startsWith("0x"))
							o = Long.parseLong(tempToken.substring(2).toUpperCase(), 16);
						else if(tempToken.startsWith("\""))
						{
							// Strips the opening quote, and the closing quote if there is one. The
							// operand is then kept as a String.
							String temptempToken = tempToken.substring(1);
							if(temptempToken.endsWith("\""))
							{
								temptempToken = temptempToken.substring(0, temptempToken.length() - 1);
							}
							o = temptempToken;
						}
						else if (isInteger(tempToken))
						{
							o = GlobalMacro.ObjectToInt(tempToken);
						}					
						else
						{
							o = this.m_database.getMacroValue(tempToken);
						}
						operandStack.add(o);
						flag = true;
						i += (tempToken.length() - 1);
					}
				}
				i++;
			}
			return calculate();
		}
	}

	/*
	 * Set var value
	 */
	public void setVarForKey(Object key, Object _value)
	{
		// The will-change notification always fires. The changed notification fires only when the
		// database reports that the value was set.
		scriptVariableWillChange(key, _value);

		if(m_database.setValueForVar(key, _value)){
			scriptVariableChanded(key, _value);
		}
	}

	public void setValueForVarWithIndex(int var, int Value)
	{
		if (var < 0)
		{
			kdMacros.KDLOGERROR("SteinsGate",
					"Error: Variable isn't registered.\n");
			return;
		}

		setVarForKey(var, Value);
	}

	public void setStringValueForVarWithIndex(int var, String Value)
	{
		if (var < 0)
		{
			kdMacros.KDLOGERROR("SteinsGate",
					"Error: Variable isn't registered.\n");
			return;
		}
		setVarForKey(var, Value);
	}

	/*
	 * Set var value without change notifications
	 */
	public void setOnlyVarValue(int var, Object value)
	{
		if (var < 0)
		{
			kdMacros.KDLOGERROR("SteinsGate",
					"Error: Variable isn't registered.\n");
			return;
		}
		m_database.setValueForVar(var, value);
	}

	public void setFlagWithKey(Object flagKey, boolean flag) {
		if(m_database.setFlag(flagKey, flag)){
			scriptFlagChanged(flagKey, flag);
		}

	}

	/**
	 * Sets the flag without a change notification.
	 */
	public void setOnlyFlag(int flag, boolean value) {
		m_database.setFlag(flag, value);
	}

	public void setFlag(int flagNum, boolean flag) {
		setFlagWithKey(flagNum, flag);
	}

	public void showSystemMes(String strMes)
	{
	}

	public void runScriptOnProcess()
	{
		if (m_bCommandRunningOnProcess)
		{
			// -1 means a deferred command method is pending. 0 means a deferred variable-change
			// notification, and any other value means a flag notification.
			if (m_needAssignType != -1)
			{
				if (m_needAssignType == 0)
				{
					scriptVariableChanded(m_needAssignKey, m_needAssignValue);
				}
				else
				{
					scriptFlagChanged(m_needAssignKey, m_needAssignFlagValue);
				}
			}
			else
			{
				// Points the display at this engine before the deferred command runs.
				m_pDisplay.m_pCurrentEngine = this;
				try
				{
					m_currentMethod.invoke(this, m_parseResult);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The line advances even when the invoked command throws.
			m_pScriptParser.nextLine();
			m_bCommandRunningOnProcess = false;
		}
	}

	public void checkVideoPlay(Canvas canvas)
	{
		try {
			if (m_movPlayer != null && m_movPlayer.isPlaying()) {
				// 0 means the views are shown normally, and 2 means they have been hidden behind
				// the playing video. The hiding runs once per playback.
				if (m_isViewBackuped == 0) {
					m_pDisplay.hideViewBehindVideo();
					{
						// Clear Screen once
						canvas.save();
						canvas.drawColor(0, PorterDuff.Mode.CLEAR);
						canvas.restore();
					}
					if (m_pDisplay.m_vwTextPanel != null)
					{
						m_pDisplay.m_vwTextPanel.setIsHidden(false);
						if (m_pDisplay.m_vwReadMode != null)
						{
							m_pDisplay.m_vwReadMode.setIsHidden(false);
						}
					}
					KDNode tips = m_pDisplay.getChild(265);
					if (tips != null) {
						tips.setIsHidden(false);
					}

					if (m_pDisplay.phoneMovieView != null) {
						m_pDisplay.phoneMovieView.setIsHidden(false);
					}

					if (m_pDisplay.phoneAttachView != null) { //附件特效
						m_pDisplay.phoneAttachView.setIsHidden(false);
					}

					if (m_pDisplay.m_dateView != null) { //日期界面
						m_pDisplay.m_dateView.setIsHidden(false);
					}

					/*
					 * Timeleap layer is affected by Video.
					 */
					if (m_pDisplay.m_specialEffect != null && m_pDisplay.m_specialEffect.timeleapLayer != null) {
						if (m_pDisplay.m_BGBUF[7] != null) {
							m_pDisplay.m_BGBUF[7].setIsHidden(false);
							m_pDisplay.m_specialEffect.timeleapLayer.setIsHidden(false);
						}
						if (m_pDisplay.m_MASKBUF[2] != null) {
							m_pDisplay.m_MASKBUF[2].setIsHidden(false);
						}
					}

					m_isViewBackuped = 2;
				}

			} else {
				// The views come back only after the player has been released, not when it is
				// merely stopped or paused.
				if (m_isViewBackuped != 0 && m_movPlayer == null) {
					m_pDisplay.showViewOverVideo();
					m_isViewBackuped = 0;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while checking the video restores the hidden views, so they do not stay
			// hidden.
			if (m_isViewBackuped != 0)
			{
				m_pDisplay.showViewOverVideo();
				m_isViewBackuped = 0;
			}
		}
	}

	public void check3DEffect(Canvas canvas)
	{

		if (m_pDisplay.m_vw3DEffect != null) {
			if (m_isViewBackuped_3D == 0) {
				// Expects the 3D view's tag to be an Integer view tag.
				int n3DViewTag = (Integer) m_pDisplay.m_vw3DEffect.getTag();
				m_pDisplay.hideViewBehindVideo(n3DViewTag);
				{
					// Clear Screen once
					canvas.save();
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					canvas.restore();
				}
				if (m_pDisplay.m_vwTextPanel != null)
				{
					if(!m_pDisplay.m_vwTextPanel.getIsHidden())
					{
						m_pDisplay.m_vwTextPanel.setIsHidden(false);
						if (m_pDisplay.m_vwReadMode != null )
						{
							m_pDisplay.m_vwReadMode.setIsHidden(false);
						}
					}
				}

				KDNode tips = m_pDisplay.getChild(265);
				if (tips != null) {
					tips.setIsHidden(false);
				}


				m_isViewBackuped_3D = 2;
			}
		} else {
			if (m_isViewBackuped_3D != 0 && m_pDisplay.m_vw3DEffect == null) {
				m_pDisplay.showViewOverVideo();
				m_isViewBackuped_3D = 0;
			}
		}
	}

	@Override
	public void onProcess(Canvas canvas, boolean isSubEngine)
	{

		// While a message interrupt is set, no frame work runs, including the script.
		if(!m_bInterruptMes)
		{
			checkVideoPlay(canvas);
			check3DEffect(canvas);

			{
				// Clear Screen once
				canvas.save();
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				canvas.restore();
			}
			runScriptOnProcess();
			// Only the main engine drives innerThread.
			if (!isSubEngine)
			{
				innerThread();
			}
		}
	}



	@Override
	public void onDestory() {
		// The flag is static, so it is shared by every engine instance.
		m_bGameDestory = true;
		m_movPlayer = null;
		m_webView = null;

		// Closes the constant database only once, and nulls it so a repeated destroy does nothing.
		if ((m_database != null) && (m_database.m_constdb != null))
		{
			m_database.m_constdb.close();
			m_database.m_constdb = null;
		}

		if (m_bgmSeekTimer != null)
		{
			m_bgmSeekTimer.cancel();
			m_bgmSeekTimer = null;
		}

	}

	@Override
	public void onPause() {
		{
			m_bGamePause = true;
		}

	}

	@Override
	public void onResume() {
		{
			m_bGamePause = false;

			if (getGamePhase() == 1004)
			{
				m_pDisplay.resetStore();
			}
			else if (m_nDownloadPhase == 6780)
			{
				((SteinsGateMain)(KDDirector.theApp)).startDownloadAndGame();
			}
			else if (getGamePhase() == 217)
			{
				MKStoreManager manager = MKStoreManager._sharedStoreManager;
				if (MKStoreManager.isFeaturePurchased(m_strProductID))
				{
					m_nDownloadPhase = 0;
				}
				else
				{
					// A pause caused by showing a view does not count as an abandoned purchase.
					if(!m_bIsPasueByShowView)
					{
						returnPreview();
					}
				}
			}
			// Cleared after every resume, so a later resume will not check the same purchase
			// again.
			m_strProductID = "";
		}
	}


	public String COMMAND(Vector<String> tokens)
	{
		return tokens.get(0);
	}

	public Object PARAM(Vector<Object> tokens, int index)
	{
		return tokens.get(index);
	}

	public int SV(Integer var)
	{
		return GlobalMacro.ObjectToInt(getValueForVariable(var));
	}

	public Object SVS(Integer var) {

		return getValueForVariable(var);
	}

	public boolean shouldRunOnMainThread(String command)
	{
		// mes2v, mes, flagOnWait, stopBGM, stopSE, playSE
		return !(command.equals("#mes2v") || command.equals("#mes")
				|| command.equals("#flagOnWait") || command.equals("#stopBGM")
				|| command.equals("#stopSE") || command.equals("#playSE"));
	}

	public int getMessageLength(String mes)
	{
		return 0;
	}

	/**
	 * This is a binary search over the first m_safeScriptCount entries of m_safeScripts, which
	 * must be sorted by String.compareTo. It returns the index, or -(insertion point + 1).
	 */
	public int isSafeScript(String key) {

		int first = 0;
		int upto = m_safeScriptCount;
		while (first < upto) {
			int mid = (first + upto) / 2;  // Compute mid point.
			if (key.compareTo(m_safeScripts[mid]) < 0)
				upto = mid;     // repeat search in bottom half.
			else if (key.compareTo(m_safeScripts[mid]) > 0)
				first = mid + 1;     // Repeat search in top half.
			else
				return mid;     // Found it. return position
		}
		return -(first + 1);    // Failed to find key
	}
	public int m_safeScriptCount = 0;

	/**
	 * Must stay sorted in String.compareTo order for isHalfSafeScript.
	 */
	public String[] m_halfSafeScripts = new String[] {"add", "assign", "assign1", "assign2", "resetFlag", "setFlag", "sub"};
	/**
	 * The count starts at 0, so the search finds nothing until the count is set, to at most the
	 * array length.
	 */
	public int m_halfSafeScriptCount = 0;
	public int isHalfSafeScript(String key) {

		int first = 0;
		int upto = m_halfSafeScriptCount;
		while (first < upto) {
			int mid = (first + upto) / 2;  // Compute mid point.
			if (key.compareTo(m_halfSafeScripts[mid]) < 0)
				upto = mid;     // repeat search in bottom half.
			else if (key.compareTo(m_halfSafeScripts[mid]) > 0)
				first = mid + 1;     // Repeat search in top half.
			else
				return mid;     // Found it. return position
		}
		return -(first + 1);    // Failed to find key
	}


	public void runBGMSeekCallback()
	{
		if (m_sndBGM == null || !m_sndBGM.isValid || m_sndBGM.pPlayer == null)
			return;
		try
		{
			Log.i("test", String.format("cur=%d dur=%d", m_sndBGM.pPlayer.getCurrentPosition(),
					m_sndBGM.pPlayer.getDuration()));
			// Rewinds the BGM once its position runs past its duration.
			if (m_sndBGM.pPlayer.getCurrentPosition() > m_sndBGM.pPlayer.getDuration())
				m_sndBGM.pPlayer.seekTo(0);

		}
		catch (Exception e)
		{
			Log.i("LOOP", " " + e.getMessage());
		}
	}

	public void runScriptCallback()
	{
		// Each callback uses up one wait tick. A value of 500 delays the script by 500 callbacks.
		if (m_nWaitCount > 0)
		{
			m_nWaitCount--;
		}
		else if (!m_bScriptRunDisable && !m_bCommandRunning && !m_bCommandRunningOnProcess)
		{
			if (theadWaitStartTime != 0)
			{
				// When flag 449 is clear, the wait is cancelled and the script runs now.
				if (!getFlag(449))
				{
					theadWaitStartTime = 0;
					threadSleeepDuration = 0;
				}
				double threadCurrentTime = Calendar.getInstance().getTime().getTime();
				// threadSleeepDuration is in seconds and the timestamps are in milliseconds. For
				// example, a duration of 1.5 holds the script until 1500 ms have passed.
				if ((threadCurrentTime - theadWaitStartTime) < threadSleeepDuration * 1000)
					return;
			}
			if (m_pScriptParser.m_strCurrentScriptName.equals("SG06_23") && m_pScriptParser.m_strCurrentCommand.startsWith("#CalcMove SW_BG3POSY_OFS"))
			{
				m_bIsReadLetterMode = true;
			}
			
			GlobalMacro.logToFile(String.format("%s(%d)=%s",m_pScriptParser.m_strCurrentScriptName, m_pScriptParser.m_nCurrentLine, m_pScriptParser.m_strCurrentCommand));
			m_parseResult = m_pScriptParser.parseCommand(m_pScriptParser.m_strCurrentCommand);
			if (m_parseResult == null)
			{
				// Only a sub engine commits its database before stopping at the end of a script.
				if (this != m_pDisplay.m_pEngine)
				{
					m_database.commitDataBase();
				}
				stopScript();
			}
			else
			{
				if (m_bPhoneAutoDisable)
				{
					m_bPhoneAutoDisable = false;
					setFlag(2612, true);
				}

				String command = COMMAND(m_parseResult);
				// The first token is the command with its leading character dropped, which gives
				// the reflective method name. For example, "#mes" becomes "mes".
				String selectorName = command.substring(1);

				boolean bFoundMethod = false;
				m_currentMethod = null;
				try
				{
					// getDeclaredMethod looks only at methods declared directly on the runtime
					// class. If this engine is a subclass, command methods that are declared only
					// in GameEngine are not found, and the line is skipped.
					m_currentMethod = getClass().getDeclaredMethod(selectorName, Vector.class);
					bFoundMethod = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if (bFoundMethod)
				{
					m_shareCurrentScript = m_pScriptParser.m_strCurrentCommand;
					m_needAssignType = -1;
					// Drops the command token so the invoked method receives only its parameters.
					m_parseResult.remove(0);

					if (isHalfSafeScript(selectorName) >= 0)
					{
						Vector<String> param = m_parseResult;
						m_bFreeDownload = false;
						try
						{
							// A nonzero return defers the rest of the command to
							// runScriptOnProcess. A zero return advances the line, unless the call
							// set m_bFreeDownload.
							if (GlobalMacro.ObjectToInt(m_currentMethod.invoke(this, param)) != 0)
								m_bCommandRunningOnProcess = true;
							else if (!m_bFreeDownload)
								m_pScriptParser.nextLine();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else if (isSafeScript(selectorName) >= 0)
					{
						m_bCommandRunning = true;

						if (!shouldRunOnMainThread(command))
						{
							m_pScriptParser.setParserState();
						}
						HashMap<String, Object> data = new HashMap<String, Object>();
						data.put("selector", selectorName);
						data.put("param", m_parseResult);
						runCommand runCom = new runCommand(GameEngine.this, data);
						runCom.run();
						m_pScriptParser.nextLine();
					}
					else
					{
						// Run later from runScriptOnProcess
						m_bCommandRunningOnProcess = true;
					}
				}
				else
				{
					m_pScriptParser.nextLine();
				}
			}
		}
	}


	//************************************Special command********************************************//
	public void label(Vector<Object> params)
	{

	}

	public void messWindowCloseWait(Vector<Object> params)
	{
		m_pDisplay.hideTextPanel();
		m_pDisplay.m_vwTextPanel.initMessageCanvas();
		m_pDisplay.m_vwTextPanel.initOldMessData();

		// Pauses the script for 500 callbacks unless the main engine is skipping.
		if (!m_pDisplay.m_pEngine.isSkipping())
		{
			m_nWaitCount = 500;
		}
	}

	public void messWindowOpenWait(Vector<Object> params)
	{
		m_pDisplay.makeTextPanel();
		if(!m_pDisplay.m_pEngine.isSkipping())
		{
			m_nWaitCount = 500;
		}
	}

	public void SystemMesSetMes(Vector<Object> params)
	{
		String message = GlobalMacro.toStringAny(PARAM(params, 0));
		m_pDisplay.drawSystemMes(message);
	}

	public void saveSystem(Vector<Object> params)
	{
		saveSystemData();
	}


}
