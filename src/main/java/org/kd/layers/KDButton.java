/*
 * Implements a tappable button with three states, normal, selected and disabled, each holding its
 * own image, title, title colour and title shadow colour. draw picks the image and title for the
 * current state, falling back to the normal image when a state's image is null and to the normal
 * title set when a state's title is empty. It pushes the chosen title into the child title label
 * and then draws that label. The touch handlers share the director's touch state and current touch
 * item: a press claims the touch and starts tracking, and moves keep or drop the selection. A
 * release calls activate, which invokes the target method found by addTarget, and the director
 * then returns to waiting.
 */
package org.kd.layers;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.kd.actions.base.KDAction;
import org.kd.actions.interval.KDScaleTo;
import org.kd.base.KDDirector;
import org.kd.nodes.KDImage;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;

public class KDButton extends KDView {
	
	public enum CotrolState {
		Normal,
		Selected,
		Disabled
	};
	
	public static final int kCurrentItem = -1061138431;
	/**
	 * Tag of the press-feedback scale action, so setSelected can stop the running one before
	 * starting another.
	 */
	public static final int kZoomActionTag = -1061138430;
	public static final int kItemSize = 24;
	
	public KDTextLabel titleLabel = new KDTextLabel();
	protected KDImage normalImage; //background
	protected KDImage selectedImage;
	protected KDImage disabledImage;
	protected String normalTitle;
	protected String selectedTitle;
	protected String disabledTitle;
	protected kdColor3B normalColor;
	protected kdColor3B selectedColor;
	protected kdColor3B disabledColor;
	protected kdColor3B normalShaowColor;
	protected kdColor3B selectedShaowColor;
	protected kdColor3B disabledShaowColor;
	
	protected boolean selected_;
	
	/**
	 * Receiver of the tap callback. invocation is its method resolved by addTarget, and selector
	 * keeps the name given.
	 */
	protected Object targetCallback;
	private Method invocation;
	protected String selector;
	
	public KDButton() {
		super();
		titleLabel.setFont("DroidSans", 25.0f);
		titleLabel.setString("");
		addSubview(titleLabel);
		normalImage = null;
		selectedImage = null;
		disabledImage = null;
		normalTitle = "";
		selectedTitle = "";
		disabledTitle = "";
		normalColor = kdColor3B.ccWHITE;
		selectedColor = kdColor3B.ccWHITE;
		disabledColor = kdColor3B.ccWHITE;
		normalShaowColor = kdColor3B.ccTRANSPARENT;
		selectedShaowColor = kdColor3B.ccTRANSPARENT;
		disabledShaowColor = kdColor3B.ccTRANSPARENT;
		targetCallback = null;
		invocation = null;
		// normalTitle is still empty at this point, so setSelected(false) starts no zoom action.
		setEnabled(true);
		setSelected(false);
		setIsTouchEnabled(true);
	}
	
	@Override
	public void setFrame(int x, int y, int w, int h) {

		super.setFrame(x, y, w, h);
		// The title label gets the same frame as the button.
		titleLabel.setFrame(x, y, w, h);		
	}

	public void setSelected(boolean selected) {
		selected_ = selected;
		
		// Zoom feedback runs only for an enabled button with a title and no normal image. It
		// scales to 1.2 in 0.1 seconds when selected and back to 1.0 otherwise, after stopping any
		// earlier zoom so only one runs.
		if(isEnabled() && !"".equals(normalTitle) && normalImage == null) {
			stopAction(kZoomActionTag);
			
			KDAction zoomAction = KDScaleTo.action(0.1f, (selected_ ? (1.2f) : 1.f));
			zoomAction.setTag(kZoomActionTag);
			runAction(zoomAction);
		}
	}
	
	public boolean isSelected() {
		
		return selected_;
	}
	
	public void setImage(KDImage image, CotrolState state) {
		
		// A null state matches no branch and ends in the last branch, so it sets the normal image;
		// the title and colour setters below behave the same way.
		if (state == CotrolState.Normal) {
			KDImage.release(normalImage);
			normalImage = image;
		} else if (state == CotrolState.Selected) {
			KDImage.release(selectedImage);
			selectedImage = image;
		} else if (state == CotrolState.Disabled) {
			KDImage.release(disabledImage);
			disabledImage = image;
		} else {
			KDImage.release(normalImage);
			normalImage = image;
		}
		
		// Content size always comes from the normal image, whatever state was just set.
		CGSize size = normalImage.getImageSize();
		setContentSize(size);
	}
	
	public void setTitle(String strTitle, CotrolState state) {
		
		if (state == CotrolState.Normal) {
			normalTitle = strTitle;
		} else if (state == CotrolState.Selected) {
			selectedTitle = strTitle;
		} else if (state == CotrolState.Disabled) {
			disabledTitle = strTitle;
		} else {
			normalTitle = strTitle;
		}
	}
	
	public void setTitleColor(kdColor3B color, CotrolState state) {
		if (state == CotrolState.Normal) {
			normalColor = color;
		} else if (state == CotrolState.Selected) {
			selectedColor = color;
		} else if (state == CotrolState.Disabled) {
			disabledColor = color;
		} else {
			normalColor = color;
		}
	}
	
	public void setTitleShadowColor(kdColor3B color, CotrolState state) {
		if (state == CotrolState.Normal) {
			normalShaowColor = color;
		} else if (state == CotrolState.Selected) {
			selectedShaowColor = color;
		} else if (state == CotrolState.Disabled) {
			disabledShaowColor = color;
		} else {
			normalShaowColor = color;
		}
	}
	
	public void addTarget(Object target, String selector_) {
		
		this.targetCallback = target;
		this.selector = selector_;
		this.invocation = null;
		
		// getMethod finds only a public method named selector_ with exactly one Object parameter.
		// When the lookup fails the stack trace is printed and invocation stays null, so activate
		// does nothing.
		if (target != null && selector_ != null) {
			Class<?> cls = target.getClass();
			
			try {
				invocation = cls.getMethod(selector_, Object.class);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void activate() {
		
		// All four conditions must hold. The button itself is passed to the callback.
		if (enabled_ && visible_ &
				(targetCallback != null) & (invocation != null)) {
			try {
				invocation.invoke(targetCallback, this);
				// Stopping actions and resetting the scale cancels any zoom left by setSelected.
				// If the callback throws, these two steps are skipped.
				stopAllActions();
				setScale(1.0f);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override    
	public void draw(Canvas canvas) {
		canvas.save();
		
		int opacity = setDrawOption(canvas);
		
		// Zero opacity draws neither image nor title and leaves the title label unchanged.
		if (opacity == 0) {
			
			canvas.restore();
			return;
		}
					
		paint_.setFilterBitmap(true);
		paint_.setDither(true);
		
		// In the selected state the selected image is used, else the normal image. The selected
		// title set is used only when selectedTitle is not empty.
		if(enabled_) {
			if(selected_) {
				if (selectedImage != null) {
					canvas.drawBitmap(selectedImage.getBitmap(), 0, 0, paint_);
				} else if (normalImage != null) {
					canvas.drawBitmap(normalImage.getBitmap(), 0, 0, paint_);
				}
				
				if ("".equals(selectedTitle)) {
					titleLabel.setString(normalTitle);
					titleLabel.setTextColor(normalColor);
					titleLabel.setShadowColor(normalShaowColor);
				} else {
					titleLabel.setString(selectedTitle);
					titleLabel.setTextColor(selectedColor);
					titleLabel.setShadowColor(selectedShaowColor);
				}
			}
			else {
				if (normalImage != null) {
					canvas.drawBitmap(normalImage.getBitmap(), 0, 0, paint_);
				}
				
				titleLabel.setString(normalTitle);
				titleLabel.setTextColor(normalColor);
				titleLabel.setShadowColor(normalShaowColor);
			}
		}
		else {
			// The disabled state falls back the same way: the disabled image, else the normal
			// image, and the normal title set when disabledTitle is empty.
			if (disabledImage != null) {
				canvas.drawBitmap(disabledImage.getBitmap(), 0, 0, paint_);
			} else {
				if (normalImage != null) {
					canvas.drawBitmap(normalImage.getBitmap(), 0, 0, paint_);
				}
				
			}
			if ("".equals(disabledTitle)) {
				titleLabel.setString(normalTitle);
				titleLabel.setTextColor(normalColor);
				titleLabel.setShadowColor(normalShaowColor);
			} else {
				titleLabel.setString(disabledTitle);
				titleLabel.setTextColor(disabledColor);
				titleLabel.setShadowColor(disabledShaowColor);
			}
		}
		
		// The title is drawn after the image, so it sits on top.
		titleLabel.draw(canvas);
		
		canvas.restore();
	}	
	@Override
	public boolean kdTouchesBegan(MotionEvent event) {

		// These handlers return false when this button takes or keeps the touch and true
		// otherwise. A second pointer at press time is ignored.
		if(event.getPointerCount() > 1) {
			return true;
		}
		
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kMenuStateWaiting ||
				!visible_) {
			return true; 
		}
		
		// The main view is asked to check the point only while no item holds the touch. The button
		// claims the touch only if the director's current item is then this button.
		if (KDDirector.sharedDirector().getCurrentTouchItem() == null) {
			KDDirector.sharedDirector().getMainView().checkViewWithPoint(event);
		}
		
		if(KDDirector.sharedDirector().getCurrentTouchItem() == this) {
			setSelected(true);
			// The moved, ended and cancelled handlers act only in the tracking state.
			KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateTrackingTouch);
			return false;
		}
		
		return true;
	}

	@Override
	public boolean kdTouchesMoved(MotionEvent event) {
		
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kMenuStateTrackingTouch) {
			return true;
		}
		
		// When a button, slider or scroll view holds the touch, only the holder handles the move.
		// Any other holder type makes the main view check the point again.
		if((KDDirector.sharedDirector().getCurrentTouchItem() instanceof KDButton) ||
				(KDDirector.sharedDirector().getCurrentTouchItem() instanceof KDSliderView) ||
				(KDDirector.sharedDirector().getCurrentTouchItem() instanceof KDScrollView)) {
			if(KDDirector.sharedDirector().getCurrentTouchItem() == this) {
				if(event.getPointerCount() > 1) {
					return false;
				}
				
				setSelected(true);
				
				//check view of point
				boolean bCheck = checkViewPoint(event);
				
				// When the point is no longer on the button, the main view checks the point again
				// and the button shows as unselected.
				if(!bCheck) {
					//재조사 
					KDDirector.sharedDirector().getMainView().checkViewWithPoint(event);
					setSelected(false);
				}
				
			} else { // another item is being tracked
				return true;
			}
		} else {
			if(event.getPointerCount() > 1) {
				return true;
			}
			KDDirector.sharedDirector().getMainView().checkViewWithPoint(event);
		}
		return false;
	}

	@Override
	public boolean kdTouchesEnded(MotionEvent event) {
		
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kMenuStateTrackingTouch) {
			return true;
		}
		
		if(KDDirector.sharedDirector().getCurrentTouchItem() == null) {
			return true;
		}
		
		// Only the holder of the touch releases it, and the casts below refer to this button. A
		// second pointer drops the touch without activating. A normal release deselects, then
		// activates, then returns the director to waiting with no current item.
		if(KDDirector.sharedDirector().getCurrentTouchItem() == this) {
			if(event.getPointerCount() > 1) {
				((KDButton)KDDirector.sharedDirector().getCurrentTouchItem()).setSelected(false);
				KDDirector.sharedDirector().setCurrentTouchItem(null);
				KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
				return false;
			}
			
			((KDButton)KDDirector.sharedDirector().getCurrentTouchItem()).setSelected(false);
			((KDButton)KDDirector.sharedDirector().getCurrentTouchItem()).activate();
			KDDirector.sharedDirector().setCurrentTouchItem(null);
			KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
			
			return false;
		}
		return true;
	}

	@Override
	public boolean kdTouchesCancelled(MotionEvent event) {

		// A second pointer at cancel time is ignored, and the touch stays held.
		if(event.getPointerCount() > 1) {
			return true;
		}
		
		if(KDDirector.sharedDirector().getTouchState() != KDDirector.TouchState.kMenuStateTrackingTouch) {
			return true;
		}
		
		// Only the button holding the touch lets go of it, whether or not it is still selected.
		if(KDDirector.sharedDirector().getCurrentTouchItem() == this) {
			setSelected(false);
			KDDirector.sharedDirector().setCurrentTouchItem(null);
			KDDirector.sharedDirector().setTouchState(KDDirector.TouchState.kMenuStateWaiting);
			return false;
		}
		return true;
	}
	
	@Override
	public void cleanup() {
		super.cleanup();
		
		// Each state image is released and cleared.
		KDImage.release(normalImage);
		normalImage = null;
		KDImage.release(selectedImage);
		selectedImage = null;
		KDImage.release(disabledImage);
		disabledImage = null;
	}
}
