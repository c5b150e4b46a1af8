/*
 * Holds fixed rects that the phone screens read for tap areas, image frames and text positions;
 * they are made once when the class loads. Only PHONE_RECT38 computes its rect, and three menu
 * constants are built from it, so changing its spacing moves them too.
 */
package com.cynerex.steinsgate.gameclass;

import org.kd.types.CGRect;

/**
 * Rects of the phone screens. PhoneView puts its display (200 x 250) at (32, 67) in the phone body;
 * inside the display the status bar takes rows 0-19 and the header images rows 20-40, and the
 * cancel button (50 x 25) sits over the left end of the header. Unless noted, a rect is in display
 * coordinates; rects used with drawText give the text baseline in their origin.
 */
public class Layout
{
	// Display and its client area below the header
	public static final CGRect PHONE_DISPLAY_CLIENT_FRAME	= CGRect.make(0, 41, 200, 209);	// list / mail scroll view in the display
	/**
	 * Same size as the client frame but with a zero origin, so a view given it fills that scroll
	 * view; 41 + 209 = 250, the display height, so the client area runs from just under header row
	 * 40 to the bottom edge.
	 */
	public static final CGRect PHONE_DISPLAY_CLIENT_BOUNDS	= CGRect.make(0, 0, 200, 209);	// mail view inside that scroll view
	
	// Standby: incoming call drawn over the "message" banner (200 x 90 at y 85)
	public static final CGRect PHONE_RECT1	= CGRect.make(13, 110, 174, 21);	// "receiving" text, 21 pt
	public static final CGRect PHONE_RECT2	= CGRect.make(13, 136, 174, 16);	// caller name, 16 pt
	/**
	 * The three text rows share x 13 and width 174, which leaves a 13 margin on each side of the
	 * 200 wide banner; the number row ends at 160 + 14 = 174, inside the banner's bottom at 175.
	 */
	public static final CGRect PHONE_RECT3	= CGRect.make(13, 160, 174, 14);	// caller number, 14 pt
	
	// Title in the header, right of the cancel button
	public static final CGRect PHONE_RECT4	= CGRect.make(56, 36, 140, 21);
	
	// "No mail" text in the box drawn at (20, 85); the text baseline is origin.y + 20
	public static final CGRect PHONE_RECT5	= CGRect.make(73, 111, 64, 20);
	
	// Standby: new mail and incoming call animations, above the banner
	public static final CGRect PHONE_RECT7	= CGRect.make(80, 40, 40, 40);
	/**
	 * Same rect as PHONE_RECT7, so both animations take one 40 x 40 spot, centred because 80 + 40
	 * / 2 = 100.
	 */
	public static final CGRect PHONE_RECT8	= CGRect.make(80, 40, 40, 40);
	
	// Mail menu (mode 1)
	public static final CGRect PHONE_RECT11	= CGRect.make(10, 50, 180, 30);		// inbox
	/**
	 * Menu rows step 35 down, a 30 high row plus a 5 gap, starting at y 50 just under the header.
	 */
	public static final CGRect PHONE_RECT12	= CGRect.make(10, 85, 180, 30);		// sent box
	/**
	 * Ends at 232 + 18 = 250, the bottom edge of the display.
	 */
	public static final CGRect PHONE_RECT13	= CGRect.make(0, 232, 200, 18);		// hint, below the menu image
	
	// Sending (mode 9) in the banner
	public static final CGRect PHONE_RECT16	= CGRect.make(13, 160, 174, 16);	// text baseline
	/**
	 * Centred across the display: 80 + 40 / 2 = 100.
	 */
	public static final CGRect PHONE_RECT17	= CGRect.make(80, 92, 40, 40);		// animation
	
	// Calling (mode 10) animation, above the "calling" text at y 120
	public static final CGRect PHONE_RECT18	= CGRect.make(70, 44, 60, 60);
	
	// Setting menu (mode 13)
	public static final CGRect PHONE_RECT19	= CGRect.make(10, 50, 180, 30);		// wallpaper
	public static final CGRect PHONE_RECT20	= CGRect.make(10, 85, 180, 30);		// call ring
	public static final CGRect PHONE_RECT21	= CGRect.make(10, 120, 180, 30);	// mail ring
	/**
	 * Ends at 222 + 26 = 248, just above the display's bottom.
	 */
	public static final CGRect PHONE_RECT24	= CGRect.make(0, 222, 200, 26);		// hint, below the menu image
	
	// Reply / attachment menu (mode 19), in a sub menu placed at y -20; the box is at (15, 100)
	// and the reply button at (30, 120, 100, 30)
	public static final CGRect PHONE_RECT25	= CGRect.make(30, 150, 100, 30);	// attachment under reply
	/**
	 * When it is shown alone, the attachment button takes the reply button's own rect; with both
	 * shown, it sits one 30 high row lower.
	 */
	public static final CGRect PHONE_RECT26	= CGRect.make(30, 120, 100, 30);	// attachment alone
	
	// Main menu (mode 20): 2 x 2 icons of 70 x 70
	public static final CGRect PHONE_RECT28	= CGRect.make(20, 60, 70, 70);		// mail
	/**
	 * The columns at x 20 and 110 leave 20 margins and a 20 gap: 20 + 70 + 20 + 70 + 20 = 200.
	 */
	public static final CGRect PHONE_RECT29	= CGRect.make(110, 60, 70, 70);		// address book
	public static final CGRect PHONE_RECT30	= CGRect.make(20, 150, 70, 70);		// network
	public static final CGRect PHONE_RECT31	= CGRect.make(110, 150, 70, 70);	// setting
	
	// Dialed number (mode 23), under the "Voice Only" text at y 120
	public static final CGRect PHONE_RECT32	= CGRect.make(5, 150, 190, 50);
	
	// Mail sent (mode 24) text baseline in the banner
	public static final CGRect PHONE_RECT33	= CGRect.make(13, 160, 174, 16);
	
	// Incoming (mode 25) animation
	public static final CGRect PHONE_RECT34	= CGRect.make(70, 44, 60, 60);
	
	// Send / save menu (mode 34) and address menu (mode 39), box at (15, 100)
	public static final CGRect PHONE_RECT35	= PHONE_RECT38(0);	// send
	/**
	 * Slot 1 is one step below slot 0, giving (30, 145, 140, 30).
	 */
	public static final CGRect PHONE_RECT36	= PHONE_RECT38(1);	// save
	public static final CGRect PHONE_RECT37	= PHONE_RECT38(0);	// call
	
	/**
	 * Slot n of the address menu: the mail button takes the slot under the call button when both
	 * are shown, or the first slot alone.
	 */
	public static CGRect PHONE_RECT38(int n)
	{
		// Each slot is 30 high and starts 35 below the last, so a 5 gap is left: n 0 gives y 110
		// and n 1 gives y 145.
		return CGRect.make(30, 110 + 35 * n, 140, 30);
	}
	
	// Sub menus of the setting lists, in the box (170 x 80) placed at (15, 90)
	public static final CGRect PHONE_RECT39	= CGRect.make(10, 8, 150, 30);		// wallpaper preview
	public static final CGRect PHONE_RECT40	= CGRect.make(10, 42, 150, 30);		// wallpaper set
	public static final CGRect PHONE_RECT41	= CGRect.make(10, 8, 150, 30);		// ring: first slot
	public static final CGRect PHONE_RECT42	= CGRect.make(10, 42, 150, 30);		// ring: set under preview
	/**
	 * Centred in the 80 high box: (80 - 30) / 2 = 25.
	 */
	public static final CGRect PHONE_RECT43	= CGRect.make(10, 25, 150, 30);		// vibration: set alone
	public static final CGRect PHONE_RECT44	= CGRect.make(10, 8, 150, 30);		// vibration: test
	/**
	 * Rows at y 8 and 42 leave a 4 gap and end at 72, inside the 80 high box.
	 */
	public static final CGRect PHONE_RECT45	= CGRect.make(10, 42, 150, 30);		// vibration: set under test
	
	// Music player (modes 107, 109, 115): "Music Player" at y 110, media circle at (40, 200)
	public static final CGRect PHONE_RECT46	= CGRect.make(75, 46, 50, 50);		// animation
	/**
	 * Ends at x 28 + 170 = 198, inside the 200 wide display.
	 */
	public static final CGRect PHONE_RECT48	= CGRect.make(28, 130, 170, 40);	// clock, 32 pt
	
	// Finish messages, in the box placed at (16, 90)
	public static final CGRect PHONE_RECT49	= CGRect.make(10, 8, 150, 66);		// up to three lines, 16 pt
	/**
	 * Covers the whole 170 x 80 box, so the text is centred across the box itself.
	 */
	public static final CGRect PHONE_RECT50	= CGRect.make(0, 0, 170, 80);		// "vibration test", centred
	
	// Previous / next mail buttons (24 x 19) at the right end of the header
	public static final CGRect PHONE_RECT60	= CGRect.make(146, 21, 24, 19);
	/**
	 * The buttons stand 4 apart: 146 + 24 = 170, and the next one runs from 174 to 198.
	 */
	public static final CGRect PHONE_RECT61	= CGRect.make(174, 21, 24, 19);
	
	// Mail view (PhoneMailView, 200 wide): header rows of 19 with a 20 x 19 icon at x 0; text
	// starts at x 24 and its baseline is origin.y + 16. Subjects wrap within the width, which
	// keeps clear of the 25 wide scroll bar.
	public static final CGRect PHONEMAIL_RECT1	= CGRect.make(148, 0, 24, 19);	// attachment icon, row 0
	/**
	 * Text rects end at 24 + 151 = 175, which is where the 25 wide scroll bar of the 200 wide view
	 * begins.
	 */
	public static final CGRect PHONEMAIL_RECT7	= CGRect.make(24, 0, 151, 19);	// date and time, row 0
	public static final CGRect PHONEMAIL_RECT8	= CGRect.make(24, 19, 151, 19);	// from / to, row 1
	/**
	 * Row n starts at 19 * n, so the subject's first baseline is 38 + 16 = 54.
	 */
	public static final CGRect PHONEMAIL_RECT9	= CGRect.make(24, 38, 151, 19);	// subject, row 2 on
	/**
	 * A draft has no date row, so each of its fields sits one row higher.
	 */
	public static final CGRect PHONEMAIL_RECT10	= CGRect.make(24, 0, 151, 19);	// draft: to, row 0
	public static final CGRect PHONEMAIL_RECT11	= CGRect.make(24, 19, 151, 19);	// draft: subject, row 1 on
}
