/*
 * Receives each BLE scan result, parses its record with Beacon.parse, and passes recognised
 * beacons to BeaconService.updateBeaconList; records that do not parse are dropped.
 */
package com.cyrevik.androidsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {

    final BeaconService service;

    BeaconScanCallback(BeaconService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Beacon beacon = Beacon.parse(scanRecord, rssi);
        if (beacon == null) return;
        service.updateBeaconList(beacon);
    }

}
