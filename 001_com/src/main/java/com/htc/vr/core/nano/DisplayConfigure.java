/*
 * Serializes and parses the HMD display protobuf message as fields 1 to 20. These are submessages
 * for sensor offsets, eye centers, render, distortion and primary screen, floats for optics and
 * timing, int32 values, and a bool. Each scalar is written only when it differs from its default,
 * and each submessage only when non-null; computeSerializedSize mirrors those tests field for
 * field. Reading creates submessages on first sight and merges later occurrences into them, while
 * a repeated scalar keeps its last value.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Display configuration of the HMD, handed to the native runtime and reported back in its
 * status together with whether an external display is present.
 */
public final class DisplayConfigure extends MessageNano {
    /**
     * Every submessage field is null after clear, so readers must check before dereferencing.
     */
    public Vector3 sensorToHead6Dof;
    public Vector3 sensorToHead3Dof;
    public float horizontalFovDegrees;
    public float verticalFovDegrees;
    public float overlapPercent;
    public PointF eyeCenterLeft;
    public PointF eyeCenterRight;
    public float vsyncTimeOffset;
    public float ipd;
    public int eyeCount;
    public float distanceEyeLens;
    public float distanceLensScreen;
    public float lensFocalLength;
    public int scanlineType;
    public int screenOrientation;
    public float gapBetweenPanels;
    public RenderConfigure render;
    public DistortionConfigure distortion;
    public ScreenValue primary;
    public boolean hasExternalDisplay;

    public DisplayConfigure() {
        clear();
    }

    public DisplayConfigure clear() {
        sensorToHead6Dof = null;
        sensorToHead3Dof = null;
        horizontalFovDegrees = 0F;
        verticalFovDegrees = 0F;
        overlapPercent = 0F;
        eyeCenterLeft = null;
        eyeCenterRight = null;
        vsyncTimeOffset = 0F;
        ipd = 0F;
        eyeCount = 0;
        distanceEyeLens = 0F;
        distanceLensScreen = 0F;
        lensFocalLength = 0F;
        scanlineType = 0;
        screenOrientation = 0;
        gapBetweenPanels = 0F;
        render = null;
        distortion = null;
        primary = null;
        hasExternalDisplay = false;
        // -1 marks the cached serialized size as stale, which forces recomputation the next time
        // it is needed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (sensorToHead6Dof != null) output.writeMessage(1, sensorToHead6Dof);
        if (sensorToHead3Dof != null) output.writeMessage(2, sensorToHead3Dof);
        // Floats are compared by bit pattern, so only +0.0f is skipped. -0.0f has its sign bit set
        // and is written, and NaN is written too, so a -0.0f survives a round trip.
        if (Float.floatToIntBits(horizontalFovDegrees) != 0) output.writeFloat(3, horizontalFovDegrees);
        if (Float.floatToIntBits(verticalFovDegrees) != 0) output.writeFloat(4, verticalFovDegrees);
        if (Float.floatToIntBits(overlapPercent) != 0) output.writeFloat(5, overlapPercent);
        if (eyeCenterLeft != null) output.writeMessage(6, eyeCenterLeft);
        if (eyeCenterRight != null) output.writeMessage(7, eyeCenterRight);
        if (Float.floatToIntBits(vsyncTimeOffset) != 0) output.writeFloat(8, vsyncTimeOffset);
        if (Float.floatToIntBits(ipd) != 0) output.writeFloat(9, ipd);
        // int32 fields such as eyeCount are skipped at 0; a negative value is written as a 10-byte
        // varint.
        if (eyeCount != 0) output.writeInt32(10, eyeCount);
        if (Float.floatToIntBits(distanceEyeLens) != 0) output.writeFloat(11, distanceEyeLens);
        if (Float.floatToIntBits(distanceLensScreen) != 0) output.writeFloat(12, distanceLensScreen);
        if (Float.floatToIntBits(lensFocalLength) != 0) output.writeFloat(13, lensFocalLength);
        if (scanlineType != 0) output.writeInt32(14, scanlineType);
        if (screenOrientation != 0) output.writeInt32(15, screenOrientation);
        if (Float.floatToIntBits(gapBetweenPanels) != 0) output.writeFloat(16, gapBetweenPanels);
        if (render != null) output.writeMessage(17, render);
        if (distortion != null) output.writeMessage(18, distortion);
        if (primary != null) output.writeMessage(19, primary);
        // false is the bool default and is not written, so an absent field 20 reads back as false.
        if (hasExternalDisplay) output.writeBool(20, hasExternalDisplay);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (sensorToHead6Dof != null) size += CodedOutputByteBufferNano.computeMessageSize(1, sensorToHead6Dof);
        if (sensorToHead3Dof != null) size += CodedOutputByteBufferNano.computeMessageSize(2, sensorToHead3Dof);
        // computeFloatSize counts the tag plus 4 fixed bytes. For field 16 the tag needs 2 bytes,
        // since 16 << 3 | 5 = 133 exceeds 127.
        if (Float.floatToIntBits(horizontalFovDegrees) != 0) size += CodedOutputByteBufferNano.computeFloatSize(3, horizontalFovDegrees);
        if (Float.floatToIntBits(verticalFovDegrees) != 0) size += CodedOutputByteBufferNano.computeFloatSize(4, verticalFovDegrees);
        if (Float.floatToIntBits(overlapPercent) != 0) size += CodedOutputByteBufferNano.computeFloatSize(5, overlapPercent);
        if (eyeCenterLeft != null) size += CodedOutputByteBufferNano.computeMessageSize(6, eyeCenterLeft);
        if (eyeCenterRight != null) size += CodedOutputByteBufferNano.computeMessageSize(7, eyeCenterRight);
        if (Float.floatToIntBits(vsyncTimeOffset) != 0) size += CodedOutputByteBufferNano.computeFloatSize(8, vsyncTimeOffset);
        if (Float.floatToIntBits(ipd) != 0) size += CodedOutputByteBufferNano.computeFloatSize(9, ipd);
        if (eyeCount != 0) size += CodedOutputByteBufferNano.computeInt32Size(10, eyeCount);
        if (Float.floatToIntBits(distanceEyeLens) != 0) size += CodedOutputByteBufferNano.computeFloatSize(11, distanceEyeLens);
        if (Float.floatToIntBits(distanceLensScreen) != 0) size += CodedOutputByteBufferNano.computeFloatSize(12, distanceLensScreen);
        if (Float.floatToIntBits(lensFocalLength) != 0) size += CodedOutputByteBufferNano.computeFloatSize(13, lensFocalLength);
        if (scanlineType != 0) size += CodedOutputByteBufferNano.computeInt32Size(14, scanlineType);
        if (screenOrientation != 0) size += CodedOutputByteBufferNano.computeInt32Size(15, screenOrientation);
        if (Float.floatToIntBits(gapBetweenPanels) != 0) size += CodedOutputByteBufferNano.computeFloatSize(16, gapBetweenPanels);
        if (render != null) size += CodedOutputByteBufferNano.computeMessageSize(17, render);
        if (distortion != null) size += CodedOutputByteBufferNano.computeMessageSize(18, distortion);
        if (primary != null) size += CodedOutputByteBufferNano.computeMessageSize(19, primary);
        if (hasExternalDisplay) size += CodedOutputByteBufferNano.computeBoolSize(20, hasExternalDisplay);
        return size;
    }

    @Override
    public DisplayConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags 10 and 18 are fields 1 and 2 with wire type 2. A second occurrence merges
                // into the Vector3 already held rather than replacing it.
                case 10:
                    if (sensorToHead6Dof == null) sensorToHead6Dof = new Vector3();
                    input.readMessage(sensorToHead6Dof);
                    break;
                case 18:
                    if (sensorToHead3Dof == null) sensorToHead3Dof = new Vector3();
                    input.readMessage(sensorToHead3Dof);
                    break;
                // Floats use wire type 5 (fixed 32-bit): field 3 gives 3 << 3 | 5 = 29, field 4
                // gives 37, and field 5 gives 45.
                case 29: horizontalFovDegrees = input.readFloat(); break;
                case 37: verticalFovDegrees = input.readFloat(); break;
                case 45: overlapPercent = input.readFloat(); break;
                case 50:
                    // PointF here resolves to this package's message class, since no
                    // android.graphics import is present; tags 50 and 58 are fields 6 and 7 with
                    // wire type 2.
                    if (eyeCenterLeft == null) eyeCenterLeft = new PointF();
                    input.readMessage(eyeCenterLeft);
                    break;
                case 58:
                    if (eyeCenterRight == null) eyeCenterRight = new PointF();
                    input.readMessage(eyeCenterRight);
                    break;
                // Tag 69 is field 8 as fixed32 and 77 is field 9; tag 80 is field 10 as a varint
                // (10 << 3 | 0).
                case 69: vsyncTimeOffset = input.readFloat(); break;
                case 77: ipd = input.readFloat(); break;
                case 80: eyeCount = input.readInt32(); break;
                case 93: distanceEyeLens = input.readFloat(); break;
                case 101: distanceLensScreen = input.readFloat(); break;
                case 109: lensFocalLength = input.readFloat(); break;
                // Tags 112 and 120 are fields 14 and 15 as varints; both still fit in one byte.
                case 112: scanlineType = input.readInt32(); break;
                case 120: screenOrientation = input.readInt32(); break;
                // 133 is field 16 as fixed32. From here on, the tags exceed 127 and take two
                // bytes, which readTag decodes as one varint.
                case 133: gapBetweenPanels = input.readFloat(); break;
                // Tags 138, 146 and 154 are fields 17 to 19 with wire type 2, merged into existing
                // submessages like the ones above.
                case 138:
                    if (render == null) render = new RenderConfigure();
                    input.readMessage(render);
                    break;
                case 146:
                    if (distortion == null) distortion = new DistortionConfigure();
                    input.readMessage(distortion);
                    break;
                case 154:
                    if (primary == null) primary = new ScreenValue();
                    input.readMessage(primary);
                    break;
                // Tag 160 is field 20 as a varint: 20 << 3 | 0.
                case 160: hasExternalDisplay = input.readBool(); break;
                default:
                    // Skipping unknown tags lets a message that carries extra fields still parse;
                    // tag 0 at the end of input stops the loop.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
