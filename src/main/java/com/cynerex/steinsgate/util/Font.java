/*
 * Plain holder of a font family name and size; the constructor stores both exactly as given.
 */
package com.cynerex.steinsgate.util;

import android.app.Activity;

/**
 * A text font of the game: a font family name, as Typeface.create takes it, and a size in
 * points.
 */
public class Font {
	public String m_strFontName;
	public int m_nFontSize;

	public Font(Activity app, String fontName, int fontSize) {
		m_strFontName = fontName;
		m_nFontSize = fontSize;
	}
}
