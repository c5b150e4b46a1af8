/*
 * Bridges Java and the native download engine using static methods only. Init, addLoad, AddHost,
 * Stop and Exit pass straight to native methods, and loadEventHandle and mainTimerHandle call
 * native handlers. loadProcess and loadNotify forward progress and results to a DownloadCallback,
 * and the timer methods forward to a DownloadHandler. Creating an instance installs that handler
 * and callback in static fields that every method shares, and Exit clears them, so forwarding
 * works only between those two points.
 */
package com.peltavel.downloader;

import android.os.HandlerThread;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class JniHelper {
	private static final String TAG = JniHelper.class.getSimpleName();
	
	private static DownloadCallback m_pDownloadCallback = null;
	private static DownloadHandler m_pDownloadHandler = null;

    private static HandlerThread mThread = null;
	
	/**
	 * Each new instance replaces the handler and callback for the whole process; the instance
	 * itself holds no state of its own.
	 */
	public JniHelper(DownloadHandler handler,DownloadCallback callback)
	{
	    m_pDownloadCallback = callback;
        m_pDownloadHandler = handler;
	}
		
	public static void startService(){
	    Log.d(TAG, "startService");
	}
	public static void stopService(){
        Log.d(TAG, "stopService");
	}
	public static void startLoadTimer() {
	    Log.d(TAG, "startLoadTimer");
 	    if(m_pDownloadHandler != null)
         m_pDownloadHandler.startLoadTimer();
	}
	public static void stopLoadTimer() {
	    Log.d(TAG, "stopLoadTimer");
        if(m_pDownloadHandler != null)
         m_pDownloadHandler.stopLoadTimer();
	}
    public static void startMainTimer() {
        Log.d(TAG, "startLoadTimer");
        if(m_pDownloadHandler != null)
         m_pDownloadHandler.startLoadTimer();
    }
    public static void stopMainTimer() {
        Log.d(TAG, "stopLoadTimer");
        if(m_pDownloadHandler != null)
         m_pDownloadHandler.stopLoadTimer();
    }
    public static void loadEventHandle() {
        nativeLoadEventHandle();
    }
    public static void mainTimerHandle() {
        nativeTimerMainHandle();
    }
    /**
     * The report is dropped when no callback is installed or when name is null; the three sizes
     * pass through unchanged.
     */
    public static void loadProcess(String name,long loadDataSize,long loadDataCurrLength , long loadDataTotalLength) {
        Log.d(TAG, "loadProcess "+ name +
                " loadDataCurrLength :" + loadDataCurrLength + " loadDataTotalLength:"+ loadDataTotalLength);
       if(m_pDownloadCallback != null)
       if(name != null)
       m_pDownloadCallback.loadProcess(name, loadDataSize , loadDataCurrLength ,loadDataTotalLength);
    }
    
    public static void loadNotify(String name,int result)
    {   
        if(m_pDownloadCallback != null)
        if(name != null)
        m_pDownloadCallback.loadNotify(name, result);
    }
    
    /**
     * Returns the native result unchanged; addLoad below makes the same call with from and to both
     * 0 and discards the result.
     */
    public static int addLoadEx(String name,String hash,String filename,long from,long to)
    {
        return nativeLoadEx(name,hash,filename,from,to);
    }
    
	public static void addLoad(String name,String hash,String filename)
	{
	    nativeLoadEx(name,hash,filename,0,0);
	    return;
	}
	
	public static void Init(String name)
	{
	    nativeInit(name);
	    return;
	}
	
	public static void Exit()
	{
	    // The load timer stops first. nativeExit then runs on a one-shot Timer thread 500 ms
	    // later, after the handler and callback fields below are already cleared, so any
	    // loadProcess or loadNotify call arriving during that delay is dropped by their null
	    // checks.
	    stopLoadTimer();
        final Timer exitTimer = new Timer();
        exitTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    nativeExit();
                } catch (Exception e) {
                    Log.e(TAG, "nativeExit error:"+e.getMessage());
                }
                // Cancelling the Timer from inside its only task lets its background thread end
                // after this run.
                exitTimer.cancel();
            }
        }, 500);
	    m_pDownloadCallback = null;
	    m_pDownloadHandler = null;
	    return;
	}
	
	public static void AddHost(String hash,String host,long port)
	{
	    nativeAddHost(hash, host, port);
	    return;
	}
	
	public static void Stop(String name)
	{
	    nativeStop(name);
	    return;
	}	
	
	//for native interface.
    public static native void nativeInit(String path);
    
    public static native void nativeLoadEventHandle();
	public static native void nativeCmdEventHandle();
	public static native void nativeTimerMainHandle();

	public static native int nativeLoadEx(String name,String hash,String filename,long from,long to);
	public static native void nativeExit();
	public static native void nativeAddHost(String hash,String host,long port);
	public static native void nativeStop(String name);
	
}
