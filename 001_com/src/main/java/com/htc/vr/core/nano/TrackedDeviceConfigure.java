/*
 * Encodes two tracking capability flags and a model type number as a protobuf nano message; only
 * true flags and a nonzero type are written and counted, and mergeFrom restores them by tag.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration of a tracked device.
 */
public final class TrackedDeviceConfigure extends MessageNano {
    public boolean containsRecenter;
    public boolean contains6Dof;
    public int trackingModelType;

    public TrackedDeviceConfigure() {
        clear();
    }

    public TrackedDeviceConfigure clear() {
        containsRecenter = false;
        contains6Dof = false;
        trackingModelType = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (containsRecenter) output.writeBool(1, containsRecenter);
        if (contains6Dof) output.writeBool(2, contains6Dof);
        // A trackingModelType of 0 is not written and reads back as 0; negative values take ten
        // bytes on the wire.
        if (trackingModelType != 0) output.writeInt32(3, trackingModelType);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // These terms mirror writeTo exactly; for example, both flags true and a type of 2 give 2
        // + 2 + 2 = 6 bytes.
        if (containsRecenter) size += CodedOutputByteBufferNano.computeBoolSize(1, containsRecenter);
        if (contains6Dof) size += CodedOutputByteBufferNano.computeBoolSize(2, contains6Dof);
        if (trackingModelType != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, trackingModelType);
        return size;
    }

    @Override
    public TrackedDeviceConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: containsRecenter = input.readBool(); break;
                case 16: contains6Dof = input.readBool(); break;
                // The tags are field << 3 with wire type 0: 8, 16 and 24 for fields 1 to 3.
                case 24: trackingModelType = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
