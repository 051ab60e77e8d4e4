/*
 * Stand-in for the app engine that hosts this plug-in (a whole host program, not rebuilt here).
 * The host sets mContext; each getRes...ID resolves a resource name to its id in mContext's package.
 */
package org.zywx.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {

    public static Context mContext;

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }

    public static int getResMipmapID(String name) {
        return getResID(name, "mipmap");
    }

    private static int getResID(String name, String type) {
        return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
    }
}
