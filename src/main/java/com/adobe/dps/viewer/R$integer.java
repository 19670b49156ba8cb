/*
 * Holds twenty named int constants, 2131296256 through 2131296275, one per line in ascending order
 * with no value repeated or skipped; like the id table, each is a compile-time constant inlined
 * into callers.
 */
package com.adobe.dps.viewer;

public final class R$integer {
    /**
     * Lowest value here, exactly 65536 above R$id.ALT (2131230720) and above every R$id value, so
     * the two tables never overlap.
     */
    public static final int abc_config_activityDefaultDur = 2131296256;
    public static final int abc_config_activityShortDur = 2131296257;
    public static final int add_collaborator_ime_id = 2131296258;
    public static final int adobe_csdk_auth_view_height = 2131296259;
    public static final int adobe_csdk_dialog_ems = 2131296260;
    public static final int app_bar_elevation_anim_duration = 2131296261;
    public static final int bottom_sheet_slide_duration = 2131296262;
    public static final int cancel_button_image_alpha = 2131296263;
    public static final int config_tooltipAnimTime = 2131296264;
    public static final int design_snackbar_text_max_lines = 2131296265;
    public static final int design_tab_indicator_anim_duration_ms = 2131296266;
    public static final int google_play_services_version = 2131296267;
    public static final int hide_password_duration = 2131296268;
    public static final int mtrl_btn_anim_delay_ms = 2131296269;
    public static final int mtrl_btn_anim_duration_ms = 2131296270;
    public static final int mtrl_chip_anim_duration = 2131296271;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131296272;
    public static final int projectColumns = 2131296273;
    public static final int show_password_duration = 2131296274;
    public static final int status_bar_notification_info_maxnum = 2131296275;

    /**
     * Private and empty, so the class only holds constants and cannot be instantiated from
     * outside.
     */
    private R$integer() {
    }
}
