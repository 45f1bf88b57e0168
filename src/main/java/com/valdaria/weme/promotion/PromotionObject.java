package com.valdaria.weme.promotion;

import java.util.Map;

/**
 * 서버에서 받은 프로모션 항목의 공통 부모. 받은 응답을 그대로 보관한다.
 */
public class PromotionObject {

	/**
	 * Raw map as received; subclasses read their fields from it by key.
	 */
	protected final Map response;

	PromotionObject(Map response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + response;
	}
}
