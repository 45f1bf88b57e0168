/*
 * Performs one blocking HTTP request over HttpURLConnection and wraps the outcome in
 * HttpResponseData. request checks connectivity, sends the headers and an optional entity body,
 * and reads the error stream for statuses of 400 and above or the input stream otherwise. The body
 * becomes a Bitmap or a UTF-8 string, and toResponseData then maps the outcome to a ResponseData
 * for callers. Connectivity and I/O failures are reported as status -1 together with a WmError
 * code.
 */
package com.valdaria.weme.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.BitmapUtil;
import com.valdaria.weme.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * HTTP GET/POST 요청. 응답 본문은 문자열 또는 Bitmap 으로 반환한다.
 */
public final class HttpManager {
    private static final String TAG = "HttpManager";
    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    public enum HttpResponseType {
        STRING,
        BITMAP
    }

    private HttpManager() {
    }

    public static HttpResponseData requestGET(Context context, String url, Map<String, String> header, HttpResponseType type) {
        return request(context, "GET", url, header, null, type);
    }

    public static HttpResponseData requestPOST(Context context, String url, Map<String, String> header, HttpEntity entity,
                                               HttpResponseType type) {
        return request(context, "POST", url, header, entity, type);
    }

    private static HttpResponseData request(Context context, String method, String url, Map<String, String> header,
                                            HttpEntity entity, HttpResponseType type) {
        // without the query, which can carry an access token
        WmLog.d(TAG, method + " " + url.split("\\?")[0]);
        // A null context skips the connectivity check and goes straight to the request.
        if (context != null && !NetworkUtil.isNetworkConnected(context)) {
            return new HttpResponseData(-1, null, 268435460);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The entity's content type, when present, is set after the caller's headers, so it
            // replaces any Content-Type given there.
            if (entity != null) {
                connection.setDoOutput(true);
                if (entity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
            }

            int statusCode = connection.getResponseCode();
            // getErrorStream can return null, and the null check below then leaves the content
            // null.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            Object content = null;
            if (in != null) {
                // A Bitmap is decoded only for statuses below 300; for any other status the body
                // is read as text, even when a Bitmap was requested.
                if (type == HttpResponseType.BITMAP && statusCode < 300) {
                    content = BitmapUtil.convertStreamToBitmap(in);
                } else {
                    content = readString(in);
                }
                in.close();
            }
            // Any status outside 200-299, such as 304 or 404, gives errorCode 268435462 (server
            // error) while keeping the real status code.
            return new HttpResponseData(statusCode, content, statusCode >= 200 && statusCode < 300 ? 0 : 268435462);
        } catch (SocketTimeoutException e) {
            WmLog.e(TAG, e.toString(), e);
            return new HttpResponseData(-1, null, 268435461);
        } catch (IOException e) {
            WmLog.e(TAG, e.toString(), e);
            return new HttpResponseData(-1, null, 268435462);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects the whole body in 4096-byte chunks and decodes it as UTF-8 only at the end, so
     * multi-byte characters split across chunks stay intact.
     */
    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[4096];
        int read;
        while ((read = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, read);
        }
        return buffer.toString("UTF-8");
    }

    /**
     * HTTP 응답. 2xx 만 성공이다.
     */
    public static class HttpResponseData {
        private final int statusCode;
        private final Object content;
        private final int errorCode;

        HttpResponseData(int statusCode, Object content, int errorCode) {
            this.statusCode = statusCode;
            this.content = content;
            this.errorCode = errorCode;
        }

        public boolean isSuccess() {
            return errorCode == 0;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @return String 또는 Bitmap
         */
        public Object getContent() {
            return content;
        }

        public ResponseData toResponseData(String domain) {
            if (isSuccess()) {
                return new ResponseData(WmError.getSuccessResult(domain), content);
            }
            // The message overrides WmError's default. For example, no network gives code
            // 268435460 with the message "HTTP status: -1" rather than "network is not connected".
            return new ResponseData(WmError.getResult(domain, errorCode, "HTTP status: " + statusCode));
        }

        @Override
        public String toString() {
            return "HttpResponseData [statusCode=" + statusCode + ", content="
                    + (content instanceof Bitmap ? "Bitmap" : content) + "]";
        }
    }
}
