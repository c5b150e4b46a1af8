/*
 * KDFadeTo and KDFadeOut cast their target to this type, so any node given a fade must implement
 * it.
 */
package org.kd.protocols;

import org.kd.types.kdColor3B;

/**
 * A node whose colour and opacity (0..255) can be changed, e.g. by fade actions.
 */
public interface KDRGBAProtocol {
	public void setColor(kdColor3B color);

	public kdColor3B getColor();

	public void setOpacity(int opacity);

	public int getOpacity();
}
