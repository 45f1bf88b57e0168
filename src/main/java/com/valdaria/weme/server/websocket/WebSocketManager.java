/*
 * Keeps one WebSocket client to a server and turns its asynchronous messages into blocking
 * request/response calls. send registers a one-slot queue under the request URI, sends the message
 * and waits. onMessage, on the client's own thread, passes each message to onAnswer, which parses
 * it and offers it to the queue with the same URI. connect is synchronized and reuses an open
 * client, and disconnect closes whichever client is current.
 */
package com.valdaria.weme.server.websocket;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.server.TonicResponseData;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Tonic 서버와의 WebSocket 연결. 요청 [requestUri, {header}, {body}] 에 대한 응답은 첫 요소가 같은
 * requestUri 인 메시지이다.
 */
public class WebSocketManager {
	private static final String TAG = "WebSocketManager";
	private static final String DOMAIN = "WebSocket";

	private final String url;
	/**
	 * Holds one waiting queue per request URI, so two sends with the same URI must not be in
	 * flight together. The concurrent map is shared between callers of send and the client's
	 * message thread.
	 */
	private final Map<String, BlockingQueue<TonicResponseData>> waitingRequests = new ConcurrentHashMap<String, BlockingQueue<TonicResponseData>>();
	private volatile WebSocketClient client;

	public WebSocketManager(String url) {
		this.url = url;
	}

	/**
	 * @return timeoutMs 안에 연결되면 true
	 */
	public synchronized boolean connect(long timeoutMs) {
		if (isConnected()) {
			return true;
		}
		try {
			WebSocketClient newClient = new TonicClient(new URI(url));
			// Assigned before the blocking connect so that isConnected and disconnect see the
			// client while it is opening.
			client = newClient;
			boolean connected = newClient.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS);
			if (!connected) {
				WmLog.e(TAG, "connect: failed: " + url);
				newClient.close();
			}
			return connected;
		} catch (Exception e) {
			WmLog.e(TAG, "connect: " + e.toString(), e);
			return false;
		}
	}

	public boolean isConnected() {
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}

	public void disconnect() {
		WebSocketClient c = client;
		if (c != null) {
			c.close();
		}
	}

	/**
	 * @return requestUri 에 대한 응답, timeoutMs 안에 오지 않으면 null
	 */
	public TonicResponseData send(String requestUri, String message, long timeoutMs) {
		BlockingQueue<TonicResponseData> answer = new ArrayBlockingQueue<TonicResponseData>(1);
		// Registered before sending so that an answer arriving at once still finds its queue; the
		// finally block removes it after a reply, a timeout or a failure.
		waitingRequests.put(requestUri, answer);
		try {
			client.send(message);
			return answer.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			WmLog.e(TAG, "send: " + e.toString(), e);
			return null;
		} finally {
			waitingRequests.remove(requestUri);
		}
	}

	public void sendWithoutResponse(String message) {
		try {
			client.send(message);
		} catch (Exception e) {
			WmLog.e(TAG, "sendWithoutResponse: " + e.toString(), e);
		}
	}

	private void onAnswer(String message) {
		try {
			JSONArray answer = (JSONArray) JSONValue.parse(message);
			String requestUri = (String) answer.get(0);
			BlockingQueue<TonicResponseData> waiting = waitingRequests.get(requestUri);
			// An answer whose queue was already removed, for example after its send timed out, is
			// only logged.
			if (waiting == null) {
				WmLog.w(TAG, "no request for the answer: " + requestUri);
			} else {
				// offer does not block: if the queue already holds an answer, a later one for the
				// same URI is dropped.
				waiting.offer(new TonicResponseData(WmError.getSuccessResult(DOMAIN), (JSONObject) answer.get(1), (JSONObject) answer.get(2)));
			}
		} catch (Exception e) {
			WmLog.e(TAG, "invalid answer: " + message, e);
		}
	}

	private class TonicClient extends WebSocketClient {
		TonicClient(URI serverUri) {
			super(serverUri);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			WmLog.i(TAG, "onOpen: " + url);
		}

		@Override
		public void onMessage(String message) {
			WmLog.d(TAG, "onMessage: " + message);
			onAnswer(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			WmLog.i(TAG, "onClose: " + code + " : " + reason + " : " + remote);
		}

		@Override
		public void onError(Exception e) {
			WmLog.e(TAG, "onError: " + e.toString(), e);
		}
	}
}
