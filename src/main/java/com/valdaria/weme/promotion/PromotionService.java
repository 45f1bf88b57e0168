/*
 * Sends the promotion web calls (fetch, close, expose logging, click and action) through
 * TonicService.requestWeme under one scheme and version, and returns each ResponseData unchanged.
 * Each call fills an insertion-ordered map with the game and player identifiers it needs, read
 * from WmCore when it is called. The class also holds the Context passed to intialize, which other
 * promotion code reads through getContext.
 */
package com.valdaria.weme.promotion;

import android.content.Context;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.service.TonicService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PromotionService {

	private final static String TAG = "PromotionService";
	
	//webservice 관련 상수 정의 
	private final static String VERSION = "whitewine/1.0";
	private final static String SCHEME = "promotion";
		
	/**
	 * Null until intialize is called; held in a static field, so the class keeps it for as long as
	 * the class is loaded.
	 */
	private static Context context;
	
	private PromotionService() {}
	
	public static final String EXECUTE_FIRST_LOGIN = "firstlogin";
    public static final String EXECUTE_LOGIN = "login";
	
	public static void intialize(Context context) {
		PromotionService.context = context;
	}
	
	static Context getContext() {
		return context;
	}
	
	public static void expirePromotionData() {
		WmLog.d(TAG, "expirePromotionData");
		
		WmPromotion.expirePromotionData();
	}
	
	
	/**
	 * Requests the promotion set for this game, market, OS, player and domain. The display type is
	 * always android_hdpi.
	 */
	static ResponseData get() {
		
		WmLog.d(TAG, "get");
		
		Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
		bodyParams.put("gameId", WmCore.getInstance().getGameId());
		bodyParams.put("market", WmCore.getInstance().getConfiguration().getMarketCode());
		bodyParams.put("os", SdkManager.getOSName());
		bodyParams.put("playerKey", WmCore.getInstance().getPlayerKey());
		//displayType
		String displayType = "android_hdpi";
		bodyParams.put("displayType", displayType);
		bodyParams.put("domain", WmCore.getInstance().getConfiguration().getDomain());
		
		// The third argument selects the endpoint under SCHEME and VERSION; the other calls below
		// pass close, log/expose, click and action.
		ResponseData res = TonicService.requestWeme(SCHEME, VERSION, "get", bodyParams);
		
		WmLog.d(TAG, "get: "+res);
		return res;
	}	
	
	
	/**
	 * The expose id is sent under the key promoId, the same key click uses.
	 */
	public static ResponseData close(long exposeId) {
		WmLog.d(TAG, "close: "+exposeId);		

		Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
		bodyParams.put("playerKey", WmCore.getInstance().getPlayerKey());
		bodyParams.put("promoId", exposeId);
		
		ResponseData res = TonicService.requestWeme(SCHEME, VERSION, "close", bodyParams);	
		
		WmLog.d(TAG, "close: "+res);
		return res;
	}	

	/**
	 * Sends every id in one request, as a single list under promoIdList.
	 */
	public static ResponseData logExpose(ArrayList<Long> exposeIdList) {
		WmLog.d(TAG, "logExpose: "+exposeIdList);
		
		Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
		bodyParams.put("playerKey", WmCore.getInstance().getPlayerKey());
		bodyParams.put("gameId", WmCore.getInstance().getGameId());
		bodyParams.put("promoIdList", exposeIdList);
		
		WmLog.d(TAG, "logExpose: "+bodyParams.toString());				
		
		ResponseData res = TonicService.requestWeme(SCHEME, VERSION, "log/expose", bodyParams);	
		
		WmLog.d(TAG, "logExpose: "+res);
		return res;
	}	
	
	public static ResponseData click(long exposeId) {
		WmLog.d(TAG, "click: "+exposeId);
		
		Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
		bodyParams.put("gameId", WmCore.getInstance().getGameId());
		bodyParams.put("playerKey", WmCore.getInstance().getPlayerKey());
		bodyParams.put("promoId", exposeId);
		
		ResponseData res = TonicService.requestWeme(SCHEME, VERSION, "click", bodyParams);
		
		WmLog.d(TAG, "click: "+res);
		return res;
	}	
	
	/**
	 * Sends the given action code with the game and player ids to the action endpoint, and returns
	 * the raw response to the caller.
	 */
	static ResponseData action(String actionCode) {
		WmLog.d(TAG, "action: "+actionCode);
		
		Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
		bodyParams.put("gameId", WmCore.getInstance().getGameId());
		bodyParams.put("playerKey", WmCore.getInstance().getPlayerKey());
		bodyParams.put("actionCode", actionCode);
		
		ResponseData res = TonicService.requestWeme(SCHEME, VERSION, "action", bodyParams);	
		
		WmLog.d(TAG, "action: "+res);
		return res;
	}	
}
