/*
 * Launches the app through AppHost and checks its first screen: a single tab, TopActivity as the
 * current screen, and a map image that has a drawable and is shown.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import jp.ne.calmebex.travel.hotel.act1.TopActivity;
import jp.ne.calmebex.travel.hotel.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void settle() {
        // Waits for requests still running and drops their answers, so none lands in the next
        // test.
        AppHost.settle();
    }

    @Test
    public void startsOnTheTopTabWithTheJapanMap() {
        MainActivity main = AppHost.launch();
        assertEquals(1, main.getTabHost().getTabWidget().getTabCount());
        assertTrue(main.getCurrentActivity() instanceof TopActivity);
        ImageView map = main.getCurrentActivity().findViewById(R.id.japan).findViewById(R.id.image);
        assertNotNull(map.getDrawable());
        assertTrue(map.isShown());
    }
}
