package com.valdaria.weme.promotion;

import java.util.Map;

/**
 * 탭 처리를 위한 액션 정보
 */
public class WmPromotionAction extends PromotionObject {

	WmPromotionAction(Map response) {
		super(response);
	}

	/**
	 * 액션 코드 반환
	 * @return 액션 코드
	 */
	public String getActionCode() {
		// Null when actionCode is absent; a non-string value throws ClassCastException.
		return (String) response.get("actionCode");
	}
}
