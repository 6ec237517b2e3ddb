/*
 * Encodes two hardware capability flags as a protobuf nano message; writeTo and
 * computeSerializedSize emit and count a flag only when it is true, and mergeFrom sets each flag
 * from its tag and skips the rest.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration of an HMD.
 */
public final class HmdConfigure extends MessageNano {
    public boolean containsProximitySensor;
    public boolean hasCamera;

    public HmdConfigure() {
        clear();
    }

    public HmdConfigure clear() {
        containsProximitySensor = false;
        hasCamera = false;
        // Marks the cached size unknown so it is recomputed after the fields change.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A false flag is left out entirely, and a reader that sees no field keeps its default
        // false, so both cases decode the same.
        if (containsProximitySensor) output.writeBool(1, containsProximitySensor);
        if (hasCamera) output.writeBool(2, hasCamera);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (containsProximitySensor) size += CodedOutputByteBufferNano.computeBoolSize(1, containsProximitySensor);
        if (hasCamera) size += CodedOutputByteBufferNano.computeBoolSize(2, hasCamera);
        return size;
    }

    @Override
    public HmdConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 with wire type 0 (varint) and 16 is field 2; a repeated tag
                // overwrites the earlier value.
                case 8: containsProximitySensor = input.readBool(); break;
                case 16: hasCamera = input.readBool(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
