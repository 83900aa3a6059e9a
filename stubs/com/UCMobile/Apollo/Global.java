// Stand-in for UC's Apollo player class Global, which can't be had: holds the path of the player's .so files.
package com.UCMobile.Apollo;

public final class Global {

    public static String gApolloSoPath;
}
