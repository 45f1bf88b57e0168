/*
 * Answers whether this app's own manifest declares given permissions or an activity. Each method
 * asks the PackageManager for this package's PackageInfo with only the needed section filled in.
 * Each answers false rather than throwing when the package can't be found.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * AndroidManifest.xml 에 선언된 내용을 확인한다.
 */
public final class AndroidManifestUtil {
    private AndroidManifestUtil() {
    }

    /**
     * @return 모든 권한이 선언되어 있으면 true
     */
    public static boolean checkPermissions(Context context, List<String> permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none, so that case gives
            // false; an empty permissions list against a non-null array gives true, since
            // containsAll of nothing holds.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).containsAll(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return Activity 가 선언되어 있으면 true
     */
    public static boolean checkActivity(Context context, String activityName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    // ActivityInfo.name holds the fully qualified class name, so activityName must
                    // be given in the same form to match.
                    if (activityName.equals(activity.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
}
