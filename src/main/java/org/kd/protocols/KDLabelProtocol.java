/*
 * setString accepts any CharSequence, such as a reused TextBuilder, while getString returns a
 * String.
 */
package org.kd.protocols;

/**
 * A node that shows a string.
 */
public interface KDLabelProtocol {
	public void setString(CharSequence label);

	public String getString();
}
