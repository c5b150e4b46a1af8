/*
 * Builds a transparent full-screen debug overlay. The overlay lists the visible game layers and
 * views by their debug labels and tags, and its header shows memory use and the current script
 * position. initDebugView must run first, because it stores the engine and creates the two text
 * controls that upDateData and updateSciptInfo write into. upDateData also reads the engine
 * display's capture layer to label the separator between the two lists.
 */
package com.cynerex.steinsgate.interfaceclass;

import com.cynerex.steinsgate.gameclass.BGLayer;
import com.cynerex.steinsgate.gameclass.CHALayer;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.util.List;

import org.kd.base.KDDirector;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDTextView;
import org.kd.layers.KDView;
import org.kd.nodes.KDNode;
import org.kd.types.kdColor3B;

public class DebugView extends KDView {

	public int m_nUpdateNo;
	public GameEngine m_pEngine;

	public KDTextLabel scriptInfo;
	public KDTextView debugContent;

	public void initDebugView(GameEngine pEngine) {
		// The frame covers 800x480 logical points, converted to pixels by lp2px.
		this.setFrame(KDDirector.lp2px(0), KDDirector.lp2px(0), KDDirector.lp2px(800), KDDirector.lp2px(480));
		m_pEngine = pEngine;

		this.setColor(kdColor3B.ccTRANSPARENT);
		this.setTag(61440);
		initLayout();

		this.setIsTouchEnabled(false);

		debugContent = new KDTextView();
		debugContent.setFrame(KDDirector.lp2px(10), KDDirector.lp2px(50), KDDirector.lp2px(600), KDDirector.lp2px(470));
		debugContent.setFont("DroidSans", 16.0f);
		debugContent.setTextColor(kdColor3B.ccGREEN);
		debugContent.setColor(kdColor3B.ccTRANSPARENT);
		debugContent.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		debugContent.setOpacity(255);

		addSubview(debugContent);


		scriptInfo = new KDTextLabel();
		scriptInfo.setFrame(KDDirector.lp2px(10), KDDirector.lp2px(0), KDDirector.lp2px(780), KDDirector.lp2px(30));
		scriptInfo.setFont("DroidSans", 14.0f);
		scriptInfo.setTextColor(kdColor3B.ccGREEN);
		scriptInfo.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		scriptInfo.setColor(kdColor3B.ccTRANSPARENT);
		addSubview(scriptInfo);
	}

	public void initLayout() {
		m_nUpdateNo = -1;
	}

	/**
	 * Builds one text block and replaces debugContent's text with it: sublayer lines of the form
	 * "debugInfo[:image](tag)", then a dashed separator holding the capture layer's label, then
	 * subview lines in the same form. For example, a visible BGLayer with debugInfo "bg",
	 * imageBuffer "room01" and tag 5 gives "bg:room01(5)".
	 */
	public void upDateData(List<KDNode> _sublayers, List<KDNode> _subviews) {
		String temp = "";
		KDView sublayer;
		if (_sublayers != null) {
			// Loops over a toArray snapshot and casts each element to KDView, so a node of any
			// other type throws ClassCastException.
			for (Object obj : _sublayers.toArray()) {
				sublayer = (KDView) obj;
				String info = (String) sublayer.getValue("debugInfo");
				// Background layers add their image buffer to the label, and character layers add
				// their first image.
				if (sublayer instanceof BGLayer) {
					info += ":" + ((BGLayer) sublayer).imageBuffer;
				} else if (sublayer instanceof CHALayer) {
					info += ":" + ((CHALayer) sublayer).images[0];
				}
				// Hidden layers and fully transparent layers (opacity 0) are left out.
				if (sublayer.getVisible() && sublayer.getOpacity() != 0)
					temp += String.format("%s(%d)\n", info, sublayer.getTag());
			}
		}
		// When there is no capture layer, captureTag stays empty and the separator is plain
		// dashes.
		String captureTag = "";
		if (m_pEngine.m_pDisplay.m_captureLayer != null) {
			captureTag =  (String) m_pEngine.m_pDisplay.m_captureLayer.getValue("debugInfo");
		}
		temp += String.format("---------------" + captureTag + "------------------\n");
		if (_subviews != null) {
			for (Object obj : _subviews.toArray()) {
				sublayer = (KDView) obj;
				String info = (String) sublayer.getValue("debugInfo");
				if (sublayer instanceof BGLayer) {
					info += ":" + ((BGLayer) sublayer).imageBuffer;
				} else if (sublayer instanceof CHALayer) {
					info += ":" + ((CHALayer) sublayer).images[0];
				}
				// Subviews with a null or empty debug label are skipped, on top of the visibility
				// and opacity test.
				if (info != null && info.length() != 0)
					if (sublayer.getVisible() && sublayer.getOpacity() != 0)
						temp += String.format("%s(%d)\n",
								info, sublayer.getTag());
			}
		}
		debugContent.setString(temp);
	}


	public void updateSciptInfo(String filename, int line) {
		scriptInfo.text = String.format("%s %s [%d]", GlobalMacro.getMemoryUse(), filename, line);
	}
}
