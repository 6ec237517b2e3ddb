/*
 * Only static int constants that name bit indices within the logger flag.
 */
package com.htc.vr.core.nano;

/**
 * Logger bits: the value of each constant is its bit in the logger flag handed to the native
 * runtime. Logger reads the Logger_* names by reflection.
 */
public final class VRCORE {
    /**
     * Each value is a shift count, not a mask: Logger_Enable together with Logger_Pose gives (1 <<
     * 0) | (1 << 2) = 5.
     */
    public static final int Logger_Enable = 0;
    public static final int Logger_Performance = 1;
    public static final int Logger_Pose = 2;
    public static final int Logger_Button = 3;
    public static final int Logger_Axis = 4;
    public static final int Logger_Display = 5;
    public static final int Logger_Auth = 6;
    public static final int Logger_Event = 7;
    public static final int Logger_Attr = 8;
    public static final int Logger_BC = 9;
    public static final int Logger_Settings = 10;
}
