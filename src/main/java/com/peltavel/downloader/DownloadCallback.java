/*
 * Routes download events back onto the request list passed in by DownloadManager at construction.
 * loadNotify maps a state code for one block file to block and request states, and loadProcess
 * adds byte increments to a block and reports whole-request progress as a percentage. Both find
 * the owning request by walking that list and stopping at the first request whose lookup returns a
 * block. A request whose blocks all succeed triggers DownloadManager.startCatFile, which queues
 * the merge of its block files.
 */
package com.peltavel.downloader;

import android.util.Log;

import com.peltavel.downloader.impl.DownloadBlock;
import com.peltavel.downloader.impl.DownloadInfo;
import com.peltavel.downloader.impl.DownloadUIHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class DownloadCallback{
	private static final String TAG = DownloadCallback.class.getSimpleName();

	/**
	 * State codes received by loadNotify; only START, SUCCESS, FAIL and INTERRUPT_EXITING change
	 * any state, while every other code, including IDLE and SUCCESS_OR_FAIL, ends in a plain
	 * break.
	 */
	public static final int REL_LOAD_STATE_IDLE = 0;// 空闲
	public static final int REL_LOAD_STATE_WAITING = 1;// 等待
	public static final int REL_LOAD_STATE_START = 2;// 开始下载
	public static final int REL_LOAD_STATE_GET_RECV_TOTAL_LENGTH = 3;// 读取文件长度。丢弃
	public static final int REL_LOAD_STATE_PAUSE = 4;// 停止下载。
	public static final int REL_LOAD_STATE_LOADING = 5;// 正在下载
	public static final int REL_LOAD_STATE_SUCCESS = 6;// 下载成功文件定长
	public static final int REL_LOAD_STATE_SUCCESS_OR_FAIL = 7;// 完成文件不定长
	public static final int REL_LOAD_STATE_FAIL = 8;// 下载失败
	public static final int REL_LOAD_STATE_SERVER_ERROR = 9;// 服务器错误
	public static final int REL_LOAD_STATE_INTERRUPT_EXITING = 10;
	
	
	/**
	 * A null or empty list makes both callbacks return without any effect.
	 */
	private ArrayList<DownloadInfo> m_reqDownloadInfoList  = null;//请求传递过来的请求队列列表 
	private DownloadManager			mgr = null;
	
	public DownloadCallback(DownloadManager mgr,ArrayList<DownloadInfo> info){
		this.mgr = mgr;
		this.m_reqDownloadInfoList = info;
	}
	/**添加loader状态回调
	 * @param srcFileName	原始文件名：String
	 * @param state			回调状态
	 * */
	public void loadNotify(String srcFileName, int state){
		// info ends as the last request examined; it is only used after the early return has made
		// sure db is non-null, so it is then the request that owns the block.
		DownloadInfo info = null;
		DownloadBlock db = null;
		if(m_reqDownloadInfoList != null && m_reqDownloadInfoList.size()>0){
			for(Iterator<DownloadInfo> it = m_reqDownloadInfoList.iterator(); it.hasNext();){
				info = it.next();				
				db = DownloadInfo.getByFileName(info, srcFileName);
				if(db != null){
					break;
				}
				// Cleared so that db stays null if the loop ends without any request matching the
				// file name.
				db = null;
			}
			if(db == null){
				return;
			}
		}else{
			return;
		}
		
		switch (state) {
		case REL_LOAD_STATE_WAITING:// 等待
			break;		
		case REL_LOAD_STATE_START:// 开始下载
			db.state = DownloadInfo.LOAD_START;
			// The request-level LOAD_START notification is sent only while the request still
			// reports LOAD_NONE.
			if(info.getState() == DownloadUIHandler.LOAD_NONE){
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_START);
			}
			break;
		case REL_LOAD_STATE_GET_RECV_TOTAL_LENGTH:// 读取文件长度。丢弃
			
			break;
		case REL_LOAD_STATE_PAUSE:// 停止下载。
			break;
		case REL_LOAD_STATE_LOADING:// 正在下载
			break;
		case REL_LOAD_STATE_SUCCESS:// 下载成功
			// The block is marked first so that isOk and isEnd below already count this block's
			// new state.
			db.state = DownloadInfo.LOAD_OK;
			if(info.isOk()){ //所有文件块都下载成功了,开始解压文件
				//通知可以解压文件了
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
				Log.d(TAG, "cat/rename file unzip file");
				mgr.startCatFile(info.getId());
			}else if(info.isEnd()){
				Log.d(TAG, "b fail");
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "LOAD BLOCK OK");
			}
			break;
		case REL_LOAD_STATE_FAIL:// 下载失败
			db.state = DownloadInfo.LOAD_FAIL;
			//最后一块文件下载失败	
			if(info.isEnd()){
				Log.d(TAG, "a fail");
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}else{
				Log.d(TAG, "LOAD BLOCK FAIL");
				//当前的下载文件块已全部失败时，整个块都失败了
				if(info.isFailOver()){
					info.stop();
				}
			}
			break;
		case REL_LOAD_STATE_SERVER_ERROR:// 错误
			break;
		case REL_LOAD_STATE_INTERRUPT_EXITING:
			
			// On interrupt a block counts as finished only if its downloaded size equals its block
			// size, e.g. fileSize 1048576 with blockSize 1048576 gives LOAD_OK, while 500000 gives
			// LOAD_FAIL.
			if(db.fileSize == db.blockSize){
				db.state = DownloadInfo.LOAD_OK;
			}else{
				db.state = DownloadInfo.LOAD_FAIL;
			}
			
			// Same completion check as the SUCCESS case, but with no log line while blocks are
			// still pending.
			if(info.isOk()){
				//通知可以解压文件了
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_OK);
				Log.d(TAG, "cat/rename file unzip file");
				mgr.startCatFile(info.getId());
			}else if(info.isEnd()){
				Log.d(TAG, "b fail");
				info.notifyInfoStateChange(DownloadUIHandler.LOAD_FAIL);
			}
			
			break;
		default:
			break;
		}
	}

	/**添加loader进度回调
	 * @param srcFileName	原始文件名：String
	 * @param increment		进度增量：long,可以根据此值，获取实现平滑过渡的进度条
	 * @param currLength	当前进度
	 * @param totalLength	总进度
	 * */
	public void loadProcess(String srcFileName,
			long increment, long currLength, long totalLength){
		int nProcess = 0;
		DownloadInfo info = null;
		DownloadBlock db = null;
		if(m_reqDownloadInfoList != null && m_reqDownloadInfoList.size()>0){
			for(Iterator<DownloadInfo> it = m_reqDownloadInfoList.iterator(); it.hasNext();){
				info = it.next();
			
				// Lookup and update happen in one call; the loop breaks at the first request for
				// which it returns a block.
				db = DownloadInfo.addBlockSizeByFileName(info, srcFileName, increment);
				if(db != null){
					break;
				}
				db = null;
			}
		}else{
			return;
		}
		
		// db is null when no request owns the file, so no progress is sent.
		if(db != null){
			if(info.getTotalSize() > 0){
				// Whole-request percentage from the running byte total, e.g. 3145728 of 10485760
				// gives 100*3145728/10485760 = 30 after integer division; multiplying before
				// dividing keeps the fraction, and a total of zero or less leaves it at 0.
				nProcess = (int)(100 * info.currTotalBlockSize/info.getTotalSize());
			}
			info.notifyInfoProcessChange(nProcess);
		}
	}
}
