/*
 * Lazily created singleton that points the Apollo library's Global.gApolloSoPath at the app's data
 * directory and reports whether libffmpeg.so is already there. checkLibraryInstalled sets that
 * path as a side effect, so it has to run before the path is used.
 */
package cn.alletia.nga.plugin.tit.video;

import android.content.Context;
import android.os.Environment;

import cn.brivovia.library.log.core.Logger;

import com.UCMobile.Apollo.Global;

import java.io.File;

public class ApolloLoader {
    private static Logger log = Logger.getLogger(ApolloLoader.class.getName());
    private String mLibFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/apollo.lib.7z";
    private String mLibPath = null;
    private static ApolloLoader instance = null;

    public static ApolloLoader getInstance() {
        if (instance == null) {
            instance = new ApolloLoader();
        }
        return instance;
    }


    public final synchronized boolean checkLibraryInstalled(Context context) {
        // Example: a dataDir of /data/data/pkg gives /data/data/pkg/ngalib, and the check looks
        // for /data/data/pkg/ngalib/armeabi/libffmpeg.so.
        mLibPath = context.getApplicationInfo().dataDir;
        mLibPath += "/ngalib";
        Global.gApolloSoPath = mLibPath + "/armeabi";
        return new File(mLibPath + "/armeabi/libffmpeg.so").exists();
    }

}
