/*
 * Holds the tags of a paged screen's close, previous and next buttons and its page label, plus the
 * page size, and keeps m_nPage in range. Subclasses report the entry count and fill the page.
 * showPage calls fillPage only after m_nPage is updated, then refreshes the label and the arrow
 * buttons.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;

/**
 * Base of the title's paged extras screens: their previous and next buttons turn the page here,
 * every other button reports its tag to the engine as an event number, and BACK reports the
 * close button's tag.
 */
public abstract class PagedView extends KDView {

	private final int m_nBtnClose;
	private final int m_nBtnPrev;
	private final int m_nBtnNext;
	private final int m_nLblPage;
	private final int m_nPerPage;

	public GameEngine m_pEngine;
	public int m_nPage;

	PagedView(int nBtnClose, int nBtnPrev, int nBtnNext, int nLblPage, int nPerPage)
	{
		m_nBtnClose = nBtnClose;
		m_nBtnPrev = nBtnPrev;
		m_nBtnNext = nBtnNext;
		m_nLblPage = nLblPage;
		m_nPerPage = nPerPage;
	}

	/** Entries in the list, locked ones included. */
	abstract int getItemCount();

	/** Shows the entries of page m_nPage. */
	abstract void fillPage();

	/**
	 * Turns to page nPage when there is one: its entries, the page number, and the previous and
	 * next buttons where there is a page to go to.
	 */
	public void showPage(int nPage)
	{
		int nPageCount = getPageCount();
		// Out-of-range pages are ignored, so previous on page 0 or next on the last page changes
		// nothing.
		if (nPage < 0 || nPage >= nPageCount)
			return;
		m_nPage = nPage;
		fillPage();

		KDTextLabel lblPage = (KDTextLabel) getChild(m_nLblPage);
		if (lblPage != null)
			lblPage.setString(String.format("%d / %d", m_nPage + 1, nPageCount));
		KDView btnPrev = (KDView) getChild(m_nBtnPrev);
		if (btnPrev != null)
			btnPrev.setVisible(m_nPage > 0);
		KDView btnNext = (KDView) getChild(m_nBtnNext);
		if (btnNext != null)
			btnNext.setVisible(m_nPage < nPageCount - 1);
	}

	int getPageCount()
	{
		// Rounds up: 20 entries at 16 a page give (20 + 15) / 16 = 2 pages; 0 entries give 0,
		// raised to 1 so there is always a page 0 to show.
		int nCount = (getItemCount() + m_nPerPage - 1) / m_nPerPage;
		return nCount > 0 ? nCount : 1;
	}

	public void btnClick(Object sender)
	{
		// Every button, page buttons included, is ignored while the engine animates.
		if (m_pEngine.m_bAnimating)
			return;
		int index = ((KDView) sender).getTag();
		if (index == m_nBtnPrev) {
			showPage(m_nPage - 1);
		} else if (index == m_nBtnNext) {
			showPage(m_nPage + 1);
		} else {
			otherButton(index);
		}
	}

	/** A button other than the page buttons. */
	void otherButton(int nTag)
	{
		m_pEngine.eventProcess(nTag);
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_pEngine.eventProcess(m_nBtnClose);
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		// Every handler here reads m_pEngine, so after this the view expects no more button or key
		// calls.
		m_pEngine = null;
		removeAllChildren(true);
	}
}
