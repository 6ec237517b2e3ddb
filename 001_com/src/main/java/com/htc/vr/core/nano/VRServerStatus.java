/*
 * Protobuf nano message holding a repeated list of VRDeviceState entries (field 1) and one
 * DisplayConfigure (field 2). deviceState is a plain array that clear resets to the shared empty
 * array. mergeFrom grows it with one copy per contiguous run of entries on the wire. writeTo and
 * computeSerializedSize skip null elements and a null display alike.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Status of the native server: the state of each device and the display in use.
 */
public final class VRServerStatus extends MessageNano {
    public VRDeviceState[] deviceState;
    public DisplayConfigure display;

    public VRServerStatus() {
        clear();
    }

    public VRServerStatus clear() {
        deviceState = VRDeviceState.EMPTY_ARRAY;
        display = null;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Each element goes out as its own field 1 record; null elements are skipped, so they are
        // gone after a round trip.
        if (deviceState != null) for (VRDeviceState e : deviceState) if (e != null) output.writeMessage(1, e);
        if (display != null) output.writeMessage(2, display);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (deviceState != null) for (VRDeviceState e : deviceState) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(1, e);
        if (display != null) size += CodedOutputByteBufferNano.computeMessageSize(2, display);
        return size;
    }

    @Override
    public VRServerStatus mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: {
                    // i starts at the current length, so new entries are appended after those
                    // already present.
                    int i = deviceState == null ? 0 : deviceState.length;
                    // getRepeatedFieldArrayLength counts this entry plus any directly following
                    // tag-10 entries, then rewinds; for example, 2 existing entries and 3 on the
                    // wire give an array of 5.
                    VRDeviceState[] a = new VRDeviceState[i + WireFormatNano.getRepeatedFieldArrayLength(input, 10)];
                    if (i != 0) System.arraycopy(deviceState, 0, a, 0, i);
                    // Every entry except the last is followed by readTag, which consumes the next
                    // tag 10 that the count already showed is there.
                    for (; i < a.length - 1; i++) {
                        a[i] = new VRDeviceState();
                        input.readMessage(a[i]);
                        input.readTag();
                    }
                    // The last entry is read without readTag, so the outer loop reads the
                    // following tag itself.
                    a[i] = new VRDeviceState();
                    input.readMessage(a[i]);
                    deviceState = a;
                    break;
                }
                case 18:
                    // A repeated display merges into the existing one.
                    if (display == null) display = new DisplayConfigure();
                    input.readMessage(display);
                    break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
