/*
 * Holds string constants in nested classes: fully qualified class names for loading by name, and
 * the names of string and view id resources.
 */
package com.pritatix.sdk.constant;

/**
 * 资源名与反射类名
 */
public class ResId {

    /**
     * These class names must match the real package paths; a moved or renamed class can then no
     * longer be found by its name.
     */
    public static final class clazz {
        public static final String pritatix_service = "com.pritatix.sdk.channel.pritatix.PritatixService";
        public static final String channel_service = "com.pritatix.sdk.channel.ChannelService";
        public static final String pritatix_service_lite = "com.pritatix.sdk.channel.pritatix.PritatixServiceLite";
        public static final String gzone_register_dialog = "com.pritatix.sdk.channel.pritatix.view.GzoneRegisterDialog";
    }

    /**
     * Each value equals its field name, so the constants can be passed straight to name-based
     * resource lookups.
     */
    public static final class string {
        public static final String lt_hint_text = "lt_hint_text";
        public static final String lt_wait_login_msg = "lt_wait_login_msg";
        public static final String lt_data_format_msg = "lt_data_format_msg";
        public static final String lt_login_fail_msg = "lt_login_fail_msg";
    }

    public static final class id {
        public static final String item_icon = "item_icon";
        public static final String item_name = "item_name";
        public static final String radio_btn = "radio_btn";
        public static final String recommend_img = "recommend_img";
    }
}
