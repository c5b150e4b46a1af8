/*
 * Draws a horizontal fill bar whose width follows a clamped value, with an optional background
 * bitmap drawn over it. setValue keeps the value between 0 and maximumValue. draw turns that value
 * into a fill width. It paints the fill with the bitmap shader from setProgressImage or, when none
 * was set, with a vertical white-red-black gradient built on the first draw.
 */
package org.kd.layers;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import org.kd.base.KDDraw;
import org.kd.nodes.KDImage;

public class KDProgressBar extends KDView
{
	private int maximumValue = 100;
	private int value = 0;
	private int radius = 0;
	private KDImage backImage = null;
	private Shader mProgressShader = null;
	
	public KDProgressBar()
	{
	}
	
	/**
	 * Clamps into 0..maximumValue; with the default maximum, -5 stores 0 and 150 stores 100.
	 */
	public void setValue(int value_)
	{
		if(value_ < 0)
		{
			this.value = 0;
		}
		else if(maximumValue < value_)
		{
			this.value = maximumValue;
		}
		else
		{
			this.value = value_;
		}
	}
	
	public int getValue()
	{
		return this.value;
	}
	
	public void setRadius(int radius_)
	{
		this.radius = radius_;
	}
	
	public void setBackGroundImage(KDImage image_)
	{
		KDImage.release(this.backImage);
		this.backImage = image_;
	}
	
	public void setProgressImage(KDImage image_)
	{
		// The image is released right after its bitmap is wrapped in a repeating shader, so the
		// bar keeps only the shader.
		mProgressShader = new BitmapShader(image_.getBitmap(),
				Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		KDImage.release(image_);
	}
	
	public void draw(Canvas canvas)
	{
		canvas.save();
		
		int opacity = this.setDrawOption(canvas);
		if(0 == opacity)
		{
			canvas.restore();
			return;
		}
		
		this.paint_.setDither(true);
		this.paint_.setFilterBitmap(true);
	
		if(mProgressShader != null)
		{
			// Fill width is width * value / 100; a 200-wide bar at value 40 fills 80 pixels.
			KDDraw.drawShader(canvas,
					new RectF(0, 0, getContentSize().width * value / 100, getContentSize().height),
					radius, paint_, mProgressShader);
		}
		else
		{
			canvas.save();
			if(mProgressShader == null)
			{
				// Once created, the gradient stays in mProgressShader, so later draws take the
				// shader branch above.
				mProgressShader = new LinearGradient(0, 0, 0, 
						getContentSize().height,
						new int[]{Color.WHITE,Color.RED,Color.BLACK},
						null, Shader.TileMode.CLAMP);
			}
			paint_.setShader(mProgressShader);
			
			canvas.drawRoundRect(new RectF(0, 0, 
					getContentSize().width * value / 100, 
					getContentSize().height),
					radius,radius,paint_);
			paint_.setShader(null);
			canvas.restore();
		}
		
		if(this.backImage != null)
		{
			int x = 0;
			// Left-aligns and vertically centers the background bitmap; a 30-high bar with a
			// 20-high bitmap draws it at y = 5.
			int y = (int)((getContentSize().height - backImage.getBitmap().getHeight()) / 2.0f);
			
			canvas.drawBitmap(this.backImage.getBitmap(), x, y, paint_);
		}
		
		canvas.restore();
	}
	
	public void cleanup()
	{
		super.cleanup();
		
		KDImage.release(this.backImage);
		this.backImage = null;
	}
}
