/*
 * Holds fixed integer identifiers in two nested holder classes, one for drawables and one for
 * strings, which other code reads by constant name. Neither class has behavior; each carries only
 * static final int fields.
 */
package com.dalrorio.rc;

/**
 * Being final and holding only nested classes, it keeps no instance state and serves purely as a
 * namespace.
 */
public final class AppResources {
    /**
     * Four drawable identifiers with consecutive values. Each is a compile-time constant, so Java
     * copies the value into every class that reads it, and a changed value takes effect there only
     * after those classes are recompiled.
     */
    public static final class DrawableRes {
        public static final int img_airselfie2 = 2131230881;
        public static final int img_esfun = 2131230882;
        public static final int img_esmore = 2131230883;
        public static final int img_esultra = 2131230884;
    }

    /**
     * String identifiers, listed in ascending value order with gaps between some. All values are
     * distinct, so each name maps to exactly one identifier and a lookup by value can't be
     * ambiguous.
     */
    public static final class StringRes {
        public static final int app_name = 2131689516;
        public static final int upd_cam_http_response_failed = 2131689988;
        public static final int upd_cam_startup = 2131689989;
        public static final int upd_cam_waiting = 2131689990;
        public static final int upd_delete_file_failed = 2131689994;
        public static final int upd_delete_file_finish = 2131689995;
        public static final int upd_failed = 2131689997;
        public static final int upd_fc_failed = 2131689999;
        public static final int upd_fc_http_response_failed = 2131690000;
        public static final int upd_fc_op_startup = 2131690001;
        public static final int upd_fc_op_waiting = 2131690002;
        public static final int upd_finish = 2131690003;
        public static final int upd_finish_rebooting = 2131690004;
        public static final int upd_fw_failed = 2131690005;
        public static final int upd_fw_http_response_failed = 2131690006;
        public static final int upd_fw_startup = 2131690007;
        public static final int upd_fw_waiting = 2131690008;
        public static final int upd_name_camera = 2131690010;
        public static final int upd_name_firmware = 2131690011;
        public static final int upd_name_optical_flow = 2131690012;
        public static final int upd_name_title = 2131690013;
        public static final int upd_name_united_fw = 2131690014;
        public static final int upd_no_file = 2131690015;
        public static final int upd_op_failed = 2131690016;
        public static final int upd_power_off_drone = 2131690017;
        public static final int upd_power_off_drone_failed = 2131690018;
        public static final int upd_timeout = 2131690019;
        public static final int upd_upload_failed = 2131690021;
        public static final int upd_upload_success = 2131690022;
        public static final int upd_upload_success_wait = 2131690023;
        public static final int upd_uploading = 2131690024;
    }
}
