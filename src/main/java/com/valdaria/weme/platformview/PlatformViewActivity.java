/*
 * A transparent activity that opens the agreement view and hands its outcome back as the activity
 * result. It reads the requested orientation and a view type from the launching intent. For the
 * agreement type it shows the view with a callback. That callback uses the result's code as the
 * result code, adds the agreement flag only on success, and finishes. Any other type, including
 * none, finishes at once with a fixed error code.
 */
package com.valdaria.weme.platformview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;

public class PlatformViewActivity extends Activity
{
    public static class Keys
    {
    	//공통
    	public static final String COMMON_ORIENTATION = "Orientation";
    	public static final String COMMON_TYPE = "PlatformViewType";
    	
    	//약관동의창 전용
    	public static final String AGREEMENT = "Agreement";
    }
    
    private static final String TAG = "PlatformViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WmLog.d(TAG,"onCreate");
        final View mainView = new View(this);
        mainView.setBackgroundColor(Color.TRANSPARENT);

        // handleIntent runs before setContentView, and this activity is passed to
        // showAgreementView as the owner.
        handleIntent();
        setContentView(mainView);
    }

    private void handleIntent()
    {
    	Intent intent = getIntent();

    	// Falls back to portrait when the extra is absent.
    	int requestOrientation = intent.getIntExtra(Keys.COMMON_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(requestOrientation);
        
        String target = intent.getStringExtra(Keys.COMMON_TYPE);
    	 // Calling equalsIgnoreCase on the constant tolerates a null type and any letter case.
    	 if (Keys.AGREEMENT.equalsIgnoreCase(target))
    	 {
    		 WmPlatformView.WmAgreementCallback callback = new WmPlatformView.WmAgreementCallback()
    		 {
    		        @Override
    		        public void onResponse(boolean optionAgree, WmError result)
    		        {
    		        	WmLog.d(TAG,"onResponse: " + result);
    		            Intent intent = new Intent();

    		            if (result.isSuccess())
    		            {
    		                // On failure the returned intent has no Keys.AGREEMENT extra, so a
    		                // reader needs a default value.
    		                intent.putExtra(Keys.AGREEMENT, optionAgree);
    		            }

    		            // The result's own code becomes the activity result code instead of
    		            // RESULT_OK or RESULT_CANCELED.
    		            setResult(result.getCode(), intent);
    		            finish();
    		        }

    		 };
    		 WmPlatformView.showAgreementView(this, callback);
    	 }
        else
        {
            Intent returnIntent = new Intent();
            setResult(268435458, returnIntent);
            finish();
        }
    }
    
}
