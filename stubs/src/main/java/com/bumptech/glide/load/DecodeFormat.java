/*
 * Stand-in for Glide's com.bumptech.glide.load.DecodeFormat: the one constant GlideConfiguration
 * uses (it corresponds to Bitmap.Config.ARGB_8888).
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
