/*
 * Turns a class name into a PluginFactory. The class is loaded through the loader that loaded
 * FactoryLoader, its static no-argument getInstance method is invoked reflectively, and the result
 * is cast to the interface. Every failure on that path, from an empty name to a failing
 * getInstance or a wrong result type, surfaces as a PluginException whose cause is the original
 * throwable.
 */
package cn.alletia.nga.plugin;

import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

public class FactoryLoader {

    private final static Logger LOG = Logger.getLogger(FactoryLoader.class.getName());

    /**
     * Taken from FactoryLoader's own class; if it is null, getFactoryInstance throws before
     * looking at the name.
     */
    private ClassLoader classLoader = getClass().getClassLoader();

    public final PluginFactory getFactory(String factoryClass) throws PluginException {
        return getFactoryInstance(PluginFactory.class, factoryClass);
    }

    @SneakyThrows
    private <T> T getFactoryInstance(Class<T> factoryInterface, String factoryClass) {
        T factoryInstance;
        LOG.debug("GetFactoryInstanceForInterface:" + factoryInterface);
        ClassLoader cl = classLoader;
        if (cl == null) {
            throw new PluginException(
                    "Fail to init ADPlugin,PluginClassLoader == null;while loading factory impl for:"
                            + factoryInterface);
        } else {
            try {
                // Thrown inside the try so the catch below wraps it; TextUtils.isEmpty treats null
                // and "" alike.
                if (TextUtils.isEmpty(factoryClass)) {
                    throw new Exception(
                            "factory implementation name is not specified for interface:"
                                    + factoryInterface.getName());
                }
                Class<?> factoryImplClass = cl.loadClass(factoryClass);
                Method instanceMethod = factoryImplClass.getDeclaredMethod("getInstance");
                // getInstance must be static, since the Class object passed as receiver is not an
                // instance; the cast throws ClassCastException for a non-PluginFactory result,
                // which the catch also wraps.
                factoryInstance = factoryInterface.cast(instanceMethod.invoke(factoryImplClass));
            } catch (Throwable t) {
                throw new PluginException(
                        "Fail to get factory implement instance for interface:"
                                + factoryInterface.getName(), t);
            }
        }
        return factoryInstance;
    }

    // afp接口实现类
    public static String afpFactoryClass = "cn.alletia.nga.plugin.afp.AFPFactoryImpl";
    // tit接口实现类
    public static String titFactoryClass = "cn.alletia.nga.plugin.tit.TITFactoryImpl";
}
