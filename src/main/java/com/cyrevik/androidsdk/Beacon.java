/*
 * Holds one beacon sighting, built either from raw advertisement bytes or from decrypted service
 * data, and tracks its signal and visit timing. parse walks at most two advertisement structures
 * looking for the iBeacon layout, then hands the structure start to parseBeacon, which reads UUID,
 * major, minor and tx power. decode takes a 19-byte payload and runs 32 TEA-style rounds over its
 * first 8 bytes to get major and minor under a fixed UUID. Later sightings are folded in with
 * update. evaluateVisit and shouldNotify then use lastSeen, firstSeen, lastNotified and state to
 * debounce enter and exit events and to limit notifications to one a minute.
 */
package com.cyrevik.androidsdk;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * A beacon read from an advertisement: iBeacon, Eddystone UID or URL, or the SDK's service data.
 */
public class Beacon implements Comparable {

    /**
     * parse matches this two bytes after a structure's length byte; parseBeacon reads every field
     * relative to that length byte.
     */
    protected static final byte[] PREFIX = new byte[]{76, 0, 2, 21};
    /* ~3 s */
    static final long SIGNAL_MAX_AGE = 3000L;


    /**
     * Stored upper-cased by both the constructor and toUuid, so toKey and findCampaign lookups
     * always see one letter case.
     */
    private String uuid;
    int major;
    int minor;
    int txPower;
    int rssi;
    /**
     * Left at 0 unless parseBeacon finds the longer layout; update copies the newest value instead
     * of smoothing it.
     */
    int extra;

    /** Hex string of the raw data, trailing zeros removed */
    String hexData;

    /**
     * All three times start at construction; update refreshes lastSeen, evaluateVisit resets
     * firstSeen and lastNotified on enter, and shouldNotify advances lastNotified.
     */
    long lastSeen;
    private long lastNotified;
    long firstSeen;

    public String namespace;
    public String instance;
    public String description;

    private String campaign;
    /**
     * Counts evaluateVisit calls made while out of range. It starts at 2 so the first in-range
     * evaluation reports an enter; BeaconMatcher accepts only state <= 3.
     */
    public int state;

    // 0 = immediate, 1 = near, 2 = far; anything else = unknown
    private int proximity;

    /**
     * Used by decode, which sets rssi afterwards only through update.
     */
    protected Beacon(String uuid, int major, int minor, int txPower, int extra) {
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.extra = extra;
        this.state = 2;
        lastSeen = lastNotified = firstSeen = System.currentTimeMillis();
    }

    /**
     * Used by parseBeacon, which fills uuid and the fields itself.
     */
    public Beacon() {
        this.state = 2;
        lastSeen = lastNotified = firstSeen = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Beacon{");
        sb.append("uuid=").append(uuid);
        sb.append(", major=").append(major);
        sb.append(", minor=").append(minor);
        sb.append(", txPower=").append(txPower);
        sb.append(", rssi=").append(rssi);
        sb.append('}');
        return sb.toString();
    }

    protected int getTxPower() {
        return txPower;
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
     * A beacon seen in a later SIGNAL_MAX_AGE window ranks higher; within the same window the
     * stronger RSSI ranks higher, and equal ones compare as 0.
     */
    public int compareSignal(Beacon o) {
        // Integer division puts times into 3 s buckets: lastSeen 7000 and 8999 both fall in bucket
        // 2 and are ranked by RSSI, while 9000 is bucket 3 and ranks higher whatever its RSSI.
        int byAge = Long.compare(lastSeen / SIGNAL_MAX_AGE, o.lastSeen / SIGNAL_MAX_AGE);

        return byAge != 0 ? byAge : Integer.compare(rssi, o.rssi);
    }

    @Override
    public int compareTo(Object another) {
        // Any non-Beacon argument makes the cast throw ClassCastException.
        return compareSignal((Beacon) another);
    }

    void setHexData(byte[] buffer) {
        // Only trailing zeros go: {0x0a, 0x00, 0x1f, 0x00, 0x00} becomes "0a001f", and an empty or
        // all-zero buffer gives "".
        this.hexData = toHex(trimTrailingZeros(buffer));
    }

    private byte[] trimTrailingZeros(byte[] buffer) {
        int i = buffer.length;

        while (i > 0 && buffer[i - 1] == 0)
            i--;

        return Arrays.copyOf(buffer, i);
    }


    protected String getUuid() {
        return uuid;
    }

    /**
     * Decodes TEA encrypted data from the SDK's service data. The actual Beacon stuff is encrypted.
     */
    static Beacon decode(byte[] raw) {
        // Exactly 19 bytes are required, though only the first 8 are read.
        if (raw == null || raw.length != 19)
            return null;

        // bytesToInt is little-endian and returns a signed int, so y and z can start negative; mix
        // masks every result back to 32 bits.
        long y = bytesToInt(raw[0], raw[1], raw[2], raw[3]);
        long z = bytesToInt(raw[4], raw[5], raw[6], raw[7]);

        long k0 = 123456L, k1 = 129996L, k2 = 188856L, k3 = 177756L;

        /* cycle start: delta * 32 */
        long sum = 3337565984L;
        long delta = 2654435769L;

        // Each round updates z first with k2 and k3, then y with k0 and k1, then steps sum down by
        // delta within 32 bits.
        for (int i = 0; i < 32; i++) {
            z = mix(y, z, k2, k3, sum);
            y = mix(z, y, k0, k1, sum);
            sum = (sum - delta) & 0xffffffffL;
        }

        // Major and minor are the full low 32 bits of y and z, not limited to 16 bits; tx power
        // and extra are 0.
        return new Beacon("e6f0073d-d118-4667-985a-0e511c11d560", (int) y, (int) z, 0, 0);
    }

    /**
     * Parses the given advertisement, or returns null, if it holds no iBeacon structure.
     */
    public static Beacon parse(byte[] advBytes, int rssi) {
        // Each advertisement structure is a length byte followed by that many bytes. For example,
        // a leading 02 01 06 moves offset from 0 to 3, where a 0x1a length byte is expected.
        int offset = 0;

        for (int j = 0; j < 2; j++) {
            if (offset < 0 || offset >= advBytes.length) {
                break;
            }

            if (advBytes[offset] != 0x1a) {
                // The length byte is signed, so a value of 0x80 or more moves offset backwards;
                // the bounds check at the top of the loop then ends the scan.
                offset += advBytes[offset] + 1;
                continue;
            }

            // iBeacon
            if (matchesAt(advBytes, offset + 2, PREFIX)) {
                // UUID, major, minor and power
                Beacon beacon = parseBeacon(advBytes, offset);

                if (beacon != null) {
                    // parseBeacon never sees the RSSI, so it is attached here.
                    beacon.rssi = rssi;
                    return beacon;
                }
            }
        }

        return null;
    }

    private static Beacon parseBeacon(byte[] advBytes, int baseIdx) {
        // Needs 27 bytes from the length byte: PREFIX at +2..+5, UUID at +6..+21, major at
        // +22..+23, minor at +24..+25 and tx power at +26.
        if (baseIdx < 0 || advBytes.length - baseIdx < 27) {
            return null;
        }

        Beacon beacon = new Beacon();
        byte[] uuidData = new byte[16];

        System.arraycopy(advBytes, baseIdx + 6, uuidData, 0, uuidData.length);
        beacon.uuid = toUuid(uuidData);

        // Big-endian 16-bit values, e.g. bytes 0x01 0x02 give 258.
        beacon.major = (advBytes[baseIdx + 22] & 0xff) << 8 | advBytes[baseIdx + 23] & 0xff;
        beacon.minor = (advBytes[baseIdx + 24] & 0xff) << 8 | advBytes[baseIdx + 25] & 0xff;

        if (beacon.major < 0 || beacon.major >= 65536 || beacon.minor < 0 || beacon.minor >= 65536) {
            return null;
        }

        // Read as a signed byte, so 0xC5 gives -59.
        beacon.txPower = advBytes[baseIdx + 26];

        // extra is read only when at least 56 bytes follow baseIdx and the byte at +49 equals 13.
        if (advBytes.length - baseIdx > 55 && advBytes[baseIdx + 49] == 13) {
            beacon.extra = advBytes[baseIdx + 55];
        }

        return beacon;
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return "";

        StringBuilder out = new StringBuilder();

        for (byte aByte : bytes) {
            // Adding 256 forces three hex digits and substring(1) drops the first, keeping the
            // leading zero: 0x0a gives 266, "10a", then "0a".
            out.append(Integer.toHexString(256 + (aByte & 0xff)).substring(1));
        }

        return out.toString();
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] subset) {
        // A subset that would run past the end of data does not match.
        if (subset.length > data.length - offset)
            return false;

        for (int i = 0; i < subset.length; i++) {
            if (data[offset + i] != subset[i])
                return false;
        }

        return true;
    }

    @NonNull
    private static String toUuid(byte[] advBytes) {
        // ByteBuffer defaults to big-endian, so the first 8 bytes become the UUID's most
        // significant half.
        ByteBuffer bb = ByteBuffer.wrap(advBytes);
        LongBuffer lb = bb.asLongBuffer();

        return new UUID(lb.get(0), lb.get(1)).toString().toUpperCase();
    }

    /* TEA decryption round */
    private static long mix(long z, long y, long k0, long k1, long sum) {
        // Unlike standard TEA, the second term adds shiftRight5(z), which fills in sign bits, not a
        // logical shift.
        return (y - ((((z << 4) + k0) ^ (z + sum)) ^ (shiftRight5(z) + k1))) & 0xffffffffL;
    }

    /* Right shift by 5 of a 32 bit value, filling in the sign bits */
    private static long shiftRight5(long l) {
        // signBits is non-zero when bit 31 or any higher bit is set. In that case the five top
        // bits of the 32-bit result are set, so 0x80000000 gives 0xFC000000 in the low 32 bits.
        // The mask's sign extension also sets bits above 31, but mix discards them.
        long signBits = l & ~0x7fffffffL;
        long shifted = 0xffffffffL & (l >> 5);

        if (signBits != 0) {
            long mask = -2147483648L;
            for (int i = 0; i < 5; i++) {
                shifted |= mask;
                mask >>= 1;
            }
        }

        return shifted;
    }

    public static int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
        // Little-endian: bytes 01 02 03 04 give 0x04030201. A fourth byte of 0x80 or more gives a
        // negative int.
        return unsignedByte(b1) + (unsignedByte(b2) << 8)
                + (unsignedByte(b3) << 16) + (unsignedByte(b4) << 24);
    }

    private static int unsignedByte(byte signedByte) {
        return signedByte & 0xff;
    }

    public String toKey() {
        // Null fields print as "null", e.g. a plain iBeacon gives "UUID,1,2;nullnull;null".
        return String.format("%s,%d,%d;%s%s;%s", uuid, major, minor, namespace, instance, description);
    }

    public void update(Beacon beacon) {
        // Smooths RSSI with 70% old and 30% new: -70 then -61 gives -49 - 18.3 = -67.3, truncated
        // to -67.
        this.rssi = (int) (0.7 * rssi + 0.3 * beacon.rssi);
        this.extra = beacon.extra;
        this.lastSeen = System.currentTimeMillis();
        this.proximity = beacon.getProximity();
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public int getProximity() {
        return proximity;
    }

    public String proximityName() {
        String name = "unknown";

        switch (proximity) {
            case 0:
                name = "immediate";
                break;
            case 1:
                name = "near";
                break;
            case 2:
                name = "far";
                break;
        }

        return name;
    }

    /**
     * Evaluate if this beacon should trigger an enter or exit event on a device.
     * Debounce every beacon visit using this method.
     *
     * @return 1 on enter, 0 while still in range, 2 on exit, -1 otherwise
     */
    public int evaluateVisit() {
        // In range means seen within the last 10 s; update is what refreshes lastSeen.
        boolean inRange = System.currentTimeMillis() - lastSeen < 10000;
        int event;

        if (inRange) {
            // From state 2, an in-range call reports enter (1) and resets state to 0. Out-of-range
            // calls then give -1 at state 1, exit (2) at state 2, and -1 again after that. A
            // return to range while state is 1 gives 0, so no second enter is reported.
            if (state >= 2) {
                event = 1;
                firstSeen = lastNotified = System.currentTimeMillis();
            } else {
                event = 0;
            }

            state = 0;
        } else {
            state++;

            if (state == 2) {
                event = 2;
            } else {
                event = -1;
            }
        }

        return event;
    }

    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(final String campaign) {
        this.campaign = campaign;
    }

    boolean shouldNotify() {
        // Returns true at most once per 60 s. Construction and every enter reset lastNotified, so
        // the first true comes at least a minute after either.
        if (System.currentTimeMillis() < lastNotified + 60000) {
            return false;
        }

        lastNotified = System.currentTimeMillis();
        return true;
    }

    boolean hasCampaign() {
        // Stays false until setCampaign is given a non-null value.
        return campaign != null;
    }
}
