/*
 * preConcate forwards to preConcatenate, and inverse computes the inverse from the 2x2 determinant
 * and writes it to a target that may be the source itself.
 */
package org.kd.types;

public final class CGAffineTransformUtil {
	private CGAffineTransformUtil() {
	}

	/** t = other x t */
	public static void preConcate(CGAffineTransform t, CGAffineTransform other) {
		t.preConcatenate(other);
	}

	/** Inverts t in place. A transform that cannot be inverted is left unchanged. */
	public static void inverse(CGAffineTransform t) {
		inverse(t, t);
	}

	/** ret = inverse of t (ret may be t). A transform that cannot be inverted copies t. */
	public static void inverse(CGAffineTransform t, CGAffineTransform ret) {
		double det = t.getDeterminant();
		// An exact zero test: a determinant that is tiny but not zero is still divided by.
		if (det == 0) {
			ret.setTransform(t);
			return;
		}
		// All six values are computed before setTransform, which is what lets ret be t. For a
		// scale of (2, 2), det = 4 and the inverse has m00 = m11 = 0.5.
		double n00 = t.m11 / det;
		double n10 = -t.m10 / det;
		double n01 = -t.m01 / det;
		double n11 = t.m00 / det;
		double n02 = (t.m01 * t.m12 - t.m11 * t.m02) / det;
		double n12 = (t.m10 * t.m02 - t.m00 * t.m12) / det;
		ret.setTransform(n00, n10, n01, n11, n02, n12);
	}
}
