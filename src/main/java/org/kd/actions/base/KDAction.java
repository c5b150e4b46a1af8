/*
 * Holds the clock shared by all actions: start resets it, step advances it and maps it to a
 * fraction for update, and isDone compares it with the duration. Subclasses supply update and may
 * extend start and stop.
 */
package org.kd.actions.base;

import org.kd.nodes.KDNode;

/**
 * Base of all actions. An action runs on one node (its target) for a duration in seconds:
 * KDActionManager calls start once, then step every frame until isDone, then stop. step turns
 * the elapsed time into a fraction 0..1 that is handed to update; an action with duration 0
 * (an instant action) gets update(1) on its first step.
 * <p>
 * The first step after start counts as time 0, so a frame's delta from before the start is not
 * used. Running an action again (start again) begins it anew.
 */
public abstract class KDAction {
	public static final int kKDActionTagInvalid = -1;

	protected KDNode target;
	private int tag = kKDActionTagInvalid;
	protected float duration;
	protected float elapsed;
	private boolean firstTick;

	protected KDAction(float d) {
		// a duration of 0 would divide by 0 in step for interval actions, so instant ones say so
		duration = d > 0 ? d : 0;
		elapsed = 0;
		firstTick = true;
	}

	public void start(KDNode aTarget) {
		target = aTarget;
		elapsed = 0;
		firstTick = true;
	}

	/** Called once when the action is done. */
	public void stop() {
	}

	public boolean isDone() {
		// Stays false until the first step, so even an instant action gets its one update before
		// it is removed.
		return !firstTick && elapsed >= duration;
	}

	public void step(float dt) {
		if (firstTick) {
			firstTick = false;
			elapsed = 0;
		} else {
			elapsed += dt;
		}
		// Example: duration 2 with steps of 0.5 gives 0, 0.25, 0.5, 0.75, 1. The last step reaches
		// elapsed 2, and the action is then done. Any overshoot is clamped at 1.
		update(duration > 0 ? Math.min(1.0f, elapsed / duration) : 1.0f);
	}

	/** t runs from 0 (start) to 1 (end). */
	public abstract void update(float t);

	public float getDuration() {
		return duration;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
