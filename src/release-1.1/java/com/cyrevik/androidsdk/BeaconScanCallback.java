package com.cyrevik.androidsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class BeaconScanCallback implements BluetoothAdapter.LeScanCallback {

    final BeaconService service;

    BeaconScanCallback(BeaconService service) {
        this.service = service;
    }

    @Override
    public void onLeScan(BluetoothDevice pairedDevice, int i, byte[] bytes) {
        Beacon beacon = Beacon.parse(bytes, i);
        if (beacon == null) return;
        service.updateBeaconList(beacon);
    }

}
