/*
 * Moves the node's x and y scale from the values read at start to the end values; the end values
 * are protected so that KDScaleBy can replace them.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;

/**
 * Scales the target from its scale at the start to the given one.
 */
public class KDScaleTo extends KDAction {
	protected float endScaleX;
	protected float endScaleY;
	protected float startScaleX;
	protected float startScaleY;

	/**
	 * One factor, used for both axes.
	 */
	public static KDScaleTo action(float duration, float s) {
		return new KDScaleTo(duration, s, s);
	}

	public static KDScaleTo action(float duration, float sx, float sy) {
		return new KDScaleTo(duration, sx, sy);
	}

	protected KDScaleTo(float duration, float sx, float sy) {
		super(duration);
		endScaleX = sx;
		endScaleY = sy;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		startScaleX = aTarget.getScaleX();
		startScaleY = aTarget.getScaleY();
	}

	@Override
	public void update(float t) {
		// Going from 1 to 3 at t = 0.25 sets the scale to 1 + 2 * 0.25 = 1.5.
		target.setScale(startScaleX + (endScaleX - startScaleX) * t,
				startScaleY + (endScaleY - startScaleY) * t);
	}
}
