/*
 * Writes single values into the "nmall_share_data" preferences file and keeps a per-instance list
 * of unique ids.
 */
package cn.alletia.nga.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ShareDataHelper {
    
    private List<Integer> ids = new ArrayList<>();

    /**
     * Looks up Editor.apply by reflection once, when the class loads; it uses apply when found,
     * otherwise commit.
     */
    static final class EditorApplier {
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return android.content.SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }

            return null;
        }

        public static void applyEditor(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
            // Reached when apply is missing or its reflective call threw, so the edit is still
            // saved synchronously.
            editor.commit();
        }
    }

    /**
     * Picks the typed put by the runtime type of value; other types are stored as their toString
     * text. value must not be null, since the fallback calls toString on it.
     */
    public static void saveValue(Context app, String key, Object value) {
        SharedPreferences preferences = app.getSharedPreferences("nmall_share_data",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        EditorApplier.applyEditor(editor);
    }
    
    /**
     * Duplicates are ignored, so each id appears at most once; the contains check is a linear
     * scan.
     */
    public void addId(int id) {
        if (!containsId(id)) {
            ids.add(id);
        }
    }

    public boolean containsId(int id) {
        return ids.contains(id);
    }

}
