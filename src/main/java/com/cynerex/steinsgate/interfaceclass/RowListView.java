/*
 * Lays out one page of a paged list as up to sixteen rows in two columns of eight, and asks the
 * subclass through isReleased and getTitle what each entry shows. PagedView calls fillPage for
 * each page with m_nPage already set. Every call first removes all row and label tags of the
 * previous page, then builds rows until getItemCount runs out. Tapped rows reach the subclass's
 * rowClick, which maps the button back to its entry with rowIndex.
 */
package com.cynerex.steinsgate.interfaceclass;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * A paged list in two columns of rows (the music and movie rooms): an entry the game has opened
 * is a button with its number and title that calls rowClick, a locked one shows the locked row.
 * Rows are tagged rowTop + slot, their labels labelTop + slot.
 */
public abstract class RowListView extends PagedView {

	public static final int ROW_COLS		=	2;
	public static final int ROW_LINES		=	8;
	public static final int ROW_PER_PAGE	=	ROW_COLS * ROW_LINES;
	public static final int ROW_X			=	40;
	public static final int ROW_Y			=	70;
	public static final int ROW_W			=	340;
	public static final int ROW_H			=	40;
	public static final int ROW_HS			=	380;
	public static final int ROW_VS			=	45;

	private final int m_nRowTop;
	private final int m_nLabelTop;

	RowListView(int nBtnClose, int nBtnPrev, int nBtnNext, int nLblPage, int nRowTop, int nLabelTop)
	{
		// Each page holds ROW_PER_PAGE (16) entries, and the parent pages by that count.
		super(nBtnClose, nBtnPrev, nBtnNext, nLblPage, ROW_PER_PAGE);
		m_nRowTop = nRowTop;
		m_nLabelTop = nLabelTop;
	}

	abstract boolean isReleased(int nIndex);

	abstract String getTitle(int nIndex);

	public abstract void rowClick(Object sender);

	@Override
	void fillPage()
	{
		for (int i = 0; i < ROW_PER_PAGE; i++) {
			// All 16 slots are cleared even when the new page has fewer rows, so rows from a
			// fuller page never stay behind.
			removeChild(m_nRowTop + i, true);
			removeChild(m_nLabelTop + i, true);
		}

		for (int i = 0; i < ROW_PER_PAGE; i++) {
			int nIndex = m_nPage * ROW_PER_PAGE + i;
			if (nIndex >= getItemCount())
				break;
			// Slots 0 to 7 fill the left column top to bottom and slots 8 to 15 the right; slot 9
			// sits at x 420, y 115.
			int x = ROW_X + (i / ROW_LINES) * ROW_HS;
			int y = ROW_Y + (i % ROW_LINES) * ROW_VS;

			KDButton button = new KDButton();
			button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(ROW_W), KDDirector.lp2px(ROW_H));
			button.setColor(kdColor3B.ccTRANSPARENT);
			button.setTag(m_nRowTop + i);
			// Locked rows get no label and no target, so only open rows can reach rowClick.
			if (isReleased(nIndex)) {
				button.setImage(KDImage.createImageWithFile("extrow"), KDButton.CotrolState.Normal);
				button.setImage(KDImage.createImageWithFile("extrow_x"), KDButton.CotrolState.Selected);
				button.addTarget(this, "rowClick");
				addSubview(button);
				addSubview(ScreenParts.createLabel(x + 12, y, ROW_W - 24, ROW_H,
						String.format("%02d  %s", nIndex + 1, getTitle(nIndex)),
						20.0f, KDTextLabel.TextAlignment.LEFT, m_nLabelTop + i));
			} else {
				button.setImage(KDImage.createImageWithFile("extlock"), KDButton.CotrolState.Normal);
				button.setEnabled(false);
				addSubview(button);
			}
		}
	}

	/** The entry of a tapped row, or -1 when the row holds no open entry. */
	int rowIndex(Object sender)
	{
		// Subtracting m_nRowTop from the tag gives the slot back; on page 1, slot 3 is entry 19.
		int nIndex = m_nPage * ROW_PER_PAGE + (((KDView) sender).getTag() - m_nRowTop);
		return (nIndex < 0 || nIndex >= getItemCount() || !isReleased(nIndex)) ? -1 : nIndex;
	}
}
