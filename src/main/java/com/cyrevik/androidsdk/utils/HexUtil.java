package com.cyrevik.androidsdk.utils;

/**
 * Utility class for hexadecimal conversions
 */
public class HexUtil {

  /** All hex digits */
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  /**
   * Convert byte array to a lowercase hex string without length padding.
   */
  public static String toHexString(byte[] bytes) {
    if (bytes.length == 0) return "";
    // Each byte becomes exactly two digits, so leading zeros survive: {0x0A, 0xFF} gives "0aff".
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // convert byte to two hex digits
      int b = bytes[i] & 0xFF;
      chars[i * 2] = HEX_DIGITS[b >>> 4];
      chars[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
    }
    // The table is uppercase, so this lowercasing is what makes the output lowercase.
    return new String(chars).toLowerCase();
  }

}
