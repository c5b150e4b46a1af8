/*
 * Renders the label's text once into an ARGB bitmap the size of the view's content area, then
 * draws that bitmap on each draw call. The font, size, colour, shadow, alignment and line-break
 * setters only store fields. setString reads those fields, so a change takes effect on the next
 * setString. setString releases the previous rendering and stores the new bitmap through the
 * shared image cache, and cleanup releases it. getStringSize measures the current text as one line
 * with the same font settings.
 */
package org.kd.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.kd.nodes.KDImage;
import org.kd.nodes.KDImageCache;
import org.kd.protocols.KDLabelProtocol;
import org.kd.types.CGPoint;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

public class KDAltasTextLabel extends KDView implements KDLabelProtocol {
		
   public enum TextAlignment {
		LEFT, CENTER, RIGHT
	};
	
	public String text = "";
	
	protected String fontName = "serif";//set to default 
	protected float fontSize = 20.0f;
	protected TextAlignment textAlignment = TextAlignment.CENTER;
	protected kdColor3B textColor = kdColor3B.ccWHITE;
	protected kdColor3B shadowColor = kdColor3B.ccTRANSPARENT;
	protected float shadowRadius = 0.0f;
	protected CGPoint shadowOffset = CGPoint.zero();
	protected boolean bLineBreak = false;
	/**
	 * Rendering of the current text. It is null until the first setString, replaced on every
	 * setString call and released in cleanup.
	 */
	protected KDImage txtImage;
	
	public KDAltasTextLabel() {
		super();
		setColor(kdColor3B.ccTRANSPARENT);
	}
	
	@Override
	public void setString(CharSequence label) {
		text = label.toString();
		KDImage.release(txtImage);
		
		Paint paintTmp = new Paint();
		
		// The bitmap takes the current content size, so the size must be set before setString;
		// Android's createBitmap rejects a width or height of zero.
		Bitmap bitmap = Bitmap.createBitmap((int)contentSize_.width, (int)contentSize_.height, Bitmap.Config.ARGB_8888);
		Canvas canvasTmp = new Canvas(bitmap);
		Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
		
		paintTmp.setAntiAlias(true);
		paintTmp.setTypeface(typeface);
        paintTmp.setTextSize(fontSize);
        // A component of -1 in the text colour makes the text itself transparent.
        if (textColor.r != -1 && textColor.g != -1 && textColor.b != -1)
        {
        	paintTmp.setColor(Color.rgb(textColor.r, textColor.g, textColor.b));	
        }
        else
        {
        	paintTmp.setColor(Color.TRANSPARENT);
        }
        paintTmp.setShadowLayer(shadowRadius, shadowOffset.x, shadowOffset.y, Color.rgb(shadowColor.r, shadowColor.g, shadowColor.b));
        
        // ascent() is negative above the baseline, hence the sign flip; both values are rounded up
        // to whole pixels.
        int ascent = (int) Math.ceil(-paintTmp.ascent());
        int descent = (int) Math.ceil(paintTmp.descent());
        
        String []str = text.split("\n");
        
        // Lines are stacked only when line breaks are on and the text holds a newline. Otherwise
        // the whole text, newlines included, is drawn as one vertically centred line.
        if (bLineBreak && str.length > 1)
        {
        	int yPos = 0;
        	int textHeight = ascent+descent;
        	// Lines start at the top, 1 pixel down, each one ascent+descent+2 below the last: with
        	// ascent 19 and descent 5 the baselines fall at 20, 46 and 72.
        	for (int i = 0;i<str.length;i++)
        	{
        		int textWidth = (int) Math.ceil(paintTmp.measureText(str[i]));
        		// Lines are centred by default: a 200-wide view and an 80-wide line give xPos 60,
        		// and RIGHT gives 120. A line wider than the view gets a negative x.
        		int xPos = ((int)getContentSize().width - textWidth) / 2;
        		switch(textAlignment) {
        		case LEFT:
        			xPos = 0;
        			break;
        		case RIGHT:
        			xPos = ((int)getContentSize().width - textWidth);
        			break;
        		}
        		canvasTmp.drawText(str[i], xPos, yPos+ascent+1, paintTmp);
        		yPos += textHeight+2;
        	}
        }
        else
        {
	        int textWidth = (int) Math.ceil(paintTmp.measureText(text));
	        int textHeight = ascent+descent;
	        
	        // Vertical centring: a 50-high view with textHeight 24 gives yPos 13, and with ascent
	        // 19 the baseline is at 13+19=32.
	        int yPos = ((int)getContentSize().height - textHeight) / 2;
	        int xPos = ((int)getContentSize().width - textWidth) / 2;
	
	        switch(textAlignment) {
	        	case LEFT:
	        		xPos = 0;
	        		break;
	        	case RIGHT:
	        		xPos = ((int)getContentSize().width - textWidth);
	        		break;
	        }
	        
	        canvasTmp.drawText(text, xPos, ascent+yPos, paintTmp);
        }
        
        // The image is stored with a null key; the returned image is what draw and cleanup use.
        txtImage = KDImageCache.sharedImageCache().addImage(bitmap, null);
	}
	
	public String getString() {
		return text;
	}

	public void setFont(String fontName_, float fontSize_) {
		fontName = new String(fontName_);
		fontSize = fontSize_;
		
	}

	public void setTextColor(kdColor3B textColor_) {
		this.textColor = textColor_;
	}

	public void setTextAlignment(TextAlignment alignment) {
		textAlignment = alignment;
	}

	public void getTextAlignment(TextAlignment alignment) {
		textAlignment = alignment;
	}

	public kdColor3B getTextColor() {
		return textColor;
	}

	public void setShadowColor(kdColor3B shadowColor_) {
		shadowColor = shadowColor_;
	}

	public kdColor3B getShaowColor() {
		return shadowColor;
	}

	public void setShadowOffset(float radius, CGPoint offset) {
		shadowRadius = radius;
		shadowOffset = offset;
	}

	public void setLineBreak(boolean lineBreak) {
		bLineBreak = lineBreak;
	}
	
	/**
	 * Measures the text as a single line without anti-aliasing, ignoring bLineBreak and the
	 * content size.
	 */
	public CGSize getStringSize() {
		CGSize szString = CGSize.zero(); 
		Paint paint = new Paint();
		Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
		
		paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
		
        int ascent = (int) Math.ceil(-paint.ascent());
        int descent = (int) Math.ceil(paint.descent());
        int textWidth = (int) Math.ceil(paint.measureText(text));
		
        szString.width = textWidth;
        szString.height = ascent+descent;
		
		return szString;
	}
	
	@Override    
	public void draw(Canvas canvas) {
		canvas.save();
		
		int opacity = setDrawOption(canvas);
		
		drawBackgroundColor(canvas, opacity, color_);

		// The background colour is drawn even when the text is blank or fully transparent; only
		// the text bitmap is skipped.
		if (text.trim().equals("") || opacity == 0) {
			canvas.restore();
			return;
		}
		
		if(txtImage != null) {
			paint_.setFilterBitmap(true);
			paint_.setDither(true);
			
			canvas.drawBitmap(txtImage.getBitmap(), 0, 0, paint_);
		}
		
		canvas.restore();
	}
	@Override
	public void cleanup() {
		super.cleanup();
		KDImage.release(txtImage);
		txtImage = null;
	}
}
