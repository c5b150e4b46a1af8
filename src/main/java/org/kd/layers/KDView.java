/*
 * A view node that adds tint color, opacity, contrast, a pixel mask, and touch, key and
 * accelerometer input to KDNode. Drawing goes through setDrawOption, which folds the node's
 * opacity, its ancestors' opacity and the enabled flag into the paint. draw then picks between a
 * color rectangle and a precomputed masked bitmap, based on maskValue. The mask path needs
 * setMaskImage before setMaskValue: the first captures mask and base pixels and allocates the
 * bitmap, and the second blends them natively and copies the result in. Hit tests walk children
 * from last to first, so the last-added match wins.
 */
package org.kd.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;
import org.kd.events.KDKeyDispatcher;
import org.kd.events.KDTouchDispatcher;
import org.kd.nodes.KDImage;
import org.kd.nodes.KDNode;
import org.kd.protocols.KDKeyDelegateProtocol;
import org.kd.protocols.KDMASKProtocol;
import org.kd.protocols.KDRGBAProtocol;
import org.kd.protocols.KDTouchDelegateProtocol;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.kdColor3B;
import org.kd.types.util.CGPointUtil;

/**
 * Every entry in children_ is cast to KDView in the touch and hit-test walks, so a child of any
 * other KDNode type would throw ClassCastException there.
 */
public class KDView extends KDNode implements KDRGBAProtocol, KDMASKProtocol, KDTouchDelegateProtocol,
        KDKeyDelegateProtocol, SensorEventListener {
    /**
     * The tint is used only when all three components differ from -1; otherwise the paint color
     * and background fill are left alone.
     */
    protected kdColor3B color_;
    protected int opacity_;
    protected PorterDuff.Mode blendMode_;
    /**
     * Built by setContrast; it is not applied to any paint in this class.
     */
    protected ColorMatrix colorMatrix;
    protected int contrast;

    /**
     * Last value given to setMaskValue; draw reads MAX_MASK minus this as the mask's destination
     * alpha.
     */
    protected float maskValue;
    /**
     * Pixels of the mask image, kept only when the image has the exact mask size.
     */
    protected int[] maskData;
    /**
     * Base pixels that combineMask blends into; they are copied into maskedBitmap afterwards.
     */
    protected int[] orgData;
    protected Bitmap maskedBitmap;
    /**
     * Only negative components matter: setMaskValue turns them into positive start offsets for the
     * blend.
     */
    protected CGPoint maskOffset;

    /**
     * Free-form per-view storage for setValue and getValue; a key never set reads back as null.
     */
    protected HashMap<String, Object> map;

    protected boolean isTouchEnabled_;
    protected boolean enabled_;
    protected boolean isKeyEnabled_;
    /**
     * After this call, setMaskValue reads the blended result out of orgPixels, so the routine is
     * expected to write into that array.
     */
    private static native void combineMask(int[] orgPixels, int[] maskPixels,int value, int maskWidth, int maskHeight, int offsetX, int offsetY);

    /**
     * With both flags already false, the two setters below change no registrations, and onEnter
     * then only runs the node's own entry logic.
     */
    public KDView() {
        super();
        opacity_ = 255;
        color_ = kdColor3B.ccTRANSPARENT;
        blendMode_ = null;
        enabled_ = true;

        // A contrast of 500 gives an offset of 0, so the matrix starts as identity.
        this.setContrast(500);
        maskValue = 0.0f;
        maskData = null;
        maskedBitmap = null;
        maskOffset = CGPoint.zero();

        map = new HashMap<String, Object>();

        setIsTouchEnabled(false);
        setIsKeyEnabled(false);
        this.onEnter();
    }

    public void setFrame(int x, int y, int w, int h) {
        super.setFrame(x, y, w, h);
    }

    public void setValue(String key, Object value) {
        this.map.put(key, value);
    }

    public Object getValue(String key) {
        return this.map.get(key);
    };

    // KDRGBAProtocol
    @Override
    public kdColor3B getColor() {
        return kdColor3B.ccc3(color_.r, color_.g, color_.b);
    }

    @Override
    public void setColor(kdColor3B color) {
        this.color_ = kdColor3B.ccc3(color.r, color.g, color.b);
    }

    @Override
    public void setOpacity(int opacity) {
        opacity_ = opacity;
    }

    @Override
    public int getOpacity() {
        return opacity_;
    }

    // Though a child has an opacity, parent is still decided
    public int opacityToParent() {
        int newOpacity = this.opacity_;
        if (this.hasSuperview() == true) {
            // A child's opacity is scaled by the chain of its ancestors' opacity. For example, 128
            // under a parent chain worth 200 gives 128 * 200 / 255 = 100, with integer division.
            // When hasSuperview() is true, the parent must be a KDView.
            newOpacity = this.opacity_ * ((KDView) this.getParent()).opacityToParent() / 255;
            return newOpacity;
        }
        return newOpacity;
    }

    public void setBlendMode(PorterDuff.Mode blendMode) {
        blendMode_ = blendMode;
    }

    public PorterDuff.Mode getBlendMode() {
        return blendMode_;
    }

    /**
     * Only the offset column changes, so this is a brightness shift. For example, 750 gives p =
     * 0.5 and adds 127.5 to R, G and B; 250 subtracts 127.5; alpha is untouched.
     */
    public void setContrast(int contrast){
        this.contrast = contrast;

        if(this.colorMatrix == null)
            this.colorMatrix = new ColorMatrix();

        float p = ((float)(contrast - 500) / 500);
        float scale = 255;
        float param = p * scale;

        this.colorMatrix.set(new float[]
                {1, 0, 0, 0, param,
                 0, 1, 0, 0, param,
                 0, 0, 1, 0, param,
                 0, 0, 0, 1, 0,});
    }
    public int getContrast(){
        return this.contrast;
    }

    /**
     * Passing null tears the mask down completely. A non-null image is read and then released, so
     * the caller must not use it afterwards.
     */
    public void setMaskImage(KDImage image) {
        if (image == null){
            maskValue = 0.0f;
            maskData = null;
            if (maskedBitmap != null) {
                maskedBitmap.recycle();
                maskedBitmap = null;
            }
            maskOffset = CGPoint.zero();
        } else {
            // A wrong-sized image only logs an error, and any earlier maskData is kept. The base
            // pixels and bitmap below are still rebuilt.
            if(image.getImageSize().width == KDDirector.lp2px(kdMacros.MASK_WIDTH)
                    && image.getImageSize().height == KDDirector.lp2px(kdMacros.MASK_HEIGHT)) {
                maskData = image.getARGBData();
            }
            else {
                kdMacros.KDLOGERROR("SteinsGate", "mistake mask size");
            }

            KDImage.release(image);
            // An image view blends over its own image pixels; any other view blends over a solid
            // fill of its color.
            if (this instanceof KDImageView){
                orgData = ((KDImageView)this).getImage().getARGBData();
            }else{
                // One int per content pixel, for example 100 by 50 gives 5000 entries.
                orgData = new int[(int)(getContentSize().width * getContentSize().height)];
                // Fill with the view's color
                kdMacros.MEMSET(orgData, Color.rgb(color_.r, color_.g, color_.b));
            }
            if (maskedBitmap != null) {
                maskedBitmap.recycle();
            }
            // Sized to the content so setMaskValue can copy orgData into it row by row.
            maskedBitmap = Bitmap.createBitmap((int)getContentSize().width,
                    (int)getContentSize().height, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The components are copied into the existing point, so later changes to the caller's object
     * don't move the mask.
     */
    public void setMaskOffset(CGPoint offset){
        maskOffset.x = offset.x;
        maskOffset.y = offset.y;
    }

    public int[] getMaskData() {
        return maskData;
    }

    /**
     * The value is stored in every case, but blending runs only for values strictly between 0 and
     * MAX_MASK. The endpoints are handled in draw.
     */
    @Override
    public void setMaskValue(float value) {
        maskValue = value;
        if (!(value > 0 && value < kdMacros.MAX_MASK))
            return;

        int x, y;
        // For an offset of -12.7, the cast gives -12 and the start becomes 12; any positive offset
        // starts at 0.
        if(maskOffset.x < 0)
            x = Math.abs((int)maskOffset.x);
        else
            x = 0;

        if(maskOffset.y < 0)
            y = Math.abs((int)maskOffset.y);
        else
            y = 0;

        // Both arrays exist only after setMaskImage and before draw or cleanup clears them.
        if (orgData == null || maskData == null)
            return;

        combineMask(orgData, maskData, (int)value,KDDirector.lp2px(kdMacros.MASK_WIDTH),
                KDDirector.lp2px(kdMacros.MASK_HEIGHT), x, y);

        // The stride equals the content width, so orgData must hold at least width times height
        // ints.
        maskedBitmap.setPixels(orgData, 0, (int)getContentSize().width, 0, 0,
                (int)getContentSize().width, (int)getContentSize().height);
    }

    @Override
    public float getMaskValue() {
        return maskValue;
    }

    public void setEnabled(boolean bEnabled) {
        enabled_ = bEnabled;
    }

    public boolean isEnabled() {
        return enabled_;
    }

    public boolean isTouchEnabled() {
        return isTouchEnabled_;
    }

    /**
     * Registration changes only on a real transition and only while the node is running; onEnter
     * covers the case where it is not.
     */
    public void setIsTouchEnabled(boolean enabled) {
        if (isTouchEnabled_ != enabled) {
            isTouchEnabled_ = enabled;

            if (isRunning()) {
                if (enabled) {
                    registerWithTouchDispatcher();
                } else {
                    KDTouchDispatcher.sharedDispatcher().removeDelegate(this);
                }
            }
        }

        // Each child is handed its own flag, so the child's registration stays as it is while the
        // walk continues down the tree.
        if (children_ != null && children_.size() > 0) {
            for (int i = children_.size() - 1; i >= 0; i--) {
                KDView child = (KDView) children_.get(i);
                child.setIsTouchEnabled(child.isTouchEnabled_);
            }
        }
    }

    /**
     * Despite its name, true re-registers nodes whose touch flag is set, and false removes the
     * whole subtree from the dispatcher. isTouchEnabled_ is left unchanged, so a later true
     * restores the earlier state.
     */
    public void setTouchDisable(boolean enabled) {
        if (isRunning()) {
            if (enabled) {
                if (isTouchEnabled_) {
                    registerWithTouchDispatcher();
                }
            } else {
                KDTouchDispatcher.sharedDispatcher().removeDelegate(this);
            }
        }

        if (children_ != null && children_.size() > 0) {
            for (int i = children_.size() - 1; i >= 0; i--) {
                KDView child = (KDView) children_.get(i);
                child.setTouchDisable(enabled);
            }
        }
    }

    public boolean isKeyEnabled() {
        return isKeyEnabled_;
    }

    /**
     * Unlike touch, key registration does not depend on isRunning.
     */
    public void setIsKeyEnabled(boolean enabled) {
        if (isKeyEnabled_ != enabled) {
            isKeyEnabled_ = enabled;

            if (enabled)
                KDKeyDispatcher.sharedDispatcher().addDelegate(this, 0);
            else
                KDKeyDispatcher.sharedDispatcher().removeDelegate(this);
        }
    }

    /**
     * The director's main view is registered with priority -1; every other view uses 0.
     */
    protected void registerWithTouchDispatcher() {
        if (this == KDDirector.sharedDirector().getMainView())
            KDTouchDispatcher.sharedDispatcher().addDelegate(this, -1);
        else
            KDTouchDispatcher.sharedDispatcher().addDelegate(this, 0);
    }

    /**
     * Every return path restores the canvas, keeping save and restore balanced.
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        int alpha = setDrawOption(canvas);

        if (alpha == 0) {
            canvas.restore();
            return;
        }
        // A result of 0 means the mask is fully applied: the buffers are freed and nothing is
        // drawn. A result of 255 means no mask: the buffers are freed and only the background
        // color is drawn. Any other value draws the blended bitmap.
        int dstAlpha = (int)(kdMacros.MAX_MASK - maskValue);
        if(dstAlpha == 0){
            if (maskedBitmap != null) {
                maskedBitmap.recycle();
                maskedBitmap = null;
            }
            maskData = null;
            orgData = null;
        }
        else if(dstAlpha == 255) {
            if (maskedBitmap != null) {
                maskedBitmap.recycle();
                maskedBitmap = null;
            }
            maskData = null;
            orgData = null;
            drawBackgroundColor(canvas, alpha, color_);
        }
        else {
            paint_.setFilterBitmap(true);
            paint_.setDither(true);
            if (maskedBitmap != null) {
                canvas.drawBitmap(maskedBitmap, 0, 0, paint_);
            }
        }
        canvas.restore();
    }

    /**
     * Returns 0 without drawing when the paint was cleared by cleanup.
     */
    public int setDrawOption(Canvas canvas) {
        int alpha = opacityToParent();

        if (paint_ == null) {
            return 0;
        }
        paint_.setAntiAlias(true);
        // The compound assignment truncates the result, so a disabled view at 200 draws at 120 and
        // one at 255 draws at 153.
        if (enabled_ == false)
            alpha *= 0.6;
        paint_.setAlpha(alpha);

        if ((alpha != 0) && (color_.r != -1) && (color_.g != -1)
                && (color_.b != -1)) {
            paint_.setColor(Color.argb(alpha, color_.r, color_.g, color_.b));
        }
        return alpha;
    }

    /**
     * Fills the content area using the paint that setDrawOption configured; the alpha and color
     * arguments only decide whether to draw.
     */
    public void drawBackgroundColor(Canvas canvas, int alpha, kdColor3B color) {
        if ((alpha != 0) && (color.r != -1) && (color.g != -1)
                && (color.b != -1)) {
            canvas.drawRect(0, 0, getContentSize().width,
                    getContentSize().height, paint_);
        }
    }

    /**
     * Children are searched before the node itself, and a KDButton's children are never searched,
     * so the button claims the touch. A hit also records this view as the director's current touch
     * item.
     */
    public KDView checkViewWithPoint(MotionEvent event) {
        KDView view = null;
        if (!(this instanceof KDButton)
                && (children_ != null && children_.size() > 0)) {
            for (int i = children_.size() - 1; i >= 0; i--) {
                KDView child = (KDView) children_.get(i);
                view = child.checkViewWithPoint(event);

                if (view != null)
                    return view;
            }
        }
        // Get touch point in parent of self
        CGPoint cp = CGPoint.zero();
        // Get touch point in self
        CGPoint cgPoint = CGPoint.zero();

        CGRect rect = CGRect.make(0, 0, 0, 0);

        cp.set(event.getX(), event.getY());

        // Get coordinate point in this object
        convertToNodeSpace(cp.x, cp.y, cgPoint);
        // Get frame
        CGRect frame;
        frame = getFrame();
        rect.set(frame);

        // Translate bottom-left coordinate as origin
        CGPointUtil.zero(rect.origin);
        // The frame origin is zeroed so the test uses node-local bounds, not the parent-space
        // position.
        if (CGRect.containsPoint(rect, cgPoint)) {
            // Only the node's own opacity is checked here, not the inherited value from
            // opacityToParent.
            if (isInsideAncestors(cp) && (isTouchEnabled() == true)
                    && (getOpacity() != 0)
                    && (this != KDDirector.sharedDirector().getMainView())) {
                view = this;
                KDDirector.sharedDirector().setCurrentTouchItem(this);
            }
        }
        return view;
    }

    /**
     * Same walk as checkViewWithPoint but without the touch, opacity and main-view filters, and
     * without recording a current touch item.
     */
    public KDView getViewWithPoint(MotionEvent event) {
        KDView view = null;
        if (!(this instanceof KDButton)
                && (children_ != null && children_.size() > 0)) {
            for (int i = children_.size() - 1; i >= 0; i--) {
                KDView child = (KDView) children_.get(i);
                view = child.getViewWithPoint(event);

                if (view != null)
                    return view;
            }
        }
        // Get touch point in parent of self
        CGPoint cp = CGPoint.zero();
        // Get touch point in self
        CGPoint cgPoint = CGPoint.zero();
        CGRect rect = CGRect.make(0, 0, 0, 0);

        cp.set(event.getX(), event.getY());

        // Get coordinate point in this object
        convertToNodeSpace(cp.x, cp.y, cgPoint);
        // Get frame
        CGRect frame;
        frame = getFrame();
        rect.set(frame);

        // Translate bottom-left coordinate as origin
        CGPointUtil.zero(rect.origin);
        if (CGRect.containsPoint(rect, cgPoint)) {
            if (isInsideAncestors(cp)) {

                view = this;
            }
        }
        return view;
    }

    /**
     * Returns the event position in this node's local space as a new point.
     */
    public CGPoint convertPointToUI(MotionEvent event) {
        // Get touch point in parent of self
        CGPoint cp = CGPoint.zero();
        // Get touch point in self
        CGPoint cgPoint = CGPoint.zero();
        
        cp.set(event.getX(), event.getY());

        // Get coordinate point in this object
        convertToNodeSpace(cp.x, cp.y, cgPoint);
        return CGPoint.make(cgPoint.x, cgPoint.y);
    }

    /**
     * Tests only this node, with no child walk and no touch or opacity check.
     */
    public boolean checkViewPoint(MotionEvent event) {
        // Get touch point in parent of self
        CGPoint cp = CGPoint.zero();
        // Get touch point in self
        CGPoint cgPoint = CGPoint.zero();

        CGRect rect = CGRect.make(0, 0, 0, 0);

        cp.set(event.getX(), event.getY());

        // Get coordinate point in this object
        convertToNodeSpace(cp.x, cp.y, cgPoint);
        // Get frame
        CGRect frame;
        frame = getFrame();
        rect.set(frame);

        // Translate bottom-left coordinate as origin
        CGPointUtil.zero(rect.origin);
        if (CGRect.containsPoint(rect, cgPoint)) {
            if (isInsideAncestors(cp)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Touch registration happens before the node's own entry, and key registration after it.
     */
    @Override
    public void onEnter() {
        if (isTouchEnabled_)
            registerWithTouchDispatcher();

        super.onEnter();

        if (isKeyEnabled_)
            KDKeyDispatcher.sharedDispatcher().addDelegate(this, 0);
    }

    /**
     * Both delegates are removed before the node's own exit logic runs.
     */
    @Override
    public void onExit() {
        if (isTouchEnabled_)
            KDTouchDispatcher.sharedDispatcher().removeDelegate(this);

        if (isKeyEnabled_)
            KDKeyDispatcher.sharedDispatcher().removeDelegate(this);

        super.onExit();
    }

    /**
     * With paint_ cleared, later draw calls return early through setDrawOption.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (maskedBitmap != null) {
            maskedBitmap.recycle();
            maskedBitmap = null;
        }
        maskData = null;
        orgData = null;
        paint_ = null;
    }

    /**
     * The assert fires only when assertions are enabled; otherwise the touch is claimed by
     * returning true.
     */
    @Override
    public boolean kdTouchesBegan(MotionEvent event) {
        assert false : "Layer#KDTouchBegan override me";
        return true;
    }

    @Override
    public boolean kdTouchesMoved(MotionEvent event) {
        return false;
    }

    @Override
    public boolean kdTouchesEnded(MotionEvent event) {
        return false;
    }

    @Override
    public boolean kdTouchesCancelled(MotionEvent event) {
        return false;
    }

    public void ccAccelerometerChanged(float x, float y, float z) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Only accelerometer events are passed on, with the x, y and z values in that order, to the
     * empty ccAccelerometerChanged hook.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            ccAccelerometerChanged(event.values[0], event.values[1],
                    event.values[2]);
    }

    /**
     * As with touches, this returns true when assertions are disabled.
     */
    @Override
    public boolean kdKeyDown(int keyCode, KeyEvent event) {
        assert false : "Layer# ccKeyDown override me";
        return true;
    }

    @Override
    public boolean kdKeyUp(int keyCode, KeyEvent event) {
        assert false : "Layer# ccKeyUp override me";
        return true;
    }
}
