/*
 * An Android Handler for download events that posts messages only while it holds an Activity
 * reference; stop empties its queue and drops the reference, after which every send is ignored.
 */
package com.peltavel.downloader.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class DownloadUIHandler extends Handler  {

    public static final int LOAD_NONE = 0;
    public static final int LOAD_START = 1;
    public static final int LOAD_OK =2;
    public static final int LOAD_FAIL =3;
    public static final int FILE_OK = 4;
    public static final int FILE_FAIL = 5;
    public static final int LOAD_PROCESSING = 6;
    
	public Activity mContext = null;
	
	public DownloadUIHandler(Activity context) {
		this.mContext = context;
	}
	
	/**
	 * call external stop
	 */
	public void stop() {
		if(mContext != null) {
			removeCallbacksAndMessages(null);
			mContext = null;
		}
	}
	

	public void sendMessage(int event) {
	    if(mContext != null){
	        // Removing any queued message with the same code first keeps at most one of each event
	        // waiting, so only the newest progress value is delivered.
	        removeMessages(event);
	        sendEmptyMessage(event);
	    }
	}
	
	public void sendMessage(int event,int obj) {
	    if(mContext != null){
	        Message msg = new Message();
	        msg.what = event;
	        msg.obj = obj;
	        removeMessages(event);
	        sendMessage(msg);
	    }
	}
}
