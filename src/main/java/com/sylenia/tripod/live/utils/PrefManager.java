/*
 * Reads and writes values in one private SharedPreferences file. One pair of methods stores
 * strings DES-encrypted and Base64-encoded. The key material for that encryption is read from the
 * same file under B_KEY, falling back to "Tripod", each time encryptIt or decryptIt runs.
 * safeSaveString and getSafeString belong together for a key: getString on such a key returns the
 * encoded text, and getSafeString on a plain value tries to decrypt it.
 */
package com.sylenia.tripod.live.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.sylenia.tripod.live.log.BLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PrefManager {

  private static final String TAG = PrefManager.class.getSimpleName();

  /**
   * Builds a DES key from the UTF-8 bytes of the B_KEY preference, encrypts the value's UTF-8
   * bytes and Base64-encodes the result. If any caught exception occurs, it logs and returns the
   * value unchanged, so safeSaveString then stores plain text. A null value throws
   * NullPointerException, which is not caught.
   */
  private static String encryptIt(String value, Context context) {

    try {
      DESKeySpec keySpec = new DESKeySpec(
          PrefManager.getString(context, TripodConstants.B_KEY, "Tripod").getBytes("UTF8"));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      SecretKey key = keyFactory.generateSecret(keySpec);

      byte[] clearText = value.getBytes("UTF8");

      // Cipher is not thread safe
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.ENCRYPT_MODE, key);

      // Base64.DEFAULT inserts line breaks, and decryptIt decodes with the same flag.
      String encrypedValue = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);
      return encrypedValue;
    } catch (InvalidKeyException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (UnsupportedEncodingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (InvalidKeySpecException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (NoSuchAlgorithmException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (BadPaddingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (NoSuchPaddingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (IllegalBlockSizeException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    }

    return value;
  }

  /**
   * Reverses encryptIt using the key material stored under B_KEY now, so changing B_KEY after
   * saving changes the key used here. If decryption throws a caught exception, the stored Base64
   * text is returned instead of plain text. The result is built with the platform default charset.
   */
  private static String decryptIt(String value, Context context) {

    try {
      DESKeySpec keySpec = new DESKeySpec(
          PrefManager.getString(context, TripodConstants.B_KEY, "Tripod").getBytes("UTF8"));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      SecretKey key = keyFactory.generateSecret(keySpec);

      // Malformed Base64 makes decode throw IllegalArgumentException, which none of the handlers
      // below catch.
      byte[] encrypedPwdBytes = Base64.decode(value, Base64.DEFAULT);
      // cipher is not thread safe
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.DECRYPT_MODE, key);
      byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
      String decryptedValue = new String(plainTextPwdBytes);

      Log.d(TAG, "Decrypted value");

      return decryptedValue;
    } catch (InvalidKeyException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (UnsupportedEncodingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (InvalidKeySpecException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (NoSuchAlgorithmException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (BadPaddingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (NoSuchPaddingException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    } catch (IllegalBlockSizeException e) {
      BLog.e(TAG, "" + e.getLocalizedMessage());
    }

    return value;
  }

  /**
   * Every getter and setter opens the same file by name, so keys from all of them share one
   * namespace.
   */
  public static boolean getBool(Context context, String key, boolean defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE);
    return prefs.getBoolean(key, defaultVal);
  }

  /**
   * Like the other getters, a key holding a value of another type throws ClassCastException.
   */
  public static int getInt(Context context, String key, int defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE);
    return prefs.getInt(key, defaultVal);
  }

  /**
   * Decrypts the string that safeSaveString stored, or returns defaultVal when there is none.
   */
  public static String getSafeString(Context context, String key, String defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE);
    String cryptText = prefs.getString(key, null);
    return cryptText == null ? defaultVal : PrefManager.decryptIt(cryptText, context);
  }

  /**
   * Returns stored text verbatim, so keys written by safeSaveString come back as Base64
   * ciphertext. encryptIt and decryptIt use this method to fetch their key material.
   */
  public static String getString(Context context, String key, String defaultVal) {
    SharedPreferences prefs = context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE);
    return prefs.getString(key, defaultVal);
  }

  /**
   * apply() updates the in-memory values at once and writes to disk asynchronously, so a read
   * right after already sees the new value.
   */
  public static void safeSaveString(Context context, String key, String value) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(key, PrefManager.encryptIt(value, context));
    editor.apply();
  }

  public static void saveBool(Context context, String key, boolean isValid) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
    editor.putBoolean(key, isValid);
    editor.apply();
  }

  public static void saveInt(Context context, String key, int value) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public static void saveString(Context context, String key, String value) {
    SharedPreferences.Editor editor =
        context.getSharedPreferences(TripodConstants.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(key, value);
    editor.apply();
  }
}
