/*
 * Holds an image together with the source rectangle and offset of one frame; rect and offset are
 * copied when the frame is built, so the caller may go on changing its own objects.
 */
package org.kd.nodes;

import org.kd.types.CGPoint;
import org.kd.types.CGRect;

/**
 * One frame of an animation: an image, the part of it shown and an offset.
 */
public class KDImageFrame {
	private final KDImage image;
	private final CGRect rect;
	private final CGPoint offset;

	public static KDImageFrame frame(KDImage image, CGRect rect, CGPoint offset) {
		return new KDImageFrame(image, rect, offset);
	}

	protected KDImageFrame(KDImage image_, CGRect rect_, CGPoint offset_) {
		image = image_;
		rect = CGRect.make(rect_.origin.x, rect_.origin.y, rect_.size.width, rect_.size.height);
		offset = CGPoint.make(offset_.x, offset_.y);
	}

	public KDImage getImage() {
		return image;
	}

	public CGRect getRect() {
		// Returns the frame's own rect, not a copy, so changing it changes the frame.
		return rect;
	}
}
