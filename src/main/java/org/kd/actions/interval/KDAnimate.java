/*
 * Maps the action's progress fraction to a frame index of a KDAnimation and sets that frame on the
 * target, which must be a KDImageView. When restoring is asked for, start saves the frame being
 * shown and stop puts it back.
 */
package org.kd.actions.interval;

import java.util.List;

import org.kd.actions.base.KDAction;
import org.kd.layers.KDImageView;
import org.kd.nodes.KDAnimation;
import org.kd.nodes.KDImageFrame;
import org.kd.nodes.KDNode;

/**
 * Shows the frames of an animation one after another on a KDImageView, spread evenly over the
 * duration. With restoreOriginalFrame the view gets back the frame it showed before, when the
 * run ends.
 */
public class KDAnimate extends KDAction {
	private final KDAnimation animation;
	private final boolean restoreOriginalFrame;
	private KDImageFrame origFrame;

	public static KDAnimate action(float duration, KDAnimation anim, boolean restoreOriginalFrame) {
		return new KDAnimate(duration, anim, restoreOriginalFrame);
	}

	protected KDAnimate(float duration, KDAnimation anim, boolean restore) {
		super(duration);
		animation = anim;
		restoreOriginalFrame = restore;
	}

	@Override
	public void start(KDNode aTarget) {
		super.start(aTarget);
		origFrame = restoreOriginalFrame ? ((KDImageView)aTarget).displayedFrame() : null;
	}

	@Override
	public void stop() {
		if (restoreOriginalFrame && origFrame != null)
			((KDImageView)target).setDisplayFrame(origFrame);
		super.stop();
	}

	@Override
	public void update(float t) {
		List<KDImageFrame> frames = animation.getFrames();
		int n = frames.size();
		// An empty animation leaves the view unchanged.
		if (n == 0)
			return;
		// Example: with 4 frames, t 0.3 gives index 1. t 1 would give 4, so it is clamped to the
		// last frame.
		int idx = Math.min((int)(t * n), n - 1);
		((KDImageView)target).setDisplayFrame(frames.get(idx));
	}
}
