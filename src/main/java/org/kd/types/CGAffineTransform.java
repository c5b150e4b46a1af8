/*
 * Holds the top two rows of a 3x3 affine matrix as doubles. translate, rotate and scale multiply
 * the matrix on the right in place, preConcatenate multiplies on the left, and applyTransform maps
 * a point into a new CGPoint. CGAffineTransformUtil and CGPointUtil read the fields directly.
 */
package org.kd.types;

/**
 * 2d affine transform
 * <pre>
 * [ m00 m01 m02 ]
 * [ m10 m11 m12 ]
 * [  0   0   1  ]
 * </pre>
 * translate, rotate and scale concatenate on the right (this = this x op), so the last one
 * named is applied to a point first; preConcatenate puts the other transform on the left.
 */
public class CGAffineTransform {
	/**
	 * m02 and m12 are the translation; the other four form the linear part.
	 */
	public double m00, m10, m01, m11, m02, m12;

	public CGAffineTransform() {
		setToIdentity();
	}

	public CGAffineTransform(CGAffineTransform t) {
		setTransform(t);
	}

	public static CGAffineTransform identity() {
		return new CGAffineTransform();
	}

	public void setToIdentity() {
		setTransform(1, 0, 0, 1, 0, 0);
	}

	public void setTransform(CGAffineTransform t) {
		setTransform(t.m00, t.m10, t.m01, t.m11, t.m02, t.m12);
	}

	public void setTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
		this.m00 = m00;
		this.m10 = m10;
		this.m01 = m01;
		this.m11 = m11;
		this.m02 = m02;
		this.m12 = m12;
	}

	public void translate(float tx, float ty) {
		// Multiplying by a translation on the right adds the linear part times (tx, ty) to the
		// offset; on the identity, translate(3, 4) gives m02 = 3 and m12 = 4.
		m02 += m00 * tx + m01 * ty;
		m12 += m10 * tx + m11 * ty;
	}

	/** angle in radians */
	public void rotate(float angle) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		// The new values go into locals first, because both entries of each row need the row's old
		// values.
		double n00 = m00 * c + m01 * s;
		double n01 = -m00 * s + m01 * c;
		double n10 = m10 * c + m11 * s;
		double n11 = -m10 * s + m11 * c;
		m00 = n00;
		m01 = n01;
		m10 = n10;
		m11 = n11;
	}

	public void scale(float sx, float sy) {
		// Scaling on the right multiplies the first column by sx and the second by sy, and leaves
		// the translation as it is.
		m00 *= sx;
		m10 *= sx;
		m01 *= sy;
		m11 *= sy;
	}

	/** this = t x this; returns this */
	public CGAffineTransform preConcatenate(CGAffineTransform t) {
		// The matrix product t x this with the implied bottom row (0, 0, 1), so the translation
		// entries also add t's own offset.
		double n00 = t.m00 * m00 + t.m01 * m10;
		double n01 = t.m00 * m01 + t.m01 * m11;
		double n02 = t.m00 * m02 + t.m01 * m12 + t.m02;
		double n10 = t.m10 * m00 + t.m11 * m10;
		double n11 = t.m10 * m01 + t.m11 * m11;
		double n12 = t.m10 * m02 + t.m11 * m12 + t.m12;
		setTransform(n00, n10, n01, n11, n02, n12);
		return this;
	}

	public double getDeterminant() {
		return m00 * m11 - m01 * m10;
	}

	public CGPoint applyTransform(CGPoint p) {
		// After identity and translate(3, 4), the point (1, 1) maps to (4, 5).
		return CGPoint.make((float)(m00 * p.x + m01 * p.y + m02), (float)(m10 * p.x + m11 * p.y + m12));
	}
}
