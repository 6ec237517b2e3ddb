/*
 * Holds display rendering and timewarp settings as a protobuf nano message with sixteen scalar
 * fields and one nested PointF. writeTo writes the fields in ascending field number, each only
 * when it differs from its default (false, 0, positive zero, or null for the point).
 * computeSerializedSize applies the same tests, so the two agree byte for byte. mergeFrom
 * dispatches on the full tag value, and for the nested point it merges into any existing instance
 * rather than replacing it.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Rendering and timewarp settings of a display.
 */
public final class RenderConfigure extends MessageNano {
    public boolean directModeEnable;
    public int directDisplayIndex;
    public boolean directHighPriorityEnable;
    public int numBuffers;
    public boolean verticalSyncEnable;
    public boolean verticalSyncBlockRenderingEnable;
    public float renderOversampleFactor;
    public float renderOverfillFactor;
    public int displayBitsPerColor;
    public boolean timewarpEnable;
    public boolean timewarpAsynchronous;
    public int timewarpMaxMsBeforeVsync;
    public int posePredictMs;
    public int atwPredictMs;
    public float displaySkewFactor;
    public float displaySquashFactor;
    /**
     * Null means absent: clear sets it to null, writeTo skips it, and mergeFrom allocates a point
     * only when field 17 arrives.
     */
    public PointF boundaryBlurRadius;

    public RenderConfigure() {
        clear();
    }

    public RenderConfigure clear() {
        directModeEnable = false;
        directDisplayIndex = 0;
        directHighPriorityEnable = false;
        numBuffers = 0;
        verticalSyncEnable = false;
        verticalSyncBlockRenderingEnable = false;
        renderOversampleFactor = 0F;
        renderOverfillFactor = 0F;
        displayBitsPerColor = 0;
        timewarpEnable = false;
        timewarpAsynchronous = false;
        timewarpMaxMsBeforeVsync = 0;
        posePredictMs = 0;
        atwPredictMs = 0;
        displaySkewFactor = 0F;
        displaySquashFactor = 0F;
        // Dropping the reference leaves the old PointF object itself unmodified.
        boundaryBlurRadius = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (directModeEnable) output.writeBool(1, directModeEnable);
        // A zero int is omitted, while a negative int32 is sign-extended and takes ten bytes as a
        // varint.
        if (directDisplayIndex != 0) output.writeInt32(2, directDisplayIndex);
        if (directHighPriorityEnable) output.writeBool(3, directHighPriorityEnable);
        if (numBuffers != 0) output.writeInt32(4, numBuffers);
        if (verticalSyncEnable) output.writeBool(5, verticalSyncEnable);
        if (verticalSyncBlockRenderingEnable) output.writeBool(6, verticalSyncBlockRenderingEnable);
        // Nonzero bits means anything but +0.0, so -0.0 and NaN are still written.
        if (Float.floatToIntBits(renderOversampleFactor) != 0) output.writeFloat(7, renderOversampleFactor);
        if (Float.floatToIntBits(renderOverfillFactor) != 0) output.writeFloat(8, renderOverfillFactor);
        if (displayBitsPerColor != 0) output.writeInt32(9, displayBitsPerColor);
        if (timewarpEnable) output.writeBool(10, timewarpEnable);
        if (timewarpAsynchronous) output.writeBool(11, timewarpAsynchronous);
        if (timewarpMaxMsBeforeVsync != 0) output.writeInt32(12, timewarpMaxMsBeforeVsync);
        if (posePredictMs != 0) output.writeInt32(13, posePredictMs);
        if (atwPredictMs != 0) output.writeInt32(14, atwPredictMs);
        if (Float.floatToIntBits(displaySkewFactor) != 0) output.writeFloat(15, displaySkewFactor);
        if (Float.floatToIntBits(displaySquashFactor) != 0) output.writeFloat(16, displaySquashFactor);
        // The point is written with its own length prefix, so a point with both coordinates zero
        // still produces a field with a zero length, which a reader distinguishes from a null
        // point.
        if (boundaryBlurRadius != null) output.writeMessage(17, boundaryBlurRadius);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (directModeEnable) size += CodedOutputByteBufferNano.computeBoolSize(1, directModeEnable);
        if (directDisplayIndex != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, directDisplayIndex);
        if (directHighPriorityEnable) size += CodedOutputByteBufferNano.computeBoolSize(3, directHighPriorityEnable);
        if (numBuffers != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, numBuffers);
        if (verticalSyncEnable) size += CodedOutputByteBufferNano.computeBoolSize(5, verticalSyncEnable);
        if (verticalSyncBlockRenderingEnable) size += CodedOutputByteBufferNano.computeBoolSize(6, verticalSyncBlockRenderingEnable);
        if (Float.floatToIntBits(renderOversampleFactor) != 0) size += CodedOutputByteBufferNano.computeFloatSize(7, renderOversampleFactor);
        if (Float.floatToIntBits(renderOverfillFactor) != 0) size += CodedOutputByteBufferNano.computeFloatSize(8, renderOverfillFactor);
        if (displayBitsPerColor != 0) size += CodedOutputByteBufferNano.computeInt32Size(9, displayBitsPerColor);
        if (timewarpEnable) size += CodedOutputByteBufferNano.computeBoolSize(10, timewarpEnable);
        if (timewarpAsynchronous) size += CodedOutputByteBufferNano.computeBoolSize(11, timewarpAsynchronous);
        if (timewarpMaxMsBeforeVsync != 0) size += CodedOutputByteBufferNano.computeInt32Size(12, timewarpMaxMsBeforeVsync);
        if (posePredictMs != 0) size += CodedOutputByteBufferNano.computeInt32Size(13, posePredictMs);
        if (atwPredictMs != 0) size += CodedOutputByteBufferNano.computeInt32Size(14, atwPredictMs);
        if (Float.floatToIntBits(displaySkewFactor) != 0) size += CodedOutputByteBufferNano.computeFloatSize(15, displaySkewFactor);
        if (Float.floatToIntBits(displaySquashFactor) != 0) size += CodedOutputByteBufferNano.computeFloatSize(16, displaySquashFactor);
        // Example: a point with x = 1.0 and y = 0 serializes to 5 bytes. This line then adds 2 tag
        // bytes (138 needs two varint bytes), plus 1 length byte, plus those 5, for 8 in all.
        if (boundaryBlurRadius != null) size += CodedOutputByteBufferNano.computeMessageSize(17, boundaryBlurRadius);
        return size;
    }

    @Override
    public RenderConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Each case value is field number << 3 | wire type: 8 is field 1 as a varint, 61
                // is field 7 as fixed 32-bit (7 << 3 | 5), and 133 is field 16 as fixed 32-bit.
                case 8: directModeEnable = input.readBool(); break;
                case 16: directDisplayIndex = input.readInt32(); break;
                case 24: directHighPriorityEnable = input.readBool(); break;
                case 32: numBuffers = input.readInt32(); break;
                case 40: verticalSyncEnable = input.readBool(); break;
                case 48: verticalSyncBlockRenderingEnable = input.readBool(); break;
                case 61: renderOversampleFactor = input.readFloat(); break;
                case 69: renderOverfillFactor = input.readFloat(); break;
                case 72: displayBitsPerColor = input.readInt32(); break;
                case 80: timewarpEnable = input.readBool(); break;
                case 88: timewarpAsynchronous = input.readBool(); break;
                case 96: timewarpMaxMsBeforeVsync = input.readInt32(); break;
                case 104: posePredictMs = input.readInt32(); break;
                case 112: atwPredictMs = input.readInt32(); break;
                case 125: displaySkewFactor = input.readFloat(); break;
                case 133: displaySquashFactor = input.readFloat(); break;
                // Tag 138 is field 17, length-delimited. readMessage decodes the point within that
                // length into the existing instance, so coordinates absent from the input keep
                // their old values.
                case 138:
                    if (boundaryBlurRadius == null) boundaryBlurRadius = new PointF();
                    input.readMessage(boundaryBlurRadius);
                    break;
                default:
                    // Anything unrecognised is skipped, including a known field number arriving
                    // with a different wire type; an end-group tag ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
