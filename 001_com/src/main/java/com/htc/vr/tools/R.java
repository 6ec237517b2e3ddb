package com.htc.vr.tools;

public final class R {
    private R() {
    }

    public static final class styleable {
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int[] RecyclerView = new int[]{16842948, 2130837504, 2130837505, 2130837506, 2130837507};

        private styleable() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131099669;

        private id() {
        }
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2130968579;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2130968580;
        public static final int item_touch_helper_swipe_escape_velocity = 2130968581;

        private dimen() {
        }
    }

    public static final class attr {
        public static final int layoutManager = 2130837504;
        public static final int reverseLayout = 2130837505;
        public static final int spanCount = 2130837506;
        public static final int stackFromEnd = 2130837507;

        private attr() {
        }
    }
}
