/*
 * Static file utilities for the downloader. All methods except the two path builders resolve the
 * given name inside the directory passed as filePath, so callers pass bare block or output file
 * names. They size, check, delete, append and rename files, with catfile adding one block to the
 * end of the output file.
 */
package com.peltavel.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Helpers {

	/*
	 * Builds the path under the save directory for a download file.
	 */
	public static String generateSaveFileName(Context c, String filename) {
		
		String savePath = getSaveFilePath(c);
		return savePath+File.separator+filename;
	}

	public static String getSaveFilePath(Context c) {
		File root = Environment.getExternalStorageDirectory();
		// Joined by plain concatenation with Constants.EXP_PATH, so any separators must come from
		// that constant.
		return root.toString() + Constants.EXP_PATH
				+ c.getPackageName();
	}

	/**
	 * True only when the file exists with exactly the expected length; a file of another length is
	 * deleted when deleteFileOnMismatch is set, and a missing file returns false.
	 */
	public static boolean doesFileExist(String filename, long expectedFileSize,
			boolean deleteFileOnMismatch, String filePath) {
		File fileForNewFile = new File(filePath, filename);
		if (fileForNewFile != null && fileForNewFile.exists()) {
			if (fileForNewFile.length() == expectedFileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				// the file is not the expected size, so delete it
				fileForNewFile.delete();
			}
		}
		return false;
	}

	public static void deleteFile(String filename, String filePath){
		File fileForNewFile = new File(filePath, filename);
		if(fileForNewFile != null && fileForNewFile.exists()){
			fileForNewFile.delete();
		}
	}
	
	/**
	 * A missing file reports 0, which checkDownloadFileBlock treats as an empty block.
	 */
	public static long getFileSize(String filename, String filePath){
		long size = 0;
		File fileForNewFile = new File(filePath, filename);
		if (fileForNewFile != null && fileForNewFile.exists()) {
			size = fileForNewFile.length();
		}
		return size;
	}
	
	/**
	 * A block that cannot be opened, read or appended throws, so the caller reports the merge as
	 * failed.
	 */
	public static void catfile(String srFile, String dtFile, String filePath) throws IOException{
		InputStream in = null;
		OutputStream out = null;
		try{
			File fLoad = new File(new File(filePath), srFile);
			
			File fResult = new File(new File(filePath), dtFile);
			// The output is created if absent and opened in append mode, so each call adds the
			// whole block after earlier ones; callers delete the output before starting a new
			// merge.
			if(!fResult.exists()){
				fResult.createNewFile();
			}
			
		    in = new FileInputStream(fLoad);
		    out = new FileOutputStream(fResult ,true);
		    // 256 KB buffer; read returns -1 at end of file, which ends the loop.
		    byte[] buf = new byte[1024*256];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		        out.write(buf, 0, len);
		    }
		}finally{
			if(in != null){
				in.close();
			}
			if(out != null){
				out.close();
			}
		}
	}
	
	public static void renamefile(String srFile, String dtFile, String filePath){
		File fLoad = new File(new File(filePath), srFile);
		
		File fDest = new File(new File(filePath), dtFile);
		
		// An existing destination is deleted first, so the block file takes its place.
		if(fDest.exists()){
			fDest.delete();
		}
		fLoad.renameTo(fDest.getAbsoluteFile());
	}
}
