/*
 * Copies one ABI's native libraries out of the installed APK into a directory. It scans the APK's
 * zip entries once and streams each match to a file named by the part of its path after
 * lib/<abi>/. It returns true only when at least one library was copied and nothing threw.
 */
package cn.brivovia.library.util;

import android.content.Context;

import cn.brivovia.library.log.core.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 从APK中解压 lib/&lt;abi&gt;/*.so
 */
public final class NativeLibExtractor {

    private static final Logger log = Logger.getLogger(NativeLibExtractor.class.getName());

    public static boolean extractNativeLibs(Context context, String abi, String dir) {
        // For abi "arm64-v8a", the entry "lib/arm64-v8a/libfoo.so" matches and becomes
        // dir/libfoo.so.
        String prefix = "lib/" + abi + "/";
        boolean found = false;
        ZipFile apk = null;
        try {
            apk = new ZipFile(context.getApplicationInfo().sourceDir);
            new File(dir).mkdirs();
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith(prefix) || !name.endsWith(".so")) {
                    continue;
                }
                try (InputStream in = apk.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(dir, name.substring(prefix.length())))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                found = true;
            }
        } catch (Exception e) {
            log.error(e);
            return false;
        } finally {
            try {
                if (apk != null) {
                    apk.close();
                }
            } catch (Exception ignore) {
            }
        }
        return found;
    }
}
