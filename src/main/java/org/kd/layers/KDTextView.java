/*
 * Differs from KDTextLabel only in turning line breaking on in its constructor.
 */
package org.kd.layers;

/**
 * A text label of several lines: the string is broken at each '\n' and the lines are stacked
 * from the top.
 */
public class KDTextView extends KDTextLabel {

	public KDTextView() {
		super();
		setLineBreak(true);
	}
}
