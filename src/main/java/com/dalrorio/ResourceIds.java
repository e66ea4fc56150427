package com.dalrorio;

import com.dalrorio.efly.R;

/**
 * Resource ids used where a view is not tied to the app's R.
 */
public final class ResourceIds {
    public static final class Drawable2 {
        public static final int stick_handler = R.drawable.stick_handler;
        public static final int stick_bg = R.drawable.stick_bg;
    }
}
