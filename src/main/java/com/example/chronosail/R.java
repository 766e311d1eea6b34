package com.example.chronosail;

/** Application-specific resources for package com.example.chronosail. */
public final class R {

  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int white = 0x7f0503be;
  }

  public static final class drawable {
    private drawable() {}

    public static int chronosail = 0x7f070087;
    public static int ic_launcher_background = 0x7f0700ae;
    public static int ic_launcher_foreground = 0x7f0700af;
  }

  public static final class id {
    private id() {}

    public static int btnExportCsv = 0x7f080072;
    public static int btnLicense = 0x7f080073;
    public static int btnMinPlus = 0x7f080074;
    public static int btnReset = 0x7f080075;
    public static int btnSecPlus = 0x7f080076;
    public static int btnStartStop = 0x7f080077;
    public static int divider = 0x7f0800b6;
    public static int imgAppIcon = 0x7f0800fe;
    public static int llFastButtons = 0x7f080117;
    public static int llHeader = 0x7f080118;
    public static int llMainButtons = 0x7f080119;
    public static int llNightMode = 0x7f08011a;
    public static int menu_about = 0x7f080137;
    public static int panelLaps = 0x7f080186;
    public static int rootLayout = 0x7f0801a2;
    public static int rvLaps = 0x7f0801a6;
    public static int switchNightMode = 0x7f0801e5;
    public static int tvAbout = 0x7f08021c;
    public static int tvAppName = 0x7f08021d;
    public static int tvContact = 0x7f08021e;
    public static int tvCopyright = 0x7f08021f;
    public static int tvDateTime = 0x7f080220;
    public static int tvGpsStatus = 0x7f080221;
    public static int tvLapChrono = 0x7f080222;
    public static int tvLapNumber = 0x7f080223;
    public static int tvLapRealTime = 0x7f080224;
    public static int tvLicense = 0x7f080225;
    public static int tvTimer = 0x7f080226;
    public static int tvVersion = 0x7f080227;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 0x7f0b001c;
    public static int activity_license = 0x7f0b001d;
    public static int activity_main = 0x7f0b001e;
    public static int item_lap = 0x7f0b0031;
  }

  public static final class menu {
    private menu() {}

    public static int menu_main = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int license_mit = 0x7f100000;
  }

  public static final class string {
    private string() {}

    public static int about_title = 0x7f11001b;
    public static int app_name = 0x7f11001e;
    public static int contact_developer = 0x7f110044;
    public static int license = 0x7f110052;
    public static int menu_about = 0x7f11007a;
    public static int version_format = 0x7f1100d7;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_ChronoSail = 0x7f120058;
    public static int Theme_ChronoSail = 0x7f120268;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f140000;
    public static int data_extraction_rules = 0x7f140001;
  }
}
