/*
 * Represents a beacon as two string-keyed maps: string labels, and named integer lists held as
 * Proto$Beacon$List messages. Both maps start as null and are created only when readFrom meets a
 * first entry, through the nano library's map factory. writeTo and computeSerializedSize walk the
 * same two fields with the same field numbers and types, so the computed size matches the bytes
 * written.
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

public final class Proto$Beacon
    extends ParcelableMessageNano {
    public static final Parcelable.Creator<Proto$Beacon> CREATOR = new ParcelableMessageNanoCreator<Proto$Beacon>(Proto$Beacon.class);
    public Map<String, String> labels;
    public Map<String, Proto$Beacon$List> lists;

    public Proto$Beacon() {
        clear();
    }

    public Proto$Beacon clear() {
        // The maps are set to null rather than left empty, and writeTo and computeSerializedSize
        // skip null maps entirely.
        this.labels = null;
        this.lists = null;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if (this.labels != null) {
            // A null map writes nothing, and an empty map likewise writes no entries.
            InternalNano.serializeMapField(output, this.labels, 1,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
        }
        if (this.lists != null) {
            // Each list is written as a nested message inside its map entry.
            InternalNano.serializeMapField(output, this.lists, 2,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (this.labels != null) {
            size += InternalNano.computeMapFieldSize(this.labels, 1,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
        }
        if (this.lists != null) {
            size += InternalNano.computeMapFieldSize(this.lists, 2,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
        }
        return size;
    }

    public Proto$Beacon readFrom(CodedInputByteBufferNano input)
            throws IOException {
        // The factory is fetched once per call and passed to every mergeMapEntry, so each map is
        // created the same way.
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
                // Tag 10 is field 1 (labels), length-delimited. Each occurrence carries one entry
                // whose own key and value use tags 10 and 18, and a repeated key overwrites the
                // earlier value.
                case 10:
                    this.labels = InternalNano.mergeMapEntry(input, this.labels, mapFactory,
                        InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);
                    continue;
                // Tag 18 is field 2 (lists). A new Proto$Beacon$List is created for every entry
                // and handed to the library to receive that entry's message value.
                case 18:
                    this.lists = InternalNano.mergeMapEntry(input, this.lists, mapFactory,
                        InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new Proto$Beacon$List(), 10, 18);
                    continue;
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Delegates to readFrom, so map entries from the input are added to any maps already
        // present.
        return readFrom(input);
    }

}
