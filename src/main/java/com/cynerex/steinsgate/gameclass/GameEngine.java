package com.cynerex.steinsgate.gameclass;

import android.annotation.SuppressLint;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.util.Font;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import org.kd.base.KDDirector;

@SuppressLint("ParserError")
public class GameEngine implements KDDirector.EngineProcessor {
    public static final int              MSG_BGM_SEEK              = 100;
    /**
     * Equals the row count of charNameTable, which holds exactly 80 rows. Adding or removing a row
     * puts the two out of step, so change both together. Column 0 of each row is the Japanese key
     * and column 1 the Chinese display name. Suffixed keys such as "萌郁2", "萌郁A" or "警官？" give one
     * character several labels, and every "？" key maps to the same "？？？".
     */
    public static final int              NAME_TABLE_LEN            = 80;
    
    /**
     * These statics are shared by every GameEngine instance, including m_pSubThreadEngine. Setting
     * one from either engine changes it for both.
     */
    public static boolean                m_bGameDestory;
    public static boolean                m_bGamePause;
    public static boolean                m_bIsPasueByShowView      = false;
    /**
     * Twelve slots, the same length as m_arrProductData and g_arrProductList. Valid indexes are 0
     * to 11, and every slot is null until filled.
     */
    public static String[]               titleStr                  = new String[12];
    
    public int                           m_nMarkAct;
    // 定数定義
    public static final String CALCMOVE                      = "#CalcMove SW_BG3POSY_OFS";
    
    // ムービー
    public RepeatableVideoView           m_movPlayer;

    // その他のメンバ変数
    public boolean                       m_bStartLine;
    public boolean                       m_bReqPurchase;

    public long                          m_lAchieveFlag;

    public HashMap<String, Object>       volumeTable;

    public boolean                       m_bQuickRead;
    public int                           m_nActor;
    public int                           m_nReadMode;

    // 大小フォント
    public Font                          m_fnMesFont;
    public Font                          m_fnLargeFont;
    public Font                          m_fnSmallFont;
    public int                           m_messageSpeed;

    public Vector<Object>                m_arrGamePhase;
    public boolean                       m_bGetPurchaseData;
    public boolean                       m_bAnimating;

    public Stack<Object>                 operandStack;
    public Stack<Object>                 operatorStack;

    // 各種設定フラグ関連
    public boolean                       m_bPhoneAutoDisable;
    public boolean                       m_fTipsInfo;
    public boolean                       m_fAutoSaveForNewMail;
    public boolean                       m_fAutoSaveForScene;
    public boolean                       m_fAutoSaveForPhoneCall;
    public boolean                       m_bScriptRunDisable;

    public boolean                       m_bBackStore;

    public int                           m_nWaitCount;

    public Vector<Object>                m_arrHisMess;

    public int                           m_nTextX;
    public int                           m_nTextY;

    // セリフ読み上げ
    public int                           m_nConTime;
    public int                           m_nVocTime;
    public int                           m_nAcVoice;
    public int                           m_nVoicePak;
    public boolean                       m_bText_fl;
    public boolean                       m_bIsPlayVoc;
    public boolean                       m_bVoiceRequest;

    public int                           m_nCurrSlot;
    public int                           m_nPreNewSlot;

    // 操作関連
    public boolean                       m_bCommandRunning;
    public boolean                       m_bCommandRunningOnProcess;
    public boolean                       m_bTitle;

    public double                        m_nFadeTime;

    // タイマー関連
    public Timer                         m_engineTimer;
    public Timer                         m_bgmSeekTimer;
    // ゲーム本体
    public SteinsGateMain                m_pGameMain           = null;
    // データベース
    public GameDatabase                  m_database;
    // ディスプレイ
    public GameView                      m_pDisplay;
    // パーサー
    public ScriptParser                  m_pScriptParser;
    // サウンドデータ（BGM、効果音、ボイス）
    public GlobalMacro.BGMDATA           m_sndBGM              = new GlobalMacro.BGMDATA();
    /**
     * Three effect slots, indexes 0 to 2. The array is created here, but each element stays null
     * until a SEDATA is stored in it.
     */
    public GlobalMacro.SEDATA            m_sndEFF[]            = new GlobalMacro.SEDATA[3];
    public GlobalMacro.VOCDATA           m_sndVOC              = new GlobalMacro.VOCDATA();
    // スクリプト実行中断
    public boolean                       m_bSuspend            = false;

    // テキスト表示関連
    public MESDATA                       m_stMess              = new MESDATA();
    public boolean                       m_bInterruptMes       = false;

    public Timer                         vibrationTimer;

    // 商品情報
    public ProductData[]                 m_arrProductData      = new ProductData[12];

    /**
     * Starts at -1, outside the 0 to 11 index range of m_arrProductData and g_arrProductList.
     * Check it before using it as an index.
     */
    public int                           m_nProductID          = -1;
    public String                        m_strProductID;

    // 音声配信mode中,true
    public boolean                       m_bVoiceDL            = false;

    public boolean                       m_fPhoneTrigger;

    /**
     * The list array is created here, but its twelve entries are null until assigned.
     */
    public String[]                      g_arrProductList      = new String[12];
    public boolean                       m_bFreeDownload       = false;
    // ダウンロードのためのスクリプト実行一時停止
    public boolean                       m_bPauseScriptRunningForDownload = false;
    public boolean                       m_fSensorDetect;

    // 変数代入待ち
    public boolean                       m_needAssignFlagValue;
    public Object                        m_needAssignKey;
    public int                           m_needAssignType;
    public Object                        m_needAssignValue;

    public String                        m_strName;
    public String                        m_strWebUrl;

    // スレッド関連
    public Vector<Object>                m_threadVariables;
    public double                        theadWaitStartTime;
    public double                        threadSleeepDuration;

    // マクロ
    public Vector<String>                macrosysScript;
    public Vector<String>                macrosys2Script;
    public HashMap<String, Object>       macrosysLabelTable;

    // テキスト表示
    public static class MESDATA
    {
        public int animateChara;
        public String strMes;
        public String strName;
        public String strVoc;
    }

    public boolean m_bUpdatePage;

    /**
     * Both start null, so a reflective call or a parse result must be set before use.
     */
    public Method m_currentMethod     = null;
    public Vector<String> m_parseResult = null;

    public WebView            m_webView;
    public AbsoluteLayout     m_phoneweblayout;

    public int m_nDownloadPhase;

    public int m_nScreenMode;

    /**
     * Points to a separate GameEngine. Its instance fields are independent of this one, but the
     * static fields above are not.
     */
    public GameEngine m_pSubThreadEngine;

    public int m_cacheNumber = 0;

    // 音量設定フラグ
    public boolean m_fAdjustVolume;
    // SE音量
    public int     m_nEFFVolum;
    // VOICE音量
    public int     m_nVOCVolum;
    // BGM音量
    public int     m_nBGMVolum;


    public int m_isViewBackuped = 0;
    public int m_isViewBackuped_3D = 0;

    public boolean isRetinaDisplay;
    public boolean m_bIsReadLetterMode = false;
    public int m_initCount = 0;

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
     * Starts as an empty string rather than null, so string calls on it need no null check before
     * the first assignment.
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
     * Both counters start at zero and sit alongside m_safeScripts and m_halfSafeScripts. The safe
     * list holds both "If" and "if". String matching in Java is case-sensitive, so dropping either
     * entry would stop that spelling from matching.
     */
    public int m_halfSafeScriptCount=0;


    public boolean breakFlag = false;

}
