/*
 * Runs the game's title screen: a full-screen black view with a background image, a title movie
 * effect, a looping line animation and a blinking touch prompt. When the prompt has blinked 20
 * times, animationDidStop plays the opening movie, and every other time it plays the "ar" movie
 * when that file exists. The menus are child views that are built only when first needed and found
 * again by tag: 1024 for the main menu, 14080 for start, 1280 for load, 1536 for extra and 1792
 * for system. Each show method swaps a submenu's visibility against the main menu, and hiding a
 * submenu also removes it. Every button calls eventProcess, which handles navigation here and
 * passes the other tags on to the engine. initPreviewView must run first, because most methods use
 * m_pEngine and effect, and cleanup sets both to null.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.modify.GameUtils;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.cynerex.steinsgate.otherclass.MovieEffectLayer;

import java.io.File;

import org.kd.actions.instant.KDCallFuncN;
import org.kd.actions.interval.KDFadeOut;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDMoveTo;
import org.kd.actions.interval.KDRepeat;
import org.kd.actions.interval.KDSequence;
import org.kd.actions.interval.KDSpawn;
import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;

public class PreviewView extends KDView{
	//----------------------------tag-----------------
	// main menu buttons tag;
	public static final int BTN_START 				 =		 0;
	/**
	 * The main-menu tags equal the loop index i that createMainMenu assigns, so eventProcess can
	 * switch on them directly.
	 */
	public static final int BTN_LOAD 				 =		 1;
	public static final int BTN_EXTRA 				 =		 2;
	public static final int BTN_SYSTEM 				 =		 3;
	
	// submenu tag (start)
	public static final int BTN_START_1				 =		 5;
	/**
	 * CreateStartDetailMenu tags its buttons i+BTN_START_1, so i=0 gives 5 and i=1 gives 6. Its
	 * third button takes BTN_BACK instead.
	 */
	public static final int BTN_START_2				 =		 6;
	public static final int BTN_START_3				 =		 7;
	/**
	 * The last button of every submenu carries this tag, so one case in eventProcess handles back
	 * for all of them.
	 */
	public static final int BTN_BACK				 =		 8;
	// store button beside the main menu
	public static final int BTN_BUY_IN				 =		 9;
	
	public static final int LOAD_SUBMENU_TOP		 =		 0;
	public static final int EXTRA_SUBMENU_TOP		 =		 6;
	public static final int SYSTEM_SUBMENU_TOP		 =		 8;
	
	/**
	 * Tag of the touch prompt image, which blinkTouch and showMainMenu find with getChild. It must
	 * differ from BTN_BUY_IN, the other small tag added directly to this view.
	 */
	public static final int VIEW_BLINK				 =		 4;
	
	//---------------------------view size-----------------
	public static final int SUBMENU_BTN_WIDTH		 =		 140;
	public static final int SUBMENU_BTN_HEIGHT		 =		 60;
	
	public static final int MAIN_MENU_X				 =		 0;
	public static final int MAIN_MENU_Y				 =		 60;
	public static final int MAIN_MENU_W				 =		 200;
	public static final int MAIN_MENU_H				 =		 450;
	
	public static final int LINE_ANI_W				 =		 117;
	public static final int LINE_ANI_H				 =		 310;
	
	public static final int TITLE_BTN_WIDTH			 =		 216;
	public static final int TITLE_BTN_HEIGHT		 =		 56;
	
	public static final int SUBMENU_GAP				 =		 2;
	public static final int SUBMENU_W				 =		 150;
	public static final int SUBMENU_H				 =		 77;
	
	public static final int SUBMENU_H1				 =		 380;
	public static final int SUBMENU_H2				 =		 200;
	
	public static final int SUB_LOAD_MENU_Y			 =		 96;
	public static final int SUB_SYSTEM_MENU_Y		 =		 195;
	public static final int SUB_EXTRA_MENU_Y		 =		 80;
	
	/**
	 * The store button starts exactly its own width (117) past the left edge, and showBuyBtn
	 * slides it to x 0.
	 */
	public static final int BUY_IN_X				 = 		-117;   // on left
	public static final int BUY_IN_Y				 =		 315;
	public static final int BUY_IN_W				 =		 117;
	public static final int BUY_IN_H				 =		 47;
	
	public static final int TOUCH_BTN_POS_Y			 =		 270;
	
	
	public static final int CG_LIBRARY				 =		 0x01;
	public static final int MUSIC_LIBRARY			 =		 0x02;
	public static final int MOVIE_LIBRARY			 =		 0x03;
	
	/**
	 * Base event tags for submenu buttons. Load gives 514 and 515, extra gives 516 to 521, and
	 * system gives 522 to 524. eventProcess forwards these to the engine unchanged.
	 */
	public static final int EVENT_TITLE_LOAD_TOP	 =		 514;
	public static final int EVENT_TITLE_EXTRA_TOP	 =		 516;
	public static final int EVENT_TITLE_SYSTEM_TOP	 =		 522;
	
	/**
	 * While true, eventProcess ignores every tap. initPreviewView and animationStop set it to
	 * false.
	 */
	public boolean 			m_bAnimation;
	public GameEngine 		m_pEngine;
	public MovieEffectLayer effect;
	public KDImageView lineAnimationView;
	
	/**
	 * Static, so the count of movies played is shared by every instance and persists when the view
	 * is rebuilt. Its parity picks the movie in animationDidStop.
	 */
	static int movieCount =  0;
	public void 	    initPreviewView(GameEngine engine)
	{
		// Logical 800x480 screen. The horizontal centring of the touch prompt below assumes this
		// width.
		setFrame(KDDirector.lp2px(0),
				KDDirector.lp2px(0),
				KDDirector.lp2px(800),
				KDDirector.lp2px(480));
		m_bAnimation = false;
		m_pEngine = engine;
		setColor(kdColor3B.ccBLACK);
		
		this.setTag(512);
		initLayout();
		
		effect = new MovieEffectLayer();
		effect.initWithMovieName("title",CGRect.make(KDDirector.lp2px(80), KDDirector.lp2px(0), KDDirector.lp2px(300), KDDirector.lp2px(338)));
		addSubview(effect);
		
		lineAnimationView = new KDImageView();
		lineAnimationView.setFrame(KDDirector.lp2px(0),
				KDDirector.lp2px(0),
				KDDirector.lp2px(LINE_ANI_W),
				KDDirector.lp2px(LINE_ANI_H));
		addSubview(lineAnimationView);
		// Loads four frames, lineanimation_0 to lineanimation_3, from the "icons" set, played over
		// 3 seconds.
		for(int i=0;i<4;i++){
			lineAnimationView.addAnimationImages(String.format("lineanimation_%d",i),"icons");
		}
		lineAnimationView.setAnimationDuration(3);
		lineAnimationView.setAnimationRepeatCount(-1);
		startEffect();
		
		KDImageView ivTouch = new KDImageView();
		ivTouch.initWithImage(KDImage.createImageWithFile("btnTouch"));
		// x = 400 - width/2 centres the prompt on the 800-wide screen. For example, an image 200
		// wide is placed at x 300.
		ivTouch.setFrame((KDDirector.lp2px(400-ivTouch.getFrame().size.width/2)),
						KDDirector.lp2px(TOUCH_BTN_POS_Y),
						KDDirector.lp2px(ivTouch.getFrame().size.width),
						KDDirector.lp2px(ivTouch.getFrame().size.height));
		ivTouch.setTag(VIEW_BLINK);
		addSubview(ivTouch);
		// Must come after addSubview, because blinkTouch finds the prompt through
		// getChild(VIEW_BLINK).
		blinkTouch();
		
		setIsTouchEnabled(true);
	}
	
	public  void     startEffect()
	{
		effect.startEffect();
		lineAnimationView.startAnimating();
	}
	
	public  void     stopEffect()
	{
		effect.stopEffect();
		lineAnimationView.stopAnimating();
	}
	
	/**
	 * Any touch that ends on this view sends event 28673 to the engine. It then clears the
	 * director's current touch item and sets it back to the waiting state.
	 */
	public boolean kdTouchesEnded(MotionEvent event) {
		event.getPointerCount();
		m_pEngine.eventProcess(28673);
		KDDirector.sharedDirector().setCurrentTouchItem(null);
		KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		return true;
	}
	
	/**
	 * The began, moved and cancelled handlers do nothing but return true.
	 */
	public boolean kdTouchesBegan(MotionEvent event) 
	{
		return true;
	}
	
	public boolean kdTouchesMoved(MotionEvent event)
	{
		return true;
	}
	
	public boolean kdTouchesCancelled(MotionEvent event)  
	{
		return true;
	}
	public    void 		    initLayout()
	{
		KDImageView uiBack = new KDImageView();
		uiBack.initWithImage(KDImage.createImageWithFile("bgTitle"));
		uiBack.setIsTouchEnabled(false);
		addSubview(uiBack);		
	}
	
	/**
	 * Each blink is a 0.5 s fade out followed by its reverse, so one cycle is 1 s and 20 cycles
	 * last about 20 s before animationDidStop runs. stopAllActions first keeps repeated calls from
	 * stacking sequences. The effect restarts even if the prompt is missing.
	 */
	public void    	        blinkTouch()
	{
		KDImageView ivTouch = (KDImageView)getChild(VIEW_BLINK);
		if(ivTouch != null)
		{
			ivTouch.stopAllActions();
			
			KDFadeOut out = KDFadeOut.action(0.5f);
			KDRepeat blinkAction = KDRepeat.action(KDSequence.actions(out, out.reverse()), 20);
			KDSequence sequence = KDSequence.actions(blinkAction, KDCallFuncN.action(this, "animationDidStop"));
			ivTouch.runAction(sequence);
		}
		effect.startEffect();
	}
	
	/**
	 *  4个按钮: start, load, extra, system
	 */
	public    KDView       	createMainMenu()
	{
		// The four buttons sit at y 0, 60, 120 and 180 (i*MAIN_MENU_Y). Each is 216 wide inside a
		// 200-wide container that clips its children. The "_x" image is the normal state and the
		// plain one is the selected state.
		KDView ivMenu = new KDView();
		ivMenu.setFrame(KDDirector.lp2px(MAIN_MENU_X),
				KDDirector.lp2px(0),
				KDDirector.lp2px(MAIN_MENU_W),
				KDDirector.lp2px(MAIN_MENU_H));
		ivMenu.setClipsToBound(true);
		ivMenu.setIsTouchEnabled(false);
		KDButton button = null;
		
		for(int i=0; i<4; i++)
		{
			button = new KDButton();
			button.setFrame(KDDirector.lp2px(0),
					KDDirector.lp2px(i*MAIN_MENU_Y),
					KDDirector.lp2px(TITLE_BTN_WIDTH),
					KDDirector.lp2px(TITLE_BTN_HEIGHT));
			button.setImage(KDImage.createImageWithFile(String.format("btntitle_%02d_x", (i+1))), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(String.format("btntitle_%02d", (i+1))), KDButton.CotrolState.Selected);
			button.addTarget(this, "eventProcess");
			button.setTag(i);
			
			ivMenu.addSubview(button);
		}
		
		ivMenu.setTag(1024);
		return ivMenu;
	}
	
	/**
	 * createStartDetailMenu
	 */
	public    KDView   	CreateStartDetailMenu()
	{
		// Three buttons: tags 5 and 6 use the start_0N images, and the third is the back button.
		// The container is tagged 14080 so changeStartDetailMenu can find it.
		KDView ivMenu = new KDView();
		ivMenu.setFrame(KDDirector.lp2px(MAIN_MENU_X),
				KDDirector.lp2px(0),
				KDDirector.lp2px(MAIN_MENU_W),
				KDDirector.lp2px(MAIN_MENU_H));
		ivMenu.setClipsToBound(true);
		ivMenu.setIsTouchEnabled(false);
		KDButton button = null;
		
		for(int i=0; i<3; i++)
		{
			button = new KDButton();
			button.setFrame(KDDirector.lp2px(0),
					KDDirector.lp2px(i*MAIN_MENU_Y),
					KDDirector.lp2px(TITLE_BTN_WIDTH),
					KDDirector.lp2px(TITLE_BTN_HEIGHT));
			String npath = String.format("start_%02d_n", i+1);
			String spath = String.format("start_%02d_d", i+1);
			if(i == 2)
			{
				npath = String.format("btn_back_n");
				spath = String.format("btn_back_d");
				button.setTag(BTN_BACK);
			}
			else
				button.setTag(i+BTN_START_1);
			button.setImage(KDImage.createImageWithFile(npath), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(spath), KDButton.CotrolState.Selected);
			button.addTarget(this, "eventProcess");
			ivMenu.addSubview(button);
		}
		
		ivMenu.setTag(14080);
		return ivMenu;
	}
	
	public    KDView       	createLoadSubMenu()
	{
		// Three buttons at 60-unit spacing. The first uses the submenu image, the second reuses
		// the main "load" title image, and the third is back. This container does not set
		// clipping, unlike the main and start menus.
		KDView ivMenu = new KDView();
		ivMenu.setFrame(KDDirector.lp2px(MAIN_MENU_X),
				KDDirector.lp2px(0),
				KDDirector.lp2px(MAIN_MENU_W),
				KDDirector.lp2px(MAIN_MENU_H));
		KDButton button = null;
		String npath = null;
		String spath = null;
		for(int i=0; i<3; i++)
		{
			button = new KDButton();
			npath = "btnsubmenu_01_x";
			spath= "btnsubmenu_01";
			if(i==1)
			{
				npath = "btntitle_02_x";
				spath = "btntitle_02";
			}
			if(i == 2)
			{
				button.setTag(BTN_BACK);
				npath = "btn_back_n";
				spath = "btn_back_d";
			}
			else
				button.setTag(i+EVENT_TITLE_LOAD_TOP);
			button.setImage(KDImage.createImageWithFile(npath), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(spath), KDButton.CotrolState.Selected);
			button.setFrame(KDDirector.lp2px(0),
							KDDirector.lp2px(i*MAIN_MENU_Y),
							KDDirector.lp2px(TITLE_BTN_WIDTH),
							KDDirector.lp2px(TITLE_BTN_HEIGHT));	
			button.addTarget(this, "eventProcess");
			ivMenu.addSubview(button);
		}
		
		ivMenu.setTag(1280);
		return ivMenu;
	}
	
	public    KDView       	createExtraSubMenu()
	{
		// Seven 56-high buttons are spaced only 42 apart (y 0 to 252), so neighbours overlap.
		// Buttons 1, 2 and 3 are enabled only when engine flags 860, 864 and 863 are set. Because
		// showExtraSubMenu removes this menu when hidden, the flags are read again each time it
		// opens.
		KDView ivMenu = new KDView();
		ivMenu.setFrame(KDDirector.lp2px(MAIN_MENU_X),
				KDDirector.lp2px(0),
				KDDirector.lp2px(MAIN_MENU_W),
				KDDirector.lp2px(MAIN_MENU_H));
		KDButton button = null;
		
		for(int i=0; i<7; i++)
		{
			button = new KDButton();
			String npath = String.format("extra_%02d_n", (i+1));
			String spath = String.format("extra_%02d_d",(i+1));
			if(i==6)
			{
				npath = String.format("btn_back_n");
				spath = String.format("btn_back_d");
				button.setTag(BTN_BACK);
			}
			else
				button.setTag(i+EVENT_TITLE_EXTRA_TOP);
			button.setImage(KDImage.createImageWithFile(npath), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(spath), KDButton.CotrolState.Selected);
			button.setFrame(KDDirector.lp2px(0),
							KDDirector.lp2px(i*42),
							KDDirector.lp2px(TITLE_BTN_WIDTH),
							KDDirector.lp2px(TITLE_BTN_HEIGHT));	
			//开启开关
			if(i==1)
			{
				if(FLAG(860))
				{
					button.setEnabled(true);
				}
				else
				{
					button.setEnabled(false);
				}
			}
			else if(i==2)
			{
				if(FLAG(864))
				{
					button.setEnabled(true);
				}
				else
				{
					button.setEnabled(false);
				}
			}
			else if(i==3)
			{
				if(FLAG(863))
				{
					button.setEnabled(true);
				}
				else
				{
					button.setEnabled(false);
				}
			}
			
			button.addTarget(this, "eventProcess");
			ivMenu.addSubview(button);
		}
		
		ivMenu.setTag(1536);
		return ivMenu;
	}
	
	public    KDView       	createSystemSubMenu()
	{
		// Four buttons: tags 522 to 524, then the back button in fourth place.
		KDView ivMenu = new KDView();
		ivMenu.setFrame(KDDirector.lp2px(MAIN_MENU_X),
				KDDirector.lp2px(0),
				KDDirector.lp2px(MAIN_MENU_W),
				KDDirector.lp2px(MAIN_MENU_H));
		KDButton button = null;
	
		for(int i=0; i<4; i++)
		{
			button = new KDButton();	
			String npath = String.format("sys_%02d_n", i+1);
			String spath = String.format("sys_%02d_d", i+1);
			if(i == 3)
			{
				npath = String.format("btn_back_n");
				spath = String.format("btn_back_d");
				button.setTag(BTN_BACK);
			}
			else
				button.setTag(i+EVENT_TITLE_SYSTEM_TOP);
			button.setImage(KDImage.createImageWithFile(npath), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(spath), KDButton.CotrolState.Selected);
			button.setFrame(KDDirector.lp2px(0),
							KDDirector.lp2px(i*MAIN_MENU_Y),
							KDDirector.lp2px(TITLE_BTN_WIDTH),
							KDDirector.lp2px(TITLE_BTN_HEIGHT));	
			
			button.addTarget(this, "eventProcess");
			ivMenu.addSubview(button);
		}
		
		ivMenu.setTag(1792);
		return ivMenu;
	}
	
	/**
	 * The store button slides in from the left edge; it opens the in-engine store.
	 */
	private void showBuyBtn()
	{
		// Returns early if the store button already exists, so repeated showMainMenu calls add
		// only one.
		if(getChild(BTN_BUY_IN) != null)
			return;
		KDButton button = new KDButton();
		button.setFrame(KDDirector.lp2px(BUY_IN_X),
				KDDirector.lp2px(BUY_IN_Y),
				KDDirector.lp2px(BUY_IN_W),
				KDDirector.lp2px(BUY_IN_H));
		button.setImage(KDImage.createImageWithFile("btnbuyin"), KDButton.CotrolState.Normal);
		button.setImage(KDImage.createImageWithFile("btnbuyin_x"), KDButton.CotrolState.Selected);
		button.addTarget(this, "eventProcess");
		button.setTag(BTN_BUY_IN);
		addSubview(button);
		// Slides the button from x -117 to x 0 over 0.2 s, keeping y at 315.
		button.runAction(KDMoveTo.action(0.2f, CGPoint.ccp(KDDirector.lp2px(0), KDDirector.lp2px(BUY_IN_Y))));
	}
	
	/**
	 * 显示主菜单
	 */
	public 		void 		showMainMenu()
	{
		// Hides the prompt and stops its blink, so animationDidStop no longer fires from it.
		// initPreviewView must already have added the prompt.
		KDImageView ivTouch = (KDImageView)getChild(VIEW_BLINK);
		ivTouch.setOpacity(0);
		ivTouch.stopAllActions();
		
		KDView vwTMenu = (KDView)getChild(1024);
		
		if(vwTMenu != null)
		{
		    // Both branches run the same animation; the second first creates the menu and adds it.
		    // The menu starts offscreen at x 800, slides to 580 while fading in to 255 over 0.2 s,
		    // then settles back to 600 over 0.1 s. The two callbacks run before and after the
		    // animation.
		    vwTMenu.setFrame(KDDirector.lp2px(800), 
		    		KDDirector.lp2px(MAIN_MENU_Y),
		    		KDDirector.lp2px(MAIN_MENU_W),
		    		KDDirector.lp2px(MAIN_MENU_H));
			vwTMenu.setOpacity(0);
			KDMoveTo slideIn = KDMoveTo.action(0.2f, CGPoint.ccp(KDDirector.lp2px(580), KDDirector.lp2px(MAIN_MENU_Y)));
			KDFadeTo fadeTo = KDFadeTo.action(0.2f, 255);
			KDMoveTo settle = KDMoveTo.action(0.1f, CGPoint.ccp(KDDirector.lp2px(600), KDDirector.lp2px(MAIN_MENU_Y)));
			KDSequence show = KDSequence.actions(KDCallFuncN.action(this, "showTMenuWillStart"),
												 KDSpawn.actions(slideIn,fadeTo),
												 settle,
												 KDCallFuncN.action(this, "showTMenuDidStop"));
			vwTMenu.runAction(show);
		}
		else
		{
			vwTMenu = createMainMenu();
		    vwTMenu.setFrame(KDDirector.lp2px(800), 
		    		KDDirector.lp2px(MAIN_MENU_Y),
		    		KDDirector.lp2px(MAIN_MENU_W),
		    		KDDirector.lp2px(MAIN_MENU_H));
			vwTMenu.setOpacity(0);
			KDMoveTo slideIn = KDMoveTo.action(0.2f, CGPoint.ccp(KDDirector.lp2px(580), KDDirector.lp2px(MAIN_MENU_Y)));
			KDFadeTo fadeTo = KDFadeTo.action(0.2f, 255);
			KDMoveTo settle = KDMoveTo.action(0.1f, CGPoint.ccp(KDDirector.lp2px(600), KDDirector.lp2px(MAIN_MENU_Y)));
			KDSequence show = KDSequence.actions(KDCallFuncN.action(this, "showTMenuWillStart"),
												 KDSpawn.actions(slideIn,fadeTo),
												 settle,
												 KDCallFuncN.action(this, "showTMenuDidStop"));
			vwTMenu.runAction(show);
			addSubview(vwTMenu);
		}
		showBuyBtn();
	}
	
	/**
	 * Sets the visibility of the main, load, extra and system menus, but not the start menu
	 * (14080). When hiding, it also sets the in-game settings button status to false.
	 */
	public 		void 		hideMainMenu(boolean bHidden)
	{
		GameUtils.Log("========hideMainMenu=========");
		KDView vwMenu = (KDView) getChild(1024);
		if (vwMenu != null)
			vwMenu.setVisible(!bHidden);
		
		vwMenu = (KDView) getChild(1280);
		if (vwMenu != null)
			vwMenu.setVisible(!bHidden);

		vwMenu = (KDView) getChild(1536);
		if (vwMenu != null)
			vwMenu.setVisible(!bHidden);

		vwMenu = (KDView) getChild(1792);
		if (vwMenu != null)
			vwMenu.setVisible(!bHidden);
		
		//更新游戏内的设置按钮状态
		if (bHidden)
			m_pEngine.m_pDisplay.changeSettingBtnStatus(false);
	}
	public    void       	changeStartDetailMenu(boolean flag)
	{
		// The main menu (1024) must exist, because its visibility is flipped without a null check.
		KDNode vwMenu = getChild(14080);
		KDNode mainMenu = getChild(1024);
		if(vwMenu == null)
		{
			vwMenu = CreateStartDetailMenu();
			vwMenu.setFrame(KDDirector.lp2px(600), KDDirector.lp2px(MAIN_MENU_Y), KDDirector.lp2px(MAIN_MENU_W), KDDirector.lp2px(MAIN_MENU_H));
			addSubview(vwMenu);
		}

		// When flag is false, the start menu is removed from this view. setVisible below still
		// runs on the detached node. A menu that was missing is built and then removed straight
		// away.
		if(flag == false)
			removeChild(14080, true);
		
		vwMenu.setVisible(flag);
		mainMenu.setVisible(!flag);
	}
	
	public 		void 	clearSubMenu()
	{
		// Removes all four submenus but keeps the main menu, so each is rebuilt from scratch the
		// next time it is shown.
		this.removeChild(1280, true);
		this.removeChild(14080, true);
		this.removeChild(1792, true);
		this.removeChild(1536, true);
	}
	
	/**
	 * Builds the load menu at (600, 60) if it is absent and shows or hides it opposite the main
	 * menu. When hiding, it removes it. The main menu must exist.
	 */
	public 		void 		showLoadSubMenu(boolean flag)
	{
		KDView vwSMenu = (KDView)getChild(1280);
		if(vwSMenu == null)
		{
			vwSMenu = createLoadSubMenu();
			vwSMenu.setFrame(KDDirector.lp2px(600), KDDirector.lp2px(MAIN_MENU_Y), KDDirector.lp2px(MAIN_MENU_W), KDDirector.lp2px(MAIN_MENU_H));
			addSubview(vwSMenu);
		}
		
		vwSMenu.setVisible(flag);
		
		KDView vwTMenu = (KDView)getChild(1024);
        
		if(flag == false)
			removeChild(1280, true);
		
		vwTMenu.setVisible(!flag);
	}
	
	public 		void 		showExtraSubMenu(boolean flag)
	{
		KDView vwSMenu = (KDView)getChild(1536);
		if(vwSMenu == null)
		{
			vwSMenu = createExtraSubMenu();
			addSubview(vwSMenu);
			// The extra menu sits at y 30 instead of MAIN_MENU_Y, and its frame is set after it is
			// added.
			vwSMenu.setFrame(KDDirector.lp2px(600), KDDirector.lp2px(30), KDDirector.lp2px(MAIN_MENU_W), KDDirector.lp2px(MAIN_MENU_H));
		}
		
		vwSMenu.setVisible(flag);
		
		KDView vwTMenu = (KDView)getChild(1024);
        
		if(flag == false)
			removeChild(1536, true);
		
		vwTMenu.setVisible(!flag);
	}
	
	public 		void 		showSystemSubMenu(boolean flag)
	{
		KDView vwSMenu = (KDView)getChild(1792);
		if(vwSMenu == null)
		{
			vwSMenu = createSystemSubMenu();
			addSubview(vwSMenu);
			vwSMenu.setFrame(KDDirector.lp2px(600), KDDirector.lp2px(MAIN_MENU_Y), KDDirector.lp2px(MAIN_MENU_W), KDDirector.lp2px(MAIN_MENU_H));
		}
		
		vwSMenu.setVisible(flag);

		KDView vwTMenu = (KDView)getChild(1024);
        
		if(flag == false)
			removeChild(1792, true);
		
		vwTMenu.setVisible(!flag);
	}
	
	/**
	 * Marks the engine as animating and turns off this view's touch while the main menu slides in.
	 */
	public    void         showTMenuWillStart(Object sender)
	{
		m_pEngine.m_bAnimating = true;
		this.setIsTouchEnabled(false);
	}
	
	/**
	 * After the slide it clears the engine's animating flag but keeps this view's touch off.
	 * m_bVoiceDL makes checkPurchase run only once per engine, however many times the menu is
	 * shown.
	 */
	public    void         showTMenuDidStop(Object sender)
	{
		((SteinsGateMain)KDDirector.theApp).isLoginByBaidu();
		m_pEngine.m_bAnimating = false;
		this.setIsTouchEnabled(false);
		
		if(!m_pEngine.m_bVoiceDL)
		{
			m_pEngine.m_bVoiceDL = true;
			m_pEngine.checkPurchase();
		}
		
	}
	
	public    void         showTMenu1WillStart(Object sender)
	{
		m_pEngine.m_bAnimating = true;
		
		this.setIsTouchEnabled(false);
	}
	
	/**
	 * Unlike showTMenuDidStop, this turns this view's touch back on.
	 */
	public    void         showTMenu1DidStop(Object sender)
	{
		m_pEngine.m_bAnimating = false;
		this.setIsTouchEnabled(true);
	}
	
	public    void       	animationDidStop(Object sender)
	{
		boolean isOpMovie = true;
		if(!isOpMovie)
		{
			return;
		}
		
		// Does nothing while the engine has a web view open, so no movie starts over it.
		if(m_pEngine.m_OpenWebView)
		{
			return;
		}
		
		m_pEngine.removeSound(0, 0);
		effect.stopEffect();
		// Stops title sound and effect, then sets phase 29 before the movie starts. For example,
		// movieCount 0 plays "op", 1 plays "ar" if USER_PATH/movies/ar.sdt exists and "op"
		// otherwise, and 2 plays "op" again.
		m_pEngine.setGamePhase(29);
		// alternate between the opening movie and the optional "ar" movie
		if(movieCount%2==0)
		{
			m_pEngine.playMovie("op", true, -1, 0);
		}
		else {
		
			File fp = new File(kdMacros.USER_PATH+"movies/"+"ar"+".sdt");
			if(fp.exists())
			{
				m_pEngine.playMovie("ar", true, -1, 0);
			}
			else 
			{
				m_pEngine.playMovie("op", true, -1, 0);
			}
			
		}
		movieCount++;
	}
	
	public    void       	eventProcess(Object sender)
	{
		if(m_bAnimation)
		{
			return;
		}
		
		KDView button = (KDView)sender;
		// Tags 0 to 3 and BTN_BUY_IN return without involving the engine. Every other tag falls
		// through to m_pEngine.eventProcess(tag), so the first load button sends 514.
		switch (button.getTag()) {
			case BTN_START:
				changeStartDetailMenu(true);
				return;
			case BTN_LOAD:
				showLoadSubMenu(true);
				return;
			case BTN_EXTRA:
				showExtraSubMenu(true);
				return;
			case BTN_SYSTEM:
				showSystemSubMenu(true);
				return;
			case BTN_START_1:
				// Stops the title effect, sends 513, and then also forwards tag 5 after the
				// switch.
				effect.stopEffect();
				m_pEngine.eventProcess(513);
				break;
			case BTN_START_2:
				m_pEngine.ShowShopView();
				break;
			case BTN_BUY_IN:
				// the store opens once the server has answered (phase 1000)
				m_pEngine.setGamePhase(1000);
				m_pEngine.m_pDisplay.loadMessageView(1);
				return;
			case BTN_BACK:
				System.out.println("====================BTN_BACK====================");
				// Hides every menu, removes every submenu, then shows only the main menu again.
				// hideMainMenu(true) also resets the settings button status, and tag 8 is still
				// forwarded to the engine.
				hideMainMenu(true);
				clearSubMenu();
				KDNode mainMenu = getChild(1024);
				mainMenu.setVisible(true);
				break;
		default:
			break;
		}
		m_pEngine.eventProcess(button.getTag());
	}
	
	public 		void 		animationStop(Object param)
	{
		m_bAnimation = false;
	}
	public	boolean		kdKeyDown(int nKeyCode, KeyEvent msg)
	{
		// The back key becomes message 5 to the display. The method returns false in every case.
		if (nKeyCode == KeyEvent.KEYCODE_BACK)
		{
			m_pEngine.m_pDisplay.sendMessage(5, 0L);
		}
		
		return false;
	}
	
	public 		void 		cleanup()
	{
		// Frees the line animation's images before removing the children. After this, m_pEngine,
		// effect and lineAnimationView are null, so no other method of this view may be called.
		super.cleanup();
		
		m_pEngine = null;
		
		lineAnimationView.stopAnimating();
		lineAnimationView.removeAnimationImage();
		
		// clean all children
		removeAllChildren(true);
		
		effect = null;
		lineAnimationView = null;
		
		GlobalMacro.releaseMemory("Preview");
	}	
	
	//----------------------------flag-----------------
	private boolean    FLAG(int flag)
	{
		return m_pEngine.getFlag(flag);
	}	
}
