/*
 * Protobuf nano wrapper around one int32 value in field 1, stored as member 3 of VREvent_Data. A
 * zero value is not written, so an empty message reads back as zero. mergeFrom reads until the
 * input ends and skips every other field.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of an arena visibility change (30107).
 */
public final class VREvent_ArenaVisibleSetting extends MessageNano {
    public int value;

    public VREvent_ArenaVisibleSetting() {
        clear();
    }

    public VREvent_ArenaVisibleSetting clear() {
        value = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // computeSerializedSize applies the same zero test; if the two differed, the cached size
        // would not match the bytes written.
        if (value != 0) output.writeInt32(1, value);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (value != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, value);
        return size;
    }

    @Override
    public VREvent_ArenaVisibleSetting mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint; a later occurrence overwrites an earlier one.
                case 8: value = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
