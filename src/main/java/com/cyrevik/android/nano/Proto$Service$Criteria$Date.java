/*
 * Describes a date window: a list of booleans named weekdays, optional start and end
 * Proto$Timestamp messages, and two unsigned offsets. readFrom accepts weekdays either as one
 * value per tag or packed into a single length-prefixed block, and in both cases appends to the
 * existing array. Each timestamp is created the first time it is seen, and later occurrences merge
 * into the same object. writeTo and computeSerializedSize both skip zero offsets and null
 * timestamps.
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

public final class Proto$Service$Criteria$Date
    extends ParcelableMessageNano {
    public static final Parcelable.Creator<Proto$Service$Criteria$Date> CREATOR = new ParcelableMessageNanoCreator<Proto$Service$Criteria$Date>(Proto$Service$Criteria$Date.class);
    public boolean[] weekdays;
    public Proto$Timestamp startDate;
    public Proto$Timestamp endDate;
    public int startOffset;
    public int endOffset;

    public Proto$Service$Criteria$Date() {
        clear();
    }

    public Proto$Service$Criteria$Date clear() {
        this.weekdays = WireFormatNano.EMPTY_BOOLEAN_ARRAY;
        this.startDate = null;
        this.endDate = null;
        this.startOffset = 0;
        this.endOffset = 0;
        this.cachedSize = -1;
        return this;
    }

    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        if ((this.weekdays != null) && (this.weekdays.length > 0)) {
            for (int i = 0; i < this.weekdays.length; i++) {
                // Every entry, false ones included, is written with its own tag 8; the list is not
                // packed on output.
                output.writeBool(1, this.weekdays[i]);
            }
        }
        if (this.startDate != null) {
            output.writeMessage(2, this.startDate);
        }
        if (this.endDate != null) {
            output.writeMessage(3, this.endDate);
        }
        if (this.startOffset != 0) {
            output.writeUInt32(4, this.startOffset);
        }
        if (this.endOffset != 0) {
            output.writeUInt32(5, this.endOffset);
        }
        super.writeTo(output);
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if ((this.weekdays != null) && (this.weekdays.length > 0)) {
            int datasize = 0;
            // Each bool encodes as one varint byte and takes one tag byte, so 7 entries cost 14
            // bytes.
            datasize = 1 * this.weekdays.length;
            size += datasize;
            size += 1 * this.weekdays.length;
        }
        if (this.startDate != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, this.startDate);
        }
        if (this.endDate != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, this.endDate);
        }
        if (this.startOffset != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(4, this.startOffset);
        }
        if (this.endOffset != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(5, this.endOffset);
        }
        return size;
    }

    public Proto$Service$Criteria$Date readFrom(CodedInputByteBufferNano input)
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
                // Tag 8 is field 1 with wire type 0, one bool per tag; the run length comes from
                // counting consecutive tag-8 entries.
                case 8: {
                    int length = WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                    int i = this.weekdays == null ? 0 : this.weekdays.length;
                    boolean[] temp = new boolean[i + length];
                    if (i != 0) {
                        System.arraycopy(this.weekdays, 0, temp, 0, i);
                    }
                    for (; i < temp.length - 1; i++) {
                        temp[i] = input.readBool();
                        input.readTag();
                    }
                    temp[i] = input.readBool();
                    this.weekdays = temp;
                    continue;
                }
                // Tag 10 is field 1 with wire type 2: the packed form of the same list.
                case 10: {
                    // packed encoding: count the values first, then read them again
                    int temp2 = input.pushLimit(input.readRawVarint32());
                    int arrayLength = 0;
                    int pos = input.getPosition();
                    // A varint has no fixed width, so the values are counted by reading them up to
                    // the limit; rewinding to pos then lets the second loop read them again and
                    // store them.
                    for (; input.getBytesUntilLimit() > 0; arrayLength++) {
                        input.readBool();
                    }
                    input.rewindToPosition(pos);
                    int p = this.weekdays == null ? 0 : this.weekdays.length;
                    boolean temp3[] = new boolean[p + arrayLength];
                    if (p != 0) {
                        System.arraycopy(this.weekdays, 0, temp3, 0, p);
                    }
                    for (; p < temp3.length; p++) {
                        temp3[p] = input.readBool();
                    }
                    this.weekdays = temp3;

                    // Restores the enclosing limit that pushLimit returned, so reading continues
                    // past the block.
                    input.popLimit(temp2);
                    continue;
                }
                // startDate is created only when first needed; a second tag-18 message merges into
                // the same object instead of replacing it.
                case 18:
                    if (this.startDate == null) {
                        this.startDate = new Proto$Timestamp();
                    }
                    input.readMessage(this.startDate);
                    continue;
                case 26:
                    if (this.endDate == null) {
                        this.endDate = new Proto$Timestamp();
                    }
                    input.readMessage(this.endDate);
                    continue;
                // Tags 32 and 40 are fields 4 and 5 as varints; a later occurrence overwrites the
                // earlier value.
                case 32:
                    this.startOffset = input.readUInt32();
                    continue;
                case 40:
                    this.endOffset = input.readUInt32();
                    continue;
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        return readFrom(input);
    }
}
