package com.cyrevik.androidsdk.ble;

import android.os.ParcelUuid;

import com.cyrevik.androidsdk.Beacon;
import com.cyrevik.androidsdk.utils.HexUtil;

import java.util.Arrays;

/**
 * Reads Eddystone frames (UID, URL and TLM) from the service data of an advertisement.
 */
public class AdvertisementParser {

    private static final ParcelUuid EDDYSTONE_UUID = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    private static final byte FRAME_UID = 0x00;
    private static final byte FRAME_URL = 0x10;
    private static final byte FRAME_TLM = 0x20;

    private static final String[] URL_SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] URL_EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    /**
     * Telemetry of a TLM frame.
     */
    public static class ExtendedBeaconInfo {
        /** battery voltage, mV */
        public int voltage;
        /** degrees C */
        public float temperature;
        /** advertising frames sent since power-up */
        public long frameCount;
        /** time since power-up, in 0.1 s */
        public long uptime;
        /** when the frame was parsed, ms */
        public long timestamp;
    }

    /**
     * @return the Eddystone service data of the advertisement, or null
     */
    public static byte[] extractBeaconData(AdvertisementData ad) {
        return ad.getServiceData(EDDYSTONE_UUID);
    }

    /**
     * @return a beacon for a UID or URL frame, null for any other frame
     */
    public static Beacon parseBeacon(byte[] data) {
        // Three bytes cover the frame type, byte 1 and the first payload byte. Anything shorter is
        // not a frame.
        if (data.length < 3) {
            return null;
        }

        Beacon beacon = new Beacon();
        // Byte 1 is skipped. Bytes 2-11 are the 10-byte namespace and bytes 12-17 the 6-byte
        // instance, and any later bytes are ignored.
        if (data[0] == FRAME_UID && data.length >= 18) {
            beacon.namespace = HexUtil.toHexString(Arrays.copyOfRange(data, 2, 12));
            beacon.instance = HexUtil.toHexString(Arrays.copyOfRange(data, 12, 18));
            return beacon;
        }
        if (data[0] == FRAME_URL && (data[2] & 0xff) < URL_SCHEMES.length) {
            // The unsigned check above keeps data[2] in 0-3, so indexing with the signed byte
            // stays in range.
            StringBuilder url = new StringBuilder(URL_SCHEMES[data[2]]);
            for (int i = 3; i < data.length; i++) {
                int code = data[i] & 0xff;
                if (code < URL_EXPANSIONS.length) {
                    url.append(URL_EXPANSIONS[code]);
                } else {
                    // Bytes from 14 to 255 are appended as the char with that code point.
                    url.append((char) code);
                }
            }
            beacon.description = url.toString();
            return beacon;
        }
        return null;
    }

    /**
     * @return the telemetry of a TLM frame in the advertisement, or null
     */
    public static ExtendedBeaconInfo parseExtendedInfo(AdvertisementData ad) {
        byte[] data = extractBeaconData(ad);
        // TLM needs 14 bytes: type, version, 2 for voltage, 2 for temperature, 4 for the frame
        // count and 4 for the uptime.
        if (data == null || data.length < 14 || data[0] != FRAME_TLM) {
            return null;
        }

        ExtendedBeaconInfo info = new ExtendedBeaconInfo();
        info.voltage = (data[2] & 0xff) << 8 | data[3] & 0xff;
        // Temperature is signed 8.8 fixed point: 0x1580 gives 21.5 and 0xFF80 gives -0.5.
        info.temperature = (short) ((data[4] & 0xff) << 8 | data[5] & 0xff) / 256f;
        info.frameCount = readUnsignedInt(data, 6);
        info.uptime = readUnsignedInt(data, 10);
        info.timestamp = System.currentTimeMillis();
        return info;
    }

    /**
     * This reads a big-endian unsigned 32-bit value into a long, so FF FF FF FF gives 4294967295,
     * not -1.
     */
    private static long readUnsignedInt(byte[] data, int offset) {
        return (data[offset] & 0xffL) << 24 | (data[offset + 1] & 0xffL) << 16
                | (data[offset + 2] & 0xffL) << 8 | data[offset + 3] & 0xffL;
    }
}
