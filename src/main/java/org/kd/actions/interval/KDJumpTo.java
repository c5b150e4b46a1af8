/*
 * Moves the target along the straight line from where it starts to a fixed end, and subtracts a
 * parabolic lift from y so that each of the jumps hops above that line.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;

/**
 * Moves the target to the given point in a number of hops, each rising the given height
 * (upward, that is toward smaller y) and coming back down. Jumping to the point where the
 * target already is shakes it in place.
 */
public class KDJumpTo extends KDAction {
	private final CGPoint endPosition;
	/**
	 * Filled in start from the target's position, so each run begins where the node is at that
	 * moment.
	 */
	private final CGPoint startPosition = CGPoint.zero();
	private final int jumps;
	private final float height;

	public static KDJumpTo action(float duration, CGPoint pos, int jumps, int height) {
		return new KDJumpTo(duration, pos, jumps, height);
	}

	protected KDJumpTo(float duration, CGPoint pos, int j, int h) {
		super(duration);
		// Copied here, so later changes to the caller's point do not move the goal.
		endPosition = CGPoint.make(pos.x, pos.y);
		jumps = j;
		height = h;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		startPosition.set(aTarget.getPositionRef());
	}

	@Override
	public void update(float t) {
		// frac is the progress within the current hop, and the lift 4 * height * frac * (1 - frac)
		// is 0 at a hop's ends and equals height at its middle. With jumps = 2 and t = 0.25, frac
		// = 0.5 and the lift is the full height; at t = 1, frac = 0, so the node lands exactly on
		// endPosition.
		float frac = (t * jumps) % 1.0f;
		float lift = height * 4 * frac * (1 - frac);
		target.setPosition(startPosition.x + (endPosition.x - startPosition.x) * t,
				startPosition.y + (endPosition.y - startPosition.y) * t - lift);
	}
}
