package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.os.Message;
import java.io.File;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor{

	/**
	 * One displayed message, which is also the entry type stored in the message history.
	 */
	public static class MESDATA
	{
		public String strVoc;
		public String strName;
		public String strMes;
		public int animateChara;
	};
	
	public GameDatabase               m_database;
	public GameView                   m_pDisplay;
	public ScriptParser               m_pScriptParser;
	
	public Vector<Object>m_arrHisMess;
	public MESDATA                    m_stMess = new MESDATA();
	public GlobalMacro.BGMDATA m_sndBGM             = new GlobalMacro.BGMDATA();
	public GlobalMacro.VOCDATA m_sndVOC             = new GlobalMacro.VOCDATA();
	public RepeatableVideoView        m_movPlayer;
	public int                        m_messageSpeed;
	
	public String                     m_strName;
	public boolean                    m_bPhoneAutoDisable;
	
	public int                        m_nTextX;
	public int                        m_nTextY;
	
	public Vector<Object>             m_threadVariables;
	
	public void mes2v(Vector<Object> params)
	{
		// Once the history reaches 102 entries, the oldest one is dropped before each add, so it
		// never grows past 102.
		if(m_arrHisMess.size() > 101)
		{
			m_arrHisMess.remove(0);
		}
		
		// drop the cached voice file of the previous message
		String strFileName = null;
		if(m_stMess != null) {
			strFileName = m_stMess.strVoc;
		}
		if(strFileName != null) {
			File f1 = new File(kdMacros.USER_PATH + "voices/" + strFileName + ".sdt");
			f1.delete();
		}
		
		m_stMess = new MESDATA();
		// Parameter 3 supplies both the speaker name and the message text. Parameter 1 is
		// evaluated to get animateChara.
		m_stMess.strVoc = GlobalMacro.toStringAny(PARAM(params, 0));
		m_stMess.strName = splitName(GlobalMacro.toStringAny(PARAM(params, 3)));
		m_stMess.strMes = splitMess(GlobalMacro.toStringAny(PARAM(params, 3)));
		m_stMess.animateChara = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 1))));
		m_strName = m_stMess.strName;
		
		m_arrHisMess.add(m_stMess);
		m_nTextX = 0;
		m_nTextY = 0;
		
		setGamePhase(7);
		m_pDisplay.makeTextPanel();
		
		playVOC(null);
		// If playVOC left the phase at 1013, the message is not displayed. The database is still
		// committed before the script stops.
		if(getGamePhase() == 1013)
		{
			m_database.commitDataBase();
			stopScript();
		}else
		{
			m_pDisplay.messageDisplay(m_messageSpeed);
			m_database.commitDataBase();
			
			// The flag is copied and then cleared, so it affects only this one message.
			m_bPhoneAutoDisable = getFlag(2623);
			setFlag(2623, false);
			
			if(isAuto())
			{
				// wait in 100 ms steps, based on text length or voice variable
				int count = 0;
				if(!isVocPlaying()) {
					count = m_stMess.strMes.length();
				}
				else {
					// Each count is a 100 ms step. For example, a variable 2178 value of 2 gives
					// about 30 steps, or 3 seconds. Text length gives one step per character, so
					// 40 characters wait 4 seconds.
					count = (int) ((GlobalMacro.ObjectToInt(getValueForVariable(2178))+1.0f)/0.1f);
				}
	
				while(count > 0 && !isSkipping())
				{
					try {
						// An interrupt only logs and the countdown continues. Only skipping ends
						// the wait early.
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					count--;
				}
			}
		}
		
	}

    public void mes(Vector<Object> params)
    {
		int count;
		if(m_arrHisMess.size() > 101)
		{
			m_arrHisMess.remove(0);
		}
		
		String strFileName = null;
		if(m_stMess != null) {
			strFileName = m_stMess.strVoc;
		}
		if(strFileName != null) {
			File f = new File(kdMacros.USER_PATH + "voices/" + strFileName + ".sdt");
			f.delete();
		}
		
		m_stMess = new MESDATA();
		m_stMess.strName = splitName(GlobalMacro.toStringAny(PARAM(params, 0)));
		// When no name is split off, the whole parameter becomes the message text.
		if(m_stMess.strName.equals("")) {
			m_stMess.strMes = GlobalMacro.toStringAny(PARAM(params, 0));
		}
		else {
			m_stMess.strMes = splitMess(GlobalMacro.toStringAny(PARAM(params, 0)));
		}
		
		m_arrHisMess.add(m_stMess);
		m_strName = m_stMess.strName;
		
		m_nTextX = 0;
		m_nTextY = 0;
	
		setGamePhase(7);
		m_pDisplay.makeTextPanel();
		playVOC(null);
		m_pDisplay.messageDisplay(m_messageSpeed);
		m_database.commitDataBase();
		
		m_bPhoneAutoDisable = getFlag(2623);
		setFlag(2623, false);
		
		if(isAuto()){			
			count = m_stMess.strMes.length();
			while(count > 0 && !isSkipping())
			{
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}
		}
    }

	public void initBG(Vector<Object> params) {
		int bgNumber = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		m_pDisplay.initBG(bgNumber);
	}
	public void loadBG(Vector<Object> params) {
		// The script numbers layers from 1, and the display numbers them from 0.
		int nLayer = GlobalMacro.ObjectToInt(PARAM(params, 0))-1;
		String bgName = GlobalMacro.toStringAny(PARAM(params, 1));
		// A "$W" prefix is evaluated as an expression to get the file name.
		if(bgName.startsWith("$W")) {
			m_pDisplay.loadBG(nLayer, GlobalMacro.toStringAny(evaluate(bgName)));
		}
		else {
			m_pDisplay.loadBG(nLayer, GlobalMacro.toStringAny(PARAM(params, 1)));
		}
	}
	public void setEVFlag(Vector<Object> params) {
		int nEvFlag = GlobalMacro.ObjectToInt(PARAM(params, 0));
		m_database.setEvFlag(nEvFlag);
		// Each call submits only the highest threshold reached. Lower achievements are not
		// submitted again here.
		if(m_database.getEVReleasePercent()>=100.0f) {
			submitAchievement(22);
		}
		else if(m_database.getEVReleasePercent()>=75.0f) {
			submitAchievement(21);
		}
		else if(m_database.getEVReleasePercent()>=50.0f) {
			submitAchievement(20);
		}
		else if(m_database.getEVReleasePercent()>=25.0f) {
			submitAchievement(19);
		}
	}
	public void checkCG(Vector<Object> params) {
		String label = GlobalMacro.toStringAny(PARAM(params, 0));
		// The jump happens only when exactly 104 have been released.
		if(m_database.getEVReleaseCount()==104) {
			m_pScriptParser.gotoLabel(label);
		}
	}
	public void swapBG(Vector<Object> params) {
		int bg1 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))))-1;
		int bg2 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 1))))-1;
		m_pDisplay.swapBG(bg1, bg2);
	}
	public void copyBG(Vector<Object> params) {
		int bg1 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))))-1;
		int bg2 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 1))))-1;
		m_pDisplay.copyBG(bg1, bg2);
	}
	public void CaptureSC(Vector<Object> params) {
		
		int nCID = GlobalMacro.ObjectToInt(PARAM(params, 0))-1;
		m_pDisplay.printScreen("SCREEN", m_pDisplay.getScreenImage(35).getBitmap());
		m_pDisplay.loadBG(nCID, "SCREEN");
	}
	public void setDic(Vector<Object> params) {
		int nFlag = GlobalMacro.ObjectToInt(PARAM(params, 0));
		boolean flag = GlobalMacro.ObjectToBoolean(m_database.getTipsData(nFlag, "Check"));
		// The new-tips mark appears only if the Check value was false before setTipsFlag runs.
		if(!flag) {
			m_pDisplay.displayNewTipsMark(GlobalMacro.toStringAny(m_database.getTipsData(nFlag, "Name")));
		}
		m_database.setTipsFlag(nFlag);
	}
	public void initCHA(Vector<Object> params) {
		int chaNum = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		m_pDisplay.initCHA(chaNum);
	}
	public void loadCHA(Vector<Object> params) {
		m_pDisplay.loadCHA(GlobalMacro.ObjectToInt(PARAM(params, 0))-1, GlobalMacro.toStringAny(PARAM(params, 1)));
	}
	public void CHAPRI(Vector<Object> params) {
		m_pDisplay.setCHAPri(GlobalMacro.ObjectToInt(PARAM(params, 0))-1, GlobalMacro.ObjectToInt(PARAM(params, 1)));
	}
	public void copyCHAPri(Vector<Object> params) {
	}
	public void copyCHA(Vector<Object> params) {
		int cha1 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))))-1;
		int cha2 = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 1))))-1;
		m_pDisplay.copyCHA(cha1, cha2);
	}
	public void CharaFadeSub(Vector<Object> params) {
		m_pDisplay.charaFadeSub();
	}
	public void QUA_WIN(Vector<Object> params) {
		m_pDisplay.quakeTextPanel(true);
	}
	public void QuaBgAll(Vector<Object> parms) {
	    m_pDisplay.shakeBGAll();
	}
	public void QuaChaAll(Vector<Object> parms) {
	    m_pDisplay.shakeCHAAll();
	}
	public void QuaALL(Vector<Object> params) {
	    m_pDisplay.shakeAll(30.0f);
		
	}
		
	public void QuaAllRepeat(Vector<Object> params) {
		// practically endless quake until stopQua
		m_pDisplay.shakeAll(2.1474836E9f);
		
		
		// Flag 3101 is set here and cleared in stopQua.
		setOnlyFlag(3101, true);
		m_pDisplay.m_pEngine.m_bAnimating = false;
		
	}
	public void stopQua(Vector<Object> params) {
		m_pDisplay.stopQuake();
		
		setOnlyFlag(3101, false);
		m_pDisplay.m_pEngine.m_bAnimating = false;
        
	}
	public void QuaBG(Vector<Object> params) {
		int i = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))))-1;
		m_pDisplay.shakeBG(i);
	}
	public void QuaCHA(Vector<Object> params) {
		m_pDisplay.shakeCHA(GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))))-1);
	}
	public void SET_POST_SCREEN(Vector<Object> params) {
		
		// low 8 bits select background layers, next 8 bits character layers
		int lr_post_screen = SV(52);
		for (int iBG = 0; iBG < 8; iBG++) {
			if ((1 << iBG & lr_post_screen) != 0) {
				setOnlyVarValue(2408 + iBG * 20, 21);
				
				setFlag(2400 + iBG, true);
				// Only the lowest marked background is used. Every marked character is used.
				break;
			}
		}

		for (int iCHA = 0; iCHA < 8; iCHA++) {
			if ((256 << iCHA & lr_post_screen) != 0) {
			    int n1 = iCHA * 20 + 2610;
			    // This raises the priority by 21. POSTWORK_SCREEN subtracts the same 21.
			    setOnlyVarValue(n1, SV(n1) + 21);
	            
				setFlag(2410 + iCHA, true);
			}
		}
	}
	public void REC_PRESENT_SCREEN(Vector<Object> params) {
		
		int nPreScreen = 0;
		// This builds the same mask layout from flags 2400..2407 (bits 0..7) and 2410..2417 (bits
		// 8..15). For example, flags 2401 and 2412 give 0x402.
		for(int index=0;index<=7;index++){
			if(getFlag(index+2400))
				nPreScreen |= 1<<index;
			if(getFlag(index+2410))
				nPreScreen |= 0x100<<index;
		}
		setValueForVarWithIndex(50,nPreScreen);
	}
	public void POSTWORK_SCREEN(Vector<Object> params) {

		int dupeBuf = SV(53);
		setValueForVarWithIndex(3271, 0);
		setFlag(2400+dupeBuf,false);
		m_pDisplay.initBG(dupeBuf);
		int lr_pre_screen = SV(50);
		int 	preBGPRI = 1;
		int ipre = 0;
		// When several background bits are set, ipre and preBGPRI come from the highest one.
		for(int index=0;index<=7;index++){
			if((1<<index&lr_pre_screen)!=0){
				setFlag(2400+index,false);
				preBGPRI = SV(2408+index*20);
				ipre = index;
			}
			if((0x100<<index&lr_pre_screen)!=0) {
				setFlag(2410+index,false);
			}
		}
		int lr_post_screen = SV(52);
		
		// first background layer marked in the post screen mask
		int ipost = 0;
		for( ipost = 0; ipost < 8 && ((1<<ipost&lr_post_screen)==0);ipost++);
		
		m_pDisplay.swapBG(ipre, ipost);
		setOnlyVarValue(2408+ipre*20, preBGPRI);
		setFlag(2400+ipre,true);
		setFlag(2400+ipost,false);
		for(int iCHA=0;iCHA<=7;iCHA++){
			if((0x100<<iCHA&lr_post_screen)!=0){
				int nPri = SV(2610+iCHA*20);
				// This reverses the +21 added in SET_POST_SCREEN.
				setValueForVarWithIndex(2610+iCHA*20, nPri-21);
				
				m_pDisplay.swapCHA(iCHA-4, iCHA);
				int work17 = (iCHA-4)*20+2600;
				int work18 = iCHA*20+2600;
				// Fields 0, 1, 4, 5 and 6 are copied to the slot four below. Field 10 is exchanged
				// between the two slots, and fields 11..13 of the source slot are reset.
				setOnlyVarValue(work17 + 0,SV(work18 + 0));	
				setOnlyVarValue(work17 + 1,SV(work18 + 1));	
				setOnlyVarValue(work17 + 5,SV(work18 + 5));	
				setOnlyVarValue(work17 + 6,SV(work18 + 6));	
				setOnlyVarValue(work17 + 4,SV(work18 + 4));	
				int temp = SV(work17 + 10);
				setOnlyVarValue(work17 + 10,SV(work18 + 10));	
				setOnlyVarValue(work18 + 10,temp);	
				setOnlyVarValue(work18 + 11,0);	
				setOnlyVarValue(work18 + 12,1);	
				setOnlyVarValue(work18 + 13,0);	
				
				setOnlyVarValue(iCHA*10+1300,0);
				setOnlyVarValue(iCHA*10+1301,0);
				setOnlyVarValue(iCHA+2870,65535);
			}
		}

	}
	public void SyncBNO(Vector<Object> params) {
		// Variables 400..412 are cleared first because the loop below only ORs in bits.
		for(int i=0;i<13;i++)
			setValueForVarWithIndex(400+i,0);
		for(int i=0;i<8;i++)
		{
			int work18 = i*20+2618;
			String chatemp = GlobalMacro.toStringAny(getValueForVariable(work18));
			
			if(chatemp.equals("NONE"))
				continue;
			// map the character image prefix to its bit mask variable
			int index = -1;
			if(chatemp.startsWith("CRS_")) index = 0;
			else if(chatemp.startsWith("DAR_")) index = 7;
			else if(chatemp.startsWith("FEI_")) index = 5;
			else if(chatemp.startsWith("MAY_")) index = 1;
			else if(chatemp.startsWith("MOE_")) index = 2;
			else if(chatemp.startsWith("NAE_")) index = 9;
			else if(chatemp.startsWith("NAK_")) index = 10;
			else if(chatemp.startsWith("RUK_")) index = 3;
			else if(chatemp.startsWith("SUZ_")) index = 4;
			else if(chatemp.startsWith("TEN_")) index = 8;
			
			if(index != -1)
			{
				int temp = GlobalMacro.ObjectToInt(getValueForVariable(index+400));
				// Bit i marks character slot i. For example, a "MAY_" image in slot 2 sets bit
				// value 4 in variable 401. Prefixes not listed, and indices 6, 11 and 12, are
				// never set here.
				setValueForVarWithIndex(index+400,temp|(1<<i));
			}
		}
	
	}
	public void SEWaitHalf(Vector<Object> params) {
	    
	    if(m_pDisplay.m_pEngine.isSkipping())return;
	}
	public void SEWait(Vector<Object> params) {
	    
	    if(m_pDisplay.m_pEngine.isSkipping())return;
	}
	public void getSystemStatus(Vector<Object> params) {
		try {
			int nResult = 0;
			int nStatus = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params,0))));
			// Codes 1 and 2 report 1 when that player is absent or not playing. Code 5 reports
			// skipping, and any other code reports 0.
			switch(nStatus) {
				case 1:
					if(m_sndVOC.pPlayer == null) {
						nResult = GlobalMacro.boolToInt(true);
					}
					else {
						nResult = GlobalMacro.boolToInt(!m_sndVOC.pPlayer.isPlaying());
					}
					break;
				case 2:
					if(m_sndBGM.pPlayer == null) {
						nResult = GlobalMacro.boolToInt(true);
					}
					else {
						nResult = GlobalMacro.boolToInt(!m_sndBGM.pPlayer.isPlaying());
					}
					break;
				case 5:
					nResult = GlobalMacro.boolToInt(m_pDisplay.m_pEngine.isSkipping());
					break;
				default:
					break;
			}
			// Any exception, including a thread variable list with fewer than eight entries,
			// leaves slot 7 unchanged.
			m_threadVariables.set(7, nResult);
		} catch(Exception e) {}
	}
	public void PlayMovie(Vector<Object> params) {
		String movieName = GlobalMacro.toStringAny(PARAM(params, 0));
		// The read mode mark is cleared unless the movie name starts with "TL".
		if(!movieName.startsWith("TL")) {
			m_pDisplay.setReadModeMark(0);
		}
		
		setGamePhase(16);
		
		playMovie(movieName, true,41, 0);
	}

	public void PlayEndMovie(Vector<Object> params) {
		
		String[] endMovieNames = new String[]
									           {"ending_c","imv041","imv042","ending_m","ending_r","ending_s","ending_f"};
		m_pDisplay.setReadModeMark(0);
		int endMovieNum = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params, 0))));
		// The evaluated index must be 0..6, or the array lookup throws before the movie starts.
		String endmovie = endMovieNames[endMovieNum];
		int nPri = GlobalMacro.ObjectToInt(getValueForVariable(2882));
		setGamePhase(28);
		playMovie(endmovie ,true, nPri,0);
		if (endMovieNum == 0 || endMovieNum == 3 || endMovieNum == 4 || endMovieNum == 5 || endMovieNum == 6)
		{
			m_database.setBGMFlag("bgm52st");
		}
		else if(endMovieNum == 1)
		{
			m_database.setBGMFlag("bgm36nl");
		}
		else if(endMovieNum == 2)
		{
			m_database.setBGMFlag("bgm51st");
		}

	}
	
	public void PlayMovieMemoryExLoopNoAudio(Vector<Object> params) {
		// Fewer than two parameters do nothing. Only mode 2 plays a movie.
		if(params==null || params.size()< 2) return;
		String movieName = GlobalMacro.toStringAny(PARAM(params, 0));
		
		int mode = GlobalMacro.ObjectToInt(PARAM(params, 1));
		switch(mode) {
		case 2:
			setVarForKey(507, params);
			setGamePhase(12);
			playMovie(movieName,false,GlobalMacro.ObjectToInt(getValueForVariable(2882)),1);
			break;
		default:
		}
	}
	
	public void PlayMovieLoopNoBGM(Vector<Object> params) {
		String movieName = GlobalMacro.toStringAny(PARAM(params, 0));
	    setGamePhase(26);
	    int PRI = GlobalMacro.ObjectToInt(getValueForVariable(2882));
		playMovie(movieName, true, PRI, 1);    
	}
	
	public void endMovie(Vector<Object> param) {
		// the handler finishes the movie
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}
	
	public void PlayMovieWait(Vector<Object> params) {
		// The script is stopped only while a player exists. With no player it continues at once.
		if (m_movPlayer != null) {
			stopScript();
		}
	}
	
	public void initSound(Vector<Object> params) {
		// This removes type 1 channels 0..2 and type 2 channel 0, the same pair that initVoice
		// removes.
		removeSound(1,0);
		removeSound(1,1);
		removeSound(1,2);
		removeSound(2,0);
	}
	
	public void initVoice(Vector<Object> params) {
		removeSound(2,0);
	}
	
	public void initSE(Vector<Object> params) {
		removeSound(1,GlobalMacro.ObjectToInt(PARAM(params, 0)));
	}
	
	public void playBGM(Vector<Object> params) {
	
		// With no parameters, the BGM is played with a null name and key 500 is reset to an empty
		// list.
		if(params.size() == 0) {
			
			playBGM(null,100);
			setVarForKey(500,new Vector<Object>());
		}
		else {
		
			String bgmFileName = GlobalMacro.toStringAny(PARAM(params, 0));
			if(bgmFileName.startsWith("$W")) {
				bgmFileName = GlobalMacro.toStringAny(evaluate(bgmFileName));
				// An empty evaluated name returns early, so neither the BGM nor key 500 changes.
				if(bgmFileName.length() == 0) return;
			}

			playBGM(bgmFileName,100);
			setVarForKey(500, params);
			
		}
		
	}
	
	public void getBGMPos(Vector<Object> params){		
		// pPlayer must not be null here.
		setOnlyVarValue(2179,m_sndBGM.pPlayer.getCurrentPosition());
	}
	
	public void getVoicePos(Vector<Object> params) {
	
		setOnlyVarValue(2172,m_sndVOC.pPlayer.getCurrentPosition());
	
	}
	
	public void stopBGM(Vector<Object> params) {
		// While skipping, there is no fade, but the sound is still removed below.
		if(m_pDisplay.m_pEngine.isSkipping()) {
		}
		else if(m_sndBGM.pPlayer != null) {
			// fade out in ten steps
			float fadeTime = GlobalMacro.ObjectToFloat(getValueForVariable(1083));
			float volumeValue = m_sndBGM.nChannelVol;
			float interval = volumeValue/10;
			float curvol = volumeValue;
			if(fadeTime !=0) {
				for(int i = 0;i<10;i++) {
						long l;
						curvol = curvol-interval;
						synchronized(this)
						{
						m_sndBGM.pPlayer.setVolume(curvol, curvol);
						// Each of the ten steps sleeps fadeTime/60*100 ms. For example, a fadeTime
						// of 30 gives 50 ms per step, or 500 ms in total.
						l = (long) ((fadeTime/60.0f)*100);
						}
						try {
							Thread.sleep(l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						kdMacros.KDLOGERROR("SteinsGate", "stopBGM");

				}
			}
			m_sndBGM.pPlayer.setVolume(0, 0);
		}
		removeSound(0,0);
		// This is reset so that the next stopBGM cuts without fading unless variable 1083 is set
		// again.
		setOnlyVarValue(1083, 0);

	}
	
	public void playRing(Vector<Object> params) {
		
		if(params.size() != 0) {
			// With one parameter, the ring loops on channel 2 after stopSound(0,0). With two
			// parameters, the sound plays once on the given channel without stopping anything. An
			// empty name leaves key 504 unchanged.
			if(params.size() == 1) {
				String ring = GlobalMacro.toStringAny(evaluate(GlobalMacro.toStringAny(PARAM(params,0))));
				if(ring.length() != 0) {
					stopSound(0,0);
					playEFF(ring, 100, 2, true);
					setVarForKey(504, params);
				}
			}
			else {
				int channel = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny(PARAM(params,0))));
				String seMusic = GlobalMacro.toStringAny(evaluate(GlobalMacro.toStringAny(PARAM(params,1))));
				if(seMusic.length() != 0) {
					playEFF(seMusic, 100 , channel, false);
					setVarForKey(504, params);
				}
			}
		}
		
	}
}
