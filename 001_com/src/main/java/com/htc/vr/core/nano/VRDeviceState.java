/*
 * Protobuf nano message that pairs a DeviceConfigure submessage (field 1) with a connected flag
 * (field 2). writeTo and computeSerializedSize skip each field at its default, so a cleared
 * instance adds no bytes of its own. mergeFrom reads tags until the input ends.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * A device known to the native runtime: its configuration and whether it is connected.
 */
public final class VRDeviceState extends MessageNano {
    /**
     * Shared zero-length array that VRServerStatus.clear uses as the default device list, so
     * clearing never allocates.
     */
    static final VRDeviceState[] EMPTY_ARRAY = new VRDeviceState[0];

    public DeviceConfigure config;
    public boolean connected;

    public VRDeviceState() {
        clear();
    }

    public VRDeviceState clear() {
        config = null;
        connected = false;
        // -1 marks the cached size as stale, so MessageNano recomputes it on the next
        // getCachedSize.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (config != null) output.writeMessage(1, config);
        // false is left out because a missing field reads back as the default false.
        if (connected) output.writeBool(2, connected);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (config != null) size += CodedOutputByteBufferNano.computeMessageSize(1, config);
        if (connected) size += CodedOutputByteBufferNano.computeBoolSize(2, connected);
        return size;
    }

    @Override
    public VRDeviceState mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tag 10 is field 1, length-delimited; a second occurrence merges into the
                // existing config instead of replacing it.
                case 10:
                    if (config == null) config = new DeviceConfigure();
                    input.readMessage(config);
                    break;
                case 16: connected = input.readBool(); break;
                default:
                    // parseUnknownField skips any other field and returns false on an end-group
                    // tag, which stops parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
