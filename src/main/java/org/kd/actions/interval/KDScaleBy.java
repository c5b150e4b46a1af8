/*
 * Turns relative factors into absolute end scales when it starts, then reuses KDScaleTo's
 * interpolation.
 */
package org.kd.actions.interval;

import org.kd.nodes.KDNode;

/**
 * Multiplies the target's scale at the start by the given factors.
 */
public class KDScaleBy extends KDScaleTo {
	private final float factorX;
	private final float factorY;

	public static KDScaleBy action(float duration, float sx, float sy) {
		return new KDScaleBy(duration, sx, sy);
	}

	protected KDScaleBy(float duration, float sx, float sy) {
		super(duration, sx, sy);
		factorX = sx;
		factorY = sy;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		// A start scale of 2 with factor 1.5 gives an end scale of 3; this replaces the factors
		// the constructor passed to KDScaleTo as end values.
		endScaleX = startScaleX * factorX;
		endScaleY = startScaleY * factorY;
	}
}
