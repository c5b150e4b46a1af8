/*
 * An integer RGB triple with public, mutable components and shared colour constants.
 */
package org.kd.types;

/**
 * RGB colour, each component 0..255. A component of -1 (ccTRANSPARENT) means "no colour".
 */
public class kdColor3B {
	public int r;
	public int g;
	public int b;

	/**
	 * These are shared instances, so changing a component of one changes it for every user.
	 */
	public static final kdColor3B ccWHITE = new kdColor3B(255, 255, 255);
	public static final kdColor3B ccBLACK = new kdColor3B(0, 0, 0);
	public static final kdColor3B ccRED = new kdColor3B(255, 0, 0);
	public static final kdColor3B ccGREEN = new kdColor3B(0, 255, 0);
	public static final kdColor3B ccTRANSPARENT = new kdColor3B(-1, -1, -1);

	public kdColor3B(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public static kdColor3B ccc3(int r, int g, int b) {
		return new kdColor3B(r, g, b);
	}
}
