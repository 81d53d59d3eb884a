package com.renmevia.almuslim;

/**
 * The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout records it; 0 until
 * then.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;

    private TextureLimits() {
    }
}
