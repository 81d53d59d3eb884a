package com.renmevia.almuslim;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the preferred bitmap format is set here; every other builder setting keeps its default.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        //Set preferred bitmap format to ARGB_8888.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
