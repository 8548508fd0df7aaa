/*
 * Permission kinds whose ordinals serve as request codes.
 */
package com.sylelor;

public enum GSPermissionEnum 
{
    NONE,
    RECORD_AUDIO,
    RECORD_AUDIO_FOR_VOICE,
    SMS_ASK,
    SMS_SDK_MIMOPAY,
    SMS_SDK_CODAPAY,
    READ_PHONE_STATE,
    WRITE_EXTERNAL_STORAGE;

    /**
     * Any index outside 0 to 7 gives NONE, so valueOf(7) is WRITE_EXTERNAL_STORAGE while
     * valueOf(8) and valueOf(-1) are NONE.
     */
    public static GSPermissionEnum valueOf(int ordinal) 
    {
        GSPermissionEnum type;
        try {
            type = values()[ordinal];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            type = NONE;
        }
        return type;
    }
}
