/*
 * A mutable width and height; make and zero each return a new object.
 */
package org.kd.types;

public class CGSize {
	public float width;
	public float height;

	public CGSize(float w, float h) {
		width = w;
		height = h;
	}

	public static CGSize make(float w, float h) {
		return new CGSize(w, h);
	}

	public static CGSize zero() {
		return new CGSize(0, 0);
	}

	public void set(float w, float h) {
		width = w;
		height = h;
	}
}
