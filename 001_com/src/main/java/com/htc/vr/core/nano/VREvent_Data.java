/*
 * Holds one payload of a VREvent as a oneof. dataCase_ records which member is set, 0 for none or
 * 1 to 5, and data_ holds that member. Getters and setters go through get and set. writeTo and
 * computeSerializedSize emit only the current member, and mergeFrom sends each tag through read,
 * so parsing keeps the same one-member rule.
 */
package com.htc.vr.core.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Payload of a VREvent: at most one of its messages is set (a oneof). A getter returns null when
 * another one, or none, is set; a setter replaces whichever was set.
 */
public final class VREvent_Data extends MessageNano {
    /**
     * 0 means no member; any other value is the case of data_, and only set and clear change the
     * two fields together.
     */
    private int dataCase_;
    private Object data_;

    public VREvent_Data() {
        clear();
    }

    public VREvent_Data clear() {
        dataCase_ = 0;
        data_ = null;
        cachedSize = -1;
        return this;
    }

    /**
     * Returns data_ only when the case matches. The setters and read store each case only with its
     * own type, so every getter's cast matches.
     */
    private Object get(int dataCase) {
        return dataCase_ == dataCase ? data_ : null;
    }

    /**
     * Rejects null before changing anything, so dataCase_ and data_ never disagree; any previous
     * member is dropped.
     */
    private VREvent_Data set(int dataCase, MessageNano value) {
        if (value == null) {
            throw new NullPointerException();
        }
        dataCase_ = dataCase;
        data_ = value;
        return this;
    }

    public VREvent_DeviceError getDeviceError() {
        return (VREvent_DeviceError) get(1);
    }

    public VREvent_Data setDeviceError(VREvent_DeviceError value) {
        return set(1, value);
    }

    public VREvent_TrackingMode getTrackingMode() {
        return (VREvent_TrackingMode) get(2);
    }

    public VREvent_Data setTrackingMode(VREvent_TrackingMode value) {
        return set(2, value);
    }

    public VREvent_ArenaVisibleSetting getArenaVisibleSetting() {
        return (VREvent_ArenaVisibleSetting) get(3);
    }

    public VREvent_Data setArenaVisibleSetting(VREvent_ArenaVisibleSetting value) {
        return set(3, value);
    }

    public VREvent_InteractionMode getInteractionMode() {
        return (VREvent_InteractionMode) get(4);
    }

    public VREvent_Data setInteractionMode(VREvent_InteractionMode value) {
        return set(4, value);
    }

    public VREvent_GazeTriggerType getGazeTrigger() {
        return (VREvent_GazeTriggerType) get(5);
    }

    public VREvent_Data setGazeTrigger(VREvent_GazeTriggerType value) {
        return set(5, value);
    }

    // The field number of each member equals its case number.
    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // When dataCase_ is 0 nothing is written; after setGazeTrigger, for example, the member
        // goes out as field 5 with tag 42.
        if (dataCase_ != 0) output.writeMessage(dataCase_, (MessageNano) data_);
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (dataCase_ != 0) size += CodedOutputByteBufferNano.computeMessageSize(dataCase_, (MessageNano) data_);
        return size;
    }

    @Override
    public VREvent_Data mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0: return this;
                // Tags 10, 18, 26, 34 and 42 are fields 1 to 5, each length-delimited.
                case 10: read(input, 1, new VREvent_DeviceError()); break;
                case 18: read(input, 2, new VREvent_TrackingMode()); break;
                case 26: read(input, 3, new VREvent_ArenaVisibleSetting()); break;
                case 34: read(input, 4, new VREvent_InteractionMode()); break;
                case 42: read(input, 5, new VREvent_GazeTriggerType()); break;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                    break;
            }
        }
    }

    /** A repeated member merges into the one already set, as protobuf does. */
    private void read(CodedInputByteBufferNano input, int dataCase, MessageNano fresh)
            throws IOException {
        // Field 2 followed by field 2 again merges the second into the first TrackingMode; field 2
        // followed by field 3 replaces it with a fresh ArenaVisibleSetting.
        MessageNano value = dataCase_ == dataCase ? (MessageNano) data_ : fresh;
        input.readMessage(value);
        set(dataCase, value);
    }
}
