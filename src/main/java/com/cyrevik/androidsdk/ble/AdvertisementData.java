package com.cyrevik.androidsdk.ble;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The AD structures (length, type, data) of a BLE advertisement.
 */
public class AdvertisementData {

    private static final int TYPE_SERVICE_DATA_16 = 0x16;

    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> data = new ArrayList<>();

    /**
     * @return the advertisement's structures, or null if none can be read
     */
    public static AdvertisementData parse(byte[] scanRecord) {
        AdvertisementData ad = new AdvertisementData();
        int offset = 0;

        while (scanRecord != null && offset < scanRecord.length) {
            // Each structure is one length byte, then a type byte and length-1 data bytes. For
            // example, 03 16 AA FE gives type 0x16 with data AA FE, and the next offset is 4.
            int length = scanRecord[offset] & 0xff;
            // a zero length ends the significant part; a length past the end is not a structure
            if (length == 0 || offset + length >= scanRecord.length) {
                break;
            }
            ad.types.add(scanRecord[offset + 1] & 0xff);
            ad.data.add(Arrays.copyOfRange(scanRecord, offset + 2, offset + 1 + length));
            offset += length + 1;
        }

        // A null or empty record, or one whose first length byte is 0, gives null rather than an
        // empty object.
        return ad.types.isEmpty() ? null : ad;
    }

    /**
     * @return the data after the 16-bit uuid of the service data structure for uuid, or null
     */
    public byte[] getServiceData(ParcelUuid uuid) {
        for (int i = 0; i < types.size(); i++) {
            byte[] structure = data.get(i);
            if (types.get(i) != TYPE_SERVICE_DATA_16 || structure.length < 2) {
                continue;
            }
            // The 16-bit uuid is little-endian: bytes AA FE give 0xFEAA.
            int shortUuid = (structure[0] & 0xff) | (structure[1] & 0xff) << 8;
            // This expands the short uuid into the Bluetooth base uuid, so 0xFEAA becomes
            // 0000feaa-0000-1000-8000-00805f9b34fb.
            UUID full = new UUID(0x1000L | (long) shortUuid << 32, 0x800000805f9b34fbL);
            if (full.equals(uuid.getUuid())) {
                return Arrays.copyOfRange(structure, 2, structure.length);
            }
        }
        return null;
    }
}
