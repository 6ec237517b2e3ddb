/*
 * Serializes and parses one protobuf message with two int32 fields, inputId as field 1 and type as
 * field 2. writeTo and computeSerializedSize test the same conditions, so the cached size matches
 * the bytes written.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The type of one analog input of a controller.
 */
public final class AnalogConfigure extends MessageNano {
    /**
     * ControllerConfigure uses this as the initial value of its repeated analog field; it has no
     * elements, so it can be reused without copying.
     */
    static final AnalogConfigure[] EMPTY_ARRAY = new AnalogConfigure[0];

    public int inputId;
    public int type;

    public AnalogConfigure() {
        clear();
    }

    public AnalogConfigure clear() {
        inputId = 0;
        type = 0;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (inputId != 0) output.writeInt32(1, inputId);
        if (type != 0) output.writeInt32(2, type);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (inputId != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, inputId);
        if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, type);
        return size;
    }

    @Override
    public AnalogConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 with wire type 0 (varint), since 1 << 3 | 0 = 8; tag 16 is
                // field 2 in the same way. A zero field is never written, so it reads back as
                // zero.
                case 8: inputId = input.readInt32(); break;
                case 16: type = input.readInt32(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
