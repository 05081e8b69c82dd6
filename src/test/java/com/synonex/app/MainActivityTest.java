/*
 * Checks that launching MainActivity with a deep link makes AppMetrica log one "App opened" report
 * naming the link, while a plain launch logs none. Reports are read from ShadowLog under the
 * AppMetrica tag, which works because the application activates AppMetrica with logs on.
 */
package com.synonex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only app-open reports count; AppMetrica logs other lines under the same tag.
     */
    private static List<String> appOpenReports() {
        return ShadowLog.getLogsForTag("AppMetrica").stream()
                .map(item -> item.msg).filter(msg -> msg.contains("App opened"))
                .collect(Collectors.toList());
    }

    @Test
    public void aLinkIsReportedAsAnAppOpenAndNoLinkIsNot() throws InterruptedException {
        // AppMetrica reports in order on its own thread: a report of the launch without a link
        // would come before the one with a link.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("synonex://open/station/7"))).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Polls up to 500 times 20 ms, about ten seconds, and stops at the first report.
        for (int wait = 0; wait < 500 && appOpenReports().isEmpty(); wait++) {
            Thread.sleep(20);
        }
        List<String> reports = appOpenReports();
        // One report ending with the link shows the linkless launch produced none.
        assertEquals(1, reports.size());
        assertEquals(true, reports.get(0).endsWith("via deeplink: synonex://open/station/7"));
    }
}
