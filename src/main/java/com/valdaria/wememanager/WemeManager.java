/*
 * Connects Unity to the WmInterfaceBroker. Unity passes request strings that are answered either
 * synchronously as a return value or asynchronously through UnitySendMessage to a named object and
 * method. initialize registers two asynchronous handlers under the promotion URI scheme. Each
 * handler validates its string parameters on the UI thread and answers a missing or unrecognised
 * value with an error response. Otherwise it shows a banner or popup promotion and reports the
 * outcome through the broker callback. Gate-info updates from WmCore can also be forwarded to
 * Unity as JSON through one static listener, which setEnableNotification replaces and
 * removeNotification detaches.
 */
package com.valdaria.wememanager;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.broker.InterfaceBrokerUtil;
import com.valdaria.weme.broker.WmInterfaceBroker;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.promotion.ui.WmPromotionUI;
import com.valdaria.weme.util.JSONUtil;

import java.util.Map;

public class WemeManager extends UnityPlayer {

	static String TAG = "WemeManager";
	private static String PROMOTIONSCHEME = "wemePromotionUI://";

	/**
	 * The gate-info listener this class currently has registered with WmCore, or null when there
	 * is none.
	 */
	private static WmCore.WmGateInfoUpdateListener gateInfoListener=null;

	public WemeManager(ContextWrapper contextWrapper) {
		super(contextWrapper);
	}
	/**
	 * Registers both promotion handlers with the broker registry; requests for those URIs reach
	 * them once this has run.
	 */
	public static void initialize(){
		registerBannerPromotion();
		registerPopupPromotion();
	}
	
	private static void registerBannerPromotion(){
		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showBannerPromotion", new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler(){
		
			@Override
		public void handle(final Activity activity, final String uri, final String requestId,
				final Map<String, Object> params, final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {
			// handle returns at once; validation and display happen on the UI thread, and the
			// answer arrives later through callback.
			UiThreadManager.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// An empty map and a missing key both get the generic invalid-parameter error
					// before any value is read.
					if(params.size() == 0 || !params.containsKey("orientation")){
						final WmError errorResult = WmError.getResult(
								"WmInterfaceBroker", 268435458
								, "invalid parameter");
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
						return;
					}
			
					WmError errorResult = null;
					WmPromotionExpose.WmPromotionDisplayOrientation orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
					// The value is cast to String and compared case-insensitively, so "Landscape"
					// selects the landscape orientation.
					String inputOrientationStr = (String)params.get("orientation");
					// An empty value and an unrecognised one both yield the same code with the
					// message orientation invalid.
					if(TextUtils.isEmpty(inputOrientationStr)) {
						errorResult = WmError.getResult(
								"WmInterfaceBroker", 268435458
								, "orientation invalid");
					}else if("portrait".equalsIgnoreCase(inputOrientationStr)){
						orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
					}else if("landscape".equalsIgnoreCase(inputOrientationStr)){
						orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;
					}else{
						errorResult = WmError.getResult(
								"WmInterfaceBroker", 268435458
								, "orientation invalid");
					}
					
					if(errorResult != null){
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
						return;
					}
						
					// A null error from the UI becomes a success response; any other error is
					// passed back in the response JSON.
					WmPromotionUI.showBannerPromotion(activity, orientationValue, new WmPromotionUI.WmPromotionUICallback() {	
						@Override
						public void onShow(WmError error) {
							if(error == null){
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
							}else{
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, error));
							}
					
						}
					});
				}
			});
			
			}
		});
}

	private static void registerPopupPromotion(){
		WmInterfaceBrokerRegistry.registerAsyncInterface(PROMOTIONSCHEME + "showPopupPromotion", new WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler(){
	
			@Override
	public void handle(final Activity activity, final String uri, final String requestId,
			final Map<String, Object> params, final WmInterfaceBroker.WmInterfaceBrokerCallback callback) {

				UiThreadManager.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The popup needs both orientation and style, and lacking either gets the
						// generic invalid-parameter error.
						if(params.size() == 0 || !params.containsKey("orientation") || !params.containsKey("style")){
							final WmError errorResult = WmError.getResult(
									"WmInterfaceBroker", 268435458
									, "invalid parameter");
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							return;
						}
						
						WmError errorResult = null;
						
						WmPromotionExpose.WmPromotionDisplayOrientation orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
						
						// These defaults are used only when the matching input parses; an invalid
						// input sets errorResult, and the request stops before they matter.
						WmPromotionUI.WmPromotionPopupExposeStyle styleValue = WmPromotionUI.WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP;
						
						final String inputOrientationStr = (String)params.get("orientation");
						final String inputStyleStr = (String)params.get("style");
						if(TextUtils.isEmpty(inputOrientationStr)){
							errorResult = WmError.getResult(
									"WmInterfaceBroker", 268435458
									, "orientation invalid");
						}else if("portrait".equalsIgnoreCase(inputOrientationStr)){
							orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
						}else if("landscape".equalsIgnoreCase(inputOrientationStr)){
							orientationValue = WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;
						}else{
							errorResult = WmError.getResult(
									"WmInterfaceBroker", 268435458
									, "orientation invalid");
						}
						// Style is checked after orientation and overwrites errorResult. For
						// example, with orientation "up" and an empty style, the response carries
						// style invalid.
						if(TextUtils.isEmpty(inputStyleStr)) {
							errorResult = WmError.getResult(
									"WmInterfaceBroker", 268435458
									, "style invalid");
						}else if("multiple".equalsIgnoreCase(inputStyleStr)){
							styleValue = WmPromotionUI.WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP;
						}else if("single".equalsIgnoreCase(inputStyleStr)){
							styleValue = WmPromotionUI.WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP;
						}else{
							errorResult = WmError.getResult(
									"WmInterfaceBroker", 268435458
									, "style invalid");
							
						}
						if(errorResult != null){
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, errorResult));
							return;
						}
						Log.d(TAG, "style : "+styleValue); 
						
						
						// Same result mapping as the banner: a null error means success, and any
						// other error is returned.
						WmPromotionUI.showPopupPromotion(activity, orientationValue, styleValue, new WmPromotionUI.WmPromotionUICallback() {	
							@Override
							public void onShow(WmError error) {
								if(error == null){
									callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId));
								}else{
									callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, error));
								}
						
							}
						});
					}
				});
		
			}
	
		});
	}
	

	/**
	 * Any empty argument ends the call with just a log line, so Unity receives no reply for a
	 * rejected request.
	 */
	public static void requestAsyncBroker(final Activity activity, final String requestString, final String returnObject, final String returnMethod) {
		// Raises the library's logging level to verbose on every call.
		WmLog.setLoggingLevel(Log.VERBOSE);
		
		if (activity == null) {
			Log.e(TAG, "requestAsyncBroker : activity is null");
			return;
		}
		if (TextUtils.isEmpty(requestString)) {
			Log.e(TAG, "requestAsyncBroker : requestString is null");
			return;
		}
		if (TextUtils.isEmpty(returnObject)) {
			Log.e(TAG, "requestAsyncBroker : returnObject is null");
			return;
		}
		if (TextUtils.isEmpty(returnMethod)) {
			Log.e(TAG, "requestAsyncBroker : returnMethod is null");
			return;
		}
		Log.e(TAG, "requestAsyncBroker : request msg "+ requestString);

		
		// The broker request starts on a pool thread, so this method returns before any response
		// exists.
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				
				WmInterfaceBroker.requestAsync(activity, requestString,  
					new WmInterfaceBroker.WmInterfaceBrokerCallback() {
						@Override
						public void onResponse(String resultString) {
							Log.e(TAG, "requestAsyncBroker result : resultString msg "+ requestString);
							// The broker's result string is delivered to Unity unchanged as the
							// message argument.
							UnitySendMessage(returnObject, returnMethod, resultString);
						}
					} );
			
			}
		});
	}

	/**
	 * Runs the request on the caller's thread and returns the broker's string, or null when
	 * activity is null or the request is empty.
	 */
	public static String requestSyncBroker(final Activity activity, final String requestString) {
		if (activity == null) {
			Log.e(TAG, "requestAsyncBroker : activity is null");
			return null;
		}
		if (TextUtils.isEmpty(requestString)) {
			Log.e(TAG, "requestAsyncBroker : requestString is null");
			return null;
		}
		return WmInterfaceBroker.requestSync(activity, requestString);
	}
	
	/**
	 * Registers one listener, in place of the one an earlier call registered, so that
	 * removeNotification can remove it. Updates whose map is null are not forwarded.
	 */
	public static void setEnableNotification(final String returnObject, final String returnMethod){
		
		// An empty name returns before removeNotification runs, so an existing listener stays
		// registered.
		if (TextUtils.isEmpty(returnObject)) {
			Log.e(TAG, "requestAsyncBroker : returnObject is null");
			return;
		}
		if (TextUtils.isEmpty(returnMethod)) {
			Log.e(TAG, "requestAsyncBroker : returnMethod is null");
			return;
		}
		
		// Removing first keeps at most one listener from this class attached to WmCore.
		removeNotification();
		gateInfoListener = new WmCore.WmGateInfoUpdateListener() {
			
			@Override
			public void onGateInfoUpdated(WmGateInfo gateInfo) {
				Log.d(TAG, "setEnableNotification ");
				Map<String, Object> resultMap = gateInfo.getMap();
				// Updates without a map are dropped; the rest are sent to Unity as a JSON string.
				if(resultMap != null){
				String resultString = JSONUtil.mapToJsonString(resultMap);
				UnitySendMessage(returnObject, returnMethod, resultString);
				}
			}
		};
		WmCore.getInstance().addGateInfoUpdateListener(gateInfoListener);
	}
	
	/**
	 * Removes the listener setEnableNotification registered; it is a no-op if there is none.
	 */
	public static void removeNotification(){
		if(gateInfoListener != null){
		Log.d(TAG, "removeNotification");
		WmCore.getInstance().removeGateInfoUpdateListener(gateInfoListener);
		// Cleared so that a second call does nothing.
		gateInfoListener = null;
		}
	
	}

}
