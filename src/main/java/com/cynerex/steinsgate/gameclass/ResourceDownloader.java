/*
 * Decides whether chapter resource packs must be downloaded before play, and posts purchase and
 * download records over HTTP. checkResource runs checkDownloadedResource once. That method
 * compares how many files packinfo.db expects per resource type with what is in the images,
 * movies, scripts and sounds folders, checks each chapter's voice pak, and builds
 * m_reqDownloadList. checkResource then compares free external storage with calRequestMemorySize
 * and starts NetWorkManager's download. Static helpers build device identifiers that
 * increaseDownLoadCount sends along with an order id.
 */
package com.cynerex.steinsgate.gameclass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalrinia.steinsgate.SteinsGateMain;
import com.zalrinia.steinsgate.modify.GameUtils;
import com.cynerex.steinsgate.appstoreclass.MKStoreManager;
import com.cynerex.steinsgate.purchase.Consts;
import com.cynerex.steinsgate.purchase.HTTPUtils;
import com.cynerex.steinsgate.purchase.PurchaseDatabase;
import com.cynerex.steinsgate.util.NetWorkManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

public class ResourceDownloader {
	public NetWorkManager m_pNetManager;
	public GameEngine m_pEngine;
	public boolean m_bCheckResource = false;
	public int m_nBuyin = -1;
	public long m_nIdleTime = 0;
	/**
	 * Stays null until checkDownloadedResource runs. Chapters are then added in ascending order,
	 * so entry 0 is the lowest chapter that needs downloading.
	 */
	public ArrayList<Integer> m_reqDownloadList  = null;
	public int m_reqMaxChapterNo = -1;
	public boolean m_bCheckedReqPack = false;
	/**
	 * Opened read-only on first use by checkDownloadedResource, and both query helpers depend on
	 * it being open.
	 */
	public SQLiteDatabase m_packinfodb;
	public static boolean m_bDownLoadSkip = false;
	public static boolean isJump = false;

    public ResourceDownloader(GameEngine engine){
		m_pEngine = engine;
		m_pNetManager = new NetWorkManager(m_pEngine);// 初始化网络模块资源下载模块 
	}
    	
	public void stop(){
		if(m_pNetManager!=null)
		{
			m_pNetManager.stop(); 
		}
	}	
	
	/**
	 * COUNT(*) always returns exactly one row, so the result is 0 when the chapter has no files of
	 * that type.
	 */
	private int getFileCountFromDB(int chapterno, int resource_type) {
		int nCount = 0;
        Cursor cursor = m_packinfodb.rawQuery("SELECT COUNT(*) FROM packinfo WHERE chapter_no=? AND type=?", new String[] {String.valueOf(chapterno), String.valueOf(resource_type)});
        if (cursor.getCount() == 0) { cursor.close(); }
        else {
        	cursor.moveToFirst();
        	nCount = cursor.getInt(0);
        	cursor.close();
        	SQLiteDatabase.releaseMemory();
        }
        return nCount;
    }
    
    /**
     * Returns true only when every file that packinfo lists for the chapter is found by name in
     * resource_filenames. A chapter with no packinfo rows returns false, so it gets queued for
     * download.
     */
    private boolean checkOneChapterResource(int chapterNo, ArrayList<String> resource_filenames) {
    	Cursor cursor = m_packinfodb.rawQuery("SELECT filename, type FROM packinfo WHERE chapter_no=?", new String[] {String.valueOf(chapterNo)});
        if (cursor.getCount() == 0) { cursor.close(); }
        else {
        	cursor.moveToFirst();
        	while (!cursor.isAfterLast()) {
        		String filename = cursor.getString(0);
        		int type = cursor.getInt(1);
        		// these resource types are stored locally as .sdt files
        		if (type == 0 || type == 1 || type == 3) {
        			// Everything from the first dot on is replaced, so bg01.png is looked up as
        			// bg01.sdt. A name with no dot makes substring throw.
        			filename = filename.substring(0, filename.indexOf("."));
        			filename = filename + ".sdt";
        		}
        		if (!resource_filenames.contains(filename)) {
        			cursor.close();
            		SQLiteDatabase.releaseMemory();
        			return false;
        		}
        		cursor.moveToNext();
        	}
        	cursor.close();
    		SQLiteDatabase.releaseMemory();
        	return true;
        }
        return false;
    }
    
    /**
     * A chapter_no of -1 means the stored MAX_DOWNLOADED_CHAPTER_NO preference is used instead. If
     * that preference is empty, the method returns with the list empty, which checkResource treats
     * as nothing to download. An explicit number above 10 is capped at 10, but a number read from
     * preferences is not capped.
     */
    public void checkDownloadedResource(int chapter_no) {
    	if(m_packinfodb == null) {
			m_packinfodb = SQLiteDatabase.openDatabase(String.valueOf(kdMacros.USER_PATH) + "constants/" + "packinfo.db", null, SQLiteDatabase.OPEN_READONLY);
		}
    	
		m_reqMaxChapterNo = chapter_no;
		m_reqDownloadList = new ArrayList<Integer>();
		if (m_reqMaxChapterNo == -1) {
			SharedPreferences sp = ((SteinsGateMain)KDDirector.theApp).mySharedPreferences;
			String max_download_chapter_no = sp.getString("MAX_DOWNLOADED_CHAPTER_NO", "");
			if (max_download_chapter_no.equals("")) return;
			else m_reqMaxChapterNo = Integer.valueOf(max_download_chapter_no);
		} else if (m_reqMaxChapterNo > 10) m_reqMaxChapterNo = 10;

		int nImage = 0;
		int nMovie = 0;
		int nScript = 0;
		int nSound = 0;
		ArrayList<Integer> noVoiceFileChapter = new ArrayList<Integer>();
		// The bound is inclusive, so a maximum of 3 covers chapters 0 through 3. Chapter 3's voice
		// pak is voice03.pak.
		for (int i = 0; i <= m_reqMaxChapterNo; ++i) {
			nImage += this.getFileCountFromDB(i, 0);
			nMovie += this.getFileCountFromDB(i, 1);
			nScript += this.getFileCountFromDB(i, 2);
			nSound += this.getFileCountFromDB(i, 3);
			
			File voicefile = new File(String.valueOf(kdMacros.USER_PATH) + String.format("voice%02d", i) + ".pak");
			if (!voicefile.exists()) noVoiceFileChapter.add(i);
		}
		
		File imagesDir = new File(String.valueOf(kdMacros.USER_PATH) + "images" + "/");
		if (!imagesDir.exists()) imagesDir.mkdirs();
		// length counts every entry in the folder, including subdirectories. The name list built
		// below keeps only plain files.
		File[] imagefiles = imagesDir.listFiles();
		
		File moviesDir = new File(String.valueOf(kdMacros.USER_PATH) + "movies" + "/");
		if (!moviesDir.exists()) moviesDir.mkdirs();
		File[] moviefiles = moviesDir.listFiles();
		
		File scriptsDir = new File(String.valueOf(kdMacros.USER_PATH) + "scripts" + "/");
		if (!scriptsDir.exists()) scriptsDir.mkdirs();
		File[] scriptfiles = scriptsDir.listFiles();
		
		File soundsDir = new File(String.valueOf(kdMacros.USER_PATH) + "sounds" + "/");
		if (!soundsDir.exists()) soundsDir.mkdirs();
		File[] soundfiles = soundsDir.listFiles();
						
		
		// When every total matches and every voice pak exists, the per-file comparison is skipped
		// and the list stays empty.
		if (imagefiles.length != nImage || moviefiles.length != nMovie || scriptfiles.length != nScript || soundfiles.length != nSound || noVoiceFileChapter.size() != 0) {
			ArrayList<String> resource_filenames = new ArrayList<String>();
			for (File f : imagefiles) {
				if (f.isFile()) resource_filenames.add(f.getName());
			}
			for (File f : moviefiles) {
				if (f.isFile()) resource_filenames.add(f.getName());
			}
			for (File f : scriptfiles) {
				if (f.isFile()) resource_filenames.add(f.getName());
			}
			for (File f : soundfiles) {
				if (f.isFile()) resource_filenames.add(f.getName());
			}
			
			for (int i = 0; i <= m_reqMaxChapterNo; ++i) {
				if (noVoiceFileChapter.contains(i) || !this.checkOneChapterResource(i, resource_filenames)) {
					m_reqDownloadList.add(i);
				}
			}
		}
	}
	
	/**
	 * Returns true only when no chapter is queued. It returns false while a download is needed,
	 * whether the download was started, storage was too small, or the lowest missing chapter is
	 * above 1.
	 */
	public boolean checkResource(){
		if(!m_bCheckedReqPack) {
			this.checkDownloadedResource(m_pEngine.m_nProductID);
			m_bCheckedReqPack = true;
		}
		
		if(m_reqDownloadList==null) return true;
		if(m_reqDownloadList.size()==0){
			return true;
		}
		int value = m_reqDownloadList.get(0);
		
		GameUtils.Log("checkResource value:"+value+"  isJump:"+isJump);
		// Only chapters 0 and 1 go on to the download steps; any higher first entry returns false
		// at once.
		if (value > 1) return false;
		
		// The storage check and the download start happen only while showProgress() returns false.
		if(!(m_pEngine.m_pDisplay.showProgress())){
			if(kdMacros.GET_EXTERNAL_MEMORY_AVAILABLE_SIZE() < calRequestMemorySize()) {
				// The display is given the required byte count computed by calRequestMemorySize.
				m_pEngine.m_pDisplay.sendMessage(2, calRequestMemorySize());
				return false;
			}
			if (KDDirector.theApp != null) { // 安卓系统下，需要程序context
				// Because of the return above, value is always 0 or 1 here, so this condition
				// always holds.
				if (value < 2) startDownLoad();
			}
			return false ;
		}
		return false;
	}
	
	/**
	 * Adds the gChapterPkgSize entry of each queued chapter, plus a fixed 52,428,800 bytes. For
	 * example, queued sizes adding up to 300,000,000 give 352,428,800.
	 */
	public long calRequestMemorySize() {
		long memsize = 0;
		for (int i = 0; i < m_reqDownloadList.size(); ++i) {
			memsize += GlobalMacro.gChapterPkgSize[m_reqDownloadList.get(i)];
		}
		return memsize + 50 * 1024 * 1024;  // 额外空闲50M
	}
	
	public boolean checkResourcePak(int no){
		return m_pNetManager.checkResourcePak(no);
	}

	public boolean checkVoicePak(int no){
		return m_pEngine.checkVoicePak(no);
	}

	/**
	 * Uses the same voice%02d.pak path as checkDownloadedResource. The null test never fails after
	 * new, so only exists() decides.
	 */
	public boolean checkPkg(int no){
		File pkgFile;
		pkgFile = new File(String.valueOf(kdMacros.USER_PATH)+String.format("voice%02d",no)+".pak");
		return (pkgFile!=null && pkgFile.exists());
	}
	
	
	
	public void startDownLoad(){
		m_pNetManager.startDownload();
	}

	public void startExtract(){
		// The timestamp is taken before extraction starts, so m_nIdleTime marks when it began.
		m_nIdleTime = System.currentTimeMillis();
		m_pNetManager.startExtract();
	}

	public boolean checkBillingRestore(){
		// Always returns false after setting the engine's download phase.
		m_pEngine.m_nDownloadPhase = 6780; 
		return false;
	}
	
	public boolean checkPurchase(String product_id){
		// Returns true for any product id.
		return true;
		
	}
	
	/**
	 * purchaseTime is read as milliseconds since the epoch and sent formatted by toGMTString. The
	 * purchase state is sent as its enum ordinal. Product data is re-initialised after the post.
	 */
	public void setPurchase(String orderId, String productId, Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload){
		Date currentTime = new Date();
		currentTime.setTime(purchaseTime);
		String urlAddress = "http://downloads.example/setpurchase.php";
		
		HTTPUtils.HTTPPost(urlAddress, 
				"orderid", orderId,
				"productid", productId,
				"purchasestate", String.valueOf(purchaseState.ordinal()),
				"purchasetime", currentTime.toGMTString()
				);
		
		MKStoreManager.sharedManager().initProductDatas();

	}
	
	/**
	 * Returns the telephony device id, or the fixed placeholder when the service is unavailable or
	 * its id is null or empty.
	 */
	public static String getDeviceId(Context context) {
		 TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		 String szImei = "NRIMEI";
		 if (telephonyMgr != null && telephonyMgr.getDeviceId() != null && !telephonyMgr.getDeviceId().equals("")) {
			 szImei = telephonyMgr.getDeviceId(); 
		 }
		 return szImei;
	}
	
	public static String getDeviceInfo(Context context) {
		// Builds twelve digits, one per Build field, each being the field's length modulo 10. A
		// BOARD value of length 13 contributes 3.
		String szDevIDShort = "" + 
								Build.BOARD.length() % 10 + 
								Build.BRAND.length() % 10 + 
								Build.CPU_ABI.length() % 10 + 
								Build.DEVICE.length() % 10 + 
								Build.DISPLAY.length() % 10 + 
								Build.HOST.length() % 10 + 
								Build.ID.length() % 10 + 
								Build.MANUFACTURER.length() % 10 + 
								Build.MODEL.length() % 10 + 
								Build.PRODUCT.length() % 10 + 
								Build.TYPE.length() % 10 + 
								Build.USER.length() % 10;
		return szDevIDShort;
	}
	
	/**
	 * Joins the device id with a two-digit prefix and the same twelve Build digits, then returns
	 * the uppercase hex MD5 of the result. If MD5 is unavailable, the unhashed joined string is
	 * returned.
	 */
	public static String getDeviceUniqueId(Context context) {
		
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
		 String szImei = "NRIMEI";
		 if (telephonyMgr != null && telephonyMgr.getDeviceId() != null && !telephonyMgr.getDeviceId().equals("")) {
			 szImei = telephonyMgr.getDeviceId(); 
		 }
		String szDevIDShort = "35" + 
								Build.BOARD.length() % 10 + 
								Build.BRAND.length() % 10 + 
								Build.CPU_ABI.length() % 10 + 
								Build.DEVICE.length() % 10 + 
								Build.DISPLAY.length() % 10 + 
								Build.HOST.length() % 10 + 
								Build.ID.length() % 10 + 
								Build.MANUFACTURER.length() % 10 + 
								Build.MODEL.length() % 10 + 
								Build.PRODUCT.length() % 10 + 
								Build.TYPE.length() % 10 + 
								Build.USER.length() % 10;
		
		String szLongID = szImei + szDevIDShort;
		Log.v("Plain", szLongID);
		MessageDigest digest = null;
		try {
					digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
					
					e.printStackTrace();
		}
		if(digest!=null) 
		{		
					digest.update(szLongID.getBytes(), 0, szLongID.length()); 
				    byte[] md5Data = digest.digest(); 
				  
				    String szUniqueID = new String(); 
				    for ( int i=0; i<md5Data.length; i++) 
				    { 
				    	// Masking gives 0 to 255, and values up to 0xF get a leading zero. A byte
				    	// of 0x0A becomes 0A, so the result is always 32 characters.
				    	int b = (0xFF & md5Data[i]); 
				       if( b<= 0xF) 
				    	   szUniqueID += "0"; 
				       szUniqueID += Integer.toHexString(b);     //hex string
				    } 
				       // hex string to uppercase 
				    szUniqueID   = szUniqueID.toUpperCase();
				    Log.v("Real Id", szUniqueID);
				    szLongID = szUniqueID;

		 }
		
				return szLongID;
	}
	
	public void increaseDownLoadCount(String orderId) {
	    // All three identifiers come from KDDirector.theApp, which must be a usable Context.
	    String deviceId = getDeviceId(KDDirector.theApp);
	    String deviceInfo = getDeviceInfo(KDDirector.theApp);
		String deviceBId = getDeviceUniqueId(KDDirector.theApp);
		
	    Date currentTime = new Date();
		String urlAddress = "http://downloads.example/setdownload.php";
		HTTPUtils.HTTPPost(urlAddress, 
				"orderid", orderId,
				"downloadtime", currentTime.toString(),
				"deviceId", deviceId,
				"deviceInfo", deviceInfo,
				"deviceBId", deviceBId
				);
	}
	
	
	public boolean isPurchase(String product_id){
		// A purchase database is opened for each call and closed before the result is returned.
		PurchaseDatabase mPurchaseDataBase = new PurchaseDatabase(KDDirector.theApp);
		boolean bPurchased = mPurchaseDataBase.isPurchasedProduct(product_id);
		mPurchaseDataBase.close();
	return bPurchased;	
	}
	
	public void showErrorMessage(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(KDDirector.theApp);
		// Non-cancelable, so the only way out is OK, which ends the whole process through
		// System.exit(0).
		dlg.setCancelable(false);  
		dlg.setTitle("Failed to connect to the file server");
	    dlg.setMessage("The Response from the file server is not valid. \nPerhaps your access is  unjust, or the network connection is in the problem.");
	    dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {	
            	System.exit(0);
            }
	    });
	    dlg.show();
	}
	
	 public void setDownLoadCount(String orderid, String productid){
			// Unlike increaseDownLoadCount, this posts only the order and product ids, with no
			// device data or time.
			String urlAddress = "http://downloads.example/setdownload.php";
			HTTPUtils.HTTPPost(urlAddress, 
					"orderid", orderid,
					"productid", productid
					);		 
   }		
}
