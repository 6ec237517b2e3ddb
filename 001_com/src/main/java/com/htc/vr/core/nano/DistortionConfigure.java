/*
 * Holds lens distortion parameters as a protobuf nano message: two float scales and four float
 * arrays. writeTo and computeSerializedSize test the same fields in the same order, so the
 * reported size always matches the bytes written, and the arrays are always written in packed
 * form. mergeFrom accepts each array either packed or as one tagged float per element, and it
 * appends to the current contents, so a field that repeats in the input, or a second merge,
 * concatenates the coefficients. The static helpers hold the packed encoding and the appending
 * reader that all four arrays share.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Lens distortion: distance scale and polynomial coefficients per colour.
 */
public final class DistortionConfigure extends MessageNano {
    public float distanceScaleX;
    public float distanceScaleY;
    public float[] polynomialCoeffsRed;
    public float[] polynomialCoeffsGreen;
    public float[] polynomialCoeffsBlue;
    public float[] lensPolynomialCoeffs;

    public DistortionConfigure() {
        clear();
    }

    public DistortionConfigure clear() {
        distanceScaleX = 0F;
        distanceScaleY = 0F;
        polynomialCoeffsRed = WireFormatNano.EMPTY_FLOAT_ARRAY;
        polynomialCoeffsGreen = WireFormatNano.EMPTY_FLOAT_ARRAY;
        polynomialCoeffsBlue = WireFormatNano.EMPTY_FLOAT_ARRAY;
        lensPolynomialCoeffs = WireFormatNano.EMPTY_FLOAT_ARRAY;
        // Forces the next size query to recompute instead of reusing a size from before the reset.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // This tests the raw bits, so only +0.0 is left out, while -0.0 and NaN are written and
        // survive a round trip.
        if (Float.floatToIntBits(distanceScaleX) != 0) output.writeFloat(1, distanceScaleX);
        if (Float.floatToIntBits(distanceScaleY) != 0) output.writeFloat(2, distanceScaleY);
        // The tag passed is the complete byte, field << 3 | 2 for length-delimited: field 3 gives
        // 26, then 34, 42 and 50 for fields 4 to 6.
        writePacked(output, 26, polynomialCoeffsRed);
        writePacked(output, 34, polynomialCoeffsGreen);
        writePacked(output, 42, polynomialCoeffsBlue);
        writePacked(output, 50, lensPolynomialCoeffs);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Each term must mirror its condition in writeTo, or the size would disagree with the
        // bytes actually produced.
        if (Float.floatToIntBits(distanceScaleX) != 0) size += CodedOutputByteBufferNano.computeFloatSize(1, distanceScaleX);
        if (Float.floatToIntBits(distanceScaleY) != 0) size += CodedOutputByteBufferNano.computeFloatSize(2, distanceScaleY);
        size += packedSize(polynomialCoeffsRed);
        size += packedSize(polynomialCoeffsGreen);
        size += packedSize(polynomialCoeffsBlue);
        size += packedSize(lensPolynomialCoeffs);
        return size;
    }

    @Override
    public DistortionConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 13: distanceScaleX = input.readFloat(); break;
                case 21: distanceScaleY = input.readFloat(); break;
                // Tag 29 is field 3 unpacked (3 << 3 | 5). The library helper counts this
                // occurrence plus the copies of the same tag that directly follow, leaving the
                // read position unchanged, so all of them are appended in one call.
                case 29: polynomialCoeffsRed = readFloats(input, polynomialCoeffsRed, WireFormatNano.getRepeatedFieldArrayLength(input, 29), true); break;
                case 26: {
                    // In the packed form the varint length becomes a temporary read limit, so a
                    // length of 12 yields 12 / 4 = 3 floats. popLimit then restores the enclosing
                    // limit so the following tags are read normally.
                    int limit = input.pushLimit(input.readRawVarint32());
                    polynomialCoeffsRed = readFloats(input, polynomialCoeffsRed, input.getBytesUntilLimit() / 4, false);
                    input.popLimit(limit);
                    break;
                }
                case 37: polynomialCoeffsGreen = readFloats(input, polynomialCoeffsGreen, WireFormatNano.getRepeatedFieldArrayLength(input, 37), true); break;
                case 34: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    polynomialCoeffsGreen = readFloats(input, polynomialCoeffsGreen, input.getBytesUntilLimit() / 4, false);
                    input.popLimit(limit);
                    break;
                }
                case 45: polynomialCoeffsBlue = readFloats(input, polynomialCoeffsBlue, WireFormatNano.getRepeatedFieldArrayLength(input, 45), true); break;
                case 42: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    polynomialCoeffsBlue = readFloats(input, polynomialCoeffsBlue, input.getBytesUntilLimit() / 4, false);
                    input.popLimit(limit);
                    break;
                }
                case 53: lensPolynomialCoeffs = readFloats(input, lensPolynomialCoeffs, WireFormatNano.getRepeatedFieldArrayLength(input, 53), true); break;
                case 50: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    lensPolynomialCoeffs = readFloats(input, lensPolynomialCoeffs, input.getBytesUntilLimit() / 4, false);
                    input.popLimit(limit);
                    break;
                }
                default:
                    // Unknown tags are skipped, and an end-group tag makes this return false,
                    // which ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }

    private static void writePacked(CodedOutputByteBufferNano output, int tag, float[] values)
            throws IOException {
        // Null and empty both write nothing, so a reader gets the same empty array either way.
        if (values == null || values.length == 0) return;
        output.writeRawVarint32(tag);
        output.writeRawVarint32(4 * values.length);
        for (float v : values) output.writeFloatNoTag(v);
    }

    private static int packedSize(float[] values) {
        if (values == null || values.length == 0) return 0;
        // There is one tag byte, which is enough because tags 26 to 50 are below 128, then the
        // length varint, then four bytes per float: 3 floats give 1 + 1 + 12 = 14 bytes.
        return 1 + CodedOutputByteBufferNano.computeRawVarint32Size(4 * values.length) + 4 * values.length;
    }

    /** Appends count floats to values; an unpacked field has a tag before each but the first. */
    private static float[] readFloats(CodedInputByteBufferNano input, float[] values, int count,
            boolean tagged) throws IOException {
        // Existing elements are kept and new values go after them; a null array counts as empty.
        int i = values == null ? 0 : values.length;
        float[] a = new float[i + count];
        if (i != 0) System.arraycopy(values, 0, a, 0, i);
        for (; i < a.length; i++) {
            // mergeFrom has already consumed the first value's tag, so only the later values are
            // preceded by one. With 2 existing values and count 3, slot 2 reads a float directly,
            // and slots 3 and 4 each read a tag first.
            if (tagged && i > a.length - count) input.readTag();
            a[i] = input.readFloat();
        }
        return a;
    }
}
