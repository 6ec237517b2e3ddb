/*
 * Protobuf nano wrapper for a single int32 mode in field 1, stored as member 4 of VREvent_Data. A
 * zero mode is omitted and reads back as zero. writeTo and computeSerializedSize use the same
 * nonzero test, so their results agree.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of an interaction mode change (1001).
 */
public final class VREvent_InteractionMode extends MessageNano {
    public int mode;

    public VREvent_InteractionMode() {
        clear();
    }

    public VREvent_InteractionMode clear() {
        mode = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Small positive modes fit in one varint byte, two with the tag; negative ones take 10
        // bytes plus the tag.
        if (mode != 0) output.writeInt32(1, mode);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (mode != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, mode);
        return size;
    }

    @Override
    public VREvent_InteractionMode mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint; the last occurrence wins.
                case 8: mode = input.readInt32(); break;
                default:
                    // Anything else is skipped, and parsing stops on an end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
