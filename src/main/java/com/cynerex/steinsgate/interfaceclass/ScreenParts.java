/*
 * Static helpers for the screens of this package: buttons and labels sized in logical pixels, a
 * word wrapper that measures text with an Android Paint, and functions that let a screen claim and
 * release the director's single current touch item. touchesBegan, touchesEnded and releaseTouch
 * share that director state. A screen that takes a touch must end or release it; otherwise
 * touchesBegan does not offer later touches to the views.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Paint;
import android.view.MotionEvent;

import org.kd.base.KDDirector;
import org.kd.layers.KDButton;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * Small parts the screens of this package share: buttons, labels, text wrapping and the touch
 * handling of a screen that keeps the touches on it from reaching the views below.
 */
class ScreenParts {

	/**
	 * A transparent button with a normal and a selected image that calls btnClick on target.
	 */
	static KDButton createButton(Object target, int x, int y, int w, int h, String normal, String selected, int tag)
	{
		KDButton button = new KDButton();
		// Sizes are logical pixels converted here, so callers pass values in the 800x480 layout.
		button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		button.setColor(kdColor3B.ccTRANSPARENT);
		button.setImage(KDImage.createImageWithFile(normal), KDButton.CotrolState.Normal);
		button.setImage(KDImage.createImageWithFile(selected), KDButton.CotrolState.Selected);
		button.addTarget(target, "btnClick");
		button.setTag(tag);
		return button;
	}

	/**
	 * A button with the images strImage and strImage + "_x" that calls selector on parent, added to parent.
	 */
	static KDButton addButton(KDView parent, String selector, String strImage, int nTag, int x, int y, int w, int h)
	{
		KDButton button = new KDButton();
		button.setImage(KDImage.createImageWithFile(strImage), KDButton.CotrolState.Normal);
		// The selected image is always the normal name plus _x, so each button needs a matching _x
		// image.
		button.setImage(KDImage.createImageWithFile(strImage + "_x"), KDButton.CotrolState.Selected);
		button.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		button.addTarget(parent, selector);
		button.setTag(nTag);
		parent.addSubview(button);
		return button;
	}

	/**
	 * A white label on a transparent ground; tag 0 leaves the label untagged.
	 */
	static KDTextLabel createLabel(int x, int y, int w, int h, String text, float size, KDTextLabel.TextAlignment align, int tag)
	{
		KDTextLabel label = new KDTextLabel();
		label.setFrame(KDDirector.lp2px(x), KDDirector.lp2px(y), KDDirector.lp2px(w), KDDirector.lp2px(h));
		label.setFont("DroidSans", size);
		label.setTextColor(kdColor3B.ccWHITE);
		label.setColor(kdColor3B.ccTRANSPARENT);
		label.setTextAlignment(align);
		label.setString(text);
		// Zero means untagged, so this helper can never give a label tag 0.
		if (tag != 0)
			label.setTag(tag);
		return label;
	}

	static String str(Object value)
	{
		// Keeps null as null instead of turning it into the text null.
		return value == null ? null : value.toString();
	}

	/**
	 * Breaks the text into lines no wider than fWidth at the given font size.
	 */
	static String wrapText(String strText, float fFontSize, float fWidth)
	{
		Paint paint = new Paint();
		paint.setTextSize(fFontSize);
		StringBuilder result = new StringBuilder();
		StringBuilder line = new StringBuilder();
		// The line is measured again for each new character, so a long text costs one measurement
		// per character.
		for (int i = 0; i < strText.length(); i++)
		{
			char c = strText.charAt(i);
			if (c == '\n')
			{
				result.append(line).append('\n');
				line.setLength(0);
				continue;
			}
			// An empty line always takes its first character, so a single glyph wider than fWidth
			// still gets a line of its own.
			if (line.length() > 0 && paint.measureText(line.toString() + c) > fWidth)
			{
				// text with spaces breaks after its last word that fits
				int nSpace = line.lastIndexOf(" ");
				// A break at a space is taken only past position 0; if 'ab cd' fits but 'ab cde'
				// does not, the text breaks into 'ab' and 'cde', while text without spaces breaks
				// at the character.
				if (c != ' ' && nSpace > 0)
				{
					result.append(line, 0, nSpace).append('\n');
					line.delete(0, nSpace + 1);
				}
				else
				{
					result.append(line).append('\n');
					line.setLength(0);
					// A space that caused the break is dropped rather than starting the next line.
					if (c == ' ')
					{
						continue;
					}
				}
			}
			line.append(c);
		}
		// The last line gets no trailing newline.
		result.append(line);
		return result.toString();
	}

	/**
	 * A touch starting while nothing holds the touches is offered to the views; true (pass it on)
	 * unless view took it.
	 */
	static boolean touchesBegan(KDView view, MotionEvent event)
	{
		KDDirector director = KDDirector.sharedDirector();
		// Hit testing runs only when no view holds the touch and the director is waiting.
		if (director.getCurrentTouchItem() == null
				&& director.getTouchState() == KDDirector.TouchState.kMenuStateWaiting)
		{
			director.getMainView().checkViewWithPoint(event);
		}
		// false tells the caller that the touch belongs to this view.
		return director.getCurrentTouchItem() != view;
	}

	/**
	 * Ends a touch that view holds (false: handled); true passes any other touch on.
	 */
	static boolean touchesEnded(KDView view)
	{
		KDDirector director = KDDirector.sharedDirector();
		if (director.getCurrentTouchItem() == view)
		{
			// Clearing the item and resetting the state lets the next touchesBegan hit-test again.
			director.setCurrentTouchItem(null);
			director.setTouchState(KDDirector.TouchState.kMenuStateWaiting);
			return false;
		}
		return true;
	}

	/**
	 * Lets go of the touches view holds, for a screen being removed.
	 */
	static void releaseTouch(KDView view)
	{
		if (KDDirector.sharedDirector().getCurrentTouchItem() == view)
		{
			KDDirector.sharedDirector().setCurrentTouchItem(null);
			KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		}
	}
}
