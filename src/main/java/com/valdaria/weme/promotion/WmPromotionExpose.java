package com.valdaria.weme.promotion;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Map;

/**
 * 배너, 팝업 프로모션 노출 정보
 */
public class WmPromotionExpose extends PromotionObject {

	/**
	 * 프로모션 노출 타입
	 */
	public enum WmPromotionExposeType {
		/**
		 * 배너
		 */
		WM_PROMOTION_EXPOSE_TYPE_BANNER("band"),
		/**
		 * 팝업
		 */
		WM_PROMOTION_EXPOSE_TYPE_POPUP("popup"),
		/**
		 * 게임 종료 팝업
		 */
		WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP("ending"),
		;

		private final String key;

		/**
		 * key is the server string for this type, matched case-insensitively, e.g. "BAND" gives
		 * the banner type.
		 */
		WmPromotionExposeType(String key) {
			this.key = key;
		}

		/**
		 * Returns null for an unknown or null key instead of throwing; WmPromotion rejects that
		 * null.
		 */
		private static WmPromotionExposeType getExposeType(String key) {
			for (WmPromotionExposeType type : WmPromotionExposeType.values()) {
				if (type.key.equalsIgnoreCase(key)) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * 이미지 표현 방향
	 */
	public enum WmPromotionDisplayOrientation {
		/**
		 * 세로 모드
		 */
		WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT,
		/**
		 * 가로 모드
		 */
		WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE,
		;

	}

	/**
	 * 프로모션 배너 노출 위치
	 */
	public enum WmPromotionBannerPosition {
		/**
		 * 상단
		 */
		WM_PROMOTION_BANNER_POSITION_TOP("top"),
		/**
		 * 하단
		 */
		WM_PROMOTION_BANNER_POSITION_BOTTOM("bottom"),
		;

		private final String key;

		WmPromotionBannerPosition(String key) {
			this.key = key;
		}

		/**
		 * Returns null for an unknown or null key, leaving the banner position unset.
		 */
		private static WmPromotionBannerPosition getBannerPosition(String key) {
			for (WmPromotionBannerPosition pos : WmPromotionBannerPosition.values()) {
				if (pos.key.equalsIgnoreCase(key)) {
					return pos;
				}
			}
			return null;
		}
	}

	/**
	 * 프로모션 클릭 시 실행 타입
	 */
	public enum WmPromotionRunType {
		/**
		 * 아무동작도 동작하지 않음
		 */
		WM_PROMOTION_RUN_NONE("none"),
		/**
		 * 마켓 URL 실행
		 */
		WM_PROMOTION_RUN_MARKET("gomarket"),
		/**
		 * 웹뷰 URL 실행
		 */
		WM_PROMOTION_RUN_WEBVIEW("webview"),
		/**
		 * 브라우저 URL 실행
		 */
		WM_PROMOTION_RUN_BROWSER("browser"),
		;

		private final String key;

		WmPromotionRunType(String key) {
			this.key = key;
		}

		/**
		 * Returns null for an unknown or null key, so getRunType can be null.
		 */
		private static WmPromotionRunType getLaunchType(String key) {
			for (WmPromotionRunType run : WmPromotionRunType.values()) {
				if (run.key.equalsIgnoreCase(key)) {
					return run;
				}
			}
			return null;
		}
	}

	private static final String TAG = "WmPromotionExpose";

	private final long promotionId;
	private final String exposeGameId;
	private final String actionCode;
	private final String marketUrl;
	private final String urlScheme;
	private final String linkUrl;
	private final String landscapeImageUrl;
	private final String portraitImageUrl;
	private final WmPromotionExposeType exposeType;
	private final WmPromotionBannerPosition bannerPosition;
	private final WmPromotionRunType runType;

	WmPromotionExpose(Map response) {
		super(response);
		WmLog.d(TAG, "WmPromotionExpose: " + response);

		// The cast and unboxing throw if promoId is missing or is not a Long, e.g. an Integer, and
		// the whole promotion parse then fails.
		promotionId = (Long) response.get("promoId");
		exposeGameId = (String) response.get("exposeGameId");
		actionCode = (String) response.get("actionCode");
		marketUrl = (String) response.get("marketUrl");
		urlScheme = (String) response.get("urlScheme");
		linkUrl = (String) response.get("link");
		// The server's vertical image is the portrait one and horizontal is the landscape one.
		portraitImageUrl = (String) response.get("vertical");
		landscapeImageUrl = (String) response.get("horizontal");
		exposeType = WmPromotionExposeType.getExposeType((String) response.get("exposeType"));
		runType = WmPromotionRunType.getLaunchType((String) response.get("runTypeOnClick"));

		// exposePos is read only for banners; popups and ending popups always have a null
		// position.
		if (exposeType == WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) { // 배너인 경우만.
			bannerPosition = WmPromotionBannerPosition.getBannerPosition((String) response.get("exposePos"));
		} else {
			bannerPosition = null;
		}
	}

	/**
	 * 프로모션 아이디 반환<br>
	 * 로그 전송 시 사용.
	 * @return 프로모션 아이디
	 */
	public long getPromotionId() {
		return promotionId;
	}

	/**
	 * 프로모션 노출 대상 게임 아이디 반환
	 * @return 프로모션 노출 대상 게임 아이디
	 */
	public String getExposeGameId() {
		return exposeGameId;
	}

	/**
	 * 프로모션이 가지는 액션 코드 반환
	 * @return 프로모션 액션 코드
	 */
	public String getActionCode() {
		return actionCode;
	}

	/**
	 * 프로모션이 가리키는 마켓 URL을 반환<br>
	 * @return 마켓 URL
	 */
	public String getMarketUrl() {
		return marketUrl;
	}

	/**
	 * 프로모션 대상 앱의 URL 스킴 반환<br>
	 * @return URL 스킴
	 */
	public String getUrlScheme() {
		return urlScheme;
	}

	/**
	 * 프로모션이 가리키는 링크 URL을 반환
	 * @return 링크 URL
	 */
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * 프로모션 노출 타입 반환
	 * @return 노출 타입
	 */
	public WmPromotionExposeType getExposeType() {
		return exposeType;
	}

	/**
	 * 프로모션 실행타입 반환
	 * @return 실행타입
	 */
	public WmPromotionRunType getRunType() {
		return runType;
	}

	/**
	 * 프로모션 이미지 URL을 방향별로 반환.
	 * @param displayOrientation 이미지 방향
	 * @return 이미지 URL
	 */
	public String getImageUrl(WmPromotionDisplayOrientation displayOrientation) {
		if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
			return portraitImageUrl;
		} else if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE) {
			return landscapeImageUrl;
		}
		// Reached only for a null orientation.
		return null;
	}

	/**
	 * 프로모션 이미지 배너 포지션을 반환.
	 * @return 배너 포지션
	 */
	public WmPromotionBannerPosition getBannerPosition() {
		return bannerPosition;
	}

	/**
	 * 프로모션 BI 클릭 콜백 인터페이스
	 */
	public interface WmPromotionBICallback {
		/**
		 * BI 전송 완료 콜백 이벤트
		 * @param result BI 전송 결과
		 */
		public void onSendBI(WmError result);
	}

	/**
	 * 프로모션 클릭 BI 전송.<br>
	 * async 동작.
	 * @param callback BI 전송 이후 비동기 콜백
	 */
	public void sendOnClickedBI(final WmPromotionBICallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// promotionId is final, so the click report always sends the id this expose was
				// parsed with.
				final ResponseData responseData = PromotionService.click(promotionId);
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onSendBI(responseData.getResult());
						}
					});
				}
			}
		});
	}

	@Override
	public String toString() {
		return "WmPromotionExpose [promotionId=" + promotionId
				+ ", exposeGameId=" + exposeGameId + ", actionCode=" + actionCode
				+ ", marketUrl=" + marketUrl + ", urlScheme=" + urlScheme
				+ ", linkUrl=" + linkUrl + ", landscapeImageUrl="
				+ landscapeImageUrl + ", portraitImageUrl=" + portraitImageUrl
				+ ", exposeType=" + exposeType + ", bannerPosition="
				+ bannerPosition + ", runType=" + runType + "]";
	}
}
