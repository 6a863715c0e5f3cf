/*
 * Holds two booleans, android and ios, as fields 1 and 2. Only true values are written, so a false
 * flag costs no bytes and reads back as the false that clear() sets.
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

public final class Proto$Service$Criteria$Platform
extends ParcelableMessageNano {
	public static final Parcelable.Creator<Proto$Service$Criteria$Platform> CREATOR = new ParcelableMessageNanoCreator<Proto$Service$Criteria$Platform>(Proto$Service$Criteria$Platform.class);
	public boolean android;
	public boolean ios;

	public Proto$Service$Criteria$Platform() {
		clear();
	}

	public Proto$Service$Criteria$Platform clear() {
		android = false;
		ios = false;
		cachedSize = -1;
		return this;
	}

	public void writeTo(CodedOutputByteBufferNano output)
			throws IOException {
		if (android) {
			output.writeBool(1, android);
		}
		if (ios) {
			output.writeBool(2, ios);
		}
		super.writeTo(output);
	}

	protected int computeSerializedSize() {
		int size = super.computeSerializedSize();
		if (android) {
			// A true flag costs 2 bytes: the tag plus one varint byte.
			size += CodedOutputByteBufferNano.computeBoolSize(1, android);
		}
		if (ios) {
			size += CodedOutputByteBufferNano.computeBoolSize(2, ios);
		}
		return size;
	}

	public Proto$Service$Criteria$Platform readFrom(CodedInputByteBufferNano input)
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
			// Tag 8 is field 1 and tag 16 is field 2, both with wire type 0; a later occurrence
			// overwrites the earlier one.
			case 8:
				android = input.readBool();
				continue;
			case 16:
				ios = input.readBool();
				continue;
			}
		}
	}

	public MessageNano mergeFrom(CodedInputByteBufferNano input)
			throws IOException {
		// Delegates to readFrom, so flags missing from the input keep their current values.
		return readFrom(input);
	}
}
