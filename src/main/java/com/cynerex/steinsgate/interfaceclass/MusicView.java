/*
 * Lists the game's BGM tracks in pages and plays the unlocked ones. initMusicView reads the track
 * count, builds the layout and shows page 0. A row tap asks the engine to play the track and
 * writes its title into the LBL_PLAYING label; the stop button stops the sound and clears that
 * label. Unlike the movie room, playing music blocks neither the buttons nor BACK.
 */
package com.cynerex.steinsgate.interfaceclass;


import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Music room (tag 0x1700, phase 17). The BGM list of GameDatabase in pages of 16 rows; a track the
 * game has played (its "Check" set by setBGMFlag) plays on a tap, a locked one shows the locked row.
 * The close button sends 5890 to the engine, which removes the view.
 */
public class MusicView extends RowListView {

	public static final int BTN_CLOSE		=	5890;
	public static final int BTN_PREV		=	5891;
	public static final int BTN_NEXT		=	5892;
	public static final int BTN_STOP		=	5893;
	public static final int LBL_PAGE		=	5894;
	public static final int LBL_PLAYING		=	5895;
	// rows are ROW_TOP + slot, their labels LABEL_TOP + slot
	public static final int ROW_TOP			=	5904;
	/**
	 * ROW_TOP and LABEL_TOP are 32 apart (5904 and 5936), so row slots must stay under 32 for row
	 * and label tags not to collide.
	 */
	public static final int LABEL_TOP		=	5936;

	public int m_nBGMCount;

	public MusicView()
	{
		super(BTN_CLOSE, BTN_PREV, BTN_NEXT, LBL_PAGE, ROW_TOP, LABEL_TOP);
	}

	@Override
	int getItemCount()
	{
		return m_nBGMCount;
	}

	public void initMusicView(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x1700);
		m_nPage = 0;
		// A missing BGM list counts as 0 tracks, which still gives one empty page; the layout is
		// built before showPage so that its label and buttons can be found by tag.
		m_nBGMCount = (m_pEngine.m_database.bgmData != null) ? m_pEngine.m_database.bgmData.size() : 0;
		initLayout();
		showPage(0);
	}

	void initLayout()
	{
		// The background is added first so every label and button added after it draws above it.
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgmusic"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "音乐鉴赏", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));
		addSubview(ScreenParts.createLabel(360, 20, 400, 36, "", 20.0f, KDTextLabel.TextAlignment.RIGHT, LBL_PLAYING));
		addSubview(ScreenParts.createLabel(150, 440, 120, 33, "", 20.0f, KDTextLabel.TextAlignment.CENTER, LBL_PAGE));

		addSubview(ScreenParts.createButton(this, 40, 440, 100, 33, "extprev", "extprev_x", BTN_PREV));
		addSubview(ScreenParts.createButton(this, 280, 440, 100, 33, "extnext", "extnext_x", BTN_NEXT));
		addSubview(ScreenParts.createButton(this, 420, 440, 100, 33, "extstop", "extstop_x", BTN_STOP));
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	boolean isReleased(int nIndex)
	{
		String bgmName = ScreenParts.str(m_pEngine.m_database.getBGMData(nIndex, "BGMName"));
		// An entry without a track name counts as locked.
		return bgmName != null && m_pEngine.m_database.getBGMFlag(bgmName);
	}

	/**
	 * The row shows the entry's "Title" when the data has one, else the track name.
	 */
	String getTitle(int nIndex)
	{
		String title = ScreenParts.str(m_pEngine.m_database.getBGMData(nIndex, "Title"));
		if (title == null || title.length() == 0)
			title = ScreenParts.str(m_pEngine.m_database.getBGMData(nIndex, "BGMName"));
		return title;
	}

	public void rowClick(Object sender)
	{
		// Taps are ignored only while the engine animates; tapping another row while music plays
		// just switches the track.
		if (m_pEngine.m_bAnimating)
			return;
		int nIndex = rowIndex(sender);
		if (nIndex < 0)
			return;
		m_pEngine.playBGM(ScreenParts.str(m_pEngine.m_database.getBGMData(nIndex, "BGMName")), -1);

		// The label is looked up by tag each time and skipped if absent, so the track still plays
		// when the layout lacks it.
		KDTextLabel lblPlaying = (KDTextLabel) getChild(LBL_PLAYING);
		if (lblPlaying != null)
			lblPlaying.setString("正在播放：" + getTitle(nIndex));
	}

	/**
	 * The stop button stops the music here; the others go on as PagedView sends them.
	 */
	@Override
	void otherButton(int nTag)
	{
		if (nTag == BTN_STOP) {
			m_pEngine.removeSound(0, 0);
			// Clearing the label keeps the playing line from naming a track that was stopped.
			KDTextLabel lblPlaying = (KDTextLabel) getChild(LBL_PLAYING);
			if (lblPlaying != null)
				lblPlaying.setString("");
		} else {
			// All other tags, the close button included, go on to PagedView, which sends them to
			// the engine as events.
			super.otherButton(nTag);
		}
	}
}
