/*
 * Plain record of one download block, as DownloadsDB stores and rebuilds it. Its fields start at
 * zero, null or false.
 */
package com.peltavel.downloader.impl;

/**
 * One block of a download: bytes startpoint to endpoint (inclusive) of the file, saved into its
 * own file saveFile. state is 0 none, 1 loading, 2 done, 3 failed; fileSize counts the bytes on
 * disk.
 */
public class DownloadBlock {
	public int     uri        = 0;    // id of the DownloadInfo this block belongs to
	public int     index      = 0;
	public String  saveFile   = null;
	public long    startpoint = 0;
	public long    endpoint   = 0;
	public long    blockSize  = 0;
	public long    fileSize   = 0;
	public int     state      = 0;
	/**
	 * checked is not a DownloadsDB column, so a block read back from the database has false here.
	 */
	public boolean checked    = false;
}
