/*
 * Stand-in for Glide's (obfuscated) module interface com.bumptech.glide.d.a, present only so that
 * GlideConfiguration compiles; nothing in the app loads images with Glide.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
