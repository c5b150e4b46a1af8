/*
 * A rectangle made of a mutable origin and size, with tests for whether a point or another
 * rectangle lies inside. set copies values into the existing origin and size objects.
 */
package org.kd.types;

/**
 * Rectangle given by its origin (top-left) and size.
 */
public class CGRect {
	public CGPoint origin;
	public CGSize size;

	public CGRect(float x, float y, float w, float h) {
		// Creates its own origin and size objects, so make never shares the caller's point or
		// size.
		origin = new CGPoint(x, y);
		size = new CGSize(w, h);
	}

	public static CGRect make(float x, float y, float w, float h) {
		return new CGRect(x, y, w, h);
	}

	public static CGRect make(CGPoint origin, CGSize size) {
		return new CGRect(origin.x, origin.y, size.width, size.height);
	}

	public void set(float x, float y, float w, float h) {
		origin.set(x, y);
		size.set(w, h);
	}

	public void set(CGRect r) {
		set(r.origin.x, r.origin.y, r.size.width, r.size.height);
	}

	/** Left and top edges are inside, right and bottom edges are outside. */
	public boolean contains(float x, float y) {
		// A rectangle with zero or negative size contains nothing. For origin (0, 0) and size 10 x
		// 10, (0, 0) is inside and (10, 5) is not.
		return size.width > 0 && size.height > 0
			&& x >= origin.x && x < origin.x + size.width
			&& y >= origin.y && y < origin.y + size.height;
	}

	public static boolean containsPoint(CGRect r, CGPoint p) {
		return r.contains(p.x, p.y);
	}

	/** True when r2 lies wholly inside r1 (edges may touch). */
	public static boolean containsRect(CGRect r1, CGRect r2) {
		// Unlike contains, this does not check sizes, so an empty r2 that lies within r1's bounds
		// counts as contained.
		return r2.origin.x >= r1.origin.x && r2.origin.y >= r1.origin.y
			&& r2.origin.x + r2.size.width <= r1.origin.x + r1.size.width
			&& r2.origin.y + r2.size.height <= r1.origin.y + r1.size.height;
	}
}
