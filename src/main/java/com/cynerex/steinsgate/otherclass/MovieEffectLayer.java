/*
 * initWithMovieName loads frames in order until the first missing picture, up to MAX_FRAMES.
 * startEffect schedules nextFrame every 1/15 second; nextFrame only advances the index, and draw
 * paints the frame at that index. nextFrame, draw and cleanup all lock the layer itself while they
 * use the frame list and the index.
 */
package com.cynerex.steinsgate.otherclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;

/**
 * A looping effect movie drawn in a rectangle of the screen: its frames are the pictures
 * "NAME_0", "NAME_1", ... (as KDImage finds pictures), shown in turn at 15 frames a second between
 * startEffect and stopEffect, stretched to the layer.
 */
public class MovieEffectLayer extends KDView {

	private static final float FRAME_INTERVAL = 1.0f / 15;
	private static final int MAX_FRAMES = 120;

	private final ArrayList<KDImage> m_arrFrames = new ArrayList<KDImage>();
	private int m_nFrame;

	public void initWithMovieName(String strName, CGRect rect) {
		setFrame(rect);
		setColor(kdColor3B.ccTRANSPARENT);
		setValue("debugInfo", "movie:" + strName);
		for (int i = 0; i < MAX_FRAMES; i++) {
			KDImage frame = KDImage.createImageWithFile(String.format("%s_%d", strName, i));
			// Frame numbers must run without a gap, because the first missing number ends the
			// movie.
			if (frame == null || frame.getBitmap() == null) {
				KDImage.release(frame);
				break;
			}
			m_arrFrames.add(frame);
		}
		m_nFrame = 0;
	}

	public void startEffect() {
		// A movie of one frame or none is never scheduled; draw shows its single frame, or
		// nothing.
		if (m_arrFrames.size() > 1) {
			schedule("nextFrame", FRAME_INTERVAL);
		}
	}

	public void stopEffect() {
		unschedule("nextFrame");
	}

	public void nextFrame(float dt) {
		synchronized (this) {
			if (!m_arrFrames.isEmpty()) {
				// The index wraps to 0 after the last frame, so the movie loops.
				m_nFrame = (m_nFrame + 1) % m_arrFrames.size();
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		synchronized (this) {
			canvas.save();
			int alpha = setDrawOption(canvas);
			// The index check also covers the empty list left by cleanup.
			if (alpha > 0 && m_nFrame < m_arrFrames.size()) {
				Bitmap bitmap = m_arrFrames.get(m_nFrame).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					paint_.setFilterBitmap(true);
					paint_.setAlpha(alpha);
					canvas.drawBitmap(bitmap, null,
							new RectF(0, 0, getContentSize().width, getContentSize().height), paint_);
				}
			}
			canvas.restore();
		}
	}

	@Override
	public void cleanup() {
		// Unscheduled first, so nextFrame no longer runs while the frames are released.
		stopEffect();
		super.cleanup();
		synchronized (this) {
			for (KDImage frame : m_arrFrames) {
				KDImage.release(frame);
			}
			m_arrFrames.clear();
			m_nFrame = 0;
		}
	}
}
