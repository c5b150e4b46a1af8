package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import com.zalrinia.steinsgate.SteinsGateMain;
import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.purchase.Consts;
import com.cynerex.steinsgate.util.NetWorkManager;
import com.peltavel.downloader.impl.DownloadInfo;
import com.peltavel.downloader.impl.DownloadUIHandler;
import com.cynerex.steinsgate.purchase.ResponseHandler;
import com.cynerex.steinsgate.util.Font;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import org.kd.base.KDDirector;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.zalrinia.steinsgate.baidu.R;
import com.cynerex.steinsgate.interfaceclass.MovieView;
import com.cynerex.steinsgate.interfaceclass.PreviewView;
import com.cynerex.steinsgate.opengl.DDOpenglView;
import com.cynerex.steinsgate.opengl.MatrixPaletteRenderer;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import org.kd.config.kdMacros;
import org.kd.types.CGPoint;
import com.cynerex.steinsgate.interfaceclass.AchievementView;
import com.cynerex.steinsgate.interfaceclass.AlbumPage;
import com.cynerex.steinsgate.interfaceclass.AlbumShow;
import com.cynerex.steinsgate.interfaceclass.AlertView;
import com.cynerex.steinsgate.interfaceclass.CheckView;
import com.cynerex.steinsgate.interfaceclass.ClearListView;
import com.cynerex.steinsgate.interfaceclass.ConfigView;
import com.cynerex.steinsgate.interfaceclass.GameMenu;
import com.cynerex.steinsgate.interfaceclass.HelpView;
import com.cynerex.steinsgate.interfaceclass.MessageView;
import com.cynerex.steinsgate.interfaceclass.MusicView;
import com.cynerex.steinsgate.interfaceclass.StoreView;
import com.cynerex.steinsgate.interfaceclass.TipsView;
import java.util.Random;
import org.kd.layers.KDView;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.util.Log;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Vibrator;
import com.zalrinia.steinsgate.modify.ShopActivity;
import java.util.TimerTask;
import com.zalrinia.steinsgate.modify.GameUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import java.util.Calendar;
import org.kd.nodes.KDNode;
import android.app.Service;
import com.cynerex.steinsgate.interfaceclass.PhoneAttachView;
import java.lang.reflect.InvocationTargetException;

/**
 * Implements KDDirector.EngineProcessor, so the director hands it each frame's canvas through
 * onProcess and reports pause, resume and destroy; CreateThread builds extra instances that share
 * the display, database and macro scripts but keep their own parser, timer and thread variables.
 */
@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {
    /**
     * Message code for the inner handler; runBGMSeekCallbackTimer posts it so that
     * runBGMSeekCallback works on the BGM player from the handler's thread rather than from a
     * Timer thread.
     */
    public static final int              MSG_BGM_SEEK              = 100;
    /**
     * Number of rows of charNameTable that splitName scans; it equals the 80 rows the table holds
     * now, so a row appended at the end is never matched unless this grows with it, and a table
     * shorter than this makes splitName index past its end.
     */
    public static final int              NAME_TABLE_LEN            = 80;
    
    /**
     * Static, so the main engine and every sub-thread engine share one value; onDestory sets
     * m_bGameDestory, and onPause and onResume set and clear m_bGamePause.
     */
    public static boolean                m_bGameDestory;	//游戏销毁标志
    public static boolean                m_bGamePause;	//游戏暂停标志
	/**
	 * Read by onResume while the phase is 217: when true, a product that is still not purchased
	 * does not send the player back to the preview screen.
	 */
	public static boolean  m_bIsPasueByShowView  = false;
    /**
     * Static list of the twelve product titles, filled from the titleIds string resources by
     * initProductDatas and copied into each ProductData entry.
     */
    public static String[]               titleStr                  = new String[12];
    
    public int                           m_nMarkAct;	//voc mark talker
    // 定数定義
    public static final String CALCMOVE                      = "#CalcMove SW_BG3POSY_OFS";
    
    // ムービー
    public RepeatableVideoView           m_movPlayer;	//视频解码器

    // その他のメンバ変数
    public boolean                       m_bStartLine;
    public boolean                       m_bReqPurchase;

    public long                          m_lAchieveFlag;

    /**
     * Voice volume in percent keyed by the first four characters of a voice file name, plus a
     * "WOMAN" fallback; loadGameOption fills it from the "CharaVolumes" option or from defaults,
     * saveGameOption writes it back, and getVolume reads it for playVOC.
     */
    public HashMap<String, Object>       volumeTable;

    public boolean                       m_bQuickRead;	//quick read mark
    public int                           m_nActor;	//current talk actor
    public int                           m_nReadMode;

    // 大小フォント
    public Font                          m_fnMesFont;
    public Font                          m_fnLargeFont;
    public Font                          m_fnSmallFont;
    public int                           m_messageSpeed;

    /**
     * Stack of game-phase codes whose last element is the current phase; setGamePhase pushes,
     * rollbackGamePhase pops, and eventProcess, destroyMoviePlayer and onResume branch on the top
     * value.
     */
    public Vector<Object>                m_arrGamePhase;
	public boolean m_bGetPurchaseData = false;
    public boolean                       m_bAnimating;

    /**
     * Working stacks for evaluate and calculate; evaluate replaces both with new stacks on each
     * call inside synchronized(this), so two evaluations on one engine do not mix their tokens.
     */
    public Stack<Object>                 operandStack;
    public Stack<Object>                 operatorStack;

    // 各種設定フラグ関連
    public boolean                       m_bPhoneAutoDisable;	//手机自动禁用标志
    public boolean                       m_fTipsInfo;
    public boolean                       m_fAutoSaveForNewMail;
    public boolean                       m_fAutoSaveForScene;
    public boolean                       m_fAutoSaveForPhoneCall;
    /**
     * While true, runScriptCallback runs nothing; handler message 0 sets it when a movie starts,
     * and waitUntilMoviePlaying clears it once the player is playing or gone.
     */
    public boolean                       m_bScriptRunDisable;	//剧本运行停止标志

    public boolean                       m_bBackStore;

    /**
     * Number of timer ticks runScriptCallback still skips before the next command; wait, mwait and
     * the message-window commands set it, and each tick lowers it by one.
     */
    public int                           m_nWaitCount;

    /**
     * Message history for the text log; mes, mes2v and SetRevMes drop the oldest entry only when
     * the size exceeds 101 before adding, so it levels off at 102 entries (101 → add → 102; 102 →
     * remove and add → 102).
     */
    public Vector<Object>                m_arrHisMess;
    /**
     * Start of text drawing; start sets X to -1, and initGameValue, mes and mes2v reset both
     * coordinates to 0.
     */
    public int m_nTextX;	//the x position of text begin
    public int m_nTextY;	//the y position of text begin

    // セリフ読み上げ
    public int                           m_nConTime;	//check network connect times
    public int m_nVocTime;	//voc play time
    public int                           m_nAcVoice;
    public int m_nVoicePak;	//current voice pak
    public boolean                       m_bText_fl;	//whether setText has been called
    public boolean                       m_bIsPlayVoc;
    public boolean                       m_bVoiceRequest;

    public int                           m_nCurrSlot;
    public int                           m_nPreNewSlot;

    // 操作関連
    public boolean                       m_bCommandRunning;	//剧本在运行标志
    /**
     * While this or m_bCommandRunning is true, runScriptCallback runs nothing: m_bCommandRunning
     * covers a command being run by runCommand, and this flag covers a command or change
     * notification waiting for runScriptOnProcess on the next frame.
     */
    public boolean                       m_bCommandRunningOnProcess;	//后台运行标志
    public boolean                       m_bTitle;

    public double                        m_nFadeTime;

    // タイマー関連
    public Timer                         m_engineTimer;
    public Timer                         m_bgmSeekTimer;	//背景音乐Seek_Time
    // ゲーム本体
    public SteinsGateMain                m_pGameMain           = null;
	/**
	 * Holds variables, flags, options and save data; CreateThread hands this same instance to
	 * sub-thread engines, so what they assign is seen by the main engine.
	 */
	public GameDatabase m_database = null;	//游戏数据库
    // ディスプレイ
    public GameView                      m_pDisplay;	//父显示
    // パーサー
    public ScriptParser                  m_pScriptParser;	//剧本解释器
    // サウンドデータ（BGM、効果音、ボイス）
    public GlobalMacro.BGMDATA           m_sndBGM              = new GlobalMacro.BGMDATA();	//游戏背景音乐播放
    /**
     * Three effect channels indexed 0 to 2; channel 2 also carries the ringtone from playRing, and
     * channel n keeps its replay parameters in variable 501 + n for loadSound.
     */
    public GlobalMacro.SEDATA            m_sndEFF[]            = new GlobalMacro.SEDATA[3];
    public GlobalMacro.VOCDATA           m_sndVOC              = new GlobalMacro.VOCDATA();
    // スクリプト実行中断
    public boolean                       m_bSuspend            = false;

    // テキスト表示関連
    public MESDATA                       m_stMess              = new MESDATA();
	/**
	 * While true, onProcess does nothing for the frame: no overlay checks, no canvas clear, no
	 * deferred command and no download step.
	 */
	public boolean         m_bInterruptMes       = false;	//信息中断标志位

    public Timer                         vibrationTimer;

	public ProductData[] m_arrProductData = new ProductData[12];

    /**
     * Product index chosen by purchase; the voice dialogs in eventProcess read an index of 0 as
     * voice pack 1.
     */
    public int                           m_nProductID          = -1;
    public String                        m_strProductID;	//内购标识符

    // 音声配信mode中,true
    public boolean                       m_bVoiceDL            = false;

    public boolean                       m_fPhoneTrigger;

    /**
     * Product identifiers in store order; index i matches m_arrProductData[i], titleIds, showImg
     * and prices, and getIndexProductID maps an identifier back to i.
     */
    public String[]                      g_arrProductList      = new String[12];
	public boolean         m_bFreeDownload       = false;	//自由下载标志位
    // ダウンロードのためのスクリプト実行一時停止
    public boolean                       m_bPauseScriptRunningForDownload = false;
    public boolean                       m_fSensorDetect;

    // 変数代入待ち
    public boolean                       m_needAssignFlagValue;
    /**
     * Pending change notification: assign, assign1, assign2, add, sub, setFlag and resetFlag store
     * key and value here and set m_needAssignType to 0 for a variable or 1 for a flag;
     * runScriptOnProcess then calls scriptVariableChanded or scriptFlagChanged on the frame, and
     * runScriptCallback resets the type to -1 before each command it finds.
     */
    public Object                        m_needAssignKey;
    public int                           m_needAssignType;
    public Object                        m_needAssignValue;

    /**
     * Speaker name of the last message, already mapped through charNameTable by splitName;
     * SetRevMes sets it to null.
     */
    public String                        m_strName;	//talker's name
    public String                        m_strWebUrl;

    // スレッド関連
    public Vector<Object>                m_threadVariables;
	/**
	 * Thread wait set by Thd_WaitTIM: start time in epoch milliseconds and length in seconds;
	 * runScriptCallback holds back commands until that much time has passed or flag 449 is off.
	 */
	public            double            theadWaitStartTime;
    public double                        threadSleeepDuration;
	/**
	 * Lines of macrosys.src and macrosys2.src and their label index, filled by loadSystemScript
	 * and handed by reference to sub-thread engines.
	 */
	public Vector<String> macrosysScript = null;
	public Vector<String> macrosys2Script = null;
	public HashMap<String, Object> macrosysLabelTable = null;

    // テキスト表示
    public static class MESDATA
    {
        /**
         * One displayed message: the animation value from mes2v, the text, the speaker name and
         * the voice file name.
         */
        public int animateChara;
        public String strMes;
        public String strName;
        public String strVoc;
    }

    public boolean m_bUpdatePage;

    /**
     * Method and arguments of a command that runScriptCallback deferred; runScriptOnProcess
     * invokes them on the next frame.
     */
    public Method m_currentMethod     = null;
	public Vector<String>  m_parseResult         = null;

    public WebView            m_webView;
    public AbsoluteLayout     m_phoneweblayout;
    
	/**
	 * Step of the resource download driven by innerThread: 0 waits for checkResource, 2002 starts
	 * extraction, 2004 goes back to 0, and 90, set after a passed check, matches no case so
	 * nothing more happens; onResume starts the download when the step is 6780.
	 */
	public int m_nDownloadPhase;	//下载标志

    public int m_nScreenMode;

    /**
     * Second engine made by CreateThread; initGameValue and loadStart stop its script, and a new
     * CreateThread replaces it.
     */
    public GameEngine m_pSubThreadEngine;

    /**
     * Entry index where extractSound starts its next pack search; it is set to the entry after the
     * last hit, so voices read in pack order are found on the first probe.
     */
    public int m_cacheNumber = 0;

    // 音量設定フラグ
    public boolean m_fAdjustVolume;
    // SE音量
    public int     m_nEFFVolum;
    // VOICE音量
    public int     m_nVOCVolum;
    // BGM音量
    public int     m_nBGMVolum;


    /**
     * 0 while no views are hidden for the movie (or, for the 3D field, the 3D effect view), 2 once
     * checkVideoPlay or check3DEffect has hidden them; setting it back to 0 makes the next frame
     * hide them again if the overlay is still there.
     */
    public int m_isViewBackuped = 0;
    public int m_isViewBackuped_3D = 0;
	public boolean isRetinaDisplay = false;

    /**
     * Set by runScriptCallback on the CalcMove command of script SG06_23 and cleared by
     * commitAnimation.
     */
    public boolean m_bIsReadLetterMode = false;	//是否读邮件状态
    /**
     * Read when the web view closes: 1 makes the preview view blink, and 2 loads the title view
     * when the phase is then 1.
     */
    public int m_initCount = 0;

	/**
	 * if opened, set it to true, else set it to false.
	 */
	public boolean m_OpenWebView = false;

    // 角色中文表
    public String[][] charNameTable = {
        //日文 ， 中文
        { "倫太郎"              ,"伦太郎"},
        { "倫太郎2"             ,"冈部"},
        { "紅莉栖"              ,"红莉栖"},
        { "紅莉栖2"             ,"自称木籁的女人"},
        { "まゆり"              ,"真由理"},
        { "まゆり2"             ,"语音说明"},
        { "萌郁"                ,"萌郁"},
        { "萌郁2"               ,"偷拍女"},
        { "萌郁3"               ,"毫不掩饰地拍照的女人"},
        { "萌郁4"               ,"有可能是“机关”的特务的女人"},
        { "萌郁5"               ,"看来似乎应该不是特务的女人"},
        { "萌郁6"               ,"毫无反应的女人"},
        { "萌郁7"               ,"啥都没说就开始道歉的女人"},
        { "萌郁8"               ,"丝毫不打算删除照片的女人"},
        { "萌郁9"               ,"似乎是来秋叶原观光的女人"},
        { "萌郁A"               ,"奇怪的女人"},
        { "るか"                ,"琉华"},
        { "鈴羽"                ,"铃羽"},
        { "鈴羽2"               ,"阿万音"},
        { "鈴羽3"               ,"女人"},
        { "鈴羽4"               ,"铃羽？"},
        { "フェイリス"          ,"绯莉丝"},
        { "至"                  ,"至"},
        { "天王寺"              ,"天王寺"},
        { "中鉢"                ,"中钵"},
        { "綯"                  ,"绹"},
        { "4℃"                  ,"4℃"},
        { "4℃2"                 ,"“被盖亚在耳边悄悄说要更闪亮哦”系的男人"},
        { "4℃3"                 ,"“被盖亚在耳边悄悄说要更闪亮哦”系的地中海凸的男人"},
        { "アナウンサー"        ,"女性记者"},
        { "インタビューを受けている若い男"            ,"正在接受采访的年轻男子"},
        { "インタビューを受けている女子高生"          ,"正在接受采访的女高中生"},
        { "インタビューを受けている中年女性"          ,"正在接受采访的中年女性"},
        { "ヴァイラルフリークスA"              ,"病毒侵略者手下A"},
        { "ヴァイラルフリークスB"              ,"病毒侵略者手下B"},
        { "ヴァイラルフリークスC"              ,"病毒侵略者手下C"},
        { "ヴァイラルフリークスD"              ,"病毒侵略者手下D"},
        { "ヴァイラルフリークスE"              ,"病毒侵略者手下E"},
        { "ヴァイラルフリークスF"              ,"病毒侵略者手下F"},
        { "フェイリスパパ"       ,"绯莉丝爸爸"},
        { "フェイリスファンたち"  ,"绯莉丝粉丝们"},
        { "マスター"        ,"マスター"},
        { "ラウンダーA"     ,"袭击者A"},
        { "ラウンダーB"     ,"袭击者B"},
        { "ラウンダーC"     ,"袭击者C"},
        { "ラウンダーD"     ,"袭击者D"},
        { "ラウンダーD2"    ,"刺杀真由理的男人"},
        { "ローアングラーA" ,"仰角男A"},
        { "ローアングラーB" ,"仰角男B"},
        { "観客A"           ,"观众A"},
        { "観客B"           ,"观众B"},
        { "観客C"           ,"观众C"},
        { "教授"           ,"教授"},
        { "警官"           ,"警官"},
        { "警官2"           ,"警官A"},
        { "構内アナウンス" ,"站内广播"},
        { "司会者",        "主持人"},
        { "執事",        "管家"},
        { "漆原父","漆原父"},
        { "実況",        "主持"},

        { "生徒",        "学生"},
        { "男の子",        "男生"},
        { "男性スタッフ",        "男性工作人员"},

        { "中年女性",        "西田"},

        { "倫太郎＆紅莉栖", "伦太郎＆红莉栖"},
        { "まゆり＆フェイリス", "真由理＆绯莉丝"},
        { "まゆり＆フェイリス2", "女仆"},
        { "紅莉栖＆鈴羽", "红莉栖＆铃羽"},

        { "倫太郎？", "？？？"},
        { "紅莉栖？", "？？？"},
        { "まゆり？", "？？？"},
        { "萌郁？", "？？？"},
        { "鈴羽？", "？？？"},
        { "天王寺？", "？？？"},
        { "綯？", "？？？"},
        { "4℃？", "？？？"},
        { "フェイリスパパ？", "？？？"},
        { "マスター？", "？？？"},
        { "ラウンダーC？", "？？？"},
        { "警官？", "？？？"},
        

    };
    /**
     * Raw text of the command being dispatched, copied by runScriptCallback before the command
     * runs.
     */
    public String m_shareCurrentScript = "";
    //安全指令列表
    public String []m_safeScripts = { "AddressBookReset","AddressBookResetAll","AddressBookSet","CalcAccel","CalcMove",
            "DELETE_ALL_RM","If","KeyOnJump2","RandomMail_Active","SetRevMes","SEWait",
            "Thd_WaitTIM","WD_DRIFT","beginAnimation","call","checkCG","end","flagOffJump",
            "flagOffJump_MailReply","flagOffJump_MailView","flagOnJump","flagOnJump_MailRecive",
            "flagOnJump_MailReplySend","flagOnJump_MailView","flagOnWait","getSystemStatus",
            "if","jump","label","mes","mes2v","mwait","phone_load","phoneMailClear","playSE",
            "resetFlag_MailRecive","resetFlag_MailRecive_All","resetFlag_MailReply",
            "resetFlag_MailReplySend","resetFlag_MailTrigger","resetFlag_MailTrigger_All",
            "resetFlag_MailView","saveSystem","setEVFlag","setFlag_MailRecive","setFlag_MailReply",
            "setFlag_MailReplySend","setFlag_MailTrigger","setFlag_MailView","stop","wait" };
    //半安全指令列表
    public String []m_halfSafeScripts={"add","assign","assign1","assign2","resetFlag","setFlag","sub"};
    //安全指令、半安全指令的计数
    public int m_safeScriptCount=0;
    /**
     * The lengths bound the binary searches in isSafeScript and isHalfSafeScript, which need
     * m_safeScripts and m_halfSafeScripts kept in ascending String.compareTo order, where
     * upper-case letters sort before lower-case ones.
     */
    public int m_halfSafeScriptCount=0;


    /**
     * Set by the stop command.
     */
    public boolean breakFlag = false;

	//// ----------------- functions ---------------------

	public GameEngine(SteinsGateMain pGameMain) {
		// The table sizes must be known before isSafeScript and isHalfSafeScript run, and the
		// ResourceDownloader exists from here on, so purchase and innerThread can use it before
		// start.
		m_pGameMain = pGameMain;
		m_safeScriptCount = m_safeScripts.length;
		m_halfSafeScriptCount = m_halfSafeScripts.length;
		m_resourcedownloader = new ResourceDownloader(this);
	}

	/**
	 * FLAG reads a flag by number and SET_FLAG writes one with change notification, both as thin
	 * aliases.
	 */
	public boolean FLAG(int flag) {
		return getFlag(flag);
	}

	public void SET_FLAG(int flagNum, boolean flag) {
		setFlagWithKey(flagNum, flag);
	}

	/**
	 * Index arithmetic for arrays of variables: the key is var + index * interval, so
	 * VAR_INT_VALUE(2600, 20, 3) reads variable 2660 and VAR_INT_VALUE(3170, 0, 0) reads 3170; the
	 * string form reads the same way.
	 */
	public Object VAR_INT_VALUE(int var, int interval, int index) {
		return getValueForVariable(var + index * interval);
	}

	public Object VAR_STRING_VALUE(int var, int interval, int index) {
		return getValueForVariable(var + index * interval);
	}

	/**
	 * Writes use the same var + index * interval key and go through setVarForKey, so redraw
	 * notifications fire; a negative key is rejected with a log.
	 */
	public void SET_VAR_INT_VALUE(int var, int interval, int index, int val) {
		setValueForVarWithIndex(var + index * interval, val);
	}

	public void SET_VAR_STRING_VALUE(int var, int interval, int index, String val) {
		setStringValueForVarWithIndex(var + index * interval, val);
	}
	 
	 // Blocks script execution until the movie player has started (or is gone).
	 class waitUntilMoviePlaying implements Runnable {

		@Override
		public void run() {
			// Setting the field first keeps runScriptCallback idle; the loop polls every 100 ms
			// and ends once the player is playing or has been taken away.
			m_bScriptRunDisable = true;
			while(m_bScriptRunDisable)
			{
				try {
					synchronized (this) {
						// read once: the UI thread may clear the field between two reads
						RepeatableVideoView player = m_movPlayer;
						if(player == null || player.isPlaying()) {
							m_bScriptRunDisable = false;
							break;
						}
					}
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Flag 1236 was set by handler message 0 before the movie started; it is cleared once
			// the wait is over.
			setFlag(1236, false);
		}	 
		 
	 }

	 /**
	  * Handler bound to the looper of the thread that constructs the engine; message codes: 0
	  * starts a movie, 1 ends it, 2 and 3 open and close the web view, 10 and 11 the phone web
	  * view, 12 and 13 the waiting spinner, 14 and 15 the 3D effect view, 16 removes the movie
	  * view, and MSG_BGM_SEEK checks the BGM position. Any exception in a case is caught and
	  * dropped.
	  */
	 Handler handler = new Handler()   
     {   
         @Override  
         public void handleMessage(Message msg)   
         { 
        	try{
            if (msg.what == 0) {
            	
				// Parameters built by playMovie; the file played is the copy convertMovie wrote to
				// movies1, and the layer and repeat values are applied to the new player.
				HashMap<String, Object> param = (HashMap<String, Object>)msg.obj;
				String movieName = GlobalMacro.toStringAny(param.get("movieName"));
				GlobalMacro.ObjectToBoolean(param.get("bFade"));
				int _layer = GlobalMacro.ObjectToInt(param.get("_layer"));
				int _repeat = GlobalMacro.ObjectToInt(param.get("_repeat"));
				GlobalMacro.ObjectToBoolean(param.get("_miniSize"));
				// Pauses BGM, looping effects and voice and releases one-shot effects, so only the
				// movie is heard; destroyMoviePlayer and message 1 resume them.
				stopAllSound();
				
				String path = kdMacros.USER_PATH + "movies1/" + movieName+".mp4";
				
				// A previous player is stopped and taken out of its parent before the new one is
				// made; the reference is cleared only when it had a parent.
				if(m_movPlayer != null){
					if(m_movPlayer.isPlaying())
					   m_movPlayer.stopPlayback();
					
					if(m_movPlayer.getParent()!=null)
					{
					   ((ViewGroup) m_movPlayer.getParent()).removeView(m_movPlayer);		  
					   m_movPlayer = null;
					}
				}
				
				m_movPlayer = new RepeatableVideoView(KDDirector.theApp, GameEngine.this);
				m_movPlayer.setVideoPath(path);
				
				m_movPlayer.setKeepScreenOn(true);
				m_movPlayer.setBackgroundColor(0x00000000);
				m_movPlayer.requestFocus();
				
				// A value of 1 makes onPrepared turn looping on.
				m_movPlayer.repeatMode = _repeat;
				
				int gamePhase = getGamePhase();
				// Movie controls are added only for names not starting with "TL" and only in
				// phases 15, 16 and 29.
				if(!movieName.startsWith("TL") && (gamePhase == 16 || gamePhase == 15 || gamePhase == 29)){
					m_pDisplay.addMovieControl();
				}
				
				// Flag 1236 stays set until waitUntilMoviePlaying sees the movie playing.
				setFlag(1236, true);
				// The logical size 800×480 is turned into pixels by lp2px and centred on the
				// screen.
				KDDirector.theApp.addContentView(m_movPlayer, 
					   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
                
				// This tag is replaced by the game phase after start; destroyMoviePlayer switches
				// on that later value.
				m_movPlayer.setTag(_layer);
				// Completion ends the movie through destroyMoviePlayer; the null check skips a
				// player already taken down.
				m_movPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (m_movPlayer != null) {
							myMovieFinishedCallback();
						}
					}
				});
				
				m_movPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						if(m_movPlayer.repeatMode == 1)
							mp.setLooping(true);
						mp.start();
					}
				});
				
				m_movPlayer.start();
				
				// Records by name that this movie has been seen.
				m_database.setMovieFlag(movieName);
				
				// The phase tag decides, when the movie ends, whether destroyMoviePlayer pops the
				// phase, resumes the script or starts bgm04.
				m_movPlayer.setTag(gamePhase);
				// Flag 1823 stays set until destroyMoviePlayer clears it.
				setFlag(1823, true);
				// Resetting to 0 makes checkVideoPlay hide the views behind the video on the first
				// frame the movie plays.
				m_isViewBackuped = 0;
				
				// Outside phase 15 the script is held by a polling thread until the movie really
				// plays; in phase 15 the script is left running.
				if (getGamePhase() != 15)
				{
					m_bScriptRunDisable = true;
					Runnable waitPlaying = new waitUntilMoviePlaying();
					new Thread(waitPlaying).start();
				}
				
				kdMacros.KDLOG("SteinsGate", "playMovie"); 
               
            } else  if (msg.what == 1) {
				// Message 1, sent by endMovie: with no player it only resumes sound; otherwise the
				// controls are removed and a playing movie is stopped and destroyed. Either way
				// variable 507, which PlayMovieMemoryExLoopNoAudio filled, is emptied.
				if(m_movPlayer == null){
					resumeAllSound();
					setVarForKey(507, new Vector<Object>());
					kdMacros.KDLOGERROR("SteinsGate", "endMovie");
				}else{
					m_pDisplay.removeMovieControl();
					
					if(m_movPlayer.isPlaying()){
						m_movPlayer.stopPlayback();
						destroyMoviePlayer();
					}
					resumeAllSound();
					setVarForKey(507, new Vector<Object>());
					kdMacros.KDLOGERROR("SteinsGate", "endMovie");
				}
			} else if (msg.what == 2) {
				// Message 2: inflates the web view layout, loads m_strWebUrl with JavaScript on,
				// and wires the close button to removeWebView, which posts message 3.
				String infService = Context.LAYOUT_INFLATER_SERVICE;
		        LayoutInflater inflater = (LayoutInflater) KDDirector.theApp.getSystemService(infService);
		        FrameLayout lnLayout = (FrameLayout)inflater.inflate(R.layout.webview, null);
			    
		        m_webView = (WebView) lnLayout.findViewById(R.id.webview);
		        m_webView.setWebViewClient(new WebViewClient());
		        WebSettings webSettings = m_webView.getSettings();
		        webSettings.setJavaScriptEnabled(true);

		        m_webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		        m_webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		        m_webView.loadUrl(m_strWebUrl);
		        
		        Button closebtn = (Button)lnLayout.findViewById(R.id.closebtn);
		        closebtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeWebView();
						
					}
				});            
		        closebtn.setText("");
		        
		        // Stays true until message 3 removes the view.
		        m_OpenWebView = true;
				KDDirector.theApp.addContentView(lnLayout, 
						   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
			} else if (msg.what == 3) {
            	if(m_webView != null){
            		
            		// Message 3: clears the page data, removes the inflated layout (the web view's
            		// parent) from its own parent and pops one game phase; the preview blinks when
            		// m_initCount is 1, and the title view loads when it is 2 and the phase is now
            		// 1.
            		m_webView.clearHistory();
            		m_webView.clearCache(true); 
            		m_webView.clearView();
            		m_webView.clearFormData();
					((ViewGroup)m_webView.getParent().getParent()).removeView((View)(m_webView.getParent()));
					m_webView = null;
					
					m_OpenWebView = false;
					
					rollbackGamePhase();
						
					if (m_initCount == 1)
					{
						PreviewView vwPreview = (PreviewView)m_pDisplay.getChild(512);
						if (vwPreview != null)
							vwPreview.blinkTouch();
					}
					else if (m_initCount == 2 && getGamePhase() == 1)
					{
						m_pDisplay.loadTitleView();
					}
            	}
			} else if (msg.what == 6 || msg.what == 7) {
				// no action for these messages
			} else if (msg.what == 10) {
				// Message 10: wraps a new web view in a RotateLayout; msg.arg1 is used as both its
				// width and height and msg.obj as its top-left point.
				RotateLayout backGround = new RotateLayout(KDDirector.theApp.getBaseContext());
				WebView phoneWebView = new WebView(KDDirector.theApp.getBaseContext());   
				phoneWebView.setWebViewClient(new WebViewClient());  
				phoneWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				phoneWebView.loadUrl("http://promo-site.example");  

				backGround.setBackgroundColor(0x00000000);
				backGround.addView(phoneWebView);
				
				CGPoint point = (CGPoint) msg.obj;
				
				// The holder is added at a fixed 600×600 pixels; message 11 removes it again.
				m_phoneweblayout = new AbsoluteLayout(KDDirector.theApp.getBaseContext());
				m_phoneweblayout.addView(backGround, new AbsoluteLayout.LayoutParams(msg.arg1, msg.arg1, (int) point.x, (int) point.y));
				KDDirector.theApp.addContentView(m_phoneweblayout, 
											 new FrameLayout.LayoutParams(600, 600));
			} else if (msg.what == 11) {
				if (m_phoneweblayout != null){
					((ViewGroup) m_phoneweblayout.getParent()).removeView(m_phoneweblayout);
					m_phoneweblayout = null;
				}
			} else if (msg.what == 12) {
				// Message 12: shows the full-screen waiting layout with the text stored under the
				// bundle key WAITTING_MESSAGE and spins its image endlessly at one turn per
				// second; the animation object is made once and reused.
				String infService = Context.LAYOUT_INFLATER_SERVICE;
		        LayoutInflater inflater = (LayoutInflater) KDDirector.theApp.getSystemService(infService);
		        m_pDisplay.m_waitingLayout = (FrameLayout)inflater.inflate(R.layout.waitting, null);
		        m_pDisplay.m_waitingView = (ImageView)m_pDisplay.m_waitingLayout.findViewById(R.id.waittingView);
		        m_pDisplay.m_waitingLayout.setBackgroundColor(0xff000000);
		        
		        TextView msgTxt=(TextView)m_pDisplay.m_waitingLayout.findViewById(R.id.msgTxt);
			    msgTxt.setText(msg.getData().getString("WAITTING_MESSAGE"));
		        
				KDDirector.theApp.addContentView(m_pDisplay.m_waitingLayout,
						   new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), Gravity.CENTER));
				
				if (m_pDisplay.m_rotateani == null)
					m_pDisplay.m_rotateani = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
						    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

				m_pDisplay.m_rotateani.reset();
				m_pDisplay.m_rotateani.setDuration(1000);
				m_pDisplay.m_rotateani.setRepeatCount(RotateAnimation.INFINITE); 
				m_pDisplay.m_rotateani.setInterpolator(new LinearInterpolator());
				
				m_pDisplay.m_waitingView.startAnimation(m_pDisplay.m_rotateani);
			} else if (msg.what == 13) {
				((ViewGroup) m_pDisplay.m_waitingLayout.getParent()).removeView(m_pDisplay.m_waitingLayout);
				// Message 13 has just removed the waiting layout, which expects message 12 to have
				// added it; both references are dropped.
				m_pDisplay.m_waitingView = null;
				m_pDisplay.m_waitingLayout = null;
			} else if (msg.what == 14) {
				// Message 14: replaces any 3D effect view with a new OpenGL view rendering msg.obj
				// as a Bitmap; its tag is the value of variable 3170, which check3DEffect passes
				// on when it hides views.
				if (m_pDisplay.m_vw3DEffect != null) {
					((ViewGroup) m_pDisplay.m_vw3DEffect.getParent()).removeView(m_pDisplay.m_vw3DEffect);
					m_pDisplay.m_vw3DEffect = null;
				}

				// Back to 0, so check3DEffect hides views for the new effect on the next frame.
				m_isViewBackuped_3D = 0;

				int nEffectPri;
				nEffectPri = GlobalMacro.ObjectToInt(VAR_INT_VALUE(3170, 0, 0));
				DDOpenglView effectView = new DDOpenglView(KDDirector.theApp);
				effectView.setTag(nEffectPri);
				effectView.setRenderer(new MatrixPaletteRenderer(KDDirector.theApp, (Bitmap) msg.obj));

				m_pDisplay.m_vw3DEffect = effectView;

				KDDirector.theApp.addContentView(m_pDisplay.m_vw3DEffect,
						 						new FrameLayout.LayoutParams(KDDirector.lp2px(800f, true), KDDirector.lp2px(480f, true), 
						 						Gravity.CENTER));				
			} else if (msg.what == 15) {
				// Message 15 removes the 3D effect view; check3DEffect then shows the hidden views
				// again.
				if (m_pDisplay.m_vw3DEffect != null) {
					((ViewGroup) m_pDisplay.m_vw3DEffect.getParent()).removeView(m_pDisplay.m_vw3DEffect);
					m_pDisplay.m_vw3DEffect = null;
				}
			} else if (msg.what == MSG_BGM_SEEK) {
				runBGMSeekCallback();
			} else if (msg.what == 16) {
            	if(m_movPlayer != null){
            		// Message 16, posted by destroyMoviePlayer: removes the video view from its
            		// parent and marks the MovieView child 8448 as not playing.
            		if(m_movPlayer.getParent()!=null) {
						((ViewGroup) m_movPlayer.getParent()).removeView(m_movPlayer);
						m_movPlayer = null;
						MovieView vwMovie = (MovieView) m_pDisplay.getChild(8448);
						if(vwMovie != null)
							vwMovie.isMoviePlaying = false;
            		}
				}
			}
        	} catch (Exception e) {
        		
        	}
        }   
     };
   
	
    /**
     * Product images, title strings and prices are indexed like g_arrProductList; initProductDatas
     * reads all three for i = 0 to 11, so each array needs twelve entries.
     */
    private int[] showImg = { 
			R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3,
			R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7,
			R.drawable.c8, R.drawable.c9, R.drawable.c10, R.drawable.c11 };
	public int[] titleIds = {R.string.shop_product_label1, R.string.shop_product_label2, R.string.shop_product_label3, 
			R.string.shop_product_label4, R.string.shop_product_label5,                R.string.shop_product_label6,
							 R.string.shop_product_label7,R.string.shop_product_label8, R.string.shop_product_label9, 
			R.string.shop_product_label10,R.string.shop_product_label11, 		     R.string.shop_product_label12};

	/**
	 * A price of 0 leaves that product's price text unset in initProductDatas.
	 */
	private float[] prices = {198f, 0f, 0f, 18f, 18f, 18f,
							  25f, 25f, 25f, 25f, 25f, 25f};
    public ResourceDownloader m_resourcedownloader;
	
	/**
	 * Prepares the engine for a run: creates the parser and database, the sound slots, fonts and
	 * phase stack, loads the options, builds the product list and makes the voices folder that
	 * extractSound writes into. Scripts, sound and options all depend on it, so it runs before
	 * them.
	 */
	public void start() throws IOException {
		m_bSuspend = false;
		m_initCount = 0;
		m_OpenWebView = false;
		
		m_pScriptParser = new ScriptParser(this);
		m_database = new GameDatabase();
		m_database.gameStartTime = new Date();
		
		m_sndBGM.pPlayer = null;
		m_sndBGM.strSound = null;
		m_sndBGM.nChannelVol = 100.0f;
		
		// Initial capacity 101 matches the history limit that mes and mes2v keep.
		m_arrHisMess = new Vector<Object>(101);

		for (int i = 0; i < 3; i++) {
			m_sndEFF[i] = new GlobalMacro.SEDATA();
			m_sndEFF[i].pPlayer = null;
			m_sndEFF[i].strSound = null;
			m_sndEFF[i].nChannelVol = 100;
			m_sndEFF[i].bLoop = false;
		}
		
		m_sndVOC.pPlayer = null;
		m_bIsPlayVoc = false;
		m_movPlayer = null;
		
		// Fonts of size 25, 30 and 21; message text uses the size-21 font.
		m_fnSmallFont = new Font(KDDirector.theApp, "DroidSans", 25);
		m_fnLargeFont = new Font(KDDirector.theApp, "DroidSans", 30);
		m_fnMesFont = new Font(KDDirector.theApp, "DroidSans", 21);
		m_nFadeTime = 1.0f;
		m_bQuickRead = false;
		m_nMarkAct = 0;
		m_nReadMode = 0;
		m_nCurrSlot = 0;
		m_nPreNewSlot = 0;
		m_nTextX = -1;
		m_nTextY = 0;
		m_bText_fl = false;
		m_nActor = -1;
		m_nAcVoice = 0;
		m_bReqPurchase = false;
		
		m_stMess.strVoc = null;
		m_stMess.strName = null;
		m_stMess.strMes = null;
		m_strName = null;		
		m_bUpdatePage = false;
		m_bStartLine = true;
		
		m_bVoiceRequest = false;
		
		
		m_arrGamePhase = new  Vector<Object>();
		// On the empty stack this pushes nothing, because getGamePhase already returns -1 there
		// and setGamePhase pushes only a different value.
		setGamePhase(-1);
		
		// Reads volumes and other options from the database created just above, so it must follow
		// that construction.
		loadGameOption();

		m_lAchieveFlag = 0;
		
		// Twelve identifiers, the full set first and then chapters 0 to 10; this order fixes the
		// product indexes used by every other product array.
		String strProducts[] = { "steins_chapter_all", 
								 String.format("steins_chapter_%d", 0),
								 String.format("steins_chapter_%d", 1),
								 String.format("steins_chapter_%d", 2),
								 String.format("steins_chapter_%d", 3),
								 String.format("steins_chapter_%d", 4),
								 String.format("steins_chapter_%d", 5), 
								 String.format("steins_chapter_%d", 6), 
								 String.format("steins_chapter_%d", 7),
								 String.format("steins_chapter_%d", 8), 
								 String.format("steins_chapter_%d", 9), 
								 String.format("steins_chapter_%d", 10)};
        
		for(int i=0;i<12;i++) {
			g_arrProductList[i] = new String(strProducts[i]);
		}
        
		// Needs titleStr slots and g_arrProductList filled; builds ProductData for all twelve
		// products.
		initProductDatas();
        
		m_bGetPurchaseData = false;
		
		isRetinaDisplay = false;
		
		// Extracted voices go to voices/ under USER_PATH; mkdir makes one level only, so USER_PATH
		// itself must already exist.
		String strPath = kdMacros.USER_PATH + "voices/";
		
		File voice_folder = new File(strPath);
		if (!voice_folder.exists()) {
			voice_folder.mkdir();
		}
	}
    
    // init the game value
    public void initGameValue(){
    	
    	// view 
    	m_pDisplay.m_iTouchCount = -1;				// reset touch count
    	// Resets per-play state before a new or loaded game: touch counters, read mode, text
    	// position, message and history, all sound, the phase stack and the thread variables, and
    	// stops any sub-thread engine. m_pDisplay and m_arrHisMess must already exist.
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
    	// A random value from 0 to 11406.
    	m_nAcVoice = getRandomInt(11407);
    	
    	m_bUpdatePage = false;
    	m_bStartLine = true;
    	
    	// mes and mes2v check m_stMess for null before reading the old voice name.
    	m_stMess = null;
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
    	// One hundred zeros, so $T(0) to $T(99) exist before any script reads them.
    	for (int i =0;i<100;i++){
    		m_threadVariables.add(0);
    	}
    	
    	// A running sub-thread engine is stopped and dropped, so it cannot keep changing the
    	// shared database.
    	if (m_pSubThreadEngine != null){
    		m_pSubThreadEngine.stopScript();
    		m_pSubThreadEngine = null;
    	}
    	theadWaitStartTime = 0; 
    	threadSleeepDuration = 0;
    	
    }
    
	/**
	 * Loads both macro scripts as UTF-8 text and indexes their "#label NAME" lines: the key is the
	 * file prefix plus the upper-cased name and the value is the zero-based line index, so "#label
	 * init" on the fifth line of macrosys.src becomes "macrosys:INIT" → 4. A repeated label keeps
	 * its last line.
	 */
	public void loadSystemScript(){
    	// load 2 macro , macrosys.src,macrosys2.src
    	this.macrosysLabelTable = new HashMap<String,Object>(1000);
    	this.macrosysScript = GlobalMacro.getResourceText(KDDirector.theApp,"macrosys.src","UTF-8");
    	this.macrosys2Script = GlobalMacro.getResourceText(KDDirector.theApp,"macrosys2.src","UTF-8");
		int iLine = 0;
        for (String line : this.macrosysScript)
        {
            if (line.startsWith("#label ")) {
                // Drops the seven characters of "#label " and trims the rest.
                String label = line.substring(7).trim();
                macrosysLabelTable.put(String.format("macrosys:%s",label.toUpperCase()), iLine);
            }
            iLine++;
        }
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
	
	/**
	 * Stores the address and posts message 2, so the view is built on the handler's thread; a null
	 * address posts nothing.
	 */
	public void loadWebView( String strUrl ) {
		m_strWebUrl = strUrl;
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
		// Posts message 3; the handler does nothing when no web view is open.
		Message msg = new Message();
		msg.what = 3;
		handler.sendMessage(msg);
	}
	
	// load the phone web view
	public void loadPhoneWebView( CGPoint point, int width) {
		// Posts message 10 with the width and point; the handler loads its own page into the view.
		m_strWebUrl = "http://www.google.com";
		Message msg = new Message();
		msg.what = 10;
		msg.arg1 = width;
		msg.obj = point;
		handler.sendMessage(msg);
	}
	
	// remove phone web view
	public void removePhoneWebView() {
		// Posts message 11; nothing happens when no phone web view exists.
		Message msg = new Message();
		msg.what = 11;
		handler.sendMessage(msg);
	}
	
	
	// this is the inner GameEngine handler 
	void innerThread() {
		
		// One step of the resource download, called by onProcess each frame for the main engine
		// only. In step 0, once checkResource passes, a free download ends (progress removed,
		// phase popped, a held script resumed), a return to the store reopens it, and otherwise
		// the macro scripts load and the game view opens on slot 49; each branch moves to step 90
		// so the check is not repeated.
		switch( m_nDownloadPhase ) {
		case 0:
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
			m_nDownloadPhase = 0;
			break;
		default:
			break;
		}
	}
    
    // show the purchase dialog 
	public void showPurchaseDialog( boolean bPurchase ) {
		// Posts message 6 for a purchase and 7 otherwise.
		Message msg = new Message();
		msg.what = bPurchase?6:7;
        handler.sendMessage(msg);
	}
    
    // event process 
    public void eventProcess( int event ) {
		
    	// Routes a UI event code by the current game phase. In auto or skip mode any event only
    	// sets the read-mode mark to 0 and is consumed, and while the display animates events are
    	// ignored. Codes 28673 to 28679 drive phases 7 and 8, 30000 presses No on an open dialog,
    	// and the other codes are the dialog and view constants.
    	int gp = getGamePhase();		// get game phases
    	
    	/* skipping/auto mode process */
    	if( isAuto() || isSkipping() ) {			
    		m_pDisplay.setReadModeMark(0); 
    		return;
    	}
    	
    	if (m_pDisplay.isAnimating()) {
    		return;
    	}
    	
    // switch by game phase
    switch( gp ) {
    // Phase 1: event 28673 opens the title view.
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
    	if( event == HelpView.BTN_CLOSE ) {
    		m_pDisplay.removeHelpView();
    	}
    	break;
    case 4:
    	switch(event) {
    	case ConfigView.BTN_CLOSE:
    		m_pDisplay.removeView( 2560 );
    		break;
    	case ConfigView.BTN_SCREEN_MODE:
			m_pDisplay.reLayoutView();
			break;
		default:
			break;
    	}
		break;
		
    case 5:
    case 23:
    	// Phases 5 and 23: 2818 closes the view; any other code below 28673 picks slot event -
    	// 2820, so 2823 loads slot 3, with false as loadGameView's first flag in phase 5 and true
    	// in phase 23.
    	if( event < 28673 ) {
    		if(event  == 2818){
    			m_pDisplay.removeView(2816);
    			break;
    		}
    		int gamePhase = getGamePhase();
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
    		// Phase 6: 3074 closes the view; any other code below 28673 saves to slot event -
    		// 3076, so 3080 saves slot 4, and refreshes that slot's entry.
    		if(event  == 3074){
    			m_pDisplay.removeView(3072);
    			break;
    		}
    		int nSlot = (event-3076);
    		saveGamePhase(nSlot, false);
    		m_pDisplay.refreshSaveView(nSlot);
    	}
    	break;
    	
	case 7:
	case 8:
		switch (event){
		// Phases 7 and 8; flag 2610 blocks every case below except 28678 and 28679. Event 28673 in
		// phase 7 sets quick read; in phase 8 it first shows a hidden text panel, otherwise it
		// stops the voice, restores full sound volume, clears the panel unless variable 2305 is 1
		// and resumes the script.
		case 28673:
			if( ! getFlag( 2610 ) ) {
				switch( getGamePhase() ) {
				case 7:
					m_bQuickRead = true;
					break;
				case 8:
					if( !m_pDisplay.m_vwTextPanel.getVisible() ) {
						m_pDisplay.m_vwTextPanel.setVisible( true );
					} else {
						removeSound( 2, 0 );
						changeSoundVol( true );
						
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
		// 28674, 28676 and 28677 set read-mode marks 1, 3 and 2 and resume the script.
		case 28674:
			if( ! getFlag( 2610 ) ) {
				m_pDisplay.setReadModeMark( 1 );
				runScript();
			}
			break;
		// 28675 in phase 8 opens the game menu after pausing sound and saving icon data, unless a
		// movie is playing; while a sub-thread engine runs it clears flag 449 instead.
		case 28675:
			if( ! getFlag( 2610 ) ) {
				switch( gp ) {
				case 7:
					m_bQuickRead = true;
					break;
				case 8:
					if( m_pSubThreadEngine != null && m_pSubThreadEngine.isRunning()  ) {
						setFlag( 449, false );
						
					}else {
						try {
							// the menu stays closed while a movie is playing
							if( m_movPlayer != null && m_movPlayer.isPlaying() ) {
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
		// 28678 hides the text panel and 28679 opens the text log, both only in phase 8.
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

	// Phase 9, the game menu: quick save writes slot 48, the same slot AutoSave uses.
	case 9:
		switch( event ) {
		case GameMenu.BTN_QUICK_SAVE:
			saveGamePhase(48,true);
			break;
		case GameMenu.BTN_QUICK_LOAD:
			m_pDisplay.loadSaveLoadView( 2 );
			break;
		case GameMenu.BTN_SAVE:
			m_pDisplay.loadSaveLoadView( 0 );
			break;
		case GameMenu.BTN_LOAD:
			m_pDisplay.loadSaveLoadView( 1 );
			break;
		case GameMenu.BTN_CONFIG:
			m_pDisplay.loadConfigView();
			break;
		case GameMenu.BTN_TIPS:
			m_pDisplay.loadTipsView();
			break;
		case GameMenu.BTN_HELP:
			m_pDisplay.loadHelpView();
		    break;
		// Going to the title stops and destroys any movie, then calls loadStart(-1, true), which
		// resets the game data and starts the script anew, followed by a half-second fade.
		case GameMenu.BTN_TITLE:
			m_pDisplay.changeSettingBtnStatus(false);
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
	// Phase 13: the link buttons open pages in the web view; two of them push phase 40 first,
	// which message 3 pops when the page closes, and 3592 removes the info view.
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
		if( event == AlbumPage.BTN_CLOSE ) {
			m_pDisplay.removeView( 5376 );
		}
		break;	
	// Phases 15 and 29: close removes view 8448, and EVENT_STOP_MOVIE stops and destroys the
	// player.
	case 15:
	case 29:
		if( event == MovieView.BTN_CLOSE ) {
	           m_pDisplay.removeView( 8448 );
		} else if( event == MovieView.EVENT_STOP_MOVIE ) {
			if(m_movPlayer != null ) {
				if( m_movPlayer.isPlaying() ) {
					m_movPlayer.stopPlayback();
				}
				destroyMoviePlayer();
			}
		}
		break;
	// Phase 16: event 28677 ends the movie; since the player's tag is 16, destroyMoviePlayer pops
	// the phase and resumes the script.
	case 16:
		if( event == 28677) {
			if(m_movPlayer != null) {
				m_movPlayer.stopPlayback();
			}
			destroyMoviePlayer();
		}
		break;
	case 17:
		if( event == MusicView.BTN_CLOSE) {
			m_pDisplay.removeView( 5888 );
		}
		break;
	// Phase 18 removes view 9984 on any event.
	case 18:
			m_pDisplay.removeView( 9984 );
		break;
	case 19:
		if( event == AlbumShow.EVENT_CLOSE ) {
			AlbumShow pShowVW = (AlbumShow)m_pDisplay.getDescentChild( 5632 );
			if( pShowVW != null ) {
				pShowVW.closeShow();
			}
		}
		break;
	case 20:
		if( event == TipsView.BTN_CLOSE ) {
			m_pDisplay.removeView( 9728 );
		}
		break;
	// Phases 21 and 30: event 30000 acts as a press on the open dialog's No button.
	case 21:
		if( event == 30000 ) {
			CheckView vwCheck = (CheckView)m_pDisplay.getDescentChild( 3328 );
			if( vwCheck != null ) {
				KDView btnView = (KDView)vwCheck.getChild( CheckView.BTN_NO );
				if( btnView != null ) {
					vwCheck.btnAction( btnView );
				}
			}
		}
		break;
	case 24:
		if( event == AchievementView.BTN_CLOSE ) {
			m_pDisplay.removeView( 12544 );
		}
		break;
	case 25:
		if( event == ClearListView.BTN_CLOSE ) {
			m_pDisplay.removeView( 12800 );
		}
		break;
	case 30:
		if( event == 30000 ) {
			AlertView vwAlert = (AlertView)m_pDisplay.getDescentChild( 13568 );
			if( vwAlert != null ) {
				KDView btnView = (KDView)vwAlert.getChild( AlertView.BTN_NO );
				if( btnView != null ) {
					vwAlert.btnClick( btnView );
				}
			}
		}
		break;
	// Phase 502 moves to the next attachment; phase 503 scrolls it up for 28673 or 28678 and down
	// for 28679.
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
		if( event == MessageView.EVENT_OK ) {
			m_pDisplay.removeMessageView( 4 );
		}
		break;
	// Phases 1003 and 1012: OK resets the connection counter and moves to phase 1000; cancel only
	// removes the message view.
	case 1003:
		if( event == MessageView.EVENT_OK ) {
            m_nConTime = 0;
			m_pDisplay.removeMessageView( 1 );
			setGamePhase( 1000 );
		} else if( event == MessageView.EVENT_CANCEL ) {
			m_pDisplay.removeMessageView( 0 );
		}
		break;
	// Phase 1004: OK moves to 1005 and stops the script; cancel returns to the preview in a
	// suspended game or stays in 1004; YES deletes a voice pack and moves to 1008; DELETE and KEEP
	// move to phase 30. The tests run in order, and the first match that breaks ends the case.
	case 1004:
		if( event == MessageView.EVENT_OK ) {
			m_pDisplay.removeMessageView( 7 );
			setGamePhase( 1005 );
			stopScript();
			break;
		}
		if( event == MessageView.EVENT_CANCEL ) {
			if( m_bSuspend ) {
				returnPreview();
			} else {
				m_pDisplay.removeMessageView( 0 );
				setGamePhase( 1004 );
			}
		}
		if( event == MessageView.EVENT_YES ) {
			// Product 0 counts as pack 1; pack 1 deletes voice01.pak to voice11.pak, while any
			// other pack deletes only its own file, so product 5 deletes voice05.pak.
			m_nVoicePak = m_nProductID;
			if( m_nProductID == 0 ) {
				m_nVoicePak = 1;
			}
		    
			// delete the downloaded voice pack files
			if( m_nVoicePak == 1 ) {
			 	for( int i = 1;i < 12;i++ ) {
			 		File fileObj = new File( new StringBuilder(String.valueOf(kdMacros.USER_PATH))
	    	 										.append(String.format("voice%02d.pak", i))
	        											.toString() );
			 		fileObj.delete();
			 	}
			} else {
				File fileObj = new File( new StringBuilder(String.valueOf(kdMacros.USER_PATH))
 						.append(String.format("voice%02d.pak", m_nVoicePak))
						.toString() );
				fileObj.delete();
			}
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
			break;
		}
		if( event == MessageView.EVENT_NO ) {
			m_pDisplay.removeMessageView( 0 );
			setGamePhase( 1004 );
			break;
		}
		if( event == MessageView.EVENT_DELETE ) {
			setGamePhase( 30 );
			m_pDisplay.removeMessageView( 82 );
			break;
		}
		if( event == MessageView.EVENT_KEEP ) {
			setGamePhase( 30 );
			m_pDisplay.removeMessageView( 0 );
			break;
		}
		if( event == StoreView.BTN_CLOSE ) {
			m_pDisplay.removeStoreView();
		}
		break;
	// Phase 1006 handles OK and cancel like phase 1004 but does not stop the script.
	case 1006:
		if( event == MessageView.EVENT_OK ) {
			m_pDisplay.removeMessageView( 7 );
			setGamePhase( 1005 );
		} else if( event == MessageView.EVENT_CANCEL ) {
			if( m_bSuspend ) {
				returnPreview();
			} else {
				m_pDisplay.removeMessageView( 0 );
				setGamePhase( 1004 );
			}
		}
		break;
	// Phases 1007 and 1011: OK resumes a suspended game; otherwise 1007 goes to 1004, and 1011
	// goes to phase 2 when m_bTitle is set and to 1004 if not.
	case 1007:
		if( event == MessageView.EVENT_OK ) {
			m_pDisplay.removeMessageView( 10 );
			if( m_bSuspend ) {
				runScript();
			} else {
			    setGamePhase( 1004 );
			}
		}
		break;
	// Phase 1009: OK moves to 1008; cancel resumes a suspended script or goes to phase 2 or 1004
	// in the same way.
	case 1009:
		if( event == MessageView.EVENT_OK ) {
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
		} else if( event == MessageView.EVENT_CANCEL ) {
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
		if( event == MessageView.EVENT_OK ) {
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
		if( event == MessageView.EVENT_OK ) {
            m_nConTime = 0;
			m_pDisplay.removeMessageView( 1 );
			setGamePhase( 1000 );
		} else if( event == MessageView.EVENT_CANCEL ) {
			m_pDisplay.removeMessageView( 0 );
		}
		break;
	// Phase 1013: YES picks the pack (product 0 → 1) and moves to 1008; NO in a suspended game
	// sets m_bVoiceRequest and resumes the script, otherwise it moves to 1004 unless the phase is
	// 2.
	case 1013:
		if( event == MessageView.EVENT_YES ) {
			m_nVoicePak = m_nProductID == 0 ? 1 : m_nProductID;
			m_pDisplay.removeMessageView( 12 );
			setGamePhase( 1008 );
		}else if( event == MessageView.EVENT_NO ) {
			if( m_bSuspend ) {
				m_bVoiceRequest = true;
				m_pDisplay.removeMessageView( 0 );
				runScript();
			} else {
				m_pDisplay.removeMessageView( 0 );
			    if( getGamePhase() != 2 ) {
			    	setGamePhase( 1004 );
			    }
			}
		}
		break;
	// Phase 8000 only acknowledges the offline message.
	case 8000:
		if( event == MessageView.EVENT_OFFLINE_OK ) {
	         m_pDisplay.removeMessageView( 0 );
		}
        break;
	case 8001:
		if( event == MessageView.EVENT_YES ) {
			// restart the resource check as a free download
			m_pDisplay.removeMessageView( 0 );
			// Phase 8001, entered from checkPurchase: YES sets product 1, marks a free download,
			// resets the downloader's checks to step 0 and enters phase 217, and innerThread
			// carries on from there.
			m_nProductID = 1;
			m_bFreeDownload = true;
			m_resourcedownloader.m_bCheckResource = false;
			m_resourcedownloader.m_bCheckedReqPack = false;
			m_nDownloadPhase = 0;
			setGamePhase( 217 );
		}else if( event == MessageView.EVENT_NO ) {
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
    	// Returns 0 to limit - 1 from a new Random each call, so 11407 gives at most 11406; a
    	// limit of 0 or less returns 0.
    	if (limit <= 0 ) return 0;
        Random randomGenerator = new Random( );
        return randomGenerator.nextInt(limit);
    }

	public boolean isRunning() {
		// True exactly while the script timer exists, between runScript and stopScript.
		if (m_engineTimer != null) {
			return true;
	    } else 
	    {
	    	return false;
	    }
		
	}
	
	/**
	 * Copies one voice clip out of voiceNN.pak into voices/<name>.sdt under USER_PATH and returns
	 * that path, or null. The chapter is taken from characters 2 and 3 of the scenario name in
	 * variable 324 ("SG03_12" → 3 → voice03.pak), and the pack must pass checkVoicePak. The pack
	 * starts with the text "filemark", and from byte 64 holds 64-byte entries of a 32-byte name, a
	 * 16-byte ASCII offset and a 16-byte ASCII size.
	 */
	public String extractSound(int nType, String soundName) throws IOException //sdt only
	{
		String packName = null;
		String strSound = soundName + ".sdt";
		String scenaroName = GlobalMacro.toStringAny(getValueForVariable(324));
		 if (scenaroName != null && scenaroName.startsWith("SG"))
		 {
		  int chapter = GlobalMacro.ObjectToInt(scenaroName.substring(2,4));
		  if(!checkVoicePak(chapter))
		  {
			  return null;
		  }
		 
		  packName = String.format("voice%02d", chapter);
		 }
		// Entries are matched on the upper-cased name plus ".m4a", so "may_0012" looks for
		// "MAY_0012.M4A".
		String soundFileName = soundName.toUpperCase() + ".m4a";
		soundFileName = soundFileName.trim();
		
		byte[] read4 = new byte[4];
		byte[] read8 = new byte[8];
		byte[] read16 = new byte[16];
		byte[] read32 = new byte[32];
		
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(kdMacros.USER_PATH + packName +".pak", "r"))
		{
			randomAccessFile.readFully(read8, 0, 8);
			String fileMark = new String(read8).trim();
			if(!fileMark.equals("filemark"))
			{
				return null;
			}
			randomAccessFile.seek(56);
			randomAccessFile.read(read4);
			// The entry count is four ASCII bytes at offset 56; the header then spans (count + 1)
			// × 64 bytes, so 3 entries give 256 bytes, with entry 0 at byte 64 and entry 2 at byte
			// 192.
			int fileCount = GlobalMacro.ObjectToInt(new String(read4).trim());
			// every header entry is 64 bytes: name(32), offset(16), size(16)
			int headerSize = ((fileCount+1)<<6);
			int realNumber = 0;
			String voicePath = null;
			int fileSize = 0;
			int fileOff = headerSize;
			randomAccessFile.seek(1<<6);
			// start searching from the entry after the last hit
			for(int i=0; i<fileCount; i++)
			{
				// The probe wraps around: with 10 entries and m_cacheNumber 8 the order is 8, 9,
				// 0, 1 and so on up to 7.
				realNumber = (m_cacheNumber+i)%fileCount;
				randomAccessFile.seek((realNumber+1)<<6);
				randomAccessFile.read(read32);
				if(new String(read32).trim().equals(soundFileName))
				{
					m_cacheNumber = (realNumber+1)%fileCount;
					voicePath = soundFileName;
					randomAccessFile.seek(((realNumber+1)<<6)+32);
					randomAccessFile.read(read16);
					fileOff = GlobalMacro.ObjectToInt(new String(read16).trim());
					randomAccessFile.seek(((realNumber+1)<<6)+48);
					randomAccessFile.read(read16);
					fileSize = GlobalMacro.ObjectToInt(new String(read16).trim());
					break;
				}
			}
			if(voicePath != null)
			{
				String strPath = kdMacros.USER_PATH +"voices/";
				File voiceFile = new File(strPath+strSound);
				// A file left from an earlier extract is reused only when its length equals the
				// entry size; otherwise it is written again.
				if(voiceFile.exists() && voiceFile.length()==fileSize)
				{
					randomAccessFile.close();
					return strPath+strSound;
				}
				
				FileOutputStream out = null;
				try
				{
					out = new FileOutputStream(voiceFile);
				}
				catch (FileNotFoundException e1)
				{
					e1.printStackTrace();
					return null;
				}
				DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(out));
				int tempSize = fileSize;
				byte[] tempBuffer = null;
				// Data offsets count from the end of the header, so a header of 256 bytes and an
				// offset of 1000 start reading at byte 1256.
				long entryPos = headerSize + fileOff;
				try
				{
					randomAccessFile.seek(entryPos);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Copies in 1024-byte blocks and shrinks the buffer for the tail, so 2500 bytes go
				// as 1024, 1024 and 452; a short read just loops again, and end of file stops the
				// copy.
				if(tempSize < 1024)
				{
					tempBuffer = new byte[tempSize];
				}
				else
				{
					tempBuffer = new byte[1024];
				}
				while(tempSize > 0)
				{
					int readSize = randomAccessFile.read(tempBuffer);
					if(readSize == -1)
					{
						break;
					}
					fos.write(tempBuffer, 0, readSize);
					tempSize -= readSize;
					if(tempSize < 1024)
					{
						tempBuffer = new byte[tempSize];
					}
				}
				fos.close();
				out.close();
				
				randomAccessFile.close();
				return strPath+strSound;
			}
			//voicePath is null
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		// Reached when the pack cannot be opened or no entry has the name; playVOC then treats the
		// voice as missing.
		kdMacros.KDLOG("SteinsGate",
         "음성실패2 " + soundName);
		return null;
	}

	/**
	 * Writes movies1/<name>.mp4 under USER_PATH for the player. When no player exists it first
	 * deletes every file in movies1, or creates the folder, so the file of a playing movie is left
	 * alone. "op" is copied from the asset movies/op.mp4; other names are read from
	 * movies/<name>.sdt under USER_PATH and the first 100 bytes of the first block are XORed with
	 * 0x64. Any read or write error finishes the activity.
	 */
	void convertMovie(String strMovieName) throws IOException
	{
		try
		{
			//create folder
			if(m_movPlayer == null)
			{
				File movieFolder = null;
				movieFolder = new File(kdMacros.USER_PATH + "movies1" + "/");
				if(movieFolder != null)
				{
					if(movieFolder.exists())
					{
						File[] list = movieFolder.listFiles();
						for(int i=0; i<list.length; i++)
						{
							list[i].delete();
						}
					}
					else
					{
						movieFolder.mkdirs();
					}
				}
			}
			//执行转换过程
			InputStream fis = null;
			if(strMovieName.equals("op"))
			{
				fis = KDDirector.theApp.getAssets().open("movies/"+strMovieName+".mp4");
			}
			else 
			{
				fis = new FileInputStream(kdMacros.USER_PATH + "movies/" + 
					strMovieName + ".sdt");
			}
			DataInputStream dataIn = new DataInputStream(
					new BufferedInputStream(fis));
			FileOutputStream out = new FileOutputStream(
					kdMacros.USER_PATH + "movies1/" + strMovieName +".mp4");
			DataOutputStream fos = new DataOutputStream(new BufferedOutputStream(out));
			byte[] tempBuffer = new byte[1024];
			int numread;
			// Turns true after the first block, so only that block is changed.
			boolean bEncode = false;
			while((numread=dataIn.read(tempBuffer))>0)
			{
				if(strMovieName.equals("op"))
				{
					for(int k=0; k<100; k++)
					{
						tempBuffer[k] = tempBuffer[k];
					}
				}
				else if(!bEncode)
				{
					// only the first 100 bytes of the file are masked
					for(int k=0; k<100; k++)
					{
						tempBuffer[k] ^= 0x64;
					}
				}
				bEncode = true;
				fos.write(tempBuffer, 0, numread);
			}
			fos.close();
			out.close();
			dataIn.close();
			fis.close();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
			kdMacros.KDLOGERROR("SteinsGate", 
					"movies:" + strMovieName + " read failed !!!");
			Log.e("SteineGate;China;No Movie", 
					"assetExists failed: " + strMovieName);
			KDDirector.theApp.finish();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			kdMacros.KDLOGERROR("SteinsGate", 
					"movies:" + strMovieName + " read failed !!!");
			Log.e("SteineGate;China;No Movie", 
					"assetExists failed: " + strMovieName);
			KDDirector.theApp.finish();
		}
	}
	
	/**
	 * Starts a new thread running playBGM2, so file lookup and prepare() stay off the caller's
	 * thread; the result is true whether or not the track ends up playing.
	 */
	public boolean playBGM(String fileName, int lVolume)
	{
		runBGMCommand runCom = new runBGMCommand(fileName, lVolume);
		runCom.start();
		return true;
	}
	
	class runBGMCommand extends Thread
	{
		String fileName;
		int lVolume;
		
		public runBGMCommand(String fileName, int lVolume)
		{
			this.fileName = fileName;
			this.lVolume = lVolume;
		}
		
		@Override
		public void run()
		{
			playBGM2(fileName, lVolume);
		}
	}

	/**
	 * Synchronized, so overlapping playBGM threads switch tracks one at a time. A null or empty
	 * name stops and releases the BGM and returns false; otherwise the track is opened, given its
	 * volume or fade, started and kept looping by reopening it on completion.
	 */
	public synchronized boolean playBGM2(String fileName, int lVolume)
	{
		if(fileName == null || fileName.length()==0)
		{
			//going to stop
			if(m_sndBGM.pPlayer != null)
			{
				m_sndBGM.isValid = false;
				try
				{
					m_sndBGM.pPlayer.pause();
					m_sndBGM.pPlayer.stop();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Log.i("test", "Mediaplayer stop=" + e.getMessage());
				}
				m_sndBGM.pPlayer.release();
				m_sndBGM.pPlayer = null;
			}
			if(m_sndBGM.strSound != null)
			{
				m_sndBGM.strSound = null;
			}
			return false;
		}
			
		// The lower-cased name gets "nl" unless it already ends in "nl" or "st", so "bgm04"
		// becomes "bgm04nl".
		String strFileName = fileName.toLowerCase();
		String originalFileName = strFileName;
		if (!strFileName.endsWith("nl") && !strFileName.endsWith("st"))
		{
			strFileName += "nl";
		}
		// The comparison uses the suffixed name, so "bgm04" and "bgm04nl" count as the same track
		// and an already loaded track is not restarted.
		if(m_sndBGM.pPlayer != null && m_sndBGM.strSound.equals(strFileName))
		{
			//the same sound
			return false;
		}
		
		//stop old bgm
		if(m_sndBGM.pPlayer != null)
		{
			m_sndBGM.isValid = false;
			try
			{
				m_sndBGM.pPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop=" + e.getMessage());
			}
			m_sndBGM.pPlayer.release();
			m_sndBGM.pPlayer = null;
		}
		if(m_sndBGM.strSound != null)
		{
			m_sndBGM.strSound = null;
		}
		
		// Variable 2195 receives the suffixed name; variable 2194, further down, receives the name
		// as given.
		setOnlyVarValue(2195, strFileName);
		
		//read bgm file
		String path = kdMacros.USER_PATH
		        + "sounds/" + strFileName + ".sdt";
		File fileURL = new File(path);
		// Lookup order: USER_PATH/sounds/<name>nl.sdt, then the asset sounds/<name>nl.m4a, then
		// the unsuffixed name in both places; when all four are missing the activity is finished.
		if (!fileURL.exists()) {
            if (GlobalMacro.assetExists(KDDirector.theApp,
                    "sounds/" + strFileName + ".m4a"))
            {
                path = "sounds/" + strFileName + ".m4a";
            } else {
                strFileName = originalFileName;
                path = kdMacros.USER_PATH
                        + "sounds/" + strFileName + ".sdt";
                fileURL = new File(path);
                if (!fileURL.exists()) {
                    if (GlobalMacro.assetExists(KDDirector.theApp,
                            "sounds/" + strFileName + ".m4a"))
                    {
                        path = "sounds/" + strFileName + ".m4a";
                    } else {
                        kdMacros.KDLOG("SteinsGate",
                                "배경음열기 실패 name:" + strFileName);
                        Log.e("SteineGate;China;No BGM", "assetExists failed: "
                                + strFileName);
                        KDDirector.theApp.finish();
                        return false;
                    }
                }
            }
        }
		//create a new MediaPlayer instance
		m_sndBGM.pPlayer = new MediaPlayer();
		//set audio type
		m_sndBGM.pPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_sndBGM.strSound = strFileName;
		// -1 means full channel volume 100, 0 or more is kept as given, and anything below -1
		// keeps the previous channel volume.
		if(lVolume == -1)
		{
			m_sndBGM.nChannelVol = 100f;
		}
		else if(lVolume > -1)
		{
			m_sndBGM.nChannelVol = lVolume;
		}
		
		// Variable 1083 gives a fade length in 60ths of a second; in skip mode or at 0 the volume
		// is set at once to BGM volume × channel volume / 10000, so 80 and 100 give 0.8.
		int fadeTime = GlobalMacro.ObjectToInt(getValueForVariable(1083));
		if (isSkipping() || fadeTime == 0)
        {
            float vol = (float) (m_nBGMVolum * m_sndBGM.nChannelVol / 100f / 100.0);
            m_sndBGM.pPlayer.setVolume(vol, vol);
        }
        else
        {
            //首次设置实际音量
            setOnlyVarValue(1083, 0);
            // Variable 1083 was cleared just above, so only this start fades; the fade thread
            // raises the volume from 0 to this target in ten steps while prepare and start go on
            // here.
            float targetVol = (float) (m_nBGMVolum * m_sndBGM.nChannelVol / 100f / 100.0);
            HashMap<String, Object> volumeFadeData = new HashMap<String, Object>();
            volumeFadeData.put("player", m_sndBGM.pPlayer);
            volumeFadeData.put("start", 0);
            volumeFadeData.put("target", targetVol);
            volumeFadeData.put("fadeTime", fadeTime);
            m_sndBGM.pPlayer.setVolume(0f, 0f);
            fadeVolumeCallBack fadecallback = new fadeVolumeCallBack(volumeFadeData);
            new Thread(fadecallback).start();
        }
		try 
		{	
			// A file under USER_PATH is opened through a descriptor; otherwise the path names an
			// asset, opened with its offset and length.
			if(new File(path).exists())
			{
				FileInputStream fis = new FileInputStream(path);
				FileDescriptor fd = fis.getFD();
				m_sndBGM.pPlayer.setDataSource(fd);
				fis.close();
			} 
			else
			{
				AssetFileDescriptor afd =  KDDirector.theApp.getAssets().openFd(path);
				m_sndBGM.pPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			m_sndBGM.pPlayer.prepare(); // might take long! (for buffering,
										// etc)
			m_sndBGM.pPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					Log.i("test", "onPrepared");
				}
			});
			m_sndBGM.pPlayer.start();
			m_sndBGM.isValid = true;
			// restart the same track when it ends
			m_sndBGM.pPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						
						mp.stop();
						mp.reset();
						// The player has been reset, so the same track is reopened by its stored
						// name, trying USER_PATH before the assets.
						String path = kdMacros.USER_PATH
						        + "sounds/" + m_sndBGM.strSound + ".sdt";
						File fileURL = new File(path);
						if(fileURL.exists())
						{
							FileInputStream fis = new FileInputStream(path);
							FileDescriptor fd = fis.getFD();
							mp.setDataSource(fd);
							fis.close();
						}
						else
						{
							AssetFileDescriptor afd = KDDirector.theApp.getAssets().openFd("sounds/" + m_sndBGM.strSound + ".m4a");
							mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
							afd.close();
						}
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.prepare();
						mp.start();
					} 
					catch (Exception e) 
					{
						Log.i("test", "onCompletion IOException="
								+ e.getMessage());
						e.printStackTrace();
					}
				}
			});
			m_sndBGM.pPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.i("test", "onError=" + what);
					mp.release();
					return false;
				}
			});
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		strFileName = originalFileName;
		setOnlyVarValue(2194, strFileName);

		// The BGM record marks these two tracks under their "st" names.
		if (strFileName.equals("bgm54nl"))
		{
			strFileName = "bgm54st";
		}
		if (strFileName.equals("bgm50nl"))
		{
			strFileName = "bgm50st";
		}
		m_database.setBGMFlag(strFileName);

		// Length in milliseconds from the prepared player; variable 2171 gets whole seconds
		// (125400 ms → 125).
		int nTime = m_sndBGM.pPlayer.getDuration();

		//set timer for BGM
		setOnlyVarValue(2172, 0);
		// Variable 2172 was reset to 0 just before this.
		setOnlyVarValue(2171, nTime / 1000);
		
		return true;
	}
	
	// converts a sample count at 44100 Hz to milliseconds
	private int getMilliSecFromWave(int count)
	{
		// The long multiply keeps counts above about 2.1 million samples from overflowing; 88200
		// samples give 2000 ms.
		return (int)(count*1000L/44100);
	}
	
	/**
	 * Plays one effect on channel 0, 1 or 2 (another index throws). The old player on the channel
	 * is released first, and for channel 2 the ring and vibration replay variables 504 and 505 are
	 * emptied. An empty name, or a one-shot effect while skipping, returns false without playing,
	 * and a missing USER_PATH/sounds/<name>.sdt finishes the activity.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean playEFF(String pStrFileName, int lVolume, int nChannel, boolean bLoop)
	{
		if(m_sndEFF[nChannel].pPlayer != null)
		{
			try
			{
				m_sndEFF[nChannel].pPlayer.stop();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop=" + e.getMessage());
			}
			m_sndEFF[nChannel].pPlayer.release();
			m_sndEFF[nChannel].pPlayer = null;
		}
		//if voice channel
		if(nChannel == 2)
		{//voice
			setVarForKey(504, new Vector());
			setVarForKey(505, new Vector());
		}
		if(m_sndEFF[nChannel].strSound != null)
		{
			m_sndEFF[nChannel].strSound = null;
		}
				
		//load wave file
		String strFileName = pStrFileName == null ? null : pStrFileName.toLowerCase().trim();
		if (strFileName == null || strFileName.length() == 0 || (isSkipping()&&!bLoop))
		{
			return false;
		}
		
		String path = kdMacros.USER_PATH
		        + "sounds/" + strFileName + ".sdt";
		File fileURL = new File(path);
		if (!fileURL.exists())
		{
            kdMacros.KDLOG("SteinsGate",
                    "효과음열기 실패 name:" + strFileName);
            Log.e("SteineGate;China;No SE", "assetExists failed: "
                    + strFileName);
            KDDirector.theApp.finish();
            return false;
		}
		//create a new MediaPlayer instance
		m_sndEFF[nChannel].pPlayer = new MediaPlayer();
		
		try 
		{
			FileInputStream fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();
			m_sndEFF[nChannel].pPlayer.setDataSource(fd);
			fis.close();
		} 
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		m_sndEFF[nChannel].strSound = strFileName;
		if(lVolume == -1)
		{
			m_sndEFF[nChannel].nChannelVol = 100;
		}
		else if(lVolume > -1)
		{
			m_sndEFF[nChannel].nChannelVol = lVolume;
		}
		m_sndEFF[nChannel].bLoop = bLoop;
		
		int fadeTime = GlobalMacro.ObjectToInt(getValueForVariable(1084));
		if (isSkipping() || fadeTime == 0)
        {
            // Effect volume × channel volume / 10000, so 60 and 100 give 0.6; variable 1084 plays
            // the part 1083 plays for BGM.
            float vol = (float) (m_nEFFVolum * m_sndEFF[nChannel].nChannelVol / 100f / 100.0);
            m_sndEFF[nChannel].pPlayer.setVolume(vol, vol);
        }
        else
        {
            //首次设置实际音量
            setOnlyVarValue(1084, 0);
            float targetVol = (float) (m_nEFFVolum * m_sndEFF[nChannel].nChannelVol / 100f / 100.0);
            HashMap<String, Object> volumeFadeData = new HashMap<String, Object>();
            volumeFadeData.put("player", m_sndEFF[nChannel].pPlayer);
            volumeFadeData.put("start", 0);
            volumeFadeData.put("target", targetVol);
            volumeFadeData.put("fadeTime", fadeTime);
            m_sndEFF[nChannel].pPlayer.setVolume(0f, 0f);
            fadeVolumeCallBack fadecallback = new fadeVolumeCallBack(volumeFadeData);
            setOnlyVarValue(1084, 0);
            // As for the BGM, the fade runs on its own thread while the player is prepared and
            // started below.
            new Thread(fadecallback).start();
        }
		
		// A looping player repeats by itself; audioPlayerDidFinishPlaying also restarts a looping
		// channel whose player reports completion.
		if(m_sndEFF[nChannel].bLoop)
		{//set loop
			m_sndEFF[nChannel].pPlayer.setLooping(true);
		}
		try
		{
			m_sndEFF[nChannel].pPlayer.prepare();
		}
		catch (IllegalStateException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		m_sndEFF[nChannel].pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
		m_sndEFF[nChannel].pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
		
		try
		{
			m_sndEFF[nChannel].pPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i("test", "Mediaplayer start=" + e.getMessage());
		}
		return true;
	}
	
	class audioPlayerDecodeErrorDidOccur implements MediaPlayer.OnErrorListener
	{
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Returning false makes MediaPlayer call the completion listener after the error, so
			// audioPlayerDidFinishPlaying cleans up the channel as for a normal end.
			return false;
		}
		
	}
	
	public boolean checkVOCPlaying()
	{
		return false;
	}
	
	public boolean isVocPlaying()
	{
		// True while a voice player object exists, paused or not; the completion listener and
		// removeSound set it to null.
		if (m_sndVOC.pPlayer != null)
		{
			return true;
		}
		return false;
	}
	
	public void pauseVoc()
	{
		// Pauses the voice and stops the character animation; resumeVoc and resumeSound(2, …)
		// start both again.
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				if (m_sndVOC.pPlayer.isPlaying())
				{
					m_sndVOC.pPlayer.pause();
				}
				m_pDisplay.stopCHRAnimation();			
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer pause="+e.getMessage());
			}
		}
	}
	
	public void playVOC(Object nID)
	{
		// Stops and releases any voice, then plays m_stMess.strVoc unless it is empty or skip mode
		// is on. The clip comes from its pack through extractSound; when that fails checkPurchase
		// may ask for the packs and variable 2180 records the name.
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				m_sndVOC.pPlayer.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer stop="+e.getMessage());
			}
			m_sndVOC.pPlayer.release();
			m_sndVOC.pPlayer = null;
			m_pDisplay.stopCHRAnimation();	
			// Voice position and length variables go back to 0 when a voice is cut off.
			setOnlyVarValue(2179, 0);
			setOnlyVarValue(2178, 0);
		}
		String strVocName = m_stMess.strVoc;
		if (strVocName != null && strVocName.length() != 0)
		{
			if (isSkipping() == false)
			{
				// Variable 2181 holds the name of the voice about to play.
				setOnlyVarValue(2181, strVocName);
			}
			else
			{
				return ;
			}
		}
		else
		{
			return ;
		}
		String path =null;
		try {
			path = extractSound(2, strVocName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (path==null)
		{
			checkPurchase();
			kdMacros.KDLOG("SteinsGate", "보이스열기 실패 name:" + strVocName);
			setOnlyVarValue(2180, strVocName);
			return;
		}
		File fileURL = new File(path);
		if (!fileURL.exists())
		{
			checkPurchase();
			kdMacros.KDLOG("SteinsGate", "보이스열기 실패 name:" + strVocName);
			setOnlyVarValue(2180, strVocName);
			return ;
		}
		m_sndVOC.pPlayer = new MediaPlayer();
		try {
			FileInputStream fis = new FileInputStream(path);
			FileDescriptor fd = fis.getFD();
			m_sndVOC.pPlayer.setDataSource(fd);
			fis.close();
			} catch (Exception e) {
			e.printStackTrace();
			}
		float charaVolume = getVolume(strVocName);
		// Master voice volume × speaker percent / 10000, so 100 and 70 give 0.7.
		float fVolume = m_nVOCVolum * charaVolume/10000.0f;
		m_sndVOC.pPlayer.setVolume(fVolume, fVolume);
		try
		{
			m_sndVOC.pPlayer.prepare();
			m_sndVOC.pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
			m_sndVOC.pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
			m_sndVOC.pPlayer.start();

			// Any Visualizer or Equalizer left from an earlier clip is disabled and released before
			// new ones are bound to this player's session.
			if(m_sndVOC.mVisualizer!=null)
			{
				// Effects left from an earlier clip are disabled and released before new ones are
				// bound to this player's session.
				m_sndVOC.mVisualizer.setEnabled(false);
				m_sndVOC.mVisualizer.release();
				m_sndVOC.mVisualizer = null;
			}
			
			if(m_sndVOC.mEqualizer!=null)
			{
				m_sndVOC.mEqualizer.setEnabled(false);
				m_sndVOC.mEqualizer.release();
				m_sndVOC.mEqualizer = null;
			}
			
			m_sndVOC.mVisualizer = new Visualizer(m_sndVOC.pPlayer.getAudioSessionId());
			m_sndVOC.mVisualizer.setEnabled(false);
			m_sndVOC.mEqualizer = new Equalizer(0, m_sndVOC.pPlayer.getAudioSessionId());
			m_sndVOC.mEqualizer.setEnabled(true);
			// Largest capture size; FFT data arrives at half the maximum capture rate, and only
			// the FFT callback does any work.
			m_sndVOC.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
	        m_sndVOC.mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
	            @Override
	            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { }
	            @Override
	            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) { 
					// voice strength is the variance of the captured FFT bytes
					int value=0;
	            	int sum=0;
	            	int squaredSum=0;
	            	for (int i = 0; i < bytes.length; i++)
					{
						value = bytes[i];
						sum+= value;
						squaredSum+= value*value;
					}
					// Integer population variance: bytes {2, -2} give a sum of 0 and squares of 8,
					// so (8 - 0 / 2) / 2 = 4.
					m_sndVOC.voiceStrength = (squaredSum-sum*sum/bytes.length)/bytes.length;
					
	            }
	        }, Visualizer.getMaxCaptureRate() / 2, false, true);
	        m_sndVOC.mVisualizer.setEnabled(true);

		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		// The length is capped at 10 s; variable 2178 gets whole seconds (4300 ms → 4), variable
		// 2179 restarts at 0, and mes2v's auto wait reads 2178.
		int nTime = m_sndVOC.pPlayer.getDuration();
		if (nTime > 10000)
		{
			nTime = 10000;
		}
		// Ducks BGM and effects to half volume while the voice plays, when the AdjustVolume option
		// is on.
		changeSoundVol(false);
		setOnlyVarValue(2180, strVocName);
		setOnlyVarValue(2179, 0);
		setOnlyVarValue(2178, nTime/1000);
		m_pDisplay.startCHRAnimation();
	}
	
	public void playVib(int nCount)
	{
		if (vibrationTimer != null)
		{
			vibrationTimer.cancel();
		}
		vibrationTimer = null;
		if (isSkipping() == false)
		{
			
			long interval =0;
			switch (nCount) {
			case 1:
				interval = 1000L;
				break;
			case 2:
				interval = 500L;
				break;
			case 3:
				interval = 300L;
				break;
			default:
				break;
			}
			if(interval != 0.0)
			{
				vibrationTimer = new Timer();
				vibrationTimer.schedule(new vibrationCallback(), 0, interval); 
			}
		}
	}
	public void stopVibration()
	{
		if (vibrationTimer != null)
		{
			vibrationTimer.cancel();
			vibrationTimer = null;
		}
	}

	public class vibrationCallback extends TimerTask {

		public void run() {
			KDDirector director = KDDirector.sharedDirector();
			Vibrator vibrator = (Vibrator) KDDirector.theApp.getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(1000L);
		}
	}
	public void resumeVoc()
	{
		if (m_sndVOC.pPlayer != null)
		{
			try
			{
				m_sndVOC.pPlayer.start();
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.i("test", "Mediaplayer start="+e.getMessage());
			}
		}
	}
	
	public void resetEFFLoop(int nChannel)
	{
		if (m_sndEFF[nChannel].pPlayer != null)
		{
			m_sndEFF[nChannel].pPlayer.setLooping(false);
		}
	}
	
	public boolean checkEFFHalf(int nChannel)
	{
		try
		{
			if (m_sndEFF[nChannel].pPlayer != null && m_sndEFF[nChannel].pPlayer.isPlaying())
			{
				if (m_sndEFF[nChannel].pPlayer.getDuration()/2.0 > m_sndEFF[nChannel].pPlayer.getCurrentPosition())
				{
					return true;
				}
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	public boolean checkEFF(int nChannel)
	{
		try
		{
			
			if (m_sndEFF[nChannel].pPlayer != null && m_sndEFF[nChannel].pPlayer.isPlaying())
			{
				if (m_sndEFF[nChannel].pPlayer.getDuration() > m_sndEFF[nChannel].pPlayer.getCurrentPosition())
				{
					return true;
				}
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	
	public boolean resumeSound(int nType, int nChannel)
	{
			if(nType == 0)
			{
				if (m_sndBGM.pPlayer != null)
				{
					try
					{
						m_sndBGM.pPlayer.start();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer start="+e.getMessage());
					}
					
					m_sndBGM.isValid = true;
				}
				else
				{
					if (m_sndBGM.strSound == null)
					{
						return false;
					}
					return playBGM(m_sndBGM.strSound, (int)m_sndBGM.nChannelVol);
				}
				return true;
			}
			if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer != null)
				{
					try
					{
						m_sndEFF[nChannel].pPlayer.start();
					} catch (IllegalStateException e)
					{
						Log.i("EFF", "resume sound eff="+e.getMessage());
					}
					
					return true;
				}
				if (m_sndEFF[nChannel].strSound == null || m_sndEFF[nChannel].bLoop == false)
				{
					return false;
				}
				String sndName = kdMacros.USER_PATH+"sounds/"+m_sndEFF[nChannel].strSound+".sdt";
				File fileURL = new File(sndName);
				if (!fileURL.exists())
				{
					kdMacros.KDLOG("SteinsGate", "효과음열기 실패 name:" + m_sndEFF[nChannel].strSound);
					return false;
				}
				m_sndEFF[nChannel].pPlayer = new MediaPlayer();
				try {
					FileInputStream fis = new FileInputStream(sndName);
					FileDescriptor fd = fis.getFD();
					m_sndEFF[nChannel].pPlayer.setDataSource(fd);
					fis.close();
					} catch (Exception e) {
					e.printStackTrace();
					}
				float fVolume = (float)((m_nEFFVolum * m_sndEFF[nChannel].nChannelVol/100.0f)/100.0);
				m_sndEFF[nChannel].pPlayer.setVolume(fVolume, fVolume);
				if (m_sndEFF[nChannel].bLoop)
				{
					m_sndEFF[nChannel].pPlayer.setLooping(true);
				}
				try {
					m_sndEFF[nChannel].pPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_sndEFF[nChannel].pPlayer.setOnCompletionListener(new audioPlayerDidFinishPlaying());
				m_sndEFF[nChannel].pPlayer.setOnErrorListener(new audioPlayerDecodeErrorDidOccur());
				try
				{
					m_sndEFF[nChannel].pPlayer.start();
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.i("test", "Mediaplayer start="+e.getMessage());
				}
			}
			else if (nType == 2)
			{
				if (m_sndVOC.pPlayer != null)
				{
					m_pDisplay.startCHRAnimation();
					try
					{
						m_sndVOC.pPlayer.start();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer start="+e.getMessage());
					}
				}
			}
		return true;
	}
	
	
	
	public void stopDownload()
	{
		if (m_resourcedownloader != null)
		{
			m_resourcedownloader.stop();
		}
	}
	
	public void stopSound(int nType, int nChannel)
	{
		try
		{
			if (nType == 0)
			{
				if (m_sndBGM.pPlayer == null)
				{
					return ;
				}
				m_sndBGM.pPlayer.pause();
			}
			else if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer == null)
				{
					return ;
				}
				if (m_sndEFF[nChannel].bLoop == true)
				{
					m_sndEFF[nChannel].pPlayer.pause();
				}
				else
				{
					m_sndEFF[nChannel].pPlayer.stop();
					m_sndEFF[nChannel].pPlayer.release();
					m_sndEFF[nChannel].pPlayer = null;
					if (m_sndEFF[nChannel].strSound != null)
					{
						m_sndEFF[nChannel].strSound = null;
					}
					setVarForKey(nChannel + 501, new Vector<String>());
					if (nChannel == 2)
					{
						setVarForKey(504, new Vector<String>());
					}
				}	
			}
			else if (nType == 2)
			{
				pauseVoc();
			}
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			Log.i("mediaplayer", "stopSound="+e.getMessage());
		}
	}
	
	public void removeSound(int nType, int nChannel)
	{
		try
		{
			if (nType == 0)
			{
				if (m_sndBGM.pPlayer != null)
				{
					m_sndBGM.isValid = false;
					try
					{
						m_sndBGM.pPlayer.stop();
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i("test", "Mediaplayer stop="+e.getMessage());
					}
					m_sndBGM.pPlayer.release();
					m_sndBGM.pPlayer = null;
				}
				if (m_sndBGM.strSound != null)
				{
					m_sndBGM.strSound = null;
				}
				m_sndBGM.nChannelVol = 100.0f;
				setVarForKey(500, new Vector<String>());
			}
			else if (nType == 1)
			{
				if (m_sndEFF[nChannel].pPlayer != null)
				{
					m_sndEFF[nChannel].pPlayer.stop();
					m_sndEFF[nChannel].pPlayer.release();
					m_sndEFF[nChannel].pPlayer = null;
				}
				if (m_sndEFF[nChannel].strSound != null)
				{
					m_sndEFF[nChannel].strSound = null;
				}
				m_sndEFF[nChannel].nChannelVol = 100;
				m_sndEFF[nChannel].bLoop = false;
				setVarForKey(nChannel + 501, new Vector<String>());
				if (nChannel == 2)
				{
					setVarForKey(504, new Vector<String>());
					setVarForKey(505, new Vector<String>());
				}
			}
			else if (nType == 2)
			{		
				if (m_sndVOC.pPlayer != null)
				{
					m_pDisplay.stopCHRAnimation();	
					try
					{
						m_sndVOC.pPlayer.pause();
						m_sndVOC.pPlayer.stop();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally{
						m_sndVOC.pPlayer.release();
						m_sndVOC.pPlayer = null;
					}
				}
			}	
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			Log.i("mediaplayer", "removeSound="+e.getMessage());
		}
	}

	public void changeSoundVol(boolean bSkip)
	{
		if (m_fAdjustVolume != true) return ;
		
		try
		{
			float adjustVol = (bSkip ? 1.0f : 0.5f);
			if (m_sndBGM.pPlayer != null)
			{
				float fVolume = (float)(((m_nBGMVolum * adjustVol) * m_sndBGM.nChannelVol/100.0f)/100.0);
				m_sndBGM.pPlayer.setVolume(fVolume, fVolume);
			}
			
			for (int ii = 0; ii < 3; ++ii)
			{
				if (m_sndEFF[ii].pPlayer != null)
				{
					float fVolume = m_nEFFVolum * adjustVol * m_sndEFF[ii].nChannelVol/100.0f/100.0f;
					m_sndEFF[ii].pPlayer.setVolume(fVolume, fVolume);
				}		
			}
		}
		catch (Exception e) {
			Log.i("test", "setvolume exeption="+e.getMessage());
		}
	}
	public void setGlobalVolum(int nType, int nVolum)
	{
		if (nType == 0)
		{
			m_nBGMVolum = nVolum;
			if (m_sndBGM.pPlayer != null)
			{
				float fVolume = (float)((m_nBGMVolum * m_sndBGM.nChannelVol/100.0f)/100.0);
				m_sndBGM.pPlayer.setVolume(fVolume, fVolume);
			}
		}
		else if (nType == 1)
		{
			m_nEFFVolum = nVolum;
				if (m_sndEFF[0].pPlayer != null)
				{
					float fVolume = (float)((m_nEFFVolum * m_sndEFF[0].nChannelVol/100.0f)/100.0);
					m_sndEFF[0].pPlayer.setVolume(fVolume, fVolume);
				}
				if (m_sndEFF[1].pPlayer != null)
				{
					float fVolume = (float)((m_nEFFVolum * m_sndEFF[1].nChannelVol/100.0f)/100.0);
					m_sndEFF[1].pPlayer.setVolume(fVolume, fVolume);
				}
				if (m_sndEFF[2].pPlayer != null)
				{
					float fVolume = (float)((m_nEFFVolum * m_sndEFF[2].nChannelVol/100.0f)/100.0);
					m_sndEFF[2].pPlayer.setVolume(fVolume, fVolume);
				}
		}
		else if (nType == 2)
		{
			m_nVOCVolum = nVolum;
			if (m_sndVOC.pPlayer != null)
			{
				float fVolume = m_nVOCVolum/100.0f;
				m_sndVOC.pPlayer.setVolume(fVolume, fVolume);
			}	
		}
	}
	
	
	public void resumeAllSound()
	{
		resumeSound(0, 0);
		
		resumeSound(1, 0);
		resumeSound(1, 1);
		resumeSound(1, 2);
		
		resumeSound(2, 0);
	}
	
	public void stopAllSound()
	{
		stopSound(0, 0);
		
		stopSound(1, 0);
		stopSound(1, 1);
		stopSound(1, 2);
		
		stopSound(2, 0);
	}
	
	public void removeAllSound()
	{
		removeSound(0, 0);
		
		removeSound(1, 0);
		removeSound(1, 1);
		removeSound(1, 2);
		
		removeSound(2, 0);
	}
	
	public boolean playMovie(String pMovieName, boolean bFade, int _layer, int _repeat)
	{
		if (ShopActivity.isShowShop)
		{
			return false;
		}
		String movieName = pMovieName.toLowerCase().trim();
		try {
			convertMovie(movieName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the movie itself is started on the handler's thread
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("movieName", movieName);
		param.put("bFade", bFade);
		param.put("_layer", _layer);
		param.put("_repeat", _repeat);
		Message msg = new Message();
		msg.what = 0;
		msg.obj = param;
		handler.sendMessage(msg);
		return true;
	}

	public void myMovieFinishedCallback()
	{
		destroyMoviePlayer();
	}
	
	public void destroyMoviePlayer()
	{
		if (m_movPlayer != null)
		{
			m_pDisplay.removeMovieControl();
			m_movPlayer.setOnCompletionListener(null);
			// game state kept in the player's tag
			int tag = GlobalMacro.ObjectToInt(m_movPlayer.getTag());			
			Message msg = new Message();
			msg.what = 16;
			handler.sendMessage(msg);
			
			resumeAllSound();
			
		
			switch (tag) {
			case 15:
			case 26:
				rollbackGamePhase();
				break;
			case 16:
			case 27:
				rollbackGamePhase();
				runScript();
				break;
			case 29:
			{
				playBGM("bgm04",-1);
				rollbackGamePhase();
				break;
			}
			default:
				break;
			}
			if (getGamePhase() == 1)
			{
				m_pDisplay.animationPreview();
			}
			setFlag(1823, false);
			kdMacros.KDLOG("SteinsGate", "destroyMoviePlayer");
		}
	}
	
	
	public void setGamePhase(int nPhase)
	{
		if (getGamePhase() != nPhase)
		{
			m_arrGamePhase.add(new Integer(nPhase));
		}
	}
	
	public void rollbackGamePhase()
	{
		if (m_arrGamePhase.size() != 0)
		{
			m_arrGamePhase.remove(m_arrGamePhase.size()-1);
		}
		if (m_arrGamePhase.size() == 0)
		{
			kdMacros.KDLOG("SteinsGate", "Error Game Phase stack empty.");
			setGamePhase(-1);
		}
	}
	
	public void clearGamePhase()
	{
		m_arrGamePhase.removeAllElements();
	}
	
	public int getGamePhase()
	{
		if (m_arrGamePhase == null || m_arrGamePhase.size() == 0)
		{
			return -1;
		}
		return GlobalMacro.ObjectToInt(m_arrGamePhase.lastElement());
	}
	
	public int getBackGamePhase()
	{
		if (m_arrGamePhase.size() < 2)
		{
			kdMacros.KDLOG("SteinsGate", "Error - Unknown Back game state.");
			return -1;
		}
		return GlobalMacro.ObjectToInt(m_arrGamePhase.get(m_arrGamePhase.size()-2));
	}
	  
	public boolean isSkipping()
	{
		if (m_nReadMode == 2 || m_nReadMode == 3)
		{
			return true;
		}
		return false;
	}
	
	public boolean isSkipable(int nType)
	{ 
		if (getFlag(3100) == false)
		{
			return false;
		}
		if (nType == 2)
		{
			return m_pScriptParser.isHadReaded();
		}	
		return true;
	}
	
	public boolean isAuto()
	{
		if (m_nReadMode == 1)
		{
			return true;
		}
		return false;
	}

	public void returnPreview() {
		removeAllSound();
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
		byte[] _mailFlag = new byte[646];
		boolean[] _addressBook = new boolean[13];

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
		m_nScreenMode = 1;
		KDDirector.sharedDirector().setScreenMode(m_nScreenMode);

		HashMap<String, Object> volumes = (HashMap<String, Object>) m_database.gameOption
				.get("CharaVolumes");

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

		m_bTitle = false;
		m_bSuspend = true;
		initGameValue();

		m_pDisplay.resetGameView();

		if (slot == -1) {
			m_database.initGameData();// 新游戏
		} else {
			// 继续游戏
			ret = loadGamePhase(slot, bQuick);
		}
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

		m_database.loadGameData(49, true);

		// 读取parser的状态
		m_pScriptParser.loadParserState();
		runScript();

		loadSound();
	}

	public void lpUp() {
		
	}

	public void runScript() {

		if (m_engineTimer == null) {
			m_engineTimer = new Timer();
			m_engineTimer.schedule(new runScriptCallbackTimer(this), 0, 1);
		}
	}

	public void stopScript() {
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

		if (keyPos != -1) {
			strName = strCommand.substring(1, keyPos);
		}

		for (int i = 0; i < NAME_TABLE_LEN; i++) {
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

	public Object calculate() {

		Object operand1;

		Object ret = null;
		String operatorStr = null;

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
					int bound = GlobalMacro.ObjectToInt(operand2);
					if (bound <= 0) {
						bound = 1;
					}
					ret = randomGenerator.nextInt(bound);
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
			// A zero divisor keeps the left operand, as for "/".
			if (operand2.toString().equals("0"))
				ret = operand1;
			else
				ret = GlobalMacro.ObjectToInt(operand1) % GlobalMacro.ObjectToInt(operand2);
		}

		// 结果压回操作数栈，继续计算剩余的表达式
		operandStack.push(ret);
		return calculate();
	}

	public boolean isInteger(String inpt) {
		boolean result = false;
		try {
			Integer.parseInt(inpt);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/*
	 * Evaluate the expression with var value.
	 */
	public Object evaluate(String expresion)
	{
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
					if (flag == true)
					{
						operatorStack.push(token.substring(0, 1));

						flag = false;
					}
					else
					{
						String trimmedToken = token.trim();
						String regex = "("
								+ new String(new char[] { '(', ')', '+', '*',
										'/', '<', '>', '$', '&', '!', '|', '%', '^', '=' })
										.replaceAll("(.)", "\\\\$1|")
										.replaceAll("\\|$", ")");
						String[] arrToken = trimmedToken.split(regex);
						if (arrToken.length == 0)
						{
							kdMacros.KDLOGERROR("SteinsGate",
									"Error: Expression couldn't be parsed.\n");
							return 0;
						}
						String operandToken = arrToken[0];
						if (arrToken[0].length() != 0)
						{
							Object o;
							if (operandToken.startsWith("0x"))
							{
								o = Long.parseLong(operandToken.substring(2).toUpperCase(), 16);
							}
							else if (isInteger(operandToken))
							{
								o = GlobalMacro.ObjectToInt(operandToken);
							}
							else
							{
								o = this.m_database.getMacroValue(operandToken);
							}
							operandStack.add(o);
							i += (operandToken.length() - 1);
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
					String trimmedToken = token.trim();
					String regex = "("
							+ new String(new char[] { '(', ')', '+', '-', '*',
									'/', '<', '>', '$', '&', '!', '|', '%', '^', '=' })
									.replaceAll("(.)", "\\\\$1|")
									.replaceAll("\\|$", ")");
					String[] arrToken = trimmedToken.split(regex);
					if (arrToken.length == 0)
					{
						kdMacros.KDLOGERROR("SteinsGate",
								"Error: Expression couldn't be parsed.\n");
						return 0;
					}
					String operandToken = arrToken[0];
					if (arrToken[0].length() != 0)
					{
						Object o;
						if (operandToken.startsWith("0x"))
							o = Long.parseLong(operandToken.substring(2).toUpperCase(), 16);
						else if(operandToken.startsWith("\""))
						{
							String unquotedToken = operandToken.substring(1);
							if(unquotedToken.endsWith("\""))
							{
								unquotedToken = unquotedToken.substring(0, unquotedToken.length() - 1);
							}
							o = unquotedToken;
						}
						else if (isInteger(operandToken))
						{
							o = GlobalMacro.ObjectToInt(operandToken);
						}					
						else
						{
							o = this.m_database.getMacroValue(operandToken);
						}
						operandStack.add(o);
						flag = true;
						// Blanks trimmed off the front are skipped as well.
						i += token.indexOf(trimmedToken) + (operandToken.length() - 1);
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
			m_pScriptParser.nextLine();
			m_bCommandRunningOnProcess = false;
		}
	}

	public void checkVideoPlay(Canvas canvas)
	{
		try {
			if (m_movPlayer != null && m_movPlayer.isPlaying()) {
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
				if (m_isViewBackuped != 0 && m_movPlayer == null) {
					m_pDisplay.showViewOverVideo();
					m_isViewBackuped = 0;
				}
			}
		}
		catch (Exception e)
		{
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
			if (!isSubEngine)
			{
				innerThread();
				if (m_pDisplay.m_vwDebug != null)
				{
					m_pDisplay.m_vwDebug.upDateData(m_pDisplay.m_gameLayer.getChildren(), m_pDisplay.getChildren());
				}
			}
		}
	}



	@Override
	public void onDestory() {
		m_bGameDestory = true;
		m_movPlayer = null;
		m_webView = null;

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
					if(!m_bIsPasueByShowView)
					{
						returnPreview();
					}
				}
			}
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
		if (m_nWaitCount > 0)
		{
			m_nWaitCount--;
		}
		else if (!m_bScriptRunDisable && !m_bCommandRunning && !m_bCommandRunningOnProcess)
		{
			if (theadWaitStartTime != 0)
			{
				if (!getFlag(449))
				{
					theadWaitStartTime = 0;
					threadSleeepDuration = 0;
				}
				double threadCurrentTime = Calendar.getInstance().getTime().getTime();
				if ((threadCurrentTime - theadWaitStartTime) < threadSleeepDuration * 1000)
					return;
			}
			if (m_pScriptParser.m_strCurrentScriptName.equals("SG06_23") && m_pScriptParser.m_strCurrentCommand.startsWith(CALCMOVE))
			{
				m_bIsReadLetterMode = true;
			}
			
			GlobalMacro.logToFile(String.format("%s(%d)=%s",m_pScriptParser.m_strCurrentScriptName, m_pScriptParser.m_nCurrentLine, m_pScriptParser.m_strCurrentCommand));
			if (m_pDisplay.m_vwDebug != null)
			{
				m_pDisplay.m_vwDebug.updateSciptInfo(m_pScriptParser.m_strCurrentScriptName, m_pScriptParser.m_nCurrentLine);
			}
			m_parseResult = m_pScriptParser.parseCommand(m_pScriptParser.m_strCurrentCommand);
			if (m_parseResult == null)
			{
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
				String selectorName = command.substring(1);

				boolean bFoundMethod = false;
				m_currentMethod = null;
				try
				{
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
					m_parseResult.remove(0);

					if (isHalfSafeScript(selectorName) >= 0)
					{
						m_bFreeDownload = false;
						try
						{
							if (GlobalMacro.ObjectToInt(m_currentMethod.invoke(this, m_parseResult)) != 0)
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
	
	public void mes2v(Vector<Object> params)
	{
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
		if(getGamePhase() == 1013)
		{
			m_database.commitDataBase();
			stopScript();
		}else
		{
			m_pDisplay.messageDisplay(m_messageSpeed);
			m_database.commitDataBase();
			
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
					count = (int) ((GlobalMacro.ObjectToInt(getValueForVariable(2178))+1.0f)/0.1f);
				}
	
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
		int nLayer = GlobalMacro.ObjectToInt(PARAM(params, 0))-1;
		String bgName = GlobalMacro.toStringAny(PARAM(params, 1));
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
				break;
			}
		}

		for (int iCHA = 0; iCHA < 8; iCHA++) {
			if ((256 << iCHA & lr_post_screen) != 0) {
			    int nPriVar = iCHA * 20 + 2610;
			    setOnlyVarValue(nPriVar, SV(nPriVar) + 21);
	            
				setFlag(2410 + iCHA, true);
			}
		}
	}
	public void REC_PRESENT_SCREEN(Vector<Object> params) {
		
		int nPreScreen = 0;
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
				setValueForVarWithIndex(2610+iCHA*20, nPri-21);
				
				m_pDisplay.swapCHA(iCHA-4, iCHA);
				int nDstBase = (iCHA-4)*20+2600;
				int nSrcBase = iCHA*20+2600;
				setOnlyVarValue(nDstBase + 0,SV(nSrcBase + 0));	
				setOnlyVarValue(nDstBase + 1,SV(nSrcBase + 1));	
				setOnlyVarValue(nDstBase + 5,SV(nSrcBase + 5));	
				setOnlyVarValue(nDstBase + 6,SV(nSrcBase + 6));	
				setOnlyVarValue(nDstBase + 4,SV(nSrcBase + 4));	
				int temp = SV(nDstBase + 10);
				setOnlyVarValue(nDstBase + 10,SV(nSrcBase + 10));	
				setOnlyVarValue(nSrcBase + 10,temp);	
				setOnlyVarValue(nSrcBase + 11,0);	
				setOnlyVarValue(nSrcBase + 12,1);	
				setOnlyVarValue(nSrcBase + 13,0);	
				
				setOnlyVarValue(iCHA*10+1300,0);
				setOnlyVarValue(iCHA*10+1301,0);
				setOnlyVarValue(iCHA+2870,65535);
			}
		}

	}
	public void SyncBNO(Vector<Object> params) {
		for(int i=0;i<13;i++)
			setValueForVarWithIndex(400+i,0);
		for(int i=0;i<8;i++)
		{
			int nImageVar = i*20+2618;
			String strImage = GlobalMacro.toStringAny(getValueForVariable(nImageVar));
			
			if(strImage.equals("NONE"))
				continue;
			// map the character image prefix to its bit mask variable
			int index = -1;
			if(strImage.startsWith("CRS_")) index = 0;
			else if(strImage.startsWith("DAR_")) index = 7;
			else if(strImage.startsWith("FEI_")) index = 5;
			else if(strImage.startsWith("MAY_")) index = 1;
			else if(strImage.startsWith("MOE_")) index = 2;
			else if(strImage.startsWith("NAE_")) index = 9;
			else if(strImage.startsWith("NAK_")) index = 10;
			else if(strImage.startsWith("RUK_")) index = 3;
			else if(strImage.startsWith("SUZ_")) index = 4;
			else if(strImage.startsWith("TEN_")) index = 8;
			
			if(index != -1)
			{
				int nMask = GlobalMacro.ObjectToInt(getValueForVariable(index+400));
				setValueForVarWithIndex(index+400,nMask|(1<<i));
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
			m_threadVariables.set(7, nResult);
		} catch(Exception e) {}
	}
	public void PlayMovie(Vector<Object> params) {
		String movieName = GlobalMacro.toStringAny(PARAM(params, 0));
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
		if (m_movPlayer != null) {
			stopScript();
		}
	}
	
	public void initSound(Vector<Object> params) {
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
	
		if(params.size() == 0) {
			
			playBGM(null,100);
			setVarForKey(500,new Vector<Object>());
		}
		else {
		
			String bgmFileName = GlobalMacro.toStringAny(PARAM(params, 0));
			if(bgmFileName.startsWith("$W")) {
				bgmFileName = GlobalMacro.toStringAny(evaluate(bgmFileName));
				if(bgmFileName.length() == 0) return;
			}

			playBGM(bgmFileName,100);
			setVarForKey(500, params);
			
		}
		
	}
	
	public void getBGMPos(Vector<Object> params){		
		setOnlyVarValue(2179,m_sndBGM.pPlayer.getCurrentPosition());
	}
	
	public void getVoicePos(Vector<Object> params) {
	
		setOnlyVarValue(2172,m_sndVOC.pPlayer == null ? 0 : m_sndVOC.pPlayer.getCurrentPosition());
	
	}
	
	public void stopBGM(Vector<Object> params) {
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
						long sleepMillis;
						curvol = curvol-interval;
						synchronized(this)
						{
						m_sndBGM.pPlayer.setVolume(curvol, curvol);
						sleepMillis = (long) ((fadeTime/60.0f)*100);
						}
						try {
							Thread.sleep(sleepMillis);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						kdMacros.KDLOGERROR("SteinsGate", "stopBGM");

				}
			}
			m_sndBGM.pPlayer.setVolume(0, 0);
		}
		removeSound(0,0);
		setOnlyVarValue(1083, 0);

	}
	
	public void playRing(Vector<Object> params) {
		
		if(params.size() != 0) {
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
	
	public void playVibration(Vector<Object> params)
	{
		
	}
	public void playSE(Vector<Object> params)
	{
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
			paramCount -= 2;
			Random randomGenerator = new Random();
			if ( paramCount <= 0 )
			{
				paramCount = 1;
			}
			strName = GlobalMacro.toStringAny(PARAM(params, randomGenerator.nextInt(paramCount) + 1));
		}
		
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
			m_sndEFF[nChannel].pPlayer.setVolume(0, 0);
		}
		removeSound(1, GlobalMacro.ObjectToInt(PARAM(params, 0)));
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
		m_pDisplay.redrawGameView( ! m_pDisplay.m_pEngine.isSkipping());
		m_pDisplay.clearAnimateValues();
		m_bIsReadLetterMode = false;
	}
	public void wait(Vector<Object> params)
	{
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
	public void Thd_WaitTIM(Vector<Object> params)
	{
		threadSleeepDuration = GlobalMacro.ObjectToInt(m_threadVariables.get(47)) / 60.0F;
		theadWaitStartTime = Calendar.getInstance().getTime().getTime();
	}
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
		int achieveIdx = GlobalMacro.ObjectToInt(PARAM(params, 0)) - 1;
		submitAchievement(achieveIdx);
	}
	public void SetRevMes(Vector<Object> params)
	{
		if ( m_arrHisMess.size() > 101 )
		{
			m_arrHisMess.remove( 0 );
		}
		String strFileName = m_stMess.strVoc;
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
	public void INTERFACE(Vector<Object> params)
	{
		stopScript();
		m_pScriptParser.setParserState();
		m_database.commitDataBase();
		m_pDisplay.saveIconData();
		
		saveGamePhase(49, true);
		String stInterface = GlobalMacro.toStringAny(PARAM(params, 0));

		if ( stInterface.equals("TITLE") )
		{
			m_pDisplay.loadPreviewView();
			if ( m_initCount==0 && KDDirector.isOnline() )
			{
				setGamePhase(1);
			}
		}
	}
	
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
			if (nameEnd <= 3)
			{
				kdMacros.KDLOGERROR("SteinsGate", "Error: Variable name is undefined.\n");
				return 0;
			}
			Object varKey = evaluate(param0.substring(3, nameEnd));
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

			Object varKey = evaluate(param0.substring(3, nameEnd));
			// Look up the value in the given table row
			int table = GlobalMacro.ObjectToInt(evaluate(param1));
			int index = GlobalMacro.ObjectToInt(evaluate(param2));
			Integer result;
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
		String param2 = GlobalMacro.toStringAny(PARAM(params, 2));

		if ( param0.startsWith("$") )
		{
			int i=param0.length()-1;
			while (i>=0 && param0.charAt(i) != ')')
			{
				i--;
			}
			if ( i <= 3 )
			{
				kdMacros.KDLOGERROR("SteinsGate", "\tError: Variable name is undefined.\n");
				return 0;
			}
			Object varKey = evaluate(param0.substring(3, i));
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
			
			Object varKey = evaluate(param0.substring(3, nameEnd));
			Object varValue = evaluate(param0);
			Object addValue = evaluate(param1);
			Integer result = GlobalMacro.ObjectToInt(varValue) + GlobalMacro.ObjectToInt(addValue);
			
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
			
			Object varKey = evaluate(param0.substring(3, nameEnd));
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
		m_pScriptParser.push();
		m_pScriptParser.loadScript(scriptName, labelName, null);
	}
	public void stop(Vector<Object> params)
	{
		breakFlag=true;
	}
	public void runscript(Vector<Object> params)
	{
		m_pDisplay.m_pEngine.runScript();
	}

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
		Integer zero = new Integer(0);
		for (int i = 0; i < 100; i ++) {
			m_pSubThreadEngine.m_threadVariables.add(zero);
		}
		m_pSubThreadEngine.m_pScriptParser = new ScriptParser(m_pSubThreadEngine);
		// "[script]label" runs a label of another script; otherwise the current script is shared
		if (strScript.startsWith("[")) {
			int pos = strScript.indexOf("]");
			label = strScript.substring(1, pos);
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
    	
    	Integer boxedLen = new Integer(len);
    	Log.i("fadetime", "calcmove mflm=" +  mf );
		setVarForKey(obj, boxedLen);
	}

	public void CalcAccel(Vector<Object> pString)
	{
        String value = GlobalMacro.toStringAny( PARAM(pString, 0));
    	Object obj = m_database.getMacroValue(value);	
    	float mo  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 1))));
    	float f = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 2))));
    	float mf  = GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( PARAM(pString, 3))));
    	int len = (int) (2.0F * mo * f / mf - mo * f * f / mf / mf);
    	Integer boxedLen = new Integer(len);
		setVarForKey(obj, boxedLen);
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
		m_database.sendActivedAddress = new ArrayList<Object>();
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
		m_database.callActivedAddress = new ArrayList<Object>();
		for (Object n : pString) { 
			PhID= GlobalMacro.ObjectToInt(evaluate(GlobalMacro.toStringAny( n)));
			if ( PhID  != 255)
				m_database.callActivedAddress.add(Integer.valueOf( PhID ));
		}		
	}

	public void attachKeyWait(Vector<Object> p)
	{
		m_pDisplay.attachKeyWait();
		stopScript();
	}

	public void purchase(Vector<Object> params) {
		int chaperNO = GlobalMacro.ObjectToInt(PARAM(params, 0));
		m_nProductID = chaperNO;
		if (chaperNO != 1) {
			m_pScriptParser.setParserState();
			m_database.commitDataBase();
			saveGamePhase(49, true);
			String strCom = "steins_chapter_all";
			m_strProductID = strCom;
			if (!m_resourcedownloader.checkPurchase(m_strProductID)) {
				// / 游戏在运行时停止运行
				stopScript();
				setGamePhase(217);
				m_pDisplay.setReadModeMark(0);
				// / 画商店的起始框的画面
				ShowShopView(m_nProductID);
			} else if (!m_resourcedownloader.checkPkg(chaperNO)) {
				m_bPauseScriptRunningForDownload = true;
				m_bFreeDownload = true;
				m_resourcedownloader.m_bCheckResource = false;
				m_resourcedownloader.m_bCheckedReqPack = false;
				m_nDownloadPhase = 0;
				setGamePhase(217);
				// / 游戏在运行时停止运行
				stopScript();
				m_pDisplay.setReadModeMark(0);
				ShowShopView(m_nProductID);
			}
		}
	}

	class runCommand implements Runnable {
		GameEngine pEngine;
		HashMap<String, Object> data;

		public runCommand(GameEngine pEngine, HashMap<String, Object> data) {
			super();
			this.pEngine = pEngine;
			this.data = data;
		}

		public void run() {
			String selectorName = GlobalMacro.toStringAny(data.get("selector"));
			Vector<Object> params = (Vector<Object>) data.get("param");
			Class paramTypes[] = { Vector.class };
			Method method;
			try {
				// 按名字反射调用脚本命令
				method = pEngine.getClass().getDeclaredMethod(selectorName, paramTypes);
				method.invoke(pEngine, params);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			kdMacros.KDLOGERROR("SteinsGate", selectorName);

			m_bCommandRunning = false;
		}
	}

	class audioPlayerDidFinishPlaying implements MediaPlayer.OnCompletionListener {

		public void onCompletion(MediaPlayer mp) {
			// 循环播放的音效重新开始播放
			if ((m_sndEFF[0].pPlayer == mp && m_sndEFF[0].bLoop)
					|| (m_sndEFF[1].pPlayer == mp && m_sndEFF[1].bLoop)
					|| (m_sndEFF[2].pPlayer == mp && m_sndEFF[2].bLoop)) {
				// A finished looping effect is reset and reopened from
				// USER_PATH/sounds/<name>.sdt.
				try {
					mp.stop();
					mp.reset();
					String strPath = "";
					if (m_sndEFF[0].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[0].strSound + ".sdt";
					} else if (m_sndEFF[1].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[1].strSound + ".sdt";
					} else if (m_sndEFF[2].pPlayer == mp) {
						strPath = kdMacros.USER_PATH + "sounds/" + m_sndEFF[2].strSound + ".sdt";
					}
					FileInputStream fis = new FileInputStream(strPath);
					FileDescriptor fd = fis.getFD();
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setDataSource(fd);
					fis.close();
					mp.prepare();
					mp.start();
				} catch (Exception e) {
					Log.i("test", "onCompletion IOException=" + e.getMessage());
					e.printStackTrace();
				}
			}
			Log.i("test", "onCompletion");
			if (m_sndBGM.pPlayer != mp || m_sndBGM.pPlayer == null) {
				if (m_sndEFF[0].pPlayer == mp) {
					setVarForKey(501, new Vector<Object>());
				} else if (m_sndEFF[1].pPlayer == mp) {
					setVarForKey(502, new Vector<Object>());
				} else if (m_sndEFF[2].pPlayer == mp) {
					setVarForKey(503, new Vector<Object>());
					setVarForKey(504, new Vector<Object>());
				} else if (m_sndVOC.pPlayer == mp) {
					m_pDisplay.stopCHRAnimation();
					if (m_sndVOC != null && m_sndVOC.pPlayer != null) {
						m_sndVOC.pPlayer.release();
						m_sndVOC.pPlayer = null;
					}
					try {
						if (m_sndVOC.mVisualizer != null) {
							m_sndVOC.mVisualizer.setEnabled(false);
						}
					} catch (Exception e) {
						Log.i("test", "visualization");
					}
				}
			}
		}
	}

	class fadeVolumeCallBack implements Runnable {
		HashMap<String, Object> data;

		public fadeVolumeCallBack(HashMap<String, Object> data) {
			super();
			this.data = data;
		}

		public void run() {
			MediaPlayer player = (MediaPlayer) data.get("player");
			float fadeTime = GlobalMacro.ObjectToFloat(data.get("fadeTime"));
			float start = GlobalMacro.ObjectToFloat(data.get("start"));
			float target = GlobalMacro.ObjectToFloat(data.get("target"));
			// 分10步把音量从start变到target
			float interval = (target - start) / 10.0f;
			float volume = start;
			if (fadeTime != 0.0f) {
				for (int i = 0; i < 10; i++) {
					volume += interval;
					long sleepTime;
					synchronized (this) {
						try {
							player.setVolume(volume, volume);
						} catch (IllegalStateException e) {
							// a newer request released the player during the fade
							return;
						}
						// fadeTime/60*100 ms a step, as in stopBGM and stopSE
						sleepTime = (long) (fadeTime / 60.0f * 100);
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					kdMacros.KDLOG("SteinsGate", "fadeVolumeCallBack");
				}
			}
			try {
				player.setVolume(target, target);
			} catch (IllegalStateException e) {
			}
		}
	}

	class runBGMSeekCallbackTimer extends TimerTask {
		GameEngine pEngine;

		public runBGMSeekCallbackTimer(GameEngine pEngine) {
			super();
			this.pEngine = pEngine;
		}

		public void run() {
			Message msg = new Message();
			msg.what = MSG_BGM_SEEK;
			handler.sendMessage(msg);
		}
	}

	public void scriptVariableWillChange(Object varKey, Object value) {

	}

	public void scriptVariableChanded(Object varKey, Object value) {
		int key = GlobalMacro.ObjectToInt(varKey);

		if (m_needAssignType == -1 && m_pDisplay.m_changedVarArray != null) {
			m_pDisplay.m_changedVarArray.add(varKey);
		} else {
			switch (key) {
			case 430: {
				m_pDisplay.redrawDateView();
				break;
			}
			case 2305: // 清除对话框
			{
				m_pDisplay.clearTextPanel();
				break;
			}

			case 2329:
			case 2336:
			case 2343: {
				m_pDisplay.setMaskColor(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2330:
			case 2337:
			case 2344: {
				m_pDisplay.setMaskAlpha(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2331:
			case 2338:
			case 2345: {
				m_pDisplay.setMaskPri(key, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2354: {
				m_pDisplay.drawFeatheringLayer();
				break;
			}

			case 2408:
			case 2428:
			case 2448:
			case 2468:
			case 2488:
			case 2508:
			case 2528:
			case 2548: {

				int bgNum = (key - 2408) / 20;
				m_pDisplay.redrawBG(bgNum);
				break;
			}
			case 2414:
			case 2434:
			case 2454:
			case 2474:
			case 2494:
			case 2514:
			case 2534:
			case 2554: {
				int bgNum = (key - 2414) / 20;
				m_pDisplay.loadMask(bgNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2610:
			case 2630:
			case 2650:
			case 2670:
			case 2690:
			case 2710:
			case 2730:
			case 2750: {
				int chaNum = (key - 2610) / 20;
				m_pDisplay.redrawCHA(chaNum);
				break;
			}
			case 2611:
			case 2631:
			case 2651:
			case 2671:
			case 2691:
			case 2711:
			case 2731:
			case 2751: {
				int chaNum = (key - 2611) / 20;
				m_pDisplay.loadPose(chaNum, GlobalMacro.ObjectToInt(value));
				m_pDisplay.redrawCHA(chaNum);
				break;
			}
			case 2612:
			case 2632:
			case 2652:
			case 2672:
			case 2692:
			case 2712:
			case 2732:
			case 2752: {
				int chaNum = (key - 2612) / 20;
				m_pDisplay.loadFace(chaNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2613:
			case 2633:
			case 2653:
			case 2673:
			case 2693:
			case 2713:
			case 2733:
			case 2753: {

				int chaNum = (key - 2613) / 20;
				m_pDisplay.loadFace(chaNum, GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2883: {
				m_pDisplay.setMoivePri(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 2884: {
				m_pDisplay.setMoiveAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3270:
			case 3271: {
				m_pDisplay.drawCaptureLayer(false);
				break;
			}
				// / 特效层的优先顺序
			case 3272: {
				m_pDisplay.setSpecailEffectPRI(GlobalMacro.ObjectToInt(value));
				break;
			}
				// / 特效层的透明度
			case 3273: {
				m_pDisplay.setSpecailEffectAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3274: {
				m_pDisplay.setSpecailEffectSize(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3302: {
				m_pDisplay.setPhoneMode(GlobalMacro.ObjectToInt(value), true);
				break;
			}
			case 3312: {
				m_pDisplay.setPhoneMode(GlobalMacro
						.ObjectToInt(getValueForVariable(3302)),
						false);
				break;
			}
			case 3313:
			case 3318: {
				m_pDisplay.setMailDispLine(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3334:
			case 3352: {
				m_pDisplay.setPhoneAttachAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3335: {
				m_pDisplay.setPhoneAttachPRI(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3336: {
				m_pDisplay.setPhoneAttachMode(PhoneAttachView.ATT_MODE_TEXT,
						GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3342: {
				m_pDisplay.setPhonePRI(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3351: {
				m_pDisplay.setPhoneMovieAlpha(GlobalMacro.ObjectToInt(value));
				break;
			}
			case 3353:
			case 3355: {
				m_pDisplay.setPhoneAttachMode(PhoneAttachView.ATT_MODE_CG,
						GlobalMacro.ObjectToInt(value));
				break;
			}
			default:
				break;
			}
		}

	}

	public void scriptFlagChanged(Object key, boolean value) {
		int keyInt = GlobalMacro.ObjectToInt(key);
		switch (keyInt) {
		/* 逗号显示命令 (TRUE ：显示,FALSE ：不显示 ) */
		case 1205: {
			m_pDisplay.hideComma(!value);
			break;
		}

		case 2400:
		case 2401:
		case 2402:
		case 2403:
		case 2404:
		case 2405:
		case 2406:
		case 2407: {
			int bgNum = (keyInt - 2400);
			m_pDisplay.redrawBG(bgNum);
			break;
		}

		case 2410:
		case 2411:
		case 2412:
		case 2413:
		case 2414:
		case 2415:
		case 2416:
		case 2417: {

			int chaNum = (keyInt - 2410);
			m_pDisplay.redrawCHA(chaNum);
			break;
		}

		/* 3D动画效果 */
		case 2470: {
			m_pDisplay.run3DEffect(value, 0);
			break;
		}

		case 2472: {
			if (value) {
				m_pDisplay.startSpecailEffect();
				break;
			}
			m_pDisplay.stopSpecailEffect();
			break;
		}

		case 2600: {
			m_pDisplay.openPhone(value);
			break;
		}

		case 2604: {
			if (!value) {
				stopVibration();
			}
			m_pDisplay.redrawDateView();
			break;
		}
		case 2605: {
			m_pDisplay.redrawDateView();
			if (!value) {
				stopVibration();
			}
			break;
		}

		case 2610: {
			m_pDisplay.changePhoneManualMode(value);
			break;
		}

			/*电话模式下自动运行脚本*/
		case 2611: {
			if (value) {
				runScript();
				setOnlyFlag(2611, false);
			}
			break;
		}

			/*电话页面禁用与启用*/
		case 2612: {
            System.out.println("=========SF_Phone_Disable===========");
			m_pDisplay.disablePhoneTrigger(value);
			break;
		}

			/*本地时间的显示*/
		case 2616: {
			m_pDisplay.showDate(value);
			break;
		}
		case 2617: {
			m_pDisplay.redrawDateView();
			break;
		}

		/* 逗号显示类型命令 */
		case 2620: {
			m_pDisplay.changCommaType(value);
			break;
		}
		default:
			break;
		}
	}

	public void initProductDatas() {

		for (int i = 0; i < 12; i++) {
			ProductData pData = new ProductData();
			pData.imgId = showImg[i];
			titleStr[i] = KDDirector.theApp.getString(titleIds[i]);
			pData.titleStr = titleStr[i];
			if (prices[i] > 0) {
				pData.m_strPrice = String.valueOf((int) prices[i]);
			}

			m_arrProductData[i] = pData;
			if (i == 0) {
				pData.fileSize = kdMacros.STR_MEMORY_SIZE(SteinsGateMain
						.calExtractSize());
			} else {
				pData.fileSize = kdMacros
						.STR_MEMORY_SIZE(GlobalMacro.gChapterPkgSize[i - 1]);
			}
		}

		MKStoreManager.sharedManager().initProductDatas();
	}

	public void serverConnect() {
		m_nConTime = 0;
		MKStoreManager.sharedManager().requestProductDatas();
	}

	public int getIndexProductID(String strProductID) {
		int i = 0;
		while (i < 12) {
			if (g_arrProductList[i].equals(strProductID)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public int getBuyProduct() {

		int nret = 12;
		for (int i = 0; i < 12; i++) {
			ProductData pData = m_arrProductData[i];
			if (pData.m_nBuyStatus != 2) {
				nret = i;
				break;
			}
		}
		return nret;
	}
	
	public void checkPurchase()
	{
		boolean bCheckPkgValid = false;
		// / 检查包描述文件是否有效
		bCheckPkgValid = m_resourcedownloader.checkPkg(0);
		if (bCheckPkgValid)
		{
			bCheckPkgValid = m_resourcedownloader.checkPkg(1);
		}
		if (!bCheckPkgValid)
		{

			setGamePhase(8001);
			m_pDisplay.loadMessageView(11);
		}
	}

	public boolean getBuyStatus(int index) {
		return true;
	}

	public void showMessage(int nType) {
	}

	/**
	 * Buys product nIdx through the payment service, logging in first when needed. Paid, the
	 * purchase is recorded and the "bought" message follows (9); otherwise the message asks to
	 * try again (8).
	 */
	public void buyProduct(final int nIdx) {
		final SteinsGateMain main = (SteinsGateMain) KDDirector.theApp;
		final ProductData pData = m_arrProductData[nIdx];
		Handler answer = new Handler(main.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4) {
					main.PayByBaidu(pData.titleStr, pData.m_strPrice, this);
				} else if (msg.what == 2) {
					ResponseHandler.purchaseResponse(main, Consts.PurchaseState.PURCHASED, g_arrProductList[nIdx],
							SteinsGateMain.orderId, new Date().getTime(), "1");
					MKStoreManager.sharedManager().initProductDatas();
					m_pDisplay.removeMessageView(9);
				} else {
					m_pDisplay.removeMessageView(8);
				}
			}
		};
		if (main.isLoginByBaidu()) {
			main.PayByBaidu(pData.titleStr, pData.m_strPrice, answer);
		} else {
			main.LoginByBaidu(answer);
		}
	}

	public void downloadVoice(int nIdx) {
	}

	/**
	 * Downloads voice pack m_nVoicePak from the download server into the user folder. The
	 * message shows its progress (writeDownLoad) and its end (finishDownLoad); a failed load
	 * asks to try again (13).
	 */
	public void startDownLoad() {
		NetWorkManager net = m_resourcedownloader.m_pNetManager;
		if (net.m_pDwonloadManager == null) {
			net.start();
		}
		String strPak = String.format("voice%02d.pak", m_nVoicePak);
		// a pack loaded before keeps its entry: the loader's events go to the first entry of a file
		DownloadInfo info = null;
		for (DownloadInfo loaded : net.m_pDwonloadManager.m_reqDownloadInfoList) {
			if (info == null && strPak.equals(loaded.getSaveFile())) {
				info = loaded;
			}
		}
		if (info == null) {
			info = new DownloadInfo(net.m_pDwonloadManager.m_reqDownloadInfoList.size() + 10000,
					String.format("http://res.game.example/download.php?type=android&file=voice%02d", m_nVoicePak),
					strPak, GlobalMacro.gResourceData[m_nVoicePak]);
			net.m_pDwonloadManager.m_reqDownloadInfoList.add(info);
		}
		net.m_pDwonloadManager.startDwonload(info.getId(), new DownloadUIHandler(m_pGameMain) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == LOAD_PROCESSING) {
					writeDownLoad(msg.obj);
				} else if (msg.what == FILE_OK) {
					stop();
					finishDownLoad();
				} else if (msg.what == LOAD_FAIL || msg.what == FILE_FAIL) {
					stop();
					m_pDisplay.removeMessageView(13);
				}
			}
		});
	}

	/** pData is the percent of the pack received. */
	public void writeDownLoad(Object pData) {
		m_pDisplay.updateMessage((int) (GlobalMacro.gResourceData[m_nVoicePak] * GlobalMacro.ObjectToInt(pData) / 100));
	}

	public void finishDownLoad() {
		MKStoreManager.sharedManager().initProductDatas();
		m_pDisplay.removeMessageView(checkVoicePak(m_nVoicePak) ? 14 : 13);
	}

	public boolean checkVoicePak(int nIdx) {
		File packFile = new File(kdMacros.USER_PATH + String.format("voice%02d.pak", nIdx));
		boolean bFlag = true;
		if (packFile != null && packFile.exists()) {
			long lSize = packFile.length();
			if (lSize != GlobalMacro.gResourceData[nIdx]) {
				bFlag = false;
			}
		} else {
			bFlag = false;
		}
		return bFlag;
	}

	public boolean getAchievementInOffline(int index) {
		return true;
	}

	public void submitAchievement(int nNo) {

		boolean bFlag = GlobalMacro.ObjectToBoolean(m_database
				.getAchievementData(nNo, "Check"));
		if (bFlag == false) {
			m_pDisplay.displayNewAchievementMark(GlobalMacro
					.toStringAny(m_database.getAchievementData(nNo,
							"Name")));
		}
		m_database.setAchievementFlag(nNo);

	}

	public boolean checkGCServer() {
		return true;
	}

	public int get5pbScoreFromServer() {
		return 0;
	}

	public boolean set5pbScoreToServer(int nScore) {
		return true;
	}

	public int getOwnScoreFromServer() {
		return 0;
	}

	public boolean setOwnScoreToServer(int nScore, long lRank) {
		return true;
	}

	public void ShowShopView(final int chaperPos) {
		handler.post(new Runnable() {
			public void run() {
				LayoutInflater inflater = (LayoutInflater) KDDirector.theApp
						.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				ShopActivity shopView = new ShopActivity(inflater, chaperPos);
				shopView.lnLayout.requestFocus();
				shopView.lnLayout.bringToFront();
				KDDirector.theApp.addContentView(shopView.lnLayout,
						new FrameLayout.LayoutParams(KDDirector
								.lp2px(800.0f, true), KDDirector.lp2px(
								480.0f, true), Gravity.CENTER));
			}
		});
	}

    public void ShowShopView() {
        ShowShopView(0);
    }

    public void HideShopView() {
    }
}
