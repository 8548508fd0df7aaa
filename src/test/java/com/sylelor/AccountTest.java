/*
 * Robolectric tests of GSAccount's encrypted storage of the account and password in the game's
 * SharedPreferences. They cover the round trip, migration from a legacy cipher, and wiping a
 * cipher tied to a different device id. They also check that Base64Coder decodes text under the
 * map type it was encoded with. Every test starts from credentials that setUp stores and then
 * blanks in memory.
 */
package com.sylelor;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.godgame.ToolBox.Base64Coder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Only a context is given; no GL view or activity is needed by the account code.
        GSGameInstance.getSharedInstance().init(null, app, null);
        prefs = app.getSharedPreferences(GSDeviceInfo.getContainerBundleID(), 0);
        GSAccount.loadDeviceAndAccountInfo();
        // The padded account and a password holding '/', '+' and '?' are stored; the tests expect
        // the account back trimmed and the password unchanged.
        GSAccount.updateAccountPassword(" alice ", "p/w+?");
        // Blanking the in-memory values means later assertions see only what
        // loadDeviceAndAccountInfo restores from storage.
        GSAccount.setAccount("");
        GSAccount.setPassword("");
    }

    @After
    public void tearDown() {
        // The map type is static, so the URL-safe mode set by some tests is reset to keep later
        // tests on the standard alphabet.
        Base64Coder.setMapType(false);
    }

    @Test
    public void storedEncryptedAndRestoredOnLoad() {
        String cipher = prefs.getString(GSAccount.SP_KEY_CIPHER, "");
        assertFalse(cipher.isEmpty());
        // The plain account name must not appear in the stored text.
        assertFalse(cipher.contains("alice"));
        GSAccount.loadDeviceAndAccountInfo();
        assertEquals("alice", GSAccount.getAccount());
        assertEquals("p/w+?", GSAccount.getPassword());
    }

    @Test
    public void legacyCipherIsMigratedAndKept() throws Exception {
        // The device's legacy "Crypto" provider, here the JVM's own SHA1PRNG under that name.
        Security.addProvider(new Provider("Crypto", "1", "") {{
            put("SecureRandom.SHA1PRNG", "sun.security.provider.SecureRandom");
        }});
        try {
            String id = prefs.getString("u", "");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            // The SHA-1 of the device id seeds the PRNG, which seeds the AES key generator, so the
            // same id always gives the same legacy key.
            random.setSeed(MessageDigest.getInstance("SHA-1").digest(id.getBytes()));
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(random);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyGen.generateKey());
            Base64Coder.setMapType(true);
            // The legacy plain text is the device id, the Base64 account, a tab, then the Base64
            // password, all under the URL-safe alphabet.
            String plain = id + Base64Coder.encodeString("bob") + "\t" + Base64Coder.encodeString("pw2");
            String legacy = new String(Base64Coder.encode(cipher.doFinal(Base64Coder.encodeString(plain).getBytes())));
            // The flag marks this as the first account read, which sends loading down the legacy
            // path.
            prefs.edit().putString(GSAccount.SP_KEY_CIPHER, legacy).putBoolean("IS_FIRST_GET_ACCOUNT_AND_PASSWORD", true).commit();
            GSAccount.loadDeviceAndAccountInfo();
            // After the first load migrates the cipher, blanking memory makes the second load
            // prove the migrated form was stored and reads back.
            GSAccount.setAccount("");
            GSAccount.loadDeviceAndAccountInfo();
            assertEquals("bob", GSAccount.getAccount());
            assertEquals("pw2", GSAccount.getPassword());
        } finally {
            // Removed so that other tests never see the added provider.
            Security.removeProvider("Crypto");
        }
    }

    @Test
    public void cipherOfAnotherDeviceIdIsWiped() {
        // Replacing the stored device id makes the cipher that setUp wrote belong to another id.
        prefs.edit().putString("u", "b3RoZXItZGV2aWNl").commit();
        GSAccount.loadDeviceAndAccountInfo();
        assertEquals("", prefs.getString(GSAccount.SP_KEY_CIPHER, null));
        assertEquals("", GSAccount.getAccount());
        assertEquals("", GSAccount.getPassword());
    }

    @Test
    public void base64DecodesUnderItsOwnMapType() {
        // The assertions below check that these bytes encode to "+/+/" in the standard alphabet
        // and "-_-_" in the URL-safe one.
        byte[] raw = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf};
        Base64Coder.setMapType(false);
        String std = new String(Base64Coder.encode(raw));
        assertArrayEquals(raw, Base64Coder.decode(std));
        Base64Coder.setMapType(true);
        String url = new String(Base64Coder.encode(raw));
        assertArrayEquals(raw, Base64Coder.decode(url));
        assertEquals("+/+/", std);
        assertEquals("-_-_", url);
        // Non-ASCII text round-trips through the UTF-8 string helpers.
        assertEquals("héllo", Base64Coder.decodeString(Base64Coder.encodeString("héllo")));
    }
}
