/*
 * Protobuf nano wrapper for a single int32 type in field 1, stored as member 5 of VREvent_Data.
 * Only a nonzero type is serialized, and clear resets it to zero. Size computation and writing use
 * the same test, so the cached size stays in step with the output.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of a gaze trigger type change (1002).
 */
public final class VREvent_GazeTriggerType extends MessageNano {
    public int type;

    public VREvent_GazeTriggerType() {
        clear();
    }

    public VREvent_GazeTriggerType clear() {
        type = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A negative type is sign-extended and costs 10 varint bytes plus the tag.
        if (type != 0) output.writeInt32(1, type);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, type);
        return size;
    }

    @Override
    public VREvent_GazeTriggerType mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint; a repeated field overwrites the earlier value.
                case 8: type = input.readInt32(); break;
                default:
                    // Unrecognised fields are skipped; an end-group tag ends the read.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
