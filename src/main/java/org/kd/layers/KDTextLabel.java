/*
 * Draws a text string into the node's frame with a chosen font, size, color, shadow and horizontal
 * alignment. The text is drawn either as one vertically centered line or as lines split on
 * newlines and stacked from the top. Setters only store values; draw rebuilds the typeface and
 * paint settings on every call. getStringSize gives the single-line size of the text.
 */
package org.kd.layers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.kd.protocols.KDLabelProtocol;
import org.kd.types.CGPoint;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

public class KDTextLabel extends KDView implements KDLabelProtocol
{
	public enum TextAlignment
	{
		LEFT, CENTER, RIGHT
	}

	public String text = "";
	protected String fontName = "serif";
	protected float fontSize = 20.0f;

	protected TextAlignment textAlignment = TextAlignment.CENTER;

	protected kdColor3B textColor = kdColor3B.ccWHITE;
	protected kdColor3B shadowColor = kdColor3B.ccTRANSPARENT;
	protected float shadowRadius = 0.0f;
	protected CGPoint shadowOffset = CGPoint.zero();
    protected boolean bLineBreak = false;
	
	public KDTextLabel()
	{
		// Starts with ccTRANSPARENT as the node color that draw passes to drawBackgroundColor.
		setColor(kdColor3B.ccTRANSPARENT);
	}

	public void setString(CharSequence label)
	{
		// Stores the text as a String; a null label throws a NullPointerException here.
		this.text = label.toString();
	}

	public String getString()
	{
		return this.text;
	}

	public void setFont(String fontName_, float fontSize_)
	{
		this.fontName = new String(fontName_);
		this.fontSize = fontSize_;
	}

	public void setTextColor(kdColor3B textColor_)
	{
		this.textColor = textColor_;
	}

	public void setTextAlignment(TextAlignment alignment)
	{
        this.textAlignment = alignment;
	}

	public void getTextAlignment(TextAlignment alignment)
	{
        this.textAlignment = alignment;
	}

	public kdColor3B getTextColor()
	{
		return this.textColor;
	}

	public void setShadowColor(kdColor3B shadowColor_)
	{
		this.shadowColor = shadowColor_;
	}

	public kdColor3B getShaowColor()
	{
		return this.shadowColor;
	}

	public void setShadowOffset(float radius, CGPoint offset)
	{
		this.shadowRadius = radius;
		this.shadowOffset = offset;
	}
	
	public void setLineBreak(boolean lineBreak)
	{
		bLineBreak = lineBreak;
	}

	/**
	 * Measures with a fresh Paint set only to fontSize, so fontName takes no part. The height is
	 * rounded-up ascent plus descent, and newlines are not split.
	 */
	public CGSize getStringSize()
	{
		CGSize szString;
		szString = CGSize.zero();

		Paint paint = new Paint();
		paint.setTextSize(this.fontSize);

        int ascent = (int)Math.ceil(-paint.ascent());
        int descent = (int)Math.ceil(paint.descent());
        
        int textWidth = (int)Math.ceil(paint.measureText(text));
        
        szString.width = textWidth;
        szString.height = ascent + descent;

		return szString;
	}

	public void draw(Canvas canvas)
	{
		int measureTextWidth;
		int textHeight;

		canvas.save();

		int opacity = this.setDrawOption(canvas);

		// The background is drawn before the empty-text check, so a blank label still shows its
		// color.
		this.drawBackgroundColor(canvas, opacity, this.color_);

		if (text.trim().equals("") || 0 == opacity)
		{
			canvas.restore();
			return;
		}

		this.paint_.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		
		this.paint_.setTextSize(this.fontSize);
		// A -1 in any text color component draws the text with color 0, fully transparent.
		if (this.textColor.r != -1 && this.textColor.g != -1 && this.textColor.b != -1)
		{
			this.paint_.setColor(Color.argb(opacity, this.textColor.r,
					this.textColor.g, this.textColor.b));
		}
		else
		{
			this.paint_.setColor(0);
		}

		// The shadow takes the label's opacity as its alpha.
		this.paint_.setShadowLayer(this.shadowRadius, this.shadowOffset.x,
				this.shadowOffset.y, Color.argb(opacity, this.shadowColor.r,
						this.shadowColor.g, this.shadowColor.b));

        int ascent = (int)Math.ceil(-this.paint_.ascent());
        int descent = (int)Math.ceil(this.paint_.descent());
        
        int x, y;
                
        if(bLineBreak)
        {        	  
            // Lines start at the top of the frame rather than being centered, and each line is
            // aligned on its own width.
            y = 0;

            textHeight = ascent + descent;
            
            String str[] = text.split("\n");
            for(int i = 0; i < str.length; i++)
            {
                measureTextWidth = (int)Math.ceil(this.paint_.measureText(str[i]));
                x = ((int) getContentSize().width - measureTextWidth) / 2;

                switch(textAlignment)
                {
                	case LEFT:
                		x = 0;
                		break;
                	case RIGHT:
                		x = ((int) getContentSize().width - measureTextWidth);
                		break;
                	default:
                		break;
                }
                
                // Each baseline sits ascent + 1 below the line's top, and lines step by ascent +
                // descent + 2; with ascent 19 and descent 5, baselines fall at 20, 46 and 72.
                canvas.drawText(str[i], x, y + ascent + 1, this.paint_);
                y += textHeight + 2;
            }
        }
        else
        {
        	measureTextWidth = (int)Math.ceil(this.paint_.measureText(text));
            textHeight = ascent + descent;
            
            // Centers the text box: a 50-high frame with ascent 19 and descent 5 gives py = 13 and
            // a baseline at 32; on a 100-wide frame, 60-wide text centers at x = 20.
            int py = ((int) getContentSize().height - textHeight) / 2;
            int px = ((int) getContentSize().width - measureTextWidth) / 2;
            x = px;
        
            switch(textAlignment)
            {
            	case LEFT:
                    x = 0;
                    break;
            	case RIGHT:
            		// RIGHT aligns the text's right edge with the frame; text wider than the frame
            		// gets a negative x.
            		x = ((int) getContentSize().width - measureTextWidth);
                    break;
                default:
                	break;
            }
            
            canvas.drawText(text, x, py + ascent, this.paint_);
        }
		
		canvas.restore();
	}
}
