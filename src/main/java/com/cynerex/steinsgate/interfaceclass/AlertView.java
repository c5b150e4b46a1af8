/*
 * Lays out a shaded box with a wrapped message and either yes / no buttons or a single OK, then
 * acts on the first press only. btnClick sets m_bAnswered, takes the alert away and runs the
 * action for its type. Type 7 answered yes follows a different order: the alert is removed through
 * onRemoveAlert, then the title event goes to the engine. The engine comes from the app's static
 * engine field, not from this view.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * System alert built by GameView.sendMessage (tag 0x3500). Asking types get a yes button (1002)
 * and a no button (1003); telling types get one OK button, tagged 1003 as well, so that event
 * 30000 in phase 30 and the back key both press 1003. The answer is acted on here (retrying or
 * giving up a chapter download, quitting, going back to the title) and the alert is taken away
 * through GameView.removeAlertView, which clears the engine's m_bInterruptMes. Types 8, 9, 10,
 * 11, 12, 15, 16 and 20 only close.
 */
public class AlertView extends ModalView {

	public static final int BTN_YES				=	1002;
	public static final int BTN_NO				=	1003;

	public static final int BOX_X				=	170;
	public static final int BOX_Y				=	120;
	public static final int BOX_W				=	460;
	public static final int BOX_H				=	230;
	public static final int BTN_W				=	140;
	public static final int BTN_H				=	44;

	public int m_nType;
	/**
	 * Set by the first accepted press; any later press, including the back key, does nothing.
	 */
	public boolean m_bAnswered;

	public void initAlertView(int nType, String strMessage)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0x3500);
		m_nType = nType;
		m_bAnswered = false;

		addShadeAndBox(BOX_X, BOX_Y, BOX_W, BOX_H);

		// The message area leaves 90 of the box's 230 height for the button row below it.
		KDTextLabel lbMessage = createMessageLabel(BOX_X + 20, BOX_Y + 24, BOX_W - 40, BOX_H - 90);
		lbMessage.setString(ScreenParts.wrapText(strMessage == null ? "" : strMessage, 20.0f, BOX_W - 40));
		addSubview(lbMessage);

		// Buttons sit 20 above the box's bottom edge: 120 + 230 - 44 - 20 = 286.
		int nBtnY = BOX_Y + BOX_H - BTN_H - 20;
		if (isQuestion(nType))
		{
			// The pair is centred on x 400 with a 40 gap between them, so yes spans 240 to 380 and
			// no spans 420 to 560.
			ScreenParts.addButton(this, "btnClick", "dlg_yes", BTN_YES, 400 - 20 - BTN_W, nBtnY, BTN_W, BTN_H);
			ScreenParts.addButton(this, "btnClick", "dlg_no", BTN_NO, 400 + 20, nBtnY, BTN_W, BTN_H);
		}
		else
		{
			// Centred alone: 400 - 140 / 2 = 330.
			ScreenParts.addButton(this, "btnClick", "dlg_ok", BTN_NO, 400 - BTN_W / 2, nBtnY, BTN_W, BTN_H);
		}

		setIsTouchEnabled(true);
	}

	/**
	 * Types that ask the player something; the others only tell and are closed with OK.
	 */
	private boolean isQuestion(int nType)
	{
		switch (nType) {
			case 1:		// this much room is needed for the download: go on?
			case 5:		// quit the game?
			case 6:		// the download broke off: try again?
			case 7:		// back to the title?
			case 8:		// load?
			case 9:		// save?
			case 10:	// overwrite?
			case 13:	// stop the download?
			case 14:	// stop the extracting?
			case 20:	// initialise?
				return true;
			default:
				return false;
		}
	}

	public void btnClick(Object sender)
	{
		GameEngine engine = SteinsGateMain.m_pEngine;
		// no answer while the alert is still popping up
		if (m_bAnswered || engine.m_pDisplay.m_bAnimating)
		{
			return;
		}
		m_bAnswered = true;

		// The OK button carries BTN_NO, so every telling type is read as no.
		boolean bYes = ((KDView) sender).getTag() == BTN_YES;
		if (m_nType == 7 && bYes)
		{
			// taken away at once: going back to the title rebuilds the whole game view
			engine.m_pDisplay.onRemoveAlert(this);
			engine.eventProcess(GameMenu.BTN_TITLE);
			return;
		}
		engine.m_pDisplay.removeAlertView();

		switch (m_nType) {
			case 0:
				// no storage to keep the game data in: nothing can go on
				KDDirector.theApp.finish();
				break;
			case 1:
				if (!bYes)
				{
					giveUpDownload(engine);
				}
				break;
			case 2:
			case 3:
			case 4:
				// Types 2 to 4 end the download whichever button was pressed.
				giveUpDownload(engine);
				break;
			case 6:
				if (bYes)
				{
					// check the resources again, which starts the download anew
					engine.m_nDownloadPhase = 0;
				}
				else
				{
					giveUpDownload(engine);
				}
				break;
			case 5:
				if (bYes)
				{
					KDDirector.theApp.finish();
				}
				break;
			case 13:
			case 14:
				if (bYes)
				{
					// The network manager is cancelled before the download is given up.
					engine.m_resourcedownloader.m_pNetManager.cancelResManager();
					giveUpDownload(engine);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Ends a chapter download that cannot go on. One asked for from the title goes back there, as
	 * a finished one does; the first chapters fetched at start are needed before the game can
	 * run, so then the game ends.
	 */
	private void giveUpDownload(GameEngine engine)
	{
		if (engine.m_bFreeDownload)
		{
			engine.m_nDownloadPhase = 90;
			engine.m_pDisplay.removeProgress();
			engine.rollbackGamePhase();
			engine.m_bFreeDownload = false;
		}
		else
		{
			KDDirector.theApp.finish();
		}
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// BTN_NO exists in both layouts, so the back key answers no on a question and OK
			// otherwise.
			KDView button = (KDView) getChild(BTN_NO);
			if (button != null)
			{
				btnClick(button);
			}
		}
		// nothing below the alert sees a key while it is up
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		removeAllChildren(true);
	}
}
