package bot.tab.azamgram;

public final class R {
  private R() {
  }

  public static final class color {
    public static int bg = 0x7f020002;

    private color() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;

    private style() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_background = 0x7f080001;
    public static int ic_launcher_blue = 0x7f080002;
    public static int ic_launcher_blue_bg = 0x7f080003;
    public static int ic_launcher_blue_fg = 0x7f080004;
    public static int ic_launcher_blue_round = 0x7f080005;
    public static int ic_launcher_dark = 0x7f080006;
    public static int ic_launcher_dark_bg = 0x7f080007;
    public static int ic_launcher_dark_fg = 0x7f080008;
    public static int ic_launcher_dark_round = 0x7f080009;
    public static int ic_launcher_foreground = 0x7f08000a;
    public static int ic_launcher_gold = 0x7f08000b;
    public static int ic_launcher_gold_bg = 0x7f08000c;
    public static int ic_launcher_gold_fg = 0x7f08000d;
    public static int ic_launcher_gold_round = 0x7f08000e;
    public static int ic_launcher_minimal = 0x7f08000f;
    public static int ic_launcher_minimal_bg = 0x7f080010;
    public static int ic_launcher_minimal_fg = 0x7f080011;
    public static int ic_launcher_minimal_round = 0x7f080012;
    public static int ic_launcher_monochrome = 0x7f080013;
    public static int ic_launcher_neon = 0x7f080014;
    public static int ic_launcher_neon_bg = 0x7f080015;
    public static int ic_launcher_neon_fg = 0x7f080016;
    public static int ic_launcher_neon_round = 0x7f080017;
    public static int ic_launcher_pink = 0x7f080018;
    public static int ic_launcher_pink_bg = 0x7f080019;
    public static int ic_launcher_pink_fg = 0x7f08001a;
    public static int ic_launcher_pink_round = 0x7f08001b;
    public static int ic_launcher_retro = 0x7f08001c;
    public static int ic_launcher_retro_bg = 0x7f08001d;
    public static int ic_launcher_retro_fg = 0x7f08001e;
    public static int ic_launcher_retro_round = 0x7f08001f;
    public static int ic_launcher_round = 0x7f080020;
    public static int ic_launcher_sapphire = 0x7f080021;
    public static int ic_launcher_sapphire_bg = 0x7f080022;
    public static int ic_launcher_sapphire_fg = 0x7f080023;
    public static int ic_launcher_sapphire_round = 0x7f080024;

    private mipmap() {
    }
  }

  public static final class drawable {
    public static int ic_stat_reelzy = 0x7f04001b;

    private drawable() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f0d0000;

    private xml() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a0020;
    public static int google_api_key = 0x7f0a0021;
    public static int google_app_id = 0x7f0a0022;
    public static int google_crash_reporting_api_key = 0x7f0a0023;
    public static int google_storage_bucket = 0x7f0a0024;
    public static int project_id = 0x7f0a0025;

    private string() {
    }
  }
}
