/*
 * Tracks one download as an array of DownloadBlock byte ranges and derives the whole download's
 * status from the blocks' state fields. Each block is written to its own file, named by appending
 * the block index to the save path. The range-splitting constructor lays out the blocks, and
 * static lookups find a block by that file name and add to a running total. stop asks the native
 * side to stop each block by file name, and status changes reach the UI through a
 * DownloadUIHandler. clear sets start to false, after which both lookups return null.
 */
package com.peltavel.downloader.impl;

import android.os.AsyncTask;
import android.util.Log;

import com.peltavel.downloader.JniHelper;

public class DownloadInfo {
    private static final String TAG = DownloadInfo.class.getSimpleName();
	/**
	 * Block and download states; their values equal the matching DownloadUIHandler constants, so a
	 * state can be posted as a message code directly.
	 */
	public final static int LOAD_NONE = 0;
	public final static int LOAD_START = 1;
	public final static int LOAD_OK =2;
	public final static int LOAD_FAIL =3;
	
	/**
	 * Default block size, 20 MiB (20971520 bytes).
	 */
	public final static long BLOCK_SIZE = 1024*1024*20;
	
	public boolean start = true;
	
	public boolean checked = false;
	
	private int id;
	
	private String url;
	
	private String saveFile;
	
	private DownloadUIHandler callback;
	private DownloadBlock[] block; 
	
	private long totalSize;
	
	private int state;
	
	public AsyncTask task;
	
	// block current load size
	public long currTotalBlockSize;
	
	public boolean m_bRunning = false;
	
	public DownloadInfo(int id, String url, String saveFile,DownloadUIHandler callback)
	{
		this.id = id;
		this.url = url;
		this.saveFile = saveFile;
		this.callback = callback;	
		block = new DownloadBlock[1];
        // One block covering the whole file, saved under saveFile with "0" appended, e.g. "a.pkg"
        // becomes "a.pkg0".
        block[0] = new DownloadBlock();
        block[0].blockSize = totalSize; 
        block[0].uri = id; 
        block[0].saveFile = saveFile + 0; 	
	}
	
    public DownloadInfo(int id,int state,long totalSize)
    {	
    }
	
    public DownloadInfo(int id,String url,String saveFile,long totalSize)
    {	
        this.id = id;
        this.url = url;
        this.saveFile = saveFile;
        this.totalSize = totalSize;
        block = new DownloadBlock[1];
        block[0] = new DownloadBlock();
        block[0].blockSize = totalSize;
        block[0].uri = id; 
        block[0].saveFile = saveFile + 0; 	
    }
    // splits the download into blocks of blockSizeParam bytes, the last one taking the remainder;
    // a total size of zero or less (not known yet) gives that one last block alone, with endpoint 0
    // (to the end of the file) and the total size as its size, as the other constructors make it
    public DownloadInfo(int id, String url, String saveFile,long totalSize,long blockSizeParam)
    {	
		long blockSize=blockSizeParam;
		// Caps the block size at a known total, e.g. a 300-byte total with 500-byte blocks gives
		// one 300-byte block, 0-299.
		if(blockSizeParam > totalSize && totalSize > 0){
			blockSize = totalSize;
		}
		boolean isMoreData =false ;
		if(totalSize % blockSize > 0 || totalSize <= 0){
			isMoreData =true ;
		}
		// Example with a total of 1200 and a block size of 500: the remainder is 200, so there are
		// three blocks, 0-499 and 500-999 from the loop and a last block 1000-1199 of 200 bytes. A
		// total of 1000 divides evenly and gives just the two full blocks.
		int blockNum = isMoreData?((int)(totalSize / blockSize) + 1):(int)(totalSize / blockSize);
		block = new DownloadBlock[blockNum];
		int i=0;
		int temp = isMoreData?blockNum-1:blockNum;
		for(;i<temp;i++){
		    block[i] = new DownloadBlock();
            block[i].uri = id; 
            block[i].saveFile = saveFile + i; 	
            block[i].index = i;
            block[i].startpoint = i*blockSize;
            block[i].endpoint = (i+1)*blockSize-1;
            block[i].blockSize = blockSize;
		    //range: 0-499, 500-999, 1000-1499, 1500-1999, 2000-
		    Log.d(TAG, "i = "+i +";start = "+ block[i].startpoint +";end = "+block[i].endpoint);
		}
		if(isMoreData){
		    block[i] = new DownloadBlock();
		    block[i].uri = id; 
            block[i].saveFile = saveFile + i; 	
            block[i].index = i;
            block[i].startpoint = i*blockSize;
            block[i].endpoint = Math.max(totalSize-1, 0);
            block[i].blockSize = totalSize-block[i].startpoint;
            Log.d(TAG, "i = "+i +";start = "+ block[i].startpoint +";end = "+block[i].endpoint);
        }
        this.id = id;
        this.url = url;
        this.saveFile = saveFile;
        this.totalSize = totalSize;
    }
    public int getState() {
        return state;
    }
	public static String getUrlById(int id){
		return "";
	}

	public DownloadBlock[] getBlock()
	{
	    return block;
	}
	
	public  void setCallback(DownloadUIHandler cb)
	{
	    callback = cb;
	}
	
   public  static DownloadBlock getByFileName(DownloadInfo item,String fn)
    {
        DownloadBlock rst = null;
        // Returns null once clear has run, when either name is null, or when no block's file name
        // matches exactly.
        if(item.start == false) return rst;
        
        if(fn == null || item.getSaveFile() == null)  return rst;
        
        int count = (item.getBlock() != null)?item.getBlock().length: 0;
        if(count > 0)   
        for ( int j = 0; j < count ; j ++)
        {
            if(fn.equals(item.block[j].saveFile)) 
                {
                    rst = item.block[j];
                    break;
                }    
        }
        
        return rst;
    }
   
   public  static DownloadBlock addBlockSizeByFileName(DownloadInfo item,String fn,long addsize)
   {
       DownloadBlock rst = null;
       if(item.start == false) return rst;
       
       if(fn == null || item.getSaveFile() == null)  return rst;
       
       int count = (item.getBlock() != null)?item.getBlock().length: 0;
       if(count > 0)   
       for ( int j = 0; j < count ; j ++)
       {
           if(fn.equals(item.block[j].saveFile)) 
               {
                   // The size is added to the download-wide total, not to the matched block, so
                   // the total sums additions across all blocks.
                   item.currTotalBlockSize += addsize;
                   rst = item.block[j];
                   break;
               }    
       }
       return rst;
   }
   
   public  void stop()
   {
       int count = (getBlock() != null)?getBlock().length: 0;
       for ( int i= 0;i < count ;i ++)
       {
           // The native side is addressed by each block's file name, the same key the lookups
           // above use.
           JniHelper.Stop(getBlock()[i].saveFile);
       }
   }
   
	public  void clear()
	{
	    start = false;
	    if(this.callback != null)
		{
		    this.callback.stop();
		    this.callback = null;
		}
	    // Cancels with interruption only a task that has not finished, then drops the reference; a
	    // finished task is left in place.
	    if(this.task != null  && this.task.getStatus() != AsyncTask.Status.FINISHED)
	    {
	        this.task.cancel(true);
	        this.task = null;
	    }
	}
	// true when every block is in LOAD_START
	public  boolean isStart()
	{
	    boolean result = false;
        int count = (getBlock() != null)?getBlock().length: 0;
        int flag = 0;
        if(count > 0)
        for(int j = 0; j < count ;j ++)
        {
            flag = flag + ((block[j].state ==  LOAD_START)? 1:0);             
        }
        // A download with no blocks counts as started, since zero matches equal zero blocks; isOk
        // and isEnd behave the same way.
        if(flag == count)
            result = true;
        return result;
	}
	
	 public  boolean isOk()
    {
        boolean result = false;
        int count = (getBlock() != null)?getBlock().length: 0;
        int flag = 0;
        if(count > 0)
        for(int j = 0; j < count ;j ++)
        {
            flag = flag + ((block[j].state == LOAD_OK)? 1:0);             
        }
        if(flag == count)
            result = true;
        return result;
    }
	//Maybe success and fail all for end state
	  public  boolean isEnd()
	    {
	        boolean result = false;
	        int count = (getBlock() != null)?getBlock().length: 0;
	        int flag = 0;
	        if(count > 0)
	        for(int j = 0; j < count ;j ++)
	        {
	            // Counts LOAD_OK and LOAD_FAIL blocks, the two defined states above LOAD_START.
	            // One failed block therefore does not end the download while others are still
	            // loading or not started.
	            flag = flag + ((block[j].state >  LOAD_START)? 1:0);             
	        }
	        if(flag == count)
	            result = true;
	        return result;
	    }
	
	  // true when more blocks have failed than are still loading
	  public  boolean isFailOver()
	    {
	        boolean result = false;
	        int count = (getBlock() != null)?getBlock().length: 0;
	        int flag1 = 0;
	        int flag2 = 0;
	        if(count > 0)
	        for(int j = 0; j < count ;j ++)
	        {
	            flag1 = flag1 + ((block[j].state ==  LOAD_START)? 1:0);             
	        }
	        if(count > 0)
	        for(int j = 0; j < count ;j ++)
	        {
	            flag2 = flag2 + ((block[j].state ==  LOAD_FAIL)? 1:0);             
	        }
	        // Example with three blocks: one failed, one loading and one done gives 1 > 1, which
	        // is false; two failed and one loading gives true. Blocks in LOAD_NONE or LOAD_OK
	        // count in neither tally.
	        if(flag2 > flag1)
	            result = true;
	        return result;
	    }
		
	public  void notifyInfoStateChange(int state)
	{
		// Posts only on an actual change, so repeated reports of the same state send one message.
		if(this.state != state)
		{	
			this.state = state;
			if(callback != null) callback.sendMessage(state);
		}	
	}
	public  void notifyInfoProcessChange(int state)
	{
	     // Progress always posts, carrying the value as the message object under LOAD_PROCESSING;
	     // the handler drops any earlier progress message still in the queue.
	     if(callback != null) callback.sendMessage(DownloadUIHandler.LOAD_PROCESSING,state);
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSaveFile() {
		return saveFile;
	}
	public void setSaveFile(String saveFile) {
		this.saveFile = saveFile;
	}
	public void setBlock(DownloadBlock[] block) {
	    this.block = block;
    }
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setState(int state) {
		this.state = state;
    }
}
