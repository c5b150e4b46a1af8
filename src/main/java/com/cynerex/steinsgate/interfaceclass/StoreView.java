/*
 * Lays out up to twelve product cells in two columns of six over a background, then fills each
 * cell's icon, title and status from the engine's m_arrProductData with resetProductCell. A tap on
 * a cell records its index in the engine and opens a message view whose type follows the product's
 * state. The close button and the back key send the close event to the engine. Taps are ignored
 * while the engine animates or while a message view tagged 0x3400 is on the display.
 * resetProductCell can be called again at any time, since it finds its views by tag.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.appstoreclass.ProductData;
import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * In-engine store (tag 0x3300, phase 1004): one cell for each voice-pack product in the engine's
 * m_arrProductData. A tap chooses the product (m_nProductID) and opens the message that asks to
 * buy it (events 70/71), to download it (72/73) or to delete it (82/83); the engine's phase 1004
 * answers those events. Products not bought show the lock icon; a product's pack is the voice pack
 * of its number (product 0: pack 1, as the engine's download takes it). The close button sends 50.
 */
public class StoreView extends KDView {

	public static final int BTN_CLOSE		=	50;
	public static final int LBL_TITLE		=	13057;
	// cells are CELL_TOP + product, their icons ICON_TOP + product, titles TITLE_TOP + product and
	// status lines INFO_TOP + product
	public static final int CELL_TOP		=	13072;
	public static final int ICON_TOP		=	13088;
	public static final int TITLE_TOP		=	13104;
	public static final int INFO_TOP		=	13120;

	// message view types opened by a cell
	public static final int MSG_BUY			=	5;
	public static final int MSG_DOWNLOAD	=	6;
	public static final int MSG_DELETE		=	81;

	public static final int CELL_COLS		=	2;
	public static final int CELL_LINES		=	6;
	public static final int CELL_X			=	30;
	public static final int CELL_Y			=	66;
	public static final int CELL_W			=	360;
	public static final int CELL_H			=	52;
	public static final int CELL_HS			=	380;
	public static final int CELL_VS			=	60;

	public GameEngine m_pEngine;
	public int m_nProductCount;

	public void initStoreView(GameEngine pEngine)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(0x3300);
		// Only the first twelve products get cells, so any products beyond that are not shown.
		m_nProductCount = Math.min(m_pEngine.m_arrProductData.length, CELL_COLS * CELL_LINES);
		initLayout();
		resetProductCell();
	}

	void initLayout()
	{
		KDImageView ivBackGround = new KDImageView();
		ivBackGround.initWithImage(KDImage.createImageWithFile("bgstore"));
		ivBackGround.setTag(100);
		addSubview(ivBackGround);

		addSubview(ScreenParts.createLabel(40, 20, 400, 36, "语音商店", 26.0f, KDTextLabel.TextAlignment.LEFT, LBL_TITLE));

		for (int i = 0; i < m_nProductCount; i++) {
			// Products 0 to 5 fill the left column and products 6 to 11 the right; product 7 sits
			// at x 410, y 126.
			int x = CELL_X + (i / CELL_LINES) * CELL_HS;
			int y = CELL_Y + (i % CELL_LINES) * CELL_VS;

			KDButton button = new KDButton();
			button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(CELL_W), KDDirector.lp2px(CELL_H));
			button.setColor(kdColor3B.ccTRANSPARENT);
			button.setImage(KDImage.createImageWithFile("storecell"), KDButton.CotrolState.Normal);
			button.setImage(KDImage.createImageWithFile("storecell_x"), KDButton.CotrolState.Selected);
			button.addTarget(this, "cellClick");
			button.setTag(CELL_TOP + i);
			addSubview(button);

			KDImageView ivIcon = new KDImageView();
			ivIcon.setFrame(KDDirector.lp2px(x + 8), KDDirector.lp2px(y + 10), KDDirector.lp2px(32), KDDirector.lp2px(32));
			ivIcon.setTag(ICON_TOP + i);
			addSubview(ivIcon);

			// Title and status labels start empty, and resetProductCell fills them.
			addSubview(ScreenParts.createLabel(x + 48, y + 2, CELL_W - 56, 26, "", 18.0f, KDTextLabel.TextAlignment.LEFT, TITLE_TOP + i));
			addSubview(ScreenParts.createLabel(x + 48, y + 27, CELL_W - 56, 22, "", 15.0f, KDTextLabel.TextAlignment.LEFT, INFO_TOP + i));
		}

		// The close button's tag is its event number, which btnClick passes on unchanged.
		addSubview(ScreenParts.createButton(this, 642, 440, 158, 33, "extclose", "extclose_x", BTN_CLOSE));
	}

	/**
	 * Shows each product's present state again (after a purchase, download or deletion).
	 */
	public void resetProductCell()
	{
		for (int i = 0; i < m_nProductCount; i++) {
			ProductData pData = m_pEngine.m_arrProductData[i];
			String iconName;
			String title = "";
			String info;
			// A missing product shows the lock icon with a dash and no title.
			if (pData == null) {
				iconName = "exticonlock";
				info = "-";
			} else {
				title = pData.titleStr == null ? "" : pData.titleStr;
				String size = pData.fileSize == null ? "" : pData.fileSize;
				// A buy status other than 2 counts as not bought: the cell shows the price, or a
				// fixed text when no price is known, followed by the size.
				if (pData.m_nBuyStatus != 2) {
					iconName = "exticonlock";
					info = (pData.m_strPrice != null ? "价格 " + pData.m_strPrice : "免费") + "   " + size;
				} else if (!isPackInstalled(i)) {
					iconName = "exticondl";
					info = "可下载   " + size;
				} else {
					iconName = "exticonok";
					info = "已安装";
				}
			}

			// Views are looked up by tag and skipped when absent.
			KDImageView ivIcon = (KDImageView) getChild(ICON_TOP + i);
			if (ivIcon != null)
				ivIcon.initWithImage(KDImage.createImageWithFile(iconName));
			KDTextLabel lblTitle = (KDTextLabel) getChild(TITLE_TOP + i);
			if (lblTitle != null)
				lblTitle.setString(title);
			KDTextLabel lblInfo = (KDTextLabel) getChild(INFO_TOP + i);
			if (lblInfo != null)
				lblInfo.setString(info);
		}
	}

	/**
	 * Chooses the product and asks what to do with it, by its state.
	 */
	public void cellClick(Object sender)
	{
		if (m_pEngine.m_bAnimating || isMessageOpen())
			return;
		// The cell's tag gives the product; taps outside 0 to m_nProductCount - 1 and taps on a
		// missing product are ignored.
		int nIndex = ((KDView) sender).getTag() - CELL_TOP;
		if (nIndex < 0 || nIndex >= m_nProductCount)
			return;
		ProductData pData = m_pEngine.m_arrProductData[nIndex];
		if (pData == null)
			return;

		// The product index is stored before the message opens, so the message's handling acts on
		// this product.
		m_pEngine.m_nProductID = nIndex;
		if (pData.m_nBuyStatus != 2) {
			m_pEngine.m_pDisplay.loadMessageView(MSG_BUY);
		} else if (!isPackInstalled(nIndex)) {
			m_pEngine.m_pDisplay.loadMessageView(MSG_DOWNLOAD);
		} else {
			m_pEngine.m_pDisplay.loadMessageView(MSG_DELETE);
		}
	}

	/** Product 0 stands for pack 1, as the engine's download and delete take it. */
	boolean isPackInstalled(int nProduct)
	{
		// Products 0 and 1 both check pack 1; every other product checks the pack with its own
		// number.
		return m_pEngine.checkVoicePak(nProduct == 0 ? 1 : nProduct);
	}

	boolean isMessageOpen()
	{
		// Any child tagged 0x3400 on the display counts as an open message.
		return m_pEngine.m_pDisplay.getChild(0x3400) != null;
	}

	/**
	 * The tag is the event number, so the close button reaches the engine as 50.
	 */
	public void btnClick(Object sender)
	{
		if (m_pEngine.m_bAnimating || isMessageOpen())
			return;
		m_pEngine.eventProcess(((KDView) sender).getTag());
	}

	/**
	 * BACK closes the store; while a message is open it is left to the message and the display.
	 */
	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isMessageOpen())
				return true;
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
}
