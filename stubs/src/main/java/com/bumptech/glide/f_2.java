/*
 * Stand-in for Glide's (obfuscated) builder com.bumptech.glide.f_2: only the decode-format field
 * that GlideConfiguration sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
