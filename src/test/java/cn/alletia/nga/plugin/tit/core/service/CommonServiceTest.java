/*
 * Tests CommonService through the gap protocol. The prompt's default value holds "gap:" followed
 * by a JSON array of service, action, callback id and an async flag, and the message holds the
 * JSON args. Synchronous calls return a JSON object with success, data and msg. Asynchronous calls
 * return "" at once, and their result is fetched by later "gap_poll:" prompts; "gap_init:" makes
 * the view visible. setUp builds a fresh view for each test.
 */
package cn.alletia.nga.plugin.tit.core.service;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;

import cn.alletia.nga.plugin.tit.core.BridgeHost;
import cn.alletia.nga.plugin.tit.core.BridgeWebView;
import cn.alletia.nga.plugin.tit.core.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonServiceTest {

    private Application app;
    private BridgeWebView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        view = new BridgeHost(app).build();
    }

    private JSONObject gap(String service, String action, String args) throws Exception {
        // The callback id is always cb1 and the async flag false, so the reply arrives
        // synchronously as the prompt result.
        return new JSONObject(Page.prompt(view, args, "gap:[\"" + service + "\",\"" + action + "\",\"cb1\",false]"));
    }

    private JSONObject call(String action, String args) throws Exception {
        return gap("CommonService", action, args);
    }

    @Test
    public void pageParamsAreSetReadAndCleared() throws Exception {
        assertTrue(call("setPageParams", "{\"key\":\"k\",\"value\":\"v\"}").getBoolean("success"));
        assertEquals("v", call("getPageParams", "{\"key\":\"k\"}").getString("data"));
        call("clearPageParams", "");
        // Once cleared, a key reads back as an empty string, not as an error.
        assertEquals("", call("getPageParams", "{\"key\":\"k\"}").getString("data"));
        // Without a key, setPageParams fails with msg "key值不能为空" (the key must not be empty).
        JSONObject missing = call("setPageParams", "{\"value\":\"v\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals("key值不能为空", missing.getString("msg"));
    }

    @Test
    public void sdkAndNetworkInfo() throws Exception {
        assertEquals(Build.MODEL, call("getSdkInfo", "{}").getJSONObject("data").getString("model"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // apnType is "wifi" on Wi-Fi; on mobile it is the network's extra info in lower case
        // (CMNET gives cmnet); with no active network it is "".
        assertEquals("wifi", call("getNetworkInfo", "{}").getJSONObject("data").getString("apnType"));
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("CMNET");
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals("cmnet", call("getNetworkInfo", "{}").getJSONObject("data").getString("apnType"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", call("getNetworkInfo", "{}").getJSONObject("data").getString("apnType"));
    }

    @Test
    public void clipboardInstallStateStatAndUserAgent() throws Exception {
        assertTrue(call("setClipText", "{\"content\":\"hi\"}").getBoolean("success"));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // setClipText without content fails.
        assertFalse(call("setClipText", "{}").getBoolean("success"));

        String own = "{\"packageName\":\"" + app.getPackageName() + "\"}";
        // The test app's own package is installed; a made-up package is not.
        assertTrue(call("getAppInstallState", own).getJSONObject("data").getBoolean("isInstalled"));
        assertFalse(call("getAppInstallState", "{\"packageName\":\"no.such.app\"}").getJSONObject("data")
                .getBoolean("isInstalled"));

        // stat succeeds when either action or step is given and fails when neither is.
        assertTrue(call("stat", "{\"business\":\"ad\",\"action\":\"click\"}").getBoolean("success"));
        assertTrue(call("stat", "{\"business\":\"ad\",\"step\":\"show\"}").getBoolean("success"));
        assertFalse(call("stat", "{\"business\":\"ad\"}").getBoolean("success"));

        // setWebView's ua value becomes the view's user-agent string.
        assertTrue(call("setWebView", "{\"ua\":\"UA/1\"}").getBoolean("success"));
        assertEquals("UA/1", view.getSettings().getUserAgentString());
    }

    @Test
    public void refusedAndUnknownCallsFail() throws Exception {
        // sign is refused, and msg names the action.
        JSONObject sign = call("sign", "{}");
        assertFalse(sign.getBoolean("success"));
        assertTrue(sign.getString("msg").contains("sign"));
        // An unknown service or action fails with the same "Service=…,Action=… not found" message
        // format.
        assertEquals("Service=Nope,Action=getSdkInfo not found", gap("Nope", "getSdkInfo", "{}").getString("msg"));
        assertEquals("Service=CommonService,Action=nope not found", call("nope", "{}").getString("msg"));
    }

    @Test
    public void asyncResultIsPolled() throws Exception {
        // The async flag true makes the call return "" at once and queue the result.
        assertEquals("", Page.prompt(view, "{}", "gap:[\"CommonService\",\"getSdkInfo\",\"cb9\",true]"));
        String script = null;
        // Each poll returns null until the result is queued; 100 polls 20 ms apart allow about 2
        // s.
        for (int i = 0; i < 100 && script == null; i++) {
            Thread.sleep(20);
            script = Page.prompt(view, "", "gap_poll:");
        }
        // The queued script calls onCallback with the callback id as a quoted string, and its
        // payload holds the SDK info, including the model.
        assertTrue(script, script.startsWith("if(window.JSBridge && JSBridge.onCallback) JSBridge.onCallback(\"cb9\","));
        assertTrue(script.contains(Build.MODEL));
    }

    @Test
    public void gapInitShowsTheView() {
        view.setVisibility(View.GONE);
        // gap_init answers "OK" and makes a hidden view visible again.
        assertEquals("OK", Page.prompt(view, "{}", "gap_init:"));
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
