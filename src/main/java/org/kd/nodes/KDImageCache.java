/*
 * Keeps a single process-wide map from string keys to shared KDImage instances, counting each
 * hand-out as a retain. The path form of addImage loads a file on a miss, looking first in the
 * save directory, then in the user images directory, and then among the app assets. The bitmap
 * form wraps a bitmap the caller already holds. KDImage.release calls removeImage once an image's
 * count runs out, and clearAllImages releases every cached image once before emptying the map.
 */
package org.kd.nodes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.kd.base.KDDirector;
import org.kd.config.kdMacros;

/**
 *  シングルトンとして実装されたイメージキャッシュ.
 *
 */
public class KDImageCache {

	// シングルトンインスタンス
	private static KDImageCache sharedImageCache;

	// イメージを格納するMap
	private HashMap<String, KDImage> images;

	// キャッシュの容量
	private static final int CACHE_CAPACITY = 15;

	public static KDImageCache sharedImageCache() {
		// Locking on the class object keeps two threads from each creating an instance.
		synchronized(KDImageCache.class) {
			if (sharedImageCache == null) {
				sharedImageCache = new KDImageCache();
			}
			return sharedImageCache;
		}
	}

	private KDImageCache() {
		assert sharedImageCache == null : "Attempted to allocate a second instance of a singleton.";
		synchronized(KDImageCache.class) {
			// The capacity is only the HashMap's starting size. The map grows past 15 entries and
			// nothing is ever evicted.
			images = new HashMap<String, KDImage>(CACHE_CAPACITY);		
		}
	}

	/**
	 * 指定された画像を読み込み、メモリに保持する
	 * @param path  画像のパス + ファイル名
	 * @return  イメージインスタンス
	 */
	public KDImage addImage(String path) {
		assert path != null : "KDImageCache: image must not be null";

		// A hit adds a retain. A miss loads the image, which starts at count 1. Keys starting with
		// "SCREEN" or "thumbIcon" are never stored, so each such call loads a fresh image that the
		// caller alone owns. An image that failed to load (null bitmap) is not stored either, so a
		// later call tries the load again.
		KDImage image = images.get(path);		
		if (image == null) {
			image = createTextureFromFilePath(path);
			if (image == null) {
				kdMacros.KDLOG("SteinsGate", "error have`t image --> " + path + " retains=" + image.retainCount());
				image = null;
			} else {
				// 保存用画像はキャッシュさせない
				if (image.getBitmap() != null && !path.startsWith("SCREEN") && !path.startsWith("thumbIcon")) {
					images.put(path, image);
					kdMacros.KDLOG("SteinsGate", "cache add " + path + " retains=" + image.retainCount());	
				}
			}
		} else {
			image.retain();
			kdMacros.KDLOG("SteinsGate", "already has " + path + " retains=" + image.retainCount());
		}
		return image;
	}

	/**
	 * 指定されたBitmapをmapに格納する
	 * @param image Bitmapインスタンス
	 * @param key  キー値
	 * @return  イメージインスタンス
	 */
	public KDImage addImage(final Bitmap image, final String key) {
		assert image != null : "KDImageCache: image must not be null";

		KDImage texNew;
		// With a null key there is no lookup and no storing, so the result is always a new image.
		if (key != null) {
			// cache exist?
			texNew = images.get(key);
			if (texNew != null) {
				texNew.retain();
				return texNew;
			}
		}
		// not exist in cache, create new image
		if (image != null) {
			texNew = new KDImage();
			// The given bitmap itself becomes the image's bitmap without being copied, and the
			// count starts at 1.
			texNew.initWithImage(image);
			// add to cache
			if (key != null && !key.startsWith("SCREEN") && !key.startsWith("thumbIcon")) {
				images.put(key, texNew);
			}
		} else {
			kdMacros.KDLOG("SteinsGate", "Couldn't add Bitmap in KDImageCache");
			texNew = null;
		}
		return texNew;
	}

	public void clearAllImages() {
		// Values are copied to an array first because release calls removeImage, which changes the
		// map. Iterating the live view instead would throw ConcurrentModificationException. Images
		// still retained elsewhere keep their bitmaps but leave the map.
		Object[] temp = images.values().toArray();
		for (Object obj : temp) {
			KDImage image = (KDImage)obj;
			image.release();
		}
		images.clear();
	}

	public void removeImage(final KDImage image) {
		if (image != null) {
			// Removes at most one entry whose value equals the image. KDImage does not override
			// equals, so this compares identity.
			images.values().remove(image);
		}
	}

	public void removeImage(final String imageKeyName) {
		if (null != imageKeyName) {
			images.remove(imageKeyName);
		}
	}

	/**
	 * Always returns a KDImage, never null. When no file is found, a SCREEN or thumbIcon key is
	 * skipped, or an IOException occurs, the image has a null bitmap and a count of 0, which
	 * addImage detects through getBitmap.
	 */
	private static KDImage createTextureFromFilePath(String path) {

		KDImage image = new KDImage();
		try {
			Bitmap bmp;
			int i;
			File file = null;
			long fileSize = 0;
			FileInputStream fis = null;
			DataInputStream dis = null;
			byte[] data = null;
			boolean bDecode = false;
			ByteArrayOutputStream baos = null;

			// 保存済みのデータチェック
			String fname = kdMacros.SAVE_PATH + path.trim() + ".sdt";
			file = new File(fname);
			if (file.exists()) {

				fileSize = file.length();
				fis = new FileInputStream(fname);
				dis = new DataInputStream(new BufferedInputStream(fis));
				baos = new ByteArrayOutputStream();
				data = new byte[1024];
				int read = 0;
				while ((read = dis.read(data)) > 0) {
					// 先頭100バイトだけXORで復号
					if (bDecode == false) {
						for (i = 0; i < 100; i++) {
							data[i] = (byte)( data[i] ^ 100 );
						}
						bDecode = true;
					}
					baos.write(data, 0, read);
				}
				// Decodes fileSize bytes, that is, the whole file as collected in baos.
				bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, (int)fileSize);
				baos.close();
				dis.close();
				fis.close();
				kdMacros.KDLOG("SteinsGate","get save image = " + fname);
			} else {
				// "SCREEN"は保存用画像なので無視
				if (path.trim().equalsIgnoreCase("SCREEN")) {
					return image;
				}
				// keyがthumbIcon略の場合は無視
				if (path.trim().startsWith("thumbIcon")) {
					return image;
				}

				// ユーザーデータチェック
				fname = kdMacros.USER_PATH + "images/" + path.toLowerCase().trim() + ".sdt";
				file = new File(fname);
				if (file.exists()) {
					fileSize = file.length();
					fis = new FileInputStream(file);
					dis = new DataInputStream(new BufferedInputStream(fis));
					baos = new ByteArrayOutputStream();
					data = new byte[1024];
					int read = 0;
					while ((read = dis.read(data)) > 0) {
						if(bDecode == false){
							for ( i = 0 ; i < 100 ; i++ ) {
								data[i] = (byte)( data[i] ^ 100 );
							}
							bDecode = true;
						}
						baos.write(data, 0, read);
					}
					bmp = BitmapFactory.decodeByteArray(baos.toByteArray(),0,(int)fileSize);
					baos.close();
					dis.close();
					fis.close();
				} else {

					path = path.toLowerCase().trim();

					InputStream ips;
					// Assets are tried as images/<path>.png, then .jpg, then <path>.sdt at the
					// asset root. The asset .sdt is decoded as it is read, with no byte transform.
					if (GlobalMacro.assetExists(KDDirector.theApp, "images/" + path + ".png")) {
						ips = KDDirector.theApp.getAssets().open("images/" + path + ".png");
					} else if (GlobalMacro.assetExists(KDDirector.theApp, "images/" + path + ".jpg")) {
						ips = KDDirector.theApp.getAssets().open("images/" + path + ".jpg");
					} else if (GlobalMacro.assetExists(KDDirector.theApp, path + ".sdt")) {
						ips = KDDirector.theApp.getAssets().open(path + ".sdt");
					} else {
						Log.e("SteineGate;China;No Image", "assetExists failed: " + path);
						return image;
					}
					dis = new DataInputStream(new BufferedInputStream(ips));
					bmp = BitmapFactory.decodeStream(dis);
					dis.close();
					ips.close();
				}
			}
			// A failed decode leaves bmp null and the image unloaded.
			if (bmp != null) {
				image.initWithImage(bmp);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public static void purgeSharedImageCache() {
		// The entries are released, but the singleton stays and is reused.
		if (sharedImageCache != null) {
			sharedImageCache.clearAllImages();
		}
	}

	/**
	 * Builds a debug listing such as "Total Count=2" followed by one "key=retainCount" line for
	 * each cached entry.
	 */
	public String getImageList() {
		String result = "";
		result = String.format("Total Count=%d \n", images.size());

		Set<Map.Entry<String, KDImage>> set = images.entrySet();
		Iterator<Map.Entry<String, KDImage>> it = set.iterator();
		while(it.hasNext()) {
			Map.Entry<String, KDImage> entry = it.next();
			String key = entry.getKey();
			KDImage img = entry.getValue();
			result += String.format("%s=%d \n", key, img.retainCount());
		}
		return result;
	}

}
