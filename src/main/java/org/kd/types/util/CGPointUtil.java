/*
 * Point helpers that write into a CGPoint supplied by the caller instead of allocating a new one.
 */
package org.kd.types.util;

import org.kd.types.CGAffineTransform;
import org.kd.types.CGPoint;

public final class CGPointUtil {
	private CGPointUtil() {
	}

	public static void zero(CGPoint p) {
		p.x = 0;
		p.y = 0;
	}

	/** ret = t applied to (x, y) */
	public static void applyAffineTransform(float x, float y, CGAffineTransform t, CGPoint ret) {
		// Computed in double from the transform's fields and narrowed to float only at the end.
		double rx = t.m00 * x + t.m01 * y + t.m02;
		double ry = t.m10 * x + t.m11 * y + t.m12;
		ret.x = (float)rx;
		ret.y = (float)ry;
	}
}
