package cn.alletia.nga.plugin;

import android.text.TextUtils;

import cn.brivovia.library.log.core.Logger;

import java.lang.reflect.Method;

import lombok.SneakyThrows;

public class FactoryLoader {

    private final static Logger LOG = Logger.getLogger(FactoryLoader.class.getName());

    private ClassLoader classLoader = getClass().getClassLoader();

    public final PluginFactory getFactory(String afpFactoryClass) throws PluginException {
        return getFactoryInstance(PluginFactory.class, afpFactoryClass);
    }

    @SneakyThrows
    private <T> T getFactoryInstance(Class<T> factoryInterface, String afpFactoryClass) {
        T factoryInstance;
        LOG.debug("GetFactoryInstanceForInterface:" + factoryInterface);
        ClassLoader cl = classLoader;
        if (cl == null) {
            throw new PluginException(
                    "Fail to init ADPlugin,PluginClassLoader == null;while loading factory impl for:"
                            + factoryInterface);
        } else {
            try {
                if (TextUtils.isEmpty(afpFactoryClass)) {
                    throw new Exception(
                            "factory implementation name is not specified for interface:"
                                    + factoryInterface.getName());
                }
                Class<?> factoryImplClass = cl.loadClass(afpFactoryClass);
                Method instanceMethod = factoryImplClass.getDeclaredMethod("getInstance");
                factoryInstance = factoryInterface.cast(instanceMethod.invoke(factoryImplClass));
            } catch (Throwable t2) {
                throw new PluginException(
                        "Fail to get factory implement instance for interface:"
                                + factoryInterface.getName(), t2);
            }
        }
        return factoryInstance;
    }

    // afp接口实现类
    public static String afpFactoryClass = "cn.alletia.nga.plugin.afp.AFPFactoryImpl";
    // tit接口实现类
    public static String titFactoryClass = "cn.alletia.nga.plugin.tit.TITFactoryImpl";
}
