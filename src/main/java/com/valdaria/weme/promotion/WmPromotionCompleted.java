/*
 * Holds a promotion response map and adds nothing to PromotionObject.
 */
package com.valdaria.weme.promotion;

import java.util.Map;

/**
 * 퀘스트 정보
 */
public class WmPromotionCompleted extends PromotionObject {

	WmPromotionCompleted(Map response) {
		super(response);
	}
}
