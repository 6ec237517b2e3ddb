/*
 * Protobuf nano message for one runtime event: eventType and trackedDeviceIndex as int32,
 * monotimeNs as uint64 and an optional VREvent_Data payload. Zero and null fields are left out on
 * write. computeSerializedSize mirrors writeTo field for field, so the cached size matches the
 * bytes actually written.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * An event of the native runtime: its type, the tracked device it concerns, its time and
 * optional payload.
 */
public final class VREvent extends MessageNano {
    public int eventType;
    public int trackedDeviceIndex;
    public long monotimeNs;
    public VREvent_Data data;

    public VREvent() {
        clear();
    }

    public VREvent clear() {
        eventType = 0;
        trackedDeviceIndex = 0;
        monotimeNs = 0L;
        data = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // A negative int32 is sign-extended to a 10-byte varint, so eventType -1 costs 11 bytes
        // with its tag.
        if (eventType != 0) output.writeInt32(1, eventType);
        if (trackedDeviceIndex != 0) output.writeInt32(2, trackedDeviceIndex);
        // uint64 writes the long's bits as unsigned: 1_000_000_000 ns needs a 5-byte varint plus 1
        // tag byte, 6 in all, while any negative long takes 10 plus 1.
        if (monotimeNs != 0L) output.writeUInt64(3, monotimeNs);
        if (data != null) output.writeMessage(4, data);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (eventType != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, eventType);
        if (trackedDeviceIndex != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, trackedDeviceIndex);
        if (monotimeNs != 0L) size += CodedOutputByteBufferNano.computeUInt64Size(3, monotimeNs);
        if (data != null) size += CodedOutputByteBufferNano.computeMessageSize(4, data);
        return size;
    }

    @Override
    public VREvent mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 8: eventType = input.readInt32(); break;
                case 16: trackedDeviceIndex = input.readInt32(); break;
                // Tag 24 is field 3 as a varint; readUInt64 returns the raw 64 bits, so values
                // above Long.MAX_VALUE come back negative.
                case 24: monotimeNs = input.readUInt64(); break;
                // Tag 34 is field 4, length-delimited; a repeated data field merges into the same
                // payload object.
                case 34:
                    if (data == null) data = new VREvent_Data();
                    input.readMessage(data);
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
