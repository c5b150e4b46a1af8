/*
 * setCurl stores how far the page has curled, and each draw builds from it the fold line x + y = k
 * across the view, where k = (w + h) * (1 - curl). pagePart clips the view's rectangle to one side
 * of that line: the flat side is drawn black, and the other side is mirrored across the line and
 * drawn grey. On an 800x480 view, curl 0 gives k = 1280, a line through the bottom right corner,
 * so nothing is curled; curl 0.5 gives k = 640.
 */
package com.cynerex.steinsgate.otherclass;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.layers.KDView;
import org.kd.types.kdColor3B;

/**
 * A black page over the whole screen that curls away from the bottom right corner (KDCurlTo
 * sets how far), uncovering the game loaded under it. The page is folded along a line across
 * the diagonal; the part past the line is turned over onto the page, showing its grey back.
 */
public class CurlImageView extends KDView {

	/**
	 * Dividing x + y by the square root of 2 gives a point's signed distance from the line x + y =
	 * 0, so c and d are true distances.
	 */
	private static final float DIAGONAL = (float) Math.sqrt(0.5);
	private static final int BACK_COLOR = Color.rgb(0x70, 0x70, 0x70);

	private final Paint m_paintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 0: the page lies flat; 1: it is curled away
	private float m_fCurl;

	public void initWithEngine(GameEngine pEngine) {
		setFrame(0, 0, 800, 480);
		setColor(kdColor3B.ccTRANSPARENT);
		m_fCurl = 0;
	}

	public void setCurl(float curl) {
		m_fCurl = curl;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		int alpha = setDrawOption(canvas);
		if (alpha > 0) {
			float w = getContentSize().width;
			float h = getContentSize().height;
			// fold line: points p with (p.x + p.y) * DIAGONAL == c
			float c = (w + h) * DIAGONAL * (1.0f - m_fCurl);

			Path flat = pagePart(w, h, c, true);
			if (flat != null) {
				m_paintPage.setColor(Color.argb(alpha, 0, 0, 0));
				canvas.drawPath(flat, m_paintPage);
			}
			Path curled = pagePart(w, h, c, false);
			if (curled != null) {
				// mirror across the fold line: (x, y) -> (k - y, k - x)
				float k = c / DIAGONAL;
				Matrix mirror = new Matrix();
				mirror.setValues(new float[] { 0, -1, k, -1, 0, k, 0, 0, 1 });
				canvas.save();
				canvas.concat(mirror);
				// Keeps the grey's RGB and puts the view's alpha in the top byte.
				m_paintPage.setColor((BACK_COLOR & 0x00ffffff) | (alpha << 24));
				canvas.drawPath(curled, m_paintPage);
				canvas.restore();
			}
		}
		canvas.restore();
	}

	// The part of the page on one side of the fold line (null when there is none)
	private static Path pagePart(float w, float h, float c, boolean flatSide) {
		float[] xs = { 0, w, w, 0 };
		float[] ys = { 0, 0, h, h };
		Path path = new Path();
		int count = 0;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float dP = side(xs[i], ys[i], c, flatSide);
			float dQ = side(xs[j], ys[j], c, flatSide);
			// Corners on the wanted side, or on the line itself, are kept in order, with crossing
			// points added between them.
			if (dP <= 0) {
				count = addPoint(path, count, xs[i], ys[i]);
			}
			if ((dP < 0 && dQ > 0) || (dP > 0 && dQ < 0)) {
				// The edge crosses the line here; dP and dQ have opposite signs, so t is between 0
				// and 1: dP -10 and dQ 30 give t = 0.25.
				float t = dP / (dP - dQ);
				count = addPoint(path, count, xs[i] + (xs[j] - xs[i]) * t, ys[i] + (ys[j] - ys[i]) * t);
			}
		}
		// Fewer than three points enclose no area, as when the line only touches a corner.
		if (count < 3) {
			return null;
		}
		path.close();
		return path;
	}

	// at most 0 on the wanted side of the fold line
	private static float side(float x, float y, float c, boolean flatSide) {
		float d = (x + y) * DIAGONAL - c;
		return flatSide ? d : -d;
	}

	private static int addPoint(Path path, int count, float x, float y) {
		if (count == 0) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		return count + 1;
	}
}
