/*
 * The mask strength is passed as a float, though its range is that of a byte.
 */
package org.kd.protocols;

/**
 * A node drawn through a mask whose strength is a value 0..255.
 */
public interface KDMASKProtocol {
	public void setMaskValue(float value);

	public float getMaskValue();
}
