/*
 * Runs a time-leap countdown shown as digit images. initSpecailEffect reads start and end dates,
 * given as month-day and hour-minute integers, plus a speed from the info map. It sets up the
 * buffer layer from engine variables, adds an 800x164 image view, loads the digit images and draws
 * once. startEffect schedules timeleapEffectCallback every 0.02 seconds; each tick moves startDate
 * back by speed+2 minutes, stops at endDate and redraws month, day, hour and minute. endEffect
 * unschedules the callback and releases the images, and initSpecailEffect calls it first, so
 * starting again stops any running effect.
 */
package com.cynerex.steinsgate.gameclass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import org.kd.actions.KDScheduler;
import org.kd.actions.interval.KDScaleTo;
import org.kd.base.KDDirector;
import org.kd.layers.KDImageView;
import org.kd.nodes.KDImage;
import org.kd.types.CGSize;

public class SpecialEffect {
	
	public static final int SE_TYPE_TIMELEAP=0;
	
	public boolean				isStarted = false;
	
	public BGLayer				m_buffer;
	public KDImageView			timeleapLayer;
	
	
	 private Date startDate;
	 private Date endDate;

	 /**
	  * Replaced by the caller's map in initSpecailEffect; it holds "buffer" and receives
	  * "timerLayer".
	  */
	 HashMap<String, Object> effectInfo;
	 GameEngine				m_pEngine;
	 
	 int			m_nType;
	 
	 private int speed;
	 
	public static final int DIGIT_Y =	20;
	/**
	 * Indexed by digit value; cleanDigitImages sets it to null and loadDigitImages rebuilds it.
	 */
	private KDImage[] digitImages = new KDImage[10];
	
	private void SET_FLAG(int flag,boolean bValue)
	{
		m_pEngine.setFlag(flag, bValue);
	}
	
	private int  getIntForKey(String key)
	{
		return GlobalMacro.ObjectToInt(effectInfo.get(key));
	}
	
	private Object getObjectForKey(String key)
	{
		return effectInfo.get(key);
	}
	
	public void initWithEngine(GameEngine pEngine)
	{
		m_pEngine = pEngine;
		effectInfo = new HashMap<String, Object>();
	}
	
	private String strFromDate(Date date)
	{
		String str = "";
		if (date != null)
		{
			str = String.format("%d月%d日 %d時 %d分", date.getMonth(),
					date.getDate(),
					date.getHours(),
	                date.getMinutes());
		}
		return str;
	}
	
	private void log()
	{
		Log.i("time", String.format("%s = %s", strFromDate(startDate),strFromDate(endDate)));
	}
	
	
	public void timeleapEffectCallback(float interval)
	{
		// Once startDate equals endDate, each tick does nothing.
		if (!startDate.equals(endDate))
	    {
	        
	        log();
	        
	        long milliSec = startDate.getTime();
	        // The first draw from initSpecailEffect runs with isStarted false, so it shows the
	        // start time without moving it.
	        if (isStarted)
	        {
	        	// With speed 3, each tick subtracts 5 minutes, or 300000 ms.
	        	milliSec -=  1000 * 60 * (speed + 2);
	        }
	        startDate.setTime(milliSec);
	        
	        if (startDate.before( endDate))
	        {
	            // After this both fields refer to the same Date, so the equality test at the top
	            // ends later ticks.
	            startDate = endDate;
	        }
	        
	        
	        KDImageView buffer = timeleapLayer;
	        CGSize size = CGSize.make(buffer.getFrame().size.width,buffer.getFrame().size.height);
	        Bitmap bitmap;
	        KDImage viewImage = buffer.getImage();
	        // An existing bitmap is reused only when it is mutable and matches the frame in
	        // pixels; otherwise a new ARGB bitmap replaces the view's image.
	        if (viewImage == null || viewImage.getBitmap() == null ||
	        		!viewImage.getBitmap().isMutable() ||
	        		viewImage.getBitmap().getWidth() != KDDirector.lp2px(size.width) ||
	        		viewImage.getBitmap().getHeight() != KDDirector.lp2px(size.height)) 
	        {
	            bitmap = Bitmap.createBitmap(KDDirector.lp2px(size.width), KDDirector.lp2px(size.height), Bitmap.Config.ARGB_8888);
	            buffer.setImage(KDImage.createImageWithBitmap(bitmap));
	        }else {
	            bitmap = buffer.getImage().getBitmap();
	        }
	        
	        Canvas canvas = new Canvas(bitmap);
	        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	        Paint paint = new Paint();
	        
	        // getMonth is 0-based, hence the +1. The tens digit of month and day is drawn only
	        // when nonzero, while hours and minutes always show two digits: 9:05 draws 0, 9, 0, 5.
	        int digit = startDate.getMonth()+1;
	        digit = digit/10;
	        if(digit!=0){
	        	 canvas.drawBitmap(digitImages[digit].getBitmap(), 2.0f, DIGIT_Y, paint);
	        }
	        digit = (startDate.getMonth()+1) % 10;
	        canvas.drawBitmap(digitImages[digit].getBitmap(), 67.0f, DIGIT_Y, paint);
	       
	        digit = (startDate.getDate()/10);
	        
	        if(digit!=0){
		        canvas.drawBitmap(digitImages[digit].getBitmap(), 157.0f, DIGIT_Y, paint);
		    }
		     digit = startDate.getDate() % 10;
		     canvas.drawBitmap(digitImages[digit].getBitmap(), 222.0f, DIGIT_Y, paint);
		       
		     
		    digit =  startDate.getHours()/10;
		    canvas.drawBitmap(digitImages[digit].getBitmap(), 411.0f, DIGIT_Y, paint);
		       
		    digit = startDate.getHours() % 10;
		    canvas.drawBitmap(digitImages[digit].getBitmap(), 476.0f, DIGIT_Y, paint);
		       
		    digit = startDate.getMinutes()/10;
		    canvas.drawBitmap(digitImages[digit].getBitmap(), 575.0f, DIGIT_Y, paint);
		       
		    digit = startDate.getMinutes() % 10;
		    canvas.drawBitmap(digitImages[digit].getBitmap(), 640.0f, DIGIT_Y, paint);
		       
	        
	       
	        if (startDate.equals(endDate))
	        {
	            // Flag 2472 is cleared once the countdown reaches the end time.
	            SET_FLAG(2472, false);
	        }

	    }
	}
	
	public void initSpecailEffect(int nType,HashMap<String, Object> info)
	{
		endEffect();
	    m_nType = nType;
	    effectInfo = info;
	    int startD = getIntForKey("startDate");
	    int startT = getIntForKey("startTime");
	    int endD = getIntForKey("endDate");
	    int endT = getIntForKey("endTime");
	    speed = getIntForKey("speed");
	    
	    startDate = dateFromStr(startD,startT);
	    endDate = dateFromStr(endD,endT);
	    
	    m_buffer = (BGLayer) effectInfo.get("buffer");
	    
	    int buffer_index = getIntForKey("buffer_index");
	    
	    switch (m_nType) {
		case 0:
		    int alpha = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3273));
		    int size = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3274));
		    int pri = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3272));
		    
		    // The variable is divided by 65536 to get the scale, so 98304 scales the layer to 1.5
		    // over 1.3 seconds.
		    KDScaleTo scaleTo = KDScaleTo.action(1.3f, (float)(size / 65536.0), (float)(size / 65536.0));
		    m_buffer.runAction(scaleTo);
		    
		    
		    m_buffer.setOpacity(GlobalMacro.checkOpacity(alpha));
		    m_buffer.setTag(pri);
		    m_buffer.setVisible(true);
		    
		    
		    // Sets the flag numbered 2400 plus the buffer index.
		    m_pEngine.setOnlyFlag(buffer_index + 2400, true);
		    
		    m_buffer.renderContent(0);
		    
		    m_pEngine.m_pDisplay.insertLayer(m_buffer);
		    
		    timeleapLayer = new KDImageView();
		    timeleapLayer.setFrame(KDDirector.lp2px(0.0f), KDDirector.lp2px(0.0f), 
		    		KDDirector.lp2px(800.0f), KDDirector.lp2px(164.0f));
		    timeleapLayer.setCenter(KDDirector.lp2px(400.0f), 240.0f);
		    timeleapLayer.setTag(m_buffer.getTag());
		    m_buffer.addSubview(timeleapLayer);
		    effectInfo.put("timerLayer", timeleapLayer);
			break;

		default:
			break;
		}
	    
	    loadDigitImages();
	    timeleapEffectCallback(0.0f);
	    
	}
	
	/**
	 * Re-reads engine variable 3274 for the scale, as initSpecailEffect does.
	 */
	public void setSpecailEffectSize(int _size)
	{
		KDImageView buffer = (KDImageView)(effectInfo.get("buffer"));
		if (buffer != null) {
			switch (m_nType) {
			case 0:
				int size = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3274));
				KDScaleTo scaleTo = KDScaleTo.action(1.3f, (float)(size / 65536.0),(float)(size / 65536.0));
			    buffer.runAction(scaleTo);
				break;

			default:
				break;
			}
		}
	}
	
	public void setSpecailEffectAlpha(int _alpha)
	{
		KDImageView buffer = (KDImageView)(effectInfo.get("buffer"));
		if (buffer != null) {
			switch (m_nType) {
			case 0:
				int alpha = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3273));
				buffer.setOpacity(GlobalMacro.checkOpacity(alpha));
				break;

			default:
				break;
			}
		}
	}
	
	public void setSpecailEffectPRI(int Pri)
	{
		KDImageView buffer = (KDImageView)(effectInfo.get("buffer"));
		if (buffer != null) {
			switch (m_nType) {
			case 0:
				
				int pri = GlobalMacro.ObjectToInt(m_pEngine.getValueForVariable(3272));
				// The layer is removed and inserted again, so that the display places it by its
				// new tag.
				buffer.removeFromParentAndCleanup(false);
				buffer.setTag(pri);
				m_pEngine.m_pDisplay.insertLayer(buffer);
				break;

			default:
				break;
			}
		}
	}
	
	public void startEffect()
	{
		// Unscheduling first means repeated calls leave at most one scheduled callback; only type
		// 0 is scheduled.
		KDScheduler.sharedScheduler().unschedule("timeleapEffectCallback", this);
	    switch (m_nType) {
		case 0:
			KDScheduler.sharedScheduler().schedule("timeleapEffectCallback", this, 0.02f,false);
			isStarted = true;
			break;

		default:
			break;
		}
	}
	
	
	public void endEffect()
	{
		
		KDScheduler.sharedScheduler().unschedule("timeleapEffectCallback", this);
		isStarted = false;
		timeleapLayer = null;
		cleanDigitImages();
	}
	
	private Date dateFromStr(int date,int time)
	{
	    // The date is MMDD and the time is HHMM: 815 and 1230 give month index 7, day 15, 12:30.
	    // Year and seconds come from the current time.
	    int month = date / 100 - 1;
	    int day = date % 100;
	    int hour = time / 100;
	    int minute = time % 100;

	    Date d = new Date();
	    // Day 1 first, so today's day does not roll the target month over (31 into February).
	    d.setDate(1);
	    d.setMonth(month);
	    d.setDate(day);
	    d.setHours(hour);
	    d.setMinutes(minute);
	    
	    return d;
	}
	
	public void loadDigitImages()
	{
		if (digitImages == null) {
			digitImages = new KDImage[10];
		}
		
		for (int i = 0; i < 10; ++i)
		{
			// Loads the images "timeleap_digit_0" through "timeleap_digit_9", indexed by their
			// digit.
			digitImages[i] = KDImage.createImageWithFile(String.format("timeleap_digit_%d", i));
		}
	}
	
	public void cleanDigitImages()
	{
		if (digitImages != null) {
			for (int i = 0; i < digitImages.length; ++i)
			{
				KDImage.release(digitImages[i]);
			}
			// The array becomes null; loadDigitImages reallocates it before the next use.
			digitImages = null;
		}
	}
}
