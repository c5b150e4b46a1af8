package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.os.Message;
import android.webkit.WebView;
import com.cynerex.steinsgate.interfaceclass.AlbumShow;
import com.cynerex.steinsgate.interfaceclass.AlertView;
import com.cynerex.steinsgate.interfaceclass.CheckView;
import java.io.File;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDView;
import org.kd.types.CGPoint;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {

	public GameView m_pDisplay;
	public WebView m_webView;
    public String  m_strWebUrl;
    
	public int m_nDownloadPhase;
	public Vector<String> macrosysScript;
    public Vector<String> macrosys2Script;
    public HashMap<String, Object> macrosysLabelTable;

    public Timer m_engineTimer;
    public ResourceDownloader m_resourcedownloader;
    
    public boolean m_bSuspend = false;
    public MESDATA m_stMess = new MESDATA();
    public Vector<Object> m_arrHisMess; 
    
    public int m_nActor;		//current talk actor
    public String m_strName;	//talker's name
    public boolean m_bText_fl;	//whether setText has been called
    public int m_nTextX;		//the x position of text begin
    public int m_nTextY;		//the y position of text begin
    public int m_nVocTime;		//voc play time
    public boolean m_bIsPlayVoc;
    public int m_nMarkAct;		//voc mark talker
    public int m_nAcVoice;
    public boolean m_bUpdatePage;
    public boolean m_bStartLine;
    
    public boolean m_bQuickRead;		//quick read mark
    public boolean m_bCommandRunning;
    public boolean m_bCommandRunningOnProcess;
    public boolean m_bInterruptMes = false;
    public boolean m_bScriptRunDisable;
    public int m_nConTime;				//check network connect times
    public int m_nVoicePak;			//current voice pak 
    
    public double	theadWaitStartTime;
    public double	threadSleeepDuration;
    public Vector<Object> m_threadVariables;
    public GameEngine m_pSubThreadEngine;
    
    public int m_nProductID = -1;
    public boolean m_bFreeDownload = false;
    
    public RepeatableVideoView m_movPlayer;
    public boolean m_bVoiceRequest;
    public boolean m_bTitle;
    
    public boolean m_bBackStore;
    public boolean m_bPauseScriptRunningForDownload = false;
    
    // init the game value
    public void initGameValue(){
    	
    	// view 
    	m_pDisplay.m_iTouchCount = -1;				// reset touch count
    	m_pDisplay.m_nTouchTime = 0;				// reset Touch Time
    	
    	m_bQuickRead = false;						// disable the quick read
    	
    	m_nMarkAct = 0;
    	m_nVocTime = 0;
    	m_bIsPlayVoc = false;
    	
    	m_bCommandRunning = false;
    	m_bCommandRunningOnProcess = false;
    	
    	m_pDisplay.setReadModeMark(0);
    	
    	m_nTextX = 0;
    	m_nTextY = 0;
    	
    	m_bText_fl = false;
    	
    	// TEXT
    	
    	m_nActor = -1;
    	// The result is in 0..11406.
    	m_nAcVoice = getRandomInt(11407);
    	
    	m_bUpdatePage = false;
    	m_bStartLine = true;
    	
    	// m_stMess is null after this reset, so readers must cope with null until it is assigned
    	// again.
    	m_stMess = null;
    	// m_pDisplay and m_arrHisMess must already exist, because both are dereferenced here.
    	m_arrHisMess.removeAllElements();
        if( m_strName != null ) {
        	m_strName = null;
        }
    	// SCRIPT
    	
    	m_bScriptRunDisable = false;
    	
    	// SOUND
    	removeAllSound();
    	
    	// GAMEPHASE
    	clearGamePhase();
    	
    	// THREAD
    	m_threadVariables = new Vector<Object>(100);
    	// Vector(100) only reserves capacity and its size stays 0. These 100 Integer zeros are
    	// what make index 0..99 readable and settable.
    	for (int i =0;i<100;i++){
    		Integer initValue = 0;
    		m_threadVariables.add(initValue);
    	}
    	
    	// The sub-thread engine is stopped before its reference is dropped, so its script does not
    	// keep running unreferenced.
    	if (m_pSubThreadEngine != null){
    		m_pSubThreadEngine.stopScript();
    		m_pSubThreadEngine = null;
    	}
    	theadWaitStartTime = 0; 
    	threadSleeepDuration = 0;
    	
    }
    
	public void loadSystemScript(){
    	// load 2 macro , macrosys.src,macrosys2.src
    	this.macrosysLabelTable = new HashMap<String,Object>(1000);
    	this.macrosysScript = GlobalMacro.getResourceText(KDDirector.theApp,"macrosys.src","UTF-8");
    	this.macrosys2Script = GlobalMacro.getResourceText(KDDirector.theApp,"macrosys2.src","UTF-8");
		int iLine = 0;
        for (String line : this.macrosysScript)
        {
            // "#label " is seven characters, so substring(7) leaves just the label name. It is
            // upper-cased and prefixed with the script name, so "#label start" on the fourth line
            // of macrosys.src is stored as "macrosys:START" -> 3, a zero-based line index. A
            // repeated label overwrites the earlier one.
            if (line.startsWith("#label ")) {
                String label = line.substring(7).trim();
                macrosysLabelTable.put(String.format("macrosys:%s",label.toUpperCase()), iLine);
            }
            iLine++;
        }
        // Line indexes restart at zero for the second script. The "macrosys2:" prefix keeps its
        // labels apart from the first script's labels in the shared table.
        iLine = 0;
        for (String line : this.macrosys2Script)
        {
            if (line.startsWith("#label ")) {
                String label = line.substring(7).trim();
                macrosysLabelTable.put(String.format("macrosys2:%s",label.toUpperCase()), iLine);
            }
            iLine++;
        }
    }
	
	public void loadWebView( String strUrl ) {
		m_strWebUrl = strUrl;
		// A null URL sends nothing. Otherwise the request is handed to the handler as message code
		// 2.
		if( m_strWebUrl != null ) {
			Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);

    	}
	}
	
	// always reports that no web view exists
	public boolean isExistWebView( ) {
		if( m_webView != null && m_webView.getParent() == null ) {
		}
		return false;
	}
	
	// remove the web view
	public void removeWebView() {
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
	}
	
	// load the phone web view
	public void loadPhoneWebView( CGPoint point, int width) {
		m_strWebUrl = "http://www.google.com";
		Message msg = new Message();
		// The handler receives the width in arg1 and the position in obj.
		msg.what = 10;
		msg.arg1 = width;
		msg.obj = point;
		handler.sendMessage(msg);
	}
	
	// remove phone web view
	public void removePhoneWebView() {
		Message msg = new Message();
		msg.what = 11;
		handler.sendMessage(msg);
	}
	
	
	// this is the inner GameEngine handler 
	void innerThread() {
		
		switch( m_nDownloadPhase ) {
		case 0:
			// Phase 0 is polled until checkResource succeeds, and every branch then moves to 90 so
			// it does not repeat. The script is resumed only if it was paused for the download,
			// and the pause flag is cleared after runScript.
			if (m_resourcedownloader.checkResource() == true) {
				if (m_bFreeDownload == true){
					m_nDownloadPhase = 90;
					m_pDisplay.removeProgress();
					rollbackGamePhase();
					m_bFreeDownload = false;
					if (m_bPauseScriptRunningForDownload == true){
						runScript();
						m_bPauseScriptRunningForDownload = false;
					}
				}else if (m_bBackStore == true){
					m_nDownloadPhase = 90;
					m_pDisplay.loadStoreView();
					m_bBackStore = false;
				}
				else {
					loadSystemScript();
					m_nDownloadPhase = 90;
					m_pDisplay.loadGameView(49, true, true);
				}
			}
			break;
		case 2001:
			if( m_bInterruptMes ) {
				
			}
			break;
		case 2002:
			m_resourcedownloader.startExtract();
			break;
		case 2004:
			// Going back to phase 0 restarts resource checking on the next pass.
			m_nDownloadPhase = 0;
			break;
		default:
			break;
		}
	}
    
    // show the purchase dialog 
	public void showPurchaseDialog( boolean bPurchase ) {
		Message msg = new Message();
		// Message code 6 is sent for a purchase and 7 otherwise.
		msg.what = bPurchase?6:7;
        handler.sendMessage(msg);
	}
    
    // event process 
    public void eventProcess( int event ) {
		
    	// The phase is read once here, before the early returns, and the switch below uses it.
    	int gp = getGamePhase();		// get game phases
    	
    	/* skipping/auto mode process */
    	if( isAuto() || isSkipping() ) {			
    		m_pDisplay.setReadModeMark(0); 
    		return;
    	}
    	
    	// All input is dropped while the display is animating.
    	if (m_pDisplay.isAnimating()) {
    		return;
    	}
    	
    // switch by game phase
    switch( gp ) {
    case 1:
    	switch(event) {
    	case 28673:
    		m_pDisplay.loadTitleView();
    		break;
    	default:
    		break;
    	}
    	break;
    case 2:
    	m_pDisplay.titleEventProcess(event);
    	break;
    case 3:
    	if( event == 2306 ) {
    		m_pDisplay.removeHelpView();
    	}
    	break;
    case 4:
    	switch(event) {
    	case 2562:
    		m_pDisplay.removeView( 2560 );
    		break;
    	case 2580:
			m_pDisplay.reLayoutView();
			break;
		default:
			break;
    	}
		break;
		
    case 5:
    case 23:
    	// Events at or above 28673 are ignored in this phase.
    	if( event < 28673 ) {
    		if(event  == 2818){
    			m_pDisplay.removeView(2816);
    			break;
    		}
    		int gamePhase = getGamePhase();
    		// The slot number is the offset from 2820, e.g. event 2823 loads slot 3. Phase 5
    		// passes false and phase 23 passes true as the second argument.
    		int nSlot = (event - 2820);
    		if (gamePhase == 5) {
    			m_pDisplay.loadGameView(nSlot, false, false);
    		} else {
    			m_pDisplay.loadGameView(nSlot, true, false);
			}
    	}
    	break;
    case 6:
    	if( event < 28673 ) {
    		if(event  == 3074){
    			m_pDisplay.removeView(3072);
    			break;
    		}
    		// The slot number is the offset from 3076, e.g. event 3079 saves slot 3 and then
    		// redraws that slot.
    		int nSlot = (event-3076);
    		saveGamePhase(nSlot, false);
    		m_pDisplay.refreshSaveView(nSlot);
    	}
    	break;
    	
	case 7:
	case 8:
		switch (event){
		case 28673:
			// These inputs do nothing while flag 2610 is set.
			if( ! getFlag( 2610 ) ) {
				switch( getGamePhase() ) {
				case 7:
					m_bQuickRead = true;
					break;
				case 8:
					// If the text panel is hidden, the first tap only shows it again. The next tap
					// stops sound and advances the script.
					if( !m_pDisplay.m_vwTextPanel.getVisible() ) {
						m_pDisplay.m_vwTextPanel.setVisible( true );
					} else {
						removeSound( 2, 0 );
						changeSoundVol( true );
						
						// The panel is kept, not cleared, only when variable 2305 equals 1.
						if(GlobalMacro.ObjectToInt( getValueForVariable( 2305 )) != 1)	{
							m_pDisplay.clearTextPanel();
						}
						runScript();
					}
					break;
				default:
					break;
				}
			}
			break;
		case 28674:
			if( ! getFlag( 2610 ) ) {
				m_pDisplay.setReadModeMark( 1 );
				runScript();
			}
			break;
		case 28675:
			if( ! getFlag( 2610 ) ) {
				switch( gp ) {
				case 7:
					m_bQuickRead = true;
					break;
				case 8:
					// While a sub-thread engine is running the menu is not opened; only flag 449
					// is cleared.
					if( m_pSubThreadEngine != null && m_pSubThreadEngine.isRunning()  ) {
						setFlag( 449, false );
						
					}else {
						try {
							// the menu stays closed while a movie is playing
							if( m_movPlayer != null && m_movPlayer.isPlaying() ) {
								// This break leaves the inner switch, so the menu is not opened
								// while the movie plays. If isPlaying throws, the exception is
								// swallowed and the menu still opens.
								break;
							}
						} catch (Exception e) {
						}
						stopAllSound();
						m_pDisplay.saveIconData();
						m_pDisplay.showGameMenu( true );
						m_pDisplay.changeSettingBtnStatus( false );
						
					}
				break;
				default:
					break;
				}
			}
			break;
		case 28676:
			if( ! getFlag( 2610 ) ) {
				m_pDisplay.setReadModeMark( 3 );
				runScript();
			}
			break;
		case 28677:
			if( ! getFlag( 2610 ) ) {
				m_pDisplay.setReadModeMark( 2 );
				runScript();
			}
			break;
		case 28678:
			if(gp == 8) {
				m_pDisplay.m_vwTextPanel.setVisible( false );
			}
			break;
		case 28679:
			if(gp == 8){
				m_pDisplay.loadTextLog();
			}
			break;   	
		default:
			break;
		}
		break;

	case 9:
		switch( event ) {
		case 2050:
			saveGamePhase(48,true);
			break;
		case 2051:
			m_pDisplay.loadSaveLoadView( 2 );
			break;
		case 2052:
			m_pDisplay.loadSaveLoadView( 0 );
			break;
		case 2053:
			m_pDisplay.loadSaveLoadView( 1 );
			break;
		case 2054:
			m_pDisplay.loadConfigView();
			break;
		case 2055:
			m_pDisplay.loadTipsView();
			break;
		case 2056:
			m_pDisplay.loadHelpView();
		    break;
		case 2057:
			m_pDisplay.changeSettingBtnStatus(false);
			// The movie is stopped and destroyed before the restart, and any exception there is
			// swallowed so loadStart always runs.
			if (m_movPlayer != null ){
				try {
					if ( m_movPlayer.isPlaying() ) {
						m_movPlayer.stopPlayback();
					}
					destroyMoviePlayer();
				}catch (Exception e) {
				}
			}
			
			loadStart(-1,true);
			m_pDisplay.transitionFade(0.5);
			break;
		default:
			break;
		}
		break;    	
	case 13:
		switch(event) {
		case 3586:
		    setGamePhase( 40 );
		    loadWebView( GlobalMacro.PB_WEB );
			break;
		case 3587:
			setGamePhase( 40 );
			loadWebView( "http://www.publisher.example/" );
			break;
		case 3588:
			loadWebView( "http://www.publisher.example/" );
			break;
		case 3589:
			loadWebView( "https://market.android.com/developer?pub=Example+Studio");
			break;
		case 3590:
			loadWebView( "http://www.google.com" );
			break;
		case 3592:
			m_pDisplay.removeInfoView( );
			break;
		default:
			break;
		}
		break;
	case 14:
		if( event == 5378 ) {
			m_pDisplay.removeView( 5376 );
		}
		break;	
	case 15:
	case 29:
		if( event == 770 ) {
	           m_pDisplay.removeView( 8448 );
		} else if( event == 28677 ) {
			if(m_movPlayer != null ) {
				if( m_movPlayer.isPlaying() ) {
					m_movPlayer.stopPlayback();
				}
				destroyMoviePlayer();
			}
		}
		break;
	case 16:
		if( event == 28677) {
			if(m_movPlayer != null) {
				m_movPlayer.stopPlayback();
			}
			destroyMoviePlayer();
		}
		break;
	case 17:
		if( event == 5890) {
			m_pDisplay.removeView( 5888 );
		}
		break;
	case 18:
			m_pDisplay.removeView( 9984 );
		break;
	case 19:
		if( event == 30000 ) {
			AlbumShow pShowVW = (AlbumShow)m_pDisplay.getDescentChild( 5632 );
			if( pShowVW != null ) {
				pShowVW.closeShow();
			}
		}
		break;
	case 20:
		if( event == 9730 ) {
			m_pDisplay.removeView( 9728 );
		}
		break;
	case 21:
		if( event == 30000 ) {
			CheckView vwCheck = (CheckView)m_pDisplay.getDescentChild( 3328 );
			if( vwCheck != null ) {
				// Event 30000 performs the same action as pressing child button 3331. Nothing
				// happens if the view or the button is absent.
				KDView btnView = (KDView)vwCheck.getChild( 3331 );
				if( btnView != null ) {
					vwCheck.btnAction( btnView );
				}
			}
		}
		break;
	case 24:
		if( event == 12547 ) {
			m_pDisplay.removeView( 12544 );
		}
		break;
	case 25:
		if( event == 12802 ) {
			m_pDisplay.removeView( 12800 );
		}
		break;
	case 30:
		if( event == 30000 ) {
			AlertView vwAlert = (AlertView)m_pDisplay.getDescentChild( 13568 );
			if( vwAlert != null ) {
				// Event 30000 acts as a press of alert button 1003 when it exists.
				KDView btnView = (KDView)vwAlert.getChild( 1003 );
				if( btnView != null ) {
					vwAlert.btnClick( btnView );
				}
			}
		}
		break;
	case 502:
		if( event == 28673 ) {
			m_pDisplay.nextAttachView();
		}
		break;
	case 503:
		if( event == 28673 || event == 28678 ) {
			m_pDisplay.phoneAttachView.scrollUP();
		}else if( event == 28679 ) {
			m_pDisplay.phoneAttachView.scrollDown();
		}
		break;
	case 1002:
		if( event == 70 ) {
			m_pDisplay.removeMessageView( 4 );
		}
		break;
	case 1003:
		if( event ==  70 ) {
            // Resetting the counter gives the next connection check in phase 1000 a fresh retry
            // count.
            m_nConTime = 0;
			m_pDisplay.removeMessageView( 1 );
			setGamePhase( 1000 );
		} else if( event == 71 ) {
			m_pDisplay.removeMessageView( 0 );
		}
		break;
	case 1004:
		if( event ==  70 ) {
			m_pDisplay.removeMessageView( 7 );
			setGamePhase( 1005 );
			stopScript();
			break;
		}
		if( event == 71 ) {
			if( m_bSuspend ) {
				returnPreview();
			} else {
				m_pDisplay.removeMessageView( 0 );
				setGamePhase( 1004 );
			}
		}
		if( event ==  72 ) {
			// Product ID 0 maps to pack 1. Pack 1 deletes voice01.pak through voice11.pak, and any
			// other pack deletes only its own file, e.g. 3 -> voice03.pak. A missing file makes
			// delete return false, and that result is ignored.
			m_nVoicePak = m_nProductID;
			if( m_nProductID == 0 ) {
				m_nVoicePak = 1;
			}
		    
			// delete the downloaded voice pack files
			if( m_nVoicePak == 1 ) {
			 	for( int i = 1;i < 12;i++ ) {
			 		File fileObj = new File( new StringBuilder(String.valueOf(kdMacros.USER_PATH))
                     								.append("Voice/")
	    	 										.append(String.format("voice%02d.pak", i))
	        											.toString() );
			 		fileObj.delete();
			 	}
			} else {
				File fileObj = new File( new StringBuilder(String.valueOf(kdMacros.USER_PATH))
                 		.append("Voice/")
 						.append(String.format("voice%02d.pak", m_nVoicePak))
						.toString() );
				fileObj.delete();
			}
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
			break;
		}
		if( event == 73 ) {
			m_pDisplay.removeMessageView( 0 );
			setGamePhase( 1004 );
			break;
		}
		if( event == 82 ) {
			setGamePhase( 30 );
			m_pDisplay.removeMessageView( 82 );
			break;
		}
		if( event == 83 ) {
			setGamePhase( 30 );
			m_pDisplay.removeMessageView( 0 );
			break;
		}
		if( event == 50 ) {
			m_pDisplay.removeStoreView();
		}
		break;
	case 1006:
		if( event ==  70 ) {
			m_pDisplay.removeMessageView( 7 );
			setGamePhase( 1005 );
		} else if( event == 71 ) {
			if( m_bSuspend ) {
				returnPreview();
			} else {
				m_pDisplay.removeMessageView( 0 );
				setGamePhase( 1004 );
			}
		}
		break;
	case 1007:
		if( event ==  70 ) {
			m_pDisplay.removeMessageView( 10 );
			if( m_bSuspend ) {
				runScript();
			} else {
			    setGamePhase( 1004 );
			}
		}
		break;
	case 1009:
		if( event ==  70 ) {
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
		} else if( event == 71 ) {
			m_pDisplay.removeMessageView( 0 );
			if( m_bSuspend ) {
				runScript();
			} else if( m_bTitle ) {
				setGamePhase( 2 );
			} else {
				setGamePhase( 1004 );
			}
		}
		break;
	case 1011:
		if( event ==  70 ) {
			m_pDisplay.removeMessageView( 10 );
			if( m_bSuspend ) {
				runScript();
			} else if( m_bTitle ) {
				setGamePhase( 2 );
			} else {
				setGamePhase( 1004 );
			}
		}
		break;
	case 1012:
		if( event ==  70 ) {
            m_nConTime = 0;
			m_pDisplay.removeMessageView( 1 );
			setGamePhase( 1000 );
		} else if( event == 71 ) {
			m_pDisplay.removeMessageView( 0 );
		}
		break;
	case 1013:
		if( event ==  72 ) {
			// This uses the same 0 -> 1 pack mapping as the delete path, but no files are removed.
			m_nVoicePak = m_nProductID == 0 ? 1 : m_nProductID;
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
		}else if( event == 73 ) {
			if( m_bSuspend ) {
				m_bVoiceRequest = true;
				m_pDisplay.removeMessageView( 0 );
				runScript();
			} else {
				m_pDisplay.removeMessageView( 0 );
			    // The title phase 2 is left as it is; any other phase returns to 1004.
			    if( getGamePhase() != 2 ) {
			    	setGamePhase( 1004 );
			    }
			}
		}
		break;
	case 8000:
		if( event == 80 ) {
	         m_pDisplay.removeMessageView( 0 );
		}
        break;
	case 8001:
		if( event == 72 ) {
			// restart the resource check as a free download
			m_pDisplay.removeMessageView( 0 );
			m_nProductID = 1;
			m_bFreeDownload = true;
			m_resourcedownloader.m_bCheckResource = false;
			// Clearing both checker flags and going back to phase 0 makes innerThread run the
			// whole resource check again. Because m_bFreeDownload is true, completion takes the
			// rollback branch instead of loading the system script.
			m_resourcedownloader.m_bCheckedReqPack = false;
			m_nDownloadPhase = 0;
			setGamePhase( 217 );
		}else if( event == 73 ) {
			m_pDisplay.removeMessageView( 0 );
		}
        break;
        
	default:
		break;
	}
	return;
   
	}
    
    
    
    // return the rand Int
    public int getRandomInt(int limit) {
    	// A non-positive limit returns 0, because Random.nextInt would throw
    	// IllegalArgumentException.
    	if (limit <= 0 ) return 0;
        Random randomGenerator = new Random( );
        int randomInt = randomGenerator.nextInt(limit);
        return randomInt;
    }

	/**
	 * The engine counts as running whenever its timer is non-null.
	 */
	public boolean isRunning() {
		if (m_engineTimer != null) {
			return true;
	    } else 
	    {
	    	return false;
	    }
		
	}


}
