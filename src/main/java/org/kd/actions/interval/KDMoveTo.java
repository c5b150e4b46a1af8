/*
 * Moves the position in a straight line from the node's position at start to a fixed end point.
 */
package org.kd.actions.interval;

import org.kd.actions.base.KDAction;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;

/**
 * Moves the target's position in a straight line from where it is at the start to the given
 * point.
 */
public class KDMoveTo extends KDAction {
	private final CGPoint endPosition;
	/**
	 * Set in start from the target's current position, not in the constructor.
	 */
	private final CGPoint startPosition = CGPoint.zero();

	public static KDMoveTo action(float duration, CGPoint pos) {
		return new KDMoveTo(duration, pos);
	}

	protected KDMoveTo(float duration, CGPoint pos) {
		super(duration);
		endPosition = CGPoint.make(pos.x, pos.y);
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		startPosition.set(aTarget.getPositionRef());
	}

	@Override
	public void update(float t) {
		// At t = 0.5, moving from (0, 0) to (100, 40) sets the node to (50, 20).
		target.setPosition(startPosition.x + (endPosition.x - startPosition.x) * t,
				startPosition.y + (endPosition.y - startPosition.y) * t);
	}
}
