/*
 * A mutable float pair. Each factory returns a new instance, except getZero, which hands out one
 * shared object.
 */
package org.kd.types;

/**
 * A point or vector in 2d space. Fields are public and mutable.
 */
public class CGPoint {
	private static final CGPoint ZERO_POINT = new CGPoint(0, 0);

	public float x;
	public float y;

	public CGPoint() {
		this(0, 0);
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static CGPoint make(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint ccp(float x, float y) {
		return new CGPoint(x, y);
	}

	public static CGPoint zero() {
		return new CGPoint(0, 0);
	}

	/** Shared read-only zero point; do not change it. */
	public static CGPoint getZero() {
		// Shared by every caller, so writing to it would change zero everywhere.
		return ZERO_POINT;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(CGPoint p) {
		this.x = p.x;
		this.y = p.y;
	}

	public static boolean equalToPoint(CGPoint p1, CGPoint p2) {
		// Exact float comparison, with no tolerance.
		return p1.x == p2.x && p1.y == p2.y;
	}

	public static CGPoint applyAffineTransform(CGPoint p, CGAffineTransform t) {
		// Returns a new point and leaves the input unchanged.
		return t.applyTransform(p);
	}
}
