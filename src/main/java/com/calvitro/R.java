package com.calvitro;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05006d;
  }

  public static final class drawable {
    private drawable() {}

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0700ef;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0700f0;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0700f1;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0700f2;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0700f3;

    public static int rn_edit_text_material = 0x7f070105;

    public static int src_assets_walls_wall_brushed = 0x7f070107;

    public static int src_assets_walls_wall_brushed_thumb = 0x7f070108;

    public static int src_assets_walls_wall_mesh1 = 0x7f070109;

    public static int src_assets_walls_wall_mesh1_thumb = 0x7f07010a;

    public static int src_assets_walls_wall_mesh2 = 0x7f07010b;

    public static int src_assets_walls_wall_mesh2_thumb = 0x7f07010c;

    public static int src_assets_walls_wall_speaker = 0x7f07010d;

    public static int src_assets_walls_wall_speaker_thumb = 0x7f07010e;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}

    public static int connecting_your_call = 0x7f0f0000;

    public static int keep = 0x7f0f0001;

    public static int mask_hold = 0x7f0f0002;
  }

  public static final class string {
    private string() {}

    public static int GOOGLE_IOS_CLIENT_ID = 0x7f100000;

    public static int GOOGLE_WEB_CLIENT_ID = 0x7f100001;

    public static int TICKET_APP_TOKEN = 0x7f100002;

    public static int app_name = 0x7f100020;

    public static int build_config_package = 0x7f100027;

    public static int react_native_dev_server_ip = 0x7f1000ec;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000d;

    public static int GcDialogTheme = 0x7f11012c;
  }
}
