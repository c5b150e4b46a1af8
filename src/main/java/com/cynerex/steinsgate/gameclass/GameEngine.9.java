package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {
	public GameDatabase m_database;
	public ScriptParser m_pScriptParser;
	public GameView m_pDisplay;
	
	public boolean m_bIsReadLetterMode = false;
	/**
	 * One backlog entry; a new instance is made per message because the history keeps references
	 * to earlier ones.
	 */
	public static class MESDATA{
		public String strName;
		public String strMes;
		public String strVoc;
		public int animateChara;
	}
	
	
	/**
	 * One slot per effect channel; the channel number from scripts indexes this array directly, so
	 * it must be 0..2.
	 */
	public GlobalMacro.SEDATA m_sndEFF[] = new GlobalMacro.SEDATA[3];
	public boolean breakFlag = false;
	
	public String m_strName;
	public MESDATA m_stMess = new MESDATA();
	
	public void playVibration(Vector<Object> params)
	{
		
	}
	public void playSE(Vector<Object> params)
	{
		// An empty command does nothing.
		if ( params.size() == 0 )
		{
			return;
		}
		
		int nChannel = GlobalMacro.ObjectToInt(PARAM(params, 0));
		String strName = GlobalMacro.toStringAny(PARAM(params, 1));
		boolean bLoop = false;
		int paramCount = params.size();
		if ( params.size() > 2)
		{
			// Last parameter is the loop flag; the ones between pick a random effect name
			bLoop = GlobalMacro.ObjectToBoolean(GlobalMacro.toStringAny(PARAM(params, paramCount - 1)));
			// Only the names between the channel and the loop flag are candidates. With [ch, a, b,
			// c, loop], paramCount becomes 3 and the index picked is 1..3. With [ch, name, loop]
			// it becomes 1, so name is always chosen.
			paramCount -= 2;
			Random randomGenerator = new Random();
			if ( paramCount <= 0 )
			{
				paramCount = 1;
			}
			strName = GlobalMacro.toStringAny(PARAM(params, randomGenerator.nextInt(paramCount) + 1));
		}
		
		// Variable 501+channel holds the params of the looping effect on that channel, e.g.
		// channel 2 uses 503. It is cleared first and refilled only for loops, so one-shot effects
		// leave it empty.
		setVarForKey( 501 + nChannel, new Vector<Object>());
		playEFF(strName, 100, nChannel, bLoop);
		
		if ( bLoop )
		{
			setVarForKey( 501 + nChannel, params);
		}
	}
	public void stopSE(Vector<Object> params)
	{
		int nChannel = GlobalMacro.ObjectToInt(PARAM(params, 0));
		
		// The fade is skipped while skipping or when the channel has no player; the sound is still
		// removed.
		if ( !m_pDisplay.m_pEngine.isSkipping() && m_sndEFF[nChannel].pPlayer != null)
		{
			float fadeTime = GlobalMacro.ObjectToInt(getValueForVariable(1084));
			float volumeValue = m_sndEFF[nChannel].nChannelVol, interval = volumeValue/10;
			if ( fadeTime != 0 )
			{
				for ( int i=0; i<10; ++i)
				{
					volumeValue -= interval;
					long sleepMillis;
					synchronized (this)
					{
						m_sndEFF[nChannel].pPlayer.setVolume(volumeValue, volumeValue);
						// Each of the ten steps lowers the volume by a tenth and sleeps
						// fadeTime/60*100 ms, all on the calling thread. For example, fadeTime 30
						// gives 50 ms per step and 500 ms in total.
						sleepMillis = (long) (fadeTime/60.f*100);
					}
					
					try
					{
						Thread.sleep(sleepMillis);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					kdMacros.KDLOGERROR("SteinsGate", "stopSE");
				}
			}
			// Forces exact silence before removal, because ten float subtractions may not land on
			// zero.
			m_sndEFF[nChannel].pPlayer.setVolume(0, 0);
		}
		removeSound(1, GlobalMacro.ObjectToInt(PARAM(params, 0)));
		// Fade time 1084 is reset after every stop, so a fade length applies to one stop only.
		setOnlyVarValue( 1084, 0);
	}
	public void SEDelayStop(Vector<Object> params)
	{
		if ( m_pDisplay.m_pEngine.isSkipping() )
		{
			removeSound(1, 0);
		}
	}
	public void stopVoice(Vector<Object> params)
	{
		removeSound(2, 0);
	}
	public void beginAnimation(Vector<Object> params)
	{
		m_pDisplay.initAnimateValues();
	}
	public void commitAnimation(Vector<Object> params)
	{
		if ( ! m_pDisplay.m_pEngine.isSkipping() )
		{
			
		}
		// Animation runs only when not skipping. Values are cleared after the redraw, which
		// consumes them.
		m_pDisplay.redrawGameView( ! m_pDisplay.m_pEngine.isSkipping());
		m_pDisplay.clearAnimateValues();
		m_bIsReadLetterMode = false;
	}
	public int m_nWaitCount;
	public void wait(Vector<Object> params)
	{
		// The argument is divided by 60 and scaled by 500 into a wait count. For example, 120
		// gives 2.0 and then 1000. A negative value stops the script instead of waiting.
		float Swait = GlobalMacro.ObjectToFloat(evaluate(GlobalMacro.toStringAny(PARAM(params, 0)))) / 60.f;

		if ( Swait < 0 )
		{
			stopScript();
		}
		else
		{
			m_nWaitCount = (int)(Swait * 500);
			kdMacros.KDLOGERROR("SteinsGate", "wait");
		}	
	}
	public void mwait(Vector<Object> params)
	{
		float Swait = GlobalMacro.ObjectToFloat(evaluate(GlobalMacro.toStringAny(PARAM(params, 0)))) / 60.f;
		
		// Unlike wait, this is ignored entirely while skipping.
		if ( ! m_pDisplay.m_pEngine.isSkipping() )
		{
			if ( Swait < 0 )
			{
				stopScript();
			}
			else
			{
				m_nWaitCount = (int)(Swait * 500);
			}
		}
	}
	
	public Vector<Object> m_threadVariables;
	public double threadSleeepDuration;
	public double theadWaitStartTime;
	public void Thd_WaitTIM(Vector<Object> params)
	{
		// Thread variable 47 is divided by 60 for the duration. The start time is in milliseconds
		// since the epoch.
		threadSleeepDuration = GlobalMacro.ObjectToInt(m_threadVariables.get(47)) / 60.0F;
		theadWaitStartTime = Calendar.getInstance().getTime().getTime();
	}
	public boolean m_fAutoSaveForScene;
	public boolean m_fAutoSaveForPhoneCall;
	public boolean m_fAutoSaveForNewMail;
	/**
	 * Modes 1, 2 and 3 each save only when their own enable flag is set. The parser state is
	 * captured before the database commit, and the phase-48 save comes last.
	 */
	public void AutoSave(Vector<Object> params)
	{
		int saveMode = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		
		if ( saveMode == 1 && m_fAutoSaveForScene )
		{
			m_pScriptParser.setParserState();
			m_database.commitDataBase();
			m_pDisplay.saveIconData();
			saveGamePhase(48, true);
		}
		else if ( saveMode == 2 && m_fAutoSaveForPhoneCall )
		{
			m_pScriptParser.setParserState();
			m_database.commitDataBase();
			m_pDisplay.saveIconData();
			saveGamePhase(48, true);
		}
		else if ( saveMode == 3 && m_fAutoSaveForNewMail )
		{
			m_pScriptParser.setParserState();
			m_database.commitDataBase();
			m_pDisplay.saveIconData();
			saveGamePhase(48, true);
		}
	}
	public void TimeLeapInit(Vector<Object> params)
	{
		int startDate = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		int starttime = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 1))));
		int endDate = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 2))));
		int endTime = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 3))));
		int speed = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 4))));
		int buf = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 5))));
		
		m_pDisplay.TimeLeapInit(startDate, starttime, endDate, endTime, speed, buf);
	}
	public void setAchievement(Vector<Object> params)
	{
		// Script numbers achievements from 1, while submitAchievement takes a 0-based index.
		int achieveIdx = GlobalMacro.ObjectToInt(PARAM(params, 0)) - 1;
		submitAchievement(achieveIdx);
	}
	public Vector<Object> m_arrHisMess;
	public void SetRevMes(Vector<Object> params)
	{
		// The oldest entry is dropped before the new one is added, so the history settles at 102
		// entries.
		if ( m_arrHisMess.size() > 101 )
		{
			m_arrHisMess.remove( 0 );
		}
		String strFileName = m_stMess.strVoc;
		// Deletes the previous message's voice file before that message is replaced. The old
		// object stays in the history, which is why a fresh MESDATA is made instead of reusing it.
		if ( strFileName != null )
		{
			File pFile = new File(kdMacros.USER_PATH + "voices/" + strFileName + ".sdt");
			pFile.delete();
		}
		m_stMess = new MESDATA();
		m_stMess.strMes = GlobalMacro.toStringAny(PARAM(params, 0));
		m_arrHisMess.add( m_stMess );
		m_strName = null;
	}
	public void SetCharaBodyType(Vector<Object> params)
	{
		m_pDisplay.setCharaBody();
	}
	public void CAL_DSP(Vector<Object> params)
	{
		int nType = GlobalMacro.ObjectToInt(PARAM(params, 0));
		m_pDisplay.showDate(GlobalMacro.intToBoolean(nType));
	}
	public void CAL_ERS(Vector<Object> params)
	{
		return;
	}

	public void CharaDisp(Vector<Object> params)
	{
		// Any nonzero first argument selects the only mode.
		int onlyint = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		boolean only = false;
		if (onlyint != 0)
		{
			only = true;
		}
		
		m_pDisplay.charaDisp(only, params);
		
		SyncBNO(params);
	}
	public void CharaClr(Vector<Object> params)
	{
		int charas = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		m_pDisplay.clearChara( charas );
		SyncBNO(params);
	}
	public void LP_UP(Vector<Object> params)
	{
		lpUp();
	}
	public int m_initCount = 0;
	public void INTERFACE(Vector<Object> params)
	{
		// The script is stopped and the state saved with phase 49 before the interface is
		// switched.
		stopScript();
		m_pScriptParser.setParserState();
		m_database.commitDataBase();
		m_pDisplay.saveIconData();
		
		saveGamePhase(49, true);
		String stInterface = GlobalMacro.toStringAny(PARAM(params, 0));

		if ( stInterface.equals("TITLE") )
		{
			m_pDisplay.loadPreviewView();
			// The phase is set to 1 only on the first init while online.
			if ( m_initCount==0 && KDDirector.isOnline() )
			{
				setGamePhase(1);
			}
		}
	}
	public int m_needAssignType;
	public Object m_needAssignKey;
	public Object m_needAssignValue;
	public boolean m_needAssignFlagValue;
	
	/**
	 * Target is written $W(key), $T(key) or $F(key); the key expression starts at index 3. For
	 * example, "$W(12)" gives nameEnd 5 and key text "12". Returns 1 only when the database
	 * accepted the change and the key needs KD processing. The pending type, key and value are
	 * then left in the m_need* fields. $T writes and unknown prefixes return 0.
	 */
	public int assign(Vector<Object> params)
	{
		String param0 = GlobalMacro.toStringAny(PARAM(params, 0));
		String param1 = GlobalMacro.toStringAny(PARAM(params, 1));
		
		if ( param0.startsWith("$") )
		{
			// The variable name is written as $XX(key); the key expression ends at the last ')'
			int nameEnd = param0.length() - 1;
			while (nameEnd >= 0 && param0.charAt(nameEnd) != ')')
			{
				--nameEnd;
			}
			// A nameEnd of 3 or less means there is no ')' or the key between the parentheses is
			// empty.
			if (nameEnd <= 3)
			{
				kdMacros.KDLOGERROR("SteinsGate", "Error: Variable name is undefined.\n");
				return 0;
			}
			String temp = param0.substring(3, nameEnd);
			
			Object varKey = evaluate(temp);
			Object varValue = evaluate(param1);
			
			if (param0.startsWith("$W"))
			{
				if (m_database.setValueForVar(varKey, varValue))
				{
					if (isRequireKDProcess(0, varKey))
					{
						m_needAssignType = 0;
						m_needAssignKey = varKey;
						m_needAssignValue = varValue;
						return 1;
					}
				}
			} 
			else if (param0.startsWith("$T"))
			{
				m_threadVariables.set(GlobalMacro.ObjectToInt(varKey), varValue);
			} 
			else if (param0.startsWith("$F"))
			{
				boolean flag = (GlobalMacro.ObjectToInt(varValue) != 0) ? true
						: false;
				if (m_database.setFlag(varKey, flag))
				{
					if (isRequireKDProcess(1, varKey))
					{
						m_needAssignType = 1;
						m_needAssignKey = varKey;
						m_needAssignFlagValue = flag;
						return 1;
					}
				}
			}
		} 
		else
		{
			kdMacros.KDLOGERROR("SteinsGate", "Error: The 1'st item of #assign must be variable.\n");
		}

		return 0;
	}
	
	/**
	 * For $W values (type 0), while m_changedVarArray is non-null every key is queued there and
	 * false is returned, so the change is batched instead of flagged now. Only when it is null do
	 * the listed keys return true. Type 1 covers $F flags, and any other type returns false.
	 */
	private boolean isRequireKDProcess(int type, Object varKey)
	{
		boolean flag = false;

		if (0 == type)
		{
			int key = GlobalMacro.ObjectToInt(varKey);
			if ( m_pDisplay.m_changedVarArray != null )
			{
				m_pDisplay.m_changedVarArray.add(varKey);
			}
			else
			{
				switch (key)
				{
				case 430:
				case 1482:
				case 1483:
				case 1484:
				case 2305:
				case 2329:
				case 2330:
				case 2331:
				case 2336:
				case 2337:
				case 2338:
				case 2343:
				case 2344:
				case 2345:
				case 2354:
				case 2408:
				case 2414:
				case 2428:
				case 2434:
				case 2448:
				case 2454:
				case 2468:
				case 2474:
				case 2488:
				case 2494:
				case 2508:
				case 2514:
				case 2528:
				case 2534:
				case 2548:
				case 2554:
				case 2610:
				case 2611:
				case 2612:
				case 2613:
				case 2630:
				case 2631:
				case 2632:
				case 2633:
				case 2650:
				case 2651:
				case 2652:
				case 2653:
				case 2670:
				case 2671:
				case 2672:
				case 2673:
				case 2690:
				case 2691:
				case 2692:
				case 2693:
				case 2710:
				case 2711:
				case 2712:
				case 2713:
				case 2730:
				case 2731:
				case 2732:
				case 2733:
				case 2750:
				case 2751:
				case 2752:
				case 2753:
				case 2883:
				case 2884:
				case 3270:
				case 3271:
				case 3272:
				case 3273:
				case 3274:
				case 3302:
				case 3312:
				case 3313:
				case 3318:
				case 3334:
				case 3335:
				case 3336:
				case 3342:
				case 3351:
				case 3352:
				case 3353:
				case 3355:
					flag = true;
					break;
				default:
					break;
				}
			}
		}
		else if (1 == type)
		{
			int key = GlobalMacro.ObjectToInt(varKey);
			switch (key)
			{
			default:
				break;

	        case 1205:
	        	flag = true;
	        	break;
	        	
			case 2605:
				flag = true;
				break;

			case 2604:
			case 2616:
			case 2617:
				flag = true;
				break;

			case 2400:
				flag = true;
				break;

			case 2401:
				flag = true;
				break;

			case 2402:
				flag = true;
				break;

			case 2403:
				flag = true;
				break;

			case 2404:
				flag = true;
				break;

			case 2405:
				flag = true;
				break;

			case 2406:
				flag = true;
				break;

			case 2407:
				flag = true;
				break;

			case 2410:
				flag = true;
				break;

			case 2411:
				flag = true;
				break;

			case 2412:
				flag = true;
				break;

			case 2413:
				flag = true;
				break;

			case 2414:
				flag = true;
				break;

			case 2415:
				flag = true;
				break;

			case 2416:
				flag = true;
				break;

			case 2417:
				flag = true;
				break;

			case 2470:
				flag = true;
				break;

			case 2600:
				flag = true;
				break;

			case 2472:
				flag = true;
				break;

			case 2620:
				flag = true;
				break;

			case 2610:
			case 2611:
			case 2612:
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	public int assign1(Vector<Object> params)
	{
		String param0 = GlobalMacro.toStringAny(PARAM(params, 0));
		String param1 = GlobalMacro.toStringAny(PARAM(params, 1));
		String param2 = GlobalMacro.toStringAny(PARAM(params, 2));

		if (param0.startsWith("$"))
		{
			int nameEnd = param0.length() - 1;
			while ((nameEnd >= 0) && (param0.charAt(nameEnd) != ')'))
			{
				--nameEnd;
			}

			if (nameEnd <= 3)
			{
				kdMacros.KDLOGERROR("SteinsGate", "Error: Variable name is undefined.\n");
				return 0;
			}

			String temp = param0.substring(3, nameEnd);
			Object varKey = evaluate(temp);
			// Look up the value in the given table row
			int table = GlobalMacro.ObjectToInt(evaluate(param1));
			int index = GlobalMacro.ObjectToInt(evaluate(param2));
			Integer result;
			// Both evaluated indexes must lie within TB_TABLE1, or the lookup throws.
			result = GlobalMacro.TB_TABLE1[table][index];
			if (param0.startsWith("$W"))
			{
				if (m_database.setValueForVar(varKey, result))
				{
					if (isRequireKDProcess(0, varKey))
					{
						m_needAssignType = 0;
						m_needAssignKey = varKey;
						m_needAssignValue = result;
						return 1;
					}
				}
			}
			else if (param0.startsWith("$T"))
			{
				m_threadVariables.set(GlobalMacro.ObjectToInt(varKey), result);
			}
			else if (param0.startsWith("$F"))
			{
				boolean flag = GlobalMacro.ObjectToInt(result)!=0;
				if (m_database.setFlag(varKey, flag))
				{
					if (isRequireKDProcess(1, varKey))
					{
						m_needAssignType = 1;
						m_needAssignKey = varKey;
						m_needAssignFlagValue = flag;
						return 1;
					}
				}
			}
		}
		else
		{
			kdMacros.KDLOGERROR("SteinsGate", "Error: The 1'st item of #assign must be variable.\n");
		}
		
		return 0;
	}

	public int assign2( Vector<Object> params)
	{
		String param0 = GlobalMacro.toStringAny(PARAM(params, 0));
		// Only the third parameter is read; it indexes TB_TimeLeap directly.
		String param2 = GlobalMacro.toStringAny(PARAM(params, 2));

		if ( param0.startsWith("$") )
		{
			int len0 = param0.length();
			int i=len0-1;
			while (i>=0 && param0.charAt(i) != ')')
			{
				i--;
			}
			if ( i <= 3 )
			{
				kdMacros.KDLOGERROR("SteinsGate", "\tError: Variable name is undefined.\n");
				return 0;
			}
			String temp = param0.substring(3, i);
			Object varKey = evaluate(temp);
			int index = GlobalMacro.ObjectToInt(evaluate(param2));
			Integer result;
			result = GlobalMacro.TB_TimeLeap[index];
			if ( param0.startsWith("$W") )
			{
				if ( m_database.setValueForVar(varKey, result))
				{
					if ( isRequireKDProcess(0, varKey) )
					{
						m_needAssignType = 0;
						m_needAssignKey = varKey;
						m_needAssignValue = result;
						return 1;
					}
				}
				
			}
			else
			{
				if ( param0.startsWith("$T") )
				{
					m_threadVariables.set(GlobalMacro.ObjectToInt(varKey), result);
				}
				else if ( param0.startsWith("$F"))
				{
					boolean flag = (GlobalMacro.ObjectToInt(result) != 0);
					if ( m_database.setFlag(varKey, flag))
					{
						if ( isRequireKDProcess(1, varKey))
						{
							m_needAssignType = 1;
							m_needAssignKey = varKey;
							m_needAssignFlagValue = flag;
							return 1;
						}
					}
					
				}
			}
		}
		else
		{
			kdMacros.KDLOGERROR("SteinsGate","\tError: The 1'st item of #assign must be variable.\n");
		}
		return 0;
	}
	
	public int add(Vector<Object> params)
	{
		int returnValue = 0;
		String param0 = GlobalMacro.toStringAny(PARAM(params, 0));
		String param1 = GlobalMacro.toStringAny(PARAM(params, 1));
		
		if (param0.startsWith("$"))
		{
			int nameEnd = param0.length() - 1;
			while(nameEnd >= 0 && param0.charAt(nameEnd) != ')')
			{
				nameEnd--;
			}
			if ( nameEnd <= 3)
			{
				kdMacros.KDLOGERROR("SteinsGate", "Error: Variable name is undefined.\n");
				return returnValue;
			}
			
			String temp = param0.substring(3, nameEnd);
			Object varKey = evaluate(temp);
			// Evaluating the whole target reads the variable's current value, which the addend is
			// added to. $F targets are not handled here and return 0.
			Object varValue = evaluate(param0);
			Object addValue = evaluate(param1);
			Integer result = Integer.valueOf(GlobalMacro.ObjectToInt(varValue)).intValue() + GlobalMacro.ObjectToInt(addValue);
			
			if (param0.startsWith("$W"))
			{
				if (m_database.setValueForVar(varKey, result))
				{
					if (isRequireKDProcess(0, varKey))
					{
						m_needAssignType = 0;
						m_needAssignKey = varKey;
						m_needAssignValue = result;
						returnValue = 1;
					}
				}
			}
			else if (param0.startsWith("$T"))
			{
				
				// evaluate must yield an Integer key for this cast.
				m_threadVariables.set((Integer)varKey, result);
			}
		}
		else
		{
			kdMacros.KDLOGERROR("SteinsGate", "\tError: The 1'st item of #assign must be variable.\n");
		}
		return returnValue;
	}
	
	public int sub(Vector<Object> params)
	{
		int returnValue = 0;
		String param0 = GlobalMacro.toStringAny(PARAM(params, 0));
		String param1 = GlobalMacro.toStringAny(PARAM(params, 1));
		
		if (param0.startsWith("$"))
		{
			int nameEnd = param0.length() - 1;
			while(nameEnd >= 0 && param0.charAt(nameEnd) != ')')
			{
				nameEnd--;
			}
			if ( nameEnd <= 3)
			{
				kdMacros.KDLOGERROR("SteinsGate", "Error: Variable name is undefined.\n");
				return returnValue;
			}
			
			String temp = param0.substring(3, nameEnd);
			Object varKey = evaluate(temp);
			Object varValue = evaluate(param0);
			Object addValue = evaluate(param1);
			Integer result = GlobalMacro.ObjectToInt(varValue) - GlobalMacro.ObjectToInt(addValue);
			
			if (param0.startsWith("$W"))
			{
				if (m_database.setValueForVar(varKey, result))
				{
					if (isRequireKDProcess(0, varKey))
					{
						m_needAssignType = 0;
						m_needAssignKey = varKey;
						m_needAssignValue = result;
						returnValue = 1;
					}
				}
			}
			else if (param0.startsWith("$T"))
			{				
				m_threadVariables.set(GlobalMacro.ObjectToInt(varKey), result);
			}
		}
		else
		{
			kdMacros.KDLOGERROR("SteinsGate", "\tError: The 1'st item of #assign must be variable.\n");
		}
		return returnValue;
	}
	
	public int setFlag(Vector<Object> params)
	{
		int result = 1;
		Object flagKey;
		String flagName = GlobalMacro.toStringAny(PARAM(params, 0));
		// Names starting with "(" or "$" are expressions; anything else is looked up as a macro
		// name. Returns 0 whenever the flag did not change or needs no KD processing, in which
		// case the m_need* fields are left untouched.
		if ( flagName.startsWith("(") || flagName.startsWith("$"))
		{
			flagKey = evaluate(flagName);
		}
		else
		{
			flagKey = m_database.getMacroValue(flagName);
		}
		
		if ( m_database.setFlag(flagKey, true) && isRequireKDProcess(1, flagKey))
		{
			m_needAssignType = 1;
			m_needAssignKey = flagKey;
			m_needAssignFlagValue = true;
		}
		else
		{
			result = 0;
		}
		return result;		
	}

	public int resetFlag(Vector<Object> params)
	{
		int result = 1;
		Object flagKey;
		Object flagName = PARAM(params, 0);
		if (GlobalMacro.toStringAny(flagName).startsWith("(") || GlobalMacro.toStringAny(flagName).startsWith("$"))
		{
			flagKey = evaluate(GlobalMacro.toStringAny(flagName));
		}
		else
		{
			flagKey = m_database.getMacroValue(GlobalMacro.toStringAny(flagName));
		}
		if ( m_database.setFlag(flagKey, false) && isRequireKDProcess(1, flagKey ))
		{
			m_needAssignType = 1;
			m_needAssignKey = flagKey;
			m_needAssignFlagValue = false;
		}
		else
		{
			result = 0;
		}

		return result;		
	}

	public void call(Vector<Object> params)
	{
		String scriptName = GlobalMacro.toStringAny(PARAM(params, 0));
		String labelName = GlobalMacro.toStringAny(PARAM(params, 1));
		// The current parser state is pushed before the new script and label are loaded, so this
		// order must stay.
		m_pScriptParser.push();
		m_pScriptParser.loadScript(scriptName, labelName, null);
	}
	public void stop(Vector<Object> params)
	{
		// Only sets the flag; the command loop decides when to stop.
		breakFlag=true;
	}
	public void runscript(Vector<Object> params)
	{
		m_pDisplay.m_pEngine.runScript();
	}
}
