/*
 * Builds a list of frames from image files, each frame covering its whole image at zero offset;
 * release hands every image back to KDImage and empties the list.
 */
package org.kd.nodes;

import java.util.ArrayList;
import java.util.List;

import org.kd.types.CGPoint;
import org.kd.types.CGRect;

/**
 * A named list of frames for KDAnimate. Each frame holds an image taken from the image cache;
 * release gives them back.
 */
public class KDAnimation {
	private final String name;
	private final ArrayList<KDImageFrame> frames = new ArrayList<KDImageFrame>();

	public static KDAnimation animation(String name) {
		return new KDAnimation(name);
	}

	protected KDAnimation(String name_) {
		name = name_;
	}

	public List<KDImageFrame> getFrames() {
		// Returns the live list, not a copy, so callers see frames added later.
		return frames;
	}

	/** Adds the image of that name (as KDImage.createImageWithFile finds it) as the next frame. */
	public void addFrame(String imageName) {
		KDImage image = KDImage.createImageWithFile(imageName);
		// A name that yields no image is skipped, so after a failure the frame indexes no longer
		// match the order of the addFrame calls.
		if (image == null)
			return;
		frames.add(KDImageFrame.frame(image, CGRect.make(0, 0, image.getImageSize().width, image.getImageSize().height), CGPoint.zero()));
	}

	public void release() {
		for (KDImageFrame frame : frames)
			KDImage.release(frame.getImage());
		// Cleared after releasing, so a second call to release has nothing left to release.
		frames.clear();
	}
}
