/*
 * Builds eight stacked buttons over an inherited shade and forwards their presses to the engine by
 * tag. Each button's tag is 2050 plus its index in BUTTON_IMAGES, so the image order decides which
 * event each button sends. btnClick is the only handler. It sends most tags straight to the
 * engine, closes the menu itself after quick save, and for return to title only opens a CheckView
 * carrying 2057. That event reaches the engine when the player answers yes.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.zalrinia.steinsgate.baidu.R;
import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDButton;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * In-game menu (tag 0x800, phase 9). Its eight buttons send 2050-2057 to the engine: quick save,
 * quick-load list, save, load, config, tips, help and return to title. Quick save closes the menu
 * once the engine has saved; return to title asks first. Back closes the menu. Closing resumes
 * the sounds that the engine paused when it opened the menu.
 */
public class GameMenu extends ModalView {

	public static final int BTN_QUICK_SAVE		=	2050;
	public static final int BTN_QUICK_LOAD		=	2051;
	public static final int BTN_SAVE			=	2052;
	public static final int BTN_LOAD			=	2053;
	public static final int BTN_CONFIG			=	2054;
	public static final int BTN_TIPS			=	2055;
	public static final int BTN_HELP			=	2056;
	public static final int BTN_TITLE			=	2057;

	/**
	 * Buttons stack from y 52 in steps of 48, so the last one (index 7) sits at 388.
	 */
	public static final int MENU_BTN_X			=	270;
	public static final int MENU_BTN_Y			=	52;
	public static final int MENU_BTN_W			=	260;
	public static final int MENU_BTN_H			=	44;
	public static final int MENU_BTN_VS			=	48;

	/**
	 * Order must match the 2050 to 2057 tag constants, since tags come from the array index.
	 */
	private static final String[] BUTTON_IMAGES = {
		"gm_qsave", "gm_qload", "gm_save", "gm_load", "gm_config", "gm_tips", "gm_help", "gm_title"
	};

	public GameEngine m_pEngine;

	public void initGameMenu(GameEngine pEngine)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0x800);
		m_pEngine = pEngine;
		initLayout();
		setIsTouchEnabled(true);
	}

	void initLayout()
	{
		addShade(150);

		for (int i = 0; i < BUTTON_IMAGES.length; i++)
		{
			KDButton button = new KDButton();
			button.setImage(KDImage.createImageWithFile(BUTTON_IMAGES[i]), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile(BUTTON_IMAGES[i] + "_x"), KDButton.CotrolState.Selected);
			button.setFrame(KDDirector.lp2px(MENU_BTN_X),
					KDDirector.lp2px(MENU_BTN_Y + i * MENU_BTN_VS),
					KDDirector.lp2px(MENU_BTN_W),
					KDDirector.lp2px(MENU_BTN_H));
			button.addTarget(this, "btnClick");
			button.setTag(BTN_QUICK_SAVE + i);
			addSubview(button);
		}
	}

	public void btnClick(Object sender)
	{
		// Presses are ignored after cleanup or while the engine animates.
		if (m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		int nTag = ((KDView) sender).getTag();
		switch (nTag) {
			case BTN_QUICK_SAVE:
				m_pEngine.eventProcess(nTag);
				closeMenu();
				break;
			case BTN_TITLE:
				CheckView.showCheckView(m_pEngine,
						kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_return_title), nTag);
				break;
			default:
				m_pEngine.eventProcess(nTag);
				break;
		}
	}

	private void closeMenu()
	{
		// The back key and quick save both reach this method, so both paths resume sound.
		m_pEngine.m_pDisplay.showGameMenu(false);
		// the engine paused every sound when it opened the menu
		m_pEngine.resumeAllSound();
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeMenu();
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		m_pEngine = null;
		removeAllChildren(true);
	}
}
