/*
 * Shows the save slots six at a time in a two-column grid, with paging and a close button, and
 * turns slot taps into confirmations for the engine. initSaveLoadView picks the tag and the event
 * base from the type, builds the fixed layout, then draws page 0. showPage and refreshSaveView
 * rebuild slot buttons through createSlot, which reads each slot's data from the engine's
 * database. getSlotForIndex maps list positions to slots; for quick loads it reverses the order
 * and leaves positions beyond the saved count empty.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import com.zalrinia.steinsgate.baidu.R;
import com.cynerex.steinsgate.gameclass.GameDatabase;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.util.Hashtable;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Save and load screen. Type 0 saves (tag 0xC00, phase 6), type 1 loads the save slots and type 2
 * loads the quick saves, newest first (both tag 0xB00, phases 5 and 23). A slot shows the
 * thumbnail, chapter, date and play time kept in its save data. Slot buttons carry the engine
 * events (3076 + slot to save, 2820 + slot to load); the view's tag + 2 closes it and + 1 / + 3
 * turn the page here. Saving and loading ask first through a CheckView; an empty slot cannot be
 * loaded.
 */
public class SaveLoadView extends ModalView {

	public static final int TYPE_SAVE			=	0;
	public static final int TYPE_LOAD			=	1;
	public static final int TYPE_QUICK_LOAD		=	2;

	public static final int SAVE_SLOT_COUNT		=	48;
	public static final int SLOTS_PER_PAGE		=	6;

	public static final int SLOT_X				=	25;
	public static final int SLOT_Y				=	60;
	public static final int SLOT_W				=	365;
	public static final int SLOT_H				=	115;
	public static final int SLOT_HS				=	385;
	public static final int SLOT_VS				=	122;
	public static final int ICON_W				=	145;
	public static final int ICON_H				=	90;

	public GameEngine m_pEngine;
	public int m_nType;
	public int m_nPage;
	public int m_nViewTag;
	public int m_nSlotEventTop;
	public KDTextLabel m_lbPage;

	public void initSaveLoadView(GameEngine pEngine, int type)
	{
		setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		setColor(kdColor3B.ccc3(14, 34, 40));
		m_pEngine = pEngine;
		m_nType = type;
		m_nPage = 0;
		// The view tag and the slot event base go together: saving uses 0xC00 and 3076, both load
		// types use 0xB00 and 2820, so slot 5 sends 3081 when saving.
		if (type == TYPE_SAVE)
		{
			m_nViewTag = 0xC00;
			m_nSlotEventTop = 3076;
		}
		else
		{
			m_nViewTag = 0xB00;
			m_nSlotEventTop = 2820;
		}
		this.setTag(m_nViewTag);
		// initLayout must run before showPage, because showPage writes to m_lbPage.
		initLayout();
		showPage(0);
		setIsTouchEnabled(true);
	}

	void initLayout()
	{
		KDTextLabel lbTitle = new KDTextLabel();
		lbTitle.setFrame(KDDirector.lp2px(SLOT_X), KDDirector.lp2px(12), KDDirector.lp2px(400), KDDirector.lp2px(40));
		lbTitle.setFont("DroidSans", 28.0f);
		lbTitle.setTextColor(kdColor3B.ccWHITE);
		lbTitle.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		if (m_nType == TYPE_SAVE)
			lbTitle.setString("保存");
		else if (m_nType == TYPE_LOAD)
			lbTitle.setString("读取");
		else
			lbTitle.setString("快速读取");
		addSubview(lbTitle);

		// Previous is tag + 1, next is + 3 and close is + 2, the same offsets btnClick and
		// kdKeyDown test.
		ScreenParts.addButton(this, "btnClick", "sl_prev", m_nViewTag + 1, 25, 430, 110, 40);
		ScreenParts.addButton(this, "btnClick", "sl_next", m_nViewTag + 3, 265, 430, 110, 40);
		ScreenParts.addButton(this, "btnClick", "scr_close", m_nViewTag + 2, 640, 428, 140, 44);

		m_lbPage = new KDTextLabel();
		m_lbPage.setFrame(KDDirector.lp2px(135), KDDirector.lp2px(430), KDDirector.lp2px(130), KDDirector.lp2px(40));
		m_lbPage.setFont("DroidSans", 20.0f);
		m_lbPage.setTextColor(kdColor3B.ccWHITE);
		m_lbPage.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		addSubview(m_lbPage);
	}

	private int getPageCount()
	{
		// Rounds up, so 48 slots at 6 a page give 8 pages.
		return (SAVE_SLOT_COUNT + SLOTS_PER_PAGE - 1) / SLOTS_PER_PAGE;
	}

	/**
	 * Save slot shown at list position nIndex, or -1 for none. The quick saves are listed newest
	 * first: they are written in rising order, so the newest is the one below the counter.
	 */
	private int getSlotForIndex(int nIndex)
	{
		if (m_nType != TYPE_QUICK_LOAD)
		{
			return nIndex;
		}
		// The count of quick saves written is capped by the number of quick slots; with 3 written,
		// positions 0, 1 and 2 show slots 2, 1 and 0, and position 3 shows none.
		int nCount = Math.min(m_pEngine.m_database.currentQSaveSlot, GameDatabase.QUICK_SAVE_SLOT_COUNT);
		if (nIndex >= nCount)
		{
			return -1;
		}
		return nCount - 1 - nIndex;
	}

	private int getIndexForSlot(int nSlot)
	{
		// Searches the list positions rather than inverting the mapping, so the result follows
		// getSlotForIndex for both orders.
		for (int i = 0; i < SAVE_SLOT_COUNT; i++)
		{
			if (getSlotForIndex(i) == nSlot)
			{
				return i;
			}
		}
		return -1;
	}

	public void showPage(int nPage)
	{
		int nPageCount = getPageCount();
		// Paging wraps: before the first page goes to the last, and past the last goes to the
		// first.
		if (nPage < 0)
			nPage = nPageCount - 1;
		if (nPage >= nPageCount)
			nPage = 0;

		// the old page's slots go first
		for (int i = 0; i < SLOTS_PER_PAGE; i++)
		{
			// Empty places carry position tags, not slot event tags, so both ranges must be
			// cleared.
			removeChild(getChild(slotPositionTag(i)), true);
		}
		// Every possible slot tag is tried, so the old page is cleared in both list orders.
		for (int i = 0; i < SAVE_SLOT_COUNT; i++)
		{
			KDView vwSlot = (KDView) getChild(m_nSlotEventTop + i);
			if (vwSlot != null)
			{
				removeChild(vwSlot, true);
			}
		}

		m_nPage = nPage;
		for (int i = 0; i < SLOTS_PER_PAGE; i++)
		{
			createSlot(m_nPage * SLOTS_PER_PAGE + i);
		}
		m_lbPage.setString(String.format("%d / %d", m_nPage + 1, nPageCount));
	}

	/**
	 * Tag of an empty place on the page (a quick-load list shorter than the page); kept out of the
	 * slot event range.
	 */
	private int slotPositionTag(int nPosition)
	{
		// With 0xB00 the empty places are 0xB80 to 0xB85, outside the load events 2820 to 2867 and
		// the page and close tags.
		return m_nViewTag + 0x80 + nPosition;
	}

	/**
	 * Builds the slot shown at list position nIndex from its save data.
	 */
	private void createSlot(int nIndex)
	{
		int nPosition = nIndex % SLOTS_PER_PAGE;
		// Even positions go left and odd positions right, three rows down; position 3 is at x 410,
		// y 182.
		int x = SLOT_X + (nPosition % 2) * SLOT_HS;
		int y = SLOT_Y + (nPosition / 2) * SLOT_VS;
		int nSlot = getSlotForIndex(nIndex);
		boolean bQuick = (m_nType == TYPE_QUICK_LOAD);

		Hashtable<String, Object> gameData = null;
		if (nSlot >= 0)
		{
			gameData = m_pEngine.m_database.getGameData(nSlot, bQuick);
		}

		KDButton button = new KDButton();
		button.setImage(KDImage.createImageWithFile("sl_slot"), KDButton.CotrolState.Normal);
		button.setImage(KDImage.createImageWithFile("sl_slot_x"), KDButton.CotrolState.Selected);
		button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(SLOT_W), KDDirector.lp2px(SLOT_H));
		button.addTarget(this, "btnClick");
		// A real slot is tagged with its event number so that btnClick can forward it; an empty
		// place gets a position tag outside that range.
		button.setTag(nSlot >= 0 ? m_nSlotEventTop + nSlot : slotPositionTag(nPosition));
		// only a slot with data can be loaded; any slot can be saved to
		button.setEnabled(gameData != null || (m_nType == TYPE_SAVE && nSlot >= 0));
		// The save data travels on the button, so btnClick can tell a filled slot from an empty
		// one without reading the database again.
		button.setUserData(gameData);

		KDTextLabel lbNumber = createLabel(165, 8, 190, 24, 18.0f, kdColor3B.ccc3(255, 220, 120));
		if (nSlot >= 0)
			lbNumber.setString(String.format(bQuick ? "QUICK %02d" : "No.%02d", bQuick ? nIndex + 1 : nSlot + 1));
		button.addSubview(lbNumber);

		KDImage icon = null;
		if (gameData != null)
		{
			Object iconData = m_pEngine.m_database.getGameDataValue(gameData, "Icon");
			// The stored icon is used only when it is a non-empty byte array that decodes;
			// otherwise the no-image picture stands in.
			if (iconData instanceof byte[] && ((byte[]) iconData).length > 0)
			{
				Bitmap bmIcon = BitmapFactory.decodeByteArray((byte[]) iconData, 0, ((byte[]) iconData).length);
				if (bmIcon != null)
				{
					icon = KDImage.createImageWithBitmap(bmIcon);
				}
			}
		}
		if (icon == null)
		{
			icon = KDImage.createImageWithFile("sl_noimage");
		}
		KDImageView ivIcon = new KDImageView();
		ivIcon.initWithImage(icon);
		ivIcon.setFrame(KDDirector.lp2px(10), KDDirector.lp2px((SLOT_H - ICON_H) / 2), KDDirector.lp2px(ICON_W), KDDirector.lp2px(ICON_H));
		button.addSubview(ivIcon);

		if (gameData != null)
		{
			KDTextLabel lbTitle = createLabel(165, 34, 190, 24, 18.0f, kdColor3B.ccWHITE);
			lbTitle.setString(getChapterTitle(gameData));
			button.addSubview(lbTitle);

			KDTextLabel lbDate = createLabel(165, 60, 190, 22, 16.0f, kdColor3B.ccc3(200, 200, 200));
			lbDate.setString(GlobalMacro.toStringAny(m_pEngine.m_database.getGameDataValue(gameData, "SaveTime")));
			button.addSubview(lbDate);

			KDTextLabel lbPlayTime = createLabel(165, 84, 190, 22, 16.0f, kdColor3B.ccc3(200, 200, 200));
			// PlayTime is trimmed of surrounding whitespace, while the save time is shown as
			// stored.
			lbPlayTime.setString(GlobalMacro.toStringAny(m_pEngine.m_database.getGameDataValue(gameData, "PlayTime")).trim());
			button.addSubview(lbPlayTime);
		}
		else
		{
			KDTextLabel lbEmpty = createLabel(165, 46, 190, 24, 18.0f, kdColor3B.ccc3(160, 160, 160));
			lbEmpty.setString("NO DATA");
			button.addSubview(lbEmpty);
		}

		addSubview(button);
	}

	private KDTextLabel createLabel(int x, int y, int w, int h, float fSize, kdColor3B color)
	{
		KDTextLabel label = new KDTextLabel();
		label.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		label.setFont("DroidSans", fSize);
		label.setTextColor(color);
		label.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		return label;
	}

	/**
	 * Chapter title of a save; a save outside the chapters, or one whose scenario name cannot be
	 * read as a chapter, has none.
	 */
	private String getChapterTitle(Hashtable<String, Object> gameData)
	{
		// Any runtime error while reading the title leaves the line blank instead of stopping the
		// page build.
		try
		{
			Object title = m_pEngine.m_database.getGameDataValue(gameData, "Title");
			return title == null ? "" : GlobalMacro.toStringAny(title);
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	/**
	 * Shows the saved state of nSlot again after the engine has saved into it.
	 */
	public void refreshSaveView(int nSlot)
	{
		// Nothing is redrawn when the slot is not on the shown page; the next showPage reads it
		// fresh.
		int nIndex = getIndexForSlot(nSlot);
		if (nIndex < 0 || nIndex / SLOTS_PER_PAGE != m_nPage)
		{
			return;
		}
		// The old button is removed first, so the slot's tag is never held twice.
		KDView vwSlot = (KDView) getChild(m_nSlotEventTop + nSlot);
		if (vwSlot != null)
		{
			removeChild(vwSlot, true);
		}
		createSlot(nIndex);
	}

	public void btnClick(Object sender)
	{
		// Taps are ignored after cleanup and while the engine animates.
		if (m_pEngine == null || m_pEngine.m_bAnimating)
		{
			return;
		}
		KDView button = (KDView) sender;
		int nTag = button.getTag();
		if (nTag == m_nViewTag + 1)
		{
			showPage(m_nPage - 1);
		}
		else if (nTag == m_nViewTag + 3)
		{
			showPage(m_nPage + 1);
		}
		else if (nTag == m_nViewTag + 2)
		{
			// Close goes to the engine as tag + 2, the same event the back key sends.
			m_pEngine.eventProcess(nTag);
		}
		else if (nTag >= m_nSlotEventTop && nTag < m_nSlotEventTop + SAVE_SLOT_COUNT)
		{
			// Whether the slot has data comes from the user data that createSlot set.
			boolean bHasData = button.getUserData() != null;
			if (m_nType == TYPE_SAVE)
			{
				// Saving over a filled slot asks with the resave message, and the slot event goes
				// to the CheckView with the question.
				int nMessage = bHasData ? R.string.msg_resave : R.string.msg_save;
				CheckView.showCheckView(m_pEngine, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, nMessage), nTag);
			}
			else if (bHasData)
			{
				// Loading an empty slot asks nothing, in line with its disabled button.
				CheckView.showCheckView(m_pEngine, kdMacros.KD_READ_RES_STRING(KDDirector.theApp, R.string.msg_load), nTag);
			}
		}
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back closes through the same event as the close button.
			m_pEngine.eventProcess(m_nViewTag + 2);
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		// Clearing the engine reference makes late taps return early in btnClick.
		m_pEngine = null;
		removeAllChildren(true);
	}
}
