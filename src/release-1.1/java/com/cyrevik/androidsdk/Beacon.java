package com.cyrevik.androidsdk;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.UUID;

class Beacon implements Comparable {
    /**
     * The four bytes an advertisement structure must carry before its iBeacon fields: a two-byte
     * company identifier, then type 0x02 and payload length 0x15 (21).
     */
    protected static final byte[] ibeaconPrefix = new byte[]{(byte) 0x4c, (byte) 0x00, (byte) 0x02, (byte) 0x15};
    int rssi;
    long firstSeen;
    long lastSeen;
    int major;
    int minor;
    int extra;
    int txPower;
    UUID uuid;
    public int missCount;

    protected Beacon(UUID uuid, int major, int minor, int txPower, int extra) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.extra = extra;
        firstSeen = System.currentTimeMillis();
        lastSeen = firstSeen;
    }

    public static Beacon parse(byte[] scanData, int rssi) {
        // Only the first two advertisement structures are inspected for iBeacon data
        if (scanData == null) {
            return null;
        }
        int startByte = 0;
        // A non-matching structure is skipped by its length byte plus one. A 26-length structure
        // without the iBeacon prefix does not advance startByte, so the second attempt re-reads the
        // same place.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (startByte < 0 || startByte >= scanData.length) {
                return null;
            }
            // 26 is the length byte of an iBeacon manufacturer structure: type, company ID,
            // subtype, length, 16-byte UUID, major, minor, power.
            if (scanData[startByte] != 26) {
                // A negative length byte can move startByte backwards or below zero. The check at
                // the top of the next attempt then rejects it.
                startByte += scanData[startByte] + 1;
            } else if (matchesPrefix(scanData, startByte + 2, ibeaconPrefix)) {
                Beacon beacon = fromBytes(scanData, startByte);
                if (beacon != null) {
                    beacon.rssi = rssi;
                    return beacon;
                }
            }
        }
        return null;
    }

    private static Beacon fromBytes(byte[] scanData, int startByte) {
        // Requires the 27 bytes of the structure, up to its power byte at startByte + 26.
        if (startByte < 0 || startByte + 26 >= scanData.length) {
            return null;
        }
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(scanData, startByte + 6, proximityUuidBytes, 0, proximityUuidBytes.length);
        UUID uuid = toUuid(proximityUuidBytes);
        if (uuid == null) return null;

        // Masking with 0xff stops sign extension, so each of major and minor is an unsigned 16-bit
        // value in 0..65535.
        int major = ((scanData[startByte + 22] & 0x000000ff) << 8) | (scanData[startByte + 23] & 0x000000ff);
        int minor = ((scanData[startByte + 24] & 0x000000ff) << 8) | (scanData[startByte + 25] & 0x000000ff);
        if (major < 0 || major >= 0x10000 ||
                minor < 0 || minor >= 0x10000) {
            return null;
        }

        // Both values stay signed bytes, so a calibration of 0xC5 is stored as -59. The byte past
        // the structure at startByte + 55 is read only when the record holds it and the byte at
        // startByte + 49 marks it; otherwise it is 0.
        byte txPower = scanData[startByte + 26];
        byte extra = scanData.length - startByte > 55 && scanData[startByte + 49] == 13 ? scanData[startByte + 55] : 0;

        return new Beacon(uuid, major, minor, txPower, extra);
    }

    private static boolean matchesPrefix(byte[] bytes, int startByte, byte[] prefix) {
        // Also guards against reading past the end. A negative startByte is not rejected here.
        if (prefix.length > bytes.length - startByte) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (bytes[startByte + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static UUID toUuid(byte[] bytes) {

        // Reads the 16 bytes big-endian: the first 8 become the most significant long.
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        LongBuffer longBuffer = byteBuffer.asLongBuffer();
        return new UUID(longBuffer.get(0), longBuffer.get(1));
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("Beacon{");
        builder.append("uuid=").append(uuid);
        builder.append(", major=").append(major);
        builder.append(", minor=").append(minor);
        builder.append(", txPower=").append(txPower);
        builder.append(", rssi=").append(rssi);
        builder.append(", lastSeen=").append(lastSeen);
        builder.append('}');
        return builder.toString();
    }

    protected int getMajor() {
        return major;
    }

    protected int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    protected long getLastSeen() {
        return lastSeen;
    }

    /**
     * A beacon seen in a later 3000 ms window ranks higher; within the same window the stronger
     * RSSI ranks higher, and equal ones compare as 0.
     */
    public int compareSignal(Beacon other) {

        int timeDivergence = Long.compare(lastSeen / 3000L, other.lastSeen / 3000L);

        return timeDivergence != 0 ? timeDivergence : Integer.compare(rssi, other.rssi);
    }

    protected boolean isSameBeacon(Beacon other) {
        return minor == other.minor && major == other.major && uuid.equals(other.getUuid());
    }

    protected UUID getUuid() {
        return uuid;
    }

    public String toKey() {
        return uuid.toString() + "," + major + "," + minor;
    }

    public void update(Beacon other) {
        // Exponential smoothing that weights history 70% and the new reading 30%. For example, -80
        // and a reading of -60 give -74. The cast truncates toward zero.
        rssi = (int) (rssi * 0.7 + other.rssi * 0.3);
        extra = other.extra;
        lastSeen = System.currentTimeMillis();
        if (firstSeen == 0L) {
            firstSeen = lastSeen;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareSignal((Beacon) o);
    }
}
