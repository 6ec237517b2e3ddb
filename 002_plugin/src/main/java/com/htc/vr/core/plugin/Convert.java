/*
 * Moves InputAttribute values between Bundles, maps, arrays and a key=value string. Bundle entries
 * are named InputId_n, and the readers look only at n from 0 to 31, so toBundle output is read
 * back only for keys in that range. toString builds comma-joined name=value pairs from an object's
 * private fields through its getters. toInputAttribute(String) parses that shape back, reading the
 * id, capability and axisType keys.
 */
package com.htc.vr.core.plugin;

import android.os.Bundle;
import android.util.Log;

import com.htc.vr.core.InputAttribute;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class Convert {

    static final String TAG = "VRCORE_Plugin";

    static final String BUNDLE_KEY_FMT = "InputId_%d";

    public static Bundle toBundle(HashMap<Integer, InputAttribute> elements) {
        Bundle out = new Bundle();
        // Null map values are skipped. Each key becomes n in InputId_n, in ASCII digits as the
        // readers build their keys.
        for (Integer src : elements.keySet()) {
            InputAttribute element = elements.get(src);
            if (element != null) {
                out.putBundle(String.format(Locale.US, BUNDLE_KEY_FMT, src), element.toBundle());
            }
        }
        return out;
    }

    /**
     * Keys each entry by the element's own id, so when two elements share an id only the later one
     * is kept.
     */
    public static Bundle toBundle(InputAttribute[] elements) {
        Bundle out = new Bundle();
        for (InputAttribute element : elements) {
            if (element != null) {
                out.putBundle(String.format(Locale.US, BUNDLE_KEY_FMT, element.getId()), element.toBundle());
            }
        }
        return out;
    }

    /**
     * Unlike loadInputDeviceTable in AutoMapping, this reader does not range-check the ids stored
     * inside the entries.
     */
    public static InputAttribute[] toInputAttributeArray(Bundle arguments) {
        ArrayList<InputAttribute> array = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            Bundle data = arguments.getBundle("InputId_" + i);
            if (data != null) {
                array.add(InputAttribute.Companion.from(data));
            }
        }
        return array.toArray(new InputAttribute[array.size()]);
    }

    /**
     * Keys by the slot number n of InputId_n, not by the id stored inside the entry.
     */
    public static HashMap<Integer, InputAttribute> toInputAttribute(Bundle arguments) {
        HashMap<Integer, InputAttribute> datas = new HashMap<>();
        for (int i = 0; i < 32; i++) {
            Bundle data = arguments.getBundle("InputId_" + i);
            if (data != null) {
                datas.put(i, InputAttribute.Companion.from(data));
            }
        }
        return datas;
    }

    // Reads a field through its public getter.
    private static Object getValue(Field field, Object object) {
        // Matches by name prefix, so a longer getter whose name begins with the same get-name also
        // qualifies, and getMethods returns methods in no fixed order. A failed invocation is
        // logged and the search moves to the next match; null means none succeeded.
        for (Method method : object.getClass().getMethods()) {
            String varName = field.getName();
            if (method.getName().startsWith("get" + varName.substring(0, 1).toUpperCase() + varName.substring(1))) {
                try {
                    return method.invoke(object);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Could not determine method: " + method.getName());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Could not determine method: " + method.getName());
                }
            }
        }
        return null;
    }

    /**
     * Returns null for a null object and an empty string when no private field yields a non-null
     * value; each value is rendered by %s through its own toString.
     */
    public static String toString(Object object) {
        if (object == null) {
            return null;
        }
        Field[] fields = object.getClass().getDeclaredFields();
        StringBuilder string = null;
        for (Field field : fields) {
            String key = field.getName();
            // Only private fields are included.
            if ((field.getModifiers() & Modifier.PRIVATE) != 0) {
                Object value = getValue(field, object);
                if (value != null) {
                    String msg = String.format("%s=%s", key, value);
                    if (string == null) {
                        string = new StringBuilder();
                        string.append(msg);
                    } else {
                        string.append("," + msg);
                    }
                }
            }
        }
        return string == null ? "" : string.toString();
    }

    public static InputAttribute toInputAttribute(String string) {
        // The -1 limit keeps trailing empty pieces. Pieces without = are ignored, and for a piece
        // like a=b=c only b is kept as the value.
        String[] arrays = string.split(",", -1);
        if (arrays == null) {
            return null;
        }
        HashMap<String, String> map = new HashMap<>();
        for (String s : arrays) {
            String[] p = s.split("=", -1);
            if (p.length > 1) {
                map.put(p[0], p[1]);
            }
        }
        // Missing keys default to 0 and values are passed as id, capability, axisType; for
        // example, "id=3,capability=5" gives 3, 5, 0. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        return new InputAttribute(Integer.valueOf(map.containsKey("id") ? map.get("id") : "0"), Integer.valueOf(map.containsKey("capability") ? map.get("capability") : "0"), Integer.valueOf(map.containsKey("axisType") ? map.get("axisType") : "0"));
    }
}
