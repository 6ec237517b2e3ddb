/*
 * Protobuf nano wrapper for a single int32 trmode in field 1, stored as member 2 of VREvent_Data.
 * Zero is the default and is never written. The same zero test drives both the size calculation
 * and the output, so they stay consistent.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of a tracking mode change (30106).
 */
public final class VREvent_TrackingMode extends MessageNano {
    public int trmode;

    public VREvent_TrackingMode() {
        clear();
    }

    public VREvent_TrackingMode clear() {
        trmode = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A negative trmode is sign-extended to a 10-byte varint plus its tag byte.
        if (trmode != 0) output.writeInt32(1, trmode);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (trmode != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, trmode);
        return size;
    }

    @Override
    public VREvent_TrackingMode mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint; a later value replaces an earlier one.
                case 8: trmode = input.readInt32(); break;
                default:
                    // Unknown fields are skipped; an end-group tag ends the loop.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
