package org.kd.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KDDraw {

	/**
	 * Returns null if the asset cannot be opened or decoded.
	 */
	public static Bitmap getAssetImage(Activity pApp, String strImage)
	{
		Bitmap objImage = null;
        try
        {
	        InputStream inputStream = pApp.getAssets().open(strImage);  
	        DataInputStream dataStream = new DataInputStream(new BufferedInputStream(inputStream));  
	        objImage = BitmapFactory.decodeStream(dataStream);
	        dataStream.close();
        	inputStream.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        return objImage;
	}

	public static Bitmap getDrawableImage(Activity pApp, int nImage)
	{
		// Returns null if the resource cannot be decoded as a bitmap.
		return BitmapFactory.decodeResource(pApp.getResources(), nImage);
	}
	
	public static void drawShader(Canvas canvas, Paint paint, Shader shader)
	{
		if (canvas == null || paint == null || shader == null)
		{
			return ;
		}
		
		canvas.save();
		// Forces bitmap filtering and dithering for draws on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG,0));
		// Unlike the rounded-rect overload, this leaves the shader set on the caller's paint.
		paint.setShader(shader);
		canvas.drawPaint(paint);
		canvas.restore();
	}

	public static void drawShader(Canvas canvas, RectF rc, int radius, Paint paint, Shader shader)
	{
		if (canvas == null || paint == null || shader == null)
		{
			return ;
		}
		
		canvas.save();
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG,0));
		paint.setShader(shader);
		canvas.drawRoundRect(rc,radius,radius,paint);
		paint.setShader(null);
		canvas.restore();
	}
	
	public static void drawGradient(Canvas canvas, float xStart, float yStart, float xEnd, float yEnd, int[] colors, TileMode mode, Paint paint)
	{
		if (canvas == null || paint == null)
		{
			return ;
		}

		// Passing null positions spaces the colors evenly. The shader stays on the paint
		// afterwards.
		Shader shader = new LinearGradient(xStart, yStart, xEnd, yEnd, colors, null, mode);
		paint.setShader(shader);
		canvas.drawPaint(paint);
	}
	
	public static void drawGradient(Canvas canvas, RectF rc, int radius, int[] colors, TileMode mode, Paint paint)
	{
		if (canvas == null || paint == null)
		{
			return ;
		}
		
		canvas.save();
		// The gradient runs down the rectangle, from rc.top to rc.bottom.
		Shader shader = new LinearGradient(rc.left, rc.top, rc.left + 1, rc.bottom, colors, null, mode);
		paint.setShader(shader);
		canvas.drawRoundRect(rc,radius,radius,paint);
		paint.setShader(null);
		canvas.restore();
	}
	
	/**
	   * 转换图片成倒影的
	   * @param bitmap 原图片
	   * @return 返回转换好的图片
	   */
	  public static Bitmap convertImageReflection(Bitmap bitmap) {
	    // The gap we want between the reflection and the original image
	    final int reflectionGap = 5;
	    // The result is the original, the gap and half its height. For a 100x200 input the result
	    // is 100x305, and the flipped bottom half is drawn at y=205..305.
	    int nWidth = bitmap.getWidth();
	    int nHeight = bitmap.getHeight();
	 
	    Matrix matrix = new Matrix();
	    matrix.preScale(1, -1);
	 
	    // Create a Bitmap with the flip matrix applied to it.
	    // We only want the bottom half of the image.
	    Bitmap bitmapReflection = Bitmap.createBitmap(bitmap, 0, nHeight / 2, nWidth,
	        nHeight / 2, matrix, false);
	 
	 
	    // Create a new bitmap with same width but taller to fit reflection
	    Bitmap bitmapOrigianlAndReflection = Bitmap.createBitmap(nWidth, (nHeight
	        + reflectionGap + nHeight / 2), Config.ARGB_8888);
	 
	    // Create a new Canvas with the bitmap that's big enough for
	    // the image plus gap plus reflection
	    Canvas canvas = new Canvas(bitmapOrigianlAndReflection);
	    // Draw in the original image
	    canvas.drawBitmap(bitmap, 0, 0, null);
	    // Draw in the gap
	    Paint deafaultPaint = new Paint();
	    // A default Paint is opaque black, so the gap is filled black.
	    canvas.drawRect(0, nHeight , nWidth, nHeight + reflectionGap, deafaultPaint);
	    // Draw in the reflection
	    canvas.drawBitmap(bitmapReflection, 0, nHeight + reflectionGap, null);
	    // Create a shader that is a linear gradient that covers the reflection
	    Paint paint = new Paint();
	    // With DST_IN, the reflection keeps alpha 0x70 (112 of 255) at the top and fades to 0 at
	    // the bottom.
	    LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
	        bitmapOrigianlAndReflection.getHeight() + reflectionGap, 0x70ffffff,
	        0x00ffffff, TileMode.CLAMP);
	    // Set the paint to use this shader (linear gradient)
	    paint.setShader(shader);
	    // Set the Transfer mode to be porter duff and destination in
	    paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
	    // Draw a rectangle using the paint with our linear gradient
	    canvas.drawRect(0, nHeight, nWidth, bitmapOrigianlAndReflection.getHeight()
	        + reflectionGap, paint);
	    
	    bitmapReflection.recycle();
	    // The input bitmap is recycled, so the caller must not use it after this call.
	    bitmap.recycle();
	    return bitmapOrigianlAndReflection;
	  }
	  
	  public static void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, int alpha, Paint paint)
	  {
		  if (canvas == null)
		  {
			  return ;
		  }
		  
		  if (paint == null)
		  {
			  paint = new Paint();
		  }

		  // These settings, including alpha (0 to 255), stay on a caller-supplied paint after the
		  // call.
		  paint.setAntiAlias(true);
		  paint.setFilterBitmap(true);
		  paint.setDither(true);
		  paint.setAlpha(alpha);
		  canvas.drawBitmap(bitmap, x, y, paint);
	  }
}
