/*
 * Combines an optional Proto$Service$Criteria$Platform, an optional Proto$Service$Criteria$Date,
 * an unsigned count and a label string into one message. The nested messages stay null until
 * readFrom meets them, and writeTo and computeSerializedSize check the same condition for each of
 * the four fields.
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

public final class Proto$Service$Criteria
extends ParcelableMessageNano {
	public static final Parcelable.Creator<Proto$Service$Criteria> CREATOR = new ParcelableMessageNanoCreator<Proto$Service$Criteria>(Proto$Service$Criteria.class);
	public Proto$Service$Criteria$Platform platform;
	public Proto$Service$Criteria$Date date;
	public int count;
	public String label;

	public Proto$Service$Criteria() {
		clear();
	}

	public Proto$Service$Criteria clear() {
		platform = null;
		date = null;
		count = 0;
		// label starts as the empty string rather than null, because writeTo and
		// computeSerializedSize call equals on it directly.
		label = "";
		cachedSize = -1;
		return this;
	}

	public void writeTo(CodedOutputByteBufferNano output)
			throws IOException {
		if (platform != null) {
			output.writeMessage(1, platform);
		}
		if (date != null) {
			output.writeMessage(2, date);
		}
		if (count != 0) {
			output.writeUInt32(3, count);
		}
		// The label is written only when it differs from the value clear() gives it.
		if (!label.equals("")) {
			output.writeString(4, label);
		}
		super.writeTo(output);
	}

	protected int computeSerializedSize() {
		int size = super.computeSerializedSize();
		if (platform != null) {
			size += CodedOutputByteBufferNano.computeMessageSize(1, platform);
		}
		if (date != null) {
			size += CodedOutputByteBufferNano.computeMessageSize(2, date);
		}
		if (count != 0) {
			size += CodedOutputByteBufferNano.computeUInt32Size(3, count);
		}
		if (!label.equals("")) {
			size += CodedOutputByteBufferNano.computeStringSize(4, label);
		}
		return size;
	}

	public Proto$Service$Criteria readFrom(CodedInputByteBufferNano input)
			throws IOException {
		while (true) {
			int tag = input.readTag();
			switch (tag) {
			default:
				if (!WireFormatNano.parseUnknownField(input, tag)) {
					return this;
				} else {
					continue;
				}
			case 0:
				return this;
			// Tags 10 and 18 are the nested messages (fields 1 and 2); each is created on first
			// sight, and a repeated occurrence merges into the same instance.
			case 10:
				if (platform == null) {
					platform = new Proto$Service$Criteria$Platform();
				}
				input.readMessage(platform);
				continue;
			case 18:
				if (date == null) {
					date = new Proto$Service$Criteria$Date();
				}
				input.readMessage(date);
				continue;
			// Tag 24 is field 3 as a varint; the last occurrence wins.
			case 24:
				count = input.readUInt32();
				continue;
			// Tag 34 is field 4, length-delimited; the last occurrence wins.
			case 34:
				label = input.readString();
				continue;
			}
		}
	}

	public MessageNano mergeFrom(CodedInputByteBufferNano input)
			throws IOException {
		return readFrom(input);
	}
}
