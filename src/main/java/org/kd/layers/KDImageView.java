/*
 * Shows an image that an animation can replace frame by frame, and draws it according to the
 * view's mask value. Frames are added by name to one KDAnimation. startAnimating wraps it in a
 * KDAnimate action tagged ANIMATING_TAG that either repeats forever or repeats a fixed number of
 * times and then calls onFinishAnimating on the delegate. setDisplayFrame sets a frame image that
 * getImage and draw prefer over the base image until setImage clears it.
 */
package org.kd.layers;

import android.graphics.Canvas;

import org.kd.actions.base.KDAction;
import org.kd.actions.base.KDRepeatForever;
import org.kd.actions.instant.KDCallFunc;
import org.kd.actions.interval.KDAnimate;
import org.kd.actions.interval.KDRepeat;
import org.kd.actions.interval.KDSequence;
import org.kd.config.kdMacros;
import org.kd.nodes.KDAnimation;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDImageFrame;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;

public class KDImageView extends KDView {

	// 애니메이션 Action Tag를 지정..
	private static final int ANIMATING_TAG = 9667698;

	// Image의 성질과 Animation을 위한 이미지(텍스쳐) 객체.
	private KDImage image;
	// A frame of the animation, shown in place of image; the animation owns it.
	private KDImage frameImage;
	private KDAnimation animationImages;
	private float animationDuration;
	/**
	 * -1 repeats forever, 0 makes startAnimating do nothing, and any other count repeats that many
	 * times.
	 */
	private int animationRepeatCount;
	private Object delegate;

	public KDImageView() {
		super();

		setImage(null);
		setColor(kdColor3B.ccTRANSPARENT);
		animationImages = null;
		animationDuration = 0.0f;
		animationRepeatCount = -1; // infinite
		// The delegate defaults to this view, so a subclass can override onFinishAnimating to be
		// notified.
		delegate = this;
	}

	public void initWithImage(KDImage image_) {
		setImage(image_);
		if(image_ != null) {
			setContentSize(image_.getImageSize());
		}
	}

	public void setDelegate(Object delegate_) {
		delegate = delegate_;
	}
	
	public KDImage getImage() {
		return frameImage != null ? frameImage : image;
	}

	public void setImage(KDImage image_) {
		KDImage.release(image);
		image = image_;
		// Dropping the frame image makes the new base image the one shown.
		frameImage = null;
	}

	public void addAnimationImages(String imageName, String strKey) {
		if (animationImages == null) {
			// strKey is used only when the first frame is added; later keys are ignored until
			// removeAnimationImage.
			animationImages = KDAnimation.animation(strKey);
		}
		animationImages.addFrame(imageName);
	}

	public void removeAnimationImage() {
		if (animationImages != null) {
			animationImages.release();
			animationImages = null;
		}
	}

	public void setAnimationDuration(float fDuration) {
		animationDuration = fDuration;
	}

	public void setAnimationRepeatCount(int nCount) {
		animationRepeatCount = nCount;
	}

	public boolean isAnimating() {
		KDAction animationAction = getAction(ANIMATING_TAG);
		if (animationAction != null && !animationAction.isDone()) {
			return true;
		}
		return false;
	}

	// Actions
	public void startAnimating() {
		// Nothing starts without frames, with zero duration or with zero repeats.
		if (animationImages == null || animationDuration == 0.0f || animationRepeatCount == 0) {
			return;
		}

		KDAnimate animate = KDAnimate.action(animationDuration, animationImages, true);
		if (animationRepeatCount == -1) {
			KDRepeatForever animating = KDRepeatForever.action(animate);
			animating.setTag(ANIMATING_TAG);
			runAction(animating);
		} else {
			// The finite form runs the delegate's onFinishAnimating callback after the last
			// repeat.
			KDSequence animating = KDSequence.actions(KDRepeat.action(animate, animationRepeatCount), 
				KDCallFunc.action(delegate, "onFinishAnimating"));
			animating.setTag(ANIMATING_TAG);
			runAction(animating);
		}
	}

	public void stopAnimating() {
		stopAction(ANIMATING_TAG);
	}
	
	// Override to notify the finish
	public void onFinishAnimating() {
		
	}

	public void setDisplayFrame(KDImageFrame frame) {

		KDImage newTexture = frame.getImage();

		if (newTexture != null) {
			// A frame whose image is the base image clears the override. A null frame image keeps
			// the current one, but the content size still follows the frame's rect.
			frameImage = (newTexture == image) ? null : newTexture;
		}

		setContentSize(frame.getRect().size);
	}

	public boolean isFrameDisplayed(KDImageFrame frame) {

		return false;
	}

	public KDImageFrame displayedFrame() {

		// The returned frame covers the whole content area at the origin and uses the image now
		// shown.
		return KDImageFrame.frame(getImage(), CGRect.make(0, 0, getContentSize().width, getContentSize().height), CGPoint.zero());
	}

	@Override    
	public void draw(Canvas canvas) {
		canvas.save();
		
		int opacity = setDrawOption(canvas); 

		if(getImage() == null || opacity == 0) {
			canvas.restore();
			return;
		}

		paint_.setFilterBitmap(true);
		paint_.setDither(true);

		// A realMaskValue of 0 draws nothing and drops the mask buffers. A value of 255 drops them
		// and draws the image unmasked. Any value in between draws maskedBitmap if one exists.
		int realMaskValue = (int)(kdMacros.MAX_MASK - maskValue);

		if(realMaskValue == 0) {
			
			if(maskedBitmap != null) {
				maskedBitmap.recycle();
				maskedBitmap = null;
			}

			maskData = null;
			orgData = null;
			
		} else if (realMaskValue == 255){
			
			if(maskedBitmap != null) {
				maskedBitmap.recycle();
				maskedBitmap = null;
			}

			maskData = null;
			orgData = null;
			
			if(getImage() != null && getImage().getBitmap() != null)
			{
				canvas.drawBitmap(getImage().getBitmap(), 0, 0, paint_);
			}
		} else {
			if(maskedBitmap != null)
				canvas.drawBitmap(maskedBitmap, 0, 0, paint_);
		}

		canvas.restore();
	}

	@Override
	public void cleanup() {
		super.cleanup();
		
		KDImage.release(image);
		image = null;
		removeAnimationImage();
	}
}
