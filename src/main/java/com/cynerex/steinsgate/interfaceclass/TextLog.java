/*
 * Builds the whole log once at open. initTextLog sizes the view, then initLayout adds the shade,
 * the title, the scroll view and the close button, and addEntries lays one block per history
 * message into the scroll view, with each voice button carrying its MESDATA as user data. Replays
 * go through playVoice, which keeps at most one MediaPlayer and one extracted voice file in
 * m_pVoicePlayer and m_strVoicePath. stopVoice is the only place that releases both, and closeLog
 * and cleanup call it. Dragging is done by hand: kdTouchesBegan records the start and
 * kdTouchesMoved moves the content from it.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GameView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDSequence;
import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDScrollView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.CGPoint;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

/**
 * Backlog (tag 0x1100) of the engine's message history m_arrHisMess: speaker, text and, for a
 * voiced line, a button that plays the voice again. Dragging scrolls it; the newest line is shown
 * first. GameView opens it in phase 8 with its own touches switched off and leaves the closing to
 * the log: the close button or back fades it out, removes it and gives GameView and the phone
 * trigger their touches back.
 */
public class TextLog extends ModalView {

	/**
	 * Tag of the close button; btnClick checks it, so only this button closes the log.
	 */
	public static final int BTN_CLOSE			=	0x1101;
	/**
	 * A voice button's tag is this plus the entry's index in the history array, skipped entries
	 * included, so no two voice buttons share a tag.
	 */
	public static final int BTN_VOICE_TOP		=	0x1110;

	/**
	 * Sizes are in 800x480 logical units and become pixels through KDDirector.lp2px; entry
	 * positions are measured inside the scroll content, not on the screen.
	 */
	public static final int LOG_X				=	20;
	public static final int LOG_Y				=	54;
	public static final int LOG_W				=	760;
	public static final int LOG_H				=	366;
	public static final int TEXT_X				=	70;
	public static final int TEXT_W				=	660;
	public static final int NAME_H				=	26;
	public static final int VOICE_W				=	60;
	public static final int VOICE_H				=	32;
	public static final int ENTRY_GAP			=	16;
	public static final float TEXT_SIZE			=	20.0f;

	public GameEngine m_pEngine;
	public KDScrollView m_vwScroll;
	/**
	 * Set by closeLog and never cleared: it blocks a second close, replays and dragging while the
	 * fade runs.
	 */
	public boolean m_bClosing;
	/**
	 * Touch y and scroll offset at the start of a drag; kdTouchesMoved measures the drag against
	 * them.
	 */
	public float m_fDragStartY;
	public float m_fDragStartOffset;
	/**
	 * The one replay player, and the name and path of the file extracted for it; stopVoice clears
	 * all three together.
	 */
	public MediaPlayer m_pVoicePlayer;
	public String m_strVoiceName;
	public String m_strVoicePath;

	public void initTextLog(GameEngine pEngine)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0x1100);
		m_pEngine = pEngine;
		m_bClosing = false;
		initLayout();
		// Touches are switched on only after the layout exists, because kdTouchesBegan reads
		// m_vwScroll.
		setIsTouchEnabled(true);
	}

	void initLayout()
	{
		addShade(210);

		KDTextLabel lbTitle = new KDTextLabel();
		lbTitle.setFrame(KDDirector.lp2px(LOG_X), KDDirector.lp2px(10), KDDirector.lp2px(300), KDDirector.lp2px(40));
		lbTitle.setFont("DroidSans", 26.0f);
		lbTitle.setTextColor(kdColor3B.ccWHITE);
		lbTitle.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		lbTitle.setString("历史记录");
		addSubview(lbTitle);

		m_vwScroll = new KDScrollView();
		m_vwScroll.setFrame(KDDirector.lp2px(LOG_X), KDDirector.lp2px(LOG_Y), KDDirector.lp2px(LOG_W), KDDirector.lp2px(LOG_H));
		m_vwScroll.setColor(kdColor3B.ccTRANSPARENT);
		addSubview(m_vwScroll);
		// Entries are added before the content size is set, because their total height decides it;
		// the size is never below the view's height, so a short log has nothing to scroll.
		float fHeight = addEntries();
		m_vwScroll.setScrollContentSize(CGSize.make(KDDirector.lp2px(LOG_W), Math.max(fHeight, KDDirector.lp2px(LOG_H))));
		m_vwScroll.setScrollLastPos(false);

		KDButton btnClose = new KDButton();
		btnClose.setImage(KDImage.createImageWithFile("scr_close"), KDButton.CotrolState.Normal);
		btnClose.setImage(KDImage.createImageWithFile("scr_close_x"), KDButton.CotrolState.Selected);
		btnClose.setFrame(KDDirector.lp2px(640), KDDirector.lp2px(428), KDDirector.lp2px(140), KDDirector.lp2px(44));
		btnClose.addTarget(this, "btnClick");
		btnClose.setTag(BTN_CLOSE);
		addSubview(btnClose);
	}

	/**
	 * Puts every line of the history into the scroll view, oldest at the top, and returns the
	 * height they take.
	 */
	private float addEntries()
	{
		Paint paint = new Paint();
		paint.setTextSize(TEXT_SIZE);
		// the step KDTextLabel uses between broken lines
		int nLineStep = (int) Math.ceil(-paint.ascent()) + (int) Math.ceil(paint.descent()) + 2;

		// y counts logical units from 10 and grows by each entry's height; the value returned is
		// the bottom of the last gap.
		float y = 10;
		Object[] history = m_pEngine.m_arrHisMess.toArray();
		for (int i = 0; i < history.length; i++)
		{
			GameEngine.MESDATA mes = (GameEngine.MESDATA) history[i];
			// A line without text takes no room at all, even when it has a name or a voice.
			if (mes == null || mes.strMes == null || mes.strMes.length() == 0)
			{
				continue;
			}
			// fTop is kept so that the voice button sits level with the top of the entry, beside
			// the name.
			float fTop = y;

			if (mes.strName != null && mes.strName.length() > 0)
			{
				KDTextLabel lbName = new KDTextLabel();
				lbName.setFrame(KDDirector.lp2px(TEXT_X), KDDirector.lp2px(y), KDDirector.lp2px(TEXT_W), KDDirector.lp2px(NAME_H));
				lbName.setFont("DroidSans", 18.0f);
				lbName.setTextColor(kdColor3B.ccc3(255, 220, 120));
				lbName.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
				lbName.setString(mes.strName);
				m_vwScroll.addScrollData(lbName);
				y += NAME_H;
			}

			String strText = ScreenParts.wrapText(mes.strMes, TEXT_SIZE, TEXT_W);
			// A limit of -1 keeps empty trailing pieces, so a text ending in a line break counts
			// one more line. The label is as tall as its lines: three lines take three steps.
			int nLines = strText.split("\n", -1).length;
			KDTextLabel lbText = new KDTextLabel();
			lbText.setFrame(KDDirector.lp2px(TEXT_X), KDDirector.lp2px(y), KDDirector.lp2px(TEXT_W), KDDirector.lp2px(nLines * nLineStep));
			lbText.setFont("DroidSans", TEXT_SIZE);
			lbText.setTextColor(kdColor3B.ccWHITE);
			lbText.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
			lbText.setLineBreak(true);
			lbText.setString(strText);
			m_vwScroll.addScrollData(lbText);
			y += nLines * nLineStep;

			if (mes.strVoc != null && mes.strVoc.length() > 0)
			{
				KDButton btnVoice = new KDButton();
				btnVoice.setImage(KDImage.createImageWithFile("log_voice"), KDButton.CotrolState.Normal);
				btnVoice.setImage(KDImage.createImageWithFile("log_voice_x"), KDButton.CotrolState.Selected);
				btnVoice.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(fTop), KDDirector.lp2px(VOICE_W), KDDirector.lp2px(VOICE_H));
				btnVoice.addTarget(this, "voiceClick");
				btnVoice.setTag(BTN_VOICE_TOP + i);
				// The message rides on the button, and voiceClick reads it from there.
				btnVoice.setUserData(mes);
				m_vwScroll.addScrollData(btnVoice);
				// An entry is at least as tall as its button: a short entry with no name still
				// ends VOICE_H below its top.
				y = Math.max(y, fTop + VOICE_H);
			}
			y += ENTRY_GAP;
		}
		return y;
	}

	public void btnClick(Object sender)
	{
		if (((KDView) sender).getTag() == BTN_CLOSE)
		{
			closeLog();
		}
	}

	public void voiceClick(Object sender)
	{
		// No replays once the close has begun or while the engine is animating.
		if (m_bClosing || m_pEngine.m_bAnimating)
		{
			return;
		}
		GameEngine.MESDATA mes = (GameEngine.MESDATA) ((KDView) sender).getUserData();
		if (mes != null)
		{
			playVoice(mes.strVoc);
		}
	}

	/**
	 * Plays a line's voice again from the voice pack, at the volume the engine would use.
	 */
	private void playVoice(String strVoc)
	{
		// Any earlier replay is stopped and its file dropped first, so at most one player exists.
		stopVoice();
		// the voice of the line on screen must not run under the replay
		m_pEngine.removeSound(2, 0);

		String strPath = null;
		try
		{
			strPath = m_pEngine.extractSound(2, strVoc);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// When no file could be extracted, nothing plays and the fields stay as stopVoice cleared
		// them.
		if (strPath == null || !new File(strPath).exists())
		{
			return;
		}
		m_strVoiceName = strVoc;
		m_strVoicePath = strPath;

		MediaPlayer player = new MediaPlayer();
		try
		{
			FileInputStream fis = new FileInputStream(strPath);
			player.setDataSource(fis.getFD());
			fis.close();
			// The two volumes are multiplied and divided by 10000: with 80 and 50 the player gets
			// 0.4 on both channels.
			float fVolume = m_pEngine.m_nVOCVolum * m_pEngine.getVolume(strVoc) / 10000.0f;
			player.setVolume(fVolume, fVolume);
			player.prepare();
			player.start();
			m_pVoicePlayer = player;
		}
		catch (Exception e)
		{
			// The player is released, but m_strVoicePath stays set, so the next stopVoice still
			// deletes the extracted file.
			e.printStackTrace();
			player.release();
		}
	}

	private void stopVoice()
	{
		if (m_pVoicePlayer != null)
		{
			try
			{
				// MediaPlayer.stop throws IllegalStateException in some states, and release must
				// run anyway.
				m_pVoicePlayer.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			m_pVoicePlayer.release();
			m_pVoicePlayer = null;
		}
		// the file taken out of the pack for the replay goes, unless the line on screen uses it
		if (m_strVoicePath != null)
		{
			// playVoice always sets m_strVoiceName together with m_strVoicePath, so it is not null
			// here.
			if (m_pEngine.m_stMess == null || !m_strVoiceName.equals(m_pEngine.m_stMess.strVoc))
			{
				new File(m_strVoicePath).delete();
			}
			m_strVoicePath = null;
			m_strVoiceName = null;
		}
	}

	public void closeLog()
	{
		if (m_bClosing)
		{
			return;
		}
		// Set before anything else, so a second back press or click during the fade returns at
		// once.
		m_bClosing = true;
		stopVoice();
		KDFadeTo fade = KDFadeTo.action(0.3f, 0);
		// GameView is told first, then the log fades to alpha 0 over 0.3 seconds, and only after
		// that does closeDidStop remove it and hand the touches back.
		KDSequence action = KDSequence.actions(KDCallFunc.action(m_pEngine.m_pDisplay, "removeViewWillStart"), fade, KDCallFunc.action(this, "closeDidStop"));
		runAction(action);
	}

	public void closeDidStop()
	{
		GameView display = m_pEngine.m_pDisplay;
		// The engine's animating flag is cleared before touches return to GameView and the phone
		// trigger.
		m_pEngine.m_bAnimating = false;
		display.setIsTouchEnabled(true);
		display.m_phoneTrigger.setIsTouchEnabled(true);
		removeFromParentAndCleanup(true);
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			closeLog();
		}
		// the game below must not take a key (the menu key would open the game menu)
		return false;
	}

	@Override
	public boolean kdTouchesBegan(MotionEvent event)
	{
		// A touch that the superclass takes is not treated as the start of a drag.
		if (super.kdTouchesBegan(event))
		{
			return true;
		}
		m_fDragStartY = convertPointToUI(event).y;
		m_fDragStartOffset = m_vwScroll.getScrollContentOffset().y;
		return false;
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event)
	{
		if (super.kdTouchesMoved(event))
		{
			return true;
		}
		// Only one-finger drags scroll, and none once closing has begun.
		if (event.getPointerCount() == 1 && !m_bClosing)
		{
			// The offset stays between 0 and the content height minus the view height: with 900
			// and 366 it stays within 0 to 534.
			float fMaxOffset = Math.max(0, m_vwScroll.getScrollContentSize().height - m_vwScroll.getContentSize().height);
			// Moving the finger down by 50 from an offset of 200 gives 150, so the content follows
			// the finger.
			float fOffset = m_fDragStartOffset - (convertPointToUI(event).y - m_fDragStartY);
			fOffset = Math.max(0, Math.min(fOffset, fMaxOffset));
			m_vwScroll.setScrollContentOffset(CGPoint.make(0, fOffset));
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		// stopVoice reads the engine, so it runs only while the engine is set; nulling the engine
		// afterwards makes a second cleanup skip it.
		if (m_pEngine != null)
		{
			stopVoice();
		}
		super.cleanup();
		m_pEngine = null;
		removeAllChildren(true);
	}
}
