/*
 * Protobuf nano message for three floats x, y and z in fields 1 to 3, each sent as a fixed 32-bit
 * value. A component is skipped on write only when its bits are all zero. computeSerializedSize
 * uses the same test, so the cached size matches what writeTo emits.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class Vector3 extends MessageNano {
    public float x;
    public float y;
    public float z;

    public Vector3() {
        clear();
    }

    public Vector3 clear() {
        x = 0F;
        y = 0F;
        z = 0F;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Testing the bits instead of x != 0 means -0.0f and NaN are still written and only +0.0f
        // is left out; each written component costs 5 bytes with its tag.
        if (Float.floatToIntBits(x) != 0) output.writeFloat(1, x);
        if (Float.floatToIntBits(y) != 0) output.writeFloat(2, y);
        if (Float.floatToIntBits(z) != 0) output.writeFloat(3, z);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (Float.floatToIntBits(x) != 0) size += CodedOutputByteBufferNano.computeFloatSize(1, x);
        if (Float.floatToIntBits(y) != 0) size += CodedOutputByteBufferNano.computeFloatSize(2, y);
        if (Float.floatToIntBits(z) != 0) size += CodedOutputByteBufferNano.computeFloatSize(3, z);
        return size;
    }

    @Override
    public Vector3 mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags 13, 21 and 29 are fields 1, 2 and 3 with wire type 5, a fixed 4-byte
                // little-endian float.
                case 13: x = input.readFloat(); break;
                case 21: y = input.readFloat(); break;
                case 29: z = input.readFloat(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
