/*
 * Unity host activity that stores its application context and itself in static fields during
 * onCreate. It then passes activity results to the Kakao client whenever
 * KakaoInterfaceBrokerRegstry holds a login handler.
 */
package com.valdaria.wememanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class WemeManagerActivity extends UnityPlayerActivity {
	private static final String TAG = "Unity";
	static Context context;
	static Activity activity;
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = getApplicationContext();
	    activity =this;
	  
	}
	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        Log.d(TAG, "onActivityResult()");
	        if (KakaoInterfaceBrokerRegstry.loginHandler != null) {
	        	// getKakao returns the cached client, or builds one from the current static
	        	// credentials using the context saved in onCreate.
	        	KakaoManager.getKakao(context).onActivityResult(requestCode, resultCode, data, activity, KakaoInterfaceBrokerRegstry.loginHandler);
	        }
	    }
}
