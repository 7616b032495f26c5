package com.VelvoRo.DiscoDangdutOffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    // Override the default Glide configuration for this app
    @Override
    public final void a(f_2 config) {
        // decode bitmaps as ARGB_8888
        config.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
