/*
 * Checks, under Robolectric, that tapping each region of the top screen's Japan map opens an area
 * screen titled with that region's name followed by エリア. Every row of REGIONS is tapped in turn,
 * and the test returns to TopActivity before each next tap; settle runs after the test.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertTrue;


import jp.ne.calmebex.travel.hotel.act1.TopActivity;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on each region's shape of the Japan map opens that region. */
@RunWith(RobolectricTestRunner.class)
public class JapanMapTest {

    @After
    public void settle() {
        AppHost.settle();
    }

    // Region name and the centre of its shape on top_map_tate, in image pixels.
    private static final Object[][] REGIONS = {
        {"北海道", 266, 52}, {"東北", 260, 152}, {"関東", 260, 240}, {"甲信越", 180, 192},
        {"北陸", 112, 184}, {"東海", 180, 266}, {"近畿", 112, 258}, {"中国", 42, 248},
        {"四国", 98, 328}, {"九州", 28, 340}, {"沖縄", 40, 414},
    };

    @Test
    public void tapOnEachRegionOpensThatRegion() {
        MainActivity main = AppHost.launch();
        for (Object[] region : REGIONS) {
            // The pixel pair is cast from Object because each REGIONS row mixes a name with two
            // Integers, so a row with its columns out of order fails here with ClassCastException.
            AreaActivity area = AppHost.tapRegion(main, (Integer) region[1], (Integer) region[2]);
            String texts = AppHost.texts(area.getWindow().getDecorView()).toString();
            // The failure message carries every text found on the opened screen, so a tap that
            // lands on the wrong shape shows which region opened instead.
            assertTrue(region[0] + " not in " + texts, texts.contains(region[0] + "エリア"));
            AppHost.back(main);
            // Waiting for TopActivity sends the next tap to the map, not to the area screen that
            // is still closing.
            AppHost.waitForScreen(main, TopActivity.class);
        }
    }
}
