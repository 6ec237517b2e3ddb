/*
 * Holds the permission names as string constants under Manifest.permission so code can refer to
 * them without repeating the literals.
 */
package com.htc.vr.core.server;

public final class Manifest {
    public static final class permission {
        public static final String VRDataProvider = "com.htc.vr.core.server.VRDataProvider";
        public static final String VRDataRead = "com.htc.vr.core.server.VRDataRead";
        public static final String VRDataWrite = "com.htc.vr.core.server.VRDataWrite";
        public static final String OVERLAY = "com.htc.vr.permission.OVERLAY";
    }
}
