package com.example.test;

public final class R {

  private R() {}

  public static final class layout {
    public static final int activity_main = 0x7f0a0044;

    public static final int fragment_main = 0x7f0a007d;

    private layout() {}
  }

  public static final class string {
    public static final int action_settings = 0x7f0e002a;

    public static final int app_name = 0x7f0e0047;

    public static final int hello_world = 0x7f0e0103;

    private string() {}
  }

  public static final class dimen {

    public final static int activity_horizontal_margin = 0x7f06004c;

    public final static int activity_vertical_margin = 0x7f06004d;

    private dimen() {}
  }
}
