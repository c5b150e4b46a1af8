/*
 * Builds a 3-by-4 grid of digit, star and sharp keys plus clear and call keys, all sending
 * keyPressed with their tag. The number lives only in the engine's string variable. It is read
 * anew on every press and written back after each change, so a number set by the script shows on
 * the pad too. Each change is followed by phoneDialPushButton so the phone redraws.
 */
package com.cynerex.steinsgate.interfaceclass;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.layers.KDButton;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Dial pad shown left of the phone while a script waits for a number (GameView.phoneInput). The
 * number is kept in string variable 2250, which the phone's number screen (mode 23) shows: each
 * key changes it and asks the delegate to redraw the phone, and the call key hands the number over.
 */
public class PhoneDialView extends KDView
{
	public interface PhoneDialPADDelegate
	{
		/**
		 * The call key was pressed with a number in variable 2250; the pad has finished.
		 */
		public void phoneDialPadDidInput(PhoneDialView dialView);
		
		/**
		 * The number in variable 2250 changed.
		 */
		public void phoneDialPushButton(PhoneDialView dialView);
	}
	
	// Variable that holds the dialed number
	private static final int DIAL_NUMBER_VAR = 2250;
	// Longest number the phone's display can show
	private static final int MAX_DIGITS = 11;
	
	// Key tags: 0 to 9 are the digits
	private static final int KEY_STAR	= 10;
	private static final int KEY_SHARP	= 11;
	private static final int KEY_CLEAR	= 12;
	private static final int KEY_CALL	= 13;
	
	// Characters and image names of keys 0 to 11
	private static final String KEY_CHARS = "0123456789*#";
	private static final String[] KEY_IMAGES = {
		"dial_0", "dial_1", "dial_2", "dial_3", "dial_4", "dial_5",
		"dial_6", "dial_7", "dial_8", "dial_9", "dial_star", "dial_sharp" };
	// Keys in reading order, three to a row
	private static final int[] KEY_ORDER = { 1, 2, 3, 4, 5, 6, 7, 8, 9, KEY_STAR, 0, KEY_SHARP };
	
	// Pad body left of the phone (the phone starts at x 538)
	private static final float PAD_X		= 270.0f;
	private static final float PAD_Y		= 100.0f;
	private static final float PAD_WIDTH	= 240.0f;
	private static final float PAD_HEIGHT	= 322.0f;
	
	public PhoneDialPADDelegate delegate;
	private GameEngine m_pEngine;
	
	public Object initWithEngine(GameEngine pEngine)
	{
		m_pEngine = pEngine;
		setFrame(PAD_X, PAD_Y, PAD_WIDTH, PAD_HEIGHT);
		setColor(kdColor3B.ccc3(0x26, 0x2b, 0x33));
		
		// 70 x 56 keys, 75 apart across and 62 apart down
		for( int i=0; i<KEY_ORDER.length; i++ )
		{
			int key = KEY_ORDER[i];
			// i % 3 picks the column and i / 3 the row: key 0, at position 10, sits at (85, 196).
			float x = 10.0f + (i % 3) * 75.0f;
			float y = 10.0f + (i / 3) * 62.0f;
			addKey(key, KEY_IMAGES[key], x, y);
		}
		// The clear and call keys sit below the fourth row, which ends at 196 + 56 = 252.
		addKey(KEY_CLEAR, "dial_clear", 10.0f, 258.0f);
		addKey(KEY_CALL, "dial_call", 123.0f, 258.0f);
		
		return this;
	}
	
	private void addKey(int nTag, String imageName, float x, float y)
	{
		KDButton btn = new KDButton();
		// The normal image sets the key's size, so it goes first.
		btn.setImage(KDImage.createImageWithFile(imageName), KDButton.CotrolState.Normal);
		btn.setImage(KDImage.createImageWithFile(imageName + "_on"), KDButton.CotrolState.Selected);
		btn.setPosition(x, y);
		btn.setTag(nTag);
		btn.addTarget(this, "keyPressed");
		addSubview(btn);
	}
	
	private String getNumber()
	{
		// A variable with no value counts as an empty number.
		Object value = m_pEngine.VAR_STRING_VALUE(DIAL_NUMBER_VAR, 0, 0);
		if( value == null )
		{
			return "";
		}
		return value.toString();
	}
	
	/**
	 * Target of every key; the key's tag tells which one was pressed.
	 */
	public void keyPressed(Object sender)
	{
		int nKey = ((KDButton) sender).getTag();
		String number = getNumber();
		
		switch( nKey )
		{
		case KEY_CALL:
			// Nothing to call yet: the pad stays.
			if( number.length() > 0 && delegate != null )
			{
				delegate.phoneDialPadDidInput(this);
			}
			return;
			
		case KEY_CLEAR:
			// Clearing an empty number returns early, without writing the variable or notifying
			// the delegate.
			if( number.length() == 0 )
			{
				return;
			}
			number = number.substring(0, number.length() - 1);
			break;
			
		default:
			// Tags outside 0 to 11 and presses on a full 11-digit number are dropped, so a twelfth
			// digit never appears.
			if( nKey < 0 || nKey >= KEY_CHARS.length() || number.length() >= MAX_DIGITS )
			{
				return;
			}
			number = number + KEY_CHARS.charAt(nKey);
			break;
		}
		
		// The variable is written before the delegate is told, so the redraw reads the new number.
		m_pEngine.SET_VAR_STRING_VALUE(DIAL_NUMBER_VAR, 0, 0, number);
		if( delegate != null )
		{
			delegate.phoneDialPushButton(this);
		}
	}
}
