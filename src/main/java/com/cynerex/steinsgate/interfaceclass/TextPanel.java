/*
 * initTextPanel loads the pictures and the message font. setMessageText then lays a whole message
 * out into Glyphs at once, each with its final x and line, starting from the cursor (m_fCurX,
 * m_nCurLine) that the previous layout left. drawMessageText only raises m_nDrawCount, and draw
 * paints the kept glyphs in full, the new ones up to that count, and then the mark.
 * initMessageCanvas must run before the next message is set, because it moves the shown glyphs
 * onto the page or clears it. draw, initMessageCanvas, initOldMessData and clearAlignment hold
 * GlobalMacro.m_drawTextLock while they touch the page state.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.util.ArrayList;

import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.kdColor3B;

/**
 * The message window: the speaker's name on a plate and the message typed out one character per
 * drawMessageText call (GameView.messageDisplay calls it at the message speed, holding
 * GlobalMacro.m_drawTextLock, and waits for m_bDrawComplete), then the blinking next mark.
 * <p>
 * The text of a page is kept as laid-out characters: the messages already shown (old message
 * data) and the one being typed. While variable 2305 is 1 the page keeps its messages, each new
 * one starting on a new line unless the previous ended in "%p"; otherwise every message starts
 * on a clean page.
 */
public class TextPanel extends KDView {

	// Window frame on the 800x480 screen, just above the bottom bar (y 445)
	private static final float PANEL_X = 0;
	private static final float PANEL_Y = 305;
	private static final float PANEL_W = 800;
	private static final float PANEL_H = 140;
	// Above the black bars (256), under the phone in manual mode (0x102)
	private static final int PANEL_TAG = 0x101;
	// The window picture is drawn see-through at this alpha
	private static final int WINDOW_ALPHA = 210;

	// Name plate and text area inside the window
	private static final float NAME_X = 30;
	private static final float NAME_Y = 4;
	private static final float NAME_TEXT_X = 42;
	private static final float TEXT_X = 50;
	private static final float TEXT_Y = 42;
	private static final float TEXT_W = 700;
	private static final float LINE_H = 30;
	private static final int MAX_LINES = 3;
	private static final float MARK_GAP = 4;
	private static final long MARK_BLINK_MS = 400;

	// Marks the end of a message that the next one continues on the same line
	private static final String CONTINUE_MARK = "%p";
	// Characters allowed to hang past the right edge rather than start a line
	private static final String HANGING_MARKS = "、。，．,.」』）)！？!?";

	/**
	 * One laid-out character: a whole code point as a string, its x from the left of the text
	 * area, its width as the paint measures it, and its line counted from 0.
	 */
	private static class Glyph {
		final String ch;
		final float x;
		final float w;
		final int line;

		Glyph(String ch_, float x_, float w_, int line_) {
			ch = ch_;
			x = x_;
			w = w_;
			line = line_;
		}
	}

	/**
	 * volatile so that the waiting thread sees the change made by setMessageText or
	 * drawMessageText.
	 */
	public volatile boolean m_bDrawComplete;

	private GameEngine m_pEngine;
	private KDImage m_imgWindow;
	private KDImage m_imgName;
	private KDImage m_imgNext;
	private KDImage m_imgPage;
	private Paint m_paintText;

	/**
	 * Glyphs of earlier messages, always drawn in full, and of the current message, drawn only up
	 * to m_nDrawCount.
	 */
	private ArrayList<Glyph> m_arrOldMess = new ArrayList<Glyph>();
	private ArrayList<Glyph> m_arrMess = new ArrayList<Glyph>();
	private int m_nDrawCount;
	private String m_strName;
	// where the next character goes
	private float m_fCurX;
	private int m_nCurLine;

	/**
	 * The mark is hidden either by hiddenComma or by the game menu, and it shows only when neither
	 * hides it; m_bCommaType picks its picture.
	 */
	private boolean m_bCommaHidden = true;
	private boolean m_bCommaMenu;
	private boolean m_bCommaType;

	public void initTextPanel(GameEngine pEngine) {
		m_pEngine = pEngine;
		setFrame(PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
		setTag(PANEL_TAG);
		setColor(kdColor3B.ccTRANSPARENT);
		setValue("debugInfo", "TextPanel");

		// A missing picture becomes null and is skipped when drawing.
		m_imgWindow = loadImage("mes_window");
		m_imgName = loadImage("mes_name");
		m_imgNext = loadImage("mes_next");
		m_imgPage = loadImage("mes_page");

		String fontName = "DroidSans";
		int fontSize = 21;
		// When the engine has a message font, it replaces the DroidSans 21 default; the same paint
		// is used for measuring and drawing, so the layout matches what is drawn.
		if (pEngine.m_fnMesFont != null) {
			fontName = pEngine.m_fnMesFont.m_strFontName;
			fontSize = pEngine.m_fnMesFont.m_nFontSize;
		}
		m_paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_paintText.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		m_paintText.setTextSize(fontSize);

		initOldMessData();
		initMessageCanvas();
		// The panel starts out complete, with nothing to type.
		m_bDrawComplete = true;
	}

	private static KDImage loadImage(String name) {
		KDImage image = KDImage.createImageWithFile(name);
		// An image without a bitmap is released and dropped, so callers need only the null check.
		if (image != null && image.getBitmap() == null) {
			KDImage.release(image);
			image = null;
		}
		return image;
	}

	/**
	 * Starts the canvas for a new message. The message shown so far stays on the page while
	 * variable 2305 is 1; otherwise the page is cleared.
	 */
	public void initMessageCanvas() {
		GlobalMacro.m_drawTextLock.lock();
		try {
			if (GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(2305)) == 1) {
				// Only the characters actually shown move onto the page; the cursor stays where
				// layout left it after the whole message.
				m_arrOldMess.addAll(m_arrMess.subList(0, Math.min(m_nDrawCount, m_arrMess.size())));
			} else {
				m_arrOldMess.clear();
				m_fCurX = 0;
				m_nCurLine = 0;
			}
			// The name belongs to the old message; setChrName sets the next one.
			m_arrMess = new ArrayList<Glyph>();
			m_nDrawCount = 0;
			m_strName = null;
			m_bCommaHidden = true;
		} finally {
			GlobalMacro.m_drawTextLock.unlock();
		}
	}

	/**
	 * Forgets the messages kept on the page; the next one starts at the top.
	 */
	public void initOldMessData() {
		GlobalMacro.m_drawTextLock.lock();
		try {
			m_arrOldMess.clear();
			m_fCurX = 0;
			m_nCurLine = 0;
		} finally {
			GlobalMacro.m_drawTextLock.unlock();
		}
	}

	/**
	 * The next message starts at the beginning of a line.
	 */
	public void clearAlignment() {
		GlobalMacro.m_drawTextLock.lock();
		try {
			// A cursor already at a line start is left alone, so no empty line appears.
			if (m_fCurX > 0) {
				m_fCurX = 0;
				m_nCurLine++;
			}
		} finally {
			GlobalMacro.m_drawTextLock.unlock();
		}
	}

	public void setMessageText(String strMes) {
		String text = (strMes == null) ? "" : strMes;
		// The trailing %p is never drawn.
		if (text.endsWith(CONTINUE_MARK)) {
			text = text.substring(0, text.length() - CONTINUE_MARK.length());
		}
		// layout moves the cursor past the message as it goes.
		ArrayList<Glyph> glyphs = layout(text, m_fCurX, m_nCurLine);
		// A message that runs past the last line starts a clean page
		if (lastLine(glyphs) >= MAX_LINES && (m_fCurX > 0 || m_nCurLine > 0)) {
			m_arrOldMess.clear();
			m_fCurX = 0;
			m_nCurLine = 0;
			glyphs = layout(text, 0, 0);
		}
		m_arrMess = glyphs;
		m_nDrawCount = 0;
		m_bCommaHidden = true;
		// a new message means the game menu has closed
		m_bCommaMenu = false;
		m_bDrawComplete = false;
	}

	public void setChrName(String strName) {
		m_strName = strName;
	}

	/**
	 * Shows one more character; all that remain when the player asked for the rest (quick read)
	 * or while skipping.
	 */
	public void drawMessageText() {
		// An empty message completes on the first call: the count goes to 1, is clamped back to 0,
		// and the flag is set.
		int count = m_arrMess.size();
		if (m_pEngine.m_bQuickRead || m_pEngine.isSkipping()) {
			m_nDrawCount = count;
		} else {
			m_nDrawCount++;
		}
		if (m_nDrawCount >= count) {
			m_nDrawCount = count;
			m_bDrawComplete = true;
		}
	}

	// Lays the text out from the given place and moves the cursor past it
	private ArrayList<Glyph> layout(String text, float startX, int startLine) {
		ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
		float x = startX;
		int line = startLine;
		int i = 0;
		// The walk goes by code point, so a character outside the basic plane stays one glyph.
		while (i < text.length()) {
			int next = text.offsetByCodePoints(i, 1);
			String ch = text.substring(i, next);
			i = next;
			// A line break makes no glyph; it starts the next line.
			if (ch.equals("\n")) {
				x = 0;
				line++;
				continue;
			}
			float w = m_paintText.measureText(ch);
			// A character wraps when it would pass TEXT_W, except at the start of a line (where
			// even one too wide stays) and for the closing marks, which hang past the edge. At x
			// 690, a character 21 wide goes to the next line at x 0, but 。 stays at 690.
			if (x > 0 && x + w > TEXT_W && HANGING_MARKS.indexOf(ch) < 0) {
				x = 0;
				line++;
			}
			glyphs.add(new Glyph(ch, x, w, line));
			x += w;
		}
		// These writes are the cursor update that setMessageText and initMessageCanvas rely on.
		m_fCurX = x;
		m_nCurLine = line;
		return glyphs;
	}

	private static int lastLine(ArrayList<Glyph> glyphs) {
		return glyphs.isEmpty() ? 0 : glyphs.get(glyphs.size() - 1).line;
	}

	public void hiddenComma(boolean bHide) {
		m_bCommaHidden = bHide;
	}

	/**
	 * The game menu hides the mark while it is open, whatever hiddenComma said.
	 */
	public void hideCommaForMenu(boolean bHide) {
		m_bCommaMenu = bHide;
	}

	/**
	 * false: the mark for the next line; true: the mark for the next page.
	 */
	public void changCommaType(boolean bType) {
		m_bCommaType = bType;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		int alpha = setDrawOption(canvas);
		// With alpha 0 nothing is drawn, and the canvas state is still restored.
		if (alpha == 0 || m_paintText == null) {
			canvas.restore();
			return;
		}
		GlobalMacro.m_drawTextLock.lock();
		try {
			// The window gets WINDOW_ALPHA of the view's alpha: 255 gives 210, and 128 gives 105.
			drawPicture(canvas, m_imgWindow, 0, 0, alpha * WINDOW_ALPHA / 255);

			if (m_strName != null && m_strName.length() > 0) {
				drawPicture(canvas, m_imgName, NAME_X, NAME_Y, alpha);
				drawString(canvas, m_strName, NAME_TEXT_X, NAME_Y + 2, alpha);
			}

			for (Glyph g : m_arrOldMess) {
				drawString(canvas, g.ch, TEXT_X + g.x, TEXT_Y + g.line * LINE_H, alpha);
			}
			int count = Math.min(m_nDrawCount, m_arrMess.size());
			for (int i = 0; i < count; i++) {
				Glyph g = m_arrMess.get(i);
				drawString(canvas, g.ch, TEXT_X + g.x, TEXT_Y + g.line * LINE_H, alpha);
			}

			if (m_bDrawComplete && !m_bCommaHidden && !m_bCommaMenu
					&& (SystemClock.uptimeMillis() / MARK_BLINK_MS) % 2 == 0) {
				drawMark(canvas, count, alpha);
			}
		} finally {
			GlobalMacro.m_drawTextLock.unlock();
		}
		canvas.restore();
	}

	// The mark follows the last character shown
	private void drawMark(Canvas canvas, int count, int alpha) {
		KDImage mark = m_bCommaType ? m_imgPage : m_imgNext;
		if (mark == null) {
			return;
		}
		// With no character on the page at all, the mark sits at the start of the first line.
		float x = 0;
		int line = 0;
		if (count > 0) {
			Glyph g = m_arrMess.get(count - 1);
			x = g.x + g.w;
			line = g.line;
		} else if (!m_arrOldMess.isEmpty()) {
			Glyph g = m_arrOldMess.get(m_arrOldMess.size() - 1);
			x = g.x + g.w;
			line = g.line;
		}
		float h = mark.getImageSize().height;
		// The mark is centred on the line: a mark 20 high starts (30 - 20) / 2 = 5 below the line
		// top.
		drawPicture(canvas, mark, TEXT_X + x + MARK_GAP, TEXT_Y + line * LINE_H + (LINE_H - h) / 2, alpha);
	}

	private void drawPicture(Canvas canvas, KDImage image, float x, float y, int alpha) {
		if (image == null) {
			return;
		}
		Bitmap bitmap = image.getBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		// paint_ is the view's own paint, so its alpha and filtering are set again on every call.
		paint_.setAlpha(alpha);
		paint_.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, x, y, paint_);
	}

	// Text with its top at y, white with a dark shadow
	private void drawString(Canvas canvas, String text, float x, float y, int alpha) {
		m_paintText.setColor(Color.argb(alpha, 255, 255, 255));
		m_paintText.setShadowLayer(2.0f, 1.5f, 1.5f, Color.argb(alpha, 0, 0, 0));
		// ascent is negative, so subtracting it puts the baseline that far down, and the top of
		// the text lands on y.
		canvas.drawText(text, x, y - m_paintText.ascent(), m_paintText);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		// The pictures are released and nulled, so any later draw skips them.
		KDImage.release(m_imgWindow);
		KDImage.release(m_imgName);
		KDImage.release(m_imgNext);
		KDImage.release(m_imgPage);
		m_imgWindow = null;
		m_imgName = null;
		m_imgNext = null;
		m_imgPage = null;
	}
}
