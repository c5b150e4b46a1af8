/*
 * Represents one node of a 2D view tree drawn on an Android Canvas, holding its position, size,
 * anchor, rotation, scale, hidden and visible flags and an ordered list of child nodes. Drawing
 * starts at visit, which saves the canvas, applies this node's transform and clip, draws the node,
 * recurses into its children and restores the canvas. Every geometry setter marks two cached
 * affine transforms dirty, and the world/node conversion methods rebuild them lazily before
 * chaining the parent transforms. Inserting a child calls onEnterSG on it, while detaching calls
 * onExit and optionally cleanup, and actions and schedules go to the shared KDActionManager and
 * KDScheduler, registered paused while the node is not running. Several methods cast children to
 * KDView, so a child of any other type makes them throw ClassCastException.
 */
package org.kd.nodes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.kd.actions.KDActionManager;
import org.kd.actions.KDScheduler;
import org.kd.actions.UpdateCallback;
import org.kd.actions.base.KDAction;
import org.kd.config.kdMacros;
import org.kd.layers.KDView;
import org.kd.types.CGAffineTransform;
import org.kd.types.CGAffineTransformUtil;
import org.kd.types.CGPoint;
import org.kd.types.CGRect;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;
import org.kd.types.util.CGPointUtil;
import org.kd.types.util.PoolHolder;
import org.kd.utils.pool.OneClassPool;

public class KDNode {
    
    /**
     * Default tag of every node, meaning "no tag"; getChild, removeChild(int), getDescentChild,
     * stopAction and getAction assert that they are not asked for it.
     */
    public static final int kKDNodeTagInvalid = -1;
    
    public Paint paint_ = new Paint();
    /**
     * Hidden only suppresses this node's own draw call in visit; its children are still visited,
     * which is why setIsHidden pushes the flag down the subtree. visible_ instead skips the whole
     * subtree.
     */
    private boolean isHidden = false;
    /**
     * Set by onEnter and onEnterSG, cleared by onExit; while false, runAction and the schedule
     * methods register their work paused, and detaching a child skips onExit.
     */
    private boolean isRunning_ = false;         ///< Is this node currently running the scheduler and actions.
    protected KDNode parent_;                   ///< Reference to its super view
    
    protected float rotation_ = 0.0f;           ///< Rotation in degrees clockwise
    protected float scaleX_ = 1.0f;            ///< 2d scale
    protected float scaleY_ = 1.0f;            ///< 2d scale
    protected CGPoint position_	= CGPoint.ccp(0.0f, 0.0f);   ///< Position in its parent space coordinates

    /**
     * Kept equal to contentSize_ times anchorPoint_ by both setContentSize and setAnchorPoint;
     * with size 100x40 and anchor (0.5,0.5) it is (50,20). It starts at (0,0) because the size
     * starts at zero.
     */
    protected CGPoint anchorPointInPixels_ = CGPoint.ccp(0.0f, 0.0f); ///< Like anchorPoint_, but multiplied by the content size
    protected CGPoint anchorPoint_ = CGPoint.ccp(0.5f,0.5f); ///< Center of rotation and scaling
    protected CGSize contentSize_ = CGSize.zero();             ///< Size of the node's content
    /**
     * Cached local transform, rebuilt by nodeToParentTransform only while isTransformDirty_ is
     * set.
     */
    private CGAffineTransform transform_ = CGAffineTransform.identity();   ///< Local 2d affine coordinate system
    private CGAffineTransform inverse_ = CGAffineTransform.identity();     ///< Inverse transform of transform_
    
    /**
     * When true, transform clips the canvas to (0,0,width,height) in local space, so this node's
     * drawing and that of all its children is cut at the content bounds.
     */
    private boolean clipsToBounds_ = true;      ///< Shall this node be clipped by its own size as a rect
    /**
     * Every setter that changes position, size, anchor, rotation or scale sets both flags, because
     * inverse_ is derived from transform_ and would go stale with it.
     */
    private boolean isInverseDirty_ = true;     ///< Do we need recalculation for inverse_;
    private boolean isTransformDirty_ = true;   ///< Do we need recalculation for transform_;
    
    protected boolean visible_ = true; 
    private int tag_ = kKDNodeTagInvalid;       ///< KDNode tag. For recogonization
    /**
     * Created on the first insertSubview by childrenAlloc and null before then, so every traversal
     * below checks for null first.
     */
    protected List<KDNode> children_ = null;    ///< Children array of this KDNode
    
    private Object userData = null;
    
    protected KDNode()
    {
    }
    
    public void setContentSize(CGSize size)
    {
        setContentSize(size.width, size.height);
    }

    public void setContentSize(float w, float h)
    {
        // Unchanged sizes return early so the cached transforms are not thrown away for nothing.
        if( contentSize_.width != w || contentSize_.height != h ) {
            contentSize_.set(w, h);
            
            anchorPointInPixels_.set(contentSize_.width * anchorPoint_.x, contentSize_.height * anchorPoint_.y);
            
            isInverseDirty_ = true;
            isTransformDirty_ = true;
        }
    }
    
    // returns a copy of the content size
    public CGSize getContentSize()
    {
        return CGSize.make(contentSize_.width, contentSize_.height);
    }
    /**
     * Returns the live field; changing it directly skips setContentSize, so anchorPointInPixels_
     * and the dirty flags are not updated.
     */
    public CGSize getContentSizeRef()
    {
        return contentSize_;
    }
    
    // position
    public CGPoint getPosition()
    {
        return CGPoint.make(position_.x, position_.y);
    }
    /**
     * Returns the live field; changing it directly leaves the cached transforms dirty-flag clear
     * and therefore stale.
     */
    public CGPoint getPositionRef()
    {
        return position_;
    }
    public void setPosition(CGPoint pnt)
    {
        setPosition(pnt.x, pnt.y);
    }
    public void setPosition(float x, float y)
    {
        position_.set(x, y);
        isInverseDirty_ = true;
        isTransformDirty_ = true;
    }
    
    /**
     * Treats position_ as the top-left corner and uses the current content size, so set the size
     * first. With size 100x40, centring at (200,100) stores position (150,80).
     */
    public void setCenter(float  x, float  y)
    {
        position_.set(x - contentSize_.width / 2.0f, y - contentSize_.height / 2.0f);
        isInverseDirty_ = true;
        isTransformDirty_ = true;
    }
    
    public CGPoint getCenter()
    {
        return CGPoint.make(position_.x + contentSize_.width / 2.0f, position_.y + contentSize_.height / 2.0f);
    }
    
    /**
     * Pushes the flag through the whole subtree so that each descendant's own draw call is also
     * skipped in visit.
     */
    public void setIsHidden(boolean bHidden)
    {
    	isHidden = bHidden;
    	if(children_ != null && children_.size() > 0) {
    		for (int i = children_.size() - 1; i >= 0  ; i--) {
    			KDView item = (KDView)children_.get(i);
    			item.setIsHidden(bHidden);
    		}
    	}
    }
    
    public boolean getIsHidden()
    {
    	return isHidden;
    }
    public void hideViewBehindVideo() {
    	isHidden = true;
    	if(children_ != null && children_.size() > 0) {
    		for (int i = children_.size() - 1; i >= 0  ; i--) {
    			KDView item = (KDView)children_.get(i);
    			item.hideViewBehindVideo();
    		}
    	}
    }
    
    /**
     * Hides only nodes whose tag is below the given tag but walks every descendant either way.
     * With tag 10, a node tagged 5 is hidden, one tagged 12 keeps its state, and untagged nodes
     * (tag -1) are hidden whenever tag is 0 or more.
     */
    public void hideViewBehindVideo(int tag) {
    	if(getTag() < tag) {
    		isHidden = true;
    	}
    	if(children_ != null && children_.size() > 0) {
    		for (int i = children_.size() - 1; i >= 0  ; i--) {
    			KDView item = (KDView)children_.get(i);
    			item.hideViewBehindVideo(tag);
    		}
    	}
    }
    
    /**
     * Clears the flag on the whole subtree unconditionally, including nodes that
     * hideViewBehindVideo(tag) left visible or that setIsHidden had hidden.
     */
    public void showViewOverVideo() {
    	isHidden = false;
    	if(children_ != null && children_.size() > 0) {
    		for (int i = children_.size() - 1; i >= 0  ; i--) {
    			KDView item = (KDView)children_.get(i);
    			item.showViewOverVideo();
    		}
    	}
    }
    
    /**
     * Position and size are both set through their setters, so the anchor pixels and dirty flags
     * stay consistent.
     */
    public void setFrame(CGRect rc)
    {
        setPosition(rc.origin.x, rc.origin.y);
        setContentSize(rc.size.width, rc.size.height);
    }
    public void setFrame(float x, float y, float w, float h)
    {
        setPosition(x, y);
        setContentSize(w, h);
    }
    
    public CGRect getFrame()
    {
        return CGRect.make(position_.x, position_.y, contentSize_.width, contentSize_.height);
    }

    public float getRotation()
    {
    	return rotation_;
	}
    
    public void setRotation(float rot)
    {
        rotation_ = rot;
        isInverseDirty_ = true;
        isTransformDirty_ = true;
    }
    
    public float getScaleX()
    {
        return scaleX_;
    }
    public void setScaleX(float sx)
    {
        scaleX_ = sx;
        isInverseDirty_ = true;
        isTransformDirty_ = true;
    }
    public float getScaleY()
    {
        return scaleY_;
    }

    public void setScaleY(float sy)
    {
        scaleY_ = sy;
        isInverseDirty_ = true;
        isTransformDirty_ = true;
    }
    
    public void setScale(float sx, float sy)
    {
        setScaleX(sx);
        setScaleY(sy);
    }
    public void setScale(float s)
    {
        setScaleX(s);
        setScaleY(s);
    }
    
    /// ScaleX == ScaleY required for scale, otherwise 0 is returned.
    public float getScale()
    {
        float scale = 0;
        
        // Uses an exact float comparison, so scales such as 0.5 and 0.50001 count as different and
        // give 0.
        if( scaleX_ == scaleY_ )
            scale = scaleX_;
        else 
            Log.w("SteinsGate","KDNode#scale. ScaleX != ScaleY. Don't know which one to return");
        
        return scale;
    }
    
    public void setAnchorPoint(CGPoint pnt)
    {
        setAnchorPoint(pnt.x, pnt.y);
    }
    public void setAnchorPoint(float x, float y)
    {
        // Same early return as setContentSize; a real change recomputes the anchor in pixels from
        // the current content size.
        if( x != anchorPoint_.x || y != anchorPoint_.y) {
            anchorPoint_.set(x, y);

            anchorPointInPixels_.set(contentSize_.width * anchorPoint_.x, contentSize_.height * anchorPoint_.y);
            
            isInverseDirty_ = true;
            isTransformDirty_ = true;
        }
    }
    
    public CGPoint getAnchorPoint()
    {
        return CGPoint.make(anchorPoint_.x, anchorPoint_.y);
    }
    /**
     * Returns the live field; changing it directly leaves anchorPointInPixels_ and the cached
     * transforms out of date.
     */
    public CGPoint getAnchorPointRef()
    {
        return anchorPoint_;
    }
    public CGPoint getAnchorPointInPixels()
    {
        return CGPoint.make(anchorPointInPixels_.x, anchorPointInPixels_.y);
    }
    
    public boolean getVisible()
    {
        return visible_;
    }
    /**
     * Only the flag changes; visit and visit_all check it on every frame, so no propagation to
     * children is needed.
     */
    public void setVisible(boolean visible)
    {
    	this.visible_ = visible;
    }
    
    /**
     * Only sets the back reference; insertSubview and detachChild are what keep this field and the
     * parent's children_ list in step.
     */
    public void setParent(KDNode parent)
    {
    	parent_ = parent;
    }
    
    public KDNode getParent()
    {
        return parent_;
    }
    
    public boolean hasSuperview()
    {
        return (parent_ != null);
    }
    
    public int getTag()
    {
        return tag_;
    }
    public void setTag(int tag)
    {
        tag_ = tag;
    }
    
    /**
     * Returns the live list, or null when no child was ever added.
     */
    public List<KDNode>getChildren()
    {
        return children_;
    }
    
    public Object getUserData()
    {
        return userData;
    }
    public void setUserData(Object data)
    {
        userData = data;
    }
    
    public boolean isRunning() { return isRunning_; }
    public boolean getClipsToBound()
    {
        return clipsToBounds_;
    }
    public void setClipsToBound(boolean clip)
    {
        clipsToBounds_ = clip;
    }
    
    private void childrenAlloc()
    {
        // The synchronized wrapper makes single add, remove and get calls atomic; the initial
        // capacity of 4 is only a sizing hint.
        children_ = Collections.synchronizedList(new ArrayList<KDNode>(4));
    }
    
    // inserts the child at index (appends when the index is out of range) and takes over the hidden state
    public void insertSubview(KDNode child, int index)
    {
        assert (child != null) : "Argument must be non-nil";
        // Assertions run only when enabled; without them, a child that already has a parent is
        // detached without cleanup just below.
        assert (child.parent_ == null) : "child already added. It can't be added again";
        
        if (children_ == null) {
            childrenAlloc();
        }
        
        if (child.getParent() != null) 
        {
            child.removeFromParentAndCleanup(false);
        }
        
        // Resumes the child's scheduled work and actions and marks its whole subtree running,
        // whether or not this parent is running.
        child.onEnterSG();
        
        // Any index outside 0..size-1, including the -1 used by addSubview, appends. With 3
        // children, index 1 inserts in second place and index 3 appends.
        if (index >= 0 && index < children_.size())
        	children_.add(index,child);
        else {
        	children_.add(child);
        }
        child.setParent(this);
        // The new child and its subtree take over this node's current hidden state.
        child.setIsHidden(getIsHidden());
    }
    
    public void addSubview(KDNode child)
    {
        insertSubview( child, -1 );
    }
    
    /**
     * Returns the parent, not the child, so calls can be chained on the parent; the tag is written
     * straight to the field after insertion.
     */
    public KDNode addSubview(KDNode child, int index, int tag)
    {
        insertSubview( child, index );
        child.tag_ = tag;
    	return this;
    }
    
    public void removeFromParentAndCleanup(boolean cleanup)
    {
        // A node without a parent is left untouched.
        if (parent_ != null)
        {
            parent_.removeChild(this, cleanup);
        }
    }
    
    public void removeChild(KDNode child, boolean cleanup)
    {
        // explicit nil handling
        if (child == null)
            return;
        
        // The contains check makes removing a node that is not a direct child a no-op.
        if (children_ != null && children_.contains( child )) 
        {
            detachChild(child,cleanup);
        }
    }
    
    public void removeChild(int tag, boolean cleanup)
    {
        assert( tag != kKDNodeTagInvalid ) : "Invalid tag";
        
        // Only the first direct child with this tag is found, so duplicate tags leave the later
        // ones in place.
        KDNode child = getChild(tag);
        
        if (child != null)
        {
            removeChild(child, cleanup);
        }
    }
    
    /**
     * Each child gets onExit only if this node is running and cleanup only if asked. The list is
     * cleared once after the loop, because removing inside the loop would shift the indices.
     */
    public void removeAllChildren(boolean cleanup)
    {
        if( children_ != null ){
            for(int i = 0; i<children_.size();i++)
            {
                KDNode child = children_.get(i);
                if (isRunning_)
                    child.onExit();
                
                if (cleanup)
                    child.cleanup();
                
                // set parent nil at the end
                child.setParent(null);
            }
            
            children_.clear();
        }
    }
    
    /**
     * Linear search over direct children only, returning the first match in list order, or null.
     */
    public KDNode getChild(int tag)
    {
        assert( tag != kKDNodeTagInvalid ) : "Invalid tag_";
        
        if( children_ != null ){
        	for(int i = 0; i<children_.size();i++)
            {
                KDNode node = children_.get(i);
                
                if (node.tag_ == tag)
                    return node;
            }
            
        }
        return null;
    }
    
    /**
     * Depth-first search in pre-order that includes this node itself; the first match along child
     * order wins.
     */
    public KDNode getDescentChild(int tag)
    {
        assert( tag != kKDNodeTagInvalid ) : "Invalid tag_";
        
        KDNode result = null;
        if (tag_ == tag) {
        	result = this;
        } else if( children_ != null ) {
        	for(int i = 0; i<children_.size();i++)
            {
                KDNode node = children_.get(i);
                result = node.getDescentChild(tag);
                if(result != null)
                	break;
            }
            
        }
        
        return result;
    }
    // used internally to remove a child from this node
    private void detachChild( KDNode child, boolean doCleanup )
    {        
        if (isRunning_)
        {
            child.onExit();
        }
        
        // If you don't do cleanup, the child's actions and scheduled selectors will not get removed.
        if (doCleanup)
        {
            child.cleanup();
        }
        // set parent nil at the end
        child.setParent(null);
        children_.remove(child);
    }
    
    // override this method to draw your own node.
    public void draw(Canvas canvas)
    {
        
    }
    /**
     * Returns false when some direct child's frame contains this node's frame, its opacityToParent
     * is 255 and none of its colour components is -1; otherwise the decision passes to
     * chevkNextParent.
     */
    public boolean enableDrawCanvas()
    {
    	if(children_ != null )
    	{
    		for(int i = 0; i<children_.size();i++)
    		{
    			KDView child = (KDView)children_.get(i);
    			int opacity = child.opacityToParent();
    			kdColor3B color = child.getColor();
    			if ((CGRect.containsRect(child.getFrame(), getFrame())) && 
    				(opacity == 255) && 
    				(color.r != -1 && 
    				 color.g != -1 && 
    				 color.b != -1)) {
    					return false;
    			}
    		}
    	}
    	return chevkNextParent();
    }
    
    /**
     * Walks up the ancestors; in each ancestor's child list it tests the branch holding this node
     * and every sibling after it, since those are visited later, against this node's frame. For
     * children [A, C, D] with C on the path, C and D are tested and A is skipped; then C's parent
     * becomes the branch in the grandparent.
     */
    public boolean chevkNextParent()
    {
    	KDView parent = (KDView)getParent();
    	KDView checkView = (KDView)this;
    	while(parent != null) {
    		boolean bFind = false;
    		if( parent.children_ != null ) {
        		for(int i = 0; i<parent.children_.size();i++) {
        			KDView child = (KDView)parent.children_.get(i);
        			if(child == checkView)
        				bFind = true;
        			if(bFind) {
        				int opacity = child.opacityToParent();
        				kdColor3B color = child.getColor();
        				if ((CGRect.containsRect(child.getFrame(), getFrame())) && 
	        				(opacity == 255) && 
	        				(color.r != -1 && 
	        				 color.g != -1 && 
	        				 color.b != -1)) {
        					return false;
        				}
        			}
        		}
    		}
    		checkView = parent;
    		parent = (KDView)parent.getParent();
    	}
    	return true;
    }
    
    //may be shared by multiple threads
    public void visit(Canvas canvas)
    {
    	if( visible_ ) {
            synchronized (this) {
				canvas.save();
				
				transform(canvas);
				if(!isHidden) {
					draw(canvas);
				}

				if( children_ != null ) {
					for(int i = 0; i<children_.size();i++)
					{
						KDNode child = children_.get(i);
						if(((KDView)child).getOpacity() != 0)
							child.visit(canvas);
					}
					
				}

				canvas.restore();
				
			}
    	}
    }

    /**
     * Same walk as visit but without the lock and without the isHidden check, so hidden nodes are
     * drawn too.
     */
    public void visit_all(Canvas canvas)
    {
    	if( visible_ ) {
			canvas.save();
			
			transform(canvas);
			draw(canvas);

			if( children_ != null ) {
				for(int i = 0; i<children_.size();i++)
				{
					KDNode child = children_.get(i);
					if(((KDView)child).getOpacity() != 0)
						child.visit_all(canvas);
				}
				
			}

			canvas.restore();
    	}
    }
    
    /**
     * The scale and rotation pivots are given in parent coordinates at position plus anchor
     * pixels, before the translate moves the origin to position_. With position (10,20), size
     * 100x40 and anchor (0.5,0.5), the pivot is (60,40). The clip is applied last, in local
     * coordinates.
     */
    public void transform(Canvas canvas)
    {
        if( scaleX_ != 1.0f || scaleY_ != 1.0f) {
            // perform scale
        	canvas.scale(scaleX_,scaleY_,position_.x+ anchorPointInPixels_.x,position_.y+ anchorPointInPixels_.y);
        }
        if ( rotation_ != 0.0f ) {	
        	canvas.rotate(rotation_,position_.x + anchorPointInPixels_.x,position_.y + anchorPointInPixels_.y);
        }
        if ( position_.x != 0.0f || position_.y != 0.0f ) {
            canvas.translate(position_.x, position_.y);
        }
        
        if( getClipsToBound()) {
        	canvas.clipRect(0.0f, 0.0f, contentSize_.width, contentSize_.height);
        }
    }
    
    /**
     * Recursion applies the root's transform first and the direct parent's last, so the canvas
     * ends up as it would be just before this node's own transform in visit.
     */
    public void transformAncestors(Canvas canvas)
    {
        if( parent_ != null) {
        	parent_.transformAncestors(canvas);
        	parent_.transform(canvas);
        }
    }
    
    //pt- World coordinate
    public boolean isInsideAncestors(CGPoint pt)
    {
    	boolean bFind = true;
    	
        CGPoint local = CGPoint.zero();
        CGRect r = CGRect.make(0, 0, 0, 0);
        KDNode p = parent_;
        while (p != null) {
        	p.convertToNodeSpace(pt.x,pt.y,local);
            r.set(p.getFrame());
            CGPointUtil.zero(r.origin);
            if(!CGRect.containsPoint(r, local)) {
                bFind = false;
            	break;
            }
            p = p.parent_;
        }
    	
    	return bFind;
    }
    
    /**
     * Builds translate(anchor), translate(position), rotate, scale, translate(-anchor), so the
     * anchor point stays fixed under rotation and scale. Steps that would be identity are skipped,
     * and the result is cached until the next setter marks it dirty.
     */
    private CGAffineTransform nodeToParentTransform()
    {
        if (isTransformDirty_) {
            
            CGPoint zero = CGPoint.getZero();
            transform_.setToIdentity();
            
            if ( !CGPoint.equalToPoint(anchorPointInPixels_,zero))
                transform_.translate( anchorPointInPixels_.x, anchorPointInPixels_.y);
            
            // Translation
            if( !CGPoint.equalToPoint(position_,zero))
                transform_.translate( position_.x, position_.y);
            
            // rotation
            if( rotation_ != 0.0f)
                transform_.rotate( kdMacros.KD_DEGREES_TO_RADIANS(rotation_));
            
            // scale
            if( scaleX_ != 1.0f || scaleY_ != 1.0f )
                transform_.scale( scaleX_, scaleY_ );
                
            // restore and re-position point
            if (!CGPoint.equalToPoint(anchorPointInPixels_,zero))
                transform_.translate( -anchorPointInPixels_.x, -anchorPointInPixels_.y);
            
            isTransformDirty_ = false;
        }
        
        return transform_;
    }
    
    public CGAffineTransform parentToNodeTransform()
    {
        // Calling nodeToParentTransform here first rebuilds transform_ if it is dirty, so the
        // inverse is never taken from a stale matrix.
        if ( isInverseDirty_ ) {
            CGAffineTransformUtil.inverse(nodeToParentTransform(),inverse_);
           	
           	isInverseDirty_ = false;
        }
        
        return inverse_;
    }
    
    private CGAffineTransform nodeToWorldTransform()
    {
    	// Starts from a new transform object and reassigns t with each ancestor's preConcatenate
    	// result, walking from the direct parent up to the root.
    	CGAffineTransform t = new CGAffineTransform( nodeToParentTransform() );
        KDNode p = parent_;
        
        while (p != null) {
            t = t.preConcatenate(p.nodeToParentTransform());
            p = p.parent_;
        }
        
        return t;
    }

    private void nodeToWorldTransform(CGAffineTransform ret)
    {
    	// Variant that writes into a caller-supplied transform instead of allocating one for each
    	// call.
    	ret.setTransform(nodeToParentTransform());
        KDNode p = parent_;
        
        while (p != null) {
            CGAffineTransformUtil.preConcate(ret, p.nodeToParentTransform());
            p = p.parent_;
        }
    }
    
    private void worldToNodeTransform(CGAffineTransform ret)
    {
        // The complete node-to-world chain is built first and then inverted in place.
        nodeToWorldTransform(ret);
        CGAffineTransformUtil.inverse(ret);
    }
    
    public CGPoint convertToNodeSpace(float x, float y)
    {
    	// The pooled transform is borrowed only for this call and returned before leaving; the
    	// returned point is newly allocated.
    	OneClassPool<CGAffineTransform> pool = PoolHolder.getInstance().getCGAffineTransformPool();
    	CGAffineTransform temp = pool.get();
    	
        worldToNodeTransform(temp);

    	CGPoint ret = new CGPoint();
        CGPointUtil.applyAffineTransform(x, y, temp, ret);
    	
        pool.free(temp);
        return ret;
    }
    
    public CGPoint convertToNodeSpace(CGPoint p)
    {
    	return convertToNodeSpace(p.x,p.y);
    }

    public void convertToNodeSpace(CGPoint p, CGPoint ret)
    {
        convertToNodeSpace(p.x, p.y, ret);
    }

    public void convertToNodeSpace(float x, float y, CGPoint ret)
    {
    	// Allocates a fresh identity transform on each call instead of borrowing from the pool.
    	CGAffineTransform temp = CGAffineTransform.identity();
        worldToNodeTransform(temp);
        CGPointUtil.applyAffineTransform(x, y, temp, ret);
    }

    
    public CGPoint convertToWorldSpace(float x,float y)
    {
        CGPoint nodePoint = CGPoint.make(x, y);
        return CGPoint.applyAffineTransform(nodePoint,nodeToWorldTransform());
    }
    
    public void convertToWorldSpace(float x,float y, CGPoint ret)
    {
    	OneClassPool<CGAffineTransform> pool = PoolHolder.getInstance().getCGAffineTransformPool();
    	CGAffineTransform temp = pool.get();
    	
    	nodeToWorldTransform(temp);
        CGPointUtil.applyAffineTransform(x, y, temp, ret);
    	
        pool.free(temp);
    }
    
    public CGPoint convertTouchToNodeSpace(MotionEvent event)
    {
        // The touch x and y are used directly as world coordinates.
        return convertToNodeSpace(event.getX(), event.getY());
    }
    
    public void convertTouchToNodeSpace(MotionEvent event, CGPoint ret)
    {
    	convertToNodeSpace(event.getX(), event.getY(), ret);
    }

    // actions

    /** Executes an action, and returns the action that is executed.
      The node becomes the action's target. Refer to KDAction's getTarget.
    */
    public KDAction runAction(KDAction action) {
        assert( action != null ) : "Argument must be non-null";

        // Passing !isRunning_ adds the action paused while the node is not running; onEnter or
        // onEnterSG resumes it later.
        KDActionManager.sharedManager().addAction(action, this, !isRunning_);
        
        return action;
    }
    
    // Removes all actions from the running action list
    public void stopAllActions() {
        KDActionManager.sharedManager().removeAllActions(this);
    }
    // Removes an action from the running action list
    public void stopAction(KDAction action) {
        KDActionManager.sharedManager().removeAction(action);
    }
    
    public void stopAction(int tag) {
        assert tag != kKDNodeTagInvalid : "Invalid tag_";
        KDActionManager.sharedManager().removeAction(tag, this);
    }
    
    // Gets an action from the running action list given its tag
    public KDAction getAction(int tag) {
        assert tag != kKDNodeTagInvalid : "Invalid tag_";
        return KDActionManager.sharedManager().getAction(tag, this);
    }
    // Returns the numbers of actions that are running plus the ones that are schedule to run
    
    public int numberOfRunningActions() {
        return KDActionManager.sharedManager().numberOfRunningActions(this);
    }
    
    // scheduler

    /** Schedules the "update" method with priority 0.
     */
    
    public void scheduleUpdate() {
        scheduleUpdate(0);
    }
    
    /** Schedules the "update" callback_ method with a custom priority.
     */ 
    
    public void scheduleUpdate(int priority)
    {
        // Registered paused while the node is not running, just like actions.
        KDScheduler.sharedScheduler().scheduleUpdate(this, priority, !isRunning_);
    }

    
    public void unscheduleUpdate()
    {
        KDScheduler.sharedScheduler().unscheduleUpdate(this);
    }

    /** Schedules a callback_ method with an interval time in seconds. If interval is 0 it is called every frame.
     */
    
    public void schedule(String selector)
    {
        schedule(selector,0.0f);
    }
    
    public void schedule(String selector, float interval)
    {
        assert (selector != null) : "Argument selector must be non-null";
        assert (interval >= 0 ) : "Argument interval must be positive";
        // The assertions only run when assertions are enabled; the registration is paused while
        // the node is not running.
        KDScheduler.sharedScheduler().schedule(selector, this, interval , !isRunning_);
    }

    
    public void schedule(UpdateCallback callback)
    {
        schedule(callback, 0.0f);
    }
    
    public void schedule(UpdateCallback callback, float interval)
    {
        assert (callback != null) : "Argument callback must be non-null";
        assert (interval >= 0 ) : "Argument interval must be positive";
        // Same as the selector form but with a callback object; registered paused while the node
        // is not running.
        KDScheduler.sharedScheduler().schedule(callback, this, interval , !isRunning_);
    }
        // unschedules a custom callback_ method.
    
    public void unschedule(String selector)
    {
        // explicit nil handling
        if (selector == null)
            return;

        // A null selector returns early above, before the shared scheduler is reached.
        KDScheduler.sharedScheduler().unschedule(selector, this);
    }
    public void unschedule(UpdateCallback callback)
    {	
        // explicit nil handling
        if (callback == null)
            return;

        KDScheduler.sharedScheduler().unschedule(callback, this);
    }

    // unschedule all scheduled callback_ methods.
    
    public void unscheduleAllSelectors()
    {
        KDScheduler.sharedScheduler().unscheduleAllSelectors(this);
    }

    // resumes all scheduled callback_ methods and actions.
    public void resumeSchedulerAndActions()
    {
        KDScheduler.sharedScheduler().resume(this);
        KDActionManager.sharedManager().resume(this);
    }
    
    // pauses all scheduled callback_ methods and actions.
    public void pauseSchedulerAndActions()
    {
        KDScheduler.sharedScheduler().pause(this);
        KDActionManager.sharedManager().pause(this);
    }

    /**
     * Stops actions and all scheduled work for this node and, recursively, for every descendant;
     * children stay attached.
     */
    public void cleanup()
    {
        // actions
        stopAllActions();
        unscheduleAllSelectors();
        
        if( children_ != null ){
            for(int i = 0; i<children_.size();i++)
            {
                KDNode node = children_.get(i);
                node.cleanup();
            }
        }
    }
    
    /**
     * Affects only this node; unlike onEnterSG it neither resumes nor marks the children.
     */
    public void onEnter()
    {
        resumeSchedulerAndActions();
        isRunning_ = true;
    }
    
    /**
     * Recursive form used by insertSubview: resumes and marks running this node and every
     * descendant.
     */
    public void onEnterSG()
    {
        resumeSchedulerAndActions();
        
        isRunning_ = true;

        if (children_ != null) {
            for (KDNode child : children_) {
                child.onEnterSG();
            }
        }
        
    }
    
    /**
     * Recursive: pauses the work of this node and every descendant and marks each one not running.
     */
    public void onExit()
    {
        pauseSchedulerAndActions();
        isRunning_ = false;
        if(children_ != null ) {
            for(KDNode child : children_)
            {
                child.onExit();
            }
        }
    }
}
