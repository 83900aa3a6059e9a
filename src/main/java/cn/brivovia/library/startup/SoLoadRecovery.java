/*
 * Acts as the UtilSetting whose onLoadFailed retries a failed native library load. It loads from a
 * private per-app directory and first extracts the library from the APK into that directory when
 * the file is missing.
 */
package cn.brivovia.library.startup;

import java.io.File;

import cn.brivovia.library.base.UtilSetting;
import cn.brivovia.library.log.core.Logger;
import cn.brivovia.library.util.NativeLibExtractor;

public class SoLoadRecovery extends UtilSetting {
    private static final Logger log = Logger.getLogger(SoLoadRecovery.class.getName());

    @Override
    public final void onLoadFailed(Throwable e, String soName) {
        log.warn(e);
        // retry with a copy of the library extracted from the APK
        try {
            // Example: soName "foo" resolves to <dataDir>/lib1/lib/armeabi/ followed by libfoo.so;
            // only the armeabi build is tried.
            String soPath = String.format("%s/lib1/lib/%s/", appContext.getApplicationInfo().dataDir, "armeabi");
            File soFile = new File(String.format("%s/lib%s.so", soPath, soName));
            if (soFile.exists() && soFile.isFile()) {
                System.load(soFile.getAbsolutePath());
            } else {
                boolean result = NativeLibExtractor.extractNativeLibs(appContext, "armeabi", soPath);
                log.error("SoLoadFailedUtil.unzipApkForGetSo result=" + result);
                // The load is tried even when extraction reports false; a failed load reaches the
                // catch and is logged.
                System.load(soFile.getAbsolutePath());
            }
            log.error("Fix loadLibraryFailed success.");
        } catch (Throwable err) {
            log.error(err);
        }
    }

    @Override
    public final boolean init() {
        return false;
    }

    @Override
    public final void release() {
    }
}
