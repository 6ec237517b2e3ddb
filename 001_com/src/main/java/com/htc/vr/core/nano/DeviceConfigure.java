/*
 * Serializes and parses the top-level device message: id, name and version code as scalars, then
 * seven optional submessages as fields 4 to 10. A submessage is written only when non-null, and
 * each is nested with a length prefix, so its own size computation feeds this one. Reading creates
 * a submessage the first time its tag appears and merges into it on later appearances, so a field
 * repeated on the wire is combined rather than replaced. clear sets every submessage to null,
 * common included, and each stays null until it is set or read.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration a device service attaches its device with. Every section but common is
 * optional.
 */
public final class DeviceConfigure extends MessageNano {
    public int id;
    public String name;
    public int versionCode;
    public DevicePackageInfo packageInfo;
    public DataDirectAddress dataDirectAddress;
    public CommonConfigure common;
    public TrackedDeviceConfigure tracked;
    public HmdConfigure hmd;
    public ControllerConfigure controller;
    public TrackerConfigure tracker;

    public DeviceConfigure() {
        clear();
    }

    public DeviceConfigure clear() {
        id = 0;
        // name starts as "" rather than null, because writeTo calls equals on it.
        name = "";
        versionCode = 0;
        packageInfo = null;
        dataDirectAddress = null;
        common = null;
        tracked = null;
        hmd = null;
        controller = null;
        tracker = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (id != 0) output.writeInt32(1, id);
        if (!name.equals("")) output.writeString(2, name);
        if (versionCode != 0) output.writeInt32(3, versionCode);
        // writeTo emits fields 4 through 10 in number order; mergeFrom does not depend on that
        // order.
        if (packageInfo != null) output.writeMessage(4, packageInfo);
        if (dataDirectAddress != null) output.writeMessage(5, dataDirectAddress);
        if (common != null) output.writeMessage(6, common);
        if (tracked != null) output.writeMessage(7, tracked);
        if (hmd != null) output.writeMessage(8, hmd);
        if (controller != null) output.writeMessage(9, controller);
        if (tracker != null) output.writeMessage(10, tracker);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
        if (!name.equals("")) size += CodedOutputByteBufferNano.computeStringSize(2, name);
        if (versionCode != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, versionCode);
        if (packageInfo != null) size += CodedOutputByteBufferNano.computeMessageSize(4, packageInfo);
        if (dataDirectAddress != null) size += CodedOutputByteBufferNano.computeMessageSize(5, dataDirectAddress);
        if (common != null) size += CodedOutputByteBufferNano.computeMessageSize(6, common);
        if (tracked != null) size += CodedOutputByteBufferNano.computeMessageSize(7, tracked);
        if (hmd != null) size += CodedOutputByteBufferNano.computeMessageSize(8, hmd);
        if (controller != null) size += CodedOutputByteBufferNano.computeMessageSize(9, controller);
        if (tracker != null) size += CodedOutputByteBufferNano.computeMessageSize(10, tracker);
        return size;
    }

    @Override
    public DeviceConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 8 is field 1 as a varint, 18 is field 2 as a string, and 24 is field 3 as a
                // varint.
                case 8: id = input.readInt32(); break;
                case 18: name = input.readString(); break;
                case 24: versionCode = input.readInt32(); break;
                // Tags 34 through 82, in steps of 8, are fields 4 to 10 with wire type 2: 4 << 3 |
                // 2 = 34 and 10 << 3 | 2 = 82. readMessage reads the length prefix and parses
                // within it.
                case 34:
                    // Because an existing packageInfo is reused, a second occurrence overwrites
                    // only the fields it carries. If the first gave packageName and the second
                    // only serviceName, both end up set.
                    if (packageInfo == null) packageInfo = new DevicePackageInfo();
                    input.readMessage(packageInfo);
                    break;
                case 42:
                    if (dataDirectAddress == null) dataDirectAddress = new DataDirectAddress();
                    input.readMessage(dataDirectAddress);
                    break;
                case 50:
                    if (common == null) common = new CommonConfigure();
                    input.readMessage(common);
                    break;
                case 58:
                    if (tracked == null) tracked = new TrackedDeviceConfigure();
                    input.readMessage(tracked);
                    break;
                case 66:
                    if (hmd == null) hmd = new HmdConfigure();
                    input.readMessage(hmd);
                    break;
                case 74:
                    if (controller == null) controller = new ControllerConfigure();
                    input.readMessage(controller);
                    break;
                case 82:
                    if (tracker == null) tracker = new TrackerConfigure();
                    input.readMessage(tracker);
                    break;
                default:
                    // Unknown tags are skipped, so a message with extra fields still parses.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
