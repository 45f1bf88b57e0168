/*
 * Checks this app's process state and opens other apps or pages with ACTION_VIEW intents. A bare
 * scheme is turned into a URI by toUri, so isInstalled and launchApp resolve the same URI for the
 * same input. launch adds FLAG_ACTIVITY_NEW_TASK so that a non-Activity Context can also start the
 * target.
 */
package com.valdaria.weme.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * 앱 상태와 실행 유틸리티.
 */
public final class AppUtil {
    private AppUtil() {
    }

    /**
     * @return 이 앱의 프로세스가 foreground 이면 true
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name counts, so another process
                // of this app with a suffixed name never makes the answer true.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param urlScheme 앱의 URL 스킴 (예: "myapp" 또는 "myapp://")
     * @return 스킴을 처리하는 앱이 설치되어 있으면 true, 빈 스킴은 false
     */
    public static boolean isInstalled(Context context, String urlScheme) {
        if (TextUtils.isEmpty(urlScheme)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, toUri(urlScheme));
        // Any activity that resolves the VIEW intent for the scheme URI counts as an installed
        // handler.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void launchApp(Context context, String urlScheme) {
        launch(context, toUri(urlScheme));
    }

    public static void launchViewer(Context context, String url) {
        launch(context, Uri.parse(url));
    }

    private static Uri toUri(String urlScheme) {
        return Uri.parse(urlScheme.contains("://") ? urlScheme : urlScheme + "://");
    }

    private static void launch(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without this flag, startActivity from a non-Activity context such as the Application
        // fails on Android.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
