// Stand-in for the Arena SDK: Base64 without line breaks.
package com.calrolin.bdarenaconnector.utils;

import android.util.Base64;

import java.io.IOException;

public class BDBase64 {

    public static String encodeBytes(byte[] source) {
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws IOException.
     */
    public static byte[] decode(String source) throws IOException {
        try {
            return Base64.decode(source, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
