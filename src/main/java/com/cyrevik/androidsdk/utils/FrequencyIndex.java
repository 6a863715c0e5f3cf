package com.cyrevik.androidsdk.utils;

import java.util.HashMap;

/**
 * @hide
 *
 * Index from an int key (a packed major and minor) to an int value (a position in a list).
 */
public class FrequencyIndex {

  private final HashMap<Integer, Integer> values;

  public FrequencyIndex(int initialCapacity, float loadFactor) {
    values = new HashMap<>(initialCapacity, loadFactor);
  }

  public void put(int key, int value) {
    values.put(key, value);
  }

  /**
   * @return the value stored for key, or -1 if there is none
   */
  public int get(int key) {
    Integer value = values.get(key);
    // A stored -1 cannot be told apart from a missing key. Values are meant to be list positions,
    // 0 or more.
    return value == null ? -1 : value;
  }
}
