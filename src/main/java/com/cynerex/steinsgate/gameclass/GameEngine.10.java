package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.util.Log;

import com.zalrinia.steinsgate.SteinsGateMain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

@SuppressLint("ParserError")
public class GameEngine
	implements KDDirector.EngineProcessor
{
	public GameView m_pDisplay;
	public SteinsGateMain m_pGameMain = null;
	public GameDatabase m_database;
	public Vector<Object> m_threadVariables;

	public GameEngine m_pSubThreadEngine;

	public ScriptParser m_pScriptParser;
	public Vector<String> macrosysScript = null;
	public Vector<String> macrosys2Script = null;
	public HashMap<String, Object> macrosysLabelTable = null;

	public void CreateThread(Vector<Object> pString) {
		String label = "THIS";
		String strScript =  GlobalMacro.toStringAny( PARAM(pString, 2));
		kdMacros.KDLOGERROR("SteinsGate","CreateThread");
		if (m_pSubThreadEngine != null) {
			m_pSubThreadEngine.stopScript();
		}
		m_pSubThreadEngine = new GameEngine(m_pGameMain);
		m_pSubThreadEngine.m_pDisplay = m_pDisplay;
		m_pSubThreadEngine.m_database = m_database;
		m_pSubThreadEngine.macrosysScript = macrosysScript;
		m_pSubThreadEngine.macrosys2Script = macrosys2Script;
		m_pSubThreadEngine.macrosysLabelTable = macrosysLabelTable;
		m_pSubThreadEngine.m_threadVariables = new Stack<Object>();
		Integer tmp = new Integer(0);
		for (int i = 0; i < 100; i ++) {
			m_pSubThreadEngine.m_threadVariables.add(tmp);
		}
		m_pSubThreadEngine.m_pScriptParser = new ScriptParser(m_pSubThreadEngine);
		// "[script]label" runs a label of another script; otherwise the current script is shared
		if (strScript.startsWith("[")) {
			int pos = strScript.indexOf("]");
			label = strScript.substring(1, pos - 1);
			strScript = strScript.substring(pos + 1);
			
		} else {
			
			m_pSubThreadEngine.m_pScriptParser.m_arrCommands =  m_pScriptParser.m_arrCommands;
			m_pSubThreadEngine.m_pScriptParser.m_strCurrentScriptName =  m_pScriptParser.m_strCurrentScriptName;
		}
		m_pSubThreadEngine.m_pScriptParser.loadScript(label, strScript, null);


		KDDirector.sharedDirector().setSubGameEngine(m_pSubThreadEngine);
		m_pSubThreadEngine.runScript();
	}

	public void end(Vector<Object> pString) {
		HashMap<String, Object> result = m_pScriptParser.pop();
		if (result == null) {
			stopScript();
		} else {
			String strScriptName = GlobalMacro.toStringAny(result.get("SciptName"));
			Object objLine = result.get("lineNumber");
			Vector<String> script = (Vector<String>)result.get("ScriptContent");
			m_pScriptParser.loadScript(strScriptName, GlobalMacro.ObjectToInt(objLine), script);
		}
		
	} 

	public void jump(Vector<Object> pString) { 
		String label = GlobalMacro.toStringAny( PARAM(pString, 0));
		m_pScriptParser.loadScript("THIS", label, null);
	}

	public void flagOffJump(Vector<Object> pString) { 
		String value = GlobalMacro.toStringAny( PARAM(pString, 0));
		Object obj = evaluate(value);
		if (obj != null) {
			if (m_database.getFlagWithKey(GlobalMacro.ObjectToInt(obj)) == false) {
				m_pScriptParser.gotoLabel(GlobalMacro.toStringAny( PARAM(pString, 1)));
			}
		}
	}

	public void flagOnJump(Vector<Object> pString) { 
		String value = GlobalMacro.toStringAny( PARAM(pString, 0));
		Object obj = evaluate(value);
		if (obj != null) {
			if (m_database.getFlagWithKey(GlobalMacro.ObjectToInt(obj)) == true) {
				m_pScriptParser.gotoLabel(GlobalMacro.toStringAny( PARAM(pString, 1)));
			}
		}
	}
	
	public void KeyOnJump2(Vector<Object> pString) { 
		String TEXT = GlobalMacro.toStringAny( PARAM(pString, 2));
		if (m_pDisplay.m_iTouchCount > 0) {
			m_pScriptParser.gotoLabel( TEXT);
			}
	}

	public void flagOnWait(Vector<Object> pString) { 
		String value = GlobalMacro.toStringAny( PARAM(pString, 0));
		Object obj = evaluate(value);
		if (obj != null) {
			// flag 451 is only waited on while a sub-thread exists
			if (GlobalMacro.ObjectToInt(obj)==451  && m_pSubThreadEngine==null )
				return ;
			
			while ((m_database.getFlagWithKey(GlobalMacro.ObjectToInt(obj)) == true)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			kdMacros.KDLOGERROR("SteinsGate","flagOnWait");
		}
	}

	public void If(Vector<Object> pString) { 
		String exp = GlobalMacro.toStringAny( PARAM(pString, 0));
		String label = GlobalMacro.toStringAny( PARAM(pString, 1));
		boolean bNeedJump = GlobalMacro.ObjectToBoolean(evaluate(exp));
		if (bNeedJump) {
			m_pScriptParser.gotoLabel(label);
		}
	}

	public void CalcMove(Vector<Object> pString)
	{
        String value = GlobalMacro.toStringAny( PARAM(pString, 0));
    	Object obj = m_database.getMacroValue(value);	
    	float m  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
    	float f = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 2))));
    	float mf  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 3))));

    	int len= (int) (m * f / mf);
    	
    	Integer tmp = new Integer(len);
    	Log.i("fadetime", "calcmove mflm=" +  mf );
		setVarForKey(obj, tmp);
	}

	public void CalcAccel(Vector<Object> pString)
	{
        String value = GlobalMacro.toStringAny( PARAM(pString, 0));
    	Object obj = m_database.getMacroValue(value);	
    	float mo  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
    	float f = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 2))));
    	float mf  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 3))));
    	int len = (int) (2.0F * mo * f / mf - mo * f * f / mf / mf);
    	Integer tmp = new Integer(len);
		setVarForKey(obj, tmp);
    	Log.i("fadetime", "CalcAccel m=" +  mf );
	}


	public void SetPlayMode(Vector<Object> pString)
	{
        int mode  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
        switch (mode) {
        case 0:
        	m_pDisplay.setReadModeMark(0);
            break;
        case 1:
        	m_pDisplay.setReadModeMark(2);
            break;
        case 2:
        	m_pDisplay.setReadModeMark(3);
            break;
        case 3:
        	m_pDisplay.setReadModeMark(1);
            break;
        case 4:
        	m_pDisplay.setReadModeMark(2);
            break;
        }
	}
	
	
	public void WD_DRIFT(Vector<Object> pString)
	{
		int movienum  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int index = 0;
		String szMovieFile = null;
		switch (movienum) {
		case 4:
			index =870 ;
			szMovieFile = "imv002";
			break;
		case 8:
			index = 872;
			szMovieFile = "imv006";
			break;
		case 9:
			index = 873;
			szMovieFile = "imv007";
			break;
		case 10:
			index = 874;
			szMovieFile = "imv008";
			break;
		case 11:
			index = 875;
			szMovieFile = "imv009";
			break;
		case 12:
			index = 876;
			szMovieFile = "imv010";
			break;
		case 13:
			index = 877;
			szMovieFile = "imv018";
			break;
		case 14:
			index = 878;
			szMovieFile = "imv023";
			break;
		case 15:
			index = 879;
			szMovieFile = "imv027";
			break;
		case 16:
			index = 880;
			szMovieFile = "imv034";
			break;
		case 17:
			index = 0;
			szMovieFile = "imv034b";
			break; 
		case 18:
			index = 881;
			szMovieFile = "imv036";
			break;
		case 19:
			index = 882;
			szMovieFile = "imv037";
			break;
		case 21:
			index = 883;
			szMovieFile = "imv039";
			break;
		}

		if (GlobalMacro.intToBoolean(index)) {
			 m_threadVariables.set(47,index);
		}

		if (szMovieFile != null) {
			setGamePhase(27);
			playMovie(szMovieFile,false,38,0);
		}
	}

	public void FadeInSub(Vector<Object> pString){
		int fadeTime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_pDisplay.FadeInSub(fadeTime);
	}
	
	public void FadeOutSub(Vector<Object> pString){
		int fadeTime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int color = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_pDisplay.FadeOutSub(fadeTime, color);
	}
	
	public void BgFadeInSub(Vector<Object> pString){
		int bg_num  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int fadetime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_pDisplay.BGFadeSub(1, bg_num, fadetime);
	}

	public void BgFadeOutSub(Vector<Object> pString){
		int bg_num  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int fadeTime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_pDisplay.BGFadeSub(0, bg_num, fadeTime);	
	}
	
	public void ChaFadeInSub(Vector<Object> pString){
		int cha_num  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int fadeTime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_pDisplay.CHAFadeSub(1, cha_num, fadeTime);
	}

	public void CHAFadeOutSub(Vector<Object> pString){
		int cha_num  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int fadeTime  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));  
		m_pDisplay.CHAFadeSub(0, cha_num, fadeTime);
	}

	public void LoadMovie(Vector<Object> pString){
		m_pDisplay.loadEffectMovie(GlobalMacro.toStringAny( PARAM(pString, 0)));
	}

	// mail flag bits: 1 received, 2 trigger, 4 viewed, 8 reply, 0x10 reply sent
	public void setFlag_MailRecive(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] |= 1;
		m_database.setUnreadMail(this, index);
	}
	public void resetFlag_MailRecive(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] &=  ~1;
			m_database.setUnreadMail(this, index);
	}
	public void setFlag_MailTrigger(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] |= 2;
	}

	public void resetFlag_MailTrigger(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] &=  ~2;
	}

	public void setFlag_MailView(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] |= 4;
		m_database.setUnreadMail(this, index);
	}

	public void resetFlag_MailView(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0)))); 
		m_database.mailFlag[index] &=  ~4;
		m_database.setUnreadMail(this, index);
	}

	public void setFlag_MailReplySend(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0)))); 
		m_database.mailFlag[index] |= 0x10;
	}

	public void resetFlag_MailReplySend(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0)))); 
		m_database.mailFlag[index] &=  ~0x10;
	}

	public void setFlag_MailReply(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0)))); 
		m_database.mailFlag[index] |= 8;
	}
	public void resetFlag_MailReply(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.mailFlag[index] &=  ~8;
	}

	public void flagOnJump_MailRecive(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		if ( (m_database.mailFlag[index] & 1) != 0x00) {
			m_pScriptParser.gotoLabel(GlobalMacro.toStringAny(PARAM(pString, 1)));
		}
	}

	public void flagOnJump_MailView(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		if ( (m_database.mailFlag[index] & 4) != 0x00) {
			m_pScriptParser.gotoLabel(GlobalMacro.toStringAny(PARAM(pString, 1)));
		}
	}

	public void flagOnJump_MailReplySend(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		if ( (m_database.mailFlag[index] & 0x10) != 0x00) {
			m_pScriptParser.gotoLabel(GlobalMacro.toStringAny(PARAM(pString, 1)));
		}

		
	}

	public void flagOffJump_MailView(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		if ( (m_database.mailFlag[index] & 4) == 0x00) {
			m_pScriptParser.gotoLabel(GlobalMacro.toStringAny(PARAM(pString, 1)));
		}
	}
	public void flagOffJump_MailReply(Vector<Object> pString) { 
		int index = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		if ( (m_database.mailFlag[index] & 8) == 0x00) {
			m_pScriptParser.gotoLabel( GlobalMacro.toStringAny(PARAM(pString, 1)));
		}
	}

	public void Check_UnRead_Mail(Vector<Object> p) { 
		for (int i = 0; i < 646; i ++) {
			if (((m_database.mailFlag[i] &  1) != 0) && ((m_database.mailFlag[i] &  4) == 0)) {
				int var = 604;
				getFlag(var);
				setFlag(var, true) ;
			}
		}
	}

	public void DELETE_ALL_RM(Vector<Object> p) { 
		for(int i = 297; i <= 645; i ++) {
			m_database.mailFlag[i]  &= ~1;
		}
		m_database.setUnreadAllMail(this);
	}

	public void resetFlag_MailRecive_All(Vector<Object> p) { 
		for(int i = 0; i <= 645; i ++) {
			m_database.mailFlag[i]  &= ~1;
		}
		m_database.setUnreadAllMail(this);
	}

	public void resetFlag_MailTrigger_All(Vector<Object> p) { 
		for(int i = 0; i <= 645; i ++) {
			m_database.mailFlag[i]  &= ~2;
		}
	}

	public void AddressBookResetAll(Vector<Object> p) { 
		for (int i = 0; i < 13; i ++) {
			m_database.addressBook[i] = false ;
		}
	}

	public void AddressBookSet(Vector<Object> pString) { 
		int PhID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.addressBook[PhID] = true ;		
	}
	
	public void AddressBookReset(Vector<Object> pString) { 
		int PhID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		m_database.addressBook[PhID] = false;	
	}

	public void PhoneGetAdrMenuInfo(Vector<Object> p)
	{
		m_pDisplay.phoneGetAdrMenuInfo();
	}
	
	public void swapCHA(Vector<Object> pString) { 
		int from= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int to= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_pDisplay.swapCHA(from,to);
	}
	

	public void PhoneGetMailInfo(Vector<Object> p)
	{
		if (p.size() != 0) {
			m_pDisplay.phoneGetMailInfo(true);
		} else {
			m_pDisplay.phoneGetMailInfo(false);
		}
	} 

	public void PhoneSDreset(Vector<Object> p)
	{
		m_pDisplay.phoneSDreset();
	}

	public void PhoneInit(Vector<Object> p)
	{
		m_pDisplay.phoneInit();
	}
	
	public void phoneMailClear(Vector<Object> p) { 
		int from= 0;
		int to= 645;
		for(int i = from; i <= to; i ++) {
			m_database.mailFlag[i] = 0;
		}
    	m_database.m_unReadMail.clear();
	}
	
	public void PhoneSetMailViewInfo(Vector<Object> p)
	{
		m_pDisplay.phoneSetMailViewInfo();
	}

	public void PhoneSetMailViewInfo2(Vector<Object> p)
	{
		m_pDisplay.phoneSetMailViewInfo2();
	}

	public void phone_load(Vector<Object> p)
	{
	}

	public void PhoneNumInput(Vector<Object> p)
	{
		m_pDisplay.phoneInput();
		stopScript();
	}

	public void RandomMail_Active(Vector<Object> pString)
	{
		int rmID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 0))));
		int mailNum  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
		m_database.mailFlag[mailNum] |= 1;
		m_database.mailFlag[mailNum] |= 8;
		m_database.setUnreadMail(this, mailNum);
		m_database.randomMailActive = true;
		m_database.randomMailAccount = rmID;
	}

	public void RandomMail_End(Vector<Object> pString)
	{
		int rmID = m_database.randomMailAccount;
		int mailNum  = GlobalMacro.ObjectToInt(getValueForVariable(3310));
		if (((m_database.mailFlag[mailNum] & 0x10) == 0) && (rmID!= 999)) {
			setValueForVarWithIndex(rmID + 3325, 999);
		}
		m_database.mailFlag[mailNum] &= ~8;
		m_database.randomMailActive = false;
		m_database.randomMailAccount = 999;
	}

	public void PhoneSendActive(Vector<Object> pString) {
		int PhID;
		setFlag(2602,true);
		setFlag(2620,true);
		m_database.sendActivedAddress = new ArrayList<Integer>();
		for (Object n : pString) { 
			PhID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( n )));
			if ( PhID  != 255)
				m_database.sendActivedAddress.add(Integer.valueOf(PhID));
		}
		
		}

	public void PhoneCallActive(Vector<Object> pString) {
		int PhID;
		setFlag(2603,true);
		setFlag(2620,true);
		m_database.callActivedAddress = new ArrayList<Integer>();
		for (Object n : pString) { 
			PhID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( n)));
			if ( PhID  != 255)
				m_database.callActivedAddress.add(Integer.valueOf( PhID ));
		}		
	}

	public void attachKeyWait(Vector<Object> p)
	{
		m_pDisplay.attachKeyWait();
	}
}
