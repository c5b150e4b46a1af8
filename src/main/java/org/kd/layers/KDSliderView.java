/*
 * Maps touches along one axis to an integer value clamped between minimumValue and maximumValue.
 * It draws tracks and a thumb at the matching position and reports each change to a target method
 * found by reflection. kdTouchesBegan claims the touch by setting the shared KDDirector to
 * kSliderStateTrackingTouch with this slider as current item. kdTouchesMoved and kdTouchesEnded
 * act only while that holds, and kdTouchesEnded or kdTouchesCancelled return the director to
 * kMenuStateWaiting. bScrollType picks a vertical (true) or horizontal (false) layout, and draw
 * shows nothing until a thumb image is set.
 */
package org.kd.layers;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.kd.actions.interval.KDFadeTo;
import org.kd.base.KDDirector;
import org.kd.base.KDDraw;
import org.kd.nodes.KDImage;
import org.kd.types.CGPoint;

public class KDSliderView extends KDView
{
	private int minimumValue = 0;
	private int maximumValue = 0;
	private int value = 0;
	/**
	 * Corner radius of the tracks, passed through lp2px when drawing.
	 */
	private int radius = 6;
	
	private KDImage minimumTrackImage = null;
	private Shader mMinimumShader = null;
	private KDImage maximumTrackImage = null;
	private Shader mMaximumShader = null;
	private KDImage thumbImage = null;
	
	private boolean bScrollType = false;
	/**
	 * When true, the slider fades in on touch and out on release; it starts false.
	 */
	private boolean bAnimation;
	
	protected String selector;
	protected Object targetCallback;
	private Method invocation;
	
	public KDSliderView()
	{
		this.setIsTouchEnabled(true);
	}
	
	/**
	 * Clamps to minimumValue..maximumValue; with 0..500, 600 stores 500 and -3 stores 0.
	 */
	public void setValue(int value_)
	{
		if(minimumValue > value_)
		{
			this.value = minimumValue;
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
		return value;
	}
	
	public void setRadius(int radius_)
	{
		radius = radius_;
	}
	
	public void setMinimumValue(int value_)
	{
		minimumValue = value_;
	}
	
	public int getMinimumValue()
	{
		return minimumValue;
	}
	
	public void setMaximumValue(int value_)
	{
		maximumValue = value_;
	}
	
	public int getMaximumValue()
	{
		return maximumValue;
	}
	
	/**
	 * Releases the previous track image before storing the new one.
	 */
	public void setMaximumTrackImage(KDImage image_)
	{
		KDImage.release(maximumTrackImage);
		maximumTrackImage = image_;
		mMaximumShader = null;
	}
	
	public void setMinimumTrackImage(KDImage image_)
	{
		KDImage.release(minimumTrackImage);
		minimumTrackImage = image_;
		mMinimumShader = null;
	}
	
	public void setThumbImage(KDImage image_)
	{
		KDImage.release(thumbImage);
		thumbImage = image_;
	}

	public void setScollType(boolean bType)
	{
		bScrollType = bType;
	}
	
	public void setShowAnimation(boolean bAni)
	{
		bAnimation = bAni;
	}
	
	/**
	 * Resolves a public method named selector_ taking one Object parameter on the target's class;
	 * on failure invocation stays null and activate does nothing.
	 */
	public void addTarget(Object target, String selector_)
	{
		targetCallback = target;
		selector = selector_;
		invocation = null;
		if(target != null && selector_ != null)
		{
			Class<?> cls = target.getClass();
			try 
			{
				invocation = cls.getMethod(selector_, new Class[] {Object.class});			
			} 
			catch (SecurityException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
			}	
		}		
	}
	
	public void activate()
	{
		if(enabled_ & targetCallback != null & invocation != null)
		{
			try 
			{
				// The slider itself is the sender, so the callback can read getValue.
				invocation.invoke(targetCallback, this);			
				
				//초기 상태로 되돌린다.
				stopAllActions();
				setScale(1.0f);
			}
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (IllegalAccessException e) 
			{
				e.printStackTrace();
			} 
			catch (InvocationTargetException e) 
			{
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * The usable length is the slider's size minus the thumb's size, so the thumb's leading edge
	 * follows the touch. With maximum 300, height 200 and a 40-high thumb, pt.y = 80 gives 300 *
	 * 80 / 160 = 150. setValue clamps touches past either end. The result counts from 0 at the
	 * track's start before clamping, and activate runs after every call, even when the value is
	 * unchanged.
	 */
	public void sliderChange(CGPoint pt)
	{
		if(bScrollType)
		{
			setValue((int)((maximumValue * pt.y) / 
					(getContentSize().height - thumbImage.getBitmap().getHeight())));
		}
		else
		{
			setValue((int)((maximumValue * pt.x) / 
					(getContentSize().width - thumbImage.getBitmap().getWidth())));
		}
		
		this.activate();
	}
	
	public void draw(Canvas canvas)
	{
		canvas.save();
		
		int opacity = this.setDrawOption(canvas);
		// Without a thumb image nothing is drawn, since the thumb and maximum-track positions
		// depend on its size.
		if (thumbImage == null || 0 == opacity)
		{
			canvas.restore();
			return;
		}
		
		this.paint_.setFilterBitmap(true);
		this.paint_.setDither(true);
		
		if(minimumTrackImage != null)
		{
			// Built at the first draw after the track image is set.
			if(mMinimumShader == null)
			{
				mMinimumShader = new BitmapShader(minimumTrackImage.getBitmap(), 
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			
			// The minimum track spans the full length, centered across the other axis.
			if(bScrollType)
			{
				int x, y;
				x = (int)((getContentSize().width - minimumTrackImage.getBitmap().getWidth()) / 2.0f);
				y = 0;
				
				KDDraw.drawShader(canvas, 
						new RectF(x, y, minimumTrackImage.getBitmap().getWidth() + x, getContentSize().height), 
						KDDirector.lp2px(radius), paint_, mMinimumShader);	
			}
			else
			{
				int x, y;
				
				x = 0;
				y = (int)((getContentSize().height - minimumTrackImage.getBitmap().getHeight()) / 2.0f);
				
				KDDraw.drawShader(canvas, 
						new RectF(x, y, getContentSize().width, minimumTrackImage.getBitmap().getHeight() + y), 
						KDDirector.lp2px(radius), paint_, mMinimumShader);	
			}
		}
				
		if(maximumTrackImage != null)
		{
			if(mMaximumShader == null)
			{
				mMaximumShader = new BitmapShader(maximumTrackImage.getBitmap(), 
						Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			}
			
			if(bScrollType)
			{
				int x, y;
				x = (int)((getContentSize().width - maximumTrackImage.getBitmap().getWidth()) / 2.0f);
				// The maximum track starts at the thumb position and runs to the end, over the
				// minimum track; with height 200, a 40-high thumb and value 150 of 300, it starts
				// at y = 80.
				y = (int)((getContentSize().height - thumbImage.getBitmap().getHeight()) * this.value / maximumValue);
				
				KDDraw.drawShader(canvas, 
						new RectF(x, y, maximumTrackImage.getBitmap().getWidth() + x, getContentSize().height), 
						KDDirector.lp2px(radius), paint_, mMaximumShader);	
			}
			else
			{
				int x, y;
				x = (int)((getContentSize().width - thumbImage.getBitmap().getWidth()) * this.value / maximumValue);
				y = (int)((getContentSize().height - maximumTrackImage.getBitmap().getHeight()) / 2.0f);
				
				KDDraw.drawShader(canvas, 
						new RectF(x, y, getContentSize().width, maximumTrackImage.getBitmap().getHeight() + y), 
						KDDirector.lp2px(radius), paint_, mMaximumShader);	
			}
		}
		
		if(this.thumbImage != null)
		{
			if(bScrollType)
			{
				int x, y;
				x = (int)((getContentSize().width - thumbImage.getBitmap().getWidth()) / 2.0f);
				// Same position formula as the maximum track, so the thumb sits at the track
				// boundary; value 0 puts it at the start and maximumValue at size minus thumb
				// size.
				y = (int)((getContentSize().height - thumbImage.getBitmap().getHeight()) * this.value / maximumValue);
				
				canvas.drawBitmap(this.thumbImage.getBitmap(), x, y, paint_);
			}
			else
			{
				int x, y;
				x = (int)((getContentSize().width - thumbImage.getBitmap().getWidth()) * this.value / maximumValue);
				y = (int)((getContentSize().height - thumbImage.getBitmap().getHeight()) / 2.0f);
				
				canvas.drawBitmap(this.thumbImage.getBitmap(), x, y, paint_);				
			}
		}
		
		canvas.restore();
	}
	
	public boolean kdTouchesBegan(MotionEvent event)
	{		
		//multi touch가 들어오는 경우 ignore한다.
		if(event.getPointerCount() > 1)
			return true;
		
		//touch가 waiting 상태가 아니면 의미가 없다.
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kMenuStateWaiting)
			return true;
		
		//slider가 보이지 않는다면 의미가 없다.
		if(!visible_)
			return true;
		
		// When no item holds the touch, checkViewWithPoint is asked first; the slider proceeds
		// only if the director then names it as the current item.
		if(KDDirector.sharedDirector().getCurrentTouchItem() == null)
		{
			checkViewWithPoint(event);
		}
		
		if(KDDirector.sharedDirector().getCurrentTouchItem() == this)
		{			
			// Switching to tracking lets kdTouchesMoved and kdTouchesEnded accept the following
			// events.
			KDDirector.sharedDirector().setTouchState
				(KDDirector.TouchState.kSliderStateTrackingTouch);
			
			if(bAnimation)
			{
				stopAllActions();

				// Fades to full opacity (255) over 0.1; stopAllActions first cancels a fade-out
				// still running.
				KDFadeTo fade = KDFadeTo.action(0.1f, 255);
					
				this.runAction(fade);
			}
			
			//touch 에 따른위치의 value 값을 구한다.
			sliderChange(convertPointToUI(event));
			
			// Returns false when the slider took the event and true in every skipped case.
			return false;
		}
		return true;
	}
	
	public boolean kdTouchesMoved(MotionEvent event)
	{
		//multi touch가 들어오는 경우 ignore한다.
		if(event.getPointerCount() > 1)
			return true;
		
		// Moves count only while this slider holds the touch that kdTouchesBegan claimed.
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kSliderStateTrackingTouch)
			return true;
		
		if(KDDirector.sharedDirector().getCurrentTouchItem() != this)
			return true;
		
		//touch 에 따른위치의 value 값을 구한다.
		sliderChange(convertPointToUI(event));
		
		return false;
	}
	
	public boolean kdTouchesEnded(MotionEvent event)
	{
		//multi touch가 들어오는 경우 ignore한다.
		if(event.getPointerCount() > 1)
			return true;
		
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kSliderStateTrackingTouch)
			return true;
		
		if(KDDirector.sharedDirector().getCurrentTouchItem() == null ||
				KDDirector.sharedDirector().getCurrentTouchItem() != this)
			return true;
		
		//touch 에 따른위치의 value 값을 구한다.
		sliderChange(convertPointToUI(event));
		
		if(bAnimation)
		{
			stopAllActions();

			// Fades back to opacity 0 after release.
			KDFadeTo fade = KDFadeTo.action(0.1f, 0);
				
			this.runAction(fade);
		}
		
		// Returns the director to waiting so the next touch can be claimed by any item.
		KDDirector.sharedDirector().setCurrentTouchItem(null);
		KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		
		return false;
	}
	
	/**
	 * A cancelled touch lets go of the slider it holds, keeping the value.
	 */
	public boolean kdTouchesCancelled(MotionEvent event)
	{
		// Unlike kdTouchesEnded, this checks only the current item, not the touch state or pointer
		// count, and runs no fade.
		if(KDDirector.sharedDirector().getCurrentTouchItem() != this)
			return true;
		
		KDDirector.sharedDirector().setCurrentTouchItem(null);
		KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
		
		return false;
	}
	
	public void cleanup()
	{
		super.cleanup();
		
		// Releases and clears all three images, so a later draw returns early at the thumb check.
		KDImage.release(minimumTrackImage);
		minimumTrackImage = null;
		KDImage.release(maximumTrackImage);
		maximumTrackImage = null;
		KDImage.release(thumbImage);
		thumbImage = null;
	}

}
