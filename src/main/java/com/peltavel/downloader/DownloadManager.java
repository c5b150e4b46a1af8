/*
 * Coordinates the downloader. It starts a HandlerThread for DownloadHandler, wires JniHelper to
 * that handler and to a DownloadCallback over the shared request list, and opens DownloadsDB. A
 * MessageHandler bound to the constructing thread's looper sequences the work. Code 2 initialises
 * the library 100 ms after construction. Code 0 checks a request's blocks on disk, then either
 * reports it finished, queues the merge, or queues its block downloads, and code 1 forwards a
 * merge request. Requests are looked up by id in m_reqDownloadInfoList; stop drops pending
 * messages, stops every request and releases the thread and database.
 */
package com.peltavel.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.peltavel.downloader.impl.DownloadBlock;
import com.peltavel.downloader.impl.DownloadInfo;
import com.peltavel.downloader.impl.DownloadUIHandler;
import com.peltavel.downloader.impl.DownloadsDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadManager {
	private static final String TAG = DownloadManager.class.getSimpleName();
	
	//引入库文件
	static{
		// Runs when the class is first initialised, before any JniHelper call made from this
		// class.
		System.loadLibrary("rel-downloader");
	}
	
	private JniHelper mJniHelper = null;
	
	//下载消息处理句柄
	public DownloadHandler 		m_pDownloadHandler  	= null;
	public HandlerThread        mThread 				= null;
	
	/**
	 * The same list object is handed to DownloadCallback, so requests added here are visible to
	 * the callbacks.
	 */
	public ArrayList<DownloadInfo> m_reqDownloadInfoList  = new ArrayList<DownloadInfo>();//请求传递过来的请求队列列表 
	public DownloadsDB		   db					  = null;
	
	public String 			   filePath				 = null;
	
	//本地handler
	Handler				mHandler	= null;
	
	private boolean		  init    = false;
	
	public DownloadManager(Context c, String path){
		mHandler			= new MessageHandler();
		// The thread must be running before DownloadHandler is built, because that handler takes
		// this thread's looper.
		mThread = new HandlerThread("Applications.rel.loader");
		mThread.start();
		m_pDownloadHandler = new DownloadHandler(this);
		mJniHelper	= new JniHelper(m_pDownloadHandler, new DownloadCallback(this, m_reqDownloadInfoList));
		db = DownloadsDB.getDB(c);
		this.filePath = path;
		// Code 2 defers JniHelper.Init by 100 ms; until it runs, init is false and startDwonload
		// waits 110 ms instead of 50, so a start queued right after construction lands after the
		// init message.
		mHandler.sendEmptyMessageDelayed(2, 100);
	}
	
	public void AddHost(String HostName, String Ip, long index){
		JniHelper.AddHost(HostName, Ip, index);
	}
	
	public void stop(){
		// Pending start, merge and init messages are dropped first so none of them run against the
		// state torn down below.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		
		if(m_reqDownloadInfoList != null){
			for(Iterator<DownloadInfo> it = m_reqDownloadInfoList.iterator(); it.hasNext();){
				DownloadInfo di = it.next();
				di.stop();
				di.clear();
			}
			m_reqDownloadInfoList = null;
		}
		
		JniHelper.Exit();
		m_pDownloadHandler.removeCallbacksAndMessages(null);
		m_pDownloadHandler = null;
		try{
			mThread.getLooper().quit();
			mThread = null;
		}catch (Exception e) {
			Log.e(TAG, "thread quit error:"+e.getMessage());
		}
		
		db.close();
		
		init = false;
		
		System.gc();
	}

	/** 文件是否已经更新
	 * @param id			唯一id
	 * @param srcFileName	原始文件名
	 * @param fileSize		文件大小
	 *
	 * 
	 * */
	public boolean handleFileUpdated(DownloadsDB db, int id, String srcFileName, long fileSize) {
		// Returns true when the file must be fetched. A block record saved under another name has
		// that old file deleted, while a record with the same name returns false at once.
		// Otherwise the result is whether no file of the expected size exists, and doesFileExist
		// deletes a file of the wrong size.
		boolean bRet = false;
		DownloadBlock block = db.getDownloadBlockByFileName(srcFileName);
		if (block != null) {
			if (block.saveFile != null) {
				if (srcFileName.equals(block.saveFile) != true) {
					String path = filePath + block.saveFile;
					File f = new File(path);
					if (f.exists()){
						f.delete();
					}
				} else {
					return false;
				}
			}
		}
		if (!Helpers.doesFileExist(srcFileName, fileSize, true, filePath)) {
			bRet = true;
		}
		return bRet;
	}
	
	public void startDwonload(DownloadInfo info, DownloadUIHandler handler){
		m_reqDownloadInfoList.add(info);
		startDwonload(info.getId(), handler);
	}
	
	public DownloadInfo getDownloadInfo(int id){
		DownloadInfo info = null;
		if(m_reqDownloadInfoList != null){
			for (Iterator<DownloadInfo> it = m_reqDownloadInfoList.iterator(); it.hasNext();) {
				info = it.next();
				if(info.getId() == id){
					return info;
				}
			}
		}
		return null;
	}
	
	/**
	 * Ids from this overload are 10000 plus the current list size, e.g. a list holding 2 requests
	 * gives 10002, while initDownloadDB uses 0-based indexes.
	 */
	public void startDwonload(String url, String saveFile, DownloadUIHandler handler){
		if(m_reqDownloadInfoList != null){
			DownloadInfo info = new DownloadInfo(
					(m_reqDownloadInfoList.size() + 10000), url, saveFile, handler);
			if(info != null){
				if(handler != null){
					info.setCallback(handler);
				}
				startDwonload(info, handler);
			}
		}
	}
	
	/**
	 * Only queues code 0 on the local handler; the disk check and block scheduling happen when
	 * that message is handled.
	 */
	public void startDwonload(int id, DownloadUIHandler handler) {
		DownloadInfo info = null;
		info = getDownloadInfo(id);
		if(info != null){
			if(handler != null){
				info.setCallback(handler);
			}
			
			Message mm = new Message();
			mm.what = 0;
			mm.obj = info;
			if(init){
				mHandler.sendMessageDelayed(mm, 50);
			}else{
				mHandler.sendMessageDelayed(mm, 110);
			}
		}
	}
	
	/**
	 * Goes through the local handler as code 1, which then posts MSG_CAT_ADD to the download
	 * handler after another second.
	 */
	public void startCatFile(int id) {
		Message mm = new Message();
		mm.what = 1;
		mm.obj = id;
		mHandler.sendMessageDelayed(mm, 100);
	}
	
	/**
	 * The three lists are parallel, and count comes from fileSizes, so the other two need at least
	 * that many entries; every block of each new request is written to DownloadsDB.
	 */
	public void initDownloadDB(ArrayList<String> fileUrls, ArrayList<String> fileNames, ArrayList<Integer> fileSizes){
		if(m_reqDownloadInfoList != null){
			DownloadInfo mInfo = null;
			int count = fileSizes.size();
			for(int i = 0; i < count; i ++){
				mInfo = new DownloadInfo(i, fileUrls.get(i), fileNames.get(i), fileSizes.get(i), DownloadInfo.BLOCK_SIZE);
				if(mInfo != null){
					m_reqDownloadInfoList.add(mInfo);
				}
				int nCount = 0;
				if (mInfo.getBlock() != null){
					nCount = mInfo.getBlock().length;
				}
				if(nCount > 0){
					DownloadBlock[] blocks = mInfo.getBlock();
					for(int j = 0; j < nCount; j++){
						db.updateDownload(blocks[j]);
					}
				}
			}
		}
	}
	
	// 检测一个块文件是否正确
	private boolean checkDownloadFileBlock(DownloadInfo info, DownloadBlock block) {
		// Refreshes the block's size from disk and adds it to the request total whether or not the
		// block is complete, so progress resumes from partial blocks; an oversized file is deleted
		// and counted as 0. E.g. blockSize 1048576 with 400000 bytes on disk leaves the block
		// LOAD_NONE and unchecked, and adds 400000.
		boolean bRet = false;
		
		block.fileSize = Helpers.getFileSize(block.saveFile, filePath);//更新临时文件大小
		if (block.fileSize == block.blockSize && block.blockSize > 0) {
			block.state = DownloadInfo.LOAD_OK;
			info.currTotalBlockSize += block.fileSize;
			bRet = true;
			block.checked = true;
		} else {
			if(block.fileSize > block.blockSize){
				//大于块大小说明出错了，直接删除文件
				block.fileSize = 0;
				Helpers.deleteFile(block.saveFile, filePath);
			}
			block.state = DownloadInfo.LOAD_NONE;
			info.currTotalBlockSize += block.fileSize;
			block.checked = false;
		}
		return bRet;
	}
	
	// 检测文件是否都正确
	private boolean checkDownloadInfo(DownloadInfo info) {
		boolean bRet = true; 
		// State and running total are reset first, because checkDownloadFileBlock accumulates into
		// currTotalBlockSize.
		info.setState(DownloadUIHandler.LOAD_NONE);
		info.currTotalBlockSize = 0;
		int count = 0;
		int okCount = 0;
		if (info.getBlock() != null){
			count = info.getBlock().length;
		}
		for (int i = 0; i < count; i++) {
			okCount += checkDownloadFileBlock(info, info.getBlock()[i]) ? 1 : 0 ;
		}
		// A request with no blocks has count 0 and okCount 0, so it counts as fully checked.
		if(okCount != count){
			bRet = false;
		}
		info.checked = bRet;
		return bRet;
	}
	
	public boolean checkDownloadInfo(int id) {
		boolean bRet = false;
		DownloadInfo info = getDownloadInfo(id);
		if(info != null){
			bRet = checkDownloadInfo(info);
			
		}
		return bRet;
	}

	public void stopDownloadInfo(int id){
		DownloadInfo info = getDownloadInfo(id);
		if(info != null){
			info.stop();
			info.clear();
		}
	}
	
	public boolean checkDownloadInfoAll(){
		boolean bAllInfoOK = false;
		
		return bAllInfoOK;
	}

	public void startDownloadInfoAll(){
		
	}
	
	class MessageHandler extends Handler{
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				DownloadInfo info = (DownloadInfo)msg.obj;
				if(info != null){
					info.start = true;
					checkDownloadInfo(info);
					
					//判断是否已解压文件已存在
					if(info.getTotalSize() > 0 && info.getTotalSize() == Helpers.getFileSize(info.getSaveFile(), filePath)){
						//文件已存在，直接通知完成
						info.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
						info.notifyInfoProcessChange(100);
						info.notifyInfoStateChange(DownloadUIHandler.FILE_OK);
						break;
					}
					
					// Output of the wrong size is removed so that a later merge, which appends,
					// starts from an empty file.
					Helpers.deleteFile(info.getSaveFile(), filePath);
					
					//初始化没有下载的任务
					if(info.checked == false){
						Log.i(TAG, "start startDwonload");
						//延时发送启动下载消息
						m_pDownloadHandler.sendMessageDelayed(DownloadHandler.MSG_LOAD_ADD, info.getId(), 1000);
					}else{
						//通知可以解压文件了
						info.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
						info.notifyInfoProcessChange(100);
						info.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
						//已下载完成进行下载文件整理工作
						m_pDownloadHandler.sendMessageDelayed(DownloadHandler.MSG_CAT_ADD, info.getId(), 1000);
						
					}
				}
				break;
			case 1:
				Log.i(TAG, "cat or rename file");
				// obj holds the Integer id set by startCatFile.
				int id = Integer.parseInt(msg.obj.toString());
				m_pDownloadHandler.sendMessageDelayed(DownloadHandler.MSG_CAT_ADD, id, 1000);
				break;
			case 2:
				Log.i(TAG, "timer to init,wait for when app exit,thread exit has some timer");
				//延迟初始化下载库
				JniHelper.Init(filePath);
				// From here on, startDwonload uses the shorter 50 ms delay.
				init = true;
				break;
			default:
				break;
			}
		}
		
	}
}
