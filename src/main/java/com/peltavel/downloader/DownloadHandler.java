/*
 * Drives downloads on the manager's background looper. A java.util.Timer posts
 * MSG_LOAD_EVENT_HANDLE to this handler, and each such message calls JniHelper.mainTimerHandle on
 * that looper thread. MSG_LOAD_ADD registers every unchecked block of a request with
 * JniHelper.addLoadEx. MSG_CAT_ADD starts a CatFileTask that joins or renames the finished block
 * files into the request's save file. Requests are found by id through
 * DownloadManager.getDownloadInfo, with the id carried in Message.obj.
 */
package com.peltavel.downloader;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.impl.DownloadBlock;
import com.peltavel.downloader.impl.DownloadInfo;
import com.peltavel.downloader.impl.DownloadUIHandler;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadHandler extends Handler{

	/**
	 * Message codes for this handler, kept apart from the 0, 1 and 2 codes of DownloadManager's
	 * own handler.
	 */
	public static final int MSG_LOAD_EVENT_HANDLE = 1;
	public static final int MSG_LOAD_ADD = 2;
	public static final int MSG_CAT_ADD = 3;
	
	private static final String TAG 	= DownloadHandler.class.getSimpleName();
	private Timer 			mTimer 		= null;
    private TimerTask 		mTimerTask  = null;
	
	private DownloadManager mgr = null;

	public DownloadHandler(DownloadManager mgr){
		// Bound to the manager's HandlerThread, so that thread must be started before this handler
		// is built; handleMessage then runs off the main thread.
		super(mgr.mThread.getLooper());
		this.mgr = mgr;
	}

	/**
	 * The id is boxed into obj as an Integer; handleMessage reads it back with toString and
	 * parseInt.
	 */
	public void sendMessageDelayed(int msgType, int id, long delay) {
		Message mm = new Message();
		mm.what = msgType;
		mm.obj = id;
		sendMessageDelayed(mm, delay);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOAD_EVENT_HANDLE:
			JniHelper.mainTimerHandle();
			break;
		case MSG_LOAD_ADD:// 下载启动加载任务
			if (msg.obj != null) {
				DownloadInfo mInfo = mgr.getDownloadInfo(Integer.parseInt(msg.obj.toString()));
				int count = 0;
				if (mInfo.getBlock() != null){
					count = mInfo.getBlock().length;
				}
				if (count > 0) {
					DownloadBlock[] db = mInfo.getBlock();
					for (int i = 0; i < count; i++) {
						Log.i(TAG, db[i].saveFile + " : startpoint:"
								+ db[i].startpoint + " fileSize :"
								+ db[i].fileSize + " endpoint :"
								+ db[i].endpoint
								+ " startpoint+fileSize: "
								+ (db[i].startpoint + db[i].fileSize));
						// Blocks that checkDownloadInfo found complete have checked set and are
						// not registered again.
						if (db[i].checked == false) {
							addLoadTask(mInfo, db[i]);							
						}
					}
				}
			}
			break;
		case DownloadHandler.MSG_CAT_ADD:
			if (msg.obj != null) {
				DownloadInfo info = mgr.getDownloadInfo(Integer.parseInt(msg.obj.toString()));
				// An earlier merge that is still running is cancelled before the new task replaces
				// it in info.task.
				if(info.m_bRunning == true){
					if(info.task != null && info.task.getStatus() != AsyncTask.Status.FINISHED){
						info.task.cancel(true);
						info.task = null;
					}
				}
				info.task = new CatFileTask();
				CatFileTask catTask = (CatFileTask)info.task;
				catTask.execute(info);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Requests the range from startpoint+fileSize to endpoint, so a block with data already on
	 * disk resumes where its file ends, e.g. startpoint 0 and fileSize 524288 resumes at 524288. A
	 * result of zero or less marks the block failed and returns false.
	 */
	public static boolean addLoadTask(DownloadInfo info, DownloadBlock db) {
		int nRet = JniHelper.addLoadEx(db.saveFile,
				info.getUrl(), db.saveFile, (db.startpoint+db.fileSize),
				db.endpoint);
		boolean retValue = true;
		if (nRet <= 0) {
			db.state = DownloadInfo.LOAD_FAIL;
			//最后一块文件下载失败	
			if(info.isEnd()){
				Log.d(TAG, "add error:" + nRet);
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "add BLOCK error:" + nRet);
			}
			retValue = false;
		}
		return retValue;
	}
	
	/**
	 * 下载核心是定时器中的 mainTimerHandle，对数据下载线程，和下载状态回调，更新下载进度，进行管理。
	 * AsyncTask 来实现对下载好文件的合并任务。
	 * 
	 * */
	//启动定时器，周期性发送 MSG_LOAD_EVENT_HANDLE
	public void startLoadTimer() {
		Log.d(TAG, "Repeat Timer->AsyncTask->Thread 1,2,3...");
		if(mTimer == null){
			mTimer = new Timer();
		}
		if(mTimerTask == null){
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					sendEmptyMessage(DownloadHandler.MSG_LOAD_EVENT_HANDLE);
				}
			};
		}
		// First run after 100 ms, then every 10 ms; each run only posts a message, so the library
		// work happens on this handler's looper thread.
		mTimer.schedule(mTimerTask, 100, 10);
	}

	public void stopLoadTimer() {
		Log.d(TAG, "stop Timer->canle AsyncTask->join Thread 1,2,3...");
		// Both references are nulled so that a later startLoadTimer builds a fresh Timer and
		// TimerTask, since a cancelled Timer or TimerTask cannot be scheduled again.
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	// 合并或重命名下载好的块文件
	public class CatFileTask extends
			AsyncTask<DownloadInfo, String, DownloadInfo> {
		/**
		 * Set in doInBackground and read later by onProgressUpdate and onCancelled.
		 */
		DownloadInfo mInfo = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected DownloadInfo doInBackground(DownloadInfo... params) {
			mInfo = params[0];
			try {
				// MSG_CAT_ADD reads this flag to decide whether a previous task must be cancelled.
				mInfo.m_bRunning = true;
				
				int count = 0;
				if(mInfo.getBlock() != null){
					count = mInfo.getBlock().length;
				}
				// Several blocks are appended in array order and then deleted; a single block is
				// renamed; with no blocks nothing is moved, yet FILE_OK is still reported.
				if (count > 1) {
					Log.d(TAG, "catfile");
					DownloadBlock[] db = mInfo.getBlock();
					for (int i = 0; i < count; i++) {
						// A cancelled task stops and drops what it appended, so the task that
						// replaced it joins into an empty file.
						if (isCancelled()) {
							Helpers.deleteFile(mInfo.getSaveFile(), mgr.filePath);
							return params[0];
						}
						Helpers.catfile(db[i].saveFile, mInfo.getSaveFile(), mgr.filePath);
						// Progress counts the joined blocks, e.g. the 2nd of 4 gives 100*2/4 = 50.
						int nProcess = (int)(100 * (i+1)/count);
						mInfo.notifyInfoProcessChange(nProcess);
					}
					for (int i = 0; i < count; i++) {
						Helpers.deleteFile(db[i].saveFile, mgr.filePath);
					}
				}else if(count == 1){
					Log.d(TAG, "rename");
					Helpers.renamefile(mInfo.getBlock()[0].saveFile, mInfo.getSaveFile(), mgr.filePath);
				}
				mInfo.notifyInfoStateChange(DownloadUIHandler.FILE_OK);
				mInfo.m_bRunning = false;
			} catch (Exception ex) {
				Log.d(TAG, "CatFileTask Exception:"+ex.getMessage());
				// Failure goes through publishProgress so that block cleanup and FILE_FAIL run in
				// onProgressUpdate on the UI thread.
				publishProgress("error");
				mInfo.m_bRunning = false;
			}
			return params[0];
		}

		@Override
		public void onProgressUpdate(String... progress) {
			Log.d(TAG, "onProgressUpdate:"+progress[0]);
			if(progress[0].equals("error")){
				int count = 0;
				if (mInfo.getBlock() != null){
					count = mInfo.getBlock().length;
				}
				// Every block file is removed, so a later disk check sees each block as empty.
				for (int i = 0; i < count; i++) {
					Helpers.deleteFile(mInfo.getBlock()[i].saveFile, mgr.filePath);
				}
				mInfo.notifyInfoStateChange(DownloadUIHandler.FILE_FAIL);
			}
		}

		@Override
		protected void onPostExecute(DownloadInfo result) {
			Log.d(TAG, "onPostExecute");
		}
		
		@Override
		protected void onCancelled() {
			// Clears the running flag, which a cancelled doInBackground may not reach.
			mInfo.m_bRunning = false;
			super.onCancelled();
		}
	}
}
