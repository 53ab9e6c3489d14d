/*
 * Tests the preference helpers under Robolectric. Plain values from PrefManager land unchanged in
 * the private PREFS_FILE_NAME file. safeSaveString stores DES-encrypted Base64 text keyed by the
 * text saved under B_KEY, and stores the value as given when that key text is too short. Utils
 * keeps its values outside PrefManager's file. desDecrypt redoes the decryption on its own, so the
 * stored form is checked without relying on PrefManager's reading side.
 */
package com.sylenia.tripod.live.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reverses the expected storage form: Base64-decode, then DES with a key built from the UTF-8
     * bytes of keyText. DESKeySpec needs at least 8 bytes and throws InvalidKeyException for
     * fewer, which is why short key texts get their own test.
     */
    private String desDecrypt(String stored, String keyText) throws Exception {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyText.getBytes("UTF8"))));
        return new String(cipher.doFinal(Base64.decode(stored, Base64.DEFAULT)), "UTF8");
    }

    @Test
    public void plainValuesAreStoredInThePrivateFileAndReadBack() {
        // Each getter returns its default until a value is saved, and the saved value afterwards.
        assertFalse(PrefManager.getBool(ctx, TripodConstants.IS_TRIPOD_KEY_VALID, false));
        assertEquals(7, PrefManager.getInt(ctx, "n", 7));
        assertEquals("none", PrefManager.getString(ctx, TripodConstants.APP_KEY, "none"));

        PrefManager.saveBool(ctx, TripodConstants.IS_TRIPOD_KEY_VALID, true);
        PrefManager.saveInt(ctx, "n", 42);
        PrefManager.saveString(ctx, TripodConstants.APP_KEY, "key-1");

        assertTrue(PrefManager.getBool(ctx, TripodConstants.IS_TRIPOD_KEY_VALID, false));
        assertEquals(42, PrefManager.getInt(ctx, "n", 7));
        assertEquals("key-1", PrefManager.getString(ctx, TripodConstants.APP_KEY, "none"));
        // Reading the raw file shows the value sits under the literal name APP_KEY, untransformed.
        assertEquals("key-1", ctx.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE)
                .getString("APP_KEY", null));
    }

    @Test
    public void safeSaveStringStoresDesBase64TextThatDecryptsWithBKey() throws Exception {
        // B_KEY is saved in plain text first, because its text becomes the DES key for
        // safeSaveString and getSafeString.
        PrefManager.saveString(ctx, TripodConstants.B_KEY, "k3y-text-1");
        PrefManager.safeSaveString(ctx, TripodConstants.APP_SECRET, "the secret");

        String stored = PrefManager.getString(ctx, TripodConstants.APP_SECRET, null);
        assertNotEquals("the secret", stored);
        assertEquals("the secret", desDecrypt(stored, "k3y-text-1"));
        assertEquals("the secret", PrefManager.getSafeString(ctx, TripodConstants.APP_SECRET, "abcd"));
        // A missing key returns the given default unchanged rather than trying to decrypt it.
        assertEquals("a-b c", PrefManager.getSafeString(ctx, "absent", "a-b c"));
    }

    @Test
    public void aBKeyShorterThanEightBytesStoresThePlainValue() {
        PrefManager.safeSaveString(ctx, "s", "plain value"); // default key text "Tripod" is 6 bytes
        assertEquals("plain value", PrefManager.getString(ctx, "s", null));

        // Five bytes is also under the 8 DES needs, so the value is again stored as given instead
        // of the call failing.
        PrefManager.saveString(ctx, TripodConstants.B_KEY, "short");
        PrefManager.safeSaveString(ctx, "s", "other");
        assertEquals("other", PrefManager.getString(ctx, "s", null));
    }

    @Test
    public void utilsPreferenceHelpersUseTheDefaultFile() {
        // Before anything is saved, the username is null and the session and login flags are
        // false.
        assertNull(Utils.getDefaults(Utils.USERNAME, ctx));
        assertFalse(Utils.isSessionAlive(ctx));
        assertFalse(Utils.isUserLoggedIn(ctx));

        Utils.saveUsername(ctx, "ann");
        Utils.saveIsAlive(ctx, true);
        Utils.setUserLoggedIn(ctx, true);

        assertEquals("ann", Utils.getDefaults("username", ctx));
        assertTrue(Utils.isSessionAlive(ctx));
        assertTrue(Utils.isUserLoggedIn(ctx));
        // The username is not found through PrefManager, so Utils writes it to another preferences
        // file.
        assertNull(PrefManager.getString(ctx, "username", null));

        // The alive flag can be cleared again, not only set.
        Utils.saveIsAlive(ctx, false);
        assertFalse(Utils.isSessionAlive(ctx));
    }

    @Test
    public void utilsSmallHelpers() {
        // getFileProvider appends .fileprovider to its argument. getJson gives Gson's "null" for
        // null and, for HeightWidth, width before height.
        assertEquals("app.fileprovider", Utils.getFileProvider("app"));
        assertEquals("null", Utils.getJson(null));
        com.sylenia.tripod.live.model.HeightWidth hw = new com.sylenia.tripod.live.model.HeightWidth();
        hw.width = 3;
        hw.height = 4;
        assertEquals("{\"width\":3,\"height\":4}", Utils.getJson(hw));
        // The result depends on the SDK level Robolectric runs the test at.
        assertTrue(Utils.isMarshmallow());
    }
}
