/*
 * Gathers the row names and content URIs of the vr_data2 provider in nested classes, one class per
 * URI: the authentication selections, the role, the arena's head and ground pose with its range
 * and flags, and the mirror screen settings. Callers pair a name with the URI of the class it sits
 * in when reading or writing.
 */
package com.htc.vr.tools;

import android.net.Uri;

/**
 * Names and URIs of the vr_data2 provider. Each name is a row read and written through VRData with
 * the matching URI; arena rows are kept per selected HMD service by the provider.
 */
public class VRData2 {
    /**
     * Must match the authority part of every URI below, because those URIs are parsed from literal
     * strings rather than built from this constant.
     */
    public static final String AUTHORITY = "vr_data2";

    public static final class Auth {
        /** "package/service" of the selected HMD device service */
        public static final String SELECTED_HMD = "selected_hmd_service";
        /** "package/service" of the selected controller device service */
        public static final String SELECTED_CONTROLLER = "selected_controller_service";
        public static final Uri URI = Uri.parse("content://vr_data2/authenticate");
    }

    public static final class Role {
        public static final String DEFAULT = "role";
        public static final Uri URI = Uri.parse("content://vr_data2/role");
    }

    public static final class Arena {
        public static final String HEAD_X = "arena_head_x";
        public static final String HEAD_Y = "arena_head_y";
        public static final String HEAD_Z = "arena_head_z";
        public static final String HEAD_YAW = "arena_head_yaw";
        public static final String GROUND_X = "arena_ground_x";
        public static final String GROUND_Y = "arena_ground_y";
        public static final String GROUND_Z = "arena_ground_z";
        public static final String GROUND_YAW = "arena_ground_yaw";
        public static final String RANGE_SHAPE = "arena_range_shape";
        public static final String RANGE_WIDTH = "arena_range_width";
        public static final String RANGE_HEIGHT = "arena_range_height";
        public static final String VISIBLE = "arena_visible";
        public static final String DEV = "arena_developer";
        /**
         * Every Arena name above is looked up under this one URI; HEAD_* and GROUND_* each give x,
         * y, z and yaw.
         */
        public static final Uri URI = Uri.parse("content://vr_data2/arena");
    }

    public static final class MirrorScreen {
        public static final String ENABLE = "mirrorscreen_enable";
        public static final String TYPE = "mirrorscreen_type";
        public static final Uri URI = Uri.parse("content://vr_data2/mirror_screen");
    }
}
