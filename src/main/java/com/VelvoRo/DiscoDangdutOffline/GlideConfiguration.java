package com.VelvoRo.DiscoDangdutOffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    // Override the default Glide configuration for this app
    @Override
    public final void applyOptions(Context context, GlideBuilder config) {
        // decode bitmaps as ARGB_8888
        config.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
