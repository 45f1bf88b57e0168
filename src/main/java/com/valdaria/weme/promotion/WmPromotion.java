package com.valdaria.weme.promotion;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.util.AppUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 배너, 팝업 프로모션 정보를 이용하기 위한 클래스
 */
public class WmPromotion extends PromotionObject {

	private static final String DOMAIN = "Promotion";

	private static final String TAG = "WmPromotion";

	/**
	 * 탭 처리를 위한 액션 정보
	 */
	private final List<WmPromotionAction> actionList = new ArrayList<WmPromotionAction>();

	/**
	 * 배너 프로모션 노출 관련 정보
	 */
	private final List<WmPromotionExpose> bannerExposeList = new ArrayList<WmPromotionExpose>();

	/**
	 * 팝업 프로모션 노출 관련 정보
	 */
	private final List<WmPromotionExpose> popupExposeList = new ArrayList<WmPromotionExpose>();

	/**
	 * 게임 종료 팝업 프로모션 노출 관련 정보
	 */
	private final List<WmPromotionExpose> endingPopupExposeList = new ArrayList<WmPromotionExpose>();

	/**
	 * 퀘스트 정보
	 */
	private final List<WmPromotionCompleted> completedList = new ArrayList<WmPromotionCompleted>();

	/**
	 * 프로모션 콜백 인터페이스
	 */
	public interface WmPromotionCallback {
		/**
		 * 프로모션 정보 획득 결과 콜백 이벤트
		 * @param error 요청 결과
		 * @param promotion 프로모션 정보
		 */
		public void onResult(WmError error, WmPromotion promotion);
	}

	private static WmPromotion cachedPromotion = null;

	/**
	 * Parses one server response into the action, quest and expose lists; any list key absent from
	 * the response makes the matching loop throw, and loadPromotion reports that as a failure.
	 */
	private WmPromotion(Map response) {
		super(response);

		WmLog.d(TAG, "WmPromotion: " + response);

		final List<Map> actionResponseList = (List) response.get("actionList");
		final List<Map> completeResponseList = (List) response.get("completeList");
		final List<Map> exposeResponseList = (List) response.get("exposeList");

		for (Map actionResponse : actionResponseList) {
			final WmPromotionAction promotionAction = new WmPromotionAction(actionResponse);
			final String actionCode = promotionAction.getActionCode();

			// firstlogin and login codes are sent to the server in the background and are never
			// added to actionList; only other codes reach getActionList.
			if (PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(actionCode)) {
				if (AuthService.isFirstLogin()) {
					// The request runs on a pool thread, so constructing a promotion never waits
					// on it; its result is only logged.
					ThreadPoolManager.run(new Runnable() {
						@Override
						public void run() {
							ResponseData responseData = PromotionService.action(actionCode);
							WmLog.d(TAG, "Send First Login Action: " + responseData);
						}
					});
				}
			} else if (PromotionService.EXECUTE_LOGIN.equalsIgnoreCase(actionCode)) {
				ThreadPoolManager.run(new Runnable() {
					@Override
					public void run() {
						ResponseData responseData = PromotionService.action(actionCode);
						WmLog.d(TAG, "Send Login Action: " + responseData);
					}
				});
			} else {
				// Only actions that are not handled at parse time are kept for the caller.
				actionList.add(promotionAction);
			}
		}

		for (Map completeResponse : completeResponseList) {
			completedList.add(new WmPromotionCompleted(completeResponse));
		}

		for (Map exposeResponse : exposeResponseList) {
			WmPromotionExpose promotionExpose = new WmPromotionExpose(exposeResponse);
			// Only the firstlogin expose is checked against installed apps; other exposes are kept
			// whatever their urlScheme.
			if (PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(promotionExpose.getActionCode())) {
				// 대상 앱이 이미 설치되어 있으면 첫 로그인 프로모션은 노출하지 않음.
				if (AppUtil.isInstalled(PromotionService.getContext(), promotionExpose.getUrlScheme())) {
					WmLog.d(TAG, "Skip First Login Promotion: " + promotionExpose);
					continue;
				}
			}

			WmPromotionExpose.WmPromotionExposeType exposeType = promotionExpose.getExposeType();

			if (exposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
				bannerExposeList.add(promotionExpose);
			} else if (exposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_POPUP) {
				popupExposeList.add(promotionExpose);
			} else if (exposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP) {
				endingPopupExposeList.add(promotionExpose);
			} else {
				// A null or unknown exposeType fails the whole parse, so one bad entry discards
				// every list.
				throw new RuntimeException("Invaild Expose Type: " + exposeType);
			}
		}
	}

	/**
	 * 캐시된 프로모션 정보 만료
	 */
	static void expirePromotionData() {
		// Locks on the class, the same monitor getPromotion holds, so a reset cannot interleave
		// with its check of the cache.
		synchronized (WmPromotion.class) {
			cachedPromotion = null;
		}
	}

	/**
	 * 프로모션 정보 획득<br>
	 * 최초 1회만 서버 통신을 통해 정보를 획득하며, 이후 호출 시에는 최초에 획득한 정보를 반환.<br>
	 * 프로모션 정보를 재요청 하려면 상태 변화가 필요.<br>
	 * 프로모션 정보 호출 이전에 사용자 인증이 되어있어야 함.<br>
	 * @param callback 콜백 인스턴스
	 */
	public static void getPromotion(final WmPromotionCallback callback) {
		WmLog.d(TAG, "getPromotion");

		// Both early exits report through the UI thread, so the callback always runs there, even
		// on failure.
		if (WmCore.getInstance() == null) {
			WmLog.d(TAG, "getPromotion: Not Initialized");
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435470), null);
					}
				});
			}
			return;
		}

		if (!WmCore.getInstance().isAuthorized()) {
			WmLog.d(TAG, "getPromotion: Not Login");
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onResult(WmError.getResult(DOMAIN, 268435457), null);
					}
				});
			}
			return;
		}

		// The null check and the decision to load are made under the class lock, but the load
		// itself finishes later on a pool thread; calls that arrive before it finishes each start
		// another load.
		synchronized (WmPromotion.class) {
			if (cachedPromotion == null) {
				loadPromotion(callback);
			} else {
				WmLog.d(TAG, "getPromotion: Return Cached Data");
				if (callback != null) {
					// Taken now, so a later expire cannot make the reported promotion null.
					final WmPromotion promotion = cachedPromotion;
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResult(WmError.getSuccessResult(DOMAIN), promotion);
						}
					});
				}
			}
		}
	}

	/**
	 * 로컬 동작 액션 정보를 반환
	 * @return 로컬 동작 액션 정보 리스트
	 */
	public List<WmPromotionAction> getActionList() {
		// Returns a copy, so callers cannot change the lists kept in the cached promotion; the
		// getters below do the same.
		return new ArrayList<WmPromotionAction>(actionList);
	}

	/**
	 * 노출 배너 정보 정보를 반환
	 * @return 노출 배너 프로모션 정보 리스트
	 */
	public List<WmPromotionExpose> getBannerExposeList() {
		return new ArrayList<WmPromotionExpose>(bannerExposeList);
	}

	/**
	 * 노출 팝업 정보 정보를 반환
	 * @return 노출 팝업 프로모션 정보 리스트
	 */
	public List<WmPromotionExpose> getPopupExposeList() {
		return new ArrayList<WmPromotionExpose>(popupExposeList);
	}

	/**
	 * 게임 종료 팝업 정보 정보를 반환
	 * @return 게임 종료 팝업 프로모션 정보 리스트
	 */
	public List<WmPromotionExpose> getEndingPopupExposeList() {
		return new ArrayList<WmPromotionExpose>(endingPopupExposeList);
	}

	/**
	 * 퀘스트 정보를 반환
	 * @return 퀘스트 정보 리스트
	 */
	public List<WmPromotionCompleted> getCompletedList() {
		return new ArrayList<WmPromotionCompleted>(completedList);
	}

	@Override
	public String toString() {
		return "WmPromotion [actionList=" + actionList + ", bannerExposeList="
				+ bannerExposeList + ", popupExposeList=" + popupExposeList
				+ ", endingPopupExposeList=" + endingPopupExposeList
				+ ", completedList=" + completedList + "]";
	}

	/**
	 * Fetches and parses on a pool thread and always delivers exactly one callback result on the
	 * UI thread when a callback is given.
	 */
	private static void loadPromotion(final WmPromotionCallback callback) {
		WmLog.d(TAG, "loadPromotion");
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ResponseData responseData = PromotionService.get();
				WmLog.d(TAG, "loadPromotion: " + responseData.getResult());

				if (responseData.getResult().isSuccess()) {
					try {
						// Assigned under the class lock that getPromotion and expirePromotionData
						// hold; the callback reports this load's promotion.
						final WmPromotion promotion = new WmPromotion((Map) responseData.getResponse());
						synchronized (WmPromotion.class) {
							cachedPromotion = promotion;
						}
						// The image cache is initialised before success is reported, so it already
						// knows this promotion when the callback runs.
						PromotionImageCacheManager.intialize(PromotionService.getContext(), promotion);
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResult(WmError.getSuccessResult(DOMAIN), promotion);
								}
							});
						}
					} catch (Exception e) {
						WmLog.e(TAG, e.toString(), e);
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResult(WmError.getResult(DOMAIN, 268435463), null);
								}
							});
						}
					}
				} else {
					// A failed server request passes its own result to the callback unchanged.
					if (callback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onResult(responseData.getResult(), null);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * 프로모션 로그 전송 콜백 인터페이스
	 */
	public interface WmPromotionLogCallback {
		/**
		 * 프로모션 로그 전송 결과 콜백 이벤트
		 * @param result 로그 전송 결과
		 */
		public void onLog(WmError result);
	}

	/**
	 * 프로모션 정보 전시 로그 전송<br>
	 * 프로모션 이미지를 노출 시 전송.
	 * @param promotions 전시 로그 전송을 위한 프로모션 정보
	 * @param callback 전시 로그 전송이 완료되면 호출될 콜백
	 */
	public static void logExpose(final List<WmPromotionExpose> promotions, final WmPromotionLogCallback callback) {
		// The ids are gathered on the pool thread, so promotions must not change until then; a
		// null list throws there and the callback is never called.
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				ArrayList<Long> promotionIdsList = new ArrayList<Long>();
				for (WmPromotionExpose expose : promotions) {
					promotionIdsList.add(expose.getPromotionId());
				}

				final ResponseData responseData = PromotionService.logExpose(promotionIdsList);
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onLog(responseData.getResult());
						}
					});
				}
			}
		});
	}

	/**
	 * Unboxes in list order; a null element throws on longValue.
	 */
	private static long[] convertLongs(ArrayList<Long> longs) {
		long[] ret = new long[longs.size()];
		Iterator<Long> iterator = longs.iterator();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = iterator.next().longValue();
		}
		return ret;
	}
}
