/*
 * Builds a mapping between the input ids an app requests and the inputs a device reports,
 * answering the IVRInputMapping binder call. loadInputDeviceTable unpacks the device description
 * and the requests from a Bundle and passes them to setup. setup runs a fixed series of matching
 * passes. Each pass writes into the shared srcKeyTable (indexed by device input id, holding the
 * requested id it serves) and returns the requests still unmatched. The passes run in order: exact
 * id, trigger swap, exact capability, partial capability masks from strictest to loosest, then
 * button/touch exchange. Once the unmatched count equals a threshold, parser inverts the table
 * into a Bundle keyed by device id.
 */
package com.htc.vr.core.plugin;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;
import com.htc.vr.core.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no instance state, so each binder call works only on its own arguments and local tables.
 */
class AutoMapping extends IVRInputMapping.Stub {

    static final String TAG = "InputDevMapping";

    static final String FMT_MAPPING = "(src, dst) ==> (%2d, %2d)";

    /**
     * Bit flags for capability values; the passes combine them with | and test a mask by (cap &
     * mask) == mask, so Button|Touch is 3 and matches a capability of 7 but not 5.
     */
    class InputType {

        public static final int Button = 1;

        public static final int Touch = 2;

        public static final int Analog = 4;

        public static final int Analog_2D = 8;
    }

    @Override
    public Bundle loadInputDeviceTable(Bundle arguments) throws RemoteException {
        Log.d(TAG, "loadInputDeviceTable");
        Bundle devCap = arguments.getBundle("DeviceInformation");
        ArrayList<InputAttribute> datas = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Bundle data = arguments.getBundle("InputId_" + i);
            if (data != null) {
                InputAttribute attr = InputAttribute.Companion.from(data);
                // Ids outside 0..31 are dropped here because the tables in setup and parser have
                // 32 slots and parser indexes them directly by request id.
                if (attr.getId() >= 0 && attr.getId() < 32) {
                    datas.add(attr);
                } else {
                    Log.i(TAG, "Warning: ignore inputId = " + attr.getId() + " out of range.");
                }
            }
        }
        return setup(DeviceInformation.Companion.from(devCap), datas.toArray(new InputAttribute[datas.size()]));
    }

    // Applies progressively looser matching strategies until the remaining unmapped count reaches the threshold.
    private static Bundle setup(DeviceInformation devCap, InputAttribute[] request) {
        // Works on a clone so that request stays whole for parser, which must see every requested
        // attribute, including those never mapped.
        InputAttribute[] array = request.clone();
        // threshold is how many requests cannot fit because the device has fewer inputs; for
        // example, 5 requests on a device whose count is 3 gives 2. With a count of 5 or more it
        // is 0, so every request must be matched before an early return.
        int threshold = array.length - devCap.getCount();
        if (threshold < 0) {
            threshold = 0;
        }
        Log.i(TAG, "InputDevice devCap:" + devCap);
        Log.i(TAG, "request count: " + request.length + ", threshold: " + threshold);
        // srcKeyTable[deviceId] holds the requested id served by that device input, and -1 marks a
        // free slot; every pass writes into this same array.
        int[] srcKeyTable = new int[32];
        for (int i = 0; i < srcKeyTable.length; i++) {
            srcKeyTable[i] = -1;
        }
        // Equal before any pass only when the request is empty or the device count is zero; the
        // passes are then skipped and parser maps nothing.
        if (array.length == threshold) {
            Log.i(TAG, "app dose not request input devcie");
        } else {
            // Each pass drops what it mapped from array, and the test after it returns early, so
            // looser passes run only while more than threshold requests remain.
            array = compareInputId(devCap, array, srcKeyTable);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = processMappingTrigger(devCap, array, srcKeyTable);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = compareCapability(devCap, array, srcKeyTable);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            // Partial passes go from three-bit masks down to single bits, so a request sharing
            // more flags with a free device input is placed before one sharing fewer.
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button | InputType.Touch | InputType.Analog_2D);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button | InputType.Touch | InputType.Analog);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Touch | InputType.Analog_2D);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Touch | InputType.Analog);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button | InputType.Touch);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button | InputType.Analog_2D);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button | InputType.Analog);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Analog);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Touch);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            array = comparePartialCapability(devCap, array, srcKeyTable, InputType.Button);
            if (array.length == threshold) {
                return parser(request, srcKeyTable);
            }
            // Last resort; whatever is still left is logged here, and parser reports it as not
            // found.
            array = processExchangeButtonTouch(devCap, array, srcKeyTable);
            warning("Unmapped InputDevice table", array);
        }
        return parser(request, srcKeyTable);
    }

    /**
     * Inverts srcKeyTable into dstKeyTable (requested id to device id) and keys each requested
     * attribute by its device id. If two device slots hold the same requested id, the higher slot
     * wins the inversion. Requests with no device input all land under key -1, so only the last of
     * them stays in the map, and Convert.toBundle writes it as InputId_-1.
     */
    static Bundle parser(InputAttribute[] request, int[] srcKeyTable) {
        dump("srcKeyTable", srcKeyTable);
        int[] dstKeyTable = new int[srcKeyTable.length];
        for (int i = 0; i < dstKeyTable.length; i++) {
            dstKeyTable[i] = -1;
        }
        for (int src = 0; src < dstKeyTable.length; src++) {
            int dst = srcKeyTable[src];
            if (dst >= 0) {
                dstKeyTable[dst] = src;
            }
        }
        dump("dstKeyTable", dstKeyTable);
        HashMap<Integer, InputAttribute> result = new HashMap<>();
        StringBuilder notFound = null;
        // attr.getId() indexes a 32-slot array, relying on the range filter in
        // loadInputDeviceTable.
        for (InputAttribute attr : request) {
            result.put(dstKeyTable[attr.getId()], attr);
            if (dstKeyTable[attr.getId()] == -1) {
                if (notFound == null) {
                    notFound = new StringBuilder();
                    notFound.append(attr.getId());
                } else {
                    notFound.append(" " + attr.getId());
                }
                notFound.append(" ");
            }
        }
        if (notFound != null) {
            Log.i(TAG, ("Warning: " + notFound) + " is not found");
        }
        dump(result);
        return Convert.toBundle(result);
    }

    /**
     * Maps a request to the device input with the same id when the device reports any capability
     * there. Ids 0, 7 and 8 without such a match are dropped rather than returned, so later passes
     * never relocate them and they no longer count as unmatched.
     */
    static InputAttribute[] compareInputId(DeviceInformation devCap, InputAttribute[] in, int[] table) {
        dump("++++++++++++++++++++++ compareInputId", in);
        ArrayList<InputAttribute> out = new ArrayList<>();
        for (InputAttribute e : in) {
            int destination = e.getId();
            if (devCap.getCapability(destination) != 0) {
                dump(destination, destination);
                table[destination] = destination;
            } else if (destination == 0 || destination == 7 || destination == 8) {
                Log.i(TAG, "Warning: ignore dest inputId = " + destination + " mapping. This is system type input.");
            } else {
                out.add(e);
            }
        }
        dump("---------------------- compareInputId", table);
        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Effective capability of a request: axis type 1 keeps Button and Touch, drops Analog and sets
     * Analog_2D, so 7 becomes 3|8 = 11; other axis types leave the value unchanged.
     */
    static int getCapability(InputAttribute attr) {
        int cap = attr.getCapability();
        if (attr.getAxisType() == 1) {
            return (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
        }
        return cap;
    }

    /**
     * Same rule for a device input id, using the device's axis-type map; ids absent from that map
     * keep their raw capability.
     */
    static int getCapability(DeviceInformation devCap, int id) {
        int cap = devCap.getCapability(id);
        if (devCap.getAxisType().containsKey(id)) {
            if (devCap.getAxisType().get(id) == 1) {
                return (cap & (InputType.Button | InputType.Touch)) | InputType.Analog_2D;
            }
        }
        return cap;
    }

    /**
     * Pairs a digital trigger (id 9) with an analog one (id 17) when the app asks for one kind and
     * the device offers only the other.
     */
    static InputAttribute[] processMappingTrigger(DeviceInformation devCap, InputAttribute[] inAttribute, int[] table) {
        dump("++++++++++++++++++++++ processMappingTrigger", inAttribute);
        int WVR_DIGITAL_TRIGGER = 9;
        int WVR_ANALOG_TRIGGER = 17;
        ArrayList<InputAttribute> out = new ArrayList<>();
        for (InputAttribute element : inAttribute) {
            out.add(element);
        }
        InputAttribute trigger = null;
        int dst = 0;
        // dst becomes a bitmask of requested ids with nonzero capability, while trigger ends as
        // the last request whose id is 9 or 17, whatever its capability.
        for (InputAttribute attr : inAttribute) {
            int destination = attr.getId();
            if (attr.getCapability() != 0) {
                dst |= 1 << destination;
            }
            if (destination == WVR_DIGITAL_TRIGGER || destination == WVR_ANALOG_TRIGGER) {
                trigger = attr;
            }
        }
        // src merges all device button, touch and analog inputs into one mask.
        int src = devCap.getButton() | devCap.getTouch() | devCap.getAnalog();
        Log.i(TAG, "src  " + Utils.getBitmaskString(src));
        Log.i(TAG, "dst  " + Utils.getBitmaskString(dst));
        // Goes ahead only when, by Utils.getValueBoolean, the device and the request each show
        // exactly one of ids 9 and 17 and disagree on 9; otherwise the input is returned
        // unchanged.
        if (!(((Utils.getValueBoolean(src, WVR_DIGITAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_ANALOG_TRIGGER)) & (Utils.getValueBoolean(dst, WVR_DIGITAL_TRIGGER) ^ Utils.getValueBoolean(dst, WVR_ANALOG_TRIGGER))) & (Utils.getValueBoolean(dst, WVR_DIGITAL_TRIGGER) ^ Utils.getValueBoolean(src, WVR_DIGITAL_TRIGGER)))) {
            Log.i(TAG, "---------------------- processMappingTrigger not do");
        } else {
            // Request 17 takes device slot 9 if that slot is free, and request 9 takes slot 17 if
            // free. Any other case logs an error and returns the input untouched.
            if (trigger.getId() == WVR_ANALOG_TRIGGER && table[WVR_DIGITAL_TRIGGER] < 0) {
                dump(WVR_DIGITAL_TRIGGER, trigger.getId());
                table[WVR_DIGITAL_TRIGGER] = trigger.getId();
            } else if (trigger.getId() != WVR_DIGITAL_TRIGGER || table[WVR_ANALOG_TRIGGER] >= 0) {
                Log.i(TAG, "***************** ERROR *****************");
                Log.d(TAG, "dst: " + trigger.getId());
                return inAttribute;
            } else {
                dump(WVR_ANALOG_TRIGGER, trigger.getId());
                table[WVR_ANALOG_TRIGGER] = trigger.getId();
            }
            out.remove(trigger);
            dump("---------------------- compareInputId", table);
            inAttribute = out.toArray(new InputAttribute[out.size()]);
        }
        return inAttribute;
    }

    /**
     * Places each request on the lowest free device slot from 1 upward whose effective capability
     * equals the request's exactly. Neither this pass nor any later pass assigns slot 0.
     */
    static InputAttribute[] compareCapability(DeviceInformation devCap, InputAttribute[] in, int[] table) {
        dump("++++++++++++++++++++++ comparePartialCapability", in);
        ArrayList<InputAttribute> out = new ArrayList<>();
        for (InputAttribute e : in) {
            int destination = e.getId();
            int destCap = getCapability(e);
            boolean isFound = false;
            for (int j = 1; j < table.length; j++) {
                if (table[j] < 0) {
                    int sourceCap = getCapability(devCap, j);
                    if (destCap == sourceCap) {
                        dump(j, destination);
                        table[j] = destination;
                        isFound = true;
                        break;
                    }
                }
            }
            if (!isFound) {
                out.add(e);
            }
        }
        dump("---------------------- comparePartialCapability", table);
        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Like compareCapability, but only requires both sides to contain every bit of cap. The
     * request side uses the axis-adjusted capability, while the device side uses the raw value
     * from devCap.getCapability, so a device input matches an Analog_2D mask only if its raw bits
     * include 8.
     */
    static InputAttribute[] comparePartialCapability(DeviceInformation devCap, InputAttribute[] in, int[] table, int cap) {
        dump("++++++++++++++++++++++ comparePartialCapability: " + cap, in);
        ArrayList<InputAttribute> out = new ArrayList<>();
        for (InputAttribute e : in) {
            boolean processed = false;
            int destination = e.getId();
            if ((getCapability(e) & cap) == cap) {
                for (int j = 1; j < table.length; j++) {
                    if (table[j] < 0) {
                        if ((devCap.getCapability(j) & cap) == cap) {
                            dump(j, destination);
                            table[j] = destination;
                            processed = true;
                            break;
                        }
                    }
                }
            }
            if (!processed) {
                out.add(e);
            }
        }
        dump("---------------------- comparePartialCapability: ", table);
        return out.toArray(new InputAttribute[out.size()]);
    }

    /**
     * Final pass: each remaining request takes the lowest free slot from 1 that passes the cross
     * check below, and is otherwise returned for the warning in setup.
     */
    static InputAttribute[] processExchangeButtonTouch(DeviceInformation devCap, InputAttribute[] in, int[] table) {
        dump("++++++++++++++++++++++ processExchangeButtonTouch", in);
        ArrayList<InputAttribute> out = new ArrayList<>();
        for (InputAttribute e : in) {
            boolean processed = false;
            int destination = e.getId();
            int capability = getCapability(e);
            for (int j = 1; j < table.length; j++) {
                if (table[j] < 0) {
                    int srcCap = devCap.getCapability(j);
                    // A button may stand in for a touch and vice versa.
                    if ((capability & InputType.Button) == InputType.Button && (srcCap & InputType.Touch) == InputType.Touch || (srcCap & InputType.Button) == InputType.Button && (capability & InputType.Touch) == InputType.Touch) {
                        processed = true;
                        dump(j, destination);
                        table[j] = destination;
                        break;
                    }
                }
            }
            if (!processed) {
                out.add(e);
            }
        }
        dump("---------------------- processExchangeButtonTouch: ", table);
        return out.toArray(new InputAttribute[out.size()]);
    }

    static void dump(String msg, int[] table) {
    }

    /**
     * Formats each attribute as (id, capability, axisType) with a leading space; empty input gives
     * an empty builder, which warning uses to skip logging.
     */
    static StringBuilder convert(InputAttribute[] in) {
        StringBuilder result = new StringBuilder();
        for (InputAttribute e : in) {
            result.append(" " + String.format("(%d, %d, %d)", e.getId(), e.getCapability(), e.getAxisType()));
        }
        return result;
    }

    static void dump(String msg, InputAttribute[] in) {
    }

    static void warning(String msg, InputAttribute[] in) {
        StringBuilder items = convert(in);
        if (items.length() > 0) {
            Log.d(TAG, "Item(dst, cap) =>" + items);
        }
    }

    static void dump(HashMap<Integer, InputAttribute> map) {
    }

    static void dump(InputAttribute[] in) {
    }

    static void dump(int src, int dst) {
    }
}
