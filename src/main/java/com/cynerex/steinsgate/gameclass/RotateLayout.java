/*
 * Measures with the width and height specs swapped, then reports the size swapped back, and lays
 * children out in a box with its sides swapped. It draws through a -90 degree rotation plus a
 * downward shift, and hands children touches transformed by the inverse matrix. onLayout fills
 * both matrices, so drawing and touches depend on a layout pass having run.
 */
package com.cynerex.steinsgate.gameclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout whose content is turned a quarter turn anticlockwise, like the phone when it is
 * held sideways (PhoneView at -90 degrees): children are measured and laid out in the unturned
 * box (width and height swapped), drawn turned, and touches are turned back for them.
 */
public class RotateLayout extends FrameLayout {

	private final Matrix m_matDraw = new Matrix();
	private final Matrix m_matTouch = new Matrix();

	public RotateLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The children were measured against swapped specs; swapping the result back makes this
		// view take the size its parent offered.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// the unturned box is as wide as this view is high
		super.onLayout(changed, 0, 0, bottom - top, right - left);
		// content point (x, y) shows at (y, height - x)
		m_matDraw.setRotate(-90);
		// Without this shift the rotated content would land at negative y, above the view.
		m_matDraw.postTranslate(0, bottom - top);
		m_matDraw.invert(m_matTouch);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(m_matDraw);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		MotionEvent turned = MotionEvent.obtain(event);
		turned.transform(m_matTouch);
		boolean handled = super.dispatchTouchEvent(turned);
		turned.recycle();
		return handled;
	}
}
