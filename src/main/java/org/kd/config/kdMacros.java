/*
 * Gathers fixed config values, logging gated by the two debug flags, memory and storage queries,
 * size formatting, file and random helpers, and starting and stopping the director with a
 * KDSurfaceView. Every member is static, so callers use the class without an instance.
 * KD_DIRECTOR_INIT creates the view, hands it to the director and shows it. KD_DIRECTOR_END
 * removes that view and then ends the director. USER_PATH and SAVE_PATH are the only non-final
 * fields and start as null.
 */
package org.kd.config;

import android.app.Activity;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.kd.base.KDDirector;
import org.kd.base.KDSurfaceView;

public class kdMacros {
/****************************************************************************************************/
// Config
/****************************************************************************************************/
	public final static boolean DEBUG = false;
	public final static boolean DEBUG1 = false;
	public final static int DEVICE_TYPE_PHONE = 0;
	public final static int DEVICE_TYPE_TAB = 1;
	public final static int DISP_HEIGHT = 480;
	public final static int DISP_WIDTH = 800;
	public final static float FLT_EPSILON = 1e-06f;
	public final static int FULL_MODE = 1;
	public final static int IMG_ENCODE = 100;
	public final static boolean IMG_ENCODEABLE = true;
	public final static int IMG_ENCODE_COUNT = 100;
	public final static int INT_MIN = -2147483648;
	public final static float KD_DIRECTOR_FPS_INTERVAL = 0.1f;
	public final static String LOG_TAG = "SteinsGate";
	public final static int MASK_HEIGHT = 450;
	public final static int MASK_RANGE = 128;
	public final static int MASK_WIDTH = 800;
	public final static int MAX_MASK = 255;
	public final static float M_PI_2 = 1.5707964f;
	public final static int NORMAL_MODE = 0;
	public final static String PACKAGE_PATH = "com.zalrinia.steinsgate:";
	public final static float PHONE_RATE = 1.0f;
	public final static boolean SCR_ENCODEABLE = true;
	public final static int SUPPOSED_WIN_HEIGHT = 320;
	public final static int SUPPOSED_WIN_WIDTH = 480;
	public final static String kdVersion = "kd v0.0.2";
	public static String USER_PATH = null;
	public static String SAVE_PATH = null;

/****************************************************************************************************/
// Debug Macros
/****************************************************************************************************/
	public final static void KDLOG(String logName, String logStr) {
		// DEBUG is a final false constant, so as written this never logs; only changing the
		// constant turns it on.
		if (DEBUG)
			Log.v(logName, logStr);
	};
	
	/**
	 * Gated by DEBUG1, not DEBUG, so info and error logging switch separately from KDLOG.
	 */
	public final static void KDLOGINFO(String logName, String logStr) {	// Information log
		if (DEBUG1)
			Log.i(logName, logStr);
	};
	
	public final static void KDLOGERROR(String logName, String logStr) {	// Error or warning log
		if (DEBUG1)
			Log.e(logName, logStr);	
	};
	
	/**
	 * The gc request runs whenever used VM heap exceeds 45 * 100000 = 4,500,000 bytes, whatever
	 * the debug flags are; only the log line after it depends on DEBUG1.
	 */
	public final static void DISP_USED_MEMORY(String logName) {
		if (kdMacros.GET_USED_MEMORY() > 45 * 100000) {
			Runtime.getRuntime().gc();
			KDLOGINFO(logName, "------- used memory: " + kdMacros.STR_MEMORY_SIZE(kdMacros.GET_USED_MEMORY()));
		}
	};
	
	/**
	 * Unlike the one-argument overload, both the log and the gc request here happen only when
	 * DEBUG1 is true; type picks the largest unit, as in STR_MEMORY_SIZE(long, int).
	 */
	public final static void DISP_USED_MEMORY(String logName, int type) {
		if (kdMacros.DEBUG1) {
			KDLOGINFO(logName, "------- " + kdMacros.STR_MEMORY_SIZE(kdMacros.GET_USED_MEMORY(), type));
			if (kdMacros.GET_USED_MEMORY() > 45 * 100000)
				Runtime.getRuntime().gc();
		}
	};
	
/****************************************************************************************************/	
// JAVA VM Memory Utilities
/****************************************************************************************************/
	public final static long GET_MAX_MEMORY() {
		// The most heap the VM will try to use, its limit.
		return Runtime.getRuntime().maxMemory();
	};
	
	public final static long GET_TOTAL_MEMORY() {
		return Runtime.getRuntime().totalMemory();
	};
	
	public final static long GET_FREE_MEMORY() {
		return Runtime.getRuntime().freeMemory();
	};
	
	/**
	 * Measures against the heap the VM has currently reserved (totalMemory), not against the
	 * maxMemory limit.
	 */
	public final static long GET_USED_MEMORY() {
		return GET_TOTAL_MEMORY() - GET_FREE_MEMORY();
	};
	
/****************************************************************************************************/
// Native Heap Memory Utilities
/****************************************************************************************************/	
	public final static long GET_TOTAL_HEAP() {
		// Native heap figures come from android.os.Debug, in bytes, and are separate from the VM
		// heap figures above.
		return Debug.getNativeHeapSize();
	};
	
	public final static long GET_FREE_HEAP() {
		return Debug.getNativeHeapFreeSize();
	};
	
	public final static long GET_USED_HEAP() {
		return Debug.getNativeHeapAllocatedSize();
	};
	
/****************************************************************************************************/
// Device Internal Memory Utilities
/****************************************************************************************************/
	public final static long GET_INTERNAL_MEMORY_TOTAL_SIZE() {
		// Size in bytes is the block count times the block size; both are long, so the product is
		// not limited to int range.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	};
	
	public final static long GET_INTERNAL_MEMORY_AVAILABLE_SIZE() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	};

/****************************************************************************************************/
// Device External Memory Utilities
/****************************************************************************************************/
	public final static boolean CHECK_EXTERNAL_MEMORY() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	};
	
	/**
	 * Returns -1 when external storage is not in the MEDIA_MOUNTED state.
	 */
	public final static long GET_EXTERNAL_MEMORY_TOTAL_SIZE() {
		if (CHECK_EXTERNAL_MEMORY()) {
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize; 
		} else {
			return -1;
		}
	};
	
	public final static long GET_EXTERNAL_MEMORY_AVAILABLE_SIZE() {	
		if (CHECK_EXTERNAL_MEMORY()) {
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			// When storage is not mounted, the result is the free space of the data directory
			// instead, whereas the total-size method returns -1.
			return Environment.getDataDirectory().getFreeSpace(); 
		}
	};

/****************************************************************************************************/
//Formatting Memory Size 
/****************************************************************************************************/
	public final static String STR_MEMORY_SIZE(long size) {
		// Format memory size as KB/MB
		String suffix = null;
		// Integer division truncates at each step. For example, 5,000,000 becomes 4882 KB and then
		// 4 MB, giving "4MB". Values under 1024 keep no suffix.
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
			}
		}
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));		
		// Insert ","
		int commaOffset = resultBuffer.length() - 3;
		// Commas are inserted from the right every three digits. For example, "1234567" gets a
		// comma at offset 4 ("1234,567") and then at offset 1 ("1,234,567").
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		if (suffix != null) resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	
	/**
	 * A type of 0 stops at KB, 1 at MB, and 2 or more allows GB. For example, 3,000,000,000 with
	 * type 1 gives 2929687 KB, then 2861 MB, shown as "2,861MB".
	 */
	public final static String STR_MEMORY_SIZE(long size, int type /* 0=KB, 1=MB, 2=GB */) {
		// Format memory size as KB/MB/GB
		String suffix = null;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			if (type > 0 && size >= 1024) {
				suffix = "MB";
				size /= 1024;
				if (type > 1 && size >= 1024) {
					suffix = "GB";
					size /= 1024;
				}
			}
		}
		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));		
		// Insert ","
		int commaOffset = resultBuffer.length() - 3;
		while (commaOffset > 0) {
			resultBuffer.insert(commaOffset, ',');
			commaOffset -= 3;
		}
		if (suffix != null) resultBuffer.append(suffix);
		return resultBuffer.toString();
	}
	
/****************************************************************************************************/
// Create / Delete Directory
/****************************************************************************************************/
	public final static void CREATE_DIRECTORY(String	strPath) {
		// mkdirs also creates any missing parent directories; its boolean result is not checked.
		File temp = new File(strPath);
		if (!temp.exists()) 
			temp.mkdirs();
	};
	
	public final static void DELETE_DIRECTORY(String strPath) {
		File temp = new File(strPath);
		if (temp.exists() && temp.isDirectory()) { 
			// Only direct entries are deleted. File.delete does not remove a non-empty
			// subdirectory, and the final delete of the directory itself then fails as well.
			File[] files = temp.listFiles();
			int nCount = files.length; 
			for (int i = 0; i < nCount; i++) { 
				files[i].delete(); 
			} 
			temp.delete();
		}
	};

/****************************************************************************************************/
// Randoms
/****************************************************************************************************/	
	
	public final static float KDRANDOM_MINUS1_1() {
		// Scales Math.random's [0, 1) range to [-1, 1).
		return (float)Math.random() * 2.0f - 1.0f;
	};
	
		
	public final static float KDRANDOM_0_1() {
		return (float)Math.random();
	};
	
	
	public final static int KDRANDOM_0_MAX(int max) {
		// Whole seconds since the epoch, truncated to int, are multiplied by a float in [0, 1),
		// cast to int and reduced modulo max. For example, 1,000,000,000 * 0.25 = 250,000,000, and
		// % 7 gives 5. A max of 0 throws ArithmeticException.
		return (int)((int)(System.currentTimeMillis() / 1000 ) * KDRANDOM_0_1()) % max;
	};


/****************************************************************************************************/
// Misc
/****************************************************************************************************/	
	public final static float KD_DEGREES_TO_RADIANS(float angle) {
		// Divides by 180 before multiplying by PI; for example, 90 gives PI / 2.
		return angle / 180 * (float)Math.PI;
	};
	
	
	public final static float KD_RADIANS_TO_DEGREES(float angle) {
		return angle / (float)Math.PI * 180;
	};


	
/****************************************************************************************************/
// Misc - Loading Resource
/****************************************************************************************************/	
	public static String KD_READ_RES_STRING(Activity pActivity, final int nResID) {
		return pActivity.getResources().getString(nResID);
	};


/****************************************************************************************************/
// Misc - Init / End KD View
/****************************************************************************************************/	
	public final static void KD_DIRECTOR_INIT(Activity app) {
		// Turns on the FPS display and sets a 1/60 s frame interval. The view gets both z-order
		// flags false, so its surface stays behind the window. It is attached to the director
		// before it becomes the activity's content view.
		KDDirector director = KDDirector.sharedDirector();
		director.setDisplayFPS(true);
		director.setAnimationInterval(1.0 / 60);
		KDSurfaceView sv = new KDSurfaceView(app);
		sv.setZOrderMediaOverlay(false);
		sv.setZOrderOnTop(false);
		director.attachInView(sv);
		app.setContentView(sv);
	}
	
	public final static void KD_DIRECTOR_END() {
		KDDirector director = KDDirector.sharedDirector();
		// Removing the view from its parent detaches it. KDSurfaceView.onDetachedFromWindow then
		// calls requestExitAndWait, which blocks until the render thread has finished, all before
		// director.end() runs.
		KDSurfaceView view = KDDirector.kdView_;
		if (view != null) {
		    ViewGroup vg = (ViewGroup) (view.getParent());
		    vg.removeView(view); 
		}
		director.end();
	}	
	
	public final static void MEMSET(int[] array, int value) {
		// Fills the whole array; the explicit range 0 to length covers every element.
		Arrays.fill(array, 0, array.length, value);
	}
	
	public final static void MEMSET(byte[] array, byte value) {
		Arrays.fill(array, 0, array.length, value);
	}
}
