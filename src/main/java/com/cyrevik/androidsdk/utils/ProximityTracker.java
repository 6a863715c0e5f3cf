/*
 * Turns per-beacon RSSI readings into proximity zones (0 near, 1 middle, 2 far) with
 * DistanceUtils. Each update smooths RSSI per beacon, tracks one leading near beacon, and moves a
 * beacon's stored zone only when its delta clears margin-based hysteresis. getZone and getDistance
 * read that stored state back, defaulting to far and 0.0 for unknown keys.
 */
package com.cyrevik.androidsdk.utils;

import java.util.HashMap;
import java.util.Map;

public class ProximityTracker {

  private Map<String, BeaconState> states = new HashMap<>();

  /**
   * Starts null; the lastBeaconKey == null check below short-circuits before this is unboxed.
   */
  private Integer lastDelta;
  private Integer rssiMargin = 5;
  private Integer nearExitMargin = 3;
  private Integer nearEnterMargin = 2;
  private Integer farExitMargin = 2;
  private Integer farMargin = 3;

  private String lastBeaconKey;

  private boolean enabled;

  private double smoothingFactor;

  private Map<String, SmoothingFilter> smoothers;

  private class BeaconState {
    private int rssi;
    private int zone;
    private double distance;

    public BeaconState(int rssi, int zone, double distance) {
      this.rssi = rssi;
      this.zone = zone;
      this.distance = distance;
    }

    public int getZone() {
      return zone;
    }

    public double getDistance() {
      return distance;
    }

    public void setDistance(double distance) {
      this.distance = distance;
    }

    public void setRssi(int rssi) {
      this.rssi = rssi;
    }

    public void setZone(int zone) {
      this.zone = zone;
    }
  }

  public ProximityTracker() {
    smoothers = new HashMap<>();
    enabled = false;
    smoothingFactor = 0.5;
  }

  public int update(String beaconKey, int rssi, int cond) {
    int zone;
    int delta;
    double distance;
    double newDistance;
    int newDelta;
    int newZone;

    int smoothedRSSI;

    delta = DistanceUtils.rssiDelta(rssi, cond);
    distance = DistanceUtils.rssiDeltaToRatio(rssi, cond);
    zone = DistanceUtils.classifyDistance(distance);

    smoothedRSSI = smoothRssi(beaconKey, rssi);

    // Close readings, with a distance ratio below 1, use the raw value so the smoother's lag does
    // not delay them.
    if (distance < 1) {
      // Don't use smoothed
      newDelta = delta;
      newDistance = distance;
      newZone = zone;
    } else {
      newDelta = DistanceUtils.rssiDelta(smoothedRSSI, cond);
      newDistance = DistanceUtils.rssiDeltaToRatio(smoothedRSSI, cond);
      newZone = DistanceUtils.classifyDistance(newDistance);
    }

    // A different beacon takes the lead only when it is near and either there is no leader or its
    // delta is more than rssiMargin (5) below the leader's; the leader is dropped once it leaves
    // zone 0.
    if (!beaconKey.equals(lastBeaconKey)) {
      if (zone == 0 && (lastBeaconKey == null || delta < (lastDelta-rssiMargin))) {
        lastBeaconKey = beaconKey;
        lastDelta = delta;
      }
    } else {
      if (zone != 0) {
        lastBeaconKey = null;
        lastDelta = 0;
      } else {
        lastDelta = delta;
      }
    }

    if (!states.containsKey(beaconKey)) {
      // The first sighting stores newZone directly, with no hysteresis.
      states.put(beaconKey, new BeaconState(newDelta, newZone, newDistance));
    } else {

      BeaconState beaconState = states.get(beaconKey);
      int currentZone = beaconState.getZone();
      beaconState.setRssi(newDelta);
      beaconState.setDistance(newDistance);

      // With cond -59, rssiFromDistance(0.5) truncates -52.98 to -52, so nearCondition is -7, and
      // farCondition below comes out as 13.
      double nearCondition = DistanceUtils.rssiDelta(
        DistanceUtils.rssiFromDistance(0.5, cond),
        cond
      );

      double farCondition = DistanceUtils.rssiDelta(
        DistanceUtils.rssiFromDistance(5.0, cond),
        cond
      );

      if (newZone != currentZone) {
        switch (currentZone) {
          case 0:
            // Leaving near requires newDelta above nearCondition + 2, e.g. above -5 when cond is
            // -59.
            if (newDelta > nearCondition + nearEnterMargin) {
              beaconState.setZone(newZone);
            }
            break;
          case 1:
            // Middle changes only when newDelta is below nearCondition - 3 or above farCondition +
            // 2, e.g. below -10 or above 15 when cond is -59.
            if (newDelta < (nearCondition-nearExitMargin) ||
              newDelta > (farCondition+farExitMargin)) {

              beaconState.setZone(newZone);
            }
            break;
          case 2:
            beaconState.setZone(newZone);
            break;
        }
      }
    }

    // Returns the raw zone of this reading, not the hysteresis-filtered stored zone.
    return zone;
  }

  public int getZone(String key) {
    if (states.containsKey(key)) {
      return states.get(key).getZone();
    }
    return 2;
  }

  public double getDistance(String key) {
    if (states.containsKey(key)) {
      return states.get(key).getDistance();
    }

    return 0.0;
  }

  private int smoothRssi(String beaconKey, int rssi) {
    SmoothingFilter f = smoothers.get(beaconKey);

    // A new filter passes its first reading through unchanged.
    if (f == null) {
      smoothers.put(beaconKey, new SmoothingFilter(smoothingFactor));
    }

    return (int) smoothers.get(beaconKey).filter(rssi);
  }

}
