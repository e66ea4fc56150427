/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves. */
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {
    public enum RESOURCE_TYPE { assets, path }

    /** The engine's resource path: the type and the path joined by "|". */
    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type.name() + "|" + path;
    }
}
