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

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        GSGameInstance.getSharedInstance().init(null, app, null);
        prefs = app.getSharedPreferences(GSDeviceInfo.getContainerBundleID(), 0);
        GSAccount.loadDeviceAndAccountInfo();
        GSAccount.updateAccountPassword(" alice ", "p/w+?");
        GSAccount.setAccount("");
        GSAccount.setPassword("");
    }

    @After
    public void tearDown() {
        Base64Coder.setMapType(false);
    }

    @Test
    public void storedEncryptedAndRestoredOnLoad() {
        String cipher = prefs.getString(GSAccount.SP_KEY_CIPHER, "");
        assertFalse(cipher.isEmpty());
        assertFalse(cipher.contains("alice"));
        GSAccount.loadDeviceAndAccountInfo();
        assertEquals("alice", GSAccount.getAccount());
        assertEquals("p/w+?", GSAccount.getPassword());
    }

    @Test
    public void cipherOfAnotherDeviceIdIsWiped() {
        prefs.edit().putString("u", "b3RoZXItZGV2aWNl").commit();
        GSAccount.loadDeviceAndAccountInfo();
        assertEquals("", prefs.getString(GSAccount.SP_KEY_CIPHER, null));
        assertEquals("", GSAccount.getAccount());
        assertEquals("", GSAccount.getPassword());
    }

    @Test
    public void base64DecodesUnderItsOwnMapType() {
        byte[] raw = {(byte) 0xfb, (byte) 0xff, (byte) 0xbf};
        Base64Coder.setMapType(false);
        String std = new String(Base64Coder.encode(raw));
        assertArrayEquals(raw, Base64Coder.decode(std));
        Base64Coder.setMapType(true);
        String url = new String(Base64Coder.encode(raw));
        assertArrayEquals(raw, Base64Coder.decode(url));
        assertEquals("+/+/", std);
        assertEquals("-_-_", url);
        assertEquals("héllo", Base64Coder.decodeString(Base64Coder.encodeString("héllo")));
    }
}
