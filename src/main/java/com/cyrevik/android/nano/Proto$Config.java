/*
 * Top-level configuration message: an array of Proto$Service messages, an array of names, and two
 * string-keyed maps of Proto$Beacon and Proto$Geofence messages. parseFrom is the entry point for
 * raw bytes. It builds an empty instance and lets the library drive readFrom, which appends to the
 * arrays and fills the maps one entry at a time. writeTo and computeSerializedSize take the fields
 * in order 1 to 4 and skip null array elements and null maps the same way, so the computed size
 * matches the bytes written.
 */
package com.cyrevik.android.nano;

import android.os.Parcelable;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNanoCreator;

import java.io.IOException;
import java.util.Map;

public final class Proto$Config
    extends ParcelableMessageNano {
    public static final Parcelable.Creator<Proto$Config> CREATOR = new ParcelableMessageNanoCreator<Proto$Config>(Proto$Config.class);
    public String[] names;
    public Map<String, Proto$Beacon> beacons;
    public Map<String, Proto$Geofence> geofences;
    public Proto$Service[] services;

    public Proto$Config() {
        clear();
    }

    public Proto$Config clear() {
        // Arrays start empty and maps start null; writeTo treats both as having nothing to write.
        this.services = Proto$Service.emptyArray();
        this.names = WireFormatNano.EMPTY_STRING_ARRAY;
        this.beacons = null;
        this.geofences = null;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if ((this.services != null) && (this.services.length > 0)) {
            for (int i = 0; i < this.services.length; i++) {
                Proto$Service service = this.services[i];
                // Null slots are skipped here and in computeSerializedSize alike, which keeps the
                // written bytes and the computed size equal.
                if (service != null) {
                    output.writeMessage(1, service);
                }
            }
        }
        if ((this.names != null) && (this.names.length > 0)) {
            for (int i = 0; i < this.names.length; i++) {
                String str = this.names[i];
                if (str != null) {
                    output.writeString(2, str);
                }
            }
        }
        if (this.beacons != null) {
            InternalNano.serializeMapField(output, this.beacons, 3,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        if (this.geofences != null) {
            InternalNano.serializeMapField(output, this.geofences, 4,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((this.services != null) && (this.services.length > 0)) {
            for (int i = 0; i < this.services.length; i++) {
                Proto$Service service = this.services[i];
                if (service != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, service);
                }
            }
        }
        if ((this.names != null) && (this.names.length > 0)) {
            // count tracks only non-null names, so the one-byte tag 18 (field 2, wire type 2) is
            // added once per name actually written; names {"a", null, "bc"} give 2 + 3 data bytes
            // plus 2 tag bytes = 7.
            int count = 0;
            int datasize = 0;
            for (int i = 0; i < this.names.length; i++) {
                String str = this.names[i];
                if (str != null) {
                    count++;
                    datasize += CodedOutputByteBufferNano.computeStringSizeNoTag(str);
                }
            }
            size += datasize;
            size += 1 * count;
        }
        if (this.beacons != null) {
            size += InternalNano.computeMapFieldSize(this.beacons, 3,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        if (this.geofences != null) {
            size += InternalNano.computeMapFieldSize(this.geofences, 4,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        return size;
    }

    public Proto$Config readFrom(CodedInputByteBufferNano input)
            throws IOException {
        MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    continue;
                case 0:
                    return this;
                // Tag 10 is field 1 (services). The run of consecutive tag-10 messages is counted
                // first so the array grows once, existing services stay in front, and each new
                // slot gets a fresh Proto$Service filled by readMessage.
                case 10: {
                    int length = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = this.services == null ? 0 : this.services.length;
                    Proto$Service[] temp = new Proto$Service[i + length];
                    if (i != 0) {
                        System.arraycopy(this.services, 0, temp, 0, i);
                    }
                    // The tag between elements is consumed here, but not the tag after the last
                    // element, which is left for the outer loop.
                    for (; i < temp.length - 1; i++) {
                        temp[i] = new Proto$Service();
                        input.readMessage(temp[i]);
                        input.readTag();
                    }
                    temp[i] = new Proto$Service();
                    input.readMessage(temp[i]);
                    this.services = temp;
                    continue;
                }
                // Tag 18 is field 2 (names), read the same way as services but as strings.
                case 18: {
                    int length = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = this.names == null ? 0 : this.names.length;
                    String[] temp = new String[i + length];
                    if (i != 0) {
                        System.arraycopy(this.names, 0, temp, 0, i);
                    }
                    for (; i < temp.length - 1; i++) {
                        temp[i] = input.readString();
                        input.readTag();
                    }
                    temp[i] = input.readString();
                    this.names = temp;
                    continue;
                }
                // Tags 26 and 34 are fields 3 and 4. Each entry gets a new value message, and a
                // key seen again replaces the earlier entry.
                case 26:
                    this.beacons = InternalNano.mergeMapEntry(input, this.beacons, mapFactory,
                        InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new Proto$Beacon(), 10, 18);
                    continue;
                case 34:
                    this.geofences = InternalNano.mergeMapEntry(input, this.geofences, mapFactory,
                        InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new Proto$Geofence(), 10, 18);
                    continue;
            }
        }
    }

    /**
     * Merges into a new instance, so the result holds only what data contains; a malformed buffer
     * raises InvalidProtocolBufferNanoException.
     */
    public static Proto$Config parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return (Proto$Config) MessageNano.mergeFrom(new Proto$Config(), data);
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Delegates to readFrom, so an existing instance keeps its services and names and gains
        // the new ones after them.
        return readFrom(input);
    }
}
