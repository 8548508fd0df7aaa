/*
 * Keeps the signed-in account and password in static fields and persists them in the app's
 * SharedPreferences as one encrypted string under key "c". loadDeviceAndAccountInfo has to run
 * first: it sets the Base64 device id that seeds every key derivation and prefixes every record,
 * migrates once a record written with the older key scheme, then restores the account and
 * password. updateAccountPassword writes the record back as the device id, the Base64 account, a
 * tab and the Base64 password, encrypted with a PBKDF2-derived AES key.
 */
package com.sylelor;

import android.content.Context;
import android.content.SharedPreferences;

import com.godgame.ToolBox.Base64Coder;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class GSAccount {

    /**
     * Preference key for the PBKDF2 salt string; encryptString creates it on first use and
     * decryptString only reads it.
     */
    public static final String SP_SECURE_RANDOM = "sp_secure_random";
    /**
     * Preference key for the encrypted device/account/password record; an empty value means no
     * stored login.
     */
    public static final String SP_KEY_CIPHER = "c";

    /**
     * Plain-text values start as empty strings, and stay empty until a record is decrypted or
     * updateAccountPassword runs.
     */
    private static String   sAccount     = "";
    private static String   sPassword    = "";
    /**
     * Base64 device id from preference "u"; it is both the PBKDF2 password and the prefix a
     * decrypted record must match. While it is null or empty the encrypt and decrypt methods
     * return null.
     */
    private static String   deviceUUIDBase64;
    private static String   accountBase64;
    private static String   passwordBase64;

    public static String getAccount()
    {
        return sAccount;
    }

    public static void setAccount(String acc)
    {
        sAccount = acc;
    }

    public static String getPassword()
    {
        return sPassword;
    }

    public static void setPassword(String pass)
    {
        sPassword = pass;
    }

    /**
     * Sets the in-memory values and rewrites the stored record, e.g. account "bob " and password
     * "pw" store the device id followed by B64("bob"), a tab and B64("pw"); only the stored
     * account is trimmed.
     */
    public static void updateAccountPassword(String acc, String pass)
    {
        sAccount = acc;
        sPassword = pass;

        SharedPreferences settings = getSharedPreferences();
        Base64Coder.setMapType(true);
        accountBase64 = Base64Coder.encodeString(acc.trim());
        passwordBase64 = Base64Coder.encodeString(pass);


        String result = "";
        try {
            // An exception here leaves result empty, so committing it clears the stored record
            // instead of keeping an older login.
            result = encryptString(String.format("%s%s\t%s", deviceUUIDBase64, accountBase64, passwordBase64) );
        } catch (Exception e) {

        }
        settings.edit().putString(SP_KEY_CIPHER, result).commit();
        Base64Coder.setMapType(false);

    }

    /**
     * App-private preferences file named after the container bundle id, fetched fresh by each
     * caller.
     */
    private static SharedPreferences getSharedPreferences() {
        return GSGameInstance.getSharedInstance().getContext().getSharedPreferences(GSDeviceInfo.getContainerBundleID(), Context.MODE_PRIVATE);
    }

    public static void loadDeviceAndAccountInfo()
    {
        SharedPreferences settings = getSharedPreferences();
        String rawStr = settings.getString("u", null); // Device ID
        Base64Coder.setMapType(true);
        // At most two passes: a missing id is generated and stored, and an id longer than 64
        // characters on the first pass is blanked so the second pass replaces it.
        int loadRawBinaryTryTime = 2;
        for ( int i =0 ;i < loadRawBinaryTryTime ; i++ ) {
            try{

                if (rawStr == null || rawStr.length() == 0) {
                    throw new Exception();
                }

            } catch (Exception ignore) {
                String rawStr2 = Base64Coder.encodeString(GSDeviceInfo.getUUID());
                settings.edit().putString("u", rawStr2).commit();
                // A new device id changes the key and the expected prefix, so any existing record
                // is cleared along with it.
                settings.edit().putString(SP_KEY_CIPHER, "").commit();
                rawStr = rawStr2;
            }
            // Example: a stored 80-character id becomes "" and the second pass generates a fresh
            // one; the length is not checked on the second pass.
            if( rawStr.length() > 64 && i == 0)
            {
                rawStr = "";
                continue;
            }
            break;
        }
        deviceUUIDBase64 = rawStr;


        // One-time migration flag, set false after the first attempt whether or not the old record
        // could be read.
        boolean isFirst = settings.getBoolean("IS_FIRST_GET_ACCOUNT_AND_PASSWORD", true);
        if( isFirst ) {

            String cipherStr = settings.getString(SP_KEY_CIPHER, null);

            if( cipherStr!= null && cipherStr.length() > 0 )
            {
                try {
                    String tempStr = GSAccount.decryptStringOld(cipherStr);
                    // The record's leading characters must equal the current device id, or the
                    // exception drops the migration.
                    String uuIDInCipher = tempStr.substring(0, deviceUUIDBase64.length()) ;
                    if( uuIDInCipher.compareTo( deviceUUIDBase64) != 0 ) {
                        throw new Exception();
                    }
                    String accPswStr =  tempStr.substring( deviceUUIDBase64.length() );
                    String split[] = accPswStr.split("\t");
                    if( split!= null ){
                        if( split.length > 0){
                            accountBase64 = split[0];
                            Base64Coder.setMapType(true);
                            sAccount = Base64Coder.decodeString(accountBase64);
                            Base64Coder.setMapType(false);
                        }
                        if( split.length > 1){
                            passwordBase64 = split[1];
                            Base64Coder.setMapType(true);
                            sPassword = Base64Coder.decodeString(passwordBase64);
                            Base64Coder.setMapType(false);
                        }
                    }
                    // Re-encrypts under the current PBKDF2 key so the read below can decode it;
                    // skipped unless both values are non-empty.
                    if( !sAccount.isEmpty() && !sPassword.isEmpty() ) {
                        GSAccount.updateAccountPassword(sAccount, sPassword );
                    }
                }
                catch ( Exception ignored ) {
                }
            }
            settings.edit().putBoolean("IS_FIRST_GET_ACCOUNT_AND_PASSWORD", false).commit();
        }

        // The migration above ends with the default mapping, but the cipher is read in the
        // URL-safe one it was written in.
        Base64Coder.setMapType(true);
        String cipherStr = settings.getString(SP_KEY_CIPHER, null);
        if( cipherStr!= null && cipherStr.length() > 0 ) {
            try {
                // Plain text layout is device id, Base64 account, tab, Base64 password; the prefix
                // check rejects records made for another device id.
                String tempStr = GSAccount.decryptString(cipherStr);
                String uuIDInCipher = tempStr.substring(0, deviceUUIDBase64.length()) ;
                if( uuIDInCipher.compareTo( deviceUUIDBase64) != 0 ) {
                    throw new Exception();
                }
                String accPswStr =  tempStr.substring( deviceUUIDBase64.length() );
                String split[] = accPswStr.split("\t");
                if( split!= null ) {
                    if( split.length > 0){
                        accountBase64 = split[0];
                        Base64Coder.setMapType(true);
                        sAccount = Base64Coder.decodeString(accountBase64);
                        Base64Coder.setMapType(false);
                    }
                    if( split.length > 1){
                        passwordBase64 = split[1];
                        Base64Coder.setMapType(true);
                        sPassword = Base64Coder.decodeString(passwordBase64);
                        Base64Coder.setMapType(false);
                    }
                }

            }
            catch ( Exception ignored ) {
                // Any decryption, prefix or decoding failure clears the record, so later launches
                // find no stored login.
                settings.edit().putString(SP_KEY_CIPHER, "").commit();
            }
        }

        // Leaves Base64Coder in its default mapping for other callers.
        Base64Coder.setMapType(false);
    }

    /**
     * Derives a 256-bit AES key by PBKDF2-HMAC-SHA1 over the device id with 1000 iterations and
     * the stored salt. The input is Base64-encoded before encryption and the cipher bytes after
     * it, so the result is plain text.
     */
    public static String encryptString(String unencryptedString) throws Exception {

        if( deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) {
            return null;
        }
        byte[] encrypted = null;
        String seed = deviceUUIDBase64;

        SharedPreferences sharedPreferences = getSharedPreferences();
        String secureRandom = sharedPreferences.getString(SP_SECURE_RANDOM, "");
        // The salt is made once and persisted because decryptString must derive the same key from
        // it.
        if( secureRandom.isEmpty() ){
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[32];
            random.nextBytes( bytes );
            secureRandom = new String( bytes );
            sharedPreferences.edit().putString(SP_SECURE_RANDOM, secureRandom).commit();
        }


        int iteratons = 1000;
        PBEKeySpec keySpec = new PBEKeySpec(seed.toCharArray(), secureRandom.getBytes(), iteratons, 256);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] keyBytes= keyFactory.generateSecret(keySpec).getEncoded();
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // "AES" without a mode uses the provider's default transformation; decryptString requests
        // the same name so both sides match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key );
        String text = Base64Coder.encodeString( unencryptedString );
        encrypted = cipher.doFinal(text.getBytes());

        return new String(Base64Coder.encode(encrypted));
    }

    /**
     * Reverses encryptString: same key derivation, Base64-decode, decrypt, then Base64-decode the
     * plain text. It reads the salt without ever creating one.
     */
    public static String decryptString(String encryptedString) throws Exception {

        if( deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) {
            return null;
        }
        byte [] decrypted = null;
        String seed = deviceUUIDBase64;

        SharedPreferences sharedPreferences = getSharedPreferences();
        String secureRandom = sharedPreferences.getString(SP_SECURE_RANDOM, "");

        int iteratons = 1000;
        PBEKeySpec keySpec = new PBEKeySpec(seed.toCharArray(), secureRandom.getBytes(), iteratons, 256);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] keyBytes= keyFactory.generateSecret(keySpec).getEncoded();
        SecretKeySpec key = new SecretKeySpec( keyBytes , "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE,key);
        decrypted = cipher.doFinal( Base64Coder.decode(encryptedString) );
        String text = new String(decrypted);
        return Base64Coder.decodeString( text );
    }

    private static String decryptStringOld(String encryptedString) throws Exception { //舊的解密方式，只是為了取得之前存放好的帳密應存在SharedPreferences中的資料

        if( deviceUUIDBase64 == null || deviceUUIDBase64.length() == 0) {
            return null;
        }
        byte [] decrypted = null;
        String seed = deviceUUIDBase64;

        // The key comes from a SHA1PRNG of provider "Crypto" seeded with the SHA-1 of the device
        // id and handed to KeyGenerator; if that provider is absent, getInstance throws and the
        // migration is skipped.
        byte[] btpskey = seed.getBytes();
        MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
        shaDigest.update(btpskey);
        byte[] sid = shaDigest.digest();
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        random.setSeed(sid);
        keyGen.init(random);
        SecretKey skey = keyGen.generateKey();



        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE,skey);
        decrypted = cipher.doFinal( Base64Coder.decode(encryptedString) );
        String text = new String(decrypted);
        return Base64Coder.decodeString( text );
    }
    /**
     * Implemented in native code; no method in this class calls it.
     */
    public native static String getSessionKey();
}
