/*
 * Declares native entry points for socket messages, notifications and localized strings, plus one
 * Java helper that reads a localized string with a fallback.
 */
package com.sylelor;

public class GSNativeMethod {

    public static native void sendSocketString(String str);
    public static native void receiveSocketString(String str);
    public static native void postNotificationMessage(String str);
    public static native void postNotificationMessageWithValue(String msg, String value);
    public static native boolean getSocketIsOnline();
    public static native void notifyTargetSocketResult(String strScoketTarget);
    public static native String getNativeLocalizedString(String key);
    public static native String getNeedDrt();
    
    public static boolean s_UseNativeLocalizedString = false;
    
    /**
     * Returns defaultString unless s_UseNativeLocalizedString is true and the native lookup
     * completes without an Exception. A null returned from native code is passed through as is.
     */
    public static String getSafeNativeLocalizedString(String key, String defaultString)
    {
        if(s_UseNativeLocalizedString)
        {
            try 
            {
                return getNativeLocalizedString(key);    
            }    
            catch(Exception e)
            {
            }    
        }
        return defaultString;
    }
}
