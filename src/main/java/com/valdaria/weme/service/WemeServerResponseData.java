package com.valdaria.weme.service;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.server.TonicResponseData;

/**
 * Tonic 응답을 SDK 결과로 바꾼다. header 의 resultCode 가 0 이 아니면 그 코드가 에러가 된다.
 */
public final class WemeServerResponseData {
	private static final String TAG = "WemeServerResponseData";

	private WemeServerResponseData() {
	}

	/**
	 * @return 전송 실패는 그대로, 서버 에러는 resultCode/resultMessage, 성공은 body (org.json.simple.JSONObject)
	 */
	public static ResponseData getResponseData(TonicResponseData response) {
		// A transport failure already carries its own result, so it passes through before the
		// header is read.
		if (!response.getResult().isSuccess()) {
			return new ResponseData(response.getResult());
		}

		try {
			// A missing header, a missing resultCode or a non-numeric value throws here and lands
			// in the catch below.
			int resultCode = ((Number) response.getHeader().get("resultCode")).intValue();
			if (resultCode != 0) {
				String resultMessage = (String) response.getHeader().get("resultMessage");
				WmLog.e(TAG, "server error: " + resultCode + " : " + resultMessage);
				return new ResponseData(WmError.getResult(TonicService.DOMAIN, resultCode, resultMessage));
			}
			return new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN), response.getBody());
		} catch (Exception e) {
			WmLog.e(TAG, "invalid response: " + response, e);
			// Any malformed response becomes one fixed code in the TonicService domain instead of
			// an exception.
			return new ResponseData(WmError.getResult(TonicService.DOMAIN, 268435463));
		}
	}
}
