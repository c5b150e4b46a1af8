/*
 * Builds a message box whose content depends on m_nType. resetLayout rebuilds it in place, so one
 * instance can step through several stages. resetLayout clears every child and resets the progress
 * and back-key fields. It then adds the box, the message label, and either a progress bar (types
 * 1, 7 and 12) or buttons through ask or tell. The button tags are the events btnClick sends to
 * the engine, and ask and tell also record which button the back key presses. The progress methods
 * do nothing when the current type has no bar.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDProgressBar;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * Message box of the download and purchase steps (tag 0x3400). Its buttons carry the event
 * numbers the engine waits for in the phase that goes with the type: 72/73 for type 11 (phase
 * 8001, the first chapters are missing), 80 for type 17 (phase 8000, offline), 70/71 for the
 * retry questions and 70 for the notices; the store's questions (phase 1004) about a voice pack:
 * buy 70/71 (type 5), download 72/73 (type 6), delete 82/83 (type 81). Types 1, 7 and 12 show a progress bar instead of
 * buttons. GameView.removeMessageView sets m_nType and calls resetLayout when the box is shown
 * again for the next step.
 */
public class MessageView extends ModalView {

	public static final int EVENT_OK			=	70;
	public static final int EVENT_CANCEL		=	71;
	public static final int EVENT_YES			=	72;
	public static final int EVENT_NO			=	73;
	public static final int EVENT_OFFLINE_OK	=	80;
	public static final int EVENT_DELETE		=	82;
	public static final int EVENT_KEEP			=	83;

	public static final int BOX_X				=	170;
	public static final int BOX_Y				=	130;
	public static final int BOX_W				=	460;
	public static final int BOX_H				=	220;
	public static final int BTN_W				=	140;
	public static final int BTN_H				=	44;
	/**
	 * Bar sits 60 above the box's bottom edge: x 200, y 290, width 400.
	 */
	public static final int BAR_X				=	BOX_X + 30;
	public static final int BAR_Y				=	BOX_Y + BOX_H - 60;
	public static final int BAR_W				=	BOX_W - 60;
	public static final int BAR_H				=	20;

	public GameEngine m_pEngine;
	public int m_nType;
	public KDTextLabel m_lbMessage;
	public KDProgressBar m_pbProgress;
	/**
	 * Track view passed to the inherited addProgressBar; it is shown and hidden together with the
	 * bar.
	 */
	public KDView m_vwTrack;
	/** Button pressed by the back key, 0 when the box has none. */
	public int m_nBackEvent;

	public void initMessageView(GameEngine pEngine, int nType)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0x3400);
		m_pEngine = pEngine;
		m_nType = nType;
		resetLayout();
		setIsTouchEnabled(true);
	}

	/**
	 * Builds the box for the current m_nType.
	 */
	public void resetLayout()
	{
		// Removes everything, including a bar from the previous type. The fields below are cleared
		// too, so startProcess and updateProgress never touch a removed bar.
		removeAllChildren(true);
		m_pbProgress = null;
		m_vwTrack = null;
		// Stays 0 unless ask or tell sets it, so progress types have no back button.
		m_nBackEvent = 0;

		addShadeAndBox(BOX_X, BOX_Y, BOX_W, BOX_H);

		m_lbMessage = createMessageLabel(BOX_X + 20, BOX_Y + 30, BOX_W - 40, BOX_H - 100);
		addSubview(m_lbMessage);

		switch (m_nType) {
			case 1:
				m_lbMessage.setString("正在连接服务器……");
				addProgressBar();
				break;
			case 7:
				m_lbMessage.setString("正在处理购买……");
				addProgressBar();
				break;
			case 12:
				m_lbMessage.setString("正在下载语音数据……");
				addProgressBar();
				break;
			case 8:
				ask("购买没有完成。\n要再试一次吗？", EVENT_OK, EVENT_CANCEL);
				break;
			case 2:
				ask("无法连接到服务器。\n要再试一次吗？", EVENT_OK, EVENT_CANCEL);
				break;
			case 13:
				ask("下载没有完成。\n要再试一次吗？", EVENT_OK, EVENT_CANCEL);
				break;
			case 9:
				tell("购买已完成。", EVENT_OK);
				break;
			case 14:
				tell("下载已完成。", EVENT_OK);
				break;
			case 11:
				ask("开始游戏之前需要下载\n第一部分的游戏数据。\n要现在下载吗？", EVENT_YES, EVENT_NO);
				break;
			case 5:
				ask("要购买这个语音包吗？", EVENT_OK, EVENT_CANCEL);
				break;
			case 6:
				ask("要下载这个语音包吗？", EVENT_YES, EVENT_NO);
				break;
			case 81:
				ask("要删除这个语音包吗？", EVENT_DELETE, EVENT_KEEP);
				break;
			case 17:
				tell("没有连接到网络。\n请确认网络设置后再试。", EVENT_OFFLINE_OK);
				break;
			// Any other type gets an empty notice with OK, so back still has a button to press.
			default:
				tell("", EVENT_OK);
				break;
		}
	}

	/** A question: yes and no buttons; BACK answers no. */
	private void ask(String strMessage, int nYes, int nNo)
	{
		// Buttons sit 20 above the box's bottom edge: 130 + 220 - 44 - 20 = 286.
		int nBtnY = BOX_Y + BOX_H - BTN_H - 20;
		m_lbMessage.setString(strMessage);
		ScreenParts.addButton(this, "btnClick", "dlg_yes", nYes, 400 - 20 - BTN_W, nBtnY, BTN_W, BTN_H);
		ScreenParts.addButton(this, "btnClick", "dlg_no", nNo, 400 + 20, nBtnY, BTN_W, BTN_H);
		m_nBackEvent = nNo;
	}

	/** A notice: one OK button, which BACK presses too. */
	private void tell(String strMessage, int nOk)
	{
		m_lbMessage.setString(strMessage);
		// Centred on x 400: 400 - 70 = 330 to 470.
		ScreenParts.addButton(this, "btnClick", "dlg_ok", nOk, 400 - BTN_W / 2, BOX_Y + BOX_H - BTN_H - 20, BTN_W, BTN_H);
		m_nBackEvent = nOk;
	}

	private void addProgressBar()
	{
		m_vwTrack = new KDView();
		m_pbProgress = addProgressBar(m_vwTrack, BAR_X, BAR_Y, BAR_W, BAR_H);
	}

	public void resetMessage(String strMessage)
	{
		// A null message becomes empty.
		m_lbMessage.setString(strMessage == null ? "" : strMessage);
	}

	/**
	 * The step this box waits for has begun: its bar starts from zero.
	 */
	public void startProcess()
	{
		if (m_pbProgress != null)
		{
			// Starts the bar at 0 and shows it together with its track.
			m_pbProgress.setValue(0);
			m_pbProgress.setVisible(true);
			m_vwTrack.setVisible(true);
		}
	}

	public void stopProgress()
	{
		if (m_pbProgress != null)
		{
			m_pbProgress.setVisible(false);
			m_vwTrack.setVisible(false);
		}
	}

	/**
	 * fProgress runs from 0 to 1.
	 */
	public void updateProgress(float fProgress)
	{
		if (m_pbProgress != null)
		{
			// Scaled to 0 to 100 and truncated, so 0.456 becomes 45.
			m_pbProgress.setValue((int) (fProgress * 100));
		}
	}

	public void btnClick(Object sender)
	{
		// Ignored after cleanup or while the engine animates.
		if (m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		m_pEngine.eventProcess(((KDView) sender).getTag());
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (m_nBackEvent == 0)
			{
				// a box without buttons leaves back to GameView's phase mapping
				return true;
			}
			// The recorded button must still be a child. The press goes through btnClick, so the
			// animation check applies.
			KDView button = (KDView) getChild(m_nBackEvent);
			if (button != null)
			{
				btnClick(button);
			}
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
