/*
 * Builds a full-screen modal whose box holds a title, a progress bar, a right-aligned percentage
 * and a grey comment line, and keeps them in step with the stage number m_nType. initProgressView
 * must run first, because it creates the labels and the bar that setType, setProgress and
 * setProgressComment write to. setType resets the bar when the stage changes and always picks the
 * title again through showTypeTitle. cleanup drops the engine reference and every child, so no
 * setter may be called after it.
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
 * Progress of the chapter resources (tag 0x3600): type -1 while the resources are checked, 0 when
 * a download is asked for, 1 once it runs and 2 while they are extracted. The percentage and a
 * comment line come from the network manager through GameView.
 */
public class ProgressView extends ModalView {

	/**
	 * Box and bar positions are logical pixels that go through KDDirector.lp2px; the bar sits 30
	 * in from each side of the 460-wide box, so BAR_W is 400.
	 */
	public static final int BOX_X				=	170;
	public static final int BOX_Y				=	150;
	public static final int BOX_W				=	460;
	public static final int BOX_H				=	180;
	public static final int BAR_X				=	BOX_X + 30;
	public static final int BAR_Y				=	BOX_Y + 80;
	public static final int BAR_W				=	BOX_W - 60;
	public static final int BAR_H				=	20;

	public GameEngine m_pEngine;
	public int m_nType;
	public KDTextLabel m_lbTitle;
	public KDTextLabel m_lbPercent;
	public KDTextLabel m_lbComment;
	public KDProgressBar m_pbProgress;

	public void initProgressView(GameEngine pEngine)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccTRANSPARENT);
		setTag(0x3600);
		m_pEngine = pEngine;
		// Starting at -1 makes the first title the checking one, and a later setType(-1) leaves
		// the bar where it is because the stage does not change.
		m_nType = -1;

		addShadeAndBox(BOX_X, BOX_Y, BOX_W, BOX_H);

		m_lbTitle = new KDTextLabel();
		m_lbTitle.setFrame(KDDirector.lp2px(BOX_X + 20), KDDirector.lp2px(BOX_Y + 20), KDDirector.lp2px(BOX_W - 40), KDDirector.lp2px(36));
		m_lbTitle.setFont("DroidSans", 22.0f);
		m_lbTitle.setTextColor(kdColor3B.ccWHITE);
		m_lbTitle.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		addSubview(m_lbTitle);

		// The bar is built by the ModalView helper; setProgress reads its value back, so the label
		// shows whatever the bar kept.
		m_pbProgress = addProgressBar(new KDView(), BAR_X, BAR_Y, BAR_W, BAR_H);

		m_lbPercent = new KDTextLabel();
		m_lbPercent.setFrame(KDDirector.lp2px(BAR_X), KDDirector.lp2px(BAR_Y + BAR_H + 6), KDDirector.lp2px(BAR_W), KDDirector.lp2px(24));
		m_lbPercent.setFont("DroidSans", 18.0f);
		m_lbPercent.setTextColor(kdColor3B.ccWHITE);
		m_lbPercent.setTextAlignment(KDTextLabel.TextAlignment.RIGHT);
		m_lbPercent.setString("0%");
		addSubview(m_lbPercent);

		m_lbComment = new KDTextLabel();
		m_lbComment.setFrame(KDDirector.lp2px(BOX_X + 20), KDDirector.lp2px(BOX_Y + BOX_H - 40), KDDirector.lp2px(BOX_W - 40), KDDirector.lp2px(26));
		m_lbComment.setFont("DroidSans", 16.0f);
		m_lbComment.setTextColor(kdColor3B.ccc3(200, 200, 200));
		m_lbComment.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		addSubview(m_lbComment);

		showTypeTitle();
		setIsTouchEnabled(true);
	}

	public void setType(int nType)
	{
		// a new stage starts its bar from the beginning
		if (m_nType != nType)
		{
			m_nType = nType;
			setProgress(0);
		}
		showTypeTitle();
	}

	public int getType()
	{
		return m_nType;
	}

	public void setProgress(int nPercent)
	{
		m_pbProgress.setValue(nPercent);
		// The text comes from the bar's own value rather than from nPercent, so any limit the bar
		// applies also shows in the label; for example, setProgress(42) shows 42%.
		m_lbPercent.setString(String.format("%d%%", m_pbProgress.getValue()));
	}

	public void setProgressComment(String strComment)
	{
		// A null comment clears the line instead of being passed to the label.
		m_lbComment.setString(strComment == null ? "" : strComment);
	}

	private void showTypeTitle()
	{
		// Any stage other than -1, 0, 1 or 2 gets the generic waiting title.
		switch (m_nType) {
			case -1:
				m_lbTitle.setString("正在检查游戏数据……");
				break;
			case 0:		// asked for
			case 1:		// under way
				m_lbTitle.setString("正在下载游戏数据……");
				break;
			case 2:
				m_lbTitle.setString("正在解压游戏数据……");
				break;
			default:
				m_lbTitle.setString("请稍候……");
				break;
		}
	}

	/**
	 * Keys go on to the screens below, which decide about back.
	 */
	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		return true;
	}

	@Override
	public void cleanup()
	{
		// The parent's cleanup runs before the engine reference and the children are dropped.
		super.cleanup();
		m_pEngine = null;
		removeAllChildren(true);
	}
}
