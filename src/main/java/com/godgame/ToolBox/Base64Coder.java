package com.godgame.ToolBox;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 without line breaks. setMapType(true) switches to the URL-safe alphabet ('-' and '_'
 * for '+' and '/'); text decodes only under the map type it was encoded with.
 */
public class Base64Coder {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static int sFlags = Base64.NO_WRAP;

    public static void setMapType(boolean urlSafe) {
        sFlags = urlSafe ? (Base64.NO_WRAP | Base64.URL_SAFE) : Base64.NO_WRAP;
    }

    public static String encodeString(String s) {
        return new String(encode(s.getBytes(UTF8)));
    }

    public static String decodeString(String s) {
        return new String(decode(s), UTF8);
    }

    public static char[] encode(byte[] in) {
        return Base64.encodeToString(in, sFlags).toCharArray();
    }

    /** Throws IllegalArgumentException on text that is not Base64 of the current map type. */
    public static byte[] decode(String s) {
        return Base64.decode(s, sFlags);
    }
}
