/*
 * Decodes WebP data through the libwebp JNI binding into an ARGB_8888 Bitmap. The file variant
 * first reads the bytes from external storage. Both variants return null on any failure.
 */
package com.telvator.bfglib;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.webp.libwebpJNI;

import java.nio.ByteBuffer;

public class bfgWebp {
    private static final String TAG = "bfgWebp";

    public static Bitmap decodeWebPFromData(byte[] data, float scale) {
        int[] width = new int[1];
        int[] height = new int[1];
        Bitmap bmp = null;
        libwebpJNI webp = new libwebpJNI();

        try {
            // A result of 0 means the data has no valid WebP header; on success it fills width and
            // height.
            if (webp.WebPGetInfo(data, data.length, width, height) == 0) {
                return bmp;
            }

            byte[] bytes = webp.WebPDecodeARGB(data, data.length, width, height);
            if (bytes == null) {
                return bmp;
            }

            // Four bytes per pixel. ByteBuffer reads big-endian, so each pixel's first byte,
            // alpha, becomes the high byte of its ARGB int.
            int[] intArr = new int[bytes.length / 4];
            ByteBuffer.wrap(bytes).asIntBuffer().get(intArr);

            // The dimensions are checked again after decoding, before the Bitmap is created.
            if (width[0] <= 0 || height[0] <= 0) {
                return bmp;
            }

            bmp = Bitmap.createBitmap(intArr, width[0], height[0], Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any decoder or Bitmap exception also gives null.
            return null;
        }
        return bmp;

    }

    public static Bitmap decodeWebPFromFile(String path) {
        Bitmap bmp = null;
        byte[] data = bfgUtils.dataWithContentsOfExternalFile(path);
        // A missing or unreadable file gives null without calling the decoder.
        if (data != null) {
            bmp = decodeWebPFromData(data, 1.0f);
        }
        return bmp;
    }


}
