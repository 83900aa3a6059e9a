/*
 * Checks that FullscreenChromeClient hangs a page's custom view on the activity's decor view when
 * the page asks for it. It also checks that hiding the view detaches it and runs the callback
 * passed with it.
 */
package cn.alletia.nga.plugin.tit.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenChromeClientTest {

    @Test
    public void aPageVideoGoesFullscreenOverTheActivityAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FullscreenChromeClient client = new FullscreenChromeClient(new BridgeHost(activity));
        View video = new View(activity);
        // A one-element array lets the lambda record that the custom-view callback ran.
        boolean[] hidden = new boolean[1];
        client.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(activity.getWindow().getDecorView(), video.getParent());
        client.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
