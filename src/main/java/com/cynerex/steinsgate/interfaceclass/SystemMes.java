/*
 * Builds a modal message view: a half-transparent black shade over the 800x480 screen, a window
 * image in the middle, and the message wrapped to the window width in a centred white label. The
 * label's height follows the number of wrapped lines, is capped by the window's margins, and is
 * centred vertically in the window.
 */
package com.cynerex.steinsgate.interfaceclass;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.otherclass.UIViewDraw;

import java.util.Vector;

import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * A system message over the whole screen: the text in a window on a dimmed screen. GameView
 * shows it in phase 18; a tap there removes it (tag 0x2700) and the script goes on.
 */
public class SystemMes extends KDView {

	private static final float WIN_X = 120;
	private static final float WIN_Y = 150;
	private static final float WIN_W = 560;
	private static final float WIN_H = 180;
	private static final float TEXT_MARGIN = 24;
	private static final int FONT_SIZE = 22;
	// KDTextLabel puts lines this far apart beyond the font height
	private static final float LINE_GAP = 2;

	public void initSystemMes(GameEngine pEngine, String strMes) {
		// Frames in this view take the values as given, without KDDirector.lp2px.
		setFrame(0, 0, 800, 480);
		setTag(0x2700);
		setColor(kdColor3B.ccTRANSPARENT);
		setValue("debugInfo", "SystemMes");

		KDView shade = new KDView();
		shade.setFrame(0, 0, 800, 480);
		shade.setColor(kdColor3B.ccBLACK);
		// An opacity of 128 out of 255 dims the screen by about half.
		shade.setOpacity(128);
		addSubview(shade);

		KDImageView window = new KDImageView();
		window.setImage(KDImage.createImageWithFile("sysmes_window"));
		window.setFrame(WIN_X, WIN_Y, WIN_W, WIN_H);
		addSubview(window);

		float textW = WIN_W - 2 * TEXT_MARGIN;
		// The text is wrapped to 512 wide, the window width less a 24 margin on each side, then
		// joined back with newlines for the label.
		Vector<String> lines = UIViewDraw.wrapText(strMes, (int) textW, "DroidSans", FONT_SIZE);
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(line);
		}
		// Line height is the height of M at the font size plus LINE_GAP; three lines of height 26
		// give 84, below the cap of 132.
		float lineH = UIViewDraw.getStringSize("M", "DroidSans", FONT_SIZE).height + LINE_GAP;
		float textH = Math.min(lines.size() * lineH, WIN_H - 2 * TEXT_MARGIN);

		KDTextLabel label = new KDTextLabel();
		// With text 84 high, the label's top is 150 + 48 = 198.
		label.setFrame(WIN_X + TEXT_MARGIN, WIN_Y + (WIN_H - textH) / 2, textW, textH);
		label.setFont("DroidSans", FONT_SIZE);
		label.setTextColor(kdColor3B.ccWHITE);
		label.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		label.setLineBreak(true);
		label.setString(text);
		addSubview(label);
	}
}
