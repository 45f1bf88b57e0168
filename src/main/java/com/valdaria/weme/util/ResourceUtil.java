/*
 * Looks up this package's resources by name and type at run time through getIdentifier. An unknown
 * name gives id 0, so getLayout and getColor then throw Resources.NotFoundException, while
 * getDrawableId just returns 0.
 */
package com.valdaria.weme.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 이름으로 리소스를 찾는다.
 */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static View getLayout(Context context, String name) {
        // Inflated with a null parent, so the root's layout parameters are not applied until the
        // caller adds the view to a parent.
        return LayoutInflater.from(context).inflate(getResourceId(context, name, "layout"), null);
    }

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getColor(Context context, String name) {
        return context.getResources().getColor(getResourceId(context, name, "color"));
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }
}
