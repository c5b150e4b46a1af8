/*
 * Builds a full-screen paged list of achievements. initWithEngine counts the database entries,
 * lays out the background, title, got / total count, page label and buttons, then shows page 0;
 * fillPage rebuilds one page of row images, icons and names. Every row view carries a tag derived
 * from its slot, and that tag is how the previous page's views are found and removed. An
 * achievement counts as released only when its "Check" value reads exactly "1".
 */
package com.cynerex.steinsgate.interfaceclass;

import static com.cynerex.steinsgate.interfaceclass.RowListView.*;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Achievement list (tag 0x3100, phase 24). The achievements of GameDatabase in pages of 16 rows;
 * one the game has submitted (its "Check" set by submitAchievement) shows the "got" icon, the
 * others the lock icon with a grey name. The close button sends 12547 to the engine, which
 * removes the view. Its rows stand where the music and movie rooms put theirs (RowListView).
 */
public class AchievementView extends PagedView {

	public static final int BTN_CLOSE		=	12547;
	public static final int BTN_PREV		=	12548;
	public static final int BTN_NEXT		=	12549;
	public static final int LBL_PAGE		=	12550;
	public static final int LBL_COUNT		=	12551;
	// rows are ROW_TOP + slot, their icons ICON_TOP + slot and names LABEL_TOP + slot
	public static final int ROW_TOP			=	12560;
	public static final int ICON_TOP		=	12576;
	public static final int LABEL_TOP		=	12592;

	/**
	 * Set once from the database at init; a null list counts as zero, which leaves every page
	 * empty and the count label at 0 / 0.
	 */
	public int m_nAchieveCount;

	public AchievementView()
	{
		super(BTN_CLOSE, BTN_PREV, BTN_NEXT, LBL_PAGE, ROW_PER_PAGE);
	}

	@Override
	int getItemCount()
	{
		return m_nAchieveCount;
	}

	public void initWithEngine(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x3100);
		m_nPage = 0;
		m_nAchieveCount = (m_pEngine.m_database.achievementData != null) ? m_pEngine.m_database.achievementData.size() : 0;
		initLayout();
		showPage(0);
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgachieve"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		int nGot = 0;
		// Counted once, here; paging does not update the count label.
		for (int i = 0; i < m_nAchieveCount; i++) {
			if (isReleased(i))
				nGot++;
		}
		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "成就", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));
		addSubview(ScreenParts.createLabel(460, 20, 300, 36, String.format("%d / %d", nGot, m_nAchieveCount),
				22.0f, KDTextLabel.TextAlignment.RIGHT, LBL_COUNT));
		addSubview(ScreenParts.createLabel(150, 440, 120, 33, "", 20.0f, KDTextLabel.TextAlignment.CENTER, LBL_PAGE));

		addSubview(ScreenParts.createButton(this, 40, 440, 100, 33, "extprev", "extprev_x", BTN_PREV));
		addSubview(ScreenParts.createButton(this, 280, 440, 100, 33, "extnext", "extnext_x", BTN_NEXT));
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	@Override
	void fillPage()
	{
		for (int i = 0; i < ROW_PER_PAGE; i++) {
			// All 16 slots are cleared, not just the ones that were filled, so a short last page
			// shows no rows left over from the page before.
			removeChild(ROW_TOP + i, true);
			removeChild(ICON_TOP + i, true);
			removeChild(LABEL_TOP + i, true);
		}

		for (int i = 0; i < ROW_PER_PAGE; i++) {
			// On page 1, slot 3 is achievement 16 + 3 = 19; the loop stops at the first index past
			// the count.
			int nIndex = m_nPage * ROW_PER_PAGE + i;
			if (nIndex >= m_nAchieveCount)
				break;
			// Rows fill each column top to bottom: slot i goes in column i / ROW_LINES and line i
			// % ROW_LINES.
			int x = ROW_X + (i / ROW_LINES) * ROW_HS;
			int y = ROW_Y + (i % ROW_LINES) * ROW_VS;
			boolean bReleased = isReleased(nIndex);

			KDImageView ivRow = new KDImageView();
			ivRow.initWithImage(KDImage.createImageWithFile("extrow"));
			ivRow.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(ROW_W), KDDirector.lp2px(ROW_H));
			ivRow.setTag(ROW_TOP + i);
			addSubview(ivRow);

			KDImageView ivIcon = new KDImageView();
			ivIcon.initWithImage(KDImage.createImageWithFile(bReleased ? "exticonok" : "exticonlock"));
			ivIcon.setFrame(KDDirector.lp2px(x + 4), KDDirector.lp2px(y + 4), KDDirector.lp2px(32), KDDirector.lp2px(32));
			ivIcon.setTag(ICON_TOP + i);
			addSubview(ivIcon);

			String name = ScreenParts.str(m_pEngine.m_database.getAchievementData(nIndex, "Name"));
			// A missing name shows as an empty label.
			KDTextLabel lblName = ScreenParts.createLabel(x + 44, y, ROW_W - 52, ROW_H, name == null ? "" : name,
					18.0f, KDTextLabel.TextAlignment.LEFT, LABEL_TOP + i);
			if (!bReleased)
				lblName.setTextColor(kdColor3B.ccc3(128, 128, 128));
			addSubview(lblName);
		}
	}

	boolean isReleased(int nIndex)
	{
		// Putting the literal "1" first means a null value gives false instead of throwing; any
		// other value counts as locked.
		return "1".equals(ScreenParts.str(m_pEngine.m_database.getAchievementData(nIndex, "Check")));
	}
}
