/*
 * Configures Glide through a GlideModule: when Glide builds itself it asks the decoder to prefer
 * the 32-bit ARGB_8888 bitmap format, and it adds no custom components.
 */
package com.renmevia.almuslim;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        //Set preferred bitmap format to ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
