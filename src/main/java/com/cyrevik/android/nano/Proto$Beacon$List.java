/*
 * Holds a list of 32-bit integers, each stored as a fixed four-byte value, and converts it to and
 * from the protobuf wire format through the nano library. clear() resets the list and the cached
 * size. writeTo and computeSerializedSize must agree byte for byte. readFrom accepts both the
 * one-tag-per-value form and the packed form, and in both cases appends to any values already
 * present. Proto$Beacon uses this class as the value type of its lists map.
 */
package com.cyrevik.android.nano;

import android.os.Parcelable;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import com.google.protobuf.nano.android.ParcelableMessageNano;
import com.google.protobuf.nano.android.ParcelableMessageNanoCreator;

import java.io.IOException;

public final class Proto$Beacon$List
    extends ParcelableMessageNano {
    /**
     * Lets Android's Parcel mechanism recreate instances of this class through the nano library's
     * generic creator.
     */
    public static final Parcelable.Creator<Proto$Beacon$List> CREATOR = new ParcelableMessageNanoCreator<Proto$Beacon$List>(Proto$Beacon$List.class);
    public int[] values;

    public Proto$Beacon$List() {
        clear();
    }

    public Proto$Beacon$List clear() {
        // Starts from the shared empty array rather than null, so writeTo sees length 0 and writes
        // nothing.
        this.values = WireFormatNano.EMPTY_INT_ARRAY;
        // A cached size of -1 marks the size as unknown, so the next size request recomputes it
        // through computeSerializedSize.
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if ((this.values != null) && (this.values.length > 0)) {
            for (int i = 0; i < this.values.length; i++) {
                // Each value is written with its own tag and is not packed on output, even though
                // readFrom also accepts packed input.
                output.writeFixed32(1, this.values[i]);
            }
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((this.values != null) && (this.values.length > 0)) {
            // Each value costs four payload bytes plus one tag byte, because field 1 with wire
            // type 5 gives tag 13, which fits in one byte; three values cost 3*4 + 3*1 = 15 bytes.
            size += 4 * this.values.length;
            size += 1 * this.values.length;
        }
        return size;
    }

    public Proto$Beacon$List readFrom(CodedInputByteBufferNano input)
            throws IOException {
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
                // Tag 13 is field 1 with wire type 5 (fixed32). The library counts the run of
                // consecutive tag-13 values, this one included, so the array grows once per run; 2
                // existing values and a run of 3 give a 5-slot array.
                case 13: {
                    int length = WireFormatNano.getRepeatedFieldArrayLength(input, 13);
                    int i = this.values == null ? 0 : this.values.length;
                    int[] temp = new int[i + length];
                    if (i != 0) {
                        System.arraycopy(this.values, 0, temp, 0, i);
                    }
                    // The tag between values is consumed here; the last value is read without
                    // consuming the tag after it, which the outer loop then reads.
                    for (; i < temp.length - 1; i++) {
                        temp[i] = input.readFixed32();
                        input.readTag();
                    }
                    temp[i] = input.readFixed32();
                    this.values = temp;
                    continue;
                }
                // Tag 10 is field 1 with wire type 2: a length-prefixed packed block.
                case 10: {
                    // packed encoding: each fixed32 value takes four bytes
                    int byteLength = input.readRawVarint32();
                    // pushLimit confines reads to the block and returns the enclosing limit, which
                    // popLimit restores once the block is read.
                    int limit = input.pushLimit(byteLength);

                    // A 12-byte block yields 3 values, appended after any existing ones.
                    int arrayLength = byteLength / 4;
                    int p = this.values == null ? 0 : this.values.length;
                    int[] temp3 = new int[p + arrayLength];
                    if (p != 0) {
                        System.arraycopy(this.values, 0, temp3, 0, p);
                    }
                    for (; p < temp3.length; p++) {
                        temp3[p] = input.readFixed32();
                    }
                    this.values = temp3;

                    input.popLimit(limit);
                    continue;
                }
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        // Delegates to readFrom, so parsing into an existing object appends to values instead of
        // replacing them.
        return readFrom(input);
    }
}
