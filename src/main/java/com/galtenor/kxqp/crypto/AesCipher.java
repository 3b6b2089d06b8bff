/*
 * Encrypts strings with AES in ECB mode with PKCS5 padding and returns Base64 text. encryptString
 * turns the static key and the input into UTF-8 bytes, encryptBytes checks and encrypts them, and
 * Base64Encoder.encode renders the ciphertext.
 */
package com.galtenor.kxqp.crypto;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
  private static String key = "PLACEHOLDER_KEY_";
  
  /**
   * A null or empty value makes Preconditions throw IllegalArgumentException; every other failure
   * surfaces as RuntimeException.
   */
  public static String encryptString(final String value) {
    String encvalue=null;
    try {
      byte []enckey = key.getBytes("UTF-8");
      byte data[] = value.getBytes("UTF-8");
      byte[] encrypted = AesCipher.encryptBytes(data, enckey);
      encvalue = new String(Base64Encoder.encode(encrypted));
    }catch (UnsupportedEncodingException e) {
        throw new RuntimeException("encrypt fail!", e);
    }
    return encvalue;
  }
  
  public static byte[] encryptBytes(final byte[] value, final byte[] key) {
    Preconditions.checkNotEmpty(value, "data");
    Preconditions.checkNotEmpty(key, "key");
    // 128 >> 3 is 16, so only 16-byte keys (AES-128) pass; what counts is the key's byte length,
    // not its character count.
    if (128 >> 3 != key.length) {
      throw new RuntimeException("Invalid AES key length (must be 16 bytes)");
    }

    try {
      SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
      
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

      return cipher.doFinal(value);
    } catch (Exception e) {
      throw new RuntimeException("encrypt fail!", e);
    }
  }
}
