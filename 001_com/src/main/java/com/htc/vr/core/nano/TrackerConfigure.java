/*
 * Carries a single tracker type number as a protobuf nano message, written as field 1 only when
 * nonzero and read back from tag 8.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration of an external tracker.
 */
public final class TrackerConfigure extends MessageNano {
    public int trackerType;

    public TrackerConfigure() {
        clear();
    }

    public TrackerConfigure clear() {
        trackerType = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // When trackerType is 0 the message serializes to zero bytes; a value of 1 gives two
        // bytes, tag 8 followed by 1.
        if (trackerType != 0) output.writeInt32(1, trackerType);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (trackerType != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, trackerType);
        return size;
    }

    @Override
    public TrackerConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: trackerType = input.readInt32(); break;
                default:
                    // Any other tag is skipped, and an end-group tag stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
