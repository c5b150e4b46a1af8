/*
 * Shows the database's EV entries as a 4 x 3 grid on each page, with a release percentage and
 * paging buttons; fillPage rebuilds the thumbnail buttons for the current page and tags each one
 * by its slot. Tapping a released thumbnail builds an AlbumShow for that entry and inserts it
 * almost fully transparent. It then fades the view in over half a second, between the display's
 * effect callbacks, and switches the engine to phase 19.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Bitmap;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.instant.KDCallFuncN;
import org.kd.actions.interval.KDFadeTo;
import org.kd.actions.interval.KDSequence;
import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * CG album (tag 0x1500, phase 14). The EV list of GameDatabase is shown in pages of 12 thumbnails;
 * a CG whose "Check" is "1" (set by the script's setEVFlag) opens AlbumShow, a locked one shows
 * the locked tile. The close button sends 5378 to the engine, which removes the view.
 */
public class AlbumPage extends PagedView {

	public static final int BTN_CLOSE		=	5378;
	public static final int BTN_PREV		=	5379;
	public static final int BTN_NEXT		=	5380;
	public static final int LBL_PAGE		=	5381;
	public static final int LBL_PERCENT		=	5382;
	// thumbnail buttons are THUMB_TOP + slot (0..11)
	public static final int THUMB_TOP		=	5392;

	public static final int THUMB_COLS		=	4;
	public static final int THUMB_ROWS		=	3;
	public static final int THUMB_PER_PAGE	=	THUMB_COLS * THUMB_ROWS;
	public static final int THUMB_X			=	40;
	public static final int THUMB_Y			=	70;
	public static final int THUMB_W			=	160;
	public static final int THUMB_H			=	90;
	/**
	 * The spacing leaves 25 between thumbnails, 185 - 160 across and 115 - 90 down, and the fourth
	 * column ends at 40 + 3 * 185 + 160 = 755.
	 */
	public static final int THUMB_HS		=	185;
	public static final int THUMB_VS		=	115;

	/**
	 * Taken from the database at init; a null list counts as 0 and no thumbnails are shown.
	 */
	public int m_nEvCount;

	public AlbumPage()
	{
		super(BTN_CLOSE, BTN_PREV, BTN_NEXT, LBL_PAGE, THUMB_PER_PAGE);
	}

	@Override
	int getItemCount()
	{
		return m_nEvCount;
	}

	public void initAlbumPage(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x1500);
		m_nPage = 0;
		m_nEvCount = (m_pEngine.m_database.evData != null) ? m_pEngine.m_database.evData.size() : 0;
		initLayout();
		showPage(0);
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgalbum"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		addSubview(ScreenParts.createLabel(40, 20, 300, 36, "CG 相册", 26.0f, KDTextLabel.TextAlignment.LEFT, 0));
		// The percentage is read once, when the page is built, and shown with one decimal, so 37.5
		// shows as "37.5%".
		addSubview(ScreenParts.createLabel(460, 20, 300, 36,
				String.format("%.1f%%", m_pEngine.m_database.getEVReleasePercent()),
				22.0f, KDTextLabel.TextAlignment.RIGHT, LBL_PERCENT));
		addSubview(ScreenParts.createLabel(260, 440, 120, 33, "", 20.0f, KDTextLabel.TextAlignment.CENTER, LBL_PAGE));

		addSubview(ScreenParts.createButton(this, 40, 440, 100, 33, "extprev", "extprev_x", BTN_PREV));
		addSubview(ScreenParts.createButton(this, 500, 440, 100, 33, "extnext", "extnext_x", BTN_NEXT));
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	/**
	 * Rebuilds the thumbnails of one page; released CGs get a thumbnail scaled from the CG itself.
	 */
	@Override
	void fillPage()
	{
		for (int i = 0; i < THUMB_PER_PAGE; i++) {
			// Every slot is cleared, so a short last page shows none of the thumbnails from the
			// page before.
			removeChild(THUMB_TOP + i, true);
		}

		for (int i = 0; i < THUMB_PER_PAGE; i++) {
			int nIndex = m_nPage * THUMB_PER_PAGE + i;
			if (nIndex >= m_nEvCount)
				break;
			int x = THUMB_X + (i % THUMB_COLS) * THUMB_HS;
			// Slot 6 falls in column 6 % 4 = 2 and row 6 / 4 = 1, which puts it at (410, 185).
			int y = THUMB_Y + (i / THUMB_COLS) * THUMB_VS;

			KDButton button = new KDButton();
			button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(THUMB_W), KDDirector.lp2px(THUMB_H));
			button.setColor(kdColor3B.ccTRANSPARENT);
			if (isReleased(nIndex)) {
				button.setImage(createThumbnail(nIndex), KDButton.CotrolState.Normal);
				button.addTarget(this, "thumbClick");
			} else {
				button.setImage(KDImage.createImageWithFile("albumlock"), KDButton.CotrolState.Normal);
				// A locked tile is disabled and given no target, so a tap on it never reaches
				// thumbClick.
				button.setEnabled(false);
			}
			button.setTag(THUMB_TOP + i);
			addSubview(button);
		}
	}

	boolean isReleased(int nIndex)
	{
		return "1".equals(ScreenParts.str(m_pEngine.m_database.getEvData(nIndex, "Check")));
	}

	KDImage createThumbnail(int nIndex)
	{
		String evName = ScreenParts.str(m_pEngine.m_database.getEvData(nIndex, "EVName"));
		KDImage imgCG = null;
		if (evName != null && evName.length() != 0)
			imgCG = KDImage.createImageWithFile(evName);
		if (imgCG == null || imgCG.getBitmap() == null) {
			// the picture is not installed: a plain tile stands for it
			return KDImage.createImageWithFile("albumthumb");
		}
		// Scaled to the thumbnail's pixel size; the full-size KDImage is released once the scaled
		// bitmap exists.
		Bitmap bmThumb = Bitmap.createScaledBitmap(imgCG.getBitmap(), KDDirector.lp2px(THUMB_W), KDDirector.lp2px(THUMB_H), true);
		KDImage.release(imgCG);
		return KDImage.createImageWithBitmap(bmThumb);
	}

	public void thumbClick(Object sender)
	{
		// Ignored while the engine is animating, so a second tap during the fade cannot open
		// another view.
		if (m_pEngine.m_bAnimating)
			return;
		// The slot comes back from the tag: tag 5395 on page 2 gives 2 * 12 + 3 = 27.
		int nIndex = m_nPage * THUMB_PER_PAGE + (((KDView) sender).getTag() - THUMB_TOP);
		// Rejects an index outside the list and reads the release flag again at the moment of the
		// tap.
		if (nIndex < 0 || nIndex >= m_nEvCount || !isReleased(nIndex))
			return;

		AlbumShow vwShow = new AlbumShow();
		vwShow.initAlbumShow(m_pEngine, ScreenParts.str(m_pEngine.m_database.getEvData(nIndex, "EVName")));
		m_pEngine.m_pDisplay.insertView(vwShow);
		// Starting at opacity 1 lets the fade to 255 bring the view in from almost nothing.
		vwShow.setOpacity(1);

		KDFadeTo fade = KDFadeTo.action(0.5f, 255);
		KDSequence action = KDSequence.actions(KDCallFunc.action(m_pEngine.m_pDisplay, "effectWillStart"), fade, KDCallFuncN.action(m_pEngine.m_pDisplay, "effectDidStop"));
		vwShow.runAction(action);
		m_pEngine.setGamePhase(19);
	}
}
