/*
 * Serializes and parses two strings: the package name as field 1 and the service name as field 2.
 * Empty strings are not written, so an absent field reads back as "" rather than null.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The package and service name of a device service.
 */
public final class DevicePackageInfo extends MessageNano {
    /**
     * DevicePackage uses this as the empty value of both its repeated fields; it has no elements,
     * so it can be reused.
     */
    static final DevicePackageInfo[] EMPTY_ARRAY = new DevicePackageInfo[0];

    public String packageName;
    public String serviceName;

    public DevicePackageInfo() {
        clear();
    }

    public DevicePackageInfo clear() {
        packageName = "";
        serviceName = "";
        // -1 marks the cached size as not yet computed.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!packageName.equals("")) output.writeString(1, packageName);
        if (!serviceName.equals("")) output.writeString(2, serviceName);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!packageName.equals("")) size += CodedOutputByteBufferNano.computeStringSize(1, packageName);
        if (!serviceName.equals("")) size += CodedOutputByteBufferNano.computeStringSize(2, serviceName);
        return size;
    }

    @Override
    public DevicePackageInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags 10 and 18 are fields 1 and 2 with wire type 2; when a field repeats, the
                // later string is kept.
                case 10: packageName = input.readString(); break;
                case 18: serviceName = input.readString(); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
