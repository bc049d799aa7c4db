package com.flurry.android.ads.sdk;

public final class R {
  private R() {}

  public static final class integer {
    private integer() {}

    public static final int tile_ad_activity_animation_time = 2131427344;
  }

  public static final class anim {
    private anim() {}

    public static final int tile_ad_slide_out_anim = 2130771990;

    public static final int tile_ad_slide_in_anim = 2130771989;
  }
}
