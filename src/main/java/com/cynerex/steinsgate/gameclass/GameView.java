/*
 * Hosts the game's scene on an 800×480 logical canvas. A clipped game layer sits between two black
 * bars and holds eight background, eight character and three mask layers, plus phone, movie,
 * feathering and capture layers; their state lives in numbered engine variables and flags, and
 * their tags act as drawing priorities. Touches and keys become numeric engine events, and menus,
 * title pages, dialogs and store pages are faded in as subviews while the engine's game phase
 * records which one is active. Action sequences wrap each animation in start and stop callbacks
 * that set and clear the engine's m_bAnimating flag; the stop callbacks remove views, roll the
 * phase back or resume the script. resetGameView must run before the scene is used, because it
 * builds the game layer, phone views and bars that most methods touch.
 */
package com.cynerex.steinsgate.gameclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.baidu.R;
import com.zalrinia.steinsgate.modify.GameUtils;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.interfaceclass.AchievementView;
import com.cynerex.steinsgate.interfaceclass.AlbumPage;
import com.cynerex.steinsgate.interfaceclass.AlertView;
import com.cynerex.steinsgate.interfaceclass.ClearListView;
import com.cynerex.steinsgate.interfaceclass.ConfigView;
import com.cynerex.steinsgate.interfaceclass.DateView;
import com.cynerex.steinsgate.interfaceclass.DebugView;
import com.cynerex.steinsgate.interfaceclass.GameMenu;
import com.cynerex.steinsgate.interfaceclass.HelpView;
import com.cynerex.steinsgate.interfaceclass.InfoView;
import com.cynerex.steinsgate.interfaceclass.MessageView;
import com.cynerex.steinsgate.interfaceclass.MovieView;
import com.cynerex.steinsgate.interfaceclass.MusicView;
import com.cynerex.steinsgate.interfaceclass.PhoneAttachView;
import com.cynerex.steinsgate.interfaceclass.PhoneDialView;
import com.cynerex.steinsgate.interfaceclass.PhoneMailView;
import com.cynerex.steinsgate.interfaceclass.PhoneView;
import com.cynerex.steinsgate.interfaceclass.PreviewView;
import com.cynerex.steinsgate.interfaceclass.ProgressView;
import com.cynerex.steinsgate.interfaceclass.SaveLoadView;
import com.cynerex.steinsgate.interfaceclass.StoreView;
import com.cynerex.steinsgate.interfaceclass.SystemMes;
import com.cynerex.steinsgate.interfaceclass.TextLog;
import com.cynerex.steinsgate.interfaceclass.TextPanel;
import com.cynerex.steinsgate.interfaceclass.TipsView;
import com.cynerex.steinsgate.interfaceclass.TouchImageView;
import com.cynerex.steinsgate.opengl.DDOpenglView;
import com.cynerex.steinsgate.opengl.MatrixPaletteRenderer;
import com.cynerex.steinsgate.otherclass.CurlImageView;
import com.cynerex.steinsgate.otherclass.MovieEffectLayer;
import com.cynerex.steinsgate.otherclass.UIViewDraw;
import com.cynerex.steinsgate.util.KDCurlTo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.kd.actions.KDScheduler;
import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.instant.KDCallFuncN;
import org.kd.actions.instant.KDCallFuncND;
import org.kd.actions.interval.KDDelayTime;
import org.kd.actions.base.KDAction;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDJumpTo;
import org.kd.actions.interval.KDMoveTo;
import org.kd.actions.interval.KDScaleBy;
import org.kd.actions.interval.KDScaleTo;
import org.kd.actions.interval.KDSequence;
import org.kd.actions.interval.KDSpawn;
import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

/**
 * Acts as the delegate of the dial pad and the attach view; the overriding callbacks near the end
 * redraw the phone or resume the script when those views report back.
 */
public class GameView extends UIViewDraw implements PhoneDialView.PhoneDialPADDelegate,PhoneAttachView.PhoneAttachViewDelegate {

    /**
     * Key codes that kdKeyDown handles before any other key: open goes through triggerPhone with
     * the trigger button as sender, close goes through triggerPhone with null.
     */
    public static final int PHONE_OPEN_EVENT = 3000;
    public static final int PHONE_CLOSE_EVENT = 3001;

    /**
     * This class only ever sets it to true: in effectDidStop, and in animationDidStop when a
     * load's loadStart returns false.
     */
    public boolean m_game_start;

    public SpecialEffect m_specialEffect;
    public FrameLayout m_waitingLayout;
    public ImageView m_waitingView;
    public RotateAnimation m_rotateani;
    public MovieEffectLayer m_movieLayer;
    public ImageViewObserver m_featherLayer;
    public TouchImageView phoneMovieView;
    public PhoneView phoneView;
    public PhoneAttachView phoneAttachView;
    public TextPanel m_vwTextPanel;
    public KDButton m_phoneTrigger;
    public DDOpenglView m_vw3DEffect;
    public KDView blackTopBar;
    public KDView blackBottomBar;
    /**
     * Bitmask of running animations: setAnimateFlagWithIndex sets bit 1<<Index. Any nonzero value
     * makes isAnimating true, which blocks triggerPhone, sendMessage and
     * runScriptIfAnimationEnded.
     */
    public int m_Animate;
    public DateView m_dateView;
    
    public GameEngine m_pEngine;
    /**
     * resetGameView clears this, and redrawGameView dereferences it when bAnimate is true, so it
     * must be set again before an animated redraw.
     */
    public GameEngine m_pCurrentEngine;
    public UIViewDraw m_gameLayer;
    /**
     * Separate from the engine's m_bAnimating; only the alert show and hide sequences set and
     * clear this one.
     */
    public boolean m_bAnimating;
    public boolean m_bDraging;
    /**
     * Start of the current touch, reset to the zero point after each gesture; kdTouchesEnded
     * treats a start of exactly (0,0) as no gesture.
     */
    public CGPoint m_ptBeginPT = new CGPoint();
    /**
     * Wall-clock milliseconds at a single-finger touch start; kdTouchesEnded compares it with the
     * release time to tell a tap (under 200 ms) from a swipe.
     */
    public long m_nTouchTime;
    /**
     * When false, the next messageDisplay skips clearAlignment, so the following message keeps the
     * panel's current layout.
     */
    private boolean m_bNeedTextPanelClearAlignment = true;
    /**
     * Pointer count at touch start, or -1 when the gesture must be ignored, which is the case
     * during animation and after each gesture ends.
     */
    public int m_iTouchCount;
    public boolean m_bKeyState;

    /**
     * Variable and flag numbers changed since initAnimateValues. Outside that window both are
     * null, and checkRedrawGameLayer treats null as empty.
     */
    public Vector<Object> m_changedVarArray;
    public Vector<Object> m_changedFlagArray;
    /**
     * Duration in seconds of the pending character fade, held until endTransitionFadeChara sets it
     * back to 0.
     */
    public double m_transitionFadeChara;
    /**
     * Either one of the BG slot layers, picked by engine var 0xCC7, or null. While set,
     * insertLayer parents layers at or below the capture priority to it instead of to the game
     * layer.
     */
    public BGLayer m_captureLayer;
    /**
     * The slot index matches the engine's variable blocks: BG n uses vars 2400+20n and 1200+10n,
     * character n uses 2600+20n and 1300+10n, and mask n uses 2329+7n.
     */
    public BGLayer[] m_BGBUF = new BGLayer[8];
    public CHALayer[] m_CHABUF = new CHALayer[8];
    public MASKLayer[] m_MASKBUF = new MASKLayer[3];
    public Vector<View> m_lstRemoveViews;
    public KDButton settingBtn;
    KDTextLabel m_ulReadMode;
    public KDImageView m_vwReadMode;
    KDImageView m_vwBackGround;
    CurlImageView m_vwBackScreen;
    public DebugView m_vwDebug;

    /**
     * Runs on the thread that created the view. Message 0 is the long-press timer from
     * kdTouchesBegan and switches on auto mode; message 2 is posted by loadTextLog 500 ms after
     * the log opens; message 1 is accepted and ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setAutoMode(msg.obj);
            } else if (msg.what == 1) {
            } else if (msg.what == 2) {
                enableScrollLog();
            }
        }
    };

    /**
     * Gives the view its 800×480 logical frame and builds a first game layer for y 35 to 445,
     * between the two 35-unit black bars. The layer is not added here; resetGameView releases it
     * and adds a fresh one.
     */
    public void initWithGameEngine(GameEngine pEngine) {
        setFrame(0, 0, 800, 480);
        setClipsToBound(true);
        m_pEngine = pEngine;
        m_transitionFadeChara = 0;
        m_gameLayer = new UIViewDraw();
        m_gameLayer.setFrame(0, 35, 800, 410);
        m_gameLayer.setClipsToBound(true);
        m_gameLayer.setColor(kdColor3B.ccBLACK);
        // Needs m_pEngine already assigned, because every slot layer is initialised with it.
        initGameLayer();
        setIsTouchEnabled(true);
        setIsKeyEnabled(true);
    }

    /**
     * Detaches the panels and special layers and nulls their fields so later code rebuilds them.
     * Nulling m_captureLayer also keeps insertLayer from redirecting the new phone layers into an
     * old capture layer.
     */
    private void resetSubviews() {
        if (m_vwReadMode != null) {
        	m_vwReadMode.removeFromParentAndCleanup(true);
        	m_vwReadMode = null;
        }
        
        if (m_vwTextPanel!=null) {
            m_vwTextPanel.removeFromParentAndCleanup(true);
            m_vwTextPanel = null;
        }
        
        if (m_movieLayer != null) {
            m_movieLayer.removeFromParentAndCleanup(true);
            m_movieLayer = null;
        }
        
        if (m_featherLayer != null) {
            m_featherLayer.removeFromParentAndCleanup(true);
            m_featherLayer = null;
        }
        
        if (m_captureLayer != null) {
            m_captureLayer.removeFromParentAndCleanup(true);
            m_captureLayer = null;
        }
        
        if (m_vwDebug != null) {
            m_vwDebug.removeFromParentAndCleanup(true);
            m_vwDebug = null;
        }
        
        if (m_vwBackGround != null){
        	m_vwBackGround.removeFromParentAndCleanup(true);
        	m_vwBackGround = null;
        }
        
        if (m_vwBackScreen != null) {
            m_vwBackScreen.removeFromParentAndCleanup(true);
            m_vwBackScreen = null;
        }
    }

    /**
     * Tears the scene down and rebuilds it. The order matters: old phone views and bars go first,
     * then clearAllSubView, then releaseGameLayer, which still needs the old m_gameLayer. Only
     * after that are the new objects created and inserted.
     */
    public void resetGameView() {
        if (this.phoneMovieView != null) {
            this.phoneMovieView.removeFromParentAndCleanup(true);
        }

        if (this.phoneView != null) {
            this.phoneView.removeFromParentAndCleanup(true);
        }

        if (this.phoneAttachView != null) {
            this.phoneAttachView.removeFromParentAndCleanup(true);
        }

        if (this.m_dateView != null) {
            this.m_dateView.removeFromParentAndCleanup(true);
        }

        if (this.m_phoneTrigger != null) {
            this.m_phoneTrigger.removeFromParentAndCleanup(true);
        }

        // Passing 0 makes run3DEffect post message 15, the stop request, instead of capturing a
        // frame.
        if (this.m_vw3DEffect != null) {
            this.run3DEffect(0, 0);
        }

        if (this.blackTopBar != null) {
            this.blackTopBar.removeFromParentAndCleanup(true);
        }

        if (this.blackBottomBar != null) {
            this.blackBottomBar.removeFromParentAndCleanup(true);
        }

        if (this.settingBtn != null) {
            this.settingBtn.removeFromParentAndCleanup(true);
        }

        clearAllSubView();
        releaseGameLayer();
        resetSubviews();
        m_gameLayer = new UIViewDraw();
        m_gameLayer.setFrame(0, 35, 800, 410);
        m_gameLayer.setClipsToBound(true);
        m_gameLayer.setColor(kdColor3B.ccBLACK);
        initGameLayer();

        // With -1, a touch already in progress ends without firing an event.
        m_iTouchCount = -1;
        m_nTouchTime = 0;
        // Clears the engine's busy flag and this view's animation bits, so keys, touches and
        // triggerPhone work on the rebuilt scene.
        m_pEngine.m_bAnimating = false;
        m_Animate = 0;

        m_pCurrentEngine = null;

        initWaittingView();
        addSubview(m_gameLayer);

        // Full-screen phone movie overlay at game-layer priority 39. It stays invisible until
        // setPhoneMovieAlpha gives it opacity.
        this.phoneMovieView = new TouchImageView();
        this.phoneMovieView.setFrame(0, 0, 800, 480);
        this.phoneMovieView.initWithImage(KDImage.createImageWithFile("phone_movie"));
        this.phoneMovieView.setTag(39);
        this.phoneMovieView.setOpacity(0);
        this.phoneMovieView.setValue("debugInfo", "phoneMovieView");
        this.phoneMovieView.setIsTouchEnabled(true);
        this.insertLayer(this.phoneMovieView);

        // Created but not inserted; openPhone or changePhoneManualMode places it later, either in
        // the game layer or on top of this view.
        this.phoneView = new PhoneView();
        this.phoneView.initWithEngine(this.m_pEngine, CGRect.make(538, 0, 262, 500));
        this.phoneView.setFrame(538, 0, 262, 500);
        this.phoneView.setTag(2);
        this.phoneAttachView = new PhoneAttachView();
        this.phoneAttachView.initWithEngine(this.m_pEngine);
        // Attach view at priority 45, starting transparent, with this view as delegate so
        // didSeePageEnd can resume the script.
        this.phoneAttachView.setTag(45);
        this.phoneAttachView.setOpacity(0);
        this.phoneAttachView.setValue("debugInfo", "phoneAttachView");
        this.phoneAttachView.delegate = this;
        this.insertLayer(this.phoneAttachView);

        this.m_specialEffect = new SpecialEffect();
        this.m_specialEffect.initWithEngine(this.m_pEngine);

        this.m_dateView = new DateView();
        this.m_dateView.initDateView(this.m_pEngine, 0);

        // Phone icon button, hidden until disablePhoneTrigger(false); taps call triggerPhone with
        // the button as sender. Tag 0x103 decides its place in insertView's tag order.
        this.m_phoneTrigger = new KDButton();
        this.m_phoneTrigger.setFrame(645, 0, 173, 39);
        this.m_phoneTrigger.setImage(KDImage.createImageWithFile("phone_icon"), KDButton.CotrolState.Normal);
        this.m_phoneTrigger.addTarget(this, "triggerPhone");
        this.m_phoneTrigger.setVisible(false);
        this.m_phoneTrigger.setTag(0x103);
        this.insertView(this.m_phoneTrigger);

        // Debug overlay, created only when the framework's DEBUG macro is on.
        if (kdMacros.DEBUG) {
            this.m_vwDebug = new DebugView();
            this.m_vwDebug.initDebugView(this.m_pEngine);
            this.insertView(this.m_vwDebug);
        }

        // Setting button at the bottom-left, starting hidden; taps send event 28675, the same
        // event as the MENU key.
        this.settingBtn = new KDButton();
        this.settingBtn.setImage(KDImage.createImageWithFile("btn_setting"), KDButton.CotrolState.Normal);
        this.settingBtn.setImage(KDImage.createImageWithFile("btn_setting"), KDButton.CotrolState.Selected);
        this.settingBtn.setFrame(0, 410, 107, 46);
        this.settingBtn.setTag(258 * 8);
        this.settingBtn.setVisible(false);
        this.settingBtn.addTarget(this, "SettingClick");
        this.insertView(this.settingBtn);

        // The two bars cover y 0 to 35 and y 445 to 480 around the 410-unit game layer; both use
        // tag 256 in this view's tag order.
        this.blackTopBar = new KDView();
        this.blackTopBar.setFrame(0, 0, 800, 35);
        this.blackTopBar.setTag(256);
        this.blackTopBar.setColor(kdColor3B.ccBLACK);

        this.insertView(this.blackTopBar);

        this.blackBottomBar = new KDView();
        this.blackBottomBar.setFrame(0, 445, 800, 35);
        this.blackBottomBar.setTag(256);
        this.blackBottomBar.setColor(kdColor3B.ccBLACK);
        this.insertView(this.blackBottomBar);
        // No change tracking happens until initAnimateValues is called.
        this.m_changedVarArray = null;
        this.m_changedFlagArray = null;
    }
    
    
    /**
     * Rebuilds the scene and then fades this view to full opacity over 0.5 s. animationDidStop
     * receives the LoadSaveData map and does the actual load. The waiting indicator is requested
     * at once and is hidden later on either branch of the load.
     */
    public void loadGameView(int nSlot,boolean bQuick,boolean bStart) {
        resetGameView();
        HashMap<String, Object> loadSaveData = new HashMap<String, Object>();
        loadSaveData.put("slot", nSlot);
        loadSaveData.put("quick", bQuick);
        loadSaveData.put("start", bStart);
        HashMap<String, Object> param = new HashMap();
        param.put("LoadSaveData", loadSaveData);
        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFuncN.action(this,"animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", param));
        runAction(action);
        showWaittingView(null);
    }

    /**
     * Starts change tracking; checkRedrawGameLayer marks only the layers listed in these vectors.
     */
    public void initAnimateValues() {
        this.m_changedVarArray = new Vector();
        this.m_changedFlagArray = new Vector();
    }

    public void clearAnimateValues() {
        this.m_changedVarArray = null;
        this.m_changedFlagArray = null;
    }

    /**
     * Creates every slot layer without attaching it, giving each one its slot index. The
     * feathering layer is sized 800 by 800 units.
     */
    public void initGameLayer() {
        int idx;
        for (idx = 0; idx < 8; idx++) {
            m_BGBUF[idx] = new BGLayer();
            m_BGBUF[idx].initWithEngine(this.m_pEngine, idx);
            m_CHABUF[idx] = new CHALayer();
            m_CHABUF[idx].initWithEngine(this.m_pEngine, idx);
        }
        for (idx = 0; idx < 3; idx++) {
            m_MASKBUF[idx] = new MASKLayer();
            m_MASKBUF[idx].initWithEngine(this.m_pEngine, idx);
        }
        this.m_featherLayer = new ImageViewObserver();
        this.m_featherLayer.setFrame(0, 0, 800, 800);
        this.m_featherLayer.setValue("debugInfo", "feathering");
    }

    /**
     * Empties the game layer. Children are detached back to front without cleanup, because each
     * removal shrinks the child list. The slot layers are then cleaned up and nulled, so
     * initGameLayer must run before they are used again.
     */
    public void releaseGameLayer() {
        if (m_movieLayer != null) {
            m_movieLayer.stopEffect();
            m_movieLayer.removeFromParentAndCleanup(true);
            m_movieLayer = null;
        }
        List<KDNode> subLayers = this.m_gameLayer.getChildren();
        if (subLayers != null) {
            int count = subLayers.size();
            for (int i = count - 1; i >= 0; i--) {
                KDNode subLayer = subLayers.get(i);
                subLayer.removeFromParentAndCleanup(false);
            }
        }
        int idx;
        for (idx = 0; idx < 8; idx++) {
            if (this.m_BGBUF[idx] != null) {
                this.m_BGBUF[idx].cleanup();
                this.m_BGBUF[idx] = null;
            }
            if (this.m_CHABUF[idx] != null) {
                this.m_CHABUF[idx].cleanup();
                this.m_CHABUF[idx] = null;
            }
        }
        for (idx = 0; idx < 3; idx++) {
            if (this.m_MASKBUF[idx] != null) {
                this.m_MASKBUF[idx].cleanup();
                this.m_MASKBUF[idx] = null;
            }
        }
        if (this.m_featherLayer != null) {
            this.m_featherLayer.removeFromParentAndCleanup(true);
            this.m_featherLayer = null;
        }
    }

    public void startRedrawTimer() {
    }

    public void stopRedrawTimer() {
    }

    /**
     * Sets REDRAW_KEY to 1 on each layer whose variables or flags changed, so that redrawGameView
     * draws only those layers. Each variable is tested against the range layouts in turn and the
     * first match wins; numbers outside every range are skipped.
     */
    public void checkRedrawGameLayer() {
    	Integer yes = new Integer("1");
    	String key = BGLayer.REDRAW_KEY;
        
        // Marks the BG, CHA or mask layer owning each changed variable for redraw
        for (Object varItem : GlobalMacro.emptyIfNull(m_changedVarArray)) {
            int varValue = GlobalMacro.ObjectToInt(varItem);
            // Integer division truncates toward zero, so a number just below a base gives category
            // 0 with a negative remainder, and the index test rejects it. Example: 2390 gives
            // category 0 and index -10, and falls through to the next test.
            int varCategory=(varValue - 2400) / 20;
            int varIndex=(varValue - 2400) % 20;
            // First BG block: 2400+20n up to 2416+20n. Example: 2445 gives category 2, index 5 and
            // marks BG 2. 2437 has index 17, fails here and goes on to the later tests.
            if (varCategory >= 0 && varCategory <= 7 && varIndex >= 0 && varIndex <= 16) {
                m_BGBUF[varCategory].setValue(key, yes);
            }
            else {
            	// Second BG block, ten numbers per slot from 1200. Example: 1215 gives category 1,
            	// index 5 and marks BG 1.
            	varCategory = (varValue - 1200) / 10;
                varIndex=(varValue - 1200) % 10;
                if (varCategory >= 0 && varCategory <= 7 && varIndex >= 0 && varIndex <= 8) {
                    m_BGBUF[varCategory].setValue(key, yes);
                }
                else {
                	// Character block, twenty numbers per slot from 2600. Example: 2645 gives
                	// category 2, index 5 and marks character 2.
                	varCategory = (varValue - 2600) / 20;
                    varIndex=(varValue - 2600) % 20;
                    if (varCategory >= 0 && varCategory <= 7 && varIndex >= 0 && varIndex <= 19) {
                        m_CHABUF[varCategory].setValue(key, yes);
                    }
                    else {
                    	// Second character block from 1300, using offsets 0 to 7 of each ten.
                    	varCategory = (varValue - 1300) / 10;
                        varIndex=(varValue - 1300) % 10;
                        if (varCategory >= 0 && varCategory <= 7 && varIndex >= 0 && varIndex <= 7) {
                            m_CHABUF[varCategory].setValue(key, yes);
                        }
                        else {
                        	// Mask block, seven numbers per mask from 2329, the same layout that
                        	// setMaskColor, setMaskAlpha and setMaskPri decode. Example: 2337
                        	// gives mask 1, index 1.
                        	varCategory = (varValue - 2329) / 7;
                            varIndex=(varValue - 2329) % 7;
                            if (varCategory >= 0 && varCategory < 3 && varIndex >= 0 && varIndex <= 6) {
                                m_MASKBUF[varCategory].setValue(key, yes);
                            }
                            else {
                            	// Vars 1482 to 1484 map one to one to masks 0 to 2, as in
                            	// setMaskAlpha_OFS.
                            	varCategory=(varValue - 1482);
                                if (varCategory >= 0 && varCategory < 3){
                                    m_MASKBUF[varCategory].setValue(key, yes);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Flags 2400 to 2407 mark BG slots and flags 2410 to 2417 mark characters. Both tests run
        // for every flag, but their ranges do not overlap.
        for (Object flag : GlobalMacro.emptyIfNull(m_changedFlagArray)) {
            int flagValue = GlobalMacro.ObjectToInt(flag);

            int flagCategory = flagValue - 2400;
            //循环渲染背景
            if (flagCategory >= 0 && flagCategory <= 7) {
            	m_BGBUF[flagCategory].setValue(key, yes);
            }
            //循环渲染人物
            flagCategory = flagValue - 2410;
            if (flagCategory >= 0 && flagCategory <= 7){
            	m_CHABUF[flagCategory].setValue(key, yes);
            }
        }
    }

    /**
     * Draws only the layers that checkRedrawGameLayer marked and passes one fade time to all of
     * them. With bAnimate the time comes from engine var 2, halved by integer division in
     * letter-read mode (31 becomes 15); without it, 0 draws at once.
     */
    public void redrawGameView(boolean bAnimate) {
        int nFadeTime = 0;
        checkRedrawGameLayer();
        if (bAnimate) {
            nFadeTime = GlobalMacro.ObjectToInt(this.m_pEngine.getValueForVariable(2));
            Log.i("fadetime=", "-------------fadetime=" + nFadeTime);
            // Requires m_pCurrentEngine to be set; resetGameView leaves it null.
            if (this.m_pCurrentEngine.m_bIsReadLetterMode) {
                nFadeTime /=2;
                Log.i("fadetime=", "------lettermode-------fadetime=" + nFadeTime);
            }
        }
        int idx;
        // Layers draw in slot order, BG before character within each slot, and all masks come
        // after.
        for (idx = 0; idx < 8; idx++) {
            if (GlobalMacro.ObjectToBoolean(GlobalMacro.toStringAny(this.m_BGBUF[idx].getValue(BGLayer.REDRAW_KEY)))) {
                this.m_BGBUF[idx].drawBG(nFadeTime);
            }
            if (GlobalMacro.ObjectToBoolean(GlobalMacro.toStringAny(this.m_CHABUF[idx].getValue(BGLayer.REDRAW_KEY)))) {
                this.m_CHABUF[idx].drawCHA(nFadeTime);
            }
        }
        for (idx = 0; idx < 3; idx++) {
            if (GlobalMacro.ObjectToBoolean(GlobalMacro.toStringAny(this.m_MASKBUF[idx].getValue(BGLayer.REDRAW_KEY))))
            {
                this.m_MASKBUF[idx].drawMask(nFadeTime);
            }
        }
        if (bAnimate) {
            int nMovieAlpha = GlobalMacro.ObjectToInt(this.m_pEngine.getValueForVariable(2));
        }
        kdMacros.KDLOG("SteinsGate", "GameView Redraw");
    }

    /**
     * Draws BG slot bgID at once. When that slot is the current capture layer and is fully
     * transparent, its children are moved back into the game layer by tag.
     */
    public void redrawBG(int bgID) {
        m_BGBUF[bgID].drawBG(0);
        if (m_BGBUF[bgID] == this.m_captureLayer && m_BGBUF[bgID].getOpacity() == 0) {
        	
        	List<KDNode> children=m_BGBUF[bgID].getChildren();
    		if (children!=null) {
    			// Copied to an array because reparenting each child changes the list being walked.
    			Object[] childArray = children.toArray();
            	
            	for (Object subView : childArray) {
                	this.m_gameLayer.insertSubviewWithTag((KDView)subView);
                }
			}
        }
    }

    public void redrawCHA(int chaID) {
        m_CHABUF[chaID].drawCHA(0);
    }

    /**
     * Reached from the 1500 ms long-press message; it sends event 28674 whatever the sender is.
     */
    public void setAutoMode(Object sender) {
    	this.m_pEngine.eventProcess(28674);
    }

    /**
     * The phone codes are checked first. Next, any key returns unconsumed while the engine
     * animates, and BACK closes a web view if one exists. Other keys go to the children from the
     * topmost down; the first child that returns false ends the method with false, and the
     * BACK/MENU handling is skipped.
     */
    @Override
    public boolean kdKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == GameView.PHONE_OPEN_EVENT) {
            // Opening is refused in phase 9, the phase that showGameMenu sets.
            if (m_pEngine.getGamePhase() != 9) {
                triggerPhone(this.m_phoneTrigger);
            }
        }
        else if (keyCode == GameView.PHONE_CLOSE_EVENT) {
            triggerPhone(null);
        }
        else if(this.m_pEngine.m_bAnimating)
        {
            consumed = false;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK&&this.m_pEngine.isExistWebView()){
        	this.m_pEngine.removeWebView();
        }
        else{
        	if (this.children_ != null) {
                for (int i = children_.size() - 1; i >= 0; i--)
                {
                    KDView child = (KDView)this.children_.get(i);
                    boolean result = child.kdKeyDown(keyCode, event);
                    if (!result)
                    {
                        return false;
                    }
                }
            }
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_BACK:
                // A phone the player opened from its icon (flag 2610) closes, as with
                // PHONE_CLOSE_EVENT.
                if (this.m_pEngine.getFlag(2610)) {
                    triggerPhone(null);
                }
                // Phases where BACK stands in for a dialog button: 15 and 29 send the movie view's
                // close, 1013 sends the message view's no, and the other listed phases send its
                // cancel.
                switch (this.m_pEngine.getGamePhase())
                {
                case 15:
                case 29:
                    this.m_pEngine.eventProcess(MovieView.BTN_CLOSE);
                    break;
                case 1002:
                case 1003:
                case 1004:
                case 1006:
                case 1009:
                case 1012:
                    this.m_pEngine.eventProcess(MessageView.EVENT_CANCEL);
                    break;
                case 1013:
                    this.m_pEngine.eventProcess(MessageView.EVENT_NO);
                    break;
                }
                // BACK and MENU return false even after sending their events, unlike the phone
                // codes and the web-view close, which return true.
                consumed = false;
                break;
            case KeyEvent.KEYCODE_MENU:
                this.m_pEngine.eventProcess(28675);
                consumed = false;
                break;
            }
        }

        return consumed;
    }

    /**
     * Sends the same event as the MENU key.
     */
    public void SettingClick(Object sender) {
        System.out.println("=============SettingClick=============");
    	this.m_pEngine.eventProcess(28675);
    }

    /**
     * Records the start point, then takes one of three paths. During animation the gesture is
     * voided by leaving the count at -1. With two or more pointers, the menu event 28675 fires at
     * once. With one pointer, the start time is stored and a 1500 ms message is queued that turns
     * on auto mode unless the touch ends first.
     */
    @Override
    public boolean kdTouchesBegan(MotionEvent event) {
        m_ptBeginPT.set((int) event.getX(), (int) event.getY());
        m_iTouchCount = -1;
        if (this.m_pEngine.m_bAnimating) {
            // Drops a long press still queued from an earlier touch.
            handler.removeMessages(0);
        } else {
            m_iTouchCount = event.getPointerCount();
            if (m_iTouchCount > 1) {
                this.m_pEngine.eventProcess(28675);
                handler.removeMessages(0);
            } else {
                m_nTouchTime = System.currentTimeMillis();
                handler.removeMessages(0);
                Message msg = new Message();
                msg.what = 0;
                handler.sendMessageDelayed(msg, 1500);
                kdMacros.KDLOG("SteinsGate", "touchesBegin");
            }
        }
        return true;
    }

    @Override
    public boolean kdTouchesMoved(MotionEvent event) {
        return true;
    }

    @Override
    public boolean kdTouchesCancelled(MotionEvent event) {
        return true;
    }

    /**
     * Classifies a finished single-finger gesture by time and travel. A release within 200 ms is a
     * tap (28673). Otherwise, under 50 units of x travel and over 50 upward sends 28678, the same
     * downward sends 28679, over 60 to the right with under 50 of y travel sends 28677, over 60 to
     * the left sends 28676, and anything else sends nothing.
     */
    @Override
    public boolean kdTouchesEnded(MotionEvent event) {
        handler.removeMessages(0);
        kdMacros.KDLOG("SteinsGate", "touchesEnd");
        if (this.m_pEngine.m_bAnimating) {
            m_ptBeginPT = CGPoint.zero();
            m_iTouchCount = -1;
        } else if (m_iTouchCount == -1 || CGPoint.equalToPoint(m_ptBeginPT, CGPoint.zero())) {
            m_ptBeginPT = CGPoint.zero();
            m_iTouchCount = -1;
        } else {
            int touchCount = event.getPointerCount();
            if (touchCount == 1) {
                CGPoint currentPosition = new CGPoint();
                currentPosition.set((int) event.getX(), (int) event.getY());
                long nowTime = new Date().getTime();
                // Example: a touch starting at (400,300) and ending at (405,200) after 400 ms has
                // dx 5 and a rise of 100, so 28678 is sent. A release between 200 and 1500 ms with
                // little travel sends no event.
                if (nowTime - m_nTouchTime < 200) {
                    this.m_pEngine.eventProcess(28673);
                } else {
                    if (Math.abs(currentPosition.x - m_ptBeginPT.x) < 50 && m_ptBeginPT.y - currentPosition.y > 50) {
                        this.m_pEngine.eventProcess(28678);
                    } else if (Math.abs(currentPosition.x - m_ptBeginPT.x) < 50 && currentPosition.y - m_ptBeginPT.y > 50) {
                        this.m_pEngine.eventProcess(28679);
                    } else if (currentPosition.x - m_ptBeginPT.x > 60 && Math.abs(currentPosition.y - m_ptBeginPT.y) < 50) {
                        this.m_pEngine.eventProcess(28677);
                    } else if (m_ptBeginPT.x - currentPosition.x > 60 && Math.abs(currentPosition.y - m_ptBeginPT.y) < 50) {
                        this.m_pEngine.eventProcess(28676);
                    }
                }
            }
            m_iTouchCount = -1;
            m_ptBeginPT = CGPoint.zero();
            m_nTouchTime = 0;
            // Resets the director's touch target and menu touch state after each counted gesture;
            // voided gestures skip this.
            KDDirector.sharedDirector().setCurrentTouchItem(null);
            KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
        }
        return true;
    }

    public void beginAnimation(int time, boolean bFlag) {
        return;
    }

    public void commitAnimation() {
        return;
    }

    /**
     * Inserts pView among this view's children by ascending tag, before the first child with a
     * larger tag, so a view whose tag equals existing ones lands after them. Example: with
     * children tagged 0x200 and 0x800, tag 0x3400 is appended and tag 0x106 goes first. Every
     * child must be a KDView.
     */
    public void insertView(KDView pView) {
        List<KDNode> subViews = this.getChildren();
        boolean bInsert = false;
        int nViewTag = (pView.getTag());
        // Detaching first lets a view already in the list be placed again after its tag changed.
        pView.removeFromParentAndCleanup(false);
        for (int i = 0; i < subViews.size(); i++) {
            KDView pOriginView = (KDView) subViews.get(i);
            if ((pOriginView.getTag()) > nViewTag) {
                this.insertSubview(pView, i);
                bInsert = true;
                break;
            }
        }
        if (!bInsert) {
            this.addSubview(pView);
        }
        checkHidden3D(pView);
    }

    public void removeAllAction() {
        List<KDNode> subViews = this.getChildren();
        for (int i = 0; i < subViews.size(); i++) {
            KDView pOriginView = (KDView) subViews.get(i);
            pOriginView.stopAllActions();
        }
        this.stopAllActions();
    }

    /**
     * Start callback for KDCallFuncN sequences; the node argument is not used.
     */
    public void animationDidStart(Object node) {
        m_pEngine.m_bAnimating = true;
    }

    /**
     * End callback shared by many sequences. It clears the engine's busy flag in every case; a
     * data map can also carry a finished character fade or a pending load.
     */
    public void animationDidStop(Object node, Object data) {
        m_pEngine.m_bAnimating = false;
        if (data != null) {
            HashMap param = (HashMap) data;
            Object value = param.get("CharaFadeAnimation");
            if (value != null) {
                Vector<Object> removeCha = (Vector<Object>) param.get("RemoveCHANum");
                Vector<Object> addCha = (Vector<Object>) param.get("AddCHANum");
                // Both lists must be present when CharaFadeAnimation is set, which charaFadeSub
                // always does. Removal writes var 2614 + 20 * slot = 0, clears flag 2410 + slot
                // and sets var 2870 + slot to 65535. Additions set var 2614 + 20 * slot to
                // 256.
                for (Object chara : removeCha) {
                    int iCHA = GlobalMacro.ObjectToInt(chara);
                    this.m_pEngine.SET_VAR_INT_VALUE(2614, 20, iCHA, 0);
                    this.m_pEngine.SET_FLAG(iCHA + 2410, false);
                    this.m_pEngine.SET_VAR_INT_VALUE(2870, 1, iCHA, 65535);
                }
                for (Object chara : addCha) {
                    int iCHA = GlobalMacro.ObjectToInt(chara);
                    this.m_pEngine.SET_VAR_INT_VALUE(2614, 20, iCHA, 256);
                }
            }

            // Only loadGameView puts this entry in, so the slot is loaded once this view's fade-in
            // has finished.
            HashMap<String, Object> loadSaveData = (HashMap) param.get("LoadSaveData");
            GameUtils.Log(new StringBuilder(" loadSaveData: ").append(loadSaveData).toString());
            if (loadSaveData != null) {
            	int nSlot=GlobalMacro.ObjectToInt(loadSaveData.get("slot"));
            	boolean quick=GlobalMacro.ObjectToBoolean(loadSaveData.get("quick"));
            	boolean start=GlobalMacro.ObjectToBoolean(loadSaveData.get("start"));
            	boolean ret = m_pEngine.loadStart(nSlot, quick);
                int cgReleasedCG = m_pEngine.m_database.getEVReleaseCount();

                // When the EV release count is exactly 104 and flag 2600 is off, the FM_SPmail
                // mail is queued. For scripts whose name starts with SG, the listed vars and flags
                // are also set, and the sound named in var 996 plays if that name is not empty.
                if (cgReleasedCG == 104 && !m_pEngine.FLAG(2600)) {
                    Vector<Object> mailreceive = new Vector<Object>();
                    mailreceive.add("FM_SPmail");
                    m_pEngine.setFlag_MailRecive(mailreceive);
                    String scriptName = m_pEngine.m_pScriptParser.m_strCurrentScriptName;
                    if (scriptName.startsWith("SG")) {
                        m_pEngine.setValueForVarWithIndex(3310, 645);
                        m_pEngine.setFlag(2604, true);
                        m_pEngine.setValueForVarWithIndex(3302, 0);
                        m_pEngine.setFlag(2616, true);
                        m_pEngine.setFlag(2617, true);
                        String seMusic = GlobalMacro.toStringAny(m_pEngine.getValueForVariable(996));
                        if (seMusic.length() >0 ){
                            m_pEngine.playEFF(seMusic, 100, 2, false);
                        }
                    }
                }
                
                // A successful load plays the curl transition: after 0.4 s the waiting view is
                // hidden, the engine is marked busy, the curl runs for 1 s, and effectDidStop
                // removes the curl view and sets m_game_start.
                if (ret) {
                    m_vwBackScreen = new CurlImageView();
                    m_vwBackScreen.initWithEngine(this.m_pEngine);
                    m_vwBackScreen.setPosition(0, 0);
                    m_vwBackScreen.setValue("debugInfo", "BackScreen");
                    this.addSubview(m_vwBackScreen);
                    KDCurlTo curlTo = KDCurlTo.action(1.0f);
                    KDSequence action = KDSequence.actions(KDDelayTime.action(0.4f),KDCallFunc.action(this, "hideWaittingView"),KDCallFunc.action(this, "effectWillStart"),curlTo,KDCallFuncN.action(this, "effectDidStop"));
                    m_vwBackScreen.runAction(action);
                }
                else
                {
                	// A failed load plays no transition: the waiting view is hidden, the phone
                	// trigger is hidden and the game is marked started at once.
                	hideWaittingView();
                	m_pEngine.m_pDisplay.disablePhoneTrigger(true);
                	this.m_game_start=true;
                }
            }
        }
    }

    public void effectWillStart() {
        m_pEngine.m_bAnimating = true;
    }

    /**
     * End callback for view fade-ins. It fetches the message view under tag 0x3400, which must
     * exist in phases 1000 and 1008: phase 1000 starts its progress and connects, 1005 buys
     * m_nProductID, and 1008 starts downloading voice pack 1. A CurlImageView sender is removed.
     */
    public void effectDidStop(Object sender) {
        m_pEngine.m_bAnimating = false;
        MessageView vwMsg = (MessageView) getChild(0x3400);
        if (m_pEngine.getGamePhase() == 1000) {
            vwMsg.startProcess();
            m_pEngine.serverConnect();
        } else if (m_pEngine.getGamePhase() == 1005) {
            m_pEngine.buyProduct(m_pEngine.m_nProductID);
        } else if (m_pEngine.getGamePhase() == 1008) {
            // updateMessage uses this pack number as the index into its size table.
            m_pEngine.m_nVoicePak = 1;
            vwMsg.startProcess();
            m_pEngine.startDownLoad();
        }
        if (sender instanceof CurlImageView) {
            KDView curlView = (KDView) sender;
            curlView.removeFromParentAndCleanup(true);
        }
        this.m_game_start=true;
    }

    /**
     * Start callback paired with remomveViewDidStop in removeView, showGameMenu and removeTextLog.
     */
    public void removeViewWillStart() {
        m_pEngine.m_bAnimating = true;
    }
    /**
     * Finishes a fade-out according to the current game phase: it removes the view whose tag
     * belongs to that phase, then rolls the phase back. In phases 5, 23, 6 and 9, a check view
     * under 0xD00 is removed on its own and the method returns with the phase unchanged. Phases 3
     * and 13 return to the title and restart its effect and menu.
     */
    public void remomveViewDidStop() {
        m_pEngine.m_bAnimating = false;
        int gameState = m_pEngine.getGamePhase();
        if (gameState == 3) {
            KDView vwHelp = (KDView) getChild(0x900);
            if (vwHelp != null) {
                vwHelp.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

            PreviewView vwTitle = (PreviewView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.startEffect();
                vwTitle.hideMainMenu(false);
            }
        } else if (gameState == 4) {
            KDView vwConfig = (KDView) getChild(0xA00);
            if (vwConfig != null) {
                vwConfig.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 13) {
            KDView vwInfo = (KDView) getChild(0xE00);
            if (vwInfo != null) {
                vwInfo.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

            PreviewView vwTitle = (PreviewView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.startEffect();
                vwTitle.hideMainMenu(false);
            }
        } else if (gameState == 5 || gameState == 23) {
            KDView vwCheck = (KDView) getChild(0xD00);
            if (vwCheck != null) {
                vwCheck.removeFromParentAndCleanup(true);
                return;
            } else {
                KDView vwSaveLoad = (KDView) getChild(0xB00);
                if (vwSaveLoad != null) {
                    vwSaveLoad.removeFromParentAndCleanup(true);
                }
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 6) {
            KDView vwCheck = (KDView) getChild(0xD00);
            if (vwCheck != null) {
                vwCheck.removeFromParentAndCleanup(true);
                return;
            }
            KDView vwSaveLoad = (KDView) getChild(0xC00);
            if (vwSaveLoad != null) {
                vwSaveLoad.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 14) {
            KDView vwOmake = (KDView) getChild(0x1500);
            if (vwOmake != null) {
                vwOmake.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();
        } else if (gameState == 9) {
            // Closing the game menu detaches it without cleanup. If the phase before the menu was
            // 8, the panel's comma returns; otherwise the script resumes. The phase record is then
            // cleared and set to 8 instead of being rolled back.
            KDView vwCheck = (KDView) getChild(0xD00);
            if (vwCheck != null) {
                vwCheck.removeFromParentAndCleanup(true);
                return;
            } else {
                KDView vwMenu = (KDView) getChild(0x800);
                if (vwMenu != null) {
                    vwMenu.removeFromParentAndCleanup(false);
                }
                if (m_pEngine.getBackGamePhase() == 8) {
                    m_vwTextPanel.hideCommaForMenu(false);
                } else {
                    m_pEngine.runScript();
                }
            }
            m_pEngine.clearGamePhase();
            m_pEngine.setGamePhase(8);
        } else if (gameState == 15) {
            KDView vwMovie = (KDView) getChild(0x2100);
            if (vwMovie != null) {
                vwMovie.removeFromParentAndCleanup(true);
            }
            PreviewView vwPreview = (PreviewView) getChild(0x200);
            if (vwPreview != null) {
                vwPreview.startEffect();
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 17) {
            KDView vwMusic = (KDView) getChild(0x1700);
            if (vwMusic != null) {
                vwMusic.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 20) {
            KDView vwTips = (KDView) getChild(0x2600);
            if (vwTips != null) {
                vwTips.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 2) {
            KDView vwTitle = (KDView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 1) {
            KDView vwTitle = (KDView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 24) {
            KDView vwAchieve = (KDView) getChild(0x3100);
            if (vwAchieve != null) {
                vwAchieve.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 25) {
            KDView vwClearList = (KDView) getChild(0x3200);
            if (vwClearList != null) {
                vwClearList.removeFromParentAndCleanup(true);
            }
            m_pEngine.rollbackGamePhase();

        } else if (gameState == 18) {
            KDView vwSysMess = (KDView) getChild(0x2700);
            if (vwSysMess != null) {
                vwSysMess.removeFromParentAndCleanup(true);
            }
            // Closing a system message resumes the script that drawSystemMes stopped.
            m_pEngine.rollbackGamePhase();
            m_pEngine.runScript();
        }
        // If the rollback lands on phase 1 or 2, bgm04 restarts and loops.
        if (m_pEngine.getGamePhase() == 2 || m_pEngine.getGamePhase() == 1) {
            m_pEngine.playBGM("bgm04", -1);
        }
    }

    /**
     * Types the current message into the text panel and blocks the calling thread until the panel
     * reports m_bDrawComplete. With speed -1, the delay per drawing step is var 2178 divided by
     * the message length (600 over 40 characters gives 15 ms); otherwise it is (110 - speed) / 2
     * ms, so speed 50 gives 30 ms and speed 100 gives 5 ms.
     */
    public void messageDisplay(int speed) {
        if (m_bNeedTextPanelClearAlignment)
            m_vwTextPanel.clearAlignment();

        float sleepTime;
        if (speed == -1) {
            sleepTime = GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(2178, 0, 0)) / (float) this.m_pEngine.m_stMess.strMes.length();
        } else {
            sleepTime = (110 - speed) * 0.5f;
        }

        // The same lock wraps each drawMessageText step below, so other holders of m_drawTextLock
        // see the text and the name change together.
        GlobalMacro.m_drawTextLock.lock();
        try {
            m_vwTextPanel.setMessageText(m_pEngine.m_stMess.strMes);
            m_vwTextPanel.setChrName(m_pEngine.m_stMess.strName);
        } finally {
            GlobalMacro.m_drawTextLock.unlock();
        }

        // The thread runs at maximum priority only while the typing loop runs, then returns to its
        // earlier priority.
        int savedPriority = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        while (!m_vwTextPanel.m_bDrawComplete) {
            GlobalMacro.m_drawTextLock.lock();
            try {
                m_vwTextPanel.drawMessageText();
            } finally {
                GlobalMacro.m_drawTextLock.unlock();
            }

            // The cast drops the fraction, so a 15.9 ms delay sleeps 15 ms. An interrupt only cuts
            // the current sleep short; the loop keeps going.
            long sleepMillis = (long) sleepTime;
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Thread.currentThread().setPriority(savedPriority);
        // Phase 7 is rolled back first, then phase 8 is set in every case.
        if (m_pEngine.getGamePhase() == 7) {
            m_pEngine.rollbackGamePhase();
        }
        this.m_pEngine.setGamePhase(8);
        this.m_pEngine.m_bQuickRead = false;
        // In manual reading the script stops and the comma shows; auto and skip modes keep the
        // script running.
        if (!this.m_pEngine.isAuto() && !this.m_pEngine.isSkipping()) {
            this.m_pEngine.stopScript();
            hideComma(false);
        }
        // When var 2305 equals 1 and the message ends in %p, the next message keeps the alignment;
        // in any other case it is cleared.
        if (GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(2305, 0, 0)) == 1 && this.m_pEngine.m_stMess.strMes.endsWith("%p"))
            m_bNeedTextPanelClearAlignment = false;
        else
            m_bNeedTextPanelClearAlignment = true;
    }

    /**
     * Fades this whole view to full opacity; nothing runs when the fade ends.
     */
    public void transitionFade(double fDuration) {
        KDFadeTo fade = KDFadeTo.action((float) fDuration, 255);
        KDSequence action = KDSequence.actions(fade);
        runAction(action);
    }

    /**
     * Restarts a one-shot timer of fDuration seconds and holds the duration in
     * m_transitionFadeChara until the timer fires. A second call before then replaces the pending
     * timer.
     */
    public void transitionFadeForChara(double fDuration) {
        KDScheduler.sharedScheduler().unschedule("endTransitionFadeChara", this);
        KDScheduler.sharedScheduler().schedule("endTransitionFadeChara", this, (float) fDuration, false);
        m_transitionFadeChara = fDuration;
    }

    public void endTransitionFadeChara(float interval) {
        KDScheduler.sharedScheduler().unschedule("endTransitionFadeChara", this);
        m_transitionFadeChara = 0;
    }


    public void initWaittingView() {
        if (m_waitingView != null) {
        }
    }

    /**
     * Show and hide of the waiting view travel through the engine's handler as messages 12 and 13,
     * so they run on that handler's thread. The text goes in the WAITTING_MESSAGE bundle entry,
     * and loadGameView passes null.
     */
    public void hideWaittingView() {
    	Message msg = new Message();
		msg.what = 13;
        m_pEngine.handler.sendMessage(msg);
    }

    public void showWaittingView(String message) {
        Message msg = new Message();
        msg.what = 12;
        Bundle bundle = new Bundle();
        bundle.putString("WAITTING_MESSAGE", message);
        msg.setData(bundle);
        m_pEngine.handler.sendMessage(msg);
    }

    /**
     * Shows a banner under tag 0x110: the achievement name in red, middle-truncated to 359 units,
     * then a white suffix placed at the name's measured width capped at 359. The banner fades in
     * while moving from y 0 to (15,11) over 1 s, and tipsMarkDisplayAnimationDidStop takes it from
     * there. A call while a banner is still present is dropped.
     */
    public void displayNewAchievementMark(String newAchievement) {
        if (getChild(0x110) == null) {
            KDView view = new KDView();
            view.setFrame(15,0,609,22);
            view.setColor(kdColor3B.ccTRANSPARENT);
            view.setOpacity(0);
            view.setClipsToBound(true);

            KDTextLabel tips = new KDTextLabel();
            tips.setFrame(0, 0, 359, 20);
            tips.setColor(kdColor3B.ccTRANSPARENT);
            tips.setTextColor(kdColor3B.ccc3(255, 64, 64));
            tips.setOpacity(255);
            tips.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
            tips.text = UIViewDraw.truncateToSize(newAchievement, CGSize.make(359, 14), "DroidSans", 21, "UILineBreakModeMiddleTruncation");
            tips.setFont("DroidSans", 21);
            view.addSubview(tips);

            CGSize tipsSize = UIViewDraw.getStringSize(newAchievement, "DroidSans", 21);
            if (tipsSize.width > 359)
                tipsSize.width = 359;
            KDTextLabel suffix = new KDTextLabel();
            suffix.setFrame(tipsSize.width, 0, 249, 20);
            suffix.setColor(kdColor3B.ccTRANSPARENT);
            suffix.setTextColor(kdColor3B.ccWHITE);
            suffix.text = "已被解锁。";
            suffix.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
            suffix.setFont("DroidSans", 21);
            view.addSubview(suffix);

            view.setTag(0x110);
            this.addSubview(view);
            view.setIsHidden(false);

            KDFadeTo fade = KDFadeTo.action(1.0f, 255);
            KDMoveTo moveto = KDMoveTo.action(1.0f, CGPoint.make(15, 11));
            KDSpawn spawnaction = KDSpawn.actions(fade, moveto);

            KDSequence action = KDSequence.actions(spawnaction, KDCallFuncN.action(this, "tipsMarkDisplayAnimationDidStop"));
            view.runAction(action);
        }
    }

    /**
     * The same banner under tag 0x109, shown only when the engine's m_fTipsInfo is on.
     */
    public void displayNewTipsMark(String newTips) {
        if (m_pEngine.m_fTipsInfo && getChild(0x109) == null) {
            KDView view = new KDView();
            view.setFrame(15, 0, 609, 22);
            view.setColor(kdColor3B.ccTRANSPARENT);
            view.setOpacity(0);
            view.setClipsToBound(true);

            KDTextLabel tips = new KDTextLabel();
            tips.setFrame(0, 0, 359, 20);
            tips.setColor(kdColor3B.ccTRANSPARENT);
            tips.setTextColor(kdColor3B.ccc3(255, 64, 64));
            tips.setOpacity(255);
            tips.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
            tips.text = UIViewDraw.truncateToSize(newTips, CGSize.make(359, 14), "DroidSans", 21, "UILineBreakModeMiddleTruncation");
            tips.setFont("DroidSans", 21);

            view.addSubview(tips);

            CGSize tipsSize = UIViewDraw.getStringSize(newTips, "DroidSans", 21);
            if (tipsSize.width > 359)
                tipsSize.width = 359;
            KDTextLabel suffix = new KDTextLabel();
            suffix.setFrame(tipsSize.width, 0, 249, 20);
            suffix.setColor(kdColor3B.ccTRANSPARENT);
            suffix.setTextColor(kdColor3B.ccWHITE);
            suffix.text = "已被收录至小贴士。";
            suffix.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
            suffix.setFont("DroidSans", 21);
            view.addSubview(suffix);

            view.setTag(0x109);
            this.addSubview(view);
            view.setIsHidden(false);

            KDFadeTo fade = KDFadeTo.action(1.0f, 255);
            KDMoveTo moveto = KDMoveTo.action(1.0f, CGPoint.make(15, 11));
            KDSpawn spawnaction = KDSpawn.actions(fade, moveto);

            KDSequence action = KDSequence.actions(spawnaction, KDCallFuncN.action( this, "tipsMarkDisplayAnimationDidStop"));
            view.runAction(action);
        }
    }

    /**
     * Holds the banner for 3 s, fades it out over 0.5 s, then tipsMarkClearAnimationDidStop
     * detaches it, which frees its tag for the next banner.
     */
    public void tipsMarkDisplayAnimationDidStop(Object sender) {
        KDView view = (KDView) sender;
        KDFadeTo fade = KDFadeTo.action(0.5f, 0);
        KDSequence action = KDSequence.actions(KDDelayTime.action(3), fade, KDCallFuncN.action(this, "tipsMarkClearAnimationDidStop"));
        view.runAction(action);
    }

    public void tipsMarkClearAnimationDidStop(Object sender) {
        KDView view = (KDView) sender;
        if (view.getParent() != null) {
            view.removeFromParentAndCleanup(false);
        }
    }

    /**
     * Shows the read-mode icon at the bottom-right: 1 shows icoAuto, 2 icoSkip and 3 icoFSkip,
     * while -1 and 0 show none. Modes 2 and 3 drop to 0 when the engine reports them not
     * skippable. The icon animates only when it was just attached with a shown mode, or when the
     * mode differs from the stored m_nReadMode, which is updated at the end.
     */
    public void setReadModeMark(int nMode) {
        boolean bCanAni = false;
        if ((nMode == 2 || nMode == 3) && !this.m_pEngine.isSkipable(nMode)) {
            nMode = 0;
        }
        if (m_vwReadMode == null) {
            m_vwReadMode = new KDImageView();
            // Starts off-screen at x 800, from where shown modes slide left and hidden ones slide
            // back.
            m_vwReadMode.setFrame(800,450,10,10);
            m_vwReadMode.setTag(0x106);
        }
        if (m_vwReadMode.getParent() == null) {
            this.insertView(m_vwReadMode);
            if (nMode != -1 && nMode != 0)
                bCanAni = true;
        }
        if (this.m_pEngine.m_nReadMode != nMode)
            bCanAni = true;
        if (bCanAni) {
            if (nMode != -1 && nMode != 0) {
                // Shown modes fade in over 0.5 s while moving to an x that depends on the icon
                // width: 737, 731 or 714.
                m_vwReadMode.setOpacity(0);
                KDSequence action = null;
                KDFadeTo fade = KDFadeTo.action(0.5f, 255);
                switch (nMode) {
                    case -1:
                    case 0:
                        action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", null));
                        break;
                    case 1: {
                        KDMoveTo moveto = KDMoveTo.action(0.5f, CGPoint.make(737,450));
                        m_vwReadMode.setFrame(m_vwReadMode.getPosition().x,m_vwReadMode.getPosition().y,70,27);
                        KDSpawn spawnaction = KDSpawn.actions(fade, moveto);
                        action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), spawnaction, KDCallFuncND.action(this, "animationDidStop", null));
                        m_vwReadMode.setImage(KDImage.createImageWithFile("icoAuto"));
                    }
                    break;
                    case 2: {
                        KDMoveTo moveto = KDMoveTo.action(0.5f, CGPoint.make(731,450));
                        m_vwReadMode.setFrame(m_vwReadMode.getPosition().x,m_vwReadMode.getPosition().y,78,26);
                        KDSpawn spawnaction = KDSpawn.actions(fade, moveto);
                        action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), spawnaction, KDCallFuncND.action(this, "animationDidStop", null));
                        m_vwReadMode.setImage(KDImage.createImageWithFile("icoSkip"));
                    }
                    break;
                    case 3: {
                        KDMoveTo moveto = KDMoveTo.action(0.5f, CGPoint.make(714,450));
                        m_vwReadMode.setFrame(m_vwReadMode.getPosition().x,m_vwReadMode.getPosition().y,100,26);
                        KDSpawn spawnaction = KDSpawn.actions(fade, moveto);
                        action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), spawnaction, KDCallFuncND.action(this, "animationDidStop", null));
                        m_vwReadMode.setImage(KDImage.createImageWithFile("icoFSkip"));
                    }
                    break;
                }
                m_vwReadMode.runAction(action);
            } else {
                // Hiding runs the reverse: from full opacity it fades out and slides back to x
                // 800.
                m_vwReadMode.setOpacity(255);
                KDFadeTo fade = KDFadeTo.action(0.5f, 0);
                KDMoveTo moveto = KDMoveTo.action(0.5f, CGPoint.make(800,450));
                KDSpawn spawnaction = KDSpawn.actions(fade, moveto);
                KDSequence action = KDSequence.actions(KDCallFuncN.action(this,"animationDidStart"), spawnaction, KDCallFuncND.action(this, "animationDidStop", null));
                m_vwReadMode.runAction(action);
            }
        }
        this.m_pEngine.m_nReadMode = nMode;
    }

    public void addMovieControl() {
        GameUtils.Log("addMovieControl");
        m_pEngine.m_movPlayer.m_bMovieControl = true;
    }

    public void removeMovieControl() {
        m_pEngine.m_movPlayer.m_bMovieControl = false;
    }

    /**
     * Captures the game layers with tag up to 41 in RGB_565, scales the result to 145×90 and
     * stores the PNG bytes in the database's m_arrIconData. The full capture is released and the
     * scaled bitmap recycled once encoding is done.
     */
    public void saveIconData() {
        KDImage capture = getScreenImage(41, true);
        Bitmap bmIcon = Bitmap.createScaledBitmap(capture.getBitmap(), 145, 90, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);

        this.m_pEngine.m_database.m_arrIconData = stream.toByteArray();
        KDImage.release(capture);
        bmIcon.recycle();
    }

    /**
     * Rebuilds the scene from the saved engine variables: BG images from var 2416+20n, character
     * faces and poses from 2612+20n and 2611+20n, all masks, then feathering, the 3D effect,
     * phone, date, text panel, effect movie and looping movies. drawCaptureLayer runs before the
     * layers load and again after, so loaded layers end up under the capture layer that the saved
     * vars select.
     */
    public void loadLastGameState(double fDuration) {
        GameUtils.Log("loadLastGameState");
        this.m_gameLayer.stopAllActions();

        drawCaptureLayer(true);
        int i ;
        for (i = 0; i < 8; i++) {
            String bgImage = GlobalMacro.toStringAny(m_pEngine.VAR_STRING_VALUE(2416, 20, i));
            loadBG(i, bgImage);
            redrawBG(i);
        }
        for (i = 0; i < 8; i++) {
            loadFace(i, GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(2612, 20, i)));
            loadPose(i, GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(2611, 20, i)));
            redrawCHA(i);
        }

        for (i = 0; i < 3; i++) {
            redrawMask(i);
        }

        drawCaptureLayer(true);
        drawFeatheringLayer();
        run3DEffect(m_pEngine.FLAG(2470), 1000);

        // A phone opened from the icon (flag 2610) is not restored: both phone flags and var 3302
        // are cleared before openPhone reads flag 2600.
        if (m_pEngine.FLAG(2610)) {
            this.m_pEngine.setOnlyFlag(2610, false);
            this.m_pEngine.setOnlyFlag(2600, false);
            this.m_pEngine.setOnlyVarValue(3302, 0);
        }

        this.openPhone(m_pEngine.FLAG(2600));
        this.showDate(m_pEngine.FLAG(2616));
        createTextPanel();

        this.disablePhoneTrigger(m_pEngine.FLAG(2612));

        // A name without the MOVIE_ prefix loads no movie.
        this.loadEffectMovie(GlobalMacro.toStringAny(this.m_pEngine.VAR_STRING_VALUE(506, 0, 0)));
        // Var 0xB43 goes to setMoivePri and var 0xB44 to setMoiveAlpha; an alpha of 0 removes the
        // movie again.
        this.setMoivePri(GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(0xB43, 0, 0)));
        this.setMoiveAlpha(GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(0xB44, 0, 0)));
        this.setPhoneMovieAlpha(GlobalMacro.ObjectToInt(m_pEngine.VAR_INT_VALUE(3351, 0, 0)));

        m_pEngine.PlayMovieMemoryExLoopNoAudio((Vector) this.m_pEngine.getValueForVariable(507));

        if (m_pEngine.FLAG(3101)) {
            this.m_pEngine.QuaAllRepeat(null);
        }
    }

    /**
     * Renders the game layer's children with tag up to capturePri, in child order and skipping
     * invisible or fully transparent ones, into a bitmap as wide as the game layer and 450 units
     * tall, converted to pixels. capturePri -1 returns a transparent bitmap.
     */
    public KDImage getScreenImage(int capturePri) {
        Bitmap bitmap = Bitmap.createBitmap(KDDirector.lp2px(m_gameLayer.getFrame().size.width), KDDirector.lp2px(450), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (capturePri != -1) {
            for (KDNode childobj: GlobalMacro.emptyIfNull(m_gameLayer.getChildren())){
            	KDView sublayer=(KDView)childobj;
            	if (sublayer.getTag() <= capturePri){
                	
                    if (sublayer.getOpacity()!=0 && sublayer.getVisible()) {
                        sublayer.visit_all(canvas);
                    }
                }
            }
        }
        return KDImage.createImageWithBitmap(bitmap);
    }

    /**
     * Same as getScreenImage(int), but uses RGB_565, which has no alpha channel, when isIcon is
     * set.
     */
    public KDImage getScreenImage(int capturePri, boolean isIcon) {
        Bitmap bitmap = Bitmap.createBitmap(KDDirector.lp2px(m_gameLayer.getFrame().size.width), KDDirector.lp2px(450), isIcon ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (capturePri != -1) {
        	for (KDNode childobj: GlobalMacro.emptyIfNull(m_gameLayer.getChildren())){
            	KDView sublayer=(KDView)childobj;
            	if (sublayer.getTag() <= capturePri){
                	
                    if (sublayer.getOpacity()!=0 && sublayer.getVisible()) {
                        sublayer.visit_all(canvas);
                    }
                }
            }
        }
        return KDImage.createImageWithBitmap(bitmap);
    }

    /**
     * Resets the game values, plays bgm04 on a loop, inserts the title preview (found later under
     * tag 0x200) and enters phase 1 with a 0.5 s fade.
     */
    public void loadPreviewView() {
        GameUtils.Log("loadPreviewView");
        this.m_pEngine.m_pDisplay.changeSettingBtnStatus(false);
        this.m_pEngine.initGameValue();
        m_pEngine.m_bSuspend = false;
        m_pEngine.m_bTitle = true;
        m_pEngine.playBGM("bgm04", -1);
        PreviewView vwPreview = new PreviewView();
        vwPreview.initPreviewView(this.m_pEngine);
        this.insertView(vwPreview);
        m_pEngine.setGamePhase(1);
        transitionFade(0.5);
    }

    /**
     * The load*View methods share one pattern: insert the view at opacity 1, fade it to 255 over
     * 0.5 s between effectWillStart and effectDidStop, and set the phase that remomveViewDidStop
     * later uses to find and remove it. Here the phase is 24.
     */
    public void loadAchievementView() {
        GameUtils.Log("loadAchievementView");

        AchievementView vwAchieve = new AchievementView();
        vwAchieve.initWithEngine(m_pEngine);
        this.insertView(vwAchieve);
        vwAchieve.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this,"effectDidStop"));
        vwAchieve.runAction(action);

        m_pEngine.setGamePhase(24);
    }

    public void loadClearListView() {
        ClearListView vwClearList = new ClearListView();
        vwClearList.initWithEngine(m_pEngine);
        this.insertView(vwClearList);
        vwClearList.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwClearList.runAction(action);

        m_pEngine.setGamePhase(25);
    }

    public void animationPreview() {
        GameUtils.Log("animationPreview");
        PreviewView vwPreview = (PreviewView) getChild(0x200);
        if (vwPreview != null) {
            vwPreview.blinkTouch();
        }
    }

    /**
     * Only when the preview is present does the title menu show and the phase become 2 after a
     * rollback; the downloader's network manager stops in either case.
     */
    public void loadTitleView() {
        PreviewView vwPreview = (PreviewView) getChild(0x200);
        if (vwPreview != null) {
            vwPreview.showMainMenu();
            m_pEngine.rollbackGamePhase();
            m_pEngine.setGamePhase(2);
        }
        SteinsGateMain.m_pEngine.m_resourcedownloader.m_pNetManager.stop();
    }

    /**
     * Routes title-menu events; nothing happens unless the preview under tag 0x200 is present.
     */
    public void titleEventProcess(int event) {
        PreviewView vwPreview = (PreviewView) getChild(0x200);
        if (vwPreview != null) {
            switch (event) {
                case 513:
                    // Starting the story needs packages 0 and 1. Without them, phase 8001 and
                    // message view type 11 appear instead.
                    if (m_pEngine.m_resourcedownloader.checkPkg(0) && m_pEngine.m_resourcedownloader.checkPkg(1))   {
                        m_pEngine.removeAllSound();
                        this.removeView(0x200);
                        m_pEngine.runScript();
                        m_pEngine.m_bSuspend = true;
                        m_pEngine.submitAchievement(0);
                    } else {
                        m_pEngine.setGamePhase(8001);
                        loadMessageView(11);
                    }
                    break;
                case 514:
                    loadSaveLoadView(2);
                    break;
                case 515:
                    loadSaveLoadView(1);
                    break;
                case 516://预览视图的达成一览的事件
                    loadClearListView();
                    break;
                case 517:
                    loadCGLibraryView();
                    break;
                case 518:
                    loadMusicView();
                    break;
                case 519:
                    vwPreview.stopEffect();
                    loadMovieView();
                    break;
                case 520:
                    loadTipsView();
                    break;
                case 521:
                    loadAchievementView();
                    break;
                case 522:
                    loadConfigView();
                    break;
                case 523:
                    loadInfoView();
                    break;
                case 524:
                    loadHelpView();
                    break;

                case 525:
                    System.out.println("============数据备份=============");
                    MKStoreManager.sharedManager().backUpData();
                    break;

                case 526:
                    System.out.println("============数据还原=============");
                    MKStoreManager.sharedManager().recoverData();
                    break;

                // Offline, this sets phase 8000 and shows message type 17. Online, it sets
                // m_initCount to 2 and returns to phase 1.
                case 3586:
                    if (!KDDirector.isOnline()) {
                        m_pEngine.setGamePhase(8000);
                        loadMessageView(17);
                    } else {
                        m_pEngine.m_initCount = 2;
                        m_pEngine.setGamePhase(1);
                    }
                    break;
            }
        }
    }

    public void loadMovieView() {
        m_pEngine.playBGM("bgm04", -1);
        MovieView vwMovie = new MovieView();
        vwMovie.initMovieView(this.m_pEngine);
        this.insertView(vwMovie);
        vwMovie.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwMovie.runAction(action);

        m_pEngine.setGamePhase(15);
    }

    /**
     * Fades the child under viewTag out over 0.5 s. remomveViewDidStop then picks what to remove
     * from the game phase, not from viewTag.
     */
    public void removeView(int viewTag) {
        KDView view = (KDView) getChild(viewTag);
        if (view != null) {
            KDFadeTo fade = KDFadeTo.action(0.5f, 0);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "removeViewWillStart"), fade, KDCallFunc.action(this, "remomveViewDidStop"));
            view.runAction(action);
        }
    }

    /**
     * Fades pView out, and onRemoveViewStop removes it with cleanup. The engine is marked busy
     * from the moment of the call, not only from the start callback.
     */
    public void fadeRemoveView(KDView pView, double fDuration) {
        m_pEngine.m_bAnimating = true;
        KDFadeTo fade = KDFadeTo.action((float) fDuration, 0);
        KDSequence action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), fade, KDCallFuncN.action(this, "onRemoveViewStop"));
        pView.runAction(action);
    }

    public void onRemoveViewStop(Object sender) {
        KDView vwLayer = (KDView) sender;
        if (vwLayer != null) {
            vwLayer.removeFromParentAndCleanup(true);
        }
        m_pEngine.m_bAnimating = false;
        this.m_pEngine.getGamePhase();
    }

    public void loadTipsView() {
        TipsView vwTips = new TipsView();
        vwTips.initTipsView(this.m_pEngine);
        this.insertView(vwTips);
        vwTips.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwTips.runAction(action);
        m_pEngine.setGamePhase(20);
    }

    public void loadConfigView() {
        ConfigView vwConfig = new ConfigView();
        vwConfig.initConfigView(this.m_pEngine);
        this.insertView(vwConfig);
        vwConfig.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action( this, "effectDidStop"));
        vwConfig.runAction(action);
        m_pEngine.setGamePhase(4);
    }

    public void loadMusicView() {
        m_pEngine.removeAllSound();
        MusicView vwMusic = new MusicView();
        vwMusic.initMusicView(this.m_pEngine);
        this.insertView(vwMusic);
        vwMusic.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwMusic.runAction(action);
        m_pEngine.setGamePhase(17);
    }

    public void loadCGLibraryView() {
        GameUtils.Log("loadCGLibraryView");

        AlbumPage vwAlbumPage = new AlbumPage();
        vwAlbumPage.initAlbumPage(m_pEngine);
        this.insertView(vwAlbumPage);
        vwAlbumPage.setOpacity(1);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwAlbumPage.runAction(action);
        m_pEngine.setGamePhase(14);
    }

    public void loadHelpView() {
        HelpView vwHelp = new HelpView();
        vwHelp.initHelpView(m_pEngine);
        vwHelp.setOpacity(1);

        PreviewView vwTitle = (PreviewView) getChild(0x200);
        if (vwTitle != null) {
            vwTitle.stopEffect();
            vwTitle.hideMainMenu(false);
        }

        this.insertView(vwHelp);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwHelp.runAction(action);
        m_pEngine.setGamePhase(3);
    }

    public void loadInfoView() {
        InfoView vwInfo = new InfoView();
        vwInfo.initInfoView(this.m_pEngine);
        vwInfo.setOpacity(1);
        this.insertView(vwInfo);

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwInfo.runAction(action);

        // From the title (phase 2) the title menu is hidden. In any other phase, the game menu
        // under tag 0x800 is required and is faded out as well.
        if (this.m_pEngine.getGamePhase() == 2) {
            PreviewView vwTitle = (PreviewView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.stopEffect();
                vwTitle.hideMainMenu(false);
            }
        } else {
            GameMenu vwGMenu = (GameMenu) getChild(0x800);

            KDFadeTo fadeto = KDFadeTo.action(0.5f, 0);
            KDSequence gaction = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fadeto, KDCallFuncN.action(this, "effectDidStop"));
            vwGMenu.runAction(gaction);
        }
        m_pEngine.setGamePhase(13);
    }

    /**
     * Type 0 enters phase 6, type 1 phase 5 and type 2 phase 23; other types set no phase. In
     * phase 6, remomveViewDidStop removes the view under 0xC00; in phases 5 and 23, the one under
     * 0xB00.
     */
    public void loadSaveLoadView(int type) {
        SaveLoadView vwSaveLoad = new SaveLoadView();
        vwSaveLoad.initSaveLoadView(this.m_pEngine, type);
        vwSaveLoad.setOpacity(1);

        this.insertView(vwSaveLoad);
        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwSaveLoad.runAction(action);
        if (type == 0)
            m_pEngine.setGamePhase(6);
        else if (type == 1)
            m_pEngine.setGamePhase(5);
        else if(type==2)
            m_pEngine.setGamePhase(23);
    }

    /**
     * Refreshes the slot only on the view under tag 0xC00, the one removed in phase 6.
     */
    public void refreshSaveView(int nSlot) {
        SaveLoadView pView = (SaveLoadView) getChild(0xC00);
        if (pView != null) {
            pView.refreshSaveView(nSlot);
        }
    }

    /**
     * Does nothing while flag 2610 is set. Showing stops the script, blocks further script runs,
     * sets phase 9 and hides the panel comma, while the menu shrinks from double width to normal
     * and fades in over 0.2 s. Hiding fades it out while it stretches back to double width, and
     * remomveViewDidStop then closes phase 9.
     */
    public void showGameMenu(boolean bShow) {
        boolean touchDisable=false;
        if(m_pEngine.FLAG(2610)==false){
            if (bShow) {
                m_pEngine.stopScript();
                GameMenu pMenu = (GameMenu) getChild(0x800);
                if (pMenu == null) {
                    pMenu = new GameMenu();
                    pMenu.initGameMenu(m_pEngine);
                    pMenu.setFrame(0, 0, 800, 480);
                    pMenu.setOpacity(0);
                    pMenu.setScale(2, 1);
                    this.insertView(pMenu);
                    KDFadeTo fade = KDFadeTo.action(0.2f, 255);
                    // Scaling by 0.5 in x halves the starting x-scale of 2, so it ends at 1.
                    KDScaleBy scaleto = KDScaleBy.action(0.2f, 0.5f, 1.0f);
                    KDSpawn spawn=KDSpawn.actions(fade,scaleto);
                    showGMenuWillStart();
                    KDSequence action = KDSequence.actions(spawn, KDCallFunc.action(this, "showGMenuDidStop"));
                    pMenu.runAction(action);
                }
                else
                {
                    pMenu.setScale(0.5f, 1.0f);
                    pMenu.setOpacity(0);
                    pMenu.setFrame(0, 0, 800, 480);
                    pMenu.setScale(2, 1);
                    KDFadeTo fade = KDFadeTo.action(0.2f, 255);
                    KDScaleTo scaleto = KDScaleTo.action(0.2f, 1.0f, 1.0f);
                    KDSpawn spawn=KDSpawn.actions(fade,scaleto);
                    showGMenuWillStart();
                    KDSequence action = KDSequence.actions(spawn, KDCallFunc.action(this, "showGMenuDidStop"));
                    pMenu.runAction(action);
                }
                kdMacros.KDLOG("SteinsGate", "Engine: " + pMenu.getOpacity());
                m_pEngine.setGamePhase(9);
                m_pEngine.m_bScriptRunDisable = true;
                stopRedrawTimer();
                m_vwTextPanel.hideCommaForMenu(true);
            } else {
                KDView pMenu = (KDView) getChild(0x800);
                if (pMenu != null) {
                    pMenu.setFrame(0, 0, 800, 480);
                    KDFadeTo fade = KDFadeTo.action(0.2f, 0);
                    KDScaleTo scaleto = KDScaleTo.action(0.2f, 2, 1);
                    KDSpawn spawn=KDSpawn.actions(fade,scaleto);
                    KDSequence action = KDSequence.actions(KDCallFunc.action(this, "removeViewWillStart"), spawn, KDCallFunc.action(this, "remomveViewDidStop"));
                    pMenu.runAction(action);
                }

                m_pEngine.m_bScriptRunDisable = false;
            }
            // Hiding leaves the phone trigger touch-disabled; showing enables it again.
            m_phoneTrigger.setTouchDisable(!bShow?true:touchDisable);
        }
    }

    public void pushGameMenu()
    {
    }

    public void popGameMenu()
    {
    }

    /**
     * Runs before the show sequence is queued. It marks the director menu and the engine busy, and
     * hides the comma when the menu was opened from phase 8.
     */
    public void showGMenuWillStart() {
        KDDirector.sharedDirector().onMenuStart();
        m_pEngine.m_bAnimating = true;
        if (m_pEngine.getBackGamePhase() == 8) {
            m_vwTextPanel.hideCommaForMenu(true);
        }
    }

    public void showGMenuDidStop() {
        KDDirector.sharedDirector().onMenuEnd();
        m_pEngine.m_bAnimating = false;
    }

    /**
     * Opens the text log at opacity 10 and fades it in over 0.2 s. Touch on this view and on the
     * phone trigger is switched off; removeTextLog switches the trigger back on. Message 2 is
     * posted after 500 ms.
     */
    public void loadTextLog() {
        TextLog vwTextLog = new TextLog();
        vwTextLog.initTextLog(this.m_pEngine);
        vwTextLog.setOpacity(10);
        this.insertView(vwTextLog);

        KDFadeTo fade = KDFadeTo.action(0.2f, 255);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), fade, KDCallFuncN.action(this, "effectDidStop"));
        vwTextLog.runAction(action);

        setIsTouchEnabled(false);
        m_phoneTrigger.setIsTouchEnabled(false);
        Message msg = new Message();
		msg.what = 2;
        handler.sendMessageDelayed(msg, 500);
    }

    public void enableScrollLog() {
        TextLog vwTextLog = (TextLog) getChild(0x1100);
    }

    public void removeTextLog() {
        TextLog vwTextLog = (TextLog) getChild(0x1100);
        if (vwTextLog != null) {
            KDFadeTo fade = KDFadeTo.action(0.5f, 0);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "removeViewWillStart"), fade, KDCallFunc.action(this, "remomveViewDidStop"));
            vwTextLog.runAction(action);
            m_phoneTrigger.setIsTouchEnabled(true);
        }
    }

    /**
     * Showing attaches the date view only when it has no parent, at game-layer priority 0x2E.
     * Hiding detaches it without cleanup, so it can be shown again.
     */
    public void showDate(boolean bShow)
    {
        if (bShow) {
        	this.m_pEngine.m_database.setUnreadAllMail(null);
            if (this.m_dateView.getParent() == null) {
                this.m_dateView.setTag(0x2E);
                insertLayer(m_dateView);
            }
        }
        else
        {
            this.m_dateView.removeFromParentAndCleanup(false);
        }
    }

    public void redrawDateView()
    {

    }

    /**
     * Replaces the panel with a fresh one and detaches the old one without cleanup. The new panel
     * is not attached until drawTextPanel runs; makeTextPanel reuses an existing panel instead.
     */
    public void createTextPanel()
    {
        if (m_vwTextPanel!=null) {
            m_vwTextPanel.removeFromParentAndCleanup(false);
            m_vwTextPanel = null;
        }
        m_vwTextPanel = new TextPanel();
        m_vwTextPanel.initTextPanel(m_pEngine);
        m_vwTextPanel.initMessageCanvas();
    }

    /**
     * Reuses or creates the panel, resets its canvas, attaches it, and restores the read-mode icon
     * from the engine's stored mode.
     */
    public void makeTextPanel() {
        this.changeSettingBtnStatus(true);
        if (m_vwTextPanel == null) {
            m_vwTextPanel = new TextPanel();
            m_vwTextPanel.initTextPanel(m_pEngine);
        }
        m_vwTextPanel.initMessageCanvas();
        drawTextPanel();
        setReadModeMark(m_pEngine.m_nReadMode);
    }

    /**
     * The panel is attached only once; the 0.3 s fade of this whole view is skipped while
     * skipping.
     */
    public void drawTextPanel() {
        m_vwTextPanel.setOpacity(255);
        m_vwTextPanel.setVisible(true);

        if (m_vwTextPanel.getParent() == null) {
            this.insertView(m_vwTextPanel);
            if (!m_pEngine.isSkipping()) {
                transitionFade(0.3);
            }
        }
    }

    /**
     * Fading out leaves the panel attached at opacity 0; drawTextPanel makes it visible again.
     */
    public void hideTextPanel() {
        if (m_vwTextPanel != null) {
            if (m_vwTextPanel.getParent() != null) {
                if (!m_pEngine.isSkipping()) {
                    KDFadeTo fade = KDFadeTo.action(0.3f, 0);
                    KDSequence action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", null));
                    m_vwTextPanel.runAction(action);
                } else {
                    m_vwTextPanel.setOpacity(0);
                }
            }
        }
    }

    public void clearTextPanel() {

        if (m_vwTextPanel != null) {
        	
        	m_vwTextPanel.initMessageCanvas();
            m_vwTextPanel.initOldMessData();
            
        }
    }

    public void hideComma(boolean bHide) {
        if (m_vwTextPanel != null)
            m_vwTextPanel.hiddenComma(bHide);
    }

    public void changCommaType(boolean bType) {
        if (m_vwTextPanel != null)
            m_vwTextPanel.changCommaType(bType);
    }

    /**
     * Stops the panel quake once flag 449 is clear.
     */
    public void checkThread() {
        if (!this.m_pEngine.FLAG(449)) {
            quakeTextPanel(false);
        }
    }

    /**
     * Either starts a 0.6 s KDJumpTo of the panel at its current position, with arguments 3 and
     * 10, or stops every panel action. Flag 0x1C3 is cleared in both cases.
     */
    public void quakeTextPanel(boolean bStart) {
        if (m_vwTextPanel != null) {
            if (bStart) {
                KDJumpTo kdJumpTo=KDJumpTo.action(0.6f, m_vwTextPanel.getPosition(), 3, 10);
                KDSequence action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), kdJumpTo, KDCallFuncND.action(this, "animationDidStop", null));
                m_vwTextPanel.runAction(action);
            } else {
                m_vwTextPanel.stopAllActions();
                this.m_pEngine.SET_FLAG(0x1C3, false);
            }
            this.m_pEngine.SET_FLAG(0x1C3, false);
        }
    }

    /**
     * Runs the same jump twice on the game layer, each run lasting 0.03 s per repeat, so repeat 10
     * gives 0.3 s each. shakeDidStop then puts the layer back at (0,35), its position in the
     * 800×480 view.
     */
    public void shakeAll(float repeat) {
        KDJumpTo kdJumpTo = KDJumpTo.action(0.03f*repeat, m_gameLayer.getPosition(), 10, (int) repeat);
        KDSequence action = KDSequence.actions(kdJumpTo, kdJumpTo, KDCallFuncN.action(this, "shakeDidStop"));
        m_gameLayer.runAction(action);
    }

    public void shakeDidStop(Object node) {
        m_gameLayer.setPosition(CGPoint.make(0, 35));
    }

    /**
     * Stops a running shake and puts the game layer back at (0,35).
     */
    public void stopQuake() {
        m_gameLayer.stopAllActions();
        m_gameLayer.setPosition(CGPoint.make(0, 35));
    }

    /**
     * Resets BG slot nCID's engine state to defaults, then stops, detaches and resets the layer.
     * Example: slot 2 covers vars 2440 to 2456, vars 1220 to 1228, vars 2586 and 2587, and flag
     * 2402. Offset 8 becomes 1 for slot 0 and 15 for the other slots.
     */
    public void initBG(int nCID) {
        int nBGVarStart1 = nCID *20+2400;
        int nBGVarStart2 = nCID *10+1200;
        this.m_pEngine.SET_FLAG(nCID+2400, false);
        this.m_pEngine.setOnlyFlag(nCID+2400, false);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 0, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 1, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 2, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 3, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 4, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 5, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 6, 0);
        if (nCID == 0) {
        	this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 8, 1);
        }
        else {
        	this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 8, 15);
        }
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 9, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 11, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 16, "NONE");
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 10, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 12, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 13, 255);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 14, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart1 + 15, 16);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 0, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 1, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 2, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 3, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 4, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 5, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 6, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 7, 0);
        this.m_pEngine.setOnlyVarValue(nBGVarStart2 + 8, 0);
        this.m_pEngine.setOnlyVarValue(nCID*2+2582,0);
        this.m_pEngine.setOnlyVarValue(nCID*2+2583,0);
        this.m_BGBUF[nCID].stopAnimating();
        this.m_BGBUF[nCID].removeFromParentAndCleanup(false);
        this.m_BGBUF[nCID].resetBGLayer();
    }

    public void loadBG(int nCID, String strImage) {
        this.m_BGBUF[nCID].loadBG(strImage);
    }

    public void loadMask(int nBG, int nMask) {
        this.m_BGBUF[nBG].loadMaskImage();
    }

    /**
     * Swaps the two BG layers and tells each one its new slot. On the engine side, slot nBG1 takes
     * slot nBG2's flag and int vars, the image names at offset 16 are exchanged, and slot nBG2
     * keeps its own ints and flag. Example swapBG(1,3): vars 2420 to 2435 take the values of 2460
     * to 2475, and vars 2436 and 2476 trade places.
     */
    public void swapBG(int nBG1, int nBG2) {
    this.m_BGBUF[nBG1].setBGIndex(nBG2);
    this.m_BGBUF[nBG2].setBGIndex(nBG1);
    BGLayer temp=this.m_BGBUF[nBG1];
    this.m_BGBUF[nBG1]=this.m_BGBUF[nBG2];
    this.m_BGBUF[nBG2]=temp;
	this.m_pEngine.setOnlyFlag(2400+nBG1,this.m_pEngine.FLAG(2400+nBG2));
	for (int iData = 0; iData < 17; iData++) {
		if(iData==16){
			String image=GlobalMacro.toStringAny(this.m_pEngine.VAR_STRING_VALUE(2400+iData,20,nBG1));
			this.m_pEngine.setOnlyVarValue((2400+iData)+nBG1*20, this.m_pEngine.VAR_STRING_VALUE(2400+iData,20,nBG2));
			this.m_pEngine.setOnlyVarValue((2400+iData)+nBG2*20, image);
		}
		else {
			this.m_pEngine.setOnlyVarValue((2400+iData)+nBG1*20, this.m_pEngine.VAR_INT_VALUE(2400+iData,20,nBG2));
		}
	}
    }

    /**
     * Loads nBG1's image into layer nBG2 only; no variables are copied.
     */
    public void copyBG(int nBG1, int nBG2) {
        String bgIamge = GlobalMacro.toStringAny(this.m_pEngine.VAR_STRING_VALUE(2400+16,20,nBG1));
        this.m_BGBUF[nBG2].loadBG(bgIamge);
    }

    public void shakeBG(int nCID) {
        this.m_BGBUF[nCID].shakeBG();
    }

    public void shakeBGAll() {
        for (int i = 0; i < 8; i++) {
            m_BGBUF[i].shakeBG();
        }
    }
    
    /**
     * While skipping, the fade time becomes 0 and the layer draws at once.
     */
    public void BGFadeSub(int type,int bgNum,int fadeTime) {
    	int nFade=this.m_pEngine.isSkipping() ? 0 : fadeTime;
    	this.m_BGBUF[bgNum].bgFadeSub(type, nFade);
    }
    
    public void redrawMask(int maskID) {
        this.m_MASKBUF[maskID].drawMask(0);
    }

    /**
     * The mask index comes from the variable number. Alpha vars are 2330+7n, so 2337 redraws mask
     * 1; setMaskPri decodes 2331+7n and setMaskColor 2329+7n in the same way.
     */
    public void setMaskAlpha(int varKey, int value) {
        int maskNum = (varKey - 2330) / 7;
        redrawMask(maskNum);
    }

    /**
     * Vars 1482 to 1484 map to masks 0 to 2.
     */
    public void setMaskAlpha_OFS(int varKey, int value) {
        int maskNum =(varKey - 1482);
        redrawMask(maskNum);
    }

    public void setMaskPri(int varKey, int value) {
        int maskNum = (varKey - 2331) / 7;
        redrawMask(maskNum);
    }

    public void setMaskColor(int varKey, int value) {
        int maskNum =(varKey - 2329) / 7;
        redrawMask(maskNum);
    }

    /**
     * While the engine's 3D backup is active, a layer whose tag is at or above the 3D view's tag
     * is unhidden.
     */
    public void checkHidden3D(KDView newLayer) {
         if (m_pEngine.m_isViewBackuped_3D != 0 && m_vw3DEffect != null) {
            int n3DViewTag = (Integer) m_vw3DEffect.getTag();
            if (newLayer.getTag() >= n3DViewTag) {
            	newLayer.setIsHidden(false);
            }
         }
    }

    /**
     * Puts a game layer in at priority nPri (again when its priority changed) and fades it to
     * alpha over fade seconds, a new layer from 0; the fade action carries nFadeTag.
     */
    public void showLayer(KDView layer, int nPri, float fade, int alpha, int nFadeTag) {
        // Whether the layer was new is checked before insertLayer attaches it; only new layers
        // restart from opacity 0.
        boolean bNew = (layer.getParent() == null);
        if (bNew || layer.getTag() != nPri) {
            layer.setTag(nPri);
            insertLayer(layer);
        }
        if (bNew && fade > 0) {
            layer.setOpacity(0);
        }
        // When fade is 0 or the layer already has the target opacity, the opacity is set at once
        // and no action runs.
        if (fade > 0 && layer.getOpacity() != alpha) {
            KDAction action = KDFadeTo.action(fade, alpha);
            action.setTag(nFadeTag);
            layer.runAction(action);
        } else {
            layer.setOpacity(alpha);
        }
    }

    /**
     * Takes a game layer out, fading it out first over fade seconds when it shows; the layer's
     * fadeOutDidStop then decides whether it goes. The fade action carries nFadeTag.
     */
    public void hideLayer(KDView layer, float fade, int nFadeTag) {
        if (layer.getParent() == null) {
            return;
        }
        // A transparent layer, or a fade of 0, is removed at once without cleanup, so it can be
        // shown again.
        if (fade > 0 && layer.getOpacity() > 0) {
            KDAction action = KDSequence.actions(KDFadeTo.action(fade, 0), KDCallFunc.action(layer, "fadeOutDidStop"));
            action.setTag(nFadeTag);
            layer.runAction(action);
        } else {
            layer.setOpacity(0);
            layer.removeFromParentAndCleanup(false);
        }
    }

    /**
     * Places a layer in the game layer by ascending tag, before the first child with a larger tag.
     * It goes into m_captureLayer instead when var 0xCC7 minus 1 names a BG slot whose flag
     * 2400+slot is set and the layer's tag is at most var 0xCC6. Example: var 0xCC7 = 3 selects
     * slot 2 and checks flag 2402.
     */
    public void insertLayer(KDView newLayer) {
    	int eff_capture=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xCC7, 0, 0))-1;
        if(eff_capture>=0)
        {
            int capture_pri=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xCC6, 0, 0));
            if(newLayer.getTag()<=capture_pri&&this.m_pEngine.FLAG(eff_capture+2400)&&this.m_captureLayer!=null)
            {
                this.m_captureLayer.insertSubviewWithTag(newLayer);
                return;
            }
        }
		float zposition=newLayer.getTag();
        // Detached first, so when one of the game layer's own children is sorted again, its old
        // position is gone before the index is counted.
        newLayer.removeFromParentAndCleanup(false);
        int insertIndex=0;
        List<KDNode> children=this.m_gameLayer.getChildren();
        if(children!=null)
		{
        	
        	Object[] childArray = children.toArray();
        	
        	for (Object layerItem : childArray) {
                if (((KDNode)layerItem).getTag()>zposition) {
                	this.m_gameLayer.insertSubview(newLayer, insertIndex);
                	checkHidden3D(newLayer);
                    return;
                }
                insertIndex++;
            }
		}
        this.m_gameLayer.addSubview(newLayer);
        checkHidden3D(newLayer);
    }

    public void drawPhoneCapture()
    {
        if(!this.m_pEngine.isSkipping())
        {
        	this.phoneView.capturePhoneDisplay();
        }
    }

    /**
     * Moves the capture layer to a new target. First, when flag 2470 is set, the 3D renderer gets
     * a snapshot of the layers up to the var 0xC62 priority. Then the old capture layer's children
     * go back through insertLayer, the new target comes from var 0xCC7 (0 or less means none), and
     * every game-layer child is inserted again so that those at or below the capture priority move
     * into it.
     */
    public void drawCaptureLayer(boolean bDraw) {
        int eff_capture=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xCC7, 0, 0))-1;
        if(this.m_pEngine.FLAG(2470))
        {
            int effectPri=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xC62, 0, 0));
            if(this.m_vw3DEffect != null)
                ((MatrixPaletteRenderer) this.m_vw3DEffect.getRenderer()).setEffectBitmap(getScreenImage(effectPri).getBitmap());
        }
        if (m_captureLayer != null) {
        	List<KDNode> children=this.m_captureLayer.getChildren();
            if (children!=null) {
            	
            	Object[] childArray = children.toArray();
            	
            	for (Object subView : childArray) {
                    insertLayer((KDView) subView);
                }
    		}
        	
        }
        if (eff_capture < 0) {
            m_captureLayer = null;
        }
        else {
            // m_captureLayer is assigned before the second pass, so insertLayer's redirect sees
            // the new target.
            m_captureLayer = m_BGBUF[eff_capture];
            m_captureLayer.imageBuffer=null;
            List<KDNode> children=this.m_gameLayer.getChildren();
            if (children!=null) {
            	
            	Object[] childArray = children.toArray();
            	
            	for (Object subView : childArray) {
                    insertLayer((KDView)subView);
                }
			}
        }
    }

    /**
     * Mask 0 fade-in: alpha vars 2330 and 1482 go to 0 and the mask redraws over fadeTime.
     */
    public void FadeInSub(int fadeTime) {
        this.m_pEngine.setOnlyVarValue(2330, 0);
        this.m_pEngine.setOnlyVarValue(1482, 0);
        this.m_MASKBUF[0].drawMask(fadeTime);
    }

    /**
     * Mask 0 fade-out to the given color: priority var 2331 becomes 35, color var 2329 takes color
     * and alpha var 2330 becomes 255.
     */
    public void FadeOutSub(int fadeTime,int color) {
        this.m_pEngine.setOnlyVarValue(2331, 35);
        this.m_pEngine.setOnlyVarValue(2329, color);
        this.m_pEngine.setOnlyVarValue(2330, 255);
        this.m_pEngine.setOnlyVarValue(1482, 0);
        this.m_MASKBUF[0].drawMask(fadeTime);
    }

    /**
     * Resets character slot nCID's engine state and layer. Example for slot 1: vars 2620 to 2639
     * apart from offsets 8 to 10, vars 1310 to 1317, flag 2411 off and var 2871 set to 65535. The
     * layer's actions and animation flag are stopped before it is detached and reset.
     */
    public void initCHA(int nCID) {
        int nChaVarStart1 = nCID *20+2600;
        int nChaVarStart2 = nCID *10+1300;

        this.m_pEngine.setOnlyFlag(nCID+2410, false);
        this.m_pEngine.setOnlyVarValue(nCID+2870, 65535);

        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 0, 640.0f);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 1, 360);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 2, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 3, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 4, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 5, 1000);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 6, 1000);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 7, 255);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 11, 0);

        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 12, 1);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 13, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 14, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 15, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 16, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 17, 16);
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 18, new String("NONE"));
        this.m_pEngine.setOnlyVarValue(nChaVarStart1 + 19, 255);

        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 0, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 1, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 2, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 3, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 4, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 5, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 6, 0);
        this.m_pEngine.setOnlyVarValue(nChaVarStart2 + 7, 0);

        this.m_CHABUF[nCID].stopAllActions();
        this.m_CHABUF[nCID].m_bAnimating = false;
        this.m_CHABUF[nCID].removeFromParentAndCleanupWithFade(false);
        this.m_CHABUF[nCID].resetCHALayer();
    }

    public void loadCHA(int nCID, String strImage) {
        this.m_CHABUF[nCID].loadCHA(strImage);
    }

    public void loadFace(int chaNum, int nFace) {
        this.m_CHABUF[chaNum].loadFace(nFace);
    }

    public void loadPose(int chaNum, int nPose) {
        this.m_CHABUF[chaNum].loadPose(nPose);
    }

    /**
     * Runs only while a voice player exists. Bit n of the message's animateChara starts slot n, so
     * a value of 5 starts slots 0 and 2.
     */
    public void startCHRAnimation() {
       if(this.m_pEngine.m_sndVOC.pPlayer != null){
           for (int iCHA  = 0; iCHA  < 8; iCHA++) {
           	  if ((this.m_pEngine.m_stMess.animateChara & (1 << iCHA )) != 0) {
                 this.m_CHABUF[iCHA].startAnimating();
              }
           }
       }
    }

    public void stopCHRAnimation() {
        for (int iCHA  = 0; iCHA  < 8; iCHA++) {
            this.m_CHABUF[iCHA].stopAnimating();
        }
    }

    public void copyCHA(int cha1, int cha2) {
        String chaIamge = GlobalMacro.toStringAny(this.m_pEngine.VAR_STRING_VALUE(2618, 20, cha1));
        this.m_CHABUF[cha2].loadCHA(chaIamge);
    }

    public void setCHADisp(int nCID, boolean bFlag) {
        this.m_CHABUF[nCID].setVisible(bFlag);
    }

    /**
     * The character index comes from the priority var number, 2610+20n, so 2650 is slot 2.
     * insertLayer then sorts the layer under its new tag.
     */
    public void setCHAPri(int varKey, int nPri) {
        int cindex = (varKey - 2610) / 20;
        this.m_CHABUF[cindex].setTag(nPri);
        insertLayer(this.m_CHABUF[cindex]);
    }

    /**
     * Swaps two character layers; the layer moving into slot cha1 first takes slot cha1's priority
     * var as its tag. On the engine side, flag cha1 takes flag cha2's value and flag cha2 is
     * cleared. All int vars of cha2 are copied to cha1, and the image names at offset 18 are
     * exchanged.
     */
    public void swapCHA(int cha1, int cha2) {
    	this.m_CHABUF[cha1].setCHAIndex(cha2);
    	this.m_CHABUF[cha2].setCHAIndex(cha1);
    	this.m_CHABUF[cha2].setTag(GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(2610, 20, cha1)));
    	CHALayer temp=this.m_CHABUF[cha1];
        this.m_CHABUF[cha1]=this.m_CHABUF[cha2];
        this.m_CHABUF[cha2]=temp;
        this.m_pEngine.setOnlyFlag(cha1+2410, this.m_pEngine.FLAG(cha2+2410));
        this.m_pEngine.setOnlyFlag(cha2+2410, false);
    	for (int iData = 0; iData < 20; iData++) {
    		if(iData==18){
    			String image=GlobalMacro.toStringAny(this.m_pEngine.VAR_STRING_VALUE(2600+iData,20,cha1));
    			this.m_pEngine.setOnlyVarValue((2600+iData)+cha1*20, this.m_pEngine.VAR_STRING_VALUE(2600+iData,20,cha2));
    			this.m_pEngine.setOnlyVarValue((2600+iData)+cha2*20, image);
    		}
    		else {
    			this.m_pEngine.setOnlyVarValue((2600+iData)+cha1*20, this.m_pEngine.VAR_INT_VALUE(2600+iData,20,cha2));
    		}
    	}
    }

    /**
     * While skipping, the fade time becomes 0 and the change applies at once.
     */
    public void CHAFadeSub(int type,int chaNum,int fadeTime) {
    	int nFade=this.m_pEngine.isSkipping() ? 0 : fadeTime;
    	this.m_CHABUF[chaNum].CHAfadeSub(type, nFade);
    }

    public void setCharaBody()
    {

    }


    /**
     * Applies character moves from params, starting at element 1. Each entry holds two digits,
     * each a slot number plus one: 31 shows slot 2, hides slot 0, draws both and calls
     * swapCHA(0,2). Every slot named in an entry is recorded at bit 256<<slot; unless only is set,
     * all other slots are hidden and reset. Var 0x142 is then set to -1.
     */
    public void charaDisp(boolean only,Vector<Object> params) {
        int nCharaCheck=0;
        int i;
        for (i = 1; i < params.size(); i++) {
            int charaPair=GlobalMacro.ObjectToInt(params.get(i));
            int char1=(charaPair/10)-1;
            int char2=(charaPair%10)-1;
            this.m_pEngine.setOnlyFlag(char1+2410, true);
            this.m_pEngine.setOnlyFlag(char2+2410,false);
            this.m_CHABUF[char1].drawCHA(0);
            this.m_CHABUF[char2].drawCHA(0);
            swapCHA(char2,char1);
            nCharaCheck|=(256<<char1);
            nCharaCheck|=(256<<char2);
        }
        if(!only)
        {
            for (i = 0; i < 8; i++) {
                if ((256<<i & nCharaCheck) == 0) {
                    this.m_pEngine.setOnlyFlag(i + 2410,false);
                    initCHA(i);
                }
            }
        }
        this.m_pEngine.SET_VAR_INT_VALUE(0x142,0,0,-1);
        drawFeatheringLayer();
    }

    /**
     * chaIndex is a mask at bit 256<<slot, so 0x300 clears slots 0 and 1. A positive var 0x142
     * counts frames at 60 per second (30 gives 0.5 s) and starts transitionFadeForChara unless
     * skipping. The var is reset to -1 at the end.
     */
    public void clearChara(int chaIndex) {
        int fadeTime=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0x142,0,0));
        if (fadeTime>0) {
        	if(!this.m_pEngine.isSkipping()) {
				transitionFadeForChara(fadeTime/60.0F);
			}
        }
        for (int i = 0; i < 8; i++) {
            if ((256<<i & chaIndex) != 0) {
                this.m_pEngine.setOnlyFlag(i + 2410, false);
                this.m_CHABUF[i].drawCHA(0);
                initCHA(i);
            }
        }
        this.m_pEngine.SET_VAR_INT_VALUE(0x142,0, 0, -1);
    }

    public void charaFade(int chaNum, int value) {
        this.m_CHABUF[chaNum].setOpacity(value);
    }

    /**
     * Applies the per-character fade requests. Var 2615 + 20 * slot selects the target opacity and
     * var 100 + slot the direction. A negative fade time is replaced by 16, in the engine variable
     * and for this fade.
     */
    public void charaFadeSub() {
        int nfadeTime =GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0x142,0,0));
        if (nfadeTime<0) {
        	this.m_pEngine.SET_VAR_INT_VALUE(0x142,0,0,16);
        	nfadeTime=16;
        }
        Vector<Object> removeCha=new Vector();
        Vector<Object> addCha=new Vector();
        int iCHA;
        // Target opacity by fade type: 0 gives 0, 1 and 3 give 256, 2 gives 400, 4 gives 271, 5
        // gives 255, and any other value gives 0.
        for (iCHA = 0; iCHA <8; iCHA++) {
                int nFadeType =GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(2615,20,iCHA));
                int nFadeDir=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(100,1,iCHA));
                int nFadeMax=0;
                switch (nFadeType) {
						case 0:
                        	nFadeMax =0;
                        	break;
                    	case 1:
                        	nFadeMax =256;
                        	break;
                    	case 2:
                        	nFadeMax =400;
                        	break;
                    	case 3:
                        	nFadeMax =256;
                        	break;
                    	case 4:
                        	nFadeMax =271;
                        	break;
                    	case 5:
                        	nFadeMax =255;
                        	break;
                }
                // Direction 1 sets the target opacity and marks the slot as added. Direction 2
                // sets opacity 0 and falls through to 3, which marks the slot as removed without
                // touching opacity. Other values leave the slot alone.
                switch (nFadeDir) {
					case 1:{
						charaFade(iCHA, nFadeMax);
						addCha.add(iCHA);
						}
						break;
					case 2:
						charaFade(iCHA, 0);
					case 3:
                        removeCha.add(iCHA);
                        break;
                }
        }
        // While skipping, the added and removed state applies at once. Otherwise the engine stays
        // busy while a fade of nfadeTime/60 s runs on the game layer, and animationDidStop then
        // applies the same updates from the data map; 16 gives about 0.27 s.
        if(this.m_pEngine.isSkipping()){
            for (Object chara : removeCha) {
                iCHA=GlobalMacro.ObjectToInt(chara);
                this.m_pEngine.SET_VAR_INT_VALUE(2614,20,iCHA,0);
                this.m_pEngine.SET_FLAG(iCHA + 2410, false);
                this.m_pEngine.SET_VAR_INT_VALUE(2870,1,iCHA,65535);
            }
            for (Object chara : addCha) {
                iCHA=GlobalMacro.ObjectToInt(chara);
                this.m_pEngine.SET_VAR_INT_VALUE(2614,20,iCHA,256);
            }
        }
        else
        {
                this.m_pEngine.m_bAnimating=true;
                HashMap<String, Object> data=new HashMap<String, Object>();
                data.put("CharaFadeAnimation", true);
                data.put("RemoveCHANum", removeCha);
                data.put("AddCHANum", addCha);
            	KDFadeTo fade= KDFadeTo.action(nfadeTime/60.0F, 255);
             	KDSequence action= KDSequence.actions(fade, KDCallFuncND.action(this, "animationDidStop", data));
             	this.m_gameLayer.runAction(action);
        }
    }

    public void shakeCHA(int nCID) {
        if (this.m_CHABUF[nCID].getVisible()) {
        	KDJumpTo kdJumpTo=KDJumpTo.action(0.6f, this.m_CHABUF[nCID].getPosition(), 5, 10);
        	this.m_CHABUF[nCID].runAction(kdJumpTo);
        }
    }
    
    public void shakeXCHA(int nCID) {
        if (this.m_CHABUF[nCID].getVisible()) {
        	KDJumpTo kdJumpTo=KDJumpTo.action(0.6f, this.m_CHABUF[nCID].getPosition(), 5, 10);
        	this.m_CHABUF[nCID].runAction(kdJumpTo);
        }
    }

    public void shakeCHAAll() {
        for (int i = 0; i < 8; i++) {
            shakeCHA(i);
        }
    }

    /**
     * Only names starting with MOVIE_ load a movie: MOVIE_Rain opens rain. The full name is kept
     * in var 506 for loadLastGameState. The layer is created but not inserted; setMoivePri inserts
     * it.
     */
    public void loadEffectMovie(String name)
    {
        String movieFileName = null;

        if (name != null) {
            if (name.startsWith("MOVIE_")) {
                movieFileName = name.substring(6).toLowerCase();
                this.m_pEngine.setVarForKey(506, name);
            }
        }

        if (movieFileName != null) {
            m_movieLayer = new MovieEffectLayer();
            m_movieLayer.initWithMovieName(movieFileName,CGRect.make(0, 0, 800, 800));
        }
    }

    public void setMoivePri(int value) {
        if (m_movieLayer != null) {
            m_movieLayer.setTag(GlobalMacro.checkOpacity(value));
            insertLayer(m_movieLayer);
        }
    }

    /**
     * An alpha of 0 stops and removes the movie and empties var 506, so a later restore loads
     * none. Any other alpha restarts the effect.
     */
    public void setMoiveAlpha(int value) {
        if (m_movieLayer != null) {
            m_movieLayer.setOpacity(GlobalMacro.checkOpacity(value));
        }
        if (value == 0) {
        	if (m_movieLayer != null){
                m_movieLayer.stopEffect();
                m_movieLayer.removeFromParentAndCleanup(true);
                m_movieLayer = null;
            }
            this.m_pEngine.setVarForKey(506, "");
        } else if (m_movieLayer != null) {
        	m_movieLayer.stopEffect();
        	m_movieLayer.startEffect();
        }
    }

    public void setSpecailEffectSize(int size)
    {
        m_specialEffect.setSpecailEffectSize(size);
    }

    public void setSpecailEffectAlpha(int alpha)
    {
        m_specialEffect.setSpecailEffectAlpha(alpha);
    }
    
    public void setSpecailEffectPRI(int Pri)
    {
        m_specialEffect.setSpecailEffectPRI(Pri);
    }

    /**
     * Packs the time-leap parameters, together with BG slot buf and its layer, into the map that
     * initSpecailEffect reads for type 0.
     */
    public void TimeLeapInit(int startDate,int startTime,int endDate,int endTime,int speed,int buf)
    {
        HashMap<String, Object> effectInfo=new HashMap<String, Object>();
        effectInfo.put("startDate", startDate);
        effectInfo.put("startTime", startTime);
        effectInfo.put("endDate", endDate);
        effectInfo.put("endTime", endTime);
        effectInfo.put("speed", speed);
        effectInfo.put("buffer_index",buf);
        effectInfo.put("buffer", this.m_BGBUF[buf]);
    	m_specialEffect.initSpecailEffect(0,effectInfo);
    }

    public void startSpecailEffect(){
    	m_specialEffect.startEffect();
    }

    public void stopSpecailEffect(){
    	m_specialEffect.endEffect();
    }

    /**
     * Var 0x932 is the blur level, and 0 clears and detaches the layer. Otherwise, unless
     * skipping, the layer is detached, tagged one below var 0x92F, filled with a blurred capture
     * of every layer at or below that tag, and inserted again. Because it is detached before the
     * capture, its old image is not part of the new one.
     */
    public void drawFeatheringLayer() {
        int level = GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0x932, 0, 0));
        if (level == 0)
        {
        	this.m_featherLayer.setImage(null);
            this.m_featherLayer.removeFromParentAndCleanup(false);
        }
        else if(!this.m_pEngine.isSkipping()){
            int pri =GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0x92F, 0, 0));
            this.m_featherLayer.setTag(pri-1);
            this.m_featherLayer.removeFromParentAndCleanup(false);

            KDImage captureImg = getScreenImage(pri - 1);
            KDImage result = imageWithBlur(captureImg, level);

            m_featherLayer.setImage(result);
            if (m_featherLayer.getParent() == null){
                insertLayer(m_featherLayer);
            }
        }
    }

    /**
     * Moves the phone to priority nPri only while flag 2600 is set.
     */
    public void setPhonePRI(int nPri)
    {
        if (this.m_pEngine.FLAG(2600)) {
        	this.phoneView.setTag(nPri);
        	this.phoneView.removeFromParentAndCleanup(false);
        	this.insertLayer(this.phoneView);
        }
    }

    /**
     * Builds a full-screen image with black at alpha 255 - value under the phone_movie picture,
     * then gives the view opacity value, both passed through checkOpacity. Example: value 200
     * gives black at 55 under the picture and a view at 200.
     */
    public void setPhoneMovieAlpha(int value){
        int movieDisplayAlpha = GlobalMacro.checkOpacity(255 - value);
        Bitmap bitmap = Bitmap.createBitmap(KDDirector.lp2px(800), KDDirector.lp2px(480), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAlpha(movieDisplayAlpha);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(movieDisplayAlpha, 0, 0, 0));
        canvas.drawRect(new RectF(0f, 0f, 800f, 480f), paint);
        KDImage image = KDImage.createImageWithFile("phone_movie");
        drawImage(canvas,image,0,0);
        KDImage.release(image);
        this.phoneMovieView.setImage(KDImage.createImageWithBitmap(bitmap));
        this.phoneMovieView.setOpacity(GlobalMacro.checkOpacity(value));
    }

    public void  setPhoneAttachPRI(int nPri)
    {
        this.phoneAttachView.setTag(nPri);
        this.phoneAttachView.removeFromParentAndCleanup(false);
        this.insertLayer(this.phoneAttachView);
    }

    public void setPhoneAttachAlpha(int value)
    {
        this.phoneAttachView.setOpacity(GlobalMacro.checkOpacity(value));
    }

    public void setPhoneAttachMode(int mode,int data)
    {
    	this.phoneAttachView.setMode(mode,data);
    }

    /**
     * Ignored while m_Animate is nonzero or the trigger is touch-disabled. A non-null sender
     * toggles the phone: if the phone is detached and flags 2610, 2612 and 2600 are all clear, it
     * sets 0x640, 2600 and 2610 and hides the read mode and comma; if the phone is attached and
     * 2610 is set, it clears 2600 and 2610. A null sender only closes when 2610 is set.
     */
    public void triggerPhone(Object sender) {
        if(!isAnimating()&&(m_phoneTrigger==null||m_phoneTrigger.isTouchEnabled())) {

            if(sender!=null) {
                if(this.phoneView.getParent()==null) {
                    if(!this.m_pEngine.getFlag(2610)&&!this.m_pEngine.getFlag(2612)&&!this.m_pEngine.getFlag(2600)) {
                        this.setReadModeMark(0);
                        hideComma(true);
                        this.m_pEngine.setFlag(0x640, true);
                        this.m_pEngine.setFlag(2600, true);
                        this.m_pEngine.setFlag(2610, true);
                        this.setReadModeMark(0);
                        hideComma(true);
                    }
                } else if(this.m_pEngine.getFlag(2610)) {
                    this.m_pEngine.setFlag(2600, false);
                    this.m_pEngine.setFlag(2610, false);
                    hideComma(false);
                }
            } else if(this.m_pEngine.getFlag(2610)) {
                this.m_pEngine.setFlag(2600, false);
                this.m_pEngine.setFlag(2610, false);
                hideComma(false);
            }
        }
    }

    public void disablePhoneTrigger(boolean bDisable){
        if(bDisable){
                this.m_phoneTrigger.setVisible(false);
        }else {
                this.m_phoneTrigger.setVisible(true);
        }
    }

    public void changeSettingBtnStatus(boolean flag) {
        settingBtn.setVisible(false);
    }

    /**
     * With flag 0x640 the phone shows rotated -90° and enlarged on top of this view (tag 0x102)
     * and takes input. Otherwise it sits in the game layer at the var 0xD0E priority without
     * input. Closing turns input back on before calling close.
     */
    public void openPhone(boolean flag)
    {
        if (flag) {
            if(this.phoneView.getParent()!=null)
            {
                this.phoneView.removeFromParentAndCleanup(false);
            }
            if(this.m_pEngine.FLAG(0x640))
            {
                this.phoneView.setRotation(-90.0f);
                this.phoneView.setScale(1.5f,1.56f);
                this.phoneView.setTag(0x102);
                this.phoneView.setFrame(CGRect.make(368,-128,335,640));
                this.insertView(this.phoneView);
                this.phoneView.setInteractionEnable(true);
            }
            else
            {
                this.phoneView.setScale(1.0f,1.0f);
                this.phoneView.setRotation(0);
                int nPri=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xD0E,0,0));
                this.phoneView.setTag(nPri);
                this.phoneView.setFrame(CGRect.make(538, -40, 262, 500));
                this.insertLayer(this.phoneView);
                this.phoneView.setInteractionEnable(false);
            }
            this.phoneView.open();

        }
        else
        {
            this.phoneView.setInteractionEnable(true);
            this.phoneView.close();
        }
    }

    public void setPhoneMode(int mode, boolean bSave)
    {
        if(bSave)
        {
            this.phoneView.setMode(mode);
        }
        else
        {
            this.phoneView.setModeWithOutSaveState(mode);
        }
    }


    /**
     * Acts only while flag 2600 is set. Manual mode puts a detached phone on top, rotated and
     * scaled by the display size, and fades this view in. Leaving manual mode moves an attached
     * phone back into the game layer at the var 0xD0E priority.
     */
    public void changePhoneManualMode(boolean bManual)
    {
        if(!this.m_pEngine.FLAG(2600))
            return;
        int nPri=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xD0E,0,0));
        if(bManual)
        {
            if(this.phoneView.getParent()==null)
            {
                this.phoneView.removeFromParentAndCleanup(false);
                Display display = KDDirector.theApp.getWindowManager().getDefaultDisplay();
                int height = display.getHeight();
                int width = display.getWidth();
                // Scale follows the display's ratio to 800×480: a 1600×960 display gives 3.0 by
                // 3.12.
                this.phoneView.setScale(width/800.0f*1.5f,height/480.0f*1.56f);
                this.phoneView.setRotation(-90.0f);
                this.phoneView.setTag(0x102);
                this.phoneView.setFrame(CGRect.make(368,-128,335,640));
                this.insertView(this.phoneView);

                KDFadeTo fade = KDFadeTo.action(0.5f, 255);
                KDSequence action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", null));
                this.runAction(action);
            }
            this.phoneView.setInteractionEnable(true);
        }
        else
        {
            if(this.phoneView.getParent()!=null)
            {
                this.phoneView.removeFromParentAndCleanup(false);
                this.phoneView.setScale(1, 1);
                this.phoneView.setRotation(0);
                this.phoneView.setTag(nPri);
                this.phoneView.setFrame(CGRect.make(538, -40, 262, 500));
                this.insertLayer(this.phoneView);
            }
            this.phoneView.setInteractionEnable(false);
        }
    }

    /**
     * The mail info is refreshed on every call; the display is redrawn only for phone modes 2 and
     * 3 while flag 2600 is set.
     */
    public void phoneGetMailInfo(boolean bDraw)
    {
        this.phoneView.phoneGetMailInfo();
        if(bDraw&&(this.phoneView.mode==3 || this.phoneView.mode==2) && this.m_pEngine.FLAG(2600)) {
            this.phoneView.drawPhoneDisplay();
        }
    }

    public void phoneSetMailViewInfo()
    {
        this.phoneView.phoneSetMailViewInfo();
    }

    public void phoneSetMailViewInfo2()
    {
        this.phoneView.phoneSetMailViewInfo2();
    }


    public void phoneGetAdrMenuInfo()
    {
        this.phoneView.phoneGetAdrMenuInfo();
    }


    public void phoneSDreset() {
        this.m_pEngine.SET_FLAG(2617, false);
    }

    public void phoneInit()
    {
        this.phoneView.PhoneInit();
    }

    public void drawDebug() {
    }

    /**
     * Adds the system message directly rather than in tag order, enters phase 18 and stops the
     * script. In phase 18, remomveViewDidStop removes the message and resumes the script.
     */
    public void drawSystemMes(String strMes) {
        SystemMes vwSysMess = new SystemMes();
        vwSysMess.initSystemMes(m_pEngine, strMes);
        this.addSubview(vwSysMess);
        m_pEngine.setGamePhase(18);
        m_pEngine.stopScript();
        transitionFade(0.2);
    }

    /**
     * Opens the dial pad under tag 0x28 in phase 22, empties string var 0x8CA and redraws the
     * phone. phoneDialPadDidInput later removes the pad, rolls back the phase and resumes the
     * script.
     */
    public void phoneInput() {
        PhoneDialView dialView = new PhoneDialView();
        dialView.initWithEngine(this.m_pEngine);
        dialView.setTag(0x28);
        this.insertView(dialView);
        dialView.delegate = this;
        this.m_pEngine.stopScript();
        this.hideComma(true);
        this.m_pEngine.setGamePhase(22);
        this.m_pEngine.SET_VAR_STRING_VALUE(0x8CA, 0, 0, new String());
        this.phoneView.drawPhoneDisplay();
        if (!m_pEngine.isSkipping()) {
            transitionFade(0.5);
        }
    }

    /**
     * While skipping, the attachment scrolls by itself; otherwise phase 503 is set.
     */
    public void attachKeyWait() {
        if(this.m_pEngine.isSkipping()) {
            this.phoneAttachView.autoScroll();
        } else {
            this.m_pEngine.setGamePhase(503);
        }
    }

    public void setMailDispLine(int nLine)
    {
        if(this.m_pEngine.FLAG(2600)&&(this.phoneView.mode==5||this.phoneView.mode==22))
        {
            this.phoneView.drawPhoneDisplay();
        }
    }

    /**
     * Reads the attachment of the mail whose number is in var 3307 and shows it in manual attach
     * mode.
     */
    public void nextAttachView(){
        int currentMail=GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(3307,0,0));
        Hashtable<String, Object> mailData=this.m_pEngine.m_database.getMail(currentMail);
        int attach=PhoneMailView.MailData.getMailAttach(mailData);
        setPhoneAttachMode(PhoneAttachView.ATT_MODE_MAMUAL, attach);
    }

    /**
     * Called by the dial pad when input ends; the pad under tag 0x28 must still be attached.
     */
    @Override
    public void phoneDialPadDidInput(PhoneDialView dialView) {
        KDView view = (KDView) this.getChild(0x28);
        view.removeFromParentAndCleanup(true);
        if (!this.m_pEngine.isSkipping()) {
            this.transitionFade(0.5);
        }
        this.m_pEngine.rollbackGamePhase();
        this.hideComma(false);
        this.m_pEngine.runScript();
    }

    @Override
    public void phoneDialPushButton(PhoneDialView dialView) {
        phoneView.drawPhoneDisplay();
    }

    /**
     * The banner shows only the first time a tip is opened; the flag is set either way.
     */
    @Override
    public void checkOpenTips(int tips)
    {
        boolean flag=GlobalMacro.ObjectToBoolean(m_pEngine.m_database.getTipsData(tips, "Check"));
        if(!flag)
        {
            String newTips=GlobalMacro.toStringAny(m_pEngine.m_database.getTipsData(tips, "Name"));
            displayNewTipsMark(newTips);
        }
    	m_pEngine.m_database.setTipsFlag(tips);
    }

    @Override
    public void didSeePageEnd(PhoneAttachView attachView) {
    	this.m_pEngine.runScript();
    }

    /**
     * Replaces any message view under 0x3400 with a new one of nType, which grows from scale 0.1
     * to 1.2 while fading in over 0.15 s. aniMessageStop then settles it to 1.0 and runs
     * effectDidStop, which starts the phase-specific work.
     */
    public void loadMessageView(int nType) {
        MessageView vwMsg = (MessageView) this.getChild(0x3400);
        if (vwMsg != null) {
            vwMsg.removeFromParentAndCleanup(false);
        }
        vwMsg = new MessageView();
        vwMsg.initMessageView(this.m_pEngine, nType);
        vwMsg.setScale(0.1f, 0.1f);
        vwMsg.setOpacity(0);
        this.insertView(vwMsg);

        KDFadeTo fade = KDFadeTo.action(0.15f, 255);
        KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
        KDSpawn spawn = KDSpawn.actions(fade, scale);
        KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
        vwMsg.runAction(action);
    }

    /**
     * Ignored while m_Animate is nonzero. Replaces any alert under tag 0x3500 with one whose text
     * comes from the string resource for nType; type 1 puts the formatted memory size between two
     * strings. The alert grows from scale 0 to 1.2 while fading in, then settles to 1.0 before
     * onShowAlert. m_bInterruptMes stays set until onRemoveAlert.
     */
    public void sendMessage(int nType, long memorySize) {
        if(!this.isAnimating()) {
            this.m_pEngine.m_bInterruptMes=true;
            AlertView alertDialog= (AlertView)this.getChild(0x3500);
            if(alertDialog!=null)
            {
                alertDialog.removeFromParentAndCleanup(true);
            }
            alertDialog=new AlertView();
            switch(nType){
                case 0:
                    alertDialog.initAlertView(0,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_chk_sdcard));
                    break;
                case 1:
                    alertDialog.initAlertView(1,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_chk_resource1)+kdMacros.STR_MEMORY_SIZE(memorySize)+kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_chk_resource2));
                    break;
                case 2:
                    alertDialog.initAlertView(2,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_sdcard_memory));
                    break;
                case 3:
                    alertDialog.initAlertView(3,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_network_error));
                    break;
                case 4:
                    alertDialog.initAlertView(4,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_extract_error));
                    break;
                case 5:
                    alertDialog.initAlertView(5,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_confrim_exit));
                    break;
                case 6:
                    alertDialog.initAlertView(6,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_network_error1));
                    break;
                case 7:
                    alertDialog.initAlertView(7,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_return_title));
                    break;
                case 8:
                    alertDialog.initAlertView(8,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_load));
                break;
                case 9:
                    alertDialog.initAlertView(9,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_save));
                    break;
                case 10:
                    alertDialog.initAlertView(10,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_resave));
                    break;
                case 11:
                    alertDialog.initAlertView(11,"");
                    break;
                case 12:
                    alertDialog.initAlertView(12,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_openfeint));
                    break;
                case 13:
                    alertDialog.initAlertView(13,kdMacros.KD_READ_RES_STRING(KDDirector.theApp,R.string.msg_download_exit));
                    break;
                case 14:
                    alertDialog.initAlertView(14, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_extract_exit));
                    break;
                case 15:
                    alertDialog.initAlertView(15, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_daylimit));
                    break;
                case 16:
                    alertDialog.initAlertView(16, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_fulllimit));
                    break;
                case 20:
                    alertDialog.initAlertView(20, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_confrim_init));
                    break;
            }
            this.addSubview(alertDialog);
            m_bAnimating=true;
            alertDialog.setScale(0.0f);
            KDScaleTo scale = KDScaleTo.action(0.25f, 1.2f);
            KDFadeTo fade= KDFadeTo.action(0.2f,255);
            KDSpawn action1=KDSpawn.actions(scale,fade);
            KDScaleTo action2= KDScaleTo.action(0.1f, 1.0f);
            KDSequence action = KDSequence.actions(action1, action2, KDCallFuncN.action(this, "onShowAlert"));
            alertDialog.runAction(action);
            kdMacros.DISP_USED_MEMORY("SteinsGate",0);
        }
    }

    public void onShowAlert(Object sender) {
        m_bAnimating = false;
        ((AlertView)sender).setScale(1.0f);
        ((AlertView)sender).setOpacity(255);
    }

    /**
     * Shrinks the alert to 0 while fading it out; onRemoveAlert then removes it and clears
     * m_bInterruptMes.
     */
    public void removeAlertView() {
        AlertView alertDialog= (AlertView)this.getChild(0x3500);
        if (alertDialog!=null) {
            m_bAnimating = true;
            KDScaleTo scale = KDScaleTo.action(0.25f, 0.0f);
            KDFadeTo fade= KDFadeTo.action(0.2f,0);
            KDSpawn action1=KDSpawn.actions(scale,fade);
            KDSequence action = KDSequence.actions(action1, KDCallFuncN.action(this, "onRemoveAlert"));
            alertDialog.runAction(action);
        }
    }

    public void onRemoveAlert(Object sender) {
        m_bAnimating = false;
        this.m_pEngine.m_bInterruptMes=false;
        ((KDView)sender).removeFromParentAndCleanup(true);
    }

    /**
     * Returns true only when it creates the progress view under 0x3600; returns false when one
     * already exists.
     */
    public boolean showProgress() {
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        if (progressDialog==null) {
            progressDialog = new ProgressView();
            progressDialog.initProgressView(this.m_pEngine);
            this.addSubview(progressDialog);
            progressDialog.setType(-1);
            progressDialog.setOpacity(0);
            KDFadeTo fade= KDFadeTo.action(0.3f, 255);
            KDSequence action= KDSequence.actions(KDCallFuncN.action(this,"animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", null));
            progressDialog.runAction(action);
            return true;
        }
        return false;
    }

    public void setProgress(int nPercent) {
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        if (progressDialog!=null) {
            progressDialog.setProgress(nPercent);
        }
    }

    public void setProgressType(int nType) {
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        if(progressDialog!=null) {
            progressDialog.setType(nType);
        }
    }

    /**
     * Returns 0 when no progress view is present.
     */
    public int getProgressType() {
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        return progressDialog != null ? progressDialog.getType() : 0;
    }

    public void setProgressComment(String strComment) {
        if(strComment.indexOf("voice10")!=-1)
            strComment=strComment.replaceAll("voice10.pak", "voice10(1).pak");
        else if(strComment.indexOf("voice11")!=-1)
            strComment=strComment.replaceAll("voice11.pak", "voice10(2).pak");
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        if (progressDialog!=null) {
            progressDialog.setProgressComment(strComment);
        }
    }

    public void removeProgress() {
        ProgressView progressDialog= (ProgressView)this.getChild(0x3600);
        if (progressDialog != null) {
            progressDialog.removeFromParentAndCleanup(true);
        }
    }

    public void aniMessageStart() {
        this.m_pEngine.m_bAnimating = true;
    }

    public void aniMessageStop() {
        this.m_pEngine.m_bAnimating = false;
        KDView vwMsg = (KDView) this.getChild(0x3400);
        if (vwMsg != null) {
            KDFadeTo fade = KDFadeTo.action(0.05f, 255);
            KDScaleTo scale = KDScaleTo.action(0.05f, 1.0f, 1.0f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "effectWillStart"), spawn, KDCallFuncN.action(this, "effectDidStop"));
            vwMsg.runAction(action);
        }
    }

    /**
     * Rolls the phase back, stops the progress, and shrinks the message view out over 0.2 s before
     * running a stop callback chosen by nType. Type 4 sets phase 1002 so that removeMessageStop
     * opens the store. Types 13 and 14 set phases 1009 and 1011 and reopen the view through
     * removeMessageStop1.
     */
    public void removeMessageView(int nType) {
        MessageView vwMsg = (MessageView) this.getChild(0x3400);
        if (vwMsg != null) {
            this.m_pEngine.rollbackGamePhase();
            vwMsg.stopProgress();
            vwMsg.m_nType = nType;
            KDFadeTo fade = KDFadeTo.action(0.2f, 0);
            KDScaleTo scale = KDScaleTo.action(0.2f, 0.1f, 0.1f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            String stopsel = "";
            switch (nType) {
                case 0:
                    stopsel = "removeMessageStop";
                    break;
                case 1:
                    stopsel = "removeMessageStop1";
                    break;
                case 2:
                    stopsel = "removeMessageStop2";
                    break;
                case 3:
                    stopsel = "removeMessageStop3";
                    break;
                case 4:
                    stopsel = "removeMessageStop";
                    this.m_pEngine.setGamePhase(1002);
                    break;
                case 7:
                    stopsel = "removeMessageStop7";
                    break;
                case 8:
                    stopsel = "removeMessageStop8";
                    break;
                case 9:
                    stopsel = "removeMessageStop9";
                    break;
                case 10:
                    stopsel = "removeMessageStop";
                    this.resetStoreView();
                    break;
                case 12:
                    stopsel = "removeMessageStop12";
                    break;
                case 13:
                    stopsel = "removeMessageStop1";
                    this.m_pEngine.setGamePhase(1009);
                    vwMsg.stopProgress();
                    break;
                case 14:
                    stopsel = "removeMessageStop1";
                    this.m_pEngine.setGamePhase(1011);
                    vwMsg.stopProgress();
                    break;
                case 82:
                    stopsel = "removeMessageStop82";
                    break;
            }
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "removeMessageStart"), spawn, KDCallFuncN.action(this, stopsel));
            vwMsg.runAction(action);
        }
    }
    public void removeMessageStart() {
        this.m_pEngine.m_bAnimating = true;
    }

    /**
     * Removes the view without cleanup; in phase 1002 it also rolls back and opens the store.
     */
    public void removeMessageStop(Object sender) {
        KDView vwLayer = (KDView)sender;
        if (vwLayer!=null) {
            vwLayer.removeFromParentAndCleanup(false);
        }
        this.m_pEngine.m_bAnimating = false;
        if (this.m_pEngine.getGamePhase() == 1002) {
            this.m_pEngine.rollbackGamePhase();
            this.loadStoreView();
        }
    }

    /**
     * Acts only in phase 1004, the phase loadStoreView sets, and deletes downloaded voice packs.
     * Product 0 deletes voice02.pak to voice11.pak, product 3 deletes voice03.pak, and product 10
     * deletes voice10.pak and voice11.pak. The store's product data is then rebuilt.
     */
    public void removeMessageStop82(Object sender) {
        KDView vwLayer = (KDView)sender;
        if (vwLayer!=null) {
            vwLayer.removeFromParentAndCleanup(false);
        }
        this.m_pEngine.m_bAnimating = false;
        if (this.m_pEngine.getGamePhase() == 1004) {
            if (this.m_pEngine.m_nProductID == 0) {
                for (int i = 2; i < 12; i++) {
                    File file = new File(kdMacros.USER_PATH + String.format("voice%02d.pak" , i));
                    file.delete();
                }
            } else {
                File file = new File(kdMacros.USER_PATH + String.format("voice%02d.pak" , m_pEngine.m_nProductID));
                file.delete();
                if (this.m_pEngine.m_nProductID == 10) {
                    file = new File(kdMacros.USER_PATH + String.format("voice%02d.pak" , m_pEngine.m_nProductID+1));
                    file.delete();
                }
            }
            MKStoreManager.sharedManager().initProductDatas();
            // the resource check runs again and then returns to the store
            this.m_pEngine.m_bBackStore = true;
            this.m_pEngine.m_nDownloadPhase = 0;
        }
    }
    /**
     * Reopens the same message view with a reset layout, using the same grow-in as
     * loadMessageView, without replacing it.
     */
    public void removeMessageStop1(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);
            
            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    /**
     * Same reopen as removeMessageStop1.
     */
    public void removeMessageStop7(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);
            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    public void removeMessageStop2(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);

            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    public void removeMessageStop3(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);

            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    
    /**
     * Same reopen, entering phase 1006 first.
     */
    public void removeMessageStop8(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            this.m_pEngine.setGamePhase(1006);
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);

            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    /**
     * Same reopen, entering phase 1007 first.
     */
    public void removeMessageStop9(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            this.m_pEngine.setGamePhase(1007);
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);

            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }
    
    public void removeMessageStop12(Object context) {
        MessageView vwMsg = (MessageView) context;
        if (vwMsg != null) {
            vwMsg.resetLayout();
            vwMsg.setScale(0.1f, 0.1f);
            vwMsg.setOpacity(0);

            KDFadeTo fade = KDFadeTo.action(0.15f, 255);
            KDScaleTo scale = KDScaleTo.action(0.15f, 1.2f, 1.2f);
            KDSpawn spawn = KDSpawn.actions(fade, scale);
            KDSequence action = KDSequence.actions(KDCallFunc.action(this, "aniMessageStart"), spawn, KDCallFunc.action(this, "aniMessageStop"));
            vwMsg.runAction(action);
        }
    }

    public void resetMessageView(int nType) {

    }

    /**
     * Reuses the store under 0x3300 after resetting its product cells, or creates a new one. It
     * then attaches the store if needed, removes any progress view, fades it in and enters phase
     * 1004. The title effect and menu are stopped and hidden, and m_bTitle is cleared.
     */
    public void loadStoreView() {
        StoreView vwStore = (StoreView) getChild(0x3300);
        if (vwStore == null) {
            vwStore = new StoreView();
            vwStore.initStoreView(this.m_pEngine);
        } else {
            vwStore.resetProductCell();
        }

        if (vwStore.getParent() == null) {
            this.insertView(vwStore);
        }

        vwStore.setOpacity(1);
        removeProgress();

        KDFadeTo fade = KDFadeTo.action(0.5f, 255);
        KDSequence action = KDSequence.actions(KDCallFuncN.action(this, "animationDidStart"), fade, KDCallFuncND.action(this, "animationDidStop", null));
        vwStore.runAction(action);

        this.m_pEngine.setGamePhase(1004);
        PreviewView vwTitle = (PreviewView) getChild(0x200);
        if (vwTitle != null) {
            vwTitle.stopEffect();
            vwTitle.hideMainMenu(false);
        }
        m_pEngine.m_bTitle = false;

    }

    /**
     * Fades the store out, rolls back the phase, and restarts the title effect and menu.
     */
    public void removeStoreView() {
        StoreView vwStore = (StoreView) getChild(0x3300);
        if (vwStore != null) {
            this.fadeRemoveView(vwStore, 0.5);
            this.m_pEngine.rollbackGamePhase();

            PreviewView vwTitle = (PreviewView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.startEffect();
                vwTitle.hideMainMenu(false);
            }
        }
    }

    public void resetStore() {
        StoreView vwStore = (StoreView) getChild(0x3300);
        if (vwStore != null) {
            vwStore.resetProductCell();
        }
    }

    public void removeInfoView() {
        InfoView vwInfo = (InfoView) getChild(0xE00);
        if (vwInfo != null) {
            fadeRemoveView(vwInfo, 0.5);
            this.m_pEngine.rollbackGamePhase();

            PreviewView vwTitle = (PreviewView) getChild(0x200);
            if (vwTitle != null) {
                vwTitle.startEffect();
                vwTitle.hideMainMenu(false);
            }
        }
    }

    public void removeHelpView() {
        HelpView vwHelp = (HelpView) getChild(0x900);
        if (vwHelp != null) {
            fadeRemoveView(vwHelp, 0.5);
            this.m_pEngine.rollbackGamePhase();
        }
    }

    public void resetStoreView() {
        StoreView vwStore = (StoreView) this.getChild(0x3300);
        if (vwStore != null) {
            vwStore.resetProductCell();
        }
    }

    /**
     * Progress is bytes received divided by the planned size of pack m_nVoicePak, capped at 1; the
     * pack number must index the twelve-entry table. Example: pack 1 with 41564240 bytes gives
     * 0.5, shown as 50%.
     */
    public void updateMessage(int nBytes) {
        // Expected total byte size of each voice pack
        float planed[]={1.9554084E07F,8.312848E07F,1.3220907E08F,1.05848296E08F,1.5298549E08F,1.0567085E08F,1.628993E08F,9.5587304E07F,9.59068E07F,7.133811E07F,7.122505E07F,7.866322E07F};
        float nPercent=nBytes/planed[m_pEngine.m_nVoicePak];
        if (nPercent > 1)
            nPercent = 1;
        MessageView vwMsg = (MessageView) getChild(0x3400);
        if (vwMsg != null) {
            vwMsg.resetMessage(String.format("%d章 Voice DownLoadding... %d%%", m_pEngine.m_nVoicePak, (int) (nPercent * 100)));
            vwMsg.updateProgress(nPercent);
        }
    }

    /**
     * A true start captures the layers up to the var 0xC62 priority and posts the bitmap to the
     * engine's handler as message 14 after delaytime ms. Otherwise message 15 is posted at once.
     */
    public void run3DEffect(Object start, int delaytime) {
        if (GlobalMacro.ObjectToBoolean(start))
        {
            int nEffectPri = GlobalMacro.ObjectToInt(this.m_pEngine.VAR_INT_VALUE(0xC62,0,0));
            KDImage effectImage = getScreenImage(nEffectPri);

            Message msg = new Message();
            msg.what = 14;
            msg.obj = effectImage.getBitmap();
            m_pEngine.handler.sendMessageDelayed(msg, delaytime);
        }
        else {
            Message msg = new Message();
            msg.what = 15;
            m_pEngine.handler.sendMessage(msg);
        }
    }

    /**
     * Resumes the script only when no bit of m_Animate is set.
     */
    public void runScriptIfAnimationEnded(GameEngine engine) {
        if (m_Animate == 0)
            engine.runScript();
    }

    public boolean isAnimating() {
        return m_Animate != 0;
    }

    /**
     * Index 2 sets bit 4; resetAnimateFlagWithIndex clears the same bit.
     */
    public void setAnimateFlagWithIndex(int Index) {
        m_Animate |= (1 << Index);
    }

    public void resetAnimateFlagWithIndex(int Index) {
        m_Animate &= ~(1 << Index);
    }

    /**
     * Draws this view and then each direct child into an 800×480 bitmap, sized in pixels.
     */
    public Bitmap getScreenCapture() {
        Bitmap bitmap = Bitmap.createBitmap(KDDirector.lp2px(800), KDDirector.lp2px(480), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        if (children_ != null) {
            for (int i = 0; i < children_.size(); ++i) {
                KDNode child = children_.get(i);
                child.visit(canvas);
            }
            return bitmap;
        } else
            return bitmap;
    }
    
    /**
     * Resets the director's screen size from its window size, then scales this view to the content
     * scale factor over 0.5 s. The display's busy flag stays set until onScaleEnd.
     */
    public void reLayoutView() {
    	
        //根据当前屏幕尺寸重设屏幕大小并缩放视图
        KDDirector.sharedDirector().setScreenSize(KDDirector.sharedDirector().winSize().width, KDDirector.sharedDirector().winSize().height,true);
        KDScaleTo scale= KDScaleTo.action(0.5f, KDDirector.contentScaleFactor_, KDDirector.contentScaleFactor_);
    	KDSequence action= KDSequence.actions(scale, KDCallFunc.action(this, "onScaleEnd"));
        runAction(action);
    	m_pEngine.m_pDisplay.m_bAnimating=true;
    }
    
    public void onScaleEnd() {
    	m_pEngine.m_pDisplay.m_bAnimating=false;
    }

    class animationCallback implements Runnable {
        public animationCallback(HashMap<String, Object> data) {
            animationInfo = data;
        }

        @Override
        public void run() {
        }

        HashMap<String, Object> animationInfo;
    }
}
