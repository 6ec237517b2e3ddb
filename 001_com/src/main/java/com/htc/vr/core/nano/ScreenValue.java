/*
 * Describes a screen as a protobuf nano message of two int32 and four float fields. Each field is
 * written only when it differs from zero (positive zero for the floats), the size computation
 * applies the same tests, and mergeFrom maps each tag back to its field and skips the rest.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * A screen: size in pixels, physical size in millimetres, refresh rate.
 */
public final class ScreenValue extends MessageNano {
    public int width;
    public int height;
    public float physicalWidth;
    public float physicalHeight;
    public float refreshRate;
    public float vsyncTimeOffset;

    public ScreenValue() {
        clear();
    }

    public ScreenValue clear() {
        width = 0;
        height = 0;
        physicalWidth = 0F;
        physicalHeight = 0F;
        refreshRate = 0F;
        vsyncTimeOffset = 0F;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A zero width or height is not written, so a reader cannot tell an explicit 0 from an
        // unset field.
        if (width != 0) output.writeInt32(1, width);
        if (height != 0) output.writeInt32(2, height);
        // This is a raw-bit test: 0.0 is skipped, while -0.0 and NaN are written.
        if (Float.floatToIntBits(physicalWidth) != 0) output.writeFloat(3, physicalWidth);
        if (Float.floatToIntBits(physicalHeight) != 0) output.writeFloat(4, physicalHeight);
        if (Float.floatToIntBits(refreshRate) != 0) output.writeFloat(5, refreshRate);
        if (Float.floatToIntBits(vsyncTimeOffset) != 0) output.writeFloat(6, vsyncTimeOffset);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each term mirrors the matching writeTo condition; for example, a width of 1080 alone
        // costs one tag byte plus two varint bytes, for 3 in all.
        if (width != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, width);
        if (height != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, height);
        if (Float.floatToIntBits(physicalWidth) != 0) size += CodedOutputByteBufferNano.computeFloatSize(3, physicalWidth);
        if (Float.floatToIntBits(physicalHeight) != 0) size += CodedOutputByteBufferNano.computeFloatSize(4, physicalHeight);
        if (Float.floatToIntBits(refreshRate) != 0) size += CodedOutputByteBufferNano.computeFloatSize(5, refreshRate);
        if (Float.floatToIntBits(vsyncTimeOffset) != 0) size += CodedOutputByteBufferNano.computeFloatSize(6, vsyncTimeOffset);
        return size;
    }

    @Override
    public ScreenValue mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // The ints arrive as varints (tags 8 and 16, wire type 0). The floats use wire
                // type 5, so field 3 is 3 << 3 | 5 = 29, up to field 6 at 53.
                case 8: width = input.readInt32(); break;
                case 16: height = input.readInt32(); break;
                case 29: physicalWidth = input.readFloat(); break;
                case 37: physicalHeight = input.readFloat(); break;
                case 45: refreshRate = input.readFloat(); break;
                case 53: vsyncTimeOffset = input.readFloat(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
