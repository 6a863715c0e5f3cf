/*
 * Describes a geofence: a string-to-string extras map, a latitude and longitude as 32-bit floats,
 * and two unsigned integers, fromValue and toValue. Scalar fields equal to zero are not written,
 * so readFrom leaves them at the zero values set by clear(), and an absent extras map stays null.
 * writeTo and computeSerializedSize apply the same presence test to each field, keeping the size
 * and the output in step.
 */
package com.cyrevik.android.nano;

import android.os.Parcelable;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MapFactories;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNanoCreator;

import java.io.IOException;
import java.util.Map;

public final class Proto$Geofence
    extends ParcelableMessageNano {
    public static final Parcelable.Creator<Proto$Geofence> CREATOR = new ParcelableMessageNanoCreator<Proto$Geofence>(Proto$Geofence.class);
    public Map<String, String> extras;
    public float latitude;
    public float longitude;
    public int fromValue;
    public int toValue;

    public Proto$Geofence() {
        clear();
    }

    public Proto$Geofence clear() {
        this.extras = null;
        this.latitude = 0.0F;
        this.longitude = 0.0F;
        this.fromValue = 0;
        this.toValue = 0;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (this.extras != null) {
            InternalNano.serializeMapField(output, this.extras, 1,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
        }
        // The bits are compared instead of using ==: -0.0F equals 0.0F under ==, but its bits
        // differ, so the bit test still writes it.
        if (Float.floatToIntBits(this.latitude) != Float.floatToIntBits(0.0F)) {
            output.writeFloat(2, this.latitude);
        }
        if (Float.floatToIntBits(this.longitude) != Float.floatToIntBits(0.0F)) {
            output.writeFloat(3, this.longitude);
        }
        if (this.fromValue != 0) {
            // The value is written as a varint; 300, for example, takes two bytes after the
            // one-byte tag 32.
            output.writeUInt32(4, this.fromValue);
        }
        if (this.toValue != 0) {
            output.writeUInt32(5, this.toValue);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.extras != null) {
            size += InternalNano.computeMapFieldSize(this.extras, 1,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
        }
        if (Float.floatToIntBits(this.latitude) != Float.floatToIntBits(0.0F)) {
            // A written float costs 5 bytes: one tag byte plus four fixed bytes.
            size += CodedOutputByteBufferNano.computeFloatSize(2, this.latitude);
        }
        if (Float.floatToIntBits(this.longitude) != Float.floatToIntBits(0.0F)) {
            size += CodedOutputByteBufferNano.computeFloatSize(3, this.longitude);
        }
        if (this.fromValue != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(4, this.fromValue);
        }
        if (this.toValue != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(5, this.toValue);
        }
        return size;
    }

    public Proto$Geofence readFrom(CodedInputByteBufferNano input)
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
                case 10:
                    this.extras = InternalNano.mergeMapEntry(input, this.extras, mapFactory,
                        InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);
                    continue;
                // Tag 21 is field 2 with wire type 5 (fixed32), the encoding used for floats; tag
                // 29 is field 3 with the same wire type.
                case 21:
                    this.latitude = input.readFloat();
                    continue;
                case 29:
                    this.longitude = input.readFloat();
                    continue;
                // Tags 32 and 40 are fields 4 and 5 with wire type 0 (varint); a repeated
                // occurrence overwrites the earlier value.
                case 32:
                    this.fromValue = input.readUInt32();
                    continue;
                case 40:
                    this.toValue = input.readUInt32();
                    continue;
            }
        }
    }

    /**
     * Delegates to readFrom, so fields absent from the input keep their current values.
     */
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        return readFrom(input);
    }
}
