package com.daltabex.app;

public final class R {
   private R() {
   }

   public static final class color {
      public static int colorAccent = 2131034159;
      public static int colorPrimary = 2131034160;
      public static int colorPrimaryDark = 2131034161;
      public static int ic_launcher_background = 2131034183;
      public static int sk_accent_muted = 2131034212;
      public static int sk_bg = 2131034213;
      public static int sk_bg_elevated = 2131034214;
      public static int sk_chrome = 2131034215;
      public static int sk_overlay_text = 2131034216;
      public static int sk_primary = 2131034217;
      public static int sk_primary_deep = 2131034218;
      public static int sk_system_bar_scrim = 2131034219;
      public static int sk_tab_bar = 2131034220;
      public static int sk_text = 2131034221;
      public static int sk_warning = 2131034222;
      public static int sk_watermark_bg = 2131034223;
      public static int sk_watermark_border = 2131034224;
      public static int sk_watermark_mark = 2131034225;
      public static int sk_watermark_text = 2131034226;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_monochrome = 2131165300;
      public static int ic_overlay_chevron_left = 2131165302;
      public static int ic_overlay_chevron_right = 2131165303;
      public static int ic_overlay_hide = 2131165304;
      public static int ic_overlay_lock = 2131165305;
      public static int ic_overlay_notification = 2131165306;
      public static int ic_overlay_settings = 2131165307;
      public static int ic_overlay_stop = 2131165308;
      public static int ic_overlay_unlock = 2131165309;
      public static int daltabex_logo = 2131165326;
      public static int splash = 2131165327;

      private drawable() {
      }
   }

   public static final class layout {
      public static int activity_main = 2131427356;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131492864;
      public static int ic_launcher_foreground = 2131492865;
      public static int ic_launcher_round = 2131492866;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131558430;
      public static int custom_url_scheme = 2131558457;
      public static int default_web_client_id = 2131558458;
      public static int gcm_defaultSenderId = 2131558462;
      public static int google_api_key = 2131558463;
      public static int google_app_id = 2131558464;
      public static int google_crash_reporting_api_key = 2131558465;
      public static int google_storage_bucket = 2131558466;
      public static int overlay_brand = 2131558468;
      public static int overlay_cd_bubble = 2131558469;
      public static int overlay_cd_close = 2131558470;
      public static int overlay_cd_collapse = 2131558471;
      public static int overlay_cd_dock_drag = 2131558472;
      public static int overlay_cd_drag = 2131558473;
      public static int overlay_cd_edge_tab = 2131558474;
      public static int overlay_cd_expand = 2131558475;
      public static int overlay_cd_hide_controls = 2131558476;
      public static int overlay_cd_hide_overlay = 2131558477;
      public static int overlay_cd_lock = 2131558478;
      public static int overlay_cd_more_settings = 2131558479;
      public static int overlay_cd_next = 2131558480;
      public static int overlay_cd_opacity = 2131558481;
      public static int overlay_cd_opacity_up = 2131558482;
      public static int overlay_cd_pause = 2131558483;
      public static int overlay_cd_play = 2131558484;
      public static int overlay_cd_prev = 2131558485;
      public static int overlay_cd_quick_close = 2131558486;
      public static int overlay_cd_quick_drag = 2131558487;
      public static int overlay_cd_reset_chevron = 2131558488;
      public static int overlay_cd_reset_layout = 2131558489;
      public static int overlay_cd_resize = 2131558490;
      public static int overlay_cd_restart = 2131558491;
      public static int overlay_cd_reveal = 2131558492;
      public static int overlay_cd_reveal_handle = 2131558493;
      public static int overlay_cd_script_title = 2131558494;
      public static int overlay_cd_section_progress = 2131558495;
      public static int overlay_cd_settings = 2131558496;
      public static int overlay_cd_settings_apply = 2131558497;
      public static int overlay_cd_settings_done = 2131558498;
      public static int overlay_cd_settings_reset = 2131558499;
      public static int overlay_cd_show_controls = 2131558500;
      public static int overlay_cd_speed_down = 2131558501;
      public static int overlay_cd_speed_label = 2131558502;
      public static int overlay_cd_speed_up = 2131558503;
      public static int overlay_cd_text_down = 2131558504;
      public static int overlay_cd_text_size_label = 2131558505;
      public static int overlay_cd_text_up = 2131558506;
      public static int overlay_cd_unlock_edge = 2131558507;
      public static int overlay_cd_window_larger = 2131558508;
      public static int overlay_cd_window_reset = 2131558509;
      public static int overlay_cd_window_smaller = 2131558510;
      public static int overlay_hint_collapse = 2131558511;
      public static int overlay_hint_hidden = 2131558512;
      public static int overlay_hint_lock = 2131558513;
      public static int overlay_hint_move = 2131558514;
      public static int overlay_label_reading_speed = 2131558515;
      public static int overlay_label_text_size = 2131558516;
      public static int overlay_label_window_size = 2131558517;
      public static int overlay_lock_toast = 2131558518;
      public static int overlay_move_indicator = 2131558519;
      public static int overlay_position_saved = 2131558520;
      public static int overlay_quick_controls_title = 2131558521;
      public static int overlay_quick_more_settings = 2131558522;
      public static int overlay_settings_advanced_actions = 2131558523;
      public static int overlay_settings_alignment = 2131558524;
      public static int overlay_settings_appearance = 2131558525;
      public static int overlay_settings_applied = 2131558526;
      public static int overlay_settings_apply_relaunch = 2131558527;
      public static int overlay_settings_auto_hide = 2131558528;
      public static int overlay_settings_auto_hide_delay = 2131558529;
      public static int overlay_settings_contrast = 2131558530;
      public static int overlay_settings_controls_section = 2131558531;
      public static int overlay_settings_done = 2131558532;
      public static int overlay_settings_edge = 2131558533;
      public static int overlay_settings_hide_overlay = 2131558534;
      public static int overlay_settings_hide_playback = 2131558535;
      public static int overlay_settings_layout = 2131558536;
      public static int overlay_settings_lock = 2131558537;
      public static int overlay_settings_opacity = 2131558538;
      public static int overlay_settings_orientation = 2131558539;
      public static int overlay_settings_orientation_hint = 2131558540;
      public static int overlay_settings_outline = 2131558541;
      public static int overlay_settings_playback = 2131558542;
      public static int overlay_settings_reading_bg = 2131558543;
      public static int overlay_settings_relaunch_hint = 2131558544;
      public static int overlay_settings_reset = 2131558545;
      public static int overlay_settings_reset_cancel = 2131558546;
      public static int overlay_settings_reset_chevron = 2131558547;
      public static int overlay_settings_reset_confirm = 2131558548;
      public static int overlay_settings_reset_confirm_message = 2131558549;
      public static int overlay_settings_reset_confirm_title = 2131558550;
      public static int overlay_settings_reveal = 2131558551;
      public static int overlay_settings_reveal_active = 2131558552;
      public static int overlay_settings_reveal_pending = 2131558553;
      public static int overlay_settings_stop = 2131558554;
      public static int overlay_settings_stop_confirm = 2131558555;
      public static int overlay_settings_stop_confirm_message = 2131558556;
      public static int overlay_settings_stop_confirm_title = 2131558557;
      public static int overlay_settings_title = 2131558558;
      public static int overlay_settings_window_controls = 2131558559;
      public static int overlay_settings_window_size = 2131558560;
      public static int overlay_tutorial_controls = 2131558561;
      public static int overlay_tutorial_got_it = 2131558562;
      public static int overlay_tutorial_move = 2131558563;
      public static int overlay_tutorial_resize = 2131558564;
      public static int overlay_tutorial_title = 2131558565;
      public static int overlay_unlock_to_move = 2131558566;
      public static int overlay_watermark = 2131558567;
      public static int package_name = 2131558568;
      public static int project_id = 2131558569;
      public static int title_activity_main = 2131558572;

      private string() {
      }
   }

   public static final class style {
      public static int AppTheme = 2131623941;
      public static int AppTheme_NoActionBar = 2131623942;
      public static int AppTheme_NoActionBarLaunch = 2131623943;

      private style() {
      }
   }

   public static final class xml {
      public static int config = 2131755008;
      public static int file_paths = 2131755009;

      private xml() {
      }
   }
}
