/*
 * The constructor hands PagedView the tags of the close, previous and next buttons and of the page
 * label, along with the rows per page. initTipsView reads the tip count once from the database,
 * builds the fixed parts and shows page 0. Each fillPage rebuilds the rows of m_nPage from the
 * database, taking every tip's state from getTipsState. rowClick fills the panel from the tip's
 * Name and Content and writes the read state back with setTipsViewCheck.
 */
package com.cynerex.steinsgate.interfaceclass;


import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Tips dictionary (tag 0x2600, phase 20). The tips of GameDatabase in pages of 9 names with the
 * chosen tip's text in a panel. The tips' "Check" column is 0 while locked, 1 once the script's
 * setDic has released the tip (shown with a NEW mark) and 2 once the tip has been read here. The
 * close button sends 9730 to the engine, which removes the view.
 */
public class TipsView extends PagedView {

	public static final int BTN_CLOSE		=	9730;
	public static final int BTN_PREV		=	9731;
	public static final int BTN_NEXT		=	9732;
	public static final int LBL_PAGE		=	9733;
	public static final int LBL_NAME		=	9734;
	public static final int LBL_CONTENT		=	9735;
	// rows are ROW_TOP + slot, their labels LABEL_TOP + slot and NEW marks MARK_TOP + slot
	public static final int ROW_TOP			=	9744;
	public static final int LABEL_TOP		=	9760;
	public static final int MARK_TOP		=	9776;

	public static final int TIPS_LOCKED		=	0;
	public static final int TIPS_NEW		=	1;
	public static final int TIPS_READ		=	2;

	/**
	 * Nine rows 40 apart from y 66: the last row's top is 66 + 8 * 40 = 386 and its bottom is 422,
	 * level with the panel's bottom (66 + 356).
	 */
	public static final int ROW_PER_PAGE	=	9;
	public static final int ROW_X			=	20;
	public static final int ROW_Y			=	66;
	public static final int ROW_W			=	340;
	public static final int ROW_H			=	36;
	public static final int ROW_VS			=	40;

	public static final int PANEL_X			=	372;
	public static final int PANEL_Y			=	66;
	public static final int PANEL_W			=	408;
	public static final int PANEL_H			=	356;
	public static final float CONTENT_FONT	=	18.0f;

	public int m_nTipsCount;

	public TipsView()
	{
		super(BTN_CLOSE, BTN_PREV, BTN_NEXT, LBL_PAGE, ROW_PER_PAGE);
	}

	@Override
	int getItemCount()
	{
		return m_nTipsCount;
	}

	public void initTipsView(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x2600);
		m_nPage = 0;
		m_nTipsCount = m_pEngine.m_database.getTipsCount();
		initLayout();
		showPage(0);
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgtips"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		KDImageView ivPanel = new KDImageView();
		ivPanel.initWithImage(KDImage.createImageWithFile("tipspanel"));
		ivPanel.setFrame(KDDirector.lp2px(PANEL_X), KDDirector.lp2px(PANEL_Y), KDDirector.lp2px(PANEL_W), KDDirector.lp2px(PANEL_H));
		ivPanel.setTag(101);
		addSubview(ivPanel);

		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "TIPS 辞典", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));
		addSubview(ScreenParts.createLabel(PANEL_X + 16, PANEL_Y + 8, PANEL_W - 32, 34, "", 22.0f, KDTextLabel.TextAlignment.LEFT, LBL_NAME));
		KDTextLabel lblContent = ScreenParts.createLabel(PANEL_X + 16, PANEL_Y + 50, PANEL_W - 32, PANEL_H - 60, "", CONTENT_FONT, KDTextLabel.TextAlignment.LEFT, LBL_CONTENT);
		// Line breaking is on, and rowClick also wraps the content to the panel width before
		// setting it.
		lblContent.setLineBreak(true);
		addSubview(lblContent);
		addSubview(ScreenParts.createLabel(120, 440, 140, 33, "", 20.0f, KDTextLabel.TextAlignment.CENTER, LBL_PAGE));

		addSubview(ScreenParts.createButton(this, 20, 440, 100, 33, "extprev", "extprev_x", BTN_PREV));
		addSubview(ScreenParts.createButton(this, 260, 440, 100, 33, "extnext", "extnext_x", BTN_NEXT));
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	@Override
	void fillPage()
	{
		for (int i = 0; i < ROW_PER_PAGE; i++) {
			// The previous page's rows, labels and marks are removed by tag first, so nothing is
			// left over when the new page has fewer rows.
			removeChild(ROW_TOP + i, true);
			removeChild(LABEL_TOP + i, true);
			removeChild(MARK_TOP + i, true);
		}

		for (int i = 0; i < ROW_PER_PAGE; i++) {
			// Page 1, slot 2 is tip 11; with 20 tips, page 2 stops after slots 0 and 1.
			int nIndex = m_nPage * ROW_PER_PAGE + i;
			if (nIndex >= m_nTipsCount)
				break;
			int y = ROW_Y + i * ROW_VS;
			int nState = getTipsState(nIndex);

			KDButton button = new KDButton();
			button.setFrame(KDDirector.lp2px(ROW_X), KDDirector.lp2px(y), KDDirector.lp2px(ROW_W), KDDirector.lp2px(ROW_H));
			button.setColor(kdColor3B.ccTRANSPARENT);
			button.setTag(ROW_TOP + i);
			// An open tip gets a clickable row with its name; a locked one gets only a disabled
			// lock row with no label.
			if (nState != TIPS_LOCKED) {
				button.setImage(KDImage.createImageWithFile("extrow"), KDButton.CotrolState.Normal);
				button.setImage(KDImage.createImageWithFile("extrow_x"), KDButton.CotrolState.Selected);
				button.addTarget(this, "rowClick");
				addSubview(button);
				addSubview(ScreenParts.createLabel(ROW_X + 10, y, ROW_W - 70, ROW_H,
						nvl(ScreenParts.str(m_pEngine.m_database.getTipsData(nIndex, "Name"))),
						18.0f, KDTextLabel.TextAlignment.LEFT, LABEL_TOP + i));
				// Only the NEW state gets the mark; any other open value looks like a read tip.
				if (nState == TIPS_NEW) {
					KDImageView ivNew = new KDImageView();
					ivNew.initWithImage(KDImage.createImageWithFile("extnew"));
					ivNew.setFrame(KDDirector.lp2px(ROW_X + ROW_W - 52), KDDirector.lp2px(y + 8), KDDirector.lp2px(44), KDDirector.lp2px(20));
					ivNew.setTag(MARK_TOP + i);
					addSubview(ivNew);
				}
			} else {
				button.setImage(KDImage.createImageWithFile("extlock"), KDButton.CotrolState.Normal);
				button.setEnabled(false);
				addSubview(button);
			}
		}
	}

	int getTipsState(int nIndex)
	{
		// A missing or non-numeric Check counts as locked; any other number is returned as it is,
		// so 3 counts as open.
		String check = ScreenParts.str(m_pEngine.m_database.getTipsData(nIndex, "Check"));
		if (check == null)
			return TIPS_LOCKED;
		try {
			return Integer.parseInt(check.trim());
		} catch (NumberFormatException e) {
			return TIPS_LOCKED;
		}
	}

	/**
	 * Shows the tip's text and marks it read.
	 */
	public void rowClick(Object sender)
	{
		if (m_pEngine.m_bAnimating)
			return;
		// The slot comes back from the row's tag and becomes an index on the current page.
		int nSlot = ((KDView) sender).getTag() - ROW_TOP;
		int nIndex = m_nPage * ROW_PER_PAGE + nSlot;
		// A slot outside the tips, or a locked tip, shows nothing.
		if (nIndex < 0 || nIndex >= m_nTipsCount || getTipsState(nIndex) == TIPS_LOCKED)
			return;

		KDTextLabel lblName = (KDTextLabel) getChild(LBL_NAME);
		if (lblName != null)
			lblName.setString(nvl(ScreenParts.str(m_pEngine.m_database.getTipsData(nIndex, "Name"))));
		KDTextLabel lblContent = (KDTextLabel) getChild(LBL_CONTENT);
		if (lblContent != null)
			lblContent.setString(ScreenParts.wrapText(nvl(ScreenParts.str(m_pEngine.m_database.getTipsData(nIndex, "Content"))),
					CONTENT_FONT, PANEL_W - 32));

		// Only a NEW tip is written back, and its mark is removed from this page at once, without
		// rebuilding the rows.
		if (getTipsState(nIndex) == TIPS_NEW) {
			m_pEngine.m_database.setTipsViewCheck(nIndex, TIPS_READ);
			removeChild(MARK_TOP + nSlot, true);
		}
	}

	static String nvl(String value)
	{
		// Labels get an empty string instead of null.
		return value == null ? "" : value;
	}
}
