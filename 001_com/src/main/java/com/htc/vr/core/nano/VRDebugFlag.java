/*
 * Carries twenty boolean switches and four int32 values as a protobuf nano message, with field
 * numbers 1 to 24 in declaration order. writeTo emits only true booleans and nonzero ints,
 * computeSerializedSize counts exactly those, and mergeFrom sets each field from its varint tag.
 * So every field of a cleared instance is absent on the wire, and a round trip restores the
 * defaults. The removedFiled fields are encoded and decoded like every other boolean.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Debug switches and logger bits handed to the native runtime and to device services.
 */
public final class VRDebugFlag extends MessageNano {
    public boolean timewarp;
    public boolean switchSingleBuffer;
    public boolean switchAsyncTimewarp;
    /**
     * This is field 4, written as a varint, so a negative value costs ten bytes.
     */
    public int buildFlag;
    public boolean switchPresentationMode;
    public boolean gameFreeRunMode;
    public boolean upDownRendering;
    public boolean recordFromGL;
    public boolean enable88Fps;
    /**
     * This is field 10. Zero is not written and reads back as zero, so an explicit zero looks the
     * same as unset.
     */
    public int customizedFps;
    public boolean enableDisplayFps;
    public boolean enableOverridePredict;
    /**
     * Fields 13 and 14 are stored exactly as read, with no range check in this class.
     */
    public int predictOfGetpose;
    public int predictOfATW;
    /**
     * Fields 15 to 24 are still written and read, so a true value set here reaches the receiver
     * like any other switch.
     */
    public boolean removedFiled1;
    public boolean removedFiled2;
    public boolean removedFiled3;
    public boolean removedFiled4;
    public boolean removedFiled5;
    public boolean removedFiled6;
    public boolean removedFiled7;
    public boolean removedFiled8;
    public boolean removedFiled9;
    public boolean removedFiled10;

    public VRDebugFlag() {
        clear();
    }

    /**
     * Resets all twenty-four fields to the values writeTo treats as absent, so a cleared instance
     * serializes to zero bytes.
     */
    public VRDebugFlag clear() {
        timewarp = false;
        switchSingleBuffer = false;
        switchAsyncTimewarp = false;
        buildFlag = 0;
        switchPresentationMode = false;
        gameFreeRunMode = false;
        upDownRendering = false;
        recordFromGL = false;
        enable88Fps = false;
        customizedFps = 0;
        enableDisplayFps = false;
        enableOverridePredict = false;
        predictOfGetpose = 0;
        predictOfATW = 0;
        removedFiled1 = false;
        removedFiled2 = false;
        removedFiled3 = false;
        removedFiled4 = false;
        removedFiled5 = false;
        removedFiled6 = false;
        removedFiled7 = false;
        removedFiled8 = false;
        removedFiled9 = false;
        removedFiled10 = false;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Fields go out in ascending number. A true boolean costs a tag byte plus a value byte,
        // and a false one costs nothing.
        if (timewarp) output.writeBool(1, timewarp);
        if (switchSingleBuffer) output.writeBool(2, switchSingleBuffer);
        if (switchAsyncTimewarp) output.writeBool(3, switchAsyncTimewarp);
        if (buildFlag != 0) output.writeInt32(4, buildFlag);
        if (switchPresentationMode) output.writeBool(5, switchPresentationMode);
        if (gameFreeRunMode) output.writeBool(6, gameFreeRunMode);
        if (upDownRendering) output.writeBool(7, upDownRendering);
        if (recordFromGL) output.writeBool(8, recordFromGL);
        if (enable88Fps) output.writeBool(9, enable88Fps);
        if (customizedFps != 0) output.writeInt32(10, customizedFps);
        if (enableDisplayFps) output.writeBool(11, enableDisplayFps);
        if (enableOverridePredict) output.writeBool(12, enableOverridePredict);
        if (predictOfGetpose != 0) output.writeInt32(13, predictOfGetpose);
        if (predictOfATW != 0) output.writeInt32(14, predictOfATW);
        if (removedFiled1) output.writeBool(15, removedFiled1);
        // From field 16 on the tag is 128 or more and needs two varint bytes, so each switch from
        // here down costs three bytes when true.
        if (removedFiled2) output.writeBool(16, removedFiled2);
        if (removedFiled3) output.writeBool(17, removedFiled3);
        if (removedFiled4) output.writeBool(18, removedFiled4);
        if (removedFiled5) output.writeBool(19, removedFiled5);
        if (removedFiled6) output.writeBool(20, removedFiled6);
        if (removedFiled7) output.writeBool(21, removedFiled7);
        if (removedFiled8) output.writeBool(22, removedFiled8);
        if (removedFiled9) output.writeBool(23, removedFiled9);
        if (removedFiled10) output.writeBool(24, removedFiled10);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        // The sum must match what writeTo emits; for example, only timewarp true and customizedFps
        // = 75 give 2 + 2 = 4 bytes.
        int size = super.computeSerializedSize();
        if (timewarp) size += CodedOutputByteBufferNano.computeBoolSize(1, timewarp);
        if (switchSingleBuffer) size += CodedOutputByteBufferNano.computeBoolSize(2, switchSingleBuffer);
        if (switchAsyncTimewarp) size += CodedOutputByteBufferNano.computeBoolSize(3, switchAsyncTimewarp);
        if (buildFlag != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, buildFlag);
        if (switchPresentationMode) size += CodedOutputByteBufferNano.computeBoolSize(5, switchPresentationMode);
        if (gameFreeRunMode) size += CodedOutputByteBufferNano.computeBoolSize(6, gameFreeRunMode);
        if (upDownRendering) size += CodedOutputByteBufferNano.computeBoolSize(7, upDownRendering);
        if (recordFromGL) size += CodedOutputByteBufferNano.computeBoolSize(8, recordFromGL);
        if (enable88Fps) size += CodedOutputByteBufferNano.computeBoolSize(9, enable88Fps);
        if (customizedFps != 0) size += CodedOutputByteBufferNano.computeInt32Size(10, customizedFps);
        if (enableDisplayFps) size += CodedOutputByteBufferNano.computeBoolSize(11, enableDisplayFps);
        if (enableOverridePredict) size += CodedOutputByteBufferNano.computeBoolSize(12, enableOverridePredict);
        if (predictOfGetpose != 0) size += CodedOutputByteBufferNano.computeInt32Size(13, predictOfGetpose);
        if (predictOfATW != 0) size += CodedOutputByteBufferNano.computeInt32Size(14, predictOfATW);
        if (removedFiled1) size += CodedOutputByteBufferNano.computeBoolSize(15, removedFiled1);
        if (removedFiled2) size += CodedOutputByteBufferNano.computeBoolSize(16, removedFiled2);
        if (removedFiled3) size += CodedOutputByteBufferNano.computeBoolSize(17, removedFiled3);
        if (removedFiled4) size += CodedOutputByteBufferNano.computeBoolSize(18, removedFiled4);
        if (removedFiled5) size += CodedOutputByteBufferNano.computeBoolSize(19, removedFiled5);
        if (removedFiled6) size += CodedOutputByteBufferNano.computeBoolSize(20, removedFiled6);
        if (removedFiled7) size += CodedOutputByteBufferNano.computeBoolSize(21, removedFiled7);
        if (removedFiled8) size += CodedOutputByteBufferNano.computeBoolSize(22, removedFiled8);
        if (removedFiled9) size += CodedOutputByteBufferNano.computeBoolSize(23, removedFiled9);
        if (removedFiled10) size += CodedOutputByteBufferNano.computeBoolSize(24, removedFiled10);
        return size;
    }

    @Override
    public VRDebugFlag mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Each tag is field << 3 with wire type 0: 8 for field 1, up to 112 for field 14,
                // then 120 for field 15 and 192 for field 24.
                case 8: timewarp = input.readBool(); break;
                case 16: switchSingleBuffer = input.readBool(); break;
                case 24: switchAsyncTimewarp = input.readBool(); break;
                case 32: buildFlag = input.readInt32(); break;
                case 40: switchPresentationMode = input.readBool(); break;
                case 48: gameFreeRunMode = input.readBool(); break;
                case 56: upDownRendering = input.readBool(); break;
                case 64: recordFromGL = input.readBool(); break;
                case 72: enable88Fps = input.readBool(); break;
                case 80: customizedFps = input.readInt32(); break;
                case 88: enableDisplayFps = input.readBool(); break;
                case 96: enableOverridePredict = input.readBool(); break;
                case 104: predictOfGetpose = input.readInt32(); break;
                case 112: predictOfATW = input.readInt32(); break;
                case 120: removedFiled1 = input.readBool(); break;
                // Tag 128 is the first two-byte tag; readTag returns the decoded value, so it
                // still matches this case directly.
                case 128: removedFiled2 = input.readBool(); break;
                case 136: removedFiled3 = input.readBool(); break;
                case 144: removedFiled4 = input.readBool(); break;
                case 152: removedFiled5 = input.readBool(); break;
                case 160: removedFiled6 = input.readBool(); break;
                case 168: removedFiled7 = input.readBool(); break;
                case 176: removedFiled8 = input.readBool(); break;
                case 184: removedFiled9 = input.readBool(); break;
                case 192: removedFiled10 = input.readBool(); break;
                default:
                    // Unknown tags are skipped, including a known field number sent with another
                    // wire type; an end-group tag ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
