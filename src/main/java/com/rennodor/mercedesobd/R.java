package com.rennodor.mercedesobd;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_close = 0x7f010000;
    public static int ic_delete = 0x7f010001;
    public static int ic_export = 0x7f010002;
    public static int ic_launcher = 0x7f010003;
    public static int ic_refresh = 0x7f010004;
    public static int ic_share = 0x7f010005;

    private drawable() {}
  }

  public static final class font {
    public static int cascadia_bold = 0x7f020000;
    public static int cascadia_code = 0x7f020001;
    public static int cascadia_regular = 0x7f020002;

    private font() {}
  }

  public static final class string {
    public static int app_name = 0x7f030000;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f040000;

    private style() {}
  }
}
