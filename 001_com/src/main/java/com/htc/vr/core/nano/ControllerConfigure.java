/*
 * Serializes and parses a controller's protobuf message: a render model name, three int32 masks,
 * and a repeated AnalogConfigure submessage as field 5. Each analog element is written as its own
 * length-delimited entry, so reading appends the elements in wire order. Null entries in analog
 * are skipped on write, and a null array is tolerated, though clear always leaves the shared empty
 * array.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Configuration of a controller: its render model and its inputs (bit masks of input ids).
 */
public final class ControllerConfigure extends MessageNano {
    public String renderModelName;
    public int supportedButton;
    public int supportedTouch;
    public int supportedAnalog;
    public AnalogConfigure[] analog;

    public ControllerConfigure() {
        clear();
    }

    public ControllerConfigure clear() {
        renderModelName = "";
        supportedButton = 0;
        supportedTouch = 0;
        supportedAnalog = 0;
        analog = AnalogConfigure.EMPTY_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!renderModelName.equals("")) output.writeString(1, renderModelName);
        if (supportedButton != 0) output.writeInt32(2, supportedButton);
        if (supportedTouch != 0) output.writeInt32(3, supportedTouch);
        if (supportedAnalog != 0) output.writeInt32(4, supportedAnalog);
        // Each element is written with writeMessage, which prefixes its cached length.
        // computeSerializedSize below must visit the same non-null elements.
        if (analog != null) for (AnalogConfigure e : analog) if (e != null) output.writeMessage(5, e);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!renderModelName.equals("")) size += CodedOutputByteBufferNano.computeStringSize(1, renderModelName);
        if (supportedButton != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, supportedButton);
        if (supportedTouch != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, supportedTouch);
        if (supportedAnalog != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, supportedAnalog);
        if (analog != null) for (AnalogConfigure e : analog) if (e != null) size += CodedOutputByteBufferNano.computeMessageSize(5, e);
        return size;
    }

    @Override
    public ControllerConfigure mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                case 10: renderModelName = input.readString(); break;
                case 16: supportedButton = input.readInt32(); break;
                case 24: supportedTouch = input.readInt32(); break;
                case 32: supportedAnalog = input.readInt32(); break;
                // Tag 42 is field 5 with wire type 2. getRepeatedFieldArrayLength counts this tag
                // and the run of identical tags after it, then rewinds, so the array is sized
                // once. New elements are appended after any already held: 2 existing and 3 on the
                // wire give an array of 5.
                case 42: {
                    int i = analog == null ? 0 : analog.length;
                    AnalogConfigure[] a = new AnalogConfigure[i + WireFormatNano.getRepeatedFieldArrayLength(input, 42)];
                    if (i != 0) System.arraycopy(analog, 0, a, 0, i);
                    // Every element but the last is followed by reading the next tag, which the
                    // count showed to be 42. The last element's following tag is left for the
                    // outer loop to read.
                    for (; i < a.length - 1; i++) {
                        a[i] = new AnalogConfigure();
                        input.readMessage(a[i]);
                        input.readTag();
                    }
                    a[i] = new AnalogConfigure();
                    input.readMessage(a[i]);
                    analog = a;
                    break;
                }
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }
}
