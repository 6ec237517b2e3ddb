/*
 * Serializes and parses the protobuf message that all devices share: int32, string and bool fields
 * numbered 1 to 7. clear sets every field to its protobuf default, and writeTo skips a field
 * holding that default, so an unset field and one set to 0, "" or false look the same on the wire.
 * computeSerializedSize must skip exactly the fields that writeTo skips, because a parent message
 * writes this one's length before its bytes.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration every device has.
 */
public final class CommonConfigure extends MessageNano {
    public int deviceType;
    /**
     * Strings start as "" rather than null after clear. writeTo and computeSerializedSize call
     * equals on them, so a null here throws during serialization.
     */
    public String trackingSystemName;
    public String modelNumber;
    public String hardwareRevision;
    public String firmwareVersion;
    public int engineeringIdParamType;
    public boolean deviceProvidesBatteryStatus;

    public CommonConfigure() {
        clear();
    }

    public CommonConfigure clear() {
        deviceType = 0;
        trackingSystemName = "";
        modelNumber = "";
        hardwareRevision = "";
        firmwareVersion = "";
        engineeringIdParamType = 0;
        deviceProvidesBatteryStatus = false;
        // -1 marks the cached size as not yet computed, so the runtime recomputes it the next time
        // it is needed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (deviceType != 0) output.writeInt32(1, deviceType);
        if (!trackingSystemName.equals("")) output.writeString(2, trackingSystemName);
        if (!modelNumber.equals("")) output.writeString(3, modelNumber);
        if (!hardwareRevision.equals("")) output.writeString(4, hardwareRevision);
        if (!firmwareVersion.equals("")) output.writeString(5, firmwareVersion);
        if (engineeringIdParamType != 0) output.writeInt32(6, engineeringIdParamType);
        if (deviceProvidesBatteryStatus) output.writeBool(7, deviceProvidesBatteryStatus);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (deviceType != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, deviceType);
        if (!trackingSystemName.equals("")) size += CodedOutputByteBufferNano.computeStringSize(2, trackingSystemName);
        if (!modelNumber.equals("")) size += CodedOutputByteBufferNano.computeStringSize(3, modelNumber);
        if (!hardwareRevision.equals("")) size += CodedOutputByteBufferNano.computeStringSize(4, hardwareRevision);
        if (!firmwareVersion.equals("")) size += CodedOutputByteBufferNano.computeStringSize(5, firmwareVersion);
        if (engineeringIdParamType != 0) size += CodedOutputByteBufferNano.computeInt32Size(6, engineeringIdParamType);
        if (deviceProvidesBatteryStatus) size += CodedOutputByteBufferNano.computeBoolSize(7, deviceProvidesBatteryStatus);
        return size;
    }

    @Override
    public CommonConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: deviceType = input.readInt32(); break;
                // Tags 18, 26, 34 and 42 are fields 2 to 5 with wire type 2 (length-delimited),
                // since 2 << 3 | 2 = 18. When a field appears twice, the later value is kept.
                case 18: trackingSystemName = input.readString(); break;
                case 26: modelNumber = input.readString(); break;
                case 34: hardwareRevision = input.readString(); break;
                case 42: firmwareVersion = input.readString(); break;
                // Tag 48 is field 6 as a varint and tag 56 is field 7; readBool treats any nonzero
                // varint as true.
                case 48: engineeringIdParamType = input.readInt32(); break;
                case 56: deviceProvidesBatteryStatus = input.readBool(); break;
                default:
                    // Unknown tags are skipped, so a message with extra fields still parses. The
                    // loop stops only on tag 0 at the end of input, or when skipping meets an
                    // end-group tag.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
