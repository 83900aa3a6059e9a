// Stand-in for UC's Apollo player class Apollo, which can't be had: keeps where the player's native
// libraries would be loaded from (the stand-in player needs none).
package com.UCMobile.Apollo;

import android.content.Context;

public final class Apollo {

    static boolean loadFromAppLibPath;
    static String appLibPath;

    public static void setLoadLibraryFromAppLibPath(boolean fromAppLibPath) {
        loadFromAppLibPath = fromAppLibPath;
    }

    public static void updateAppLibPath(Context context) {
        appLibPath = context.getApplicationInfo().nativeLibraryDir;
    }
}
