// Stand-in: protobuf-javanano 3.1.0's jar lacks its Android part; reads the bytes that
// ParcelableMessageNano writes into a new message of the given class.
package com.google.protobuf.nano.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.nano.MessageNano;

import java.lang.reflect.Array;

public final class ParcelableMessageNanoCreator<T extends MessageNano> implements Parcelable.Creator<T> {
    private final Class<T> type;

    public ParcelableMessageNanoCreator(Class<T> type) {
        this.type = type;
    }

    @Override
    public T createFromParcel(Parcel in) {
        try {
            return MessageNano.mergeFrom(type.getDeclaredConstructor().newInstance(), in.createByteArray());
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + type.getName() + " from parcel", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        return (T[]) Array.newInstance(type, size);
    }
}
