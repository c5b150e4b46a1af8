/*
 * Builds a read-only five-row summary screen once, at init. initWithEngine stores the engine
 * before initLayout runs, because initLayout reads counts from the engine's database and flags.
 * Nothing is refreshed afterwards, so the counts are those from the moment the view was built.
 * Each row gets a name plate and a value plate tagged by row index, and the value text is added
 * only when the row is open. The close button and the back key both hand 12802 to the engine's
 * eventProcess.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameDatabase;
import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Clear list (tag 0x3200, phase 25): how much of each collection the player has released, taken
 * from GameDatabase. The CG, music and movie rows stay locked until the script sets the flag that
 * also opens their title menu entry (860, 864, 863). The close button sends 12802 to the engine,
 * which removes the view.
 */
public class ClearListView extends KDView {

	public static final int BTN_CLOSE		=	12802;
	// row backgrounds are ROW_TOP + row, their values VALUE_TOP + row
	public static final int ROW_TOP			=	12816;
	public static final int VALUE_TOP		=	12832;

	/**
	 * Layout in points, converted by lp2px. Rows start at y 90 and step 60, so row 4 sits at 330.
	 */
	public static final int ROW_X			=	80;
	public static final int ROW_Y			=	90;
	public static final int ROW_W			=	340;
	public static final int ROW_H			=	40;
	public static final int ROW_VS			=	60;
	public static final int VALUE_X			=	440;

	/**
	 * Row indices. They select the case in initLayout and are the offsets added to ROW_TOP and
	 * VALUE_TOP.
	 */
	public static final int ROW_CG			=	0;
	public static final int ROW_MUSIC		=	1;
	public static final int ROW_MOVIE		=	2;
	public static final int ROW_TIPS		=	3;
	public static final int ROW_ACHIEVE		=	4;
	public static final int ROW_COUNT		=	5;

	public GameEngine m_pEngine;

	public void initWithEngine(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x3200);
		initLayout();
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgclear"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "达成一览", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));

		GameDatabase db = m_pEngine.m_database;
		for (int row = 0; row < ROW_COUNT; row++) {
			int y = ROW_Y + row * ROW_VS;
			String name = "";
			String value = "";
			// Only the CG, music and movie cases reassign this, so the tips and achievement rows
			// are always open.
			boolean bOpen = true;
			switch (row) {
			case ROW_CG:
				name = "CG";
				bOpen = m_pEngine.getFlag(860);
				// Shows released count, total (0 when evData is null) and percent, for example 12
				// / 40  (30.0%).
				value = String.format("%d / %d  (%.1f%%)", db.getEVReleaseCount(), size(db.evData), db.getEVReleasePercent());
				break;
			case ROW_MUSIC: {
				name = "音乐";
				bOpen = m_pEngine.getFlag(864);
				// A BGM counts when its name reads back non-null and its flag is set. An entry
				// with no name is still in the total but never counts as got.
				int nCount = size(db.bgmData);
				int nGot = 0;
				for (int i = 0; i < nCount; i++) {
					String bgmName = ScreenParts.str(db.getBGMData(i, "BGMName"));
					if (bgmName != null && db.getBGMFlag(bgmName))
						nGot++;
				}
				value = String.format("%d / %d", nGot, nCount);
				break;
			}
			case ROW_MOVIE: {
				name = "影像";
				bOpen = m_pEngine.getFlag(863);
				int nCount = size(db.movieData);
				int nGot = 0;
				for (int i = 0; i < nCount; i++) {
					String movieName = ScreenParts.str(db.getMovieData(i, "MovieName"));
					if (movieName != null && db.getMovieFlag(movieName))
						nGot++;
				}
				value = String.format("%d / %d", nGot, nCount);
				break;
			}
			case ROW_TIPS: {
				name = "TIPS";
				int nCount = db.getTipsCount();
				int nGot = 0;
				for (int i = 0; i < nCount; i++) {
					String check = ScreenParts.str(db.getTipsData(i, "Check"));
					// A tip counts when its trimmed Check value is neither empty nor "0", so "1",
					// " 2" and "x" all count.
					if (check != null && check.trim().length() != 0 && !check.trim().equals("0"))
						nGot++;
				}
				value = String.format("%d / %d", nGot, nCount);
				break;
			}
			case ROW_ACHIEVE: {
				name = "成就";
				int nCount = size(db.achievementData);
				int nGot = 0;
				for (int i = 0; i < nCount; i++) {
					// Achievements count only on an exact "1"; unlike tips, " 1" or "2" do not
					// count.
					if ("1".equals(ScreenParts.str(db.getAchievementData(i, "Check"))))
						nGot++;
				}
				value = String.format("%d / %d", nGot, nCount);
				break;
			}
			}

			KDImageView ivRow = new KDImageView();
			ivRow.initWithImage(KDImage.createImageWithFile("extrow"));
			ivRow.setFrame(KDDirector.lp2px(ROW_X), KDDirector.lp2px(y), KDDirector.lp2px(ROW_W), KDDirector.lp2px(ROW_H));
			ivRow.setTag(ROW_TOP + row);
			addSubview(ivRow);
			addSubview(ScreenParts.createLabel(ROW_X + 12, y, ROW_W - 24, ROW_H, name, 20.0f, KDTextLabel.TextAlignment.LEFT, 0));

			KDImageView ivValue = new KDImageView();
			// Locked rows show the lock plate and get no value label.
			ivValue.initWithImage(KDImage.createImageWithFile(bOpen ? "extrow" : "extlock"));
			ivValue.setFrame(KDDirector.lp2px(VALUE_X), KDDirector.lp2px(y), KDDirector.lp2px(ROW_W), KDDirector.lp2px(ROW_H));
			ivValue.setTag(VALUE_TOP + row);
			addSubview(ivValue);
			if (bOpen)
				addSubview(ScreenParts.createLabel(VALUE_X + 12, y, ROW_W - 24, ROW_H, value, 20.0f, KDTextLabel.TextAlignment.RIGHT, 0));
		}

		// The button's tag is BTN_CLOSE, which btnClick forwards as the event.
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	/**
	 * The tag is the event number, so the close button reaches the engine as 12802.
	 */
	public void btnClick(Object sender)
	{
		// Presses during an engine animation are dropped. The back key in kdKeyDown has no such
		// check.
		if (m_pEngine.m_bAnimating)
			return;
		m_pEngine.eventProcess(((KDView) sender).getTag());
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_pEngine.eventProcess(BTN_CLOSE);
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

	/**
	 * Null-tolerant size, so a missing table shows 0 / 0 instead of throwing.
	 */
	static int size(java.util.List<Object> list)
	{
		return list == null ? 0 : list.size();
	}
}
