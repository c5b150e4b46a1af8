/*
 * Downloads per-chapter .pkg resource packages into the user path, unpacks them, and reports
 * progress to the engine's display while advancing the engine's numeric download phase. Requests
 * are posted to the inner Handler: message 2 runs a DownloadManager job for a caller-given id and
 * UI handler, message 0 downloads the head of the resource downloader's request list, and message
 * 1 extracts that chapter's package. start() lazily builds the DownloadManager from three
 * chapter-indexed lists. ExtractFile reports either to the display or to a supplied Handler, and
 * m_bRunning is a stop flag shared with the background tasks.
 */
package com.cynerex.steinsgate.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.modify.GameUtils;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.gameclass.GameEngine;
import com.cynerex.steinsgate.gameclass.GlobalMacro;
import com.peltavel.downloader.DownloadManager;
import com.peltavel.downloader.impl.DownloadUIHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

public class NetWorkManager
{
	public GameEngine 		m_pEngine;
	public DownloadFile 	m_pDownLoad;
	public ExtractFile  m_pExtract;
	public ExtractFile  m_pExtractShop;
	public DownloadManager m_pDwonloadManager;
	public DownloadUIHandler m_pUIHandle;
	/**
	 * Written by downLoad before message 2 is posted and read when that message is handled.
	 */
	public int m_reqDownloadid=0;
	/**
	 * The download itself starts on the handler's thread, not here. Two calls before the first
	 * message is handled overwrite the id and UI handler, so both messages start the later id.
	 */
	public void downLoad(int id,DownloadUIHandler downloadUIHandler){
		//下载
		this.m_pUIHandle=downloadUIHandler;
		this.m_reqDownloadid=id;
		handler.sendEmptyMessage(2);
	}
	/**
	 * Byte count written by DownloadFile, compared with the expected package size in
	 * onPostExecute.
	 */
	public long 			m_lDataPos=0;
	/**
	 * Cleared by the cancel methods; DownloadFile's read loop exits as soon as it is false.
	 */
	public boolean 			m_bRunning = false;
	public PkgDownloadProcess m_pDprocess;
	public int				m_nFileCount = 0;
	FileInfo				m_pFileInfo  = new FileInfo();
		
	public NetWorkManager(GameEngine pEngine)
	{
		m_pEngine = pEngine;
	}
	/**
	 * Builds the manager only once; stop() nulls it so the next request rebuilds it. The URL, name
	 * and size lists share the chapter index, so manager id i means chapter i.
	 */
	public void start(){


	    if(m_pDwonloadManager==null){
	    	m_pDwonloadManager = new DownloadManager(m_pEngine.m_pGameMain, kdMacros.USER_PATH);
	    	m_pDwonloadManager.initDownloadDB(fileUrlList(),fileNameList(), fileSizeList());
			m_pDprocess = new PkgDownloadProcess(m_pEngine.m_pGameMain);
			
	    }
		
	}
	/**
	 * Created without a Looper, so messages run on the thread that constructed this
	 * NetWorkManager.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==2){
				if(m_pDwonloadManager==null){
					  start();
				}
				m_pDwonloadManager.startDwonload(m_reqDownloadid, m_pUIHandle);

			}else{

				// Messages 0 and 1 carry the posting manager; one with a null obj is ignored.
				NetWorkManager manager=(NetWorkManager)msg.obj;
				if(manager!=null){
					if(msg.what==0){
						if(m_pDwonloadManager==null){
							   start();
						}
						// Only the head of m_reqDownloadList is downloaded, so the list must be
						// non-empty; it is popped after a successful extraction, making the next
						// chapter the head.
						m_pDwonloadManager.startDwonload(m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0), m_pDprocess);
					}else if(msg.what==1){
						manager.m_pExtract = new ExtractFile();
						// Arguments are directory, package file name and the chapter number as
						// text, which doInBackground returns to onPostExecute.
						manager.m_pExtract.execute(kdMacros.USER_PATH,GlobalMacro.gChapterPkgFilename[m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)]+".pkg", m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)+"");
					}
				}


			}
		}
		

		
	};


	
	/**
	 * Drops queued messages, so a request posted but not yet handled never runs; running
	 * AsyncTasks are not touched here.
	 */
	public void stop(){
		handler.removeCallbacksAndMessages(null);
		if(m_pDwonloadManager!=null){
			m_pDwonloadManager.stop();
			m_pDwonloadManager=null;
		}


	}
	public void cancelExtractShop()
	{
		m_bRunning = false;
		// cancel(false) does not interrupt the task; its loop stops at the isCancelled check
		// before the next entry, and onPostExecute does not run for a cancelled task.
		if ( m_pExtractShop!=null && !(m_pExtractShop.getStatus()==AsyncTask.Status.FINISHED))
		{
			m_pExtractShop.cancel(false);
			m_pExtractShop.handler.removeCallbacksAndMessages(null);
			m_pExtractShop.handler=null;
			m_pExtractShop =null;
		}
	}
	public void cancelResManager()
	{
		m_bRunning = false;
		if ( m_pDownLoad!=null )
		{
			// cancel(false) alone would not stop the read loop; clearing m_bRunning above is what
			// ends it.
			m_pDownLoad.cancel( false );
			m_pDownLoad = null;
		}
		if ( m_pExtract!=null )
		{
			m_pExtract.cancel( false );
			m_pExtract = null;
		}
	}
	
	/**
	 * True only if the resource-type directory already exists and holds at least
	 * gResourceCount[no] entries. A missing directory is created and reported as false.
	 */
	public boolean checkResourcePak(int no)
	{
		File temp = new File(kdMacros.USER_PATH + GlobalMacro.gResourceType[no]+"/");
		if(temp!=null)
		{
			if(!temp.exists())
			{
				temp.mkdirs();
			}else
			{
				if ( temp.list().length>=GlobalMacro.gResourceCount[no] )
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Resets the idle timestamp, sets progress type 0 and phase 2001, then posts message 0 so the
	 * download starts on the handler's thread.
	 */
	public void startDownload()
	{
		m_pEngine.m_resourcedownloader.m_nIdleTime = System.currentTimeMillis();
		m_pEngine.m_pDisplay.setProgressType( 0 );
		m_pEngine.m_nDownloadPhase = 2001;
		Message msg=new Message();
		msg.what=0;
		msg.obj=this;
		handler.sendMessage(msg);
	}
	
	/**
	 * Phase 2005 acts as a latch, so repeated failures send the display message only once.
	 */
	public void errorDownload(boolean bShowDlg)
	{
		cancelResManager();
		if ( m_pEngine.m_nDownloadPhase==2005 )
		{
			Log.d( NetWorkManager.class.getSimpleName(), "errorDownload" );
		}else
		{	
			// A failure before LOAD_START leaves progress type 0 from startDownload and sends 6;
			// after LOAD_START has set type 1 it sends 3.
			if (m_pEngine.m_pDisplay.getProgressType()!=0) {
				m_pEngine.m_pDisplay.sendMessage(3, 0L);
			}else{
				m_pEngine.m_pDisplay.sendMessage(6, 0L);
			}
			m_pEngine.m_nDownloadPhase = 2005;
		}
	}

	/**
	 * titleStr is indexed at chapter + 1, so chapter 0 shows titleStr[1].
	 */
	public void startExtract() 
	{
		m_pEngine.m_pDisplay.setProgressType( 2 );
		m_pEngine.m_pDisplay.setProgressComment("正在解压 "+GameEngine.titleStr[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)+1 ]);
		m_pEngine.m_nDownloadPhase = 2003;
		Message msg=new Message();
		msg.what=1;
		msg.obj=this;
		handler.sendMessage(msg);
	}


	/**
	 * Runs immediately rather than through the handler, and never changes the download phase.
	 * Progress reaches the given Handler as what 4 with a percentage, then what 2 on success or 0
	 * on failure.
	 */
	public void startExtract(int id,Handler handler)
	{
		m_pExtractShop = new ExtractFile(handler);
		m_pExtractShop.execute(kdMacros.USER_PATH,GlobalMacro.gChapterPkgFilename[id]+".pkg", id+"");
	}
	
	/**
	 * Phase 2006 latches the failure; ExtractFile.onPostExecute checks it to skip the success
	 * bookkeeping.
	 */
	public void errorExtract( boolean bShowDlg )
	{
		cancelResManager();
		if ( m_pEngine.m_nDownloadPhase==2006 )
		{}else
		{
			if ( bShowDlg )
			{
				m_pEngine.m_pDisplay.sendMessage(4, 0L);
			}
			m_pEngine.m_nDownloadPhase = 2006;
		}
	}

	/**
	 * Builds one URL per chapter with the number zero-padded to two digits, so chapter 3 becomes
	 * chapter03.
	 */
	public ArrayList<String> fileUrlList(){
		int chaptercount=GlobalMacro.gChapterPkgFilename.length;
		ArrayList<String> array=new ArrayList<String>();
		for ( int i=0;i<chaptercount;i++ ) {
			String orther_url = String.format("http://res.game.example/download.php?type=android&file=chapter%02d",i);
			GameUtils.Log("url:"+orther_url);
			array.add(orther_url);
		}
		return array;
	};
	public ArrayList<String> fileNameList(){
		int chaptercount=GlobalMacro.gChapterPkgFilename.length;
		ArrayList<String> array=new ArrayList<String>();
		for ( int i=0;i<chaptercount;i++ ) {
			array.add(GlobalMacro.gChapterPkgFilename[i]+".pkg");
		}
		return array;
	};
	/**
	 * Same size table DownloadFile uses to verify a finished download.
	 */
	public ArrayList<Integer> fileSizeList(){
		int chaptercount=GlobalMacro.gChapterPkgFilename.length;
		ArrayList<Integer> array=new ArrayList<Integer>();
		for ( int i=0;i<chaptercount;i++ ) {
			array.add(GlobalMacro.gChapterPkgSize[i]);
		}
		return array;
	};
	class FileInfo
	{
		public String strFileName = "";
		public long   nFileOffset = 0;
		public long   nFileSize   = 0;
	}
	/**
	 * Receives DownloadManager events for message 0 and maps them onto the engine's display and
	 * phase.
	 */
	class PkgDownloadProcess extends DownloadUIHandler {


		public PkgDownloadProcess(Activity mContext){
			super(mContext);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_START:
				m_pEngine.m_pDisplay.setProgressType(1);
				m_pEngine.m_pDisplay.setProgressComment("正在下载 "+GameEngine.titleStr[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)+1 ]);
				break;
			case LOAD_OK:
				m_pEngine.m_pDisplay.setProgress(100);
				m_pEngine.m_pDisplay.setProgressComment("正在验证 "+GameEngine.titleStr[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)+1 ]);
				break;
			case LOAD_FAIL:
				errorDownload(true);
				break;
			case FILE_OK:
				// A failure that already latched phase 2005 is not overwritten by a late FILE_OK.
				if(m_pEngine.m_nDownloadPhase!=2005){

					m_pEngine.m_nDownloadPhase=2002;
				}
				break;
			case LOAD_PROCESSING:
				//设置进度
				int p= Integer.parseInt(msg.obj.toString());
				m_pEngine.m_pDisplay.setProgress(p);
				break;
				
			}
		}
	}
	/**
	 * Streams url[1] into USER_PATH + url[1] + ".pkg"; url[0] is the base address.
	 */
	public class DownloadFile extends AsyncTask<String, String, String> 
	{
		String orderid="";
		String productid="";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		public void onProgressUpdate(String... args)
		{
			if ( !GameEngine.m_bGameDestory )
			{
				// "error1", "error" and "download" are control tokens; any other value is a
				// percentage.
				if(args[0].equals("error1") )
				{
					errorDownload(false);
				}else if(args[0].equals("error") )
				{
					errorDownload(true);
				}else if(args[0].equals("download") )
				{
					m_pEngine.m_pDisplay.setProgressType(1);
					m_pEngine.m_pDisplay.setProgressComment("正在下载 "+GameEngine.titleStr[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)+1 ]);
				}else
				{
					m_pEngine.m_pDisplay.setProgress(Integer.parseInt(args[0]));
				}
			}
		}
		@Override
		protected void onPostExecute(String unused)
		{
			// Success requires the exact expected byte count for the head chapter; a loop stopped
			// early by m_bRunning leaves a shorter count and reports an error.
			if ( m_pEngine.m_nDownloadPhase!=2005 )
			{
				if ( m_lDataPos!=GlobalMacro.gChapterPkgSize[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0) ] )
				{
					errorDownload(true);
				}else
				{
					m_pEngine.m_nDownloadPhase = 2002;
					m_pEngine.m_resourcedownloader.setDownLoadCount(orderid,productid);
				}
			}	
		}
		@Override
		protected String doInBackground(String... url)
		{
			BufferedInputStream input = null;
			DataOutputStream  output = null;
			try 
			{   
				m_pEngine.m_resourcedownloader.m_nIdleTime = System.currentTimeMillis();
				// The query is appended directly to url[0], so url[0] must already end with its
				// separator.
				URL fileURL = new URL(url[0]+"orderid="+orderid+"&file="+url[1]);
				GameUtils.Log("fileURL:"+fileURL.getPath());
				URLConnection connection = fileURL.openConnection();

				connection.setDoInput( true );
				connection.setUseCaches( true );
				long lenghtOfFile = connection.getContentLength();
				input = new BufferedInputStream(connection.getInputStream());
				File outfile = new File(kdMacros.USER_PATH+url[1]+".pkg");
				output = new DataOutputStream (new BufferedOutputStream(new FileOutputStream(outfile)));
				byte     data[]= new byte[50*1024];
				int      count = 0;
				m_bRunning  = true;
				m_lDataPos  = 0;
				m_pEngine.m_resourcedownloader.m_nIdleTime = System.currentTimeMillis();
				publishProgress("download" );
				while (m_bRunning && !GameEngine.m_bGameDestory)
				{
					// While paused, the loop polls every 50 ms without reading.
					if ( GameEngine.m_bGamePause )
					{
						Thread.sleep(50);
						continue;
					}
					// While m_bInterruptMes is set, the loop repeats without reading or sleeping.
					if (m_pEngine.m_bInterruptMes)continue;
					count = input.read(data);
					if (count == -1) break;
					m_lDataPos += count;
					// Computed in long, e.g. 512000 of 2048000 bytes gives 25.
					publishProgress( "" + ( m_lDataPos*100l)/lenghtOfFile );
					output.write(data, 0, count);

					m_pEngine.m_resourcedownloader.m_nIdleTime = System.currentTimeMillis();
					Thread.sleep(5);
				}


				MKStoreManager.sharedManager().initProductDatas();

				output.close();
				input.close();
				m_bRunning = false;
			} 
			catch (Exception e) 
			{
				kdMacros.KDLOG("SteinsGate", "Network Error!!!!");
				try
				{
					if (output!=null) output.close();
				} catch (IOException ex) {}
				try
				{
					if (input!=null) input.close();
				} catch (IOException ex) {}
				// Any exception, including a failed connection, ends in errorDownload(true) on the
				// UI thread.
				publishProgress("error" );
			}
			return null;
		}
	}
	/**
	 * Unpacks the zip at url[0] + url[1] into USER_PATH. With no handler it drives the display and
	 * request list; with one, it only messages that handler.
	 */
	public class ExtractFile  extends AsyncTask<String, String, String>
	{
		public Handler handler;
		public ExtractFile(Handler handler){
			this.handler=handler;
		}
		public ExtractFile(){
		}
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... url)
		{
			GameUtils.Log("解压开始");
			try 
			{
				m_bRunning  = true;
				if(handler==null){
					// Display mode shows 0 percent and pauses briefly before opening the archive.
					publishProgress("0");
					SystemClock.sleep(100);
				}
				ZipResourceFile zrf = new ZipResourceFile(url[0]+url[1]);
				ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
				File dir = new File(kdMacros.USER_PATH);
				int totalcount = entries.length;

				int  count  = 0;
				byte buffer[]  = new byte[64*1024];
				for (ZipResourceFile.ZipEntryRO entry : entries) 
				{
					if (isCancelled())
					{
						break;
					}
					String assetName = entry.mFileName;
					// Entries without a dot, such as directory entries, are not written but still
					// count toward progress.
					if(assetName.contains("."))
					{
						File  outfile;
						File  folder = null;
						// Splits at the first slash: "img/bg/a.png" gives folder USER_PATH/img and
						// child "/bg/a.png". Only that first-level folder is created.
						if (assetName.indexOf("/") != -1)
			             {
			                folder = new File(dir + "/" + assetName.substring(0, assetName.indexOf("/")));
			                outfile = new File(dir + "/" + assetName.substring(0, assetName.indexOf("/")), assetName.substring(assetName.indexOf("/")));
			             } else
			             {
			                outfile = new File(dir, assetName);
			             }
						// Every entry is checked before any folder or file is created for it.
						if (!isInsideDir(dir, outfile))
						{
							throw new IOException("Invalid entry: " + assetName);
						}
						if (folder != null && !folder.exists())
						{
							folder.mkdirs();
						}
						InputStream  is =  zrf.getInputStream(entry.mFileName);
						FileOutputStream  fos = new FileOutputStream(outfile);
						try
						{
							int numread;
							while ((numread = is.read(buffer)) > 0) //Write the file
							{
								fos.write(buffer, 0, numread);
							}
						} finally
						{
							fos.close();
							is.close();
						}
					}
					
					count++;
					// Integer percentage, e.g. entry 3 of 8 gives 37. An empty archive never
					// enters the loop, so there is no division by zero.
					if(handler==null){
						publishProgress(""+ String.format("%d", (count*100/totalcount)));
					}else{
						Message msg=new Message();
						msg.what=4;
						msg.obj=(count*100/totalcount);
						handler.sendMessage(msg);
					}

				}
				if(handler!=null){
                    handler.sendEmptyMessage(2);
				}
				m_bRunning = false;
			} 
			catch (Exception e) 
			{
				if(handler!=null){
					handler.sendEmptyMessage(0);
				}else{
					publishProgress( "error" );
				}
				e.printStackTrace();
			}
			// The chapter number is returned even after a failure; display mode relies on phase
			// 2006 to tell the cases apart.
			return url[2];
		}
		/**
		 * The trailing separator keeps a sibling such as USER_PATHx/file from matching USER_PATH
		 * as a prefix.
		 */
		private boolean isInsideDir(File dir, File target) throws IOException
		{
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		}
		@Override
		public void onProgressUpdate(String... args)
		{
			if(args[0].equals("error") )
			{
				errorExtract(true);
			}else
			{
				m_pEngine.m_pDisplay.setProgress(Integer.parseInt(args[0]));
			}
		}
	
		@Override
		protected void onPostExecute(String chapterno)
		{
			// Runs only in display mode and only when no extraction failure was latched.
			if (handler==null && m_pEngine.m_nDownloadPhase!=2006)
			{
				File temp = new File(kdMacros.USER_PATH+GlobalMacro.gChapterPkgFilename[ m_pEngine.m_resourcedownloader.m_reqDownloadList.get(0)]+".pkg");
				if (temp.exists())
				{
					temp.delete();
				}
				String max_download_chapter_no = ((SteinsGateMain) KDDirector.theApp).mySharedPreferences.getString("MAX_DOWNLOADED_CHAPTER_NO", "");
				// Compared as integers, so "10" replaces "9". An unset value is always replaced.
				if(max_download_chapter_no.equals("")
						|| Integer.valueOf(max_download_chapter_no).intValue()< Integer.valueOf(chapterno).intValue() ){
					((SteinsGateMain) KDDirector.theApp).editor.putString("MAX_DOWNLOADED_CHAPTER_NO",chapterno);
					((SteinsGateMain) KDDirector.theApp).editor.commit();
				}
				m_pEngine.m_nProductID = -1;
				m_pEngine.saveGameOption();
				// Popping the head makes the next queued chapter the target of the next message 0
				// or 1.
				m_pEngine.m_resourcedownloader.m_reqDownloadList.remove(0);
				m_pEngine.m_nDownloadPhase = 2004;
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
