/*
 * Integer resource identifiers for the floating window's drawables, view ids and layout, grouped
 * by resource type in nested classes the way Android's generated R classes are.
 */
package com.volcengine.VolcApiEngine;

public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * All fields here and in the sibling classes are public static but not final, so any code can
     * reassign them at runtime and readers always see the current value.
     */
    public static final class drawable {
        public static int button_close = 0x7f080095;
        public static int new_window = 0x7f0801cc;
        public static int pause = 0x7f0801e0;
        public static int play = 0x7f0801e9;

        private drawable() {
        }
    }

    public static final class id {
        public static int close_btn = 0x7f0a00db;
        public static int control_overlay = 0x7f0a00ea;
        public static int new_window_btn = 0x7f0a0228;
        public static int pause_btn = 0x7f0a0262;
        public static int play_btn = 0x7f0a026c;
        public static int progress_bar = 0x7f0a027c;
        public static int progress_container = 0x7f0a027e;
        public static int surface_view = 0x7f0a02fc;

        private id() {
        }
    }

    public static final class layout {

        public static int floating_window_layout = 0x7f0d0049;

        private layout() {
        }
    }
}
