/*
 * Protobuf nano wrapper for one uint64 errorType in field 1, stored as member 1 of VREvent_Data.
 * Zero is omitted on write and restored by clear. computeSerializedSize applies the same test, so
 * its size agrees with what writeTo emits.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of a device error event (30006).
 */
public final class VREvent_DeviceError extends MessageNano {
    public long errorType;

    public VREvent_DeviceError() {
        clear();
    }

    public VREvent_DeviceError clear() {
        errorType = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // The long is written as unsigned, so a negative errorType becomes a 10-byte varint plus
        // its tag byte.
        if (errorType != 0L) output.writeUInt64(1, errorType);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (errorType != 0L) size += CodedOutputByteBufferNano.computeUInt64Size(1, errorType);
        return size;
    }

    @Override
    public VREvent_DeviceError mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint; when the field appears twice, the last value wins.
                case 8: errorType = input.readUInt64(); break;
                default:
                    // Other fields are skipped, and an end-group tag stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
