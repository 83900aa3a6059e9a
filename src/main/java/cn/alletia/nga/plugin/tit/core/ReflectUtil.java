/*
 * Calls a method by name on an object through reflection, logging only the method name on any
 * failure and returning nothing.
 */
package cn.alletia.nga.plugin.tit.core;

import cn.brivovia.library.log.core.Logger;

import java.lang.reflect.Method;

public class ReflectUtil {

    private static final Logger log = Logger.getLogger(ReflectUtil.class.getName());

    public static void invokeMethod(Class<?> clazz, Object obj, String methodName, Class<?>[] parTypes, Object[] objs) {
        try {
            // getDeclaredMethod searches only clazz, not its superclasses, and setAccessible also
            // lets private methods be called.
            Method method = clazz.getDeclaredMethod(methodName, parTypes);
            method.setAccessible(true);
            method.invoke(obj, objs);
        } catch (Exception e) {
            log.error("invoke error methodName:" + methodName);
        }
    }

}
