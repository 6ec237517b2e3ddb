/*
 * Serializes and parses a package name and a repeated int32 list of device ids. Writing always
 * uses the packed form, one length-delimited block of varints. Reading accepts both packed blocks
 * and single unpacked values, and in either case appends to the ids already held. dataSize gives
 * the packed payload length that both writeTo and computeSerializedSize need.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The package that takes a device's data directly, and the ids of its devices.
 */
public final class DataDirectAddress extends MessageNano {
    public String packageName;
    public int[] deviceIds;

    public DataDirectAddress() {
        clear();
    }

    public DataDirectAddress clear() {
        packageName = "";
        deviceIds = WireFormatNano.EMPTY_INT_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!packageName.equals("")) output.writeString(1, packageName);
        if (deviceIds != null && deviceIds.length > 0) {
            // 18 is field 2 with wire type 2. It is followed by the payload byte length, then by
            // each id as a bare varint.
            output.writeRawVarint32(18);
            output.writeRawVarint32(dataSize(deviceIds));
            for (int v : deviceIds) output.writeInt32NoTag(v);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!packageName.equals("")) size += CodedOutputByteBufferNano.computeStringSize(1, packageName);
        if (deviceIds != null && deviceIds.length > 0) {
            // The leading 1 is the tag byte, since 18 fits in one varint byte. For ids {1, 300},
            // dataSize is 1 + 2 = 3, so this adds 1 + 1 + 3 = 5.
            size += 1 + CodedOutputByteBufferNano.computeRawVarint32Size(dataSize(deviceIds)) + dataSize(deviceIds);
        }
        return size;
    }

    @Override
    public DataDirectAddress mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: packageName = input.readString(); break;
                // Tag 16 is field 2 as a single varint. A run of the same tag is counted and read
                // in one pass, as with repeated messages.
                case 16: {
                    int i = deviceIds == null ? 0 : deviceIds.length;
                    int[] a = new int[i + WireFormatNano.getRepeatedFieldArrayLength(input, 16)];
                    if (i != 0) System.arraycopy(deviceIds, 0, a, 0, i);
                    for (; i < a.length - 1; i++) {
                        a[i] = input.readInt32();
                        input.readTag();
                    }
                    a[i] = input.readInt32();
                    deviceIds = a;
                    break;
                }
                case 18: {
                    // pushLimit bounds reading to the block's length. The values are counted by
                    // reading them once, then the position is rewound and they are read again into
                    // an array of exactly that size. popLimit restores the enclosing limit, and an
                    // empty block adds nothing.
                    int limit = input.pushLimit(input.readRawVarint32());
                    int count = 0;
                    int start = input.getPosition();
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        count++;
                    }
                    input.rewindToPosition(start);
                    int i = deviceIds == null ? 0 : deviceIds.length;
                    int[] a = new int[i + count];
                    if (i != 0) System.arraycopy(deviceIds, 0, a, 0, i);
                    for (; i < a.length; i++) a[i] = input.readInt32();
                    deviceIds = a;
                    input.popLimit(limit);
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }

    private static int dataSize(int[] values) {
        int size = 0;
        // A negative int32 takes 10 bytes as a varint, so the size depends on sign as well as
        // magnitude.
        for (int v : values) size += CodedOutputByteBufferNano.computeInt32SizeNoTag(v);
        return size;
    }
}
