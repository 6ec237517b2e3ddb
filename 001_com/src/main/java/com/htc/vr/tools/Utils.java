/*
 * Helpers with no shared state. Two methods join float or int arrays into comma-separated text.
 * Two more turn an array of reflected fields into a map from field name to value, reading only
 * static String fields or static primitive int fields, with an optional name prefix for the ints.
 * The rest test a single bit or build a one-bit mask.
 */
package com.htc.vr.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    public static String getArrayString(float[] arr) {
        StringBuilder str = new StringBuilder();
        // A null array counts as length 0, so it yields an empty string; {1.5f, 2f} yields "1.5,
        // 2.0".
        int length = arr != null ? arr.length : 0;

        for(int i = 0; i < length; ++i) {
            str.append(arr[i]);
            // The separator goes only between elements, so the text never ends with a comma.
            if (i < length - 1) {
                str.append(", ");
            }
        }

        return str.toString();
    }

    public static String getArrayString(int[] arr) {
        StringBuilder str = new StringBuilder();
        // Same rule as the float version: {3, 4, 5} gives "3, 4, 5".
        int length = arr != null ? arr.length : 0;

        for(int i = 0; i < length; ++i) {
            str.append(arr[i]);
            if (i < length - 1) {
                str.append(", ");
            }
        }

        return str.toString();
    }

    public static Map<String, String> getStringFields(Field[] fields) {
        Map<String, String> map = new HashMap<>();
        // A null fields array throws NullPointerException here, because the for-each loop reads
        // its length.
        for (Field field : fields) {
            // static fields: only they are read without an object
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                Class<?> targetType = field.getType();
                // The type must be exactly String, so fields declared as Object or CharSequence
                // are skipped.
                if (String.class == targetType) {
                    try {
                        // Values are read with a null receiver, as for static fields, and a null
                        // value is kept as null; an IllegalAccessException drops that field after
                        // printing its stack trace.
                        map.put(field.getName(), (String) field.get(null));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return map;
    }

    public static Map<String, Integer> getIntFields(Field[] fields) {
        // With no prefix, every static primitive int field is collected.
        return getIntFields(fields, null);
    }

    public static Map<String, Integer> getIntFields(Field[] fields, String filter) {
        Map<String, Integer> map = new HashMap<>();
        for (Field field : fields) {
            // static fields: only they are read without an object
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                Class<?> targetType = field.getType();
                // Integer.TYPE is primitive int, so boxed Integer and int[] fields are skipped;
                // with R.styleable fields and filter "RecyclerView_", the five int indices are
                // kept and the int[] RecyclerView is not.
                if (Integer.TYPE == targetType) {
                    try {
                        if (filter != null) {
                            // The prefix test is case-sensitive.
                            if (field.getName().startsWith(filter)) {
                                map.put(field.getName(), field.getInt(null));
                            }
                        } else {
                            map.put(field.getName(), field.getInt(null));
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return map;
    }

    public static boolean getBitValue(int inputValue, int inputBit) {
        // For inputValue 10 (binary 1010) and inputBit 3, the mask is 8 and 10 & 8 == 8, so the
        // result is true; Java keeps only the low 5 bits of the shift, so inputBit 32 tests bit 0.
        int targetValue = 1 << inputBit;
        return (inputValue & targetValue) == targetValue;
    }

    public static boolean getBitValue(long inputValue, int inputBit) {
        // Shifting 1L reaches bits 32 to 63, and the shift distance is masked to 6 bits.
        long targetValue = 1L << inputBit;
        return (inputValue & targetValue) == targetValue;
    }

    public static int setMaskFromId(int inputBit) {
        // inputBit 31 gives Integer.MIN_VALUE, a negative mask.
        return 1 << inputBit;
    }
}
