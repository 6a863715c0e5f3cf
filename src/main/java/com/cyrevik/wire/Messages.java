/*
 * Defines protocol-buffer messages for Android. Each message can serialize itself, report its
 * encoded size, parse itself from a coded byte stream and be carried in a Parcel. Payload is the
 * root: it holds Campaign messages, tag strings and two string-keyed maps of Index and Stats
 * messages. Campaign nests Record, which holds Toggles and Metrics (Metrics uses Timestamp), and
 * Segment, which holds Attributes, Settings and Options. Every message follows one cycle: reset()
 * fills defaults and clears the cached size, writeTo emits only non-default fields in ascending
 * field-number order, computeSerializedSize mirrors writeTo byte for byte, and readFrom loops over
 * tags until input ends, merging into whatever the object already holds. Byte-array parsing starts
 * at Payload.parseFrom.
 */
package com.cyrevik.wire;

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

import java.util.Map;

/**
 * Serves only as a namespace: it declares no methods of its own, and each message is a public
 * static nested class.
 */
public interface Messages {
  /**
   * Holds a 64-bit value and a 32-bit counter as fields 1 and 2; Metrics uses it for its start and
   * end fields.
   */
  public static final class Timestamp extends ParcelableMessageNano {

    /**
     * Encoded as a signed varint, so any negative value costs ten bytes on the wire.
     */
    public long timeMillis;
    /**
     * writeInt32 sign-extends negatives to 64 bits, so a negative count also takes ten bytes and
     * not five.
     */
    public int count;

    /**
     * Starts every field at its default, so a freshly built instance encodes to zero bytes.
     */
    public Timestamp() {
      reset();
    }

    /**
     * readFrom never clears fields, so call this before reusing an object for a new parse; it
     * returns this so the call can be chained.
     */
    public Timestamp reset() {

      timeMillis = 0L;
      count = 0;
      // -1 marks the cached size as unknown, so the next size query recomputes it and does not
      // reuse a value from before the reset.
      cachedSize = -1;

      return this;
    }
    /**
     * A zero field is skipped because a reader that sees no tag keeps the default zero, so leaving
     * it out loses nothing.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {

      if (timeMillis != 0L) {

        output.writeInt64(1, timeMillis);

      }

      if (count != 0) {

        output.writeInt32(2, count);

      }

      super.writeTo(output);
    }

    /**
     * Must test exactly the same conditions as writeTo; an enclosing message writes this number as
     * the length prefix, so any mismatch would corrupt the output around it.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();



      if (timeMillis != 0L) {
        size += CodedOutputByteBufferNano.computeInt64Size(1, timeMillis);
      }

      if (count != 0) {
        size += CodedOutputByteBufferNano.computeInt32Size(2, count);
      }

      return size;
    }

    /**
     * Reads tags until readTag returns 0, which happens at the end of the buffer or at the end of
     * a nested message's pushed limit. A tag is field number times eight plus wire type, so 8 is
     * field 1 as a varint and 16 is field 2 as a varint.
     */
    public Timestamp readFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
             return this;

          case 8: {

            // A repeated occurrence of field 1 overwrites the earlier value, so the last one wins.
            timeMillis = input.readInt64();

            break;
          }

          case 16 : {

            count = input.readInt32();

            break;
          }

          default: {

              // Fields with other numbers are skipped, not stored, so they are not written back
              // out; parseUnknownField returns false only for an end-group tag, which ends this
              // message.
              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }

            break;
          }
        }
      }
    }
    /**
     * Library entry points such as MessageNano.mergeFrom call this; it delegates to readFrom,
     * which returns the concrete type.
     */
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      return readFrom(input);
    }

    /**
     * Required by Parcelable: instances read back from a Parcel are rebuilt through this creator.
     */
    public static final Parcelable.Creator<Timestamp>
      CREATOR = new ParcelableMessageNanoCreator<Timestamp>(Timestamp.class);
  }


  /**
   * An id and record with a list of segments; empty id, null record and empty or null arrays are
   * all left out of the output.
   */
  public static final class Campaign extends ParcelableMessageNano {

    /**
     * A single zero-length array, created on first use and shared by every reset so that an empty
     * segment list never allocates.
     */
    private static volatile Campaign[] emptyArrayCache;

    /**
     * Uses double-checked locking. The volatile field lets the unlocked first read see a fully
     * built array, and the second check inside the library-wide LAZY_INIT_LOCK makes sure only one
     * array is ever stored.
     */
    public static Campaign[] lazyEmptyArray() {
      if (emptyArrayCache == null) {
        synchronized (InternalNano.LAZY_INIT_LOCK) {
          if (emptyArrayCache == null) {
            emptyArrayCache = new Campaign[0];
          }
        }
      }
      return emptyArrayCache;
    }

    /**
     * Field 1, length-delimited, so its tag is 10.
     */
    public String id;
    /**
     * Null means absent; readFrom creates a Record only when field 2 arrives.
     */
    public Record record;
    /**
     * Repeated field 3; each element is written as its own tagged message and never packed.
     */
    public Segment[] segments;

    public Campaign() {
      reset();
    }

    /**
     * segments is set to the shared empty array rather than to null, so readFrom's append starts
     * from length 0 and skips the copy.
     */
    public Campaign reset() {

      id = "";
      record = null;
      segments = Segment.lazyEmptyArray();
      cachedSize = -1;

      return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {



      // An empty id is the default and is not written; id must not be null or this call
      // throws.
      if (!id.equals("")) {

        output.writeString(1, id);
      }

      if (record != null) {

        output.writeMessage(2, record);

      }

      // Null elements inside the array are skipped, so an array {a, null, b} encodes exactly like
      // {a, b}.
      if (segments != null && segments.length > 0) {
        for (int i = 0; i < segments.length; i++) {
          Segment element = segments[i];
          if (element != null) {

            output.writeMessage(3, element);

          }

        }
      }

      super.writeTo(output);
    }

    /**
     * writeMessage writes the nested message's cached size as its length prefix, so this method
     * has to run first. It calls computeMessageSize on each child, which computes and caches that
     * child's size; toByteArray does this before writeTo.
     */
    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();



      if (!id.equals("")) {
        size += CodedOutputByteBufferNano.computeStringSize(1, id);
      }

      if (record != null) {
        size += CodedOutputByteBufferNano.computeMessageSize(2, record);
      }

      if (segments != null && segments.length > 0) {
        for (int i = 0; i < segments.length; i++) {
          Segment element = segments[i];
          if (element != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, element);
          }
        }
      }

      return size;
    }

    public Campaign readFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
             return this;

          // Tag 10 is field 1, length-delimited; a second id overwrites the first.
          case 10: {

            id = input.readString();

            break;
          }

          // Tag 18: an existing record is merged into rather than replaced, so fields from two
          // occurrences combine.
          case 18 : {

            if (record == null) {
              record = new Record();
            }
            input.readMessage(record);

            break;
          }

          case 26 : {

            // getRepeatedFieldArrayLength counts how many tag-26 fields follow back to back, the
            // current one included, then rewinds. The array therefore grows once per run, not once
            // per element.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
            int i = segments == null ? 0 : segments.length;

            // Example: with 2 segments already held and a run of 3 entries, newArray has 5 slots;
            // slots 0 and 1 are copied, 2 and 3 are read in the loop, and 4 is read after it.
            Segment[] newArray = new Segment[i + arrayLength];
            if (i != 0) {
              System.arraycopy(segments, 0, newArray, 0, i);
            }
            // Each element except the last is followed by readTag, which consumes the next tag,
            // already known to equal 26. The last element is left for the outer loop's readTag, so
            // a different field that follows is not swallowed.
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Segment();
              input.readMessage(newArray[i]);
              input.readTag();
            }

            newArray[i] = new Segment();
            input.readMessage(newArray[i]);

            // The field is replaced only after the whole run parses, so an exception part-way
            // through leaves the old array in place.
            segments = newArray;

            break;
          }

          default: {

              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }

            break;
          }
        }
      }
    }
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      return readFrom(input);
    }

    /**
     * A nested message holding optional toggles and metrics plus an interval and audience; audience
     * must not be null when writing.
     */
    public static final class Record extends ParcelableMessageNano {

      /**
       * Field 1; null when absent, and merged into when it appears again.
       */
      public Toggles platform;
      /**
       * Field 2; null when absent, and merged into when it appears again.
       */
      public Metrics metrics;

      /**
       * Holds a repeated boolean, two optional Timestamps and two unsigned ints as fields 1 to 5.
       */
      public static final class Metrics extends ParcelableMessageNano {

        /**
         * Written unpacked, with one tag per element, yet readFrom accepts both the unpacked form
         * (tag 8) and the packed form (tag 10).
         */
        public boolean[] weekdays;

        public Timestamp start;
        public Timestamp end;
        public int startMinute;
        public int endMinute;

        public Metrics() {
          reset();
        }

        public Metrics reset() {

          // Shares the library's empty boolean array; readFrom never writes into it, because it
          // always allocates a new array before storing.
          weekdays = WireFormatNano.EMPTY_BOOLEAN_ARRAY;

          start = null;
          end = null;

          startMinute = 0;
          endMinute = 0;
          cachedSize = -1;

          return this;
        }
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {
          // Every element is written, false ones included, so the array's length and order survive
          // a round trip.
          if (weekdays != null && weekdays.length > 0) {
            for (int i = 0; i < weekdays.length; i++) {
              output.writeBool(1, weekdays[i]);
            }
          }

          if (start != null) {

            output.writeMessage(2, start);

          }

          if (end != null) {

            output.writeMessage(3, end);

          }

          if (startMinute != 0) {

            output.writeUInt32(4, startMinute);

          }

          if (endMinute != 0) {

            output.writeUInt32(5, endMinute);

          }

          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();



          if (weekdays != null && weekdays.length > 0) {
            // Each element costs one tag byte (field 1, varint) plus one value byte; for example,
            // 7 entries add 14 bytes.
            size += 1 * weekdays.length + 1 * weekdays.length;
          }

          if (start != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(2, start);
          }

          if (end != null) {
            size += CodedOutputByteBufferNano.computeMessageSize(3, end);
          }

          if (startMinute != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(4, startMinute);
          }

          if (endMinute != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(5, endMinute);
          }

          return size;
        }

        public Metrics readFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                 return this;

              // Tag 8 is field 1 as a varint: the unpacked run, appended the same way as the other
              // repeated fields.
              case 8: {

                int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 8);
                int i = weekdays == null ? 0 : weekdays.length;

                boolean[] newArray = new boolean[i + arrayLength];
                if (i != 0) {
                  System.arraycopy(weekdays, 0, newArray, 0, i);
                }
                for (; i < newArray.length - 1; i++) {
                  newArray[i] = input.readBool();
                  input.readTag();
                }

                newArray[i] = input.readBool();

                weekdays = newArray;

                break;
              }

              // Tag 10 is field 1, length-delimited: the packed form, in which a single length
              // prefix covers all the values.
              case 10: {

                int length = input.readRawVarint32();
                // Confines reads to the packed block, so getBytesUntilLimit reaches 0 exactly at
                // its end.
                int limit = input.pushLimit(length);

                // Packed values: count them first, then rewind and read.
                int arrayLength = 0;
                int position = input.getPosition();

                while (input.getBytesUntilLimit() > 0) {
                  input.readBool();
                  arrayLength++;
                }

                // Example: a 3-byte block yields arrayLength 3, and appended to 7 flags already
                // held it produces a 10-element array.
                input.rewindToPosition(position);
                int i = weekdays == null ? 0 : weekdays.length;

                boolean[] newArray = new boolean[i + arrayLength];
                if (i != 0) {
                  System.arraycopy(weekdays, 0, newArray, 0, i);
                }

                for (; i < newArray.length; i++) {
                  newArray[i] = input.readBool();
                }

                weekdays = newArray;

                // Restores the enclosing limit, and must come after the last packed value is read;
                // without it, the next readTag would stop at the block's end and end this message
                // early.
                input.popLimit(limit);

                break;
              }

              // Tag 18: merges into an existing start Timestamp, so a later occurrence updates
              // only the fields it carries.
              case 18 : {

                if (start == null) {
                  start = new Timestamp();
                }
                input.readMessage(start);

                break;
              }

              // Tag 26 is field 3 and works the same way for end.
              case 26 : {

                if (end == null) {
                  end = new Timestamp();
                }
                input.readMessage(end);

                break;
              }

              case 32: {

                // Tag 32 is field 4 as a varint. readUInt32 returns the raw 32 bits, so values
                // above Integer.MAX_VALUE show up as negative ints.
                startMinute = input.readUInt32();

                break;
              }

              case 40: {

                endMinute = input.readUInt32();

                break;
              }

              default: {

                  if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                  }

                break;
              }
            }
          }
        }
        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          return readFrom(input);
        }

        public static final Parcelable.Creator<Metrics>
          CREATOR = new ParcelableMessageNanoCreator<Metrics>(Metrics.class);
      }



      /**
       * Two flags as fields 1 and 2; each is written only when true, so a default instance encodes
       * to zero bytes.
       */
      public static final class Toggles extends ParcelableMessageNano {

        public boolean android;

        public boolean ios;

        public Toggles() {
          reset();
        }

        public Toggles reset() {

          android = false;

          ios = false;
          cachedSize = -1;

          return this;
        }
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {

          if (android) {

            output.writeBool(1, android);

          }

          if (ios) {

            output.writeBool(2, ios);

          }

          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();



          if (android) {
            // Adds 2 bytes here: a one-byte tag and a one-byte value.
            size += CodedOutputByteBufferNano.computeBoolSize(1, android);
          }

          if (ios) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, ios);
          }

          return size;
        }

        public Toggles readFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {
          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                 return this;

              // Tag 8 is field 1 and tag 16 is field 2, both varints; the last occurrence wins.
              case 8: {

                android = input.readBool();

                break;
              }

              case 16: {

                ios = input.readBool();

                break;
              }

              default: {

                  if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                  }

                break;
              }
            }
          }
        }
        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          return readFrom(input);
        }

        public static final Parcelable.Creator<Toggles>
          CREATOR = new ParcelableMessageNanoCreator<Toggles>(Toggles.class);
      }


      /**
       * Field 3, encoded as an unsigned varint and left out when zero.
       */
      public int interval;

      /**
       * Field 4; starts as the empty string, which writeTo leaves out.
       */
      public String audience;

      public Record() {
        reset();
      }

      /**
       * Nested messages are dropped to null rather than reset, so objects handed out earlier are
       * no longer referenced by this Record.
       */
      public Record reset() {

        platform = null;
        metrics = null;

        interval = 0;

        audience = "";
        cachedSize = -1;

        return this;
      }
      @Override
      public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {

        if (platform != null) {

          output.writeMessage(1, platform);

        }

        if (metrics != null) {

          output.writeMessage(2, metrics);

        }

        if (interval != 0) {

          output.writeUInt32(3, interval);

        }

        if (!audience.equals("")) {

          output.writeString(4, audience);
        }

        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();



        if (platform != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(1, platform);
        }

        if (metrics != null) {
          size += CodedOutputByteBufferNano.computeMessageSize(2, metrics);
        }

        if (interval != 0) {
          size += CodedOutputByteBufferNano.computeUInt32Size(3, interval);
        }

        if (!audience.equals("")) {
          size += CodedOutputByteBufferNano.computeStringSize(4, audience);
        }

        return size;
      }

      public Record readFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
               return this;

            // Tag 10 is field 1 as a nested message; an existing Toggles is merged into.
            case 10 : {

              if (platform == null) {
                platform = new Toggles();
              }
              input.readMessage(platform);

              break;
            }

            case 18 : {

              if (metrics == null) {
                metrics = new Metrics();
              }
              input.readMessage(metrics);

              break;
            }

            // Tag 24 is field 3 as a varint.
            case 24: {

              interval = input.readUInt32();

              break;
            }

            // Tag 34 is field 4, length-delimited; readString decodes the bytes as UTF-8.
            case 34: {

              audience = input.readString();

              break;
            }

            default: {

                if (!WireFormatNano.parseUnknownField(input, tag)) {
                  return this;
                }

              break;
            }
          }
        }
      }
      @Override
      public MessageNano mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        return readFrom(input);
      }

      public static final Parcelable.Creator<Record>
        CREATOR = new ParcelableMessageNanoCreator<Record>(Record.class);
    }


    /**
     * Carries three repeated message fields: Attributes as field 1, Settings as field 2 and
     * Options as field 3. Each is written element by element and appended to when parsed.
     */
    public static final class Segment extends ParcelableMessageNano {

      /**
       * A shared zero-length array used as the default wherever Campaign holds no segments.
       */
      private static volatile Segment[] emptyArrayCache;

      /**
       * The same double-checked lazy creation as Campaign.lazyEmptyArray, guarded by the same
       * library lock.
       */
      public static Segment[] lazyEmptyArray() {
        if (emptyArrayCache == null) {
          synchronized (InternalNano.LAZY_INIT_LOCK) {
            if (emptyArrayCache == null) {
              emptyArrayCache = new Segment[0];
            }
          }
        }
        return emptyArrayCache;
      }

      /**
       * Holds two unsigned ints, two flags and a repeated string field, numbered 1 to 5.
       */
      public static final class Settings extends ParcelableMessageNano {

        private static volatile Settings[] emptyArrayCache;

        /**
         * Returns one shared empty array for Segment.reset to use as the default for settings.
         */
        public static Settings[] lazyEmptyArray() {
          if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
              if (emptyArrayCache == null) {
                emptyArrayCache = new Settings[0];
              }
            }
          }
          return emptyArrayCache;
        }

        public int priority;

        public boolean active;

        public boolean hidden;

        public int mode;

        /**
         * Repeated field 5; null entries are skipped on write and in the size sum alike.
         */
        public String[] labels;

        public Settings() {
          reset();
        }

        public Settings reset() {

          priority = 0;

          active = false;

          hidden = false;

          mode = 0;

          // Shares the library's empty string array; parsing replaces the array and never writes
          // into it.
          labels = WireFormatNano.EMPTY_STRING_ARRAY;
          cachedSize = -1;

          return this;
        }
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {

          if (priority != 0) {

            output.writeUInt32(1, priority);

          }

          if (active) {

            output.writeBool(2, active);

          }

          if (hidden) {

            output.writeBool(3, hidden);

          }

          if (mode != 0) {

            output.writeUInt32(4, mode);

          }

          if (labels != null && labels.length > 0) {
            for (int i = 0; i < labels.length; i++) {
              String element = labels[i];
              if (element != null) {

                output.writeString(5, element);
              }

            }
          }

          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();



          if (priority != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(1, priority);
          }

          if (active) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, active);
          }

          if (hidden) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, hidden);
          }

          if (mode != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(4, mode);
          }

          if (labels != null && labels.length > 0) {
            int dataCount = 0;
            int dataSize = 0;
            for (int i = 0; i < labels.length; i++) {
              String element = labels[i];
              if (element != null) {

                dataCount++;
                // computeStringSizeNoTag counts the length varint plus the UTF-8 bytes; the tag
                // bytes are added once, after the loop.
                dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);

              }

            }
            size += dataSize;
            // Tag 42 fits in one byte, so each non-null label adds one more byte. Example: {"ab",
            // null} gives dataSize 3 and dataCount 1, 4 bytes in all.
            size += 1 * dataCount;
          }

          return size;
        }

        public Settings readFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                 return this;

              case 8: {

                // Tag 8 is field 1 as an unsigned varint.
                priority = input.readUInt32();

                break;
              }

              case 16: {

                active = input.readBool();

                break;
              }

              case 24: {

                hidden = input.readBool();

                break;
              }

              // Tag 32 is field 4 as an unsigned varint.
              case 32: {

                mode = input.readUInt32();

                break;
              }

              // Tag 42 is field 5, length-delimited. A run of labels is gathered into one array
              // extension, appended after any labels already held.
              case 42 : {

                int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                int i = labels == null ? 0 : labels.length;

                String[] newArray = new String[i + arrayLength];
                if (i != 0) {
                  System.arraycopy(labels, 0, newArray, 0, i);
                }
                for (; i < newArray.length - 1; i++) {
                  newArray[i] = input.readString();
                  input.readTag();
                }

                newArray[i] = input.readString();

                labels = newArray;

                break;
              }

              default: {

                  if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                  }

                break;
              }
            }
          }
        }
        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          return readFrom(input);
        }

        public static final Parcelable.Creator<Settings>
          CREATOR = new ParcelableMessageNanoCreator<Settings>(Settings.class);
      }

      /**
       * Field 1; defaults to a shared empty array through reset.
       */
      public Attributes[] attributes;
      /**
       * Field 2; defaults to a shared empty array through reset.
       */
      public Settings[] settings;
      /**
       * Field 3; defaults to a shared empty array through reset.
       */
      public Options[] options;

      /**
       * Holds an unsigned int, two flags and repeated strings as fields 1 to 4; apart from the
       * numbering it is laid out like Settings.
       */
      public static final class Options extends ParcelableMessageNano {

        private static volatile Options[] emptyArrayCache;

        public static Options[] lazyEmptyArray() {
          if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
              if (emptyArrayCache == null) {
                emptyArrayCache = new Options[0];
              }
            }
          }
          return emptyArrayCache;
        }

        public int dwell;

        public boolean enter;

        public boolean exit;

        /**
         * Repeated field 4; null entries are neither written nor counted.
         */
        public String[] tags;

        public Options() {
          reset();
        }

        public Options reset() {

          dwell = 0;

          enter = false;

          exit = false;

          tags = WireFormatNano.EMPTY_STRING_ARRAY;
          cachedSize = -1;

          return this;
        }
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {

          // Zero is the default and is not written.
          if (dwell != 0) {

            output.writeUInt32(1, dwell);

          }

          if (enter) {

            output.writeBool(2, enter);

          }

          if (exit) {

            output.writeBool(3, exit);

          }

          if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
              String element = tags[i];
              if (element != null) {

                output.writeString(4, element);
              }

            }
          }

          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();



          if (dwell != 0) {
            size += CodedOutputByteBufferNano.computeUInt32Size(1, dwell);
          }

          if (enter) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, enter);
          }

          if (exit) {
            size += CodedOutputByteBufferNano.computeBoolSize(3, exit);
          }

          if (tags != null && tags.length > 0) {
            int dataCount = 0;
            int dataSize = 0;
            for (int i = 0; i < tags.length; i++) {
              String element = tags[i];
              if (element != null) {

                dataCount++;
                dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);

              }

            }
            size += dataSize;
            // Tag 34 fits in one byte, so each non-null string adds one tag byte on top of its
            // length and content.
            size += 1 * dataCount;
          }

          return size;
        }

        public Options readFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                 return this;

              case 8: {

                dwell = input.readUInt32();

                break;
              }

              case 16: {

                enter = input.readBool();

                break;
              }

              case 24: {

                exit = input.readBool();

                break;
              }

              // Tag 34 is field 4, length-delimited; a run of strings is appended after those
              // already held.
              case 34 : {

                int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                int i = tags == null ? 0 : tags.length;

                String[] newArray = new String[i + arrayLength];
                if (i != 0) {
                  System.arraycopy(tags, 0, newArray, 0, i);
                }
                for (; i < newArray.length - 1; i++) {
                  newArray[i] = input.readString();
                  input.readTag();
                }

                newArray[i] = input.readString();

                tags = newArray;

                break;
              }

              default: {

                  if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                  }

                break;
              }
            }
          }
        }
        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          return readFrom(input);
        }

        public static final Parcelable.Creator<Options>
          CREATOR = new ParcelableMessageNanoCreator<Options>(Options.class);
      }


      /**
       * Holds a name and a string-to-string map as fields 1 and 2.
       */
      public static final class Attributes extends ParcelableMessageNano {

        private static volatile Attributes[] emptyArrayCache;

        public static Attributes[] lazyEmptyArray() {
          if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
              if (emptyArrayCache == null) {
                emptyArrayCache = new Attributes[0];
              }
            }
          }
          return emptyArrayCache;
        }

        public String name;

        /**
         * Null until the first entry is parsed or a map is assigned; an empty map writes nothing,
         * just like null.
         */
        public Map<String, String> values;

        public Attributes() {
          reset();
        }

        public Attributes reset() {

          name = "";
          values = null;
          cachedSize = -1;

          return this;
        }
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
          throws java.io.IOException {

          if (!name.equals("")) {

            output.writeString(1, name);
          }

          if (values != null) {
            // Each map entry becomes its own field-2 message, with the key as field 1 and the
            // value as field 2; entries follow the map's iteration order.
            InternalNano.serializeMapField(output, values, 2,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
          }

          super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
          int size = super.computeSerializedSize();



          if (!name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, name);
          }

          if (values != null) {
            size += InternalNano.computeMapFieldSize(values, 2,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
          }

          return size;
        }

        public Attributes readFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          // Fetched once per parse; mergeMapEntry uses it to create the map when values is still
          // null.
          MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();

          while (true) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                 return this;

              case 10: {

                // Tag 10 is field 1; a later name overwrites an earlier one.
                name = input.readString();

                break;
              }

              case 18 : {

                // Entries are merged into the existing map; 10 and 18 are the tags of the key and
                // value inside each entry.
                values = InternalNano.mergeMapEntry(input, values, mapFactory,
                    InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);

                break;
              }

              default: {

                  if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                  }

                break;
              }
            }
          }
        }
        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
          throws java.io.IOException {

          return readFrom(input);
        }

        public static final Parcelable.Creator<Attributes>
          CREATOR = new ParcelableMessageNanoCreator<Attributes>(Attributes.class);
      }


      public Segment() {
        reset();
      }

      /**
       * All three arrays start as shared empty arrays, so the appending branches in readFrom find
       * length 0.
       */
      public Segment reset() {

        attributes = Attributes.lazyEmptyArray();

        settings = Settings.lazyEmptyArray();

        options = Options.lazyEmptyArray();
        cachedSize = -1;

        return this;
      }
      @Override
      public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {

        // Field 1 elements come first, then fields 2 and 3, each skipping null entries.
        if (attributes != null && attributes.length > 0) {
          for (int i = 0; i < attributes.length; i++) {
            Attributes element = attributes[i];
            if (element != null) {

              output.writeMessage(1, element);
            }

          }
        }

        if (settings != null && settings.length > 0) {
          for (int i = 0; i < settings.length; i++) {
            Settings element = settings[i];
            if (element != null) {

              output.writeMessage(2, element);
            }

          }
        }

        if (options != null && options.length > 0) {
          for (int i = 0; i < options.length; i++) {
            Options element = options[i];
            if (element != null) {

              output.writeMessage(3, element);
            }

          }
        }

        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();



        if (attributes != null && attributes.length > 0) {
          for (int i = 0; i < attributes.length; i++) {
            Attributes element = attributes[i];
            if (element != null) {

              // Each size covers the one-byte tag, the length varint and the element's own size,
              // and caches that size for writeTo.
              size += CodedOutputByteBufferNano.computeMessageSize(1, element);
            }

          }
        }

        if (settings != null && settings.length > 0) {
          for (int i = 0; i < settings.length; i++) {
            Settings element = settings[i];
            if (element != null) {

              size += CodedOutputByteBufferNano.computeMessageSize(2, element);
            }

          }
        }

        if (options != null && options.length > 0) {
          for (int i = 0; i < options.length; i++) {
            Options element = options[i];
            if (element != null) {

              size += CodedOutputByteBufferNano.computeMessageSize(3, element);
            }

          }
        }

        return size;
      }

      public Segment readFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
               return this;

            case 10 : {

              // Tag 10 is field 1: a run of Attributes, appended the same way as Campaign's
              // segments.
              int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
              int i = attributes == null ? 0 : attributes.length;

              Attributes[] newArray = new Attributes[i + arrayLength];
              if (i != 0) {
                System.arraycopy(attributes, 0, newArray, 0, i);
              }
              for (; i < newArray.length - 1; i++) {
                newArray[i] = new Attributes();
                input.readMessage(newArray[i]);
                input.readTag();
              }

              newArray[i] = new Attributes();
              input.readMessage(newArray[i]);

              attributes = newArray;

              break;
            }

            case 18 : {

              // Tag 18 is field 2: a run of Settings, appended after those already held.
              int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
              int i = settings == null ? 0 : settings.length;

              Settings[] newArray = new Settings[i + arrayLength];
              if (i != 0) {
                System.arraycopy(settings, 0, newArray, 0, i);
              }
              for (; i < newArray.length - 1; i++) {
                newArray[i] = new Settings();
                input.readMessage(newArray[i]);
                input.readTag();
              }

              newArray[i] = new Settings();
              input.readMessage(newArray[i]);

              settings = newArray;

              break;
            }

            case 26 : {

              // Tag 26 is field 3: a run of Options, appended after those already held.
              int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
              int i = options == null ? 0 : options.length;

              Options[] newArray = new Options[i + arrayLength];
              if (i != 0) {
                System.arraycopy(options, 0, newArray, 0, i);
              }
              for (; i < newArray.length - 1; i++) {
                newArray[i] = new Options();
                input.readMessage(newArray[i]);
                input.readTag();
              }

              newArray[i] = new Options();
              input.readMessage(newArray[i]);

              options = newArray;

              break;
            }

            default: {

                if (!WireFormatNano.parseUnknownField(input, tag)) {
                  return this;
                }

              break;
            }
          }
        }
      }
      @Override
      public MessageNano mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        return readFrom(input);
      }

      public static final Parcelable.Creator<Segment>
        CREATOR = new ParcelableMessageNanoCreator<Segment>(Segment.class);
    }

    public static final Parcelable.Creator<Campaign>
      CREATOR = new ParcelableMessageNanoCreator<Campaign>(Campaign.class);
  }


  /**
   * Holds a string map, two floats and two unsigned ints as fields 1 to 5.
   */
  public static final class Stats extends ParcelableMessageNano {

    /**
     * Field 1; null means absent, and an empty map writes nothing.
     */
    public Map<String, String> properties;

    public float latitude;
    public float longitude;
    public int radius;
    public int loiteringDelay;

    public Stats() {
      reset();
    }

    public Stats reset() {

      properties = null;

      latitude = 0.0F;
      longitude = 0.0F;
      radius = 0;
      loiteringDelay = 0;
      cachedSize = -1;

      return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {

      if (properties != null) {
        InternalNano.serializeMapField(output, properties, 1,
            InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
      }

      // Comparing bit patterns rather than values makes -0.0F count as non-default, so it is
      // written, while +0.0F is skipped; NaN is written as well.
      if (Float.floatToIntBits(latitude)
          != Float.floatToIntBits(0.0F)) {

        output.writeFloat(2, latitude);

      }

      if (Float.floatToIntBits(longitude)
          != Float.floatToIntBits(0.0F)) {

        output.writeFloat(3, longitude);

      }

      if (radius != 0) {

        output.writeUInt32(4, radius);

      }

      if (loiteringDelay != 0) {

        output.writeUInt32(5, loiteringDelay);

      }

      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();



      if (properties != null) {
        size += InternalNano.computeMapFieldSize(properties, 1,
            InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
      }

      if (Float.floatToIntBits(latitude)
          != Float.floatToIntBits(0.0F)) {
        // Adds 5 bytes: one tag byte and four fixed bytes.
        size += CodedOutputByteBufferNano.computeFloatSize(2, latitude);
      }

      if (Float.floatToIntBits(longitude)
          != Float.floatToIntBits(0.0F)) {
        size += CodedOutputByteBufferNano.computeFloatSize(3, longitude);
      }

      if (radius != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(4, radius);
      }

      if (loiteringDelay != 0) {
        size += CodedOutputByteBufferNano.computeUInt32Size(5, loiteringDelay);
      }

      return size;
    }

    public Stats readFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
             return this;

          // Tag 10: one map entry per occurrence, with the key under inner tag 10 and the value
          // under inner tag 18.
          case 10 : {

            properties = InternalNano.mergeMapEntry(input, properties, mapFactory,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);

            break;
          }

          // Tag 21 is field 2 with wire type 5 (fixed 32-bit), matching writeFloat.
          case 21: {

            latitude = input.readFloat();

            break;
          }

          // Tag 29 is field 3 with wire type 5, matching writeFloat.
          case 29: {

            longitude = input.readFloat();

            break;
          }

          // Tag 32 is field 4 as an unsigned varint.
          case 32: {

            radius = input.readUInt32();

            break;
          }

          // Tag 40 is field 5 as an unsigned varint.
          case 40: {

            loiteringDelay = input.readUInt32();

            break;
          }

          default: {

              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }

            break;
          }
        }
      }
    }
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      return readFrom(input);
    }

    public static final Parcelable.Creator<Stats>
      CREATOR = new ParcelableMessageNanoCreator<Stats>(Stats.class);
  }


  /**
   * Holds two string-keyed maps: one from strings to strings, and one from strings to IntList
   * messages.
   */
  public static final class Index extends ParcelableMessageNano {

    /**
     * Holds repeated fixed 32-bit ints in field 1.
     */
    public static final class IntList extends ParcelableMessageNano {

      public int[] values;

      public IntList() {
        reset();
      }

      public IntList reset() {

        values = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;

        return this;
      }
      @Override
      public void writeTo(CodedOutputByteBufferNano output)
        throws java.io.IOException {
        // Written unpacked with one tag per value, although readFrom also accepts the packed form.
        if (values != null && values.length > 0) {
          for (int i = 0; i < values.length; i++) {
            output.writeFixed32(1, values[i]);
          }
        }

        super.writeTo(output);
      }

      @Override
      protected int computeSerializedSize() {
        int size = super.computeSerializedSize();



        if (values != null && values.length > 0) {
          // Each value costs one tag byte plus four fixed bytes, so 3 values add 15 bytes.
          size += 4 * values.length + 1 * values.length;
        }

        return size;
      }

      public IntList readFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        while (true) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
               return this;

            // Tag 10 is field 1, length-delimited: the packed block.
            case 10: {

              int length = input.readRawVarint32();
              int limit = input.pushLimit(length);

              // Packed fixed-width values: four bytes each.
              int arrayLength = 0;
              // Example: a 12-byte block gives 3 values, appended after any already held.
              arrayLength = length / 4;
              int i = values == null ? 0 : values.length;

              int[] newArray = new int[i + arrayLength];
              if (i != 0) {
                System.arraycopy(values, 0, newArray, 0, i);
              }

              for (; i < newArray.length; i++) {
                newArray[i] = input.readFixed32();
              }

              values = newArray;

              // Restores the enclosing limit once the block is consumed, so later fields are read
              // against the outer message's bounds.
              input.popLimit(limit);

              break;
            }

            // Tag 13 is field 1 with wire type 5: unpacked values, each with its own tag.
            case 13 : {

              int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 13);
              int i = values == null ? 0 : values.length;

              int[] newArray = new int[i + arrayLength];
              if (i != 0) {
                System.arraycopy(values, 0, newArray, 0, i);
              }
              for (; i < newArray.length - 1; i++) {
                newArray[i] = input.readFixed32();
                input.readTag();
              }

              newArray[i] = input.readFixed32();

              values = newArray;

              break;
            }

            default: {

                if (!WireFormatNano.parseUnknownField(input, tag)) {
                  return this;
                }

              break;
            }
          }
        }
      }
      @Override
      public MessageNano mergeFrom(CodedInputByteBufferNano input)
        throws java.io.IOException {

        return readFrom(input);
      }

      public static final Parcelable.Creator<IntList>
        CREATOR = new ParcelableMessageNanoCreator<IntList>(IntList.class);
    }



    /**
     * Field 1; keys and values are both strings.
     */
    public Map<String, String> names;

    /**
     * Field 2; each value is an IntList nested as field 2 of its map entry.
     */
    public Map<String, IntList> entries;

    public Index() {
      reset();
    }

    public Index reset() {

      names = null;

      entries = null;
      cachedSize = -1;

      return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {

      if (names != null) {
        InternalNano.serializeMapField(output, names, 1,
            InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
      }

      if (entries != null) {
        // Each IntList is written as a nested message.
        InternalNano.serializeMapField(output, entries, 2,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();



      if (names != null) {
        size += InternalNano.computeMapFieldSize(names, 1,
            InternalNano.TYPE_STRING, InternalNano.TYPE_STRING);
      }

      if (entries != null) {
        // TYPE_MESSAGE makes the library size each IntList as a nested message inside its entry.
        size += InternalNano.computeMapFieldSize(entries, 2,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      return size;
    }

    public Index readFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
             return this;

          case 10 : {

            // Tag 10: one names entry per occurrence.
            names = InternalNano.mergeMapEntry(input, names, mapFactory,
                InternalNano.TYPE_STRING, InternalNano.TYPE_STRING, null, 10, 18);

            break;
          }

          case 18 : {

            // A new IntList is passed for each entry, so every key receives its own object instead
            // of sharing one instance.
            entries = InternalNano.mergeMapEntry(input, entries, mapFactory,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE, new IntList(), 10, 18);

            break;
          }

          default: {

              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }

            break;
          }
        }
      }
    }
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      return readFrom(input);
    }

    public static final Parcelable.Creator<Index>
      CREATOR = new ParcelableMessageNanoCreator<Index>(Index.class);
  }


  /**
   * Top-level message: campaigns, tags and two keyed maps of nested messages.
   */
  public static final class Payload extends ParcelableMessageNano {

    /**
     * Repeated field 1; null elements are skipped on write.
     */
    public Campaign[] campaigns;
    /**
     * Repeated field 2; null elements are skipped on write.
     */
    public String[] tags;
    /**
     * Field 3; string keys map to nested Index messages.
     */
    public Map<String, Index> indexes;
    /**
     * Field 4; string keys map to nested Stats messages.
     */
    public Map<String, Stats> geofences;

    public Payload() {
      reset();
    }

    public Payload reset() {

      // Defaults to the shared empty Campaign array, so appending during parsing starts from
      // length 0.
      campaigns = Campaign.lazyEmptyArray();

      tags = WireFormatNano.EMPTY_STRING_ARRAY;
      indexes = null;

      geofences = null;
      cachedSize = -1;

      return this;
    }
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
      throws java.io.IOException {

      // Campaigns are written first and each carries its own length prefix, which is taken from
      // the size cached by computeSerializedSize.
      if (campaigns != null && campaigns.length > 0) {
        for (int i = 0; i < campaigns.length; i++) {
          Campaign element = campaigns[i];
          if (element != null) {

            output.writeMessage(1, element);
          }

        }
      }

      if (tags != null && tags.length > 0) {
        for (int i = 0; i < tags.length; i++) {
          String element = tags[i];
          if (element != null) {

            output.writeString(2, element);
          }

        }
      }

      if (indexes != null) {
        InternalNano.serializeMapField(output, indexes, 3,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      if (geofences != null) {
        InternalNano.serializeMapField(output, geofences, 4,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
      int size = super.computeSerializedSize();



      if (campaigns != null && campaigns.length > 0) {
        for (int i = 0; i < campaigns.length; i++) {
          Campaign element = campaigns[i];
          if (element != null) {

            size += CodedOutputByteBufferNano.computeMessageSize(1, element);
          }

        }
      }

      if (tags != null && tags.length > 0) {
        int dataCount = 0;
        int dataSize = 0;
        for (int i = 0; i < tags.length; i++) {
          String element = tags[i];
          if (element != null) {

            dataCount++;
            dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);

          }

        }
        size += dataSize;
        // Tag 18 takes one byte per non-null string. Example: {"x", "yz"} gives dataSize 2 + 3 = 5
        // and dataCount 2, 7 bytes in all.
        size += 1 * dataCount;
      }

      if (indexes != null) {
        size += InternalNano.computeMapFieldSize(indexes, 3,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      if (geofences != null) {
        size += InternalNano.computeMapFieldSize(geofences, 4,
            InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE);
      }

      return size;
    }

    public Payload readFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      MapFactories.MapFactory mapFactory = MapFactories.getMapFactory();

      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
             return this;

          case 10 : {

            // Tag 10 is field 1: a run of Campaigns, each read into a fresh instance and appended.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
            int i = campaigns == null ? 0 : campaigns.length;

            Campaign[] newArray = new Campaign[i + arrayLength];
            if (i != 0) {
              System.arraycopy(campaigns, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = new Campaign();
              input.readMessage(newArray[i]);
              input.readTag();
            }

            newArray[i] = new Campaign();
            input.readMessage(newArray[i]);

            campaigns = newArray;

            break;
          }

          case 18 : {

            // Tag 18 is field 2: a run of strings appended after any already held.
            int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
            int i = tags == null ? 0 : tags.length;

            String[] newArray = new String[i + arrayLength];
            if (i != 0) {
              System.arraycopy(tags, 0, newArray, 0, i);
            }
            for (; i < newArray.length - 1; i++) {
              newArray[i] = input.readString();
              input.readTag();
            }

            newArray[i] = input.readString();

            tags = newArray;

            break;
          }

          case 26 : {

            // Tag 26 is field 3. A fresh Index per entry keeps entries independent, and if an
            // entry has no value field, that empty Index becomes its value.
            indexes = InternalNano.mergeMapEntry(input, indexes, mapFactory,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE,
                new Index(), 10, 18);

            break;
          }

          case 34 : {

            // Tag 34 is field 4 and works the same way, with a fresh Stats per entry.
            geofences = InternalNano.mergeMapEntry(input, geofences, mapFactory,
                InternalNano.TYPE_STRING, InternalNano.TYPE_MESSAGE,
                new Stats(), 10, 18);

            break;
          }

          default: {

              if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
              }

            break;
          }
        }
      }
    }

    /**
     * Parses a whole byte array into a new Payload through the library's mergeFrom; malformed
     * input surfaces as InvalidProtocolBufferNanoException.
     */
    public static Payload parseFrom(byte[] arr) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new Payload(), arr);
    }

    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
      throws java.io.IOException {

      return readFrom(input);
    }

    /**
     * Required by Parcelable; rebuilds a Payload, with its whole nested tree, when one is read
     * from a Parcel.
     */
    public static final Parcelable.Creator<Payload>
      CREATOR = new ParcelableMessageNanoCreator<Payload>(Payload.class);
  }
}
