/*
 * Three-entry color arrays, each built with Color.argb at full alpha 255. lightPalette's
 * components rise from entry to entry, and alertPalette's last entry sets only its red channel.
 * The final modifier fixes the array references, not their elements.
 */
package com.dalrorio.settings;

import android.graphics.Color;

public class ColorPalette {
    public static final int grayPalette[] =
            {Color.argb(255, 0xa0, 0xa0, 0xa0), Color.argb(255, 0xa0, 0xa0, 0xa0), Color.argb(255, 0xa0, 0xa0, 0xa0)};

    public static final int[] lightPalette=
            {Color.argb(255, 0xa0, 0xa0, 0xa0), Color.argb(255, 0xe1, 0xe1, 0xe1), Color.argb(255, 0xff, 0xff, 0xff)};

    public static final int[] alertPalette=
            {Color.argb(255, 0xe1, 0xe1, 0xe1), Color.argb(255, 0xe1, 0xe1, 0xe1), Color.argb(255, 0xff, 0x0, 0x0)};
}
