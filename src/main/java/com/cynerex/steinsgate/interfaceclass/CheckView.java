/*
 * Builds a yes/no check, shows it with a fade and passes the answer on. showCheckView creates the
 * view and runs initCheckView to lay out the message and two buttons. It then inserts the view
 * into the engine's display at opacity 1 and runs a 0.2 s fade to 255, wrapped in the display's
 * effectWillStart and effectDidStop callbacks. Both buttons and the back key go through btnAction,
 * which keeps the engine and event number in fields until the first accepted press. cleanup clears
 * the engine reference.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.instant.KDCallFuncN;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDSequence;
import org.kd.base.KDDirector;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * Confirmation (tag 0xD00) put over the save, load and game menu screens. Yes (3330) takes the
 * check away and sends the event it was made for to the engine; no (3331) fades it out through
 * GameView.removeView, whose completion removes only the 0xD00 child in phases 5, 6, 9 and 23.
 * Event 30000 in phase 21 and the back key press 3331.
 */
public class CheckView extends ModalView {

	/**
	 * Child tags. btnAction tells yes from no by these, and kdKeyDown finds the no button by
	 * BTN_NO.
	 */
	public static final int LABEL_MESSAGE		=	3329;
	public static final int BTN_YES				=	3330;
	public static final int BTN_NO				=	3331;

	/**
	 * Box rectangle in layout points on the 800×480 screen; the message label and buttons are
	 * placed relative to it.
	 */
	public static final int BOX_X				=	170;
	public static final int BOX_Y				=	130;
	public static final int BOX_W				=	460;
	public static final int BOX_H				=	210;
	public static final int BTN_W				=	140;
	public static final int BTN_H				=	44;

	public GameEngine m_pEngine;
	public int m_nEvent;
	/**
	 * Set on the first accepted press, so a second tap, or back after a tap, does nothing.
	 */
	public boolean m_bAnswered;

	/**
	 * Builds the check, puts it over the current screen and fades it in. nEvent is sent to the
	 * engine when the player answers yes.
	 */
	public static CheckView showCheckView(GameEngine pEngine, String strMessage, int nEvent)
	{
		CheckView vwCheck = new CheckView();
		vwCheck.initCheckView(pEngine, strMessage, nEvent);
		// Starts almost invisible so the fade below brings the view up from 1 to 255.
		vwCheck.setOpacity(1);
		pEngine.m_pDisplay.insertView(vwCheck);

		KDFadeTo fade = KDFadeTo.action(0.2f, 255);
		// effectWillStart runs on the display before the fade and effectDidStop after it.
		KDSequence action = KDSequence.actions(KDCallFunc.action(pEngine.m_pDisplay, "effectWillStart"), fade, KDCallFuncN.action(pEngine.m_pDisplay, "effectDidStop"));
		vwCheck.runAction(action);
		return vwCheck;
	}

	public void initCheckView(GameEngine pEngine, String strMessage, int nEvent)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0xD00);
		m_pEngine = pEngine;
		m_nEvent = nEvent;
		m_bAnswered = false;

		addShadeAndBox(BOX_X, BOX_Y, BOX_W, BOX_H);

		KDTextLabel lbMessage = createMessageLabel(BOX_X + 20, BOX_Y + 30, BOX_W - 40, BOX_H - 100);
		// A null message becomes empty. Text is wrapped for a 20-point font to the label width,
		// 460 - 40 = 420.
		lbMessage.setString(ScreenParts.wrapText(strMessage == null ? "" : strMessage, 20.0f, BOX_W - 40));
		lbMessage.setTag(LABEL_MESSAGE);
		addSubview(lbMessage);

		// Buttons sit 20 above the box's bottom edge: 130 + 210 - 44 - 20 = 276.
		int nBtnY = BOX_Y + BOX_H - BTN_H - 20;
		// Yes spans x 240 to 380 and no spans 420 to 560, leaving a 40-point gap around the centre
		// at 400.
		ScreenParts.addButton(this, "btnAction", "dlg_yes", BTN_YES, 400 - 20 - BTN_W, nBtnY, BTN_W, BTN_H);
		ScreenParts.addButton(this, "btnAction", "dlg_no", BTN_NO, 400 + 20, nBtnY, BTN_W, BTN_H);

		setIsTouchEnabled(true);
	}

	public void btnAction(Object sender)
	{
		// A press ignored here does not set m_bAnswered, so the player can press again once the
		// engine stops animating.
		if (m_bAnswered || m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		m_bAnswered = true;

		if (((KDView) sender).getTag() == BTN_YES)
		{
			// Read into locals before the view is removed and cleaned up, since cleanup sets
			// m_pEngine to null.
			GameEngine engine = m_pEngine;
			int nEvent = m_nEvent;
			removeFromParentAndCleanup(true);
			engine.eventProcess(nEvent);
		}
		else
		{
			m_pEngine.m_pDisplay.removeView(0xD00);
		}
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is handled as a press on no, so it goes through the same guards in btnAction.
			KDView button = (KDView) getChild(BTN_NO);
			if (button != null)
			{
				btnAction(button);
			}
		}
		// the screen below must not act on a key while the check is up
		return false;
	}

	@Override
	public void cleanup()
	{
		// After this, btnAction returns early because m_pEngine is null.
		super.cleanup();
		m_pEngine = null;
		removeAllChildren(true);
	}
}
