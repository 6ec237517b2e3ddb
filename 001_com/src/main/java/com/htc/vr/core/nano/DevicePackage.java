/*
 * Serializes and parses two repeated DevicePackageInfo lists: HMD services as field 1 and
 * controller services as field 2. Each element is its own length-delimited entry, so entries of
 * the two fields may interleave on the wire while each list keeps its own order. Reading appends
 * to what the arrays already hold; clear resets both to the shared empty array.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The device services selected for the HMD and for the controllers.
 */
public final class DevicePackage extends MessageNano {
    public DevicePackageInfo[] packagesHmd;
    public DevicePackageInfo[] packagesController;

    public DevicePackage() {
        clear();
    }

    public DevicePackage clear() {
        packagesHmd = DevicePackageInfo.EMPTY_ARRAY;
        packagesController = DevicePackageInfo.EMPTY_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Null elements are skipped here and in computeSerializedSize alike, so the sizes agree.
        if (packagesHmd != null) for (DevicePackageInfo e : packagesHmd) if (e != null) output.writeMessage(1, e);
        if (packagesController != null) for (DevicePackageInfo e : packagesController) if (e != null) output.writeMessage(2, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (packagesHmd != null) for (DevicePackageInfo e : packagesHmd) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(1, e);
        if (packagesController != null) for (DevicePackageInfo e : packagesController) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(2, e);
        return size;
    }

    @Override
    public DevicePackage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 10 is field 1 with wire type 2. The array grows by the run of consecutive
                // tag-10 entries counted up front. For a wire order of 10, 18, 10, this case runs
                // twice and grows the array by one each time.
                case 10: {
                    int i = packagesHmd == null ? 0 : packagesHmd.length;
                    DevicePackageInfo[] a = new DevicePackageInfo[i + WireFormatNano.getRepeatedFieldArrayLength(input, 10)];
                    if (i != 0) System.arraycopy(packagesHmd, 0, a, 0, i);
                    for (; i < a.length - 1; i++) {
                        a[i] = new DevicePackageInfo();
                        input.readMessage(a[i]);
                        // Consumes the tag already counted as the next element's; the last element
                        // leaves its following tag to the outer loop.
                        input.readTag();
                    }
                    a[i] = new DevicePackageInfo();
                    input.readMessage(a[i]);
                    packagesHmd = a;
                    break;
                }
                // Tag 18 is field 2, read the same way into packagesController.
                case 18: {
                    int i = packagesController == null ? 0 : packagesController.length;
                    DevicePackageInfo[] a = new DevicePackageInfo[i + WireFormatNano.getRepeatedFieldArrayLength(input, 18)];
                    if (i != 0) System.arraycopy(packagesController, 0, a, 0, i);
                    for (; i < a.length - 1; i++) {
                        a[i] = new DevicePackageInfo();
                        input.readMessage(a[i]);
                        input.readTag();
                    }
                    a[i] = new DevicePackageInfo();
                    input.readMessage(a[i]);
                    packagesController = a;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
