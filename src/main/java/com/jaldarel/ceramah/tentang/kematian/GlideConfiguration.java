package com.jaldarel.ceramah.tentang.kematian;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide configuration for image loading.
 */
public class GlideConfiguration implements a {

    /**
     * Glide reads this builder once at setup, so the decode format set here applies to every image
     * load.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images in full ARGB 8888 quality
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
