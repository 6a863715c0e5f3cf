/*
 * Runs the BLE scan cycle on the service's scan looper, driven by message codes. Code 2 starts a
 * 2.5 s scan window and posts 1. Code 1 stops the scan, runs scanCampaigns and, while rescanCount
 * is positive, posts 2 again. Code 3 refetches the configuration, 4 stops scanning and quits the
 * looper, and 5 and 6 set how many follow-up cycles run.
 */
package com.cyrevik.androidsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ScanHandler extends Handler {

    final BeaconService service;
    private int rescanCount;

    public ScanHandler(BeaconService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: { // scan window elapsed
                finishScanCycle();

                break;
            }

            // There is no break: after arming 400 follow-up cycles, execution falls through to
            // start a scan.
            case 5: {
                rescanCount = 400;
            }
            case 2: { // start a scan
                startScan();

                break;
            }

            case 3: { // refresh configuration
                service.fetchConfig();

                if (service.syncScanReceiver()) {
                    service.scanHandler.sendEmptyMessage(2);
                } else {
                    // Dont run again!
                    service.stopSelf();
                }
                break;
            }

            case 4: { // stop scanning
                service.bluetoothAdapter.stopLeScan(service.leScanCallback);
                service.scanLooper.quit();
                break;
            }

            case 6: {
                rescanCount = 1;
                break;
            }
        }
    }

    private void startScan() {
        if (!service.bluetoothAdapter.isEnabled()) {
            Log.d("BeaconService", "BLUETOOTH DISABLED");
            return;
        }

        // A pending 1 or 2 means a cycle is already under way, so no second scan starts.
        if (service.scanHandler.hasMessages(2) ||
                service.scanHandler.hasMessages(1)) {

            Log.d("BeaconService", "ALREADY SCANNING");
            return;
        }

        // configuration is refreshed after one day
        boolean needNewConfiguration = service.lastUpdateTime + 86400000L < System.currentTimeMillis();

        // 86400000 ms is one day since lastUpdateTime. Message 3 refetches the configuration and
        // posts 2 again only if syncScanReceiver returns true; otherwise the service stops.
        if (needNewConfiguration) {
            service.scanHandler.sendEmptyMessage(3);
            return;
        }

        if (service.config == null) {
            return;
        }

        service.lastScanTime = System.currentTimeMillis();

        service.bluetoothAdapter.startLeScan(service.leScanCallback);
        service.scanHandler.sendEmptyMessageDelayed(1, 2500L);
    }

    private void finishScanCycle() {

        service.bluetoothAdapter.stopLeScan(service.leScanCallback);

        service.scanCampaigns();

        // Each finished window uses up one count, so 6 gives one more cycle and 5 gives 400 after
        // the first.
        if (rescanCount > 0) {
            service.scanHandler.sendEmptyMessage(2);
            rescanCount--;
        }
    }
}
