/*
 * Runs a single package download as an Android service. The constructor fills three parallel lists
 * with the URL, file name and expected size for index 0. onCreate creates a rel directory on
 * external storage, builds a DownloadManager on it, registers a host, loads the lists and starts
 * download 0. Status comes back through TestDownloadProcess, which turns each event code into a
 * text passed to RelDownloader.sendMessage, and onDestroy stops the manager.
 */
package com.peltavel.downloader.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.peltavel.downloader.DownloadManager;
import com.peltavel.downloader.RelDownloader;

import java.io.File;
import java.util.ArrayList;

public class DownloaderService extends Service {

	public static final String ACTION = "com.peltavel.downloader.impl.DownloaderService";
	
	private static final String TAG = DownloaderService.class.getSimpleName();
	
    /**
     * The three lists are kept parallel: entry 0 of each describes the same package.
     */
    ArrayList<String> pkgUrlList=new ArrayList<String>();
    ArrayList<String> pkgNameList=new ArrayList<String>();
    ArrayList<Integer> pkgSizeList=new ArrayList<Integer>();
    
	DownloadManager m_pDwonloadManager=null;
	private Activity mActivity = null;
	DownloadUIHandler m_pDownloadProcess = null;
    
	public DownloaderService() 
	{
	    Log.d(TAG, "TimerService");
	    pkgUrlList.add("http://203.0.113.21/game/download.php?type=android&file=chapter00");
	    pkgNameList.add("chapter00.pkg");
	    pkgSizeList.add(GlobalMacro.gChapterPkgSize[0]);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate'd start");
		File pathDirectory = new File(Environment.getExternalStorageDirectory(), "rel");
		if (!pathDirectory.exists()) {
			pathDirectory.mkdirs();
		}
	    // The trailing slash makes the path a directory prefix.
	    m_pDwonloadManager = new DownloadManager(this, pathDirectory.getPath() + "/");
	    m_pDwonloadManager.AddHost("res.downloads.example", null,80);
	    m_pDwonloadManager.initDownloadDB(pkgUrlList,pkgNameList,pkgSizeList);
	    m_pDwonloadManager.startDwonload(0,m_pDownloadProcess = new TestDownloadProcess(mActivity));
	    Log.d(TAG, "onCreate'd end");
	}
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		super.onStartCommand(intent, flags, startID);
        Log.d(TAG, "onStart'd");
        // 0 is START_STICKY_COMPATIBILITY in Android's Service constants.
        return 0; 
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy'd");
		m_pDwonloadManager.stop();
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	class TestDownloadProcess extends DownloadUIHandler{
		public TestDownloadProcess(Activity context){
			super(context);
		}
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
		    case DownloadUIHandler.LOAD_START:	RelDownloader.sendMessage("下载开始");break;
		    case DownloadUIHandler.LOAD_OK:	    RelDownloader.sendMessage("下载成功");break;
		    case DownloadUIHandler.LOAD_FAIL:	RelDownloader.sendMessage("下载失败,has block fail");break;
		    case DownloadUIHandler.LOAD_PROCESSING:	    
		                        // The progress value arrives as the message object and is parsed
		                        // from its string form, so a non-numeric object throws
		                        // NumberFormatException; the value is shown followed by a percent
		                        // sign.
		                        int process=Integer.parseInt(msg.obj.toString());
		                        RelDownloader.sendMessage("下载进度:"+process+"%");
		        break;
		    case DownloadUIHandler.FILE_OK:	RelDownloader.sendMessage("文件效验成功");break;
		    case DownloadUIHandler.FILE_FAIL:	RelDownloader.sendMessage("文件效验失败");break;
			}
		}
	};
}
