/*
 * Checks that AutoHideProgressBar turns GONE once progress reaches 100 and turns VISIBLE again
 * when progress drops. Each check waits with SdkHost.await, because the visibility change need not
 * happen inside setProgress.
 */
package cn.alletia.nga.plugin.tit.core;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import cn.alletia.nga.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoHideProgressBarTest {

    @Test
    public void aFinishedLoadHidesTheBarAndTheNextShowsIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoHideProgressBar bar = new AutoHideProgressBar(activity);
        activity.setContentView(bar);
        bar.setProgress(100);
        assertTrue(SdkHost.await(() -> bar.getVisibility() == View.GONE));
        bar.setProgress(10);
        assertTrue(SdkHost.await(() -> bar.getVisibility() == View.VISIBLE));
    }
}
