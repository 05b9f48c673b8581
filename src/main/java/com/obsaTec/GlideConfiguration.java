package com.obsaTec;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Global Glide configuration
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format changes; other builder settings keep their defaults.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // decode bitmaps preferring ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
