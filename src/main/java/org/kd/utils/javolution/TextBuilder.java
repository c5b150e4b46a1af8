/*
 * Wraps a StringBuilder so that one object can be rebuilt with reset and append and passed
 * wherever a CharSequence is expected.
 */
package org.kd.utils.javolution;

/**
 * Reusable character buffer, handed to labels as a CharSequence.
 */
public class TextBuilder implements CharSequence {
	private final StringBuilder sb = new StringBuilder();

	public TextBuilder append(char c) {
		sb.append(c);
		return this;
	}

	public TextBuilder append(int i) {
		sb.append(i);
		return this;
	}

	public void reset() {
		// Keeps the buffer's capacity, so rebuilding a string of similar length does not allocate
		// again.
		sb.setLength(0);
	}

	@Override
	public int length() {
		return sb.length();
	}

	@Override
	public char charAt(int index) {
		return sb.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return sb.subSequence(start, end);
	}

	@Override
	public String toString() {
		// Makes a new String on each call, so holders of the result do not see later changes.
		return sb.toString();
	}
}
