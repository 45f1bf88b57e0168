package com.valdaria.weme.server;

import com.valdaria.weme.WmError;

import org.json.simple.JSONObject;

/**
 * Tonic 서버 응답. 전송 실패는 result 만, 받은 응답은 header 와 body 를 함께 가진다.
 */
public class TonicResponseData {
	private final WmError result;
	private final JSONObject header;
	private final JSONObject body;

	/**
	 * Transport failure: header and body are null, so check result before reading them.
	 */
	public TonicResponseData(WmError result) {
		this(result, null, null);
	}

	public TonicResponseData(WmError result, JSONObject header, JSONObject body) {
		this.result = result;
		this.header = header;
		this.body = body;
	}

	public WmError getResult() {
		return result;
	}

	public JSONObject getHeader() {
		return header;
	}

	public JSONObject getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "TonicResponseData [result=" + result + ", header=" + header + ", body=" + body + "]";
	}
}
