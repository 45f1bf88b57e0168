/*
 * Keeps promotion images as PNG files in a subdirectory of the app cache, with each file named by
 * its promotion id plus its image URL. getImageBitmap looks for a matching file and decodes it.
 * Otherwise it downloads the image, hands the save to the thread pool and returns the download
 * result. intialize deletes every file whose promotion id no longer appears in a promotion's
 * banner, popup or ending-popup list. Names are URL-encoded on save and decoded on every scan, and
 * the id is read from the decoded name up to the first delimiter.
 */
package com.valdaria.weme.promotion;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.util.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PromotionImageCacheManager {
	
	private static final String TAG = "PromotionImageCacheManager";
	
	private final static String CACHE_DIR = "weme_promotion";
	private final static String DELIMITER = "_";
	
	private final static String DOMAIN = "PROMOTION CACHE";
	
	private PromotionImageCacheManager() {}

	//캐시 디렉토리내의 프로모션 캐시 파일들을 만료시킨다.
	static void intialize(Context context, WmPromotion promotion) {
		

		//promotion ID를 구한다.
		List<String> promotionIdList = new ArrayList<String>();
        // Ids from all three expose lists count as live; duplicates do no harm to the contains
        // check below.
        for(WmPromotionExpose expose : promotion.getBannerExposeList()) {
        	promotionIdList.add(Long.toString(expose.getPromotionId()));
        }
        for(WmPromotionExpose expose : promotion.getPopupExposeList()) {
        	promotionIdList.add(Long.toString(expose.getPromotionId()));
        }
        for(WmPromotionExpose expose : promotion.getEndingPopupExposeList()) {
        	promotionIdList.add(Long.toString(expose.getPromotionId()));
        }        
        WmLog.d(TAG, "intialize: " + promotionIdList);	
		
        //현재 캐시 파일에 대해 유요성을 체크하면서 유요하지 않으면 지운다.
		List<File> fileList = loadCacheFileList(context);
		for(File file : fileList) {
			String decodeName;
			try {
				decodeName = URLDecoder.decode(file.getName(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				WmLog.e(TAG, e.toString(), e);
				decodeName = file.getName();
			}
			
			// Assumes every file here was written by saveCacheFile, so its decoded name contains
			// the delimiter. Example: id 42 with image URL img.png gives 42_img.png, whose prefix
			// is 42.
			String promotionId = decodeName.substring(0, decodeName.indexOf(DELIMITER));
			WmLog.d(TAG, "intialize: check expire: " + decodeName+" : "+promotionId);
			
			if(promotionIdList.contains(promotionId)) {
				WmLog.d(TAG, "intialize: cache file is valid: "+file);
			}
			else {
				WmLog.d(TAG, "intialize: cache file is expired: "+file);	
				deleteCacheFile(file);
			}
		}
	}
	
	//prommotion id 를 base로 하는 파일을 생성한다.
	public static ResponseData getImageBitmap(final Context context, WmPromotionExpose promotion, WmPromotionExpose.WmPromotionDisplayOrientation orientation) {
		// Uses the same key format that intialize parses: the id, the delimiter, then the image
		// URL for the given orientation, so each orientation has its own file.
		final String filename = promotion.getPromotionId() +DELIMITER+ promotion.getImageUrl(orientation);
		
		WmLog.d(TAG, "getImageBitmap: "+filename);
		// 기존 캐시 디렉토리 내의 파일중에 같은게 있는지 확인
		List<File> fileList = loadCacheFileList(context);
		
		try {
			for(File file : fileList) {
				String decodeName;
				try {
					decodeName = URLDecoder.decode(file.getName(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					WmLog.e(TAG, e.toString(), e);
					decodeName = file.getName();
				}
				// Names match case-insensitively.
				if(decodeName.equalsIgnoreCase(filename)) {
					WmLog.d(TAG, "getImageBitmap: cache file is exist: "+file);
					
					//cache file load
					FileInputStream fis = new FileInputStream(file);
					Bitmap bitmap;
					try {
						bitmap = BitmapUtil.convertStreamToBitmap(fis);
					} finally {
						fis.close();
					}

					//if success return
					if(bitmap != null){
						WmLog.d(TAG, "getImageBitmap: cache file load: "+file);
						return new ResponseData(WmError.getSuccessResult(DOMAIN), bitmap);
					}
					// A file that fails to decode ends the search, and the image is downloaded
					// again and saved under the same key.
					break;
				}
			}
		}catch(Exception e){
			// Any read error is logged and treated as a cache miss.
			WmLog.w(TAG, e.toString(), e);
		}
		
		// if file not exist, request file download
		String url = promotion.getImageUrl(orientation);
		WmLog.d(TAG, "getImageBitmap: downloadImage: "+url);
		
		// The download runs on the calling thread. Only the save goes to the thread pool, so the
		// caller gets the image without waiting for the disk write.
		final ResponseData res = HttpManager.requestGET(context, url, null, HttpManager.HttpResponseType.BITMAP).toResponseData(DOMAIN);

		if(res.getResult().isSuccess() && res.getResponse() != null) {
			
			ThreadPoolManager.run(new Runnable() {
				
				@Override
				public void run() {
					saveCacheFile(context, filename, (Bitmap)res.getResponse());
				}
			});
		}
		// The download result is returned whether or not it succeeded.
		return res;
	}
	
	//캐시 디렉토리로부터 파일 리스트를 가지고 온다.
	static List<File> loadCacheFileList(Context context) {
		List<File> list = new ArrayList<File>();
		try {
			File cacheDir = context.getCacheDir();
			File hiveCacheDir = new File(cacheDir, CACHE_DIR);
			if(hiveCacheDir.exists()) {
				File[] files = hiveCacheDir.listFiles();
				// If listing fails, iterating the result throws inside the try, and the method
				// returns an empty list.
				for(File file : files) {
					list.add(file);
				}
			}
		}catch(Exception e) {
			WmLog.w(TAG, "loadCacheFileList: "+e.toString(), e);
		}
		WmLog.d(TAG, "loadCacheFileList: "+list);			
		return list;
	}
	
	//캐시 파일 저장
	static void saveCacheFile(Context context, String filename, Bitmap bitmap) {
		WmLog.d(TAG, "saveCacheFile: "+filename);
		try {
			File cacheDir = context.getCacheDir();
			File hiveCacheDir = new File(cacheDir, CACHE_DIR);
			if(!hiveCacheDir.exists()) {
				// mkdir creates a single level, so the app cache directory itself must already
				// exist.
				boolean isMake = hiveCacheDir.mkdir();
				if(!isMake) {
					WmLog.w(TAG, "Making Promotion Cache Dir is failed");
					return;
				}
			}
			File file = new File(hiveCacheDir, URLEncoder.encode(filename,"UTF-8"));
			WmLog.d(TAG, "saveCacheFile2: "+file);			
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch(Exception e) {
			WmLog.w(TAG, "saveCacheFile: "+ e.toString(), e);
		}
	}
	
	//캐시 파일 삭제
	static void deleteCacheFile(File file) {
		try {
			// A failed delete is only logged, and the file is checked again on the next intialize.
			boolean isDelete = file.delete();
			WmLog.d(TAG, "deleteCacheFile: "+file+" : "+isDelete);
		}
		catch(Exception e) {
			WmLog.w(TAG, "deleteCacheFile: "+ e.toString(), e);			
		}
	}
}
