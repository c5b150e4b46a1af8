/*
 * Builds a black full-screen view holding one CG, loaded by name; the screen stays plain black
 * when the name is empty or the image does not load. Touch ends and the back key go through engine
 * event 30000 rather than closing the view directly. closeShow turns touches off before the fade
 * starts.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * One CG of the album over a black screen (tag 0x1600, phase 19). A tap or BACK sends 30000 to
 * the engine, which answers with closeShow.
 */
public class AlbumShow extends KDView {

	public static final int EVENT_CLOSE	=	30000;

	public GameEngine m_pEngine;

	public void initAlbumShow(GameEngine pEngine, String evName)
	{
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;
		this.setColor(kdColor3B.ccBLACK);
		this.setTag(0x1600);

		KDImage imgCG = null;
		if (evName != null && evName.length() != 0)
			imgCG = KDImage.createImageWithFile(evName);
		if (imgCG != null && imgCG.getBitmap() != null) {
			// CGs are 800x450: centred on the 480-high screen
			KDImageView ivCG = new KDImageView();
			ivCG.initWithImage(imgCG);
			// Placed at y 15 because (480 - 450) / 2 = 15.
			ivCG.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(15), KDDirector.lp2px(800), KDDirector.lp2px(450));
			ivCG.setTag(100);
			addSubview(ivCG);
		}

		this.setIsTouchEnabled(true);
	}

	/**
	 * Fades the view out through GameView (which removes it at the end) and returns to the album
	 * phase.
	 */
	public void closeShow()
	{
		this.setIsTouchEnabled(false);
		m_pEngine.m_pDisplay.fadeRemoveView(this, 0.5);
		m_pEngine.rollbackGamePhase();
	}

	@Override
	public boolean kdTouchesBegan(MotionEvent event)
	{
		// Beginning or moving a touch does nothing; only its end can close the view.
		return false;
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean kdTouchesEnded(MotionEvent event)
	{
		// A tap made during an animation, such as the opening fade, is ignored.
		if (m_pEngine != null && !m_pEngine.m_bAnimating) {
			m_pEngine.eventProcess(EVENT_CLOSE);
		}
		// The director's touch tracking is reset whether or not the tap closed the view.
		KDDirector.sharedDirector().setCurrentTouchItem(null);
		KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		return false;
	}

	@Override
	public boolean kdTouchesCancelled(MotionEvent event)
	{
		return false;
	}

	@Override
	public boolean kdKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unlike a tap, the back key is not checked against m_bAnimating.
			m_pEngine.eventProcess(EVENT_CLOSE);
		}
		return false;
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		// Cleared at cleanup; the touch handler tests it for null before use.
		m_pEngine = null;
		removeAllChildren(true);
	}
}
