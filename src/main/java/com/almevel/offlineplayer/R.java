package com.almevel.offlineplayer;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f06004a;

    public static int iconBackground = 0x7f060088;

    public static int splashscreen_background = 0x7f0603e5;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080112;

    public static int rn_edit_text_material = 0x7f08029a;

    public static int splashscreen_logo = 0x7f08029f;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004d;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_monochrome = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001d;

    public static int expo_system_ui_user_interface_style = 0x7f1100b8;

    public static int react_native_dev_server_ip = 0x7f1101ac;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000e;

    public static int Theme_App_SplashScreen = 0x7f12027a;
  }
}
