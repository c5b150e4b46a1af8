/*
 * Base for the game's dialogs. Its helpers lay a full-screen shade, a box, a progress bar on its
 * track and a message label, all in logical 800 x 480 coordinates that each rectangle converts
 * with KDDirector.lp2px. Touch begin and end go to ScreenParts. Cleanup calls
 * ScreenParts.releaseTouch after the view's own cleanup.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.view.MotionEvent;

import org.kd.base.KDDirector;
import org.kd.nodes.KDImage;
import org.kd.layers.KDProgressBar;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * A screen or box over the game that takes the touches: a touch is offered to its buttons, and
 * one it holds reaches nothing below it. Removed, it lets go of the touch it holds.
 */
public class ModalView extends KDView {

	/** Dims the whole screen below, the more the higher nOpacity (0 to 255). */
	void addShade(int nOpacity)
	{
		KDView vwShade = new KDView();
		vwShade.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		vwShade.setColor(kdColor3B.ccBLACK);
		// Opacity 0 leaves the screen unchanged and 255 blacks it out; addShadeAndBox uses 120,
		// about half.
		vwShade.setOpacity(nOpacity);
		addSubview(vwShade);
	}

	/** Dims the whole screen and lays the dialog's box over it. */
	void addShadeAndBox(int x, int y, int w, int h)
	{
		// The shade is added first so that the box, added after it, draws over it rather than
		// being dimmed.
		addShade(120);

		KDView vwBox = new KDView();
		vwBox.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		vwBox.setColor(kdColor3B.ccc3(28, 36, 56));
		addSubview(vwBox);
	}

	/** Lays vwTrack and over it a progress bar at 0, and returns the bar. */
	KDProgressBar addProgressBar(KDView vwTrack, int x, int y, int w, int h)
	{
		// The track and the bar share one frame; the track goes in first so the bar's fill draws
		// on top of it.
		vwTrack.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		vwTrack.setColor(kdColor3B.ccc3(70, 70, 80));
		addSubview(vwTrack);

		KDProgressBar pbProgress = new KDProgressBar();
		pbProgress.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		// the bar keeps only a shader of the fill and releases the image at once, so the cache's
		// reference is kept here to keep its bitmap alive
		KDImage imgFill = KDImage.createImageWithFile("prog_fill");
		imgFill.retain();
		pbProgress.setProgressImage(imgFill);
		// The bar starts empty; callers move it through the returned reference.
		pbProgress.setValue(0);
		addSubview(pbProgress);
		return pbProgress;
	}

	/** The dialog's message: white, centred, broken into lines; not yet added. */
	KDTextLabel createMessageLabel(int x, int y, int w, int h)
	{
		KDTextLabel label = new KDTextLabel();
		label.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		label.setFont("DroidSans", 20.0f);
		label.setTextColor(kdColor3B.ccWHITE);
		label.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		label.setLineBreak(true);
		// The label is returned without being added; the caller must addSubview it for it to show.
		return label;
	}

	@Override
	public boolean kdTouchesBegan(MotionEvent event)
	{
		return ScreenParts.touchesBegan(this, event);
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event)
	{
		return KDDirector.sharedDirector().getCurrentTouchItem() != this;
	}

	@Override
	public boolean kdTouchesEnded(MotionEvent event)
	{
		return ScreenParts.touchesEnded(this);
	}

	@Override
	public boolean kdTouchesCancelled(MotionEvent event)
	{
		// A cancelled touch ends like a lifted one, so the held touch is let go even when the
		// gesture is aborted.
		return kdTouchesEnded(event);
	}

	@Override
	public void cleanup()
	{
		super.cleanup();
		ScreenParts.releaseTouch(this);
	}
}
