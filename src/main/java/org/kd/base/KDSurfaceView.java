package org.kd.base;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.kd.config.kdMacros;
import org.kd.events.KDKeyDispatcher;
import org.kd.events.KDTouchDispatcher;
import org.kd.types.CGSize;

/**
 * SurfaceView that runs a Renderer on its own KDThread and forwards holder callbacks, lifecycle
 * and focus calls to it. Each instance has its own render thread, which ends when the view is
 * detached.
 */
public class KDSurfaceView extends SurfaceView implements SurfaceHolder.Callback{

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// KDThread class implementation
	////////////////////////////////////////////////////////////////////////////////////////////////////
	class KDThread extends Thread {

		private Renderer mRenderer;

		// These fields are used by both threads to determine
		// which thread can proceed
		private boolean mHasSurface;
		private boolean mHasFocus;
		private boolean mContextLost;
		private boolean mPaused;
		private boolean mMenuStarted;
		private Object lock = new Object();
        private boolean mDone = false;
        private int mWidth = 0;
        private int mHeight = 0;

		KDThread(Renderer renderer) {
			super();
			mRenderer = renderer;
			setName("KDThread");
		}

		@Override
		public void run() {
			// Prepare a looper for current thread
			synchronized(lock)
			{
				Looper.prepare();
				try {
					guardedRun();
				} catch (InterruptedException e) {
					// fall through and exit normally
				}
			}
		}

		/**
		 * Each pass waits until drawing is allowed, locks the canvas and calls onSurfaceCreated
		 * and onSurfaceChanged once each when flagged, then processes and draws. Any exception
		 * ends the loop; onShutdown then gets the last canvas, which may be null or already
		 * posted.
		 */
		private void guardedRun() throws InterruptedException {
			Canvas canvas = null;
			try {
				boolean createSurface = true;
				boolean sizeChanged = true;
				while (!mDone) {
					boolean needStart = false;
					boolean changed;
					int w;
					int h;
					synchronized (this) {
						// Read before waiting, so a pause seen here makes the renderer be set up
						// again and resized once drawing resumes.
						if (mPaused) {
							needStart = true;
						}
						if (needToWait()) {
							while (needToWait()) {
								wait();
							}
						}
						if (mDone) {
							break;
						}

						// mSizeChanged belongs to the outer view but is only read and written
						// under this thread's monitor, here and in onWindowResize.
						changed = mSizeChanged;
						w = mWidth;
						h = mHeight;

						mSizeChanged = false;
					}
					// After a pause the renderer has to be set up again
					if (needStart) {
						createSurface = true;
						changed = true;
					}
					if (changed) {
						sizeChanged = true;
					}
					try {
						synchronized (KDSurfaceView.this.mHolder) {
							canvas = KDSurfaceView.this.mHolder.lockCanvas(null);
							if (createSurface) {
								mRenderer.onSurfaceCreated(canvas);
								createSurface = false;
							}
							if (sizeChanged) {
								mRenderer.onSurfaceChanged(canvas, w, h);
								sizeChanged = false;
							}
							// Width and height start at 0, so nothing is processed or drawn until
							// surfaceChanged reports a real size.
							if (w > 0 && h >0) {
								 mRenderer.onProcess(canvas, false);
								 mRenderer.onDrawFrame(canvas);
							}							
						}
					} finally {
						// lockCanvas can return null, so only a canvas that was actually locked is
						// posted.
						if (canvas != null)
							KDSurfaceView.this.mHolder.unlockCanvasAndPost(canvas);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Call onShutdown
			mRenderer.onShutdown(canvas);
		}

		private boolean needToWait() {
			// An open menu keeps rendering without window focus. mDone overrides every other
			// condition so that an exit request always wakes the loop.
			return (mPaused || ( (! mHasFocus) && (! mMenuStarted)) || (! mHasSurface) || mContextLost)
				&& (! mDone);
		}

		public void surfaceCreated() {
			synchronized(this) {
	            mHasSurface = true;
	            mContextLost = false;
	            notify();
			}
		}

		public void surfaceDestroyed() {
			synchronized(this) {
    			mHasSurface = false;
    			notify();
			}
		}

		public void onPause() {			
			synchronized (this) {
				// No notify is needed: pausing only takes effect when the loop next checks
				// needToWait.
				mPaused = true;
			}
		}

		public void onResume() {			
			synchronized (this) {
				mPaused = false;
				notify();
			}
		}

		public void onMenuStart() {
			synchronized(this) {
				mMenuStarted = true;
			}
		}

		public void onMenuEnd() {
			synchronized (this) {
				mMenuStarted = false;
			}
		}

		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;
				// Only gaining focus can release the wait; losing focus is noticed on the next
				// pass.
				if (mHasFocus == true) {
					notify();
				}
			}
		}

		/**
		 * Record the new window size; the renderer is told on the next frame.
		 */
		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}

		public void requestExitAndWait() {
			// don't call this from KDThread thread or it is a guaranteed
			// deadlock!
			synchronized(this) {
				mDone = true;
				notify();
			}
			try {
				join();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag for the caller after giving up on the join.
				Thread.currentThread().interrupt();
			}
		}		

	}

	public interface Renderer {
		/**
		 * Called when the surface is (re)created
		 * @param canvas
		 */
		public void onSurfaceCreated(Canvas canvas);
		
		/**
		 * Deal with screen size change event
		 * @param canvas
		 * @param width New screen width
		 * @param height New screen height
		 */
		public void onSurfaceChanged(Canvas canvas, int width, int height);
		
		/**
		 * Process one frame's events
		 * @param canvas
		 * @param bEnforceRepaint
		 */
		public void onProcess(Canvas canvas, boolean bEnforceRepaint);
		
		/**
		 * Draw frame
		 * @param canvas
		 */
		public void onDrawFrame(Canvas canvas);
		
		/**
		 * Unload all resources
		 * @param canvas
		 */
		public void onShutdown(Canvas canvas);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	// KDSurfaceView class implementation
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public KDSurfaceView(Context context) {
        super(context);
        init();
    }

    public KDSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mTouchDispatcher = KDTouchDispatcher.sharedDispatcher();
	    mKeyDispatcher = KDKeyDispatcher.sharedDispatcher();
    }

	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	/**
	 * Only the first renderer is used; once this view's thread exists, later calls are ignored.
	 */
	public void setRenderer(Renderer renderer) {
		kdMacros.KDLOG("CHAOS", "request create thread!!!!");
		if (null == mKDThread) {
			mKDThread = new KDThread(renderer);
			mKDThread.start();
		}
	}

	/**
	 * setRenderer must have run before any surface callback, since these calls go straight to
	 * mKDThread.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mKDThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mKDThread.surfaceDestroyed();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mKDThread.onWindowResize(w, h);
	}

	public void onPause() {
		mKDThread.onPause();
	}

	public void onResume() {
		mKDThread.onResume();
	}

	public void onMenuStart() {
		mKDThread.onMenuStart();
	}

	public void onMenuEnd() {
	    mKDThread.onMenuEnd();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    mKDThread.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    // Blocks until the render thread has left its loop and called onShutdown.
	    mKDThread.requestExitAndWait();
	}

	public CGSize frame;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Laid-out size of the view, e.g. left 0 and right 800 give width 800.
		frame = CGSize.make(right - left, bottom - top);
	}
	
	private long lastClickTime = 0;
	
	@Override  
    public boolean onTouchEvent(MotionEvent event) {
		// Ignore touch-downs that come within 150 ms of the previous one
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only down events are filtered. A dropped down does not move lastClickTime: downs at
			// 1000, 1120 and 1200 ms keep the first and third.
			if ((System.currentTimeMillis() - lastClickTime) <= 150)
				return true;
			lastClickTime = System.currentTimeMillis();			
		}
		mTouchDispatcher.queueMotionEvent(event);
		// Give the director a short moment to pick up the event
		synchronized (KDDirector.sharedDirector()) {
			try {
				KDDirector.sharedDirector().wait(20);
			} catch (InterruptedException e) {
			}
		}
		return true;
    }
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks every key as handled, so none reaches the default handling.
		mKeyDispatcher.queueKeyEvent(event);	
		synchronized (KDDirector.sharedDirector()) {
			try {
				KDDirector.sharedDirector().wait(20);
			} catch (InterruptedException e) {
			}
		}
		return true;
    }
	
	///////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////
		
	private KDThread mKDThread;
	/**
	 * Starts true, matching guardedRun, which also begins with a pending size change.
	 */
	private boolean mSizeChanged = true;
	private SurfaceHolder mHolder;
	private KDTouchDispatcher mTouchDispatcher;
	private KDKeyDispatcher mKeyDispatcher;
}
