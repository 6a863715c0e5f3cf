package com.cyrevik.androidsdk.utils;

public class DistanceUtils {

  public static int rssiDelta(int rssi, int cond) {
    return cond - rssi;
  }

  public static int rssiFromDistance(double distance, int cond) {
    // Inverse of a 20·log10 distance law: distance 0.5 gives cond + 6, distance 5 gives cond − 13
    // (cast truncates toward zero).
    return (int) (cond - 20.0 * Math.log10(distance));
  }

  /**
   * Convert a rssi value into the distance relative to the activation distance.
   */
  public static double rssiDeltaToRatio(int rssi, int condition) {
    // Ratio 10^((condition − rssi − 41) / 20); when rssi = condition − 41 the ratio is 1.0, and
    // each 20 units more of difference is ×10.
    return Math.pow(10.0, (condition - rssi-41) / (10 * 2.0));
  }

  /**
   * Classify a distance into zones:
   * ZONE_NEAR = 0;
   * ZONE_MIDDLE = 1;
   * ZONE_FAR = 2;
   * ZONE_INVALID = -1;
   */
  public static int classifyDistance(double distance) {
    // The bounds are inclusive, so exactly 0.5 is near and exactly 5 is middle.
    if (distance < 0) return -1;
    if (distance <= 0.5) return 0;
    if (distance <= 5) return 1;
    return 2;
  }

}
