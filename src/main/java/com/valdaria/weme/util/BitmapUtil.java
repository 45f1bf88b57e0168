/*
 * Decodes a stream into a Bitmap with BitmapFactory's default options; the caller keeps ownership
 * of the stream and closes it.
 */
package com.valdaria.weme.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Bitmap 유틸리티.
 */
public final class BitmapUtil {
    private BitmapUtil() {
    }

    /**
     * @return 디코딩한 Bitmap, 실패하면 null
     */
    public static Bitmap convertStreamToBitmap(InputStream in) {
        return BitmapFactory.decodeStream(in);
    }
}
