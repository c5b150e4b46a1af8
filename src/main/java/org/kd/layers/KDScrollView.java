/*
 * Scrolls a child content view inside a fixed frame by moving that view to negative offsets driven
 * by slider bars. setScrollContentSize sizes the content and creates a horizontal or vertical
 * KDSliderView for each axis on which the content overflows the frame. Dragging a bar calls
 * hScollAction or vScrollAction through reflection; these move the content and then forward to
 * this view's own target through activate. Slider values and content position are mirrored
 * numbers: value v places the content at -v.
 */
package org.kd.layers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.kd.base.KDDirector;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDNode;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;

public class KDScrollView extends KDView
{
	/**
	 * Holds every item added with addScrollData; it is the node repositioned when scrolling.
	 */
	private KDView contentView = new KDView();
	private KDSliderView vScrollBar;
	private KDSliderView hScrollBar;
	private int barOffset;
	
	protected String selector;
	protected Object targetCallback;
	private Method invocation;
	
	public KDScrollView()
	{
		contentView.setFrame(0.0f,0.0f,100.0f,200.0f);
		this.addSubview(contentView);
		vScrollBar = null;
		hScrollBar = null;
		barOffset = 0;
	}
	
	public void setFrame(CGRect rc)
	{
		super.setFrame(rc);
		// Keeps the content view at the origin with the frame's size until setScrollContentSize
		// gives it a larger size.
		contentView.setFrame(CGRect.make(CGPoint.zero(), rc.size));
	}
	
	public void setFrame(float x, float y, float w, float h)
	{
		super.setFrame(x, y, w, h);
		contentView.setFrame(0.0f,0.0f,w,h);
	}
	
	public void addScrollData(KDNode child)
	{
		contentView.addSubview(child);
	}
	
	public KDNode getScrollData(int nTag)
	{
		return contentView.getChild(nTag);
	}
	
	/**
	 * Only read in setScrollContentSize, so it must be set before that call to inset the bars.
	 */
	public void setBarOffset(int offset)
	{
		barOffset = offset;
	}
	
	public void setScrollContentSize(CGSize szContent)
	{
		// Resets scrolling to the top-left; each bar built below also restarts at value 0.
		contentView.setPosition(CGPoint.zero());
		contentView.setContentSize(szContent);

		if(getContentSize().width < szContent.width)
		{
			// An older bar is removed and cleaned up first, so repeated calls do not stack bars.
			if(hScrollBar != null)
				hScrollBar.removeFromParentAndCleanup(true);
			
			hScrollBar = new KDSliderView();
			hScrollBar.setScollType(false);
			hScrollBar.setThumbImage(KDImage.createImageWithFile("hscrollbar"));
			hScrollBar.setOpacity(150);
			// The name must match this class's public one-argument method exactly, since the
			// slider looks it up by reflection.
			hScrollBar.addTarget(this, "hScollAction");
			this.addSubview(hScrollBar);
			// The bar is lp2px(25) thick along the bottom edge, inset by barOffset at both ends.
			hScrollBar.setFrame(barOffset, getContentSize().height - KDDirector.lp2px(25), getContentSize().width - (barOffset * 2), 
					KDDirector.lp2px(25));
			hScrollBar.setMinimumValue(0);
			// The range is the overflow: a 300-wide frame with 800-wide content gives 0..500.
			hScrollBar.setMaximumValue((int)(szContent.width - getContentSize().width));
			hScrollBar.setValue(0);
			hScrollBar.setVisible(true);
		}
		else if(hScrollBar != null)
		{
			hScrollBar.setVisible(false);
		}
		
		if(getContentSize().height < szContent.height)
		{
			if(vScrollBar != null)
				vScrollBar.removeFromParentAndCleanup(true);
	
			vScrollBar = new KDSliderView();
			vScrollBar.setScollType(true);
			vScrollBar.setThumbImage(KDImage.createImageWithFile("vscrollbar"));
			vScrollBar.setOpacity(150);
			vScrollBar.addTarget(this, "vScrollAction");
			this.addSubview(vScrollBar);
			vScrollBar.setFrame(getContentSize().width - KDDirector.lp2px(25), barOffset, 
					KDDirector.lp2px(25), getContentSize().height - (barOffset * 2));
			vScrollBar.setMinimumValue(0);
			// A 400-high frame with 1000-high content gives a maximum of 600; value 600 puts the
			// content at y = -600, with its bottom flush with the frame's.
			vScrollBar.setMaximumValue((int)(szContent.height - getContentSize().height));
			vScrollBar.setValue(0);
			vScrollBar.setVisible(true);
		}
		else if(vScrollBar != null)
		{
			vScrollBar.setVisible(false);
		}
	}
	
	//제일 하단으로 스크롤을 이동하는 함수
	public void setScrollLastPos(boolean bAnimation)
	{
		// Only bars that exist and are visible move; on each moved axis the content's other
		// coordinate is kept.
		if(vScrollBar != null && vScrollBar.getVisible())
		{
			vScrollBar.setValue(vScrollBar.getMaximumValue());
			contentView.setPosition
					(
							CGPoint.make
							(
									contentView.getPosition().x, 
									getContentSize().height - contentView.getContentSize().height
							)
					);
		}
				
		if(hScrollBar != null && hScrollBar.getVisible())
		{
			hScrollBar.setValue(hScrollBar.getMaximumValue());
			contentView.setPosition
					(
							CGPoint.make
							(
									getContentSize().width - contentView.getContentSize().width, 
									contentView.getPosition().y
							)
					);
		}
	}
	
	public void hScollAction(Object sender)
	{
		// The bar value is negated: value 120 shifts the content 120 pixels left.
		contentView.setPosition(-hScrollBar.getValue(), contentView.getPosition().y);
		this.activate();
	}
	
	public void vScrollAction(Object sender)
	{
		contentView.setPosition(contentView.getPosition().x, -vScrollBar.getValue());
		this.activate();
	}
	
	public CGPoint getScrollContentOffset()
	{
		// Returns the bar values as positive numbers, with 0 on an axis that has no bar.
		if(hScrollBar == null && vScrollBar != null)
		{
			return CGPoint.make(0, vScrollBar.getValue());
		}
		else 
		{
			if(vScrollBar == null && hScrollBar != null)
			{
				return CGPoint.make(hScrollBar.getValue(),0);
			}				
		}
		
		if(vScrollBar == null && hScrollBar == null)
		{
			return CGPoint.make(0,0);
		}
		
		return CGPoint.make(hScrollBar.getValue(),vScrollBar.getValue());
	}
	
	public void setScrollContentOffset(CGPoint point)
	{
		if(hScrollBar != null)
			hScrollBar.setValue((int)point.x);
		
		if(vScrollBar != null)
			vScrollBar.setValue((int)point.y);
		
		// Bar values are clamped by setValue, while the content is moved to the negated point as
		// given.
		contentView.setPosition(-point.x, -point.y);
	}
	
	public CGSize getScrollContentSize()
	{
		return contentView.getContentSize();
	}
	
	/**
	 * Looks up a public method named selector_ that takes one Object; if none is found the error
	 * is printed, invocation stays null, and activate does nothing.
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
				// Passes this scroll view as the sender, then stops running actions and restores
				// scale 1.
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
	
	public void removeScrollData()
	{
		// Removes the scrolled items; the bars and their ranges stay as they were.
		contentView.removeAllChildren(true);
	}
}
