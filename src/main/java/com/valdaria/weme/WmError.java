/*
 * Immutable result value returned by SDK calls: a domain naming the area that produced it, a
 * numeric code where 0 means success, a message, and optional extra data. When no message is
 * given, the constructor fills one in from getDefaultMessage; the static getResult helpers are
 * thin wrappers over the constructors.
 */
package com.valdaria.weme;

/**
 * SDK 처리 결과 정보. 코드 0이 성공이다.
 */
public final class WmError {
    private final String domain;
    private final int code;
    private final String message;
    /**
     * Has no getter; it appears only in toString, and only when non-null.
     */
    private final Object data;

    public WmError(String domain, int code, String message) {
        this(domain, code, message, null);
    }

    public WmError(String domain, int code, String message, Object data) {
        this.domain = domain;
        this.code = code;
        // A caller's message, even an empty one, takes precedence over the default. For example,
        // code 268435462 with the message "HTTP status: 404" keeps that message rather than
        // "server error".
        this.message = message != null ? message : getDefaultMessage(code);
        this.data = data;
    }

    public static WmError getResult(String domain, int code) {
        return new WmError(domain, code, null);
    }

    public static WmError getResult(String domain, int code, String message) {
        return new WmError(domain, code, message);
    }

    public static WmError getResult(String domain, int code, String message, Object data) {
        return new WmError(domain, code, message, data);
    }

    public static WmError getSuccessResult(String domain) {
        return new WmError(domain, 0, null);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    private static String getDefaultMessage(int code) {
        switch (code) {
            case 0: return "success";
            case -1: return "cancelled";
            case 268435457: return "failed";
            case 268435458: return "invalid parameter";
            case 268435459: return "not supported";
            case 268435460: return "network is not connected";
            case 268435461: return "no response";
            case 268435462: return "server error";
            case 268435463: return "parse error";
            case 268435464: return "upgrade needed";
            case 268435465: return "maintenance";
            case 268435466: return "user cancelled";
            case 268435467: return "service finished";
            case 268435469: return "invalid data";
            case 268435470: return "not initialized";
            // Any code not listed gets an empty message.
            default: return "";
        }
    }

    @Override
    public String toString() {
        return "WmError [domain=" + domain + ", code=" + code + ", message=" + message
                + (data != null ? ", data=" + data : "") + "]";
    }
}
