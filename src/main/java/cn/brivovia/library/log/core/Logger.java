/*
 * Picks a log threshold per module from a shared key-value config and writes messages to Android's
 * Log, tagged with the calling class, method and line. loadConfig and loadConfigFile fill the map,
 * and getLogger and getConfig read it, all under a lock on the map. getLogger maps the configured
 * level name to one of seven shared instances, each with a fixed threshold. The choice is made
 * when getLogger is called, so a Logger fetched before the config loads keeps the default
 * threshold.
 */
package cn.brivovia.library.log.core;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class Logger {
    /**
     * Maps module or item names to level names or other settings, and is shared by every instance.
     */
    private static final Map<String, String> config = new HashMap<>();
    private int level = 0;

    /**
     * Each holder creates its Logger on first use. 255 exceeds every log method's value (2 to 16),
     * so the default logger prints nothing.
     */
    static final class DefaultLevel {
        static final Logger instance = new Logger(255);
    }

    static final class WarnLevel {
        static final Logger instance = new Logger(8);
    }

    static final class FatalLevel {
        static final Logger instance = new Logger(32);
    }

    static final class ErrorLevel {
        static final Logger instance = new Logger(16);
    }

    static final class DebugLevel {
        static final Logger instance = new Logger(2);
    }

    static final class InfoLevel {
        static final Logger instance = new Logger(4);
    }

    static final class TraceLevel {
        static final Logger instance = new Logger(1);
    }

    protected Logger(int level) {
        this.level = level;
    }

    /**
     * Level names match case-insensitively; a missing or unknown name falls back to the default.
     * Example: config "cn.app"="warn" with module "cn.app.Net" gives WarnLevel, which passes warn
     * (8) and error (16) but drops info (4).
     */
    public static Logger getLogger(String module) {
        String mode = resolveConfig(module);
        Logger logger = DefaultLevel.instance;
        if (!TextUtils.isEmpty(mode)) {
            mode = mode.toUpperCase();
            if (mode.equals("TRACE")) {
                logger = TraceLevel.instance;
            } else if (mode.equals("DEBUG")) {
                logger = DebugLevel.instance;
            } else if (mode.equals("INFO")) {
                logger = InfoLevel.instance;
            } else if (mode.equals("WARN")) {
                logger = WarnLevel.instance;
            } else if (mode.equals("ERROR")) {
                logger = ErrorLevel.instance;
            } else if (mode.equals("FATAL")) {
                logger = FatalLevel.instance;
            }
        }
        return logger;
    }

    // exact key first, then the first key that prefixes the item
    public static String getConfig(String item) {
        synchronized (config) {
            String level = config.get(item);
            if (!TextUtils.isEmpty(level)) {
                return level;
            }
            // When several keys are prefixes, which one is taken follows HashMap iteration order;
            // with no match, null is returned.
            for (Map.Entry<String, String> entry : config.entrySet()) {
                if (item.startsWith(entry.getKey())) {
                    level = entry.getValue();
                    break;
                }
            }
            return level;
        }
    }

    // exact key first, then the longest key that prefixes the module
    private static String resolveConfig(String module) {
        // Holds the longest matching key so far. Example: keys "cn"=INFO and "cn.app"=WARN with
        // module "cn.app.Net" end with WARN.
        String moduleKey = "";
        synchronized (config) {
            String level = config.get(module);
            if (TextUtils.isEmpty(level)) {
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    String key = entry.getKey();
                    if (module.startsWith(key) && key.length() > moduleKey.length()) {
                        level = entry.getValue();
                        moduleKey = key;
                    }
                }
            }
            return level;
        }
    }

    public static boolean loadConfig(Map<String, String> configMap) {
        // Returns false only for an empty map. A null key or value throws NullPointerException
        // from trim().
        if (configMap.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            String key = entry.getKey().trim();
            String value = entry.getValue().trim();
            // Keys or values that are blank after trimming are dropped, and a repeated key
            // overwrites the earlier value.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                synchronized (config) {
                    config.put(key, value);
                }
            }
        }
        return true;
    }

    // reads "key=value" lines; lines starting with '#' are comments
    public static boolean loadConfigFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#")) {
                    continue;
                }
                // The split is at the first '=', so "a=b=c" stores key "a" with value "b=c"; lines
                // without '=' are skipped.
                int index = line.indexOf('=');
                if (index != -1) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        synchronized (config) {
                            config.put(key, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Entries stored before the failure stay in the config; only the return value reports
            // the failure.
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private boolean isLoggable(int lev) {
        // Example: an INFO logger (4) passes info, warn and error but not debug (2).
        return lev >= this.level;
    }

    // formats the message and resolves the tag, but prints nothing
    public final void debug(String format, Object... args) {
        if (isLoggable(2)) {
            format(format, args);
            callerTag();
        }
    }

    public final void info(String format, Object... args) {
        if (isLoggable(4)) {
            Log.i(callerTag(), format(format, args));
        }
    }

    public final void warn(String format, Object... args) {
        if (isLoggable(8)) {
            Log.w(callerTag(), format(format, args));
        }
    }

    public final void warn(Throwable tr) {
        if (isLoggable(8)) {
            Log.w(callerTag(), "Throwable:", tr);
        }
    }

    public final void error(String format, Object... args) {
        if (isLoggable(16)) {
            Log.e(callerTag(), format(format, args));
        }
    }

    public final void error(Throwable tr) {
        if (isLoggable(16)) {
            Log.e(callerTag(), "Throwable:", tr);
        }
    }

    private static String format(String format, Object... args) {
        // A null format becomes an empty message. Without args the text is not formatted, so a
        // literal '%' is kept. A bad pattern leaves the raw text.
        if (format == null) {
            format = "";
        } else if (args != null && args.length > 0) {
            try {
                format = String.format(format, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return format;
    }

    public final boolean isDebugEnabled() {
        // True only for the TRACE (1) and DEBUG (2) instances.
        return this.level <= 2;
    }

    // "SimpleClassName.method#line" of the code that called the public log method
    private static String callerTag() {
        // The fixed index reaches past the stack query and callerTag to the public log method's
        // caller, so callerTag must be called directly from a public log method. Any extra helper
        // layer would tag the wrong frame.
        StackTraceElement st = Thread.currentThread().getStackTrace()[4];
        String clsName = st.getClassName();
        return clsName.substring(clsName.lastIndexOf('.') + 1) + "." + st.getMethodName() + "#" + st.getLineNumber();
    }
}
