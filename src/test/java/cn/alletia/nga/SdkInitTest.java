/*
 * Tests SDK start-up against the local AdServer: one successful init, then init failures caused by
 * an empty app id, a server error status and a stopped server. Each test resets the SdkManager
 * singleton and the server's init status. Each test also listens for message ids 6 and 7 to see
 * which outcome was broadcast.
 */
package cn.alletia.nga;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import adserver.AdServer;
import cn.alletia.nga.manager.SdkManager;
import cn.alletia.nga.message.MessageManager;
import cn.alletia.nga.prefs.ShareDataHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    /**
     * This field is static so one server serves every test; the last test restarts the server and
     * stores the new instance here.
     */
    private static AdServer server;
    private final List<Integer> messages = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = SdkHost.startServer("app1");
    }

    @Before
    public void uninitialized() {
        // Runs before each test, so every test starts with an uninitialized SDK and an init answer
        // of 200, whatever the previous test changed.
        SdkManager.getInstance().reset();
        server.initState = 200;
    }

    /**
     * Registers for message ids 6 and 7 only; the tests expect 6 after a successful init and 7
     * after a rejected one.
     */
    private void listen() {
        ShareDataHelper ids = new ShareDataHelper();
        ids.addId(6);
        ids.addId(7);
        MessageManager.getInstance().register(msg -> messages.add(msg.what), ids);
    }

    @Test
    public void initRunsTheChainAgainstTheServer() throws Exception {
        listen();
        assertNull(SdkHost.init("app1"));
        assertTrue(SdkManager.getInstance().isInitialized());
        assertTrue(SdkHost.await(() -> messages.contains(6)));
        assertTrue(SdkManager.getInstance().getSettings().get("t_url").endsWith("/tpl/ad.html"));
        // the user stats go out at once: "active" for a new user, then "setup"
        assertTrue(SdkHost.await(() -> server.logs().toString().contains("action=active")
                && server.logs().toString().contains("action=setup")));
    }

    @Test
    public void initFailuresLeaveTheSdkUninitialized() throws Exception {
        listen();
        // An empty app id fails even though the server still answers 200.
        assertNotNull(SdkHost.init(""));

        server.initState = 500;
        assertNotNull(SdkHost.init("app1"));
        assertFalse(SdkManager.getInstance().isInitialized());
        assertTrue(SdkHost.await(() -> messages.contains(7)));

        // With the status back at 200 the next init succeeds, so a failed init doesn't block a
        // retry.
        server.initState = 200;
        assertNull(SdkHost.init("app1"));
        assertTrue(SdkManager.getInstance().isInitialized());

        // the server down
        SdkManager.getInstance().reset();
        server.stop();
        assertNotNull(SdkHost.init("app1"));
        assertFalse(SdkManager.getInstance().isInitialized());
        // The restart reuses the old port because ApiConfig.baseUrl still points there, so later
        // tests reach the new instance.
        server = AdServer.start(server.getPort(), "app1");
    }
}
