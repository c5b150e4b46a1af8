/*
 * Shows one mail attachment at a time, either as a centred image or as wrapped text in a scroll
 * panel, and tracks which attachment (m_nData), mode and page are current. setMode is the single
 * entry point: script modes rebuild the content, while manual mode either starts an attachment or
 * turns its page. Every content change goes through clearContent first, so at most one of the
 * image and the text panel is visible and the scroll limits always belong to the shown text.
 * Manual mode moves the view into GameView with insertView, keeping its former tag and opacity,
 * which leaveManual gives back through setPhoneAttachPRI.
 */
package com.cynerex.steinsgate.interfaceclass;

import android.graphics.Paint;
import android.view.MotionEvent;

import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.kd.layers.KDImageView;
import org.kd.layers.KDScrollView;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImage;
import org.kd.types.CGPoint;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

/**
 * View of a mail attachment over the game area. An attachment is an entry of the database's
 * attachData: "type" 1 holds text in "data" (one paragraph per entry), the other shown types hold
 * image names in "data" (one page per entry); an optional "tips" entry names a tip that opening it
 * unlocks.
 * 
 * ATT_MODE_TEXT and ATT_MODE_CG are driven by the script, which also sets the view's opacity; text
 * scrolls with scrollUP / scrollDown (or autoScroll while skipping) and the delegate hears when its
 * end has been seen. ATT_MODE_MAMUAL is opened by the player from the phone (game phase 502): the
 * view shows itself above the phone, each further call for the same attachment turns a page, and
 * after the last page it hides again and leaves phase 502.
 */
public class PhoneAttachView extends KDView
{
	public interface PhoneAttachViewDelegate
	{
		/**
		 * The end of the shown attachment has been reached.
		 */
		public void didSeePageEnd(PhoneAttachView attachView);
		
		/**
		 * The shown attachment unlocks the given tip.
		 */
		public void checkOpenTips(int tips);
	}
	
	public static final int ATT_MODE_TEXT	= 1;
	public static final int ATT_MODE_CG		= 2;
	public static final int ATT_MODE_MAMUAL	= 3;
	private static final int ATT_MODE_NONE	= 0;
	
	// Attachment type whose data is text
	private static final int ATTACH_TYPE_TEXT = 1;
	
	private static final int PHASE_MANUAL	= 502;
	private static final int PHASE_KEY_WAIT	= 503;
	
	// While the player views an attachment it sits in GameView above the phone (0x102) and the
	// phone trigger (0x103).
	private static final int MANUAL_VIEW_TAG = 0x104;
	
	// The view covers the game area: the game layer (800 x 410, at y 35 in GameView) holds it while
	// the script shows it, GameView itself while the player views it.
	private static final float AREA_TOP		= 35.0f;
	private static final float AREA_WIDTH	= 800.0f;
	private static final float AREA_HEIGHT	= 410.0f;
	
	// Text panel
	private static final float TEXT_X		= 100.0f;
	private static final float TEXT_Y		= 20.0f;
	private static final float TEXT_WIDTH	= 600.0f;
	private static final float TEXT_HEIGHT	= 370.0f;
	private static final float TEXT_MARGIN	= 16.0f;
	private static final float TEXT_BAR		= 25.0f;	// scroll bar width
	private static final float TEXT_FONT	= 24.0f;
	
	public PhoneAttachViewDelegate delegate;
	private GameEngine m_pEngine;
	
	/**
	 * m_nData is -1 whenever m_nMode is ATT_MODE_NONE; together they decide whether a manual call
	 * turns a page or starts over.
	 */
	private int m_nMode;
	private int m_nData;
	private int m_nPage;
	
	private KDImageView m_vwCG;
	private KDScrollView m_vwText;
	private KDTextLabel m_lbText;
	private boolean m_bTextShown;
	private float m_fLineHeight;
	/**
	 * m_fScrollPos runs from 0 to m_fScrollMax, the content height less the panel height; both are
	 * 0 when no text is shown.
	 */
	private float m_fScrollPos;
	private float m_fScrollMax;
	
	/**
	 * The saved tag and opacity hold meaning only while m_bManualOnTop is set.
	 */
	private boolean m_bManualOnTop;
	private int m_nSavedTag;
	private int m_nSavedOpacity;
	
	public Object initWithEngine(GameEngine pEngine)
	{
		m_pEngine = pEngine;
		setFrame(0.0f, 0.0f, AREA_WIDTH, AREA_HEIGHT);
		setColor(kdColor3B.ccBLACK);
		
		m_vwCG = new KDImageView();
		m_vwCG.setVisible(false);
		addSubview(m_vwCG);
		
		m_vwText = new KDScrollView();
		m_vwText.setFrame(TEXT_X, TEXT_Y, TEXT_WIDTH, TEXT_HEIGHT);
		m_vwText.setColor(kdColor3B.ccc3(0x1c, 0x22, 0x30));
		m_vwText.setClipsToBound(true);
		m_vwText.setVisible(false);
		addSubview(m_vwText);
		
		m_lbText = new KDTextLabel();
		m_lbText.setFont("DroidSans", TEXT_FONT);
		m_lbText.setTextColor(kdColor3B.ccWHITE);
		m_lbText.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
		m_lbText.setLineBreak(true);
		m_vwText.addScrollData(m_lbText);
		
		// Line pitch of KDTextLabel's line-break drawing
		Paint paint = new Paint();
		paint.setTextSize(TEXT_FONT);
		// Each part is rounded up separately and 2 is added; an ascent of -22.3 and a descent of
		// 5.9, for example, give 23 + 6 + 2 = 31.
		m_fLineHeight = (int)Math.ceil(-paint.ascent()) + (int)Math.ceil(paint.descent()) + 2;
		
		m_nMode = ATT_MODE_NONE;
		m_nData = -1;
		m_bManualOnTop = false;
		// While shown (opacity above 0) the view is the hit of a touch, so the phone's buttons
		// under it take none; the touch goes on to GameView, whose taps and swipes turn the pages
		// (game phases 502 and 503).
		setIsTouchEnabled(true);
		return this;
	}
	
	/**
	 * Shows attachment data in the given mode. A data value that names no attachment clears the
	 * view (and, in manual mode, closes it).
	 */
	public void setMode(int mode, int data)
	{
		// A pending auto-scroll is stopped first so it cannot scroll the new content or report its
		// end.
		unschedule("autoScrollStep");
		
		if( mode == ATT_MODE_MAMUAL )
		{
			// A repeated manual call for the shown attachment turns a page; any other attachment,
			// or a switch from another mode, starts from its first page.
			if( m_nMode == ATT_MODE_MAMUAL && m_nData == data )
			{
				nextManualPage();
			}
			else
			{
				startManual(data);
			}
			return;
		}
		
		// Script content is shown in the game layer, so a manual view still on top is put back
		// first; this does nothing when it is not on top.
		leaveManual();
		Hashtable<String, Object> attach = getAttachData(data);
		// Unknown data, or a mode other than text or CG (such as ATT_MODE_NONE), blanks the view.
		if( attach == null || (mode != ATT_MODE_TEXT && mode != ATT_MODE_CG) )
		{
			clearContent();
			m_nMode = ATT_MODE_NONE;
			m_nData = -1;
			return;
		}
		
		m_nMode = mode;
		m_nData = data;
		m_nPage = 0;
		if( mode == ATT_MODE_TEXT )
		{
			showText(getAttachText(attach));
		}
		else
		{
			List<Object> entries = getEntries(attach);
			// In CG mode only the first image is shown; later entries are reached only in manual
			// mode.
			showImage(entries.size() > 0 ? String.valueOf(entries.get(0)) : null);
		}
		checkTips(attach);
	}
	
	/**
	 * Moves the text on by a page. At the end (or with no text to move) the key wait of phase 503
	 * is over and the delegate is told.
	 */
	public void scrollUP()
	{
		unschedule("autoScrollStep");
		// Once the end is reached, each further call reports the end again.
		if( m_bTextShown && m_fScrollPos < m_fScrollMax )
		{
			scrollTo(m_fScrollPos + getPageStep());
		}
		else
		{
			pageEnd();
		}
	}
	
	/**
	 * Moves the text back by a page.
	 */
	public void scrollDown()
	{
		unschedule("autoScrollStep");
		if( m_bTextShown )
		{
			// scrollTo stops at 0, so scrolling back on the first page stays put.
			scrollTo(m_fScrollPos - getPageStep());
		}
	}
	
	/**
	 * Used while skipping: the text runs to its end by itself, a line at a time.
	 */
	public void autoScroll()
	{
		unschedule("autoScrollStep");
		// At 0.05 s per step and a 31-pixel line, the text moves about 620 pixels a second.
		schedule("autoScrollStep", 0.05f);
	}
	
	public void autoScrollStep(float dt)
	{
		if( m_bTextShown && m_fScrollPos < m_fScrollMax )
		{
			scrollTo(m_fScrollPos + m_fLineHeight);
		}
		else
		{
			unschedule("autoScrollStep");
			pageEnd();
		}
	}
	
	private void pageEnd()
	{
		// Only the key wait of phase 503 is left; in any other phase the delegate is still told.
		if( m_pEngine.getGamePhase() == PHASE_KEY_WAIT )
		{
			m_pEngine.rollbackGamePhase();
		}
		if( delegate != null )
		{
			delegate.didSeePageEnd(this);
		}
	}
	
	private float getPageStep()
	{
		// A page keeps its last line on screen
		float step = TEXT_HEIGHT - m_fLineHeight;
		return step > m_fLineHeight ? step : m_fLineHeight;
	}
	
	private void scrollTo(float pos)
	{
		// The upper clamp goes first, so with m_fScrollMax at 0 every position ends at 0.
		if( pos > m_fScrollMax ) pos = m_fScrollMax;
		if( pos < 0.0f ) pos = 0.0f;
		m_fScrollPos = pos;
		m_vwText.setScrollContentOffset(CGPoint.make(0.0f, pos));
	}
	
	// manual mode -------------------------------------------------------------
	
	private void startManual(int data)
	{
		Hashtable<String, Object> attach = getAttachData(data);
		if( attach == null )
		{
			closeManual();
			return;
		}
		
		// The former tag and opacity are saved only on entering, so switching attachments while on
		// top keeps the script's values rather than MANUAL_VIEW_TAG and 255.
		if( !m_bManualOnTop )
		{
			m_bManualOnTop = true;
			m_nSavedTag = getTag();
			m_nSavedOpacity = getOpacity();
			setTag(MANUAL_VIEW_TAG);
			// GameView's coordinates start at the top of the screen, so the view is moved down by
			// AREA_TOP to stay over the game area.
			setFrame(0.0f, AREA_TOP, AREA_WIDTH, AREA_HEIGHT);
			m_pEngine.m_pDisplay.insertView(this);
		}
		setOpacity(255);
		
		m_nMode = ATT_MODE_MAMUAL;
		m_nData = data;
		m_nPage = 0;
		// Manual mode picks the display from the attachment's own type, not from a requested mode.
		if( getAttachType(attach) == ATTACH_TYPE_TEXT )
		{
			showText(getAttachText(attach));
		}
		else
		{
			List<Object> entries = getEntries(attach);
			showImage(entries.size() > 0 ? String.valueOf(entries.get(0)) : null);
		}
		checkTips(attach);
	}
	
	private void nextManualPage()
	{
		Hashtable<String, Object> attach = getAttachData(m_nData);
		if( attach == null )
		{
			closeManual();
			return;
		}
		
		if( getAttachType(attach) == ATTACH_TYPE_TEXT )
		{
			// The call after the text has reached its end closes the view.
			if( m_fScrollPos < m_fScrollMax )
			{
				scrollTo(m_fScrollPos + getPageStep());
			}
			else
			{
				closeManual();
			}
		}
		else
		{
			List<Object> entries = getEntries(attach);
			// Past the last image the view closes; an attachment with no images closes on the
			// first turn.
			m_nPage++;
			if( m_nPage < entries.size() )
			{
				showImage(String.valueOf(entries.get(m_nPage)));
			}
			else
			{
				closeManual();
			}
		}
	}
	
	private void closeManual()
	{
		clearContent();
		m_nMode = ATT_MODE_NONE;
		m_nData = -1;
		leaveManual();
		// The phase is rolled back only if it is still 502, and only after the view has been put
		// back in the game layer.
		if( m_pEngine.getGamePhase() == PHASE_MANUAL )
		{
			m_pEngine.rollbackGamePhase();
		}
	}
	
	/**
	 * Puts the view back into the game layer at the priority and opacity the script gave it.
	 */
	private void leaveManual()
	{
		if( m_bManualOnTop )
		{
			m_bManualOnTop = false;
			setOpacity(m_nSavedOpacity);
			setFrame(0.0f, 0.0f, AREA_WIDTH, AREA_HEIGHT);
			m_pEngine.m_pDisplay.setPhoneAttachPRI(m_nSavedTag);
		}
	}
	
	// touches: taken by none of the views below, left to GameView --------------
	
	@Override
	public boolean kdTouchesBegan(MotionEvent event)
	{
		return true;
	}
	
	@Override
	public boolean kdTouchesMoved(MotionEvent event)
	{
		return true;
	}
	
	@Override
	public boolean kdTouchesEnded(MotionEvent event)
	{
		return true;
	}
	
	// content -----------------------------------------------------------------
	
	private Hashtable<String, Object> getAttachData(int data)
	{
		ArrayList<Object> list = m_pEngine.m_database.attachData;
		// The index is checked against attachData before getAttach is called; null means there is
		// no such attachment.
		if( list == null || data < 0 || data >= list.size() )
		{
			return null;
		}
		return m_pEngine.m_database.getAttach(data);
	}
	
	private int getAttachType(Hashtable<String, Object> attach)
	{
		return GlobalMacro.ObjectToInt(attach.get("type"));
	}
	
	@SuppressWarnings("unchecked")
	private List<Object> getEntries(Hashtable<String, Object> attach)
	{
		Object data = attach.get("data");
		// data may be a list of entries or a single value; a single value becomes a one-entry list
		// and null an empty one.
		if( data instanceof List )
		{
			return (List<Object>) data;
		}
		List<Object> entries = new ArrayList<Object>();
		if( data != null )
		{
			entries.add(data);
		}
		return entries;
	}
	
	private String getAttachText(Hashtable<String, Object> attach)
	{
		StringBuilder text = new StringBuilder();
		List<Object> entries = getEntries(attach);
		for( int i=0; i<entries.size(); i++ )
		{
			// Entries are joined with a line break so showText treats each one as its own
			// paragraph.
			if( i > 0 ) text.append('\n');
			text.append(String.valueOf(entries.get(i)));
		}
		return text.toString();
	}
	
	private void checkTips(Hashtable<String, Object> attach)
	{
		if( delegate != null && attach.get("tips") != null )
		{
			int tips = GlobalMacro.ObjectToInt(attach.get("tips"));
			// Negative tip numbers are not passed on.
			if( tips >= 0 )
			{
				delegate.checkOpenTips(tips);
			}
		}
	}
	
	private void clearContent()
	{
		m_vwCG.setVisible(false);
		m_vwCG.setImage(null);
		m_vwText.setVisible(false);
		m_lbText.setString("");
		m_bTextShown = false;
		m_fScrollPos = 0.0f;
		m_fScrollMax = 0.0f;
	}
	
	private void showImage(String imageName)
	{
		clearContent();
		if( imageName == null )
		{
			return;
		}
		KDImage image = KDImage.createImageWithFile(imageName);
		// An image that fails to load is released and the view stays blank.
		if( image == null || image.getBitmap() == null )
		{
			KDImage.release(image);
			return;
		}
		m_vwCG.initWithImage(image);
		CGSize size = image.getImageSize();
		// Centred in the 800 x 410 area: a 600 x 300 image lands at (100, 55).
		m_vwCG.setPosition((AREA_WIDTH - size.width) / 2.0f, (AREA_HEIGHT - size.height) / 2.0f);
		m_vwCG.setVisible(true);
	}
	
	private void showText(String text)
	{
		clearContent();
		// 600 less two 16-pixel margins and the 25-pixel scroll bar leaves 543 pixels for text.
		float textWidth = TEXT_WIDTH - TEXT_MARGIN * 2 - TEXT_BAR;
		
		// KDTextLabel breaks lines only at '\n', so the text is wrapped to the panel here.
		Paint paint = new Paint();
		paint.setTextSize(TEXT_FONT);
		StringBuilder wrapped = new StringBuilder();
		int nLines = 0;
		// The -1 limit keeps trailing empty paragraphs, so text that ends in a line break still
		// ends with an empty line.
		String[] paragraphs = text.split("\n", -1);
		for( int p=0; p<paragraphs.length; p++ )
		{
			String paragraph = paragraphs[p];
			String line = "";
			for( int i=0; i<paragraph.length(); i++ )
			{
				String next = line + paragraph.charAt(i);
				// Characters are added one at a time and the line is broken before the one that
				// would overflow; a line always keeps at least one character, so a character wider
				// than the panel still moves on.
				if( line.length() > 0 && paint.measureText(next) > textWidth )
				{
					wrapped.append(line).append('\n');
					nLines++;
					line = String.valueOf(paragraph.charAt(i));
				}
				else
				{
					line = next;
				}
			}
			// An empty paragraph still takes a line; a space keeps it from being dropped by split.
			wrapped.append(line.length() > 0 ? line : " ");
			nLines++;
			if( p < paragraphs.length - 1 )
			{
				wrapped.append('\n');
			}
		}
		
		// The label is sized to exactly the counted lines at the measured pitch.
		float textHeight = nLines * m_fLineHeight;
		m_lbText.setString(wrapped.toString());
		m_lbText.setFrame(TEXT_MARGIN, TEXT_MARGIN, textWidth, textHeight);
		
		float contentHeight = textHeight + TEXT_MARGIN * 2;
		if( contentHeight < TEXT_HEIGHT )
		{
			contentHeight = TEXT_HEIGHT;
		}
		m_vwText.setScrollContentSize(CGSize.make(TEXT_WIDTH, contentHeight));
		// The content is at least the panel height, so m_fScrollMax is never negative; 20 lines
		// give 20 × 31 + 32 = 652, a limit of 282, which one 339-pixel page reaches.
		m_fScrollMax = contentHeight - TEXT_HEIGHT;
		m_fScrollPos = 0.0f;
		m_vwText.setVisible(true);
		m_bTextShown = true;
	}
}
