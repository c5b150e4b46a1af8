/*
 * Shows a clock label over a background image and refreshes its text from Calendar every second.
 * initDateView draws the text once straight away, so the label is not blank for the first second,
 * and then schedules updateDate.
 */
package com.cynerex.steinsgate.interfaceclass;

import com.cynerex.steinsgate.gameclass.GameEngine;

import java.util.Calendar;

import org.kd.layers.KDImageView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * The clock shown in the corner of the game area while flag 2616 is set (GameView.showDate):
 * the local date and time, "MM/DD hh:mm", refreshed every second.
 */
public class DateView extends KDView {

	private static final float DATE_X = 12;
	private static final float DATE_Y = 8;
	private static final float DATE_W = 200;
	private static final float DATE_H = 36;

	private KDTextLabel m_lblDate;

	public void initDateView(GameEngine pEngine, int nType) {
		// Frame values are used as given, without lp2px.
		setFrame(DATE_X, DATE_Y, DATE_W, DATE_H);
		setColor(kdColor3B.ccTRANSPARENT);
		setValue("debugInfo", "DateView");

		KDImageView back = new KDImageView();
		back.setImage(KDImage.createImageWithFile("date_back"));
		back.setFrame(0, 0, DATE_W, DATE_H);
		addSubview(back);

		m_lblDate = new KDTextLabel();
		m_lblDate.setFrame(0, 0, DATE_W, DATE_H);
		m_lblDate.setFont("DroidSans", 22);
		m_lblDate.setTextColor(kdColor3B.ccWHITE);
		m_lblDate.setTextAlignment(KDTextLabel.TextAlignment.CENTER);
		addSubview(m_lblDate);

		updateDate(0);
		schedule("updateDate", 1.0f);
	}

	public void updateDate(float dt) {
		Calendar now = Calendar.getInstance();
		// MONTH is zero-based, hence the + 1, so month index 6 prints as 07. HOUR_OF_DAY gives
		// 24-hour time, and every field is zero-padded to two digits.
		m_lblDate.setString(String.format("%02d/%02d %02d:%02d", now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)));
	}
}
