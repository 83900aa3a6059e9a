/*
 * Checks that PluginHelper finds a method by its name and its runtime arguments, both on an
 * instance and as a static call.
 */
package cn.alletia.nga.plugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PluginHelperTest {

    @Test
    public void invokesMethodsByTheirArguments() {
        List<Object> list = new ArrayList<Object>(Arrays.asList("z"));
        PluginHelper.invokeMethod(list, "clear");
        PluginHelper.invokeMethod(list, "add", "a");     // add(Object)
        // The boxed Integer 0 must match the int parameter; "b" goes in at the front, before "a",
        // so the list reads [b, a].
        PluginHelper.invokeMethod(list, "add", 0, "b");  // add(int, Object)
        assertEquals("[b, a]", list.toString());
        PluginHelper.invokeStatic(System.class, "setProperty", "plugin.helper", "set");
        assertEquals("set", System.getProperty("plugin.helper"));
    }
}
