/*
 * Stand-in for the Kakao sign-in SDK's com.kakao.api.KakaoResponseHandler (no registry here serves
 * that SDK). It keeps only what the Unity bridge calls: the (Context) constructor, onStart, and the
 * two answers of a Kakao call.
 */
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
    /** The bridge hands in its activity; the stand-in needs nothing from it. */
    public KakaoResponseHandler(Context context) {
    }

    /** Called when a call that needs the user (login) starts. */
    public void onStart() {
    }

    /** The call succeeded; status is HTTP-like, kakaoCode 0. */
    public abstract void onComplete(int status, int kakaoCode, JSONObject result);

    /** The call failed; result carries a "message". */
    public abstract void onError(int status, int kakaoCode, JSONObject result);
}
