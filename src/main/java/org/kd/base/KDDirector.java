/*
 * Drives a canvas-based game loop as a single shared renderer for a KDSurfaceView. Each frame,
 * onDrawFrame first lets the touch and key dispatchers handle events queued since the last frame,
 * then computes the elapsed time, ticks the scheduler, draws the main view, and sleeps to hold the
 * frame interval. The view, scale factor, screen settings and the two engine processors are
 * static, so every caller sees the same values. attachInView needs theApp set, and both the engine
 * (a GameEngine) and the main view must be in place before the first frame is drawn. Pausing and
 * resuming slow down and restore the frame interval and forward to the engines and the view.
 */
package org.kd.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.cynerex.steinsgate.gameclass.GameEngine;

import org.kd.actions.KDActionManager;
import org.kd.actions.KDScheduler;
import org.kd.config.kdMacros;
import org.kd.events.KDKeyDispatcher;
import org.kd.events.KDTouchDispatcher;
import org.kd.layers.KDTextLabel;
import org.kd.layers.KDView;
import org.kd.nodes.KDImageCache;
import org.kd.types.CGRect;
import org.kd.types.CGSize;
import org.kd.types.kdColor3B;
import org.kd.utils.javolution.TextBuilder;

public class KDDirector implements KDSurfaceView.Renderer {
	
	/**
	 * Created when the class loads, so the constructor's resets of the static mainView,
	 * contentScaleFactor_ and maskBoundRange happen once, before any caller can set them.
	 */
	private static KDDirector _sharedDirector = new KDDirector();
	
	public static KDSurfaceView	kdView_; 				
	public static float			contentScaleFactor_;	
	public static int			screenType; 			
	public static int			screenMode; 			
	public static Activity	theApp = null;
	public static int[] 		maskBoundRange; 		
	
	private static final double kDefaultFPS = 30.0; 
	public static EngineProcessor engine; 			
	public static EngineProcessor subEngine; 
	private CGSize		screenSize_;			
	
	public static KDView		mainView;			

	/**
	 * Seconds per frame; the default 1/30 is about 0.0333, and waitForFPS sleeps toward it.
	 */
	private double			animationInterval_;		
	/**
	 * Holds the running interval while paused so that resume can restore it.
	 */
	private double			oldAnimationInterval_;	
	private boolean			displayFPS;				
	/**
	 * When set, the next calculateDeltaTime reports 0 and then clears the flag.
	 */
	private boolean			nextDeltaTimeZero_;		
	private boolean			isPaused;				
	private int frames_; 							
	private float accumDt_; 						
	private float frameRate_; 						
	private KDTextLabel		FPSLabel_;				
	private KDTextLabel		DebugLabel_;			
	/**
	 * Wall-clock milliseconds of the last delta calculation.
	 */
	private long lastUpdate_; 						
	/**
	 * Seconds elapsed between the last two frames, fed to the scheduler, waitForFPS and showFPS.
	 */
	private float dt; 								
	private TouchState  state;
	private Object currentTouchItem;
	public enum  TouchState
	{
		kMenuStateWaiting, 
		kMenuStateTrackingTouch,
		kSliderStateTrackingTouch
	};
	public static interface EngineProcessor {
		public void onProcess(Canvas c, boolean isSubEngine);
		public void onPause();
		public void onResume();
		public void onDestory();
	}
	
	protected KDDirector() {
		mainView 			= null;
		screenSize_			= CGSize.zero();
		contentScaleFactor_	= 1.0f;
		animationInterval_	= 1.0/kDefaultFPS;
		oldAnimationInterval_ = animationInterval_;
		displayFPS			= false;
		frames_				= 0;
		isPaused			= false;
		setTouchState(TouchState.kMenuStateWaiting);
		setCurrentTouchItem(null);
		maskBoundRange 		= new int[kdMacros.MASK_RANGE];
		for (int i = 0; i < kdMacros.MASK_RANGE; ++i)
		{
			// With x = i/128 the entries follow 255*(2x - x*x), truncated by integer division at
			// each step; for example i=64 gives 32640/128 = 255 minus 1044480/128/128 = 63, so
			// 192.
			maskBoundRange[i] = (i * 0x1fe / 128) - (i * 0xff * i / 128 / 128);
		}
		
	}
	
	
	@Override
	public void onSurfaceCreated(Canvas canvas) {
		setDefaultValues();
	}


	@Override
	public void onSurfaceChanged(Canvas canvas, int width, int height) {
		setScreenSize(width, height, false);
	}


	/**
	 * Events are drained before drawing so the scene reflects input from the last frame, and the
	 * wait comes last so its sleep counts toward the next frame's delta.
	 */
	@Override
	public void onDrawFrame(Canvas canvas) {
		KDTouchDispatcher.sharedDispatcher().update();
		KDKeyDispatcher.sharedDispatcher().update();
		drawKDScene(canvas);
		waitForFPS();
	}


	@Override
	public void onShutdown(Canvas canvas) {
	}
	public static KDDirector sharedDirector() {
		return _sharedDirector;
	}
	
	/**
	 * The main engine always runs before the sub-engine, and the boolean passed tells each which
	 * role it has; the bEnforceRepaint argument is not used.
	 */
	@Override
	public void onProcess(Canvas c, boolean bEnforceRepaint){
		if(engine != null)
			engine.onProcess(c, false);
		if(subEngine != null)
			subEngine.onProcess(c, true);
	}
	
	public void onPause(){
		if(engine != null)
			engine.onPause();
		if(subEngine != null)
			subEngine.onPause();
		kdView_.onPause();
		pause();
	}
	/**
	 * The guard keeps a repeated pause from overwriting the saved interval with the slowed one;
	 * while paused, frames run at 0.25 s, that is four per second.
	 */
	public void pause(){
		if (isPaused == false)
		{
			oldAnimationInterval_ = animationInterval_;
			setAnimationInterval(1 / 4.0);
			isPaused = true;
		}
	}
	public void onResume(){
		if(engine != null)
			engine.onResume();
		if(subEngine != null)
			subEngine.onResume();
		kdView_.onResume();
		resume();
	}
	public void onMenuStart() {
		kdView_.onMenuStart();
	}
	public void onMenuEnd() {
		kdView_.onMenuEnd();
	}
	/**
	 * Resetting lastUpdate_ keeps the paused time out of the first delta after resuming.
	 */
	public void resume() {
		if(isPaused)
		{
			setAnimationInterval(oldAnimationInterval_);
			lastUpdate_ = System.currentTimeMillis();
			isPaused = false;
			dt = 0;
		}
	}
	/**
	 * Engines are destroyed before the main view is exited and cleaned up, then delegates, cached
	 * images and actions are released; once theApp is null, isOnline returns false.
	 */
	public void end(){
		if(engine != null)
			engine.onDestory();
		if(subEngine != null)
			subEngine.onDestory();
		if(mainView != null)
		{
			mainView.onExit();
			mainView.cleanup();
			mainView = null;
		}
		KDTouchDispatcher.sharedDispatcher().removeAllDelegates();
		KDKeyDispatcher.sharedDispatcher().removeAllDelegates();
		KDImageCache.purgeSharedImageCache();
		KDActionManager.sharedManager().removeAllActions();
		KDActionManager.purgeSharedManager();
		theApp = null;
	}
	/**
	 * Labels are built only once, so a recreated surface reuses the existing ones.
	 */
	public void setDefaultValues(){
		assert (kdView_ != null) : "surfaceView_ must be initialized";
		if (FPSLabel_ == null)
		{
			FPSLabel_ = new KDTextLabel();
			FPSLabel_.setFrame(0, 450, 70, 26);
			FPSLabel_.setFont("DroidSans", 24.0f);
			FPSLabel_.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
			FPSLabel_.setTextColor(kdColor3B.ccWHITE);
			FPSLabel_.setString("00.0");
		}
		if (DebugLabel_ == null)
		{
			DebugLabel_ = new KDTextLabel();
			DebugLabel_.setFrame(10, 10, 800, 26);
			DebugLabel_.setFont("DroidSans", 16.0f);
			DebugLabel_.setTextAlignment(KDTextLabel.TextAlignment.LEFT);
			DebugLabel_.setTextColor(kdColor3B.ccGREEN);
			DebugLabel_.setString("");
		}
		
	}
	/**
	 * The screen size comes from the default display of theApp. The renderer and the translucent
	 * format are applied only when a different view is passed, and touch dispatch is switched on
	 * every time.
	 */
	public boolean attachInView(View view)
	{
		
		WindowManager w = theApp.getWindowManager();
		screenSize_.width = w.getDefaultDisplay().getWidth();
		screenSize_.height = w.getDefaultDisplay().getHeight();
		
		
		if (kdView_!= view)
		{
			kdView_ = (KDSurfaceView) view;
			kdView_.setRenderer(this);
			kdView_.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		KDTouchDispatcher.sharedDispatcher().setDispatchEvents(true);
		return true;
	}
	/**
	 * Centres the view on the screen size read in attachInView; an 800x480 screen puts the centre
	 * at 400, 240.
	 */
	public void runWithView(KDView view)
	{
		assert (view!= null) : "Argument must be non-null";
		assert (mainView == null) : "You can't run a KDScene if another KDScene is running. Use replaceKDScene or pushKDScene instead";
		
		mainView = view;
		mainView.setCenter(screenSize_.width/2f, screenSize_.height/2f);
	}
	
	public KDView getMainView(){
		return mainView;
	}
	
	public void setGameEngine(EngineProcessor engine_){
		engine = engine_;
	}
	
	public void setSubGameEngine(EngineProcessor subEngine_){
		subEngine = subEngine_;
	}
	public EngineProcessor getGameEngine(){
		return engine;
	}
	public EngineProcessor getSubGameEngine(){
		return subEngine;
	}
	
	public CGSize winSize() {
		return CGSize.make(screenSize_.width, screenSize_.height);
	}
	
	public void setScreenType(int nType)
	{
		screenType = nType;
	}
	public void setScreenMode(int nMode)
	{
		screenMode = nMode;
	}
	
	/**
	 * Returns true whenever the connectivity service reports any active network, and false before
	 * theApp is set.
	 */
	public static boolean isOnline() {
		boolean result = false;
		if(theApp != null) {
			ConnectivityManager cm = (ConnectivityManager)theApp.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo extraInfo = cm.getActiveNetworkInfo();
			if(extraInfo!= null)
				result = true;
		}
		return result;
	}
	
	public static CGRect lp2px(CGRect rc){
		return rc;
	}
	/**
	 * Only this overload and lp2px(float, true) apply contentScaleFactor_; with a factor of 0.5, a
	 * rectangle at 10,20 of size 100x50 becomes 5,10 of size 50x25. The others return the input or
	 * merely truncate it.
	 */
	public static CGRect lp2px(CGRect rc, boolean bAccept){		
		if(bAccept){
			return CGRect.make(rc.origin.x*contentScaleFactor_, rc.origin.y*contentScaleFactor_,
				rc.size.width*contentScaleFactor_, rc.size.height*contentScaleFactor_);
		}else{			
			return rc;
		}
	}
	public static CGRect px2lp(CGRect rc){
		return rc;
	}
	

	/**
	 * With a factor of 0.75, lp2px(100f, true) gives 75, while lp2px(100f, false) gives 100.
	 */
	public static int lp2px(float fLp, boolean bAccept){
		if(bAccept){
			return (int) (contentScaleFactor_*fLp);
		}else{
			return (int) fLp;
		}
	}
	public static int lp2px(float fLp){
		return (int) fLp;
	}
	public static int lp2px(float fLp, float scale_){
		return (int) fLp;
	}
	public static int px2lp(float fpx){
		return (int) fpx;
	}
	public static int px2lp(float fpx, float scale_){
		return (int) fpx;
	}
	/**
	 * For example, a width of half DISP_WIDTH and a height equal to DISP_HEIGHT give ratios of 0.5
	 * and 1.0. Mode 1 always takes the smaller ratio, 0.5. In any other mode, either screen type
	 * gets 1.0 once the width reaches DISP_WIDTH and the smaller ratio below it.
	 */
	public void setScreenSize(float width, float height, boolean bAnimation){
		// A zero or negative size, such as one reported while the surface is empty, leaves the
		// previous size and scale in place.
		if(!(width > 0 && height > 0))
			return;
		screenSize_.set(width, height);

		// Screen type 1 needs a width of at least 800; close the app otherwise
		if(screenType == 1 && width < kdMacros.DISP_WIDTH)
		{
			// finish() only asks the activity to close, so the scale below is still computed.
			theApp.finish();
		}
		
		float fScaleW = width / kdMacros.DISP_WIDTH;
		float fScaleH = height / kdMacros.DISP_HEIGHT;
		
		if (screenMode == 1)
		{
			contentScaleFactor_ = Math.min(fScaleW, fScaleH);
		}
		else
		{
			if (screenType == 1)
			{
				if (width >= kdMacros.DISP_WIDTH)
				{
					contentScaleFactor_ = 1.0f;
				}
				else
				{
					contentScaleFactor_ = Math.min(fScaleW, fScaleH);
				}
			}
			else
			{
				if (width >= kdMacros.DISP_WIDTH)
				{
					contentScaleFactor_ = 1.0f;
				}
				else
				{
					contentScaleFactor_ = Math.min(fScaleW, fScaleH);
				}
			}
		}
		
		if(mainView != null){
			// The frame stays at the design size because lp2px(float) only truncates; the screen
			// fit comes from setScale. When bAnimation is true, the scale is left for the caller
			// to apply.
			mainView.setFrame(0, 0, lp2px(kdMacros.DISP_WIDTH), lp2px(kdMacros.DISP_HEIGHT));
			mainView.setCenter(screenSize_.width/2, screenSize_.height/2);
			if(bAnimation==false){
				mainView.setScale(contentScaleFactor_);
			}
		}
		
	}
	
	public boolean getIsPaused(){
		return isPaused;
	}
	
	public boolean getNextDeltaTimeZero(){
		return nextDeltaTimeZero_;
	}
	public void setNextDeltaTimeZero(boolean dtz){
		 nextDeltaTimeZero_=dtz;
		
	}
	
	public void getAnimationInterval(double interval) {
		animationInterval_ = interval;
	}
	
	public void setAnimationInterval(double interval) {
		animationInterval_ = interval;
	}
	
	public void setDisplayFPS(boolean value){
		displayFPS = value;
	}
	
	private double sleepInterval = 0;
	/**
	 * A frame's delta includes the previous sleep, so the sleep is corrected by what the delta
	 * differs from the interval, and the thread sleeps for it in milliseconds. A frame running
	 * late only shortens the sleep; the sleep drops to 0 once the frames run longer than the
	 * interval.
	 */
	private void waitForFPS()
	{
		// Starting from 0 at 30 frames per second, a frame with dt 0.030 leaves 0.0033 and sleeps
		// 3 ms, while dt 0.050 drives the sum below zero, so it resets to 0 and there is no sleep.
		sleepInterval += (animationInterval_ - dt); 
		if(sleepInterval > 0)
		{
			SystemClock.sleep((long)(1000*sleepInterval));
		}
		else
		{
			sleepInterval = 0;
		}
	}
	
	/**
	 * The touch state and item accessors synchronize on the director, so a write and a read never
	 * interleave.
	 */
	public synchronized void setTouchState(TouchState state_){
		state = state_;
	}
	public synchronized TouchState getTouchState(){
		return state;
	}
	public synchronized void setCurrentTouchItem(Object touchObject){
		currentTouchItem = touchObject;
	}
	
    public synchronized Object getCurrentTouchItem() {
		return currentTouchItem;
	}
	
    
    /**
     * The scheduler advances only while not paused, but drawing continues at the slowed pause
     * interval.
     */
    public void drawKDScene(Canvas canvas){
		this.calculateDeltaTime();
		if(isPaused == false)
			KDScheduler.sharedScheduler().tick(dt);
		canvas.drawARGB(0, 0, 0, 0);
		// engine is cast to GameEngine, so it must be one. The full traversal runs only when auto
		// and skip are both off and the phase is outside the listed values; otherwise only visit
		// runs.
		if(!(((GameEngine)engine).isAuto())
				&& !(((GameEngine)engine).isSkipping())
				&& ((GameEngine)engine).getGamePhase() != 7
				&& ((GameEngine)engine).getGamePhase() != 8
				&& ((GameEngine)engine).getGamePhase() != 16
				&& ((GameEngine)engine).getGamePhase() != 12
				&& ((GameEngine)engine).getGamePhase() != 29
				&& ((GameEngine)engine).getGamePhase() != 15
				&& ((GameEngine)engine).getGamePhase() != 27
				&& ((GameEngine)engine).getGamePhase() != 28
				&& ((GameEngine)engine).getGamePhase() != 502
				&& ((GameEngine)engine).getGamePhase() != 26){
			mainView.visit_all(canvas);
		}else{
			mainView.visit(canvas);
		}
		if (displayFPS)
		{
			showFPS(canvas);
			showDebug(canvas);
		}
	}
	
	/**
	 * Milliseconds become seconds, so 33 ms gives 0.033; the clamp turns a clock that steps
	 * backwards into 0 instead of a negative delta.
	 */
	private void calculateDeltaTime(){
		long now = System.currentTimeMillis();
		if (nextDeltaTimeZero_)
		{
			dt = 0;
			nextDeltaTimeZero_ = false;
		}
		else
		{
			dt = (now - 		lastUpdate_) * 0.001f; 		
			dt = Math.max(0, dt);
		}
		lastUpdate_ = now;
	}
	
	public void purgeCachedData() {
		KDImageCache.purgeSharedImageCache();
	}
	
	
	private TextBuilder fpsBuilder = new TextBuilder();
	/**
	 * Frames and time are summed until they pass KD_DIRECTOR_FPS_INTERVAL; 15 frames over 0.5 s
	 * gives 30.0, and 29.76 shows as "29.7" because the tenths digit is truncated. The builder is
	 * reused, so an update does not allocate a new string.
	 */
	private void showFPS(Canvas canvas)
	{
		frames_++;
		accumDt_ += dt;
		
		if (accumDt_ > kdMacros.KD_DIRECTOR_FPS_INTERVAL)
		{
			frameRate_ = frames_ / accumDt_;
			frames_ = 0;
			accumDt_ = 0;
			
			int fpsInt = (int)frameRate_;
			int fpsFract = (int)((frameRate_ - fpsInt) * 10.0f);
		
			fpsBuilder.reset();
			fpsBuilder.append(fpsInt);
			fpsBuilder.append('.');
			fpsBuilder.append(fpsFract);
			FPSLabel_.setString(fpsBuilder);
		}
		
		canvas.save();
		FPSLabel_.transform(canvas); 
		FPSLabel_.draw(canvas);
		canvas.restore();
	}
	
	private void showDebug(Canvas canvas)
	{
	}
	
	
	
	/**
	 * The label exists only after setDefaultValues, so text set before that is dropped.
	 */
	public void setDebugString(String str)
	{
		if ( DebugLabel_ != null )
			DebugLabel_.setString(str);
	}
	
	/**
	 * The event is only queued; KDKeyDispatcher handles it in the next onDrawFrame. Returning
	 * false when dispatch is off lets the caller handle the key itself.
	 */
	public boolean onKeyDown(KeyEvent event){
		if(KDKeyDispatcher.sharedDispatcher().getDispatchEvents() == false)
			return false;
		KDKeyDispatcher.sharedDispatcher().queueKeyEvent(event);
		return true;
	}
	
	public boolean onKeyUp(KeyEvent event){
		if(KDKeyDispatcher.sharedDispatcher().getDispatchEvents() == false)
			return false;
		KDKeyDispatcher.sharedDispatcher().queueKeyEvent(event);
		return true;
	}
	
	public void setIsEnableKeyEvent(boolean enable){
		KDKeyDispatcher.sharedDispatcher().setDispatchEvents(enable);
	}
	
	public boolean isEnableKeyEvent(){
		return KDKeyDispatcher.sharedDispatcher().getDispatchEvents();
	}
}
