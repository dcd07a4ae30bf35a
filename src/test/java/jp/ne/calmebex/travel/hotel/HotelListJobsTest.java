/*
 * Robolectric tests that drive the hotel list screen the way a user does, through the tab host
 * MainActivity and the AppHost helper. Each test launches the app and reaches the list either
 * through the region and area maps or through the keyword panel. It then checks the result text,
 * the price-rank legend, the map markers, the list overlay's rows and the plan preview. Answers
 * come from StandInServer on localhost:18765. Some tests take it down and bind their own
 * HttpServer to that port to answer with errors or 204. The finally blocks always start
 * StandInServer again, so the next test finds it running.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import jp.ne.calmebex.travel.hotel.act1.TopActivity;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.act4.SiteActivity;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Jobs 11-16: the hotel list, its paging, sort, refine, map and plan preview. */
@RunWith(RobolectricTestRunner.class)
public class HotelListJobsTest {

    @After
    public void settle() {
        // Runs after every test, whether it passed or failed, so the next test's launch starts
        // from whatever AppHost.settle leaves.
        AppHost.settle();
    }

    /** Japan map -> Kanto -> search the whole region (rg=r03: hotels 10001-10006). */
    private static HotelListActivity kanto(MainActivity main) {
        AreaActivity area = AppHost.tapRegion(main, 260, 240);
        // Tapping the area screen's button without first tapping a prefecture or area on its map
        // is what makes the search cover the whole region.
        AppHost.tap(area.findViewById(R.id.button));
        return listed(main);
    }

    /** Top screen -> keyword panel -> search the keyword in the "all" mode. */
    private static HotelListActivity keyword(MainActivity main, String keyword) {
        // At launch, the tab host's current activity is the top screen that owns the keyword
        // panel.
        Activity top = main.getCurrentActivity();
        // The panel must be open before its kw_edit and its search button can be used.
        AppHost.tap(top.findViewById(R.id.search_button));
        ((EditText) top.findViewById(R.id.kw_edit)).setText(keyword);
        AppHost.tap(top.findViewById(R.id.button));
        return listed(main);
    }

    private static HotelListActivity listed(MainActivity main) {
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        // The list screen can be up before its search is answered. A non-empty result text marks
        // that the first page has been applied, so callers can assert counts at once.
        AppHost.waitFor(() -> AppHost.resultText(list).length() > 0);
        return list;
    }

    /** Opens the list overlay (portrait) and returns its ListView. */
    private static ListView openList(Activity list) {
        AppHost.tap(list.findViewById(R.id.list_button));
        // Looked up only after the tap, from the activity itself rather than from the button's
        // parent.
        return list.findViewById(R.id.listView);
    }

    /**
     * child is an index among the ListView's current child views, not an adapter position, so
     * child 0 is the first visible row. The row must hold a TextView with that tag.
     */
    private static String rowText(ListView lv, int child, String tag) {
        return ((TextView) lv.getChildAt(child).findViewWithTag(tag)).getText().toString();
    }

    /** A tap on the list item holding the view, as the ListView hands it on. */
    private static void clickItem(ListView lv, View inItem) {
        // The ListView works out the adapter position itself. The child index is that position
        // less the first visible one, so with rows 3 onward visible, position 5 is child 2.
        int position = lv.getPositionForView(inItem);
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position,
                lv.getItemIdAtPosition(position));
        // Lets the work the item listener posts run before the caller asserts.
        AppHost.idle();
    }

    /**
     * Depth-first search from root that returns the first TextView whose whole text equals text,
     * or null when none does. A partial match does not count.
     */
    private static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static String texts(Activity a) {
        // Joins the texts of the whole window, decor view included, into one string for contains
        // checks.
        return AppHost.texts(a.getWindow().getDecorView()).toString();
    }

    @Test
    public void listShowsCountRowsAndMarkersByPriceRank() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        // The result reads shown of total: Kanto has 6 hotels, but one page holds 5.
        assertEquals("5軒／全6軒", AppHost.resultText(list));
        // Per-person minimum prices 7,800 6,200 16,000 9,000 7,000 (cp=2): ranks 2,1,4,2,1.
        assertEquals("2201", legend(list));
        MapView map = list.findViewById(R.id.mapView);
        // The hotel markers sit in the map's second overlay, one for each hotel shown, so there
        // are 5 and not 6.
        assertEquals(5, ((ItemizedOverlay<?>) map.getOverlays().get(1)).size());

        ListView lv = openList(list);
        // Without a chosen sort, the first row is the recommended order's first hotel.
        assertEquals("ホテル西新宿ガーデン", rowText(lv, 0, "name"));
        assertEquals("7,800円", rowText(lv, 0, "price_row"));
        // price_row is the lowest price per person and price_high the highest.
        assertEquals("～11,000円／人", rowText(lv, 0, "price_high"));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.rating).getVisibility());
        // The distance row stays hidden for any search not made from the device's position.
        assertEquals(View.GONE, lv.getChildAt(0).findViewWithTag("location").getVisibility());
        // The row's photo arrives asynchronously, so its drawable is awaited before its visibility
        // is checked.
        AppHost.waitFor(() -> ((ImageView) lv.getChildAt(0).findViewWithTag("image")).getDrawable() != null);
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewWithTag("image").getVisibility());
    }

    @Test
    public void locationSearchRowShowsTheDistance() {
        MainActivity main = AppHost.launch();
        ShadowLocationManager device = AppHost.location(main.getCurrentActivity());
        // The GPS provider is enabled before the gps button is tapped, so the app can ask it for a
        // fix.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.tap(main.getCurrentActivity().findViewById(R.id.gps));
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(35.6812); // Tokyo station; the default cover is 1 km
        at.setLongitude(139.7671);
        // Delivering the fix is what starts the search; the row's distance is measured from this
        // point.
        device.simulateLocation(at);
        HotelListActivity list = listed(main);
        assertEquals("1軒／全1軒", AppHost.resultText(list));
        ListView lv = openList(list);
        assertEquals("八重洲ブリッジホテル", rowText(lv, 0, "name"));
        assertEquals("現在地から340m", rowText(lv, 0, "location"));
    }

    @Test
    public void loadMoreRetriesAFailedPageAndStopsAtThePageLimit() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = keyword(main, "駅"); // every hotel: 13 hits, 5 a page
        assertEquals("5軒／全13軒", AppHost.resultText(list));
        ListView lv = openList(list);
        // With the server down, the next page request fails.
        AppHost.standInDown();
        try {
            AppHost.scrollToEnd(lv); // the loading footer comes into view
            AppHost.waitFor(() -> withText(lv, "読み込みに失敗しました。") != null);
        } finally {
            // Restarted in finally so that a failed wait does not leave later tests without a
            // server.
            StandInServer.start();
        }
        // A failed page changes nothing that is already loaded.
        assertEquals("5軒／全13軒", AppHost.resultText(list));
        // The failure message is itself a list item, and clicking it asks for the same page again.
        clickItem(lv, withText(lv, "読み込みに失敗しました。"));
        AppHost.waitFor(() -> AppHost.resultText(list).equals("10軒／全13軒"));
        AppHost.scrollToEnd(lv);
        // Two pages are the limit. Once 10 rows are loaded, the footer shows the limit notice
        // instead of asking for the remaining 3.
        assertNotNull(withText(lv, "11件以上は表示できません。\n絞り込みを行ってください。"));
        assertEquals("10軒／全13軒", AppHost.resultText(list));
    }

    @Test
    public void sortsByLowPriceRatingAndRecommended() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        ListView lv = openList(list);
        // Each entry holds the sort label, the name expected in the first row, and the name
        // expected in the second.
        String[][] orders = {
            {"安い順", "渋谷ステーションイン", "浅草 旅館すみだ"},
            {"評価順", "銀座みゆき通りホテル", "浅草 旅館すみだ"},
            {"おすすめ順", "ホテル西新宿ガーデン", "渋谷ステーションイン"},
        };
        for (String[] order : orders) {
            // The sort labels live outside the ListView, so they are searched from its root view.
            AppHost.tap(withText(lv.getRootView(), order[0]));
            // Rows are rebuilt after the sort's answer arrives, so the wait needs a second row and
            // the new first name before row 1 is read.
            AppHost.waitFor(() -> lv.getChildCount() > 1 && rowText(lv, 0, "name").equals(order[1]));
            // The sort label serves as the assertion message, so a failure names the order that
            // broke.
            assertEquals(order[0], order[2], rowText(lv, 1, "name"));
            // Sorting reorders the same 5 hotels and leaves the count alone.
            assertEquals("5軒／全6軒", AppHost.resultText(list));
        }
    }

    /** Opens the condition panel's meal row and picks the row at the position (0: none). */
    private static void chooseMeal(HotelListActivity list, int position) {
        // The panel button is tapped only while the meal row is not shown, so a second call does
        // not tap it again.
        if (withText(list.findViewById(R.id.condition), "食事") == null)
            AppHost.tap(list.findViewById(R.id.condition_button));
        // The label "食事" has no click listener of its own, so the click goes to the clickable
        // ancestor of its row.
        clickRow(withText(list.findViewById(R.id.condition), "食事"));
        ListView meals = list.findViewById(R.id.check_list);
        // The position is passed as the item id too; position 0 clears the meal condition.
        meals.performItemClick(meals.getChildAt(position), position, position);
        AppHost.idle();
    }

    private static String legend(Activity list) {
        String counts = "";
        // The four legend fields are read in rank order, 1 to 4.
        for (int id : new int[] {R.id.explanatory1, R.id.explanatory2, R.id.explanatory3, R.id.explanatory4})
            counts += ((TextView) list.findViewById(id)).getText();
        return counts;
    }

    @Test
    public void refinesTheConditionsAndSearchesAgain() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        chooseMeal(list, 3); // 夕食付き (mc=3): no hotel in Kanto
        AppHost.tap(list.findViewById(R.id.SearchButton));
        // Choosing a meal does not search by itself; the count changes only after SearchButton.
        AppHost.waitFor(() -> AppHost.resultText(list).equals("0軒／全0軒"));
        assertEquals("0000", legend(list));
        chooseMeal(list, 4); // 朝夕食付き (mc=4)
        // The condition panel shows the chosen meal's label.
        assertNotNull(withText(list.findViewById(R.id.condition), "朝夕食付き"));
        AppHost.tap(list.findViewById(R.id.SearchButton));
        AppHost.waitFor(() -> AppHost.resultText(list).equals("2軒／全2軒"));
        assertEquals("0002", legend(list)); // 38,000 and 18,000 a person
        ListView lv = openList(list);
        assertEquals("銀座みゆき通りホテル", rowText(lv, 0, "name"));
        assertEquals("浅草 旅館すみだ", rowText(lv, 1, "name"));
    }

    private static void clickRow(View v) {
        // Climbs from the view to the nearest ancestor that has a click listener; the view must
        // have one above it.
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        AppHost.tap(v);
    }

    /** Taps the marker of the hotel at (lat, lng) the way a finger does, through MapView's touch. */
    private static void tapMarker(MapView map, ItemizedOverlay<?> overlay, int index, double lat, double lng) {
        // At zoom z, 256-pixel tiles span 360 degrees over 256 × 2^z pixels. At zoom 15 that is
        // 8,388,608 pixels, about 0.0000429 degrees a pixel. The same scale is used for latitude,
        // a linear approximation for points near the centre.
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, map.getZoomLevel()));
        // Converts the centre from millionths of a degree to degrees, then offsets the longitude
        // difference from the middle of the view.
        float x = (float) (map.getWidth() / 2.0 + (lng - map.getMapCenter().getLongitudeE6() / 1E6) / degreesPerPixel);
        // Subtracts because screen y grows downward while latitude grows north.
        float y = (float) (map.getHeight() / 2.0 - (lat - map.getMapCenter().getLatitudeE6() / 1E6) / degreesPerPixel);
        // A marker's bounds lie relative to its anchor point. Adding centerY moves the touch onto
        // the middle of the image: with bounds from -40 to 0, the touch lands 20 pixels above the
        // hotel's point.
        Rect bounds = overlay.getItem(index).getMarker(0).getBounds();
        AppHost.touch(map, x, y + bounds.centerY());
    }

    @Test
    public void mapSwitchesToSatelliteAndAMarkerTapOpensThePlanPreview() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        MapView map = list.findViewById(R.id.mapView);
        TextView button = list.findViewById(R.id.map_button);
        // Each tap flips the map between satellite and map, and the button then names the mode it
        // would switch to.
        AppHost.tap(button);
        assertTrue(map.isSatellite());
        assertEquals("地図", button.getText().toString());
        AppHost.tap(button);
        assertEquals(false, map.isSatellite());
        assertEquals("航空写真", button.getText().toString());

        ItemizedOverlay<?> overlay = (ItemizedOverlay<?>) map.getOverlays().get(1);
        // The unselected marker drawable is kept so the test can check that a tap swaps it and a
        // second tap restores the same object.
        Object plain = overlay.getItem(0).getMarker(0);
        tapMarker(map, overlay, 0, 35.6905, 139.6935); // 10001 ホテル西新宿ガーデン
        // The preview appears as the fragment tagged "plan" once the plan request is answered.
        AppHost.waitFor(() -> list.getFragmentManager().findFragmentByTag("plan") != null);
        AppHost.idle();
        View preview = list.findViewById(R.id.plan_list_map);
        assertEquals("ホテル西新宿ガーデン", ((TextView) preview.findViewById(R.id.sub_name)).getText().toString());
        assertNotSame(plain, overlay.getItem(0).getMarker(0));
        tapMarker(map, overlay, 0, 35.6905, 139.6935);
        assertSame(plain, overlay.getItem(0).getMarker(0));
    }

    /** Puts a server that answers every request with an error in the stand-in's place. */
    private static HttpServer errorServer() throws IOException {
        // Takes StandInServer off port 18765 first, because the new server could not bind while it
        // is there.
        AppHost.standInDown();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            // Status 200 with an error body: the app receives a normal answer that reports an
            // error, not a failed connection.
            byte[] body = "{\"error\":\"invalid parameter: sd\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static void standInAgain(HttpServer server) {
        // The order AppHost.quiet, stop, restart matches the tests' own steps. A null server means
        // the test has already stopped it.
        AppHost.quiet();
        if (server != null)
            server.stop(0);
        StandInServer.start();
    }

    private static boolean noneShown(Activity list) {
        return list.findViewById(R.id.hotel_list_none).getVisibility() == View.VISIBLE;
    }

    @Test
    public void zeroHitsShowTheEmptyViewAndFailedSearchesTheirMessage() throws IOException {
        MainActivity main = AppHost.launch();
        HotelListActivity list = keyword(main, "kyoto");
        assertEquals("0軒／全0軒", AppHost.resultText(list));
        openList(list);
        // Zero hits show the empty view in place of rows.
        assertTrue(noneShown(list));
        // The first BACK closes the list overlay and the second leaves the list screen.
        AppHost.back(main);
        AppHost.back(main);
        AppHost.waitForScreen(main, TopActivity.class);

        HttpServer server = errorServer();
        try {
            list = kanto(main);
            // An error answer from the server shows the failure toast.
            assertEquals("読み込みに失敗しました。", AppHost.lastToast());
            openList(list);
            assertTrue(noneShown(list));
            AppHost.back(main);
            AppHost.back(main);
            Activity area = AppHost.waitForScreen(main, AreaActivity.class);
            AppHost.quiet();
            server.stop(0);
            // Nulled so the finally block does not stop the same server again.
            server = null;
            // With the toasts reset, a null lastToast below shows that the failed connection added
            // none.
            ShadowToast.reset();
            AppHost.tap(area.findViewById(R.id.button));
            list = listed(main); // a network failure shows no toast, only the empty view
            assertEquals("0軒／全0軒", AppHost.resultText(list));
            assertEquals(null, AppHost.lastToast());
            openList(list);
            assertTrue(noneShown(list));
        } finally {
            standInAgain(server);
        }
    }

    /** Taps the row of the list overlay and waits for the plan request's end. */
    private static void tapRow(HotelListActivity list, int row) {
        ListView lv = openList(list);
        clickItem(lv, lv.getChildAt(row));
        // A plan request that fails or finds nothing shows a toast instead of the preview, so
        // either ends the wait.
        AppHost.waitFor(() -> list.getFragmentManager().findFragmentByTag("plan") != null
                || AppHost.lastToast() != null);
        // Lets the preview's views be laid out before callers read them.
        AppHost.idle();
    }

    @Test
    public void planPreviewFromARowOpensABookingSiteOrTheHotelPage() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        tapRow(list, 2); // 10003 銀座みゆき通りホテル
        Fragment preview = list.getFragmentManager().findFragmentByTag("plan");
        assertEquals("銀座みゆき通りホテル", ((TextView) preview.getView().findViewById(R.id.sub_name)).getText().toString());
        ListView plans = preview.getView().findViewById(R.id.listView);
        // Its first 3 plans, per person and in all (cp=2).
        assertEquals(3, plans.getAdapter().getCount() - 1);
        // At cp=2 the total is twice the per-person price: 24,000 yen becomes 48,000 yen.
        assertEquals("[銀座フレンチ朝食付きプラン, 24,000円, 合計 , 48,000円]",
                AppHost.texts(plans.getChildAt(0)).toString());
        assertEquals("[スタンダードダブル 素泊まり, 16,000円, 合計 , 32,000円]",
                AppHost.texts(plans.getChildAt(2)).toString());
        assertNotNull(((ImageView) plans.getChildAt(0).findViewWithTag("image")).getDrawable()); // the site's logo

        // Scrolling to the last row brings the next button onto the screen so it can be tapped.
        plans.setSelection(plans.getCount() - 1);
        AppHost.idle();
        AppHost.tap(preview.getView().findViewById(R.id.next_button));
        // The next button opens the hotel's own page, which lists the same plan.
        PlanListActivity hotel = AppHost.waitForScreen(main, PlanListActivity.class);
        AppHost.waitFor(() -> texts(hotel).contains("銀座フレンチ朝食付きプラン"));
        AppHost.back(main);
        AppHost.waitForScreen(main, HotelListActivity.class);

        // The preview is closed after returning, so the row is tapped again to rebuild it.
        tapRow(list, 2);
        plans = list.getFragmentManager().findFragmentByTag("plan").getView().findViewById(R.id.listView);
        // A plan row opens SiteActivity, whose web view loads the booking page of hotel 10003.
        clickItem(plans, plans.getChildAt(0));
        SiteActivity site = AppHost.waitForScreen(main, SiteActivity.class);
        String url = shadowOf((WebView) site.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.jtb-yoyaku.example/hotel/10003/plan"));
    }

    @Test
    public void planPreviewShowsNoPlansAnErrorAnswerAndANetworkFailure() throws IOException {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        // The preview's plan request uses the panel's meal choice even though no new search was
        // made.
        chooseMeal(list, 3); // chosen without searching again: no plan of 10003 has mc=3
        // BACK closes the condition panel and keeps the list screen.
        AppHost.back(main);
        tapRow(list, 2);
        assertEquals("条件に合うプランがありません。", AppHost.lastToast());

        HttpServer server = errorServer();
        try {
            ShadowToast.reset();
            tapRow(list, 2);
            // An error answer shows the general error toast.
            assertEquals("エラーが発生しました。", AppHost.lastToast());
            AppHost.quiet();
            server.stop(0);
            server = null;
            ShadowToast.reset();
            tapRow(list, 2);
            // A refused connection shows the connection-needed toast rather than the error one.
            assertEquals("本アプリの利用には、インターネットへの接続が必要です。", AppHost.lastToast());
        } finally {
            standInAgain(server);
        }
    }

    @Test
    public void toastThrowableShowsTheOutOfMemoryToast() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The OutOfMemoryError is only the cause of the RuntimeException, yet the memory message
        // is shown.
        CommonAlert.toastThrowable(activity, new RuntimeException(new OutOfMemoryError()));
        assertEquals("メモリが不足しています。", AppHost.lastToast());
    }

    @Test
    public void aNextPageAnsweredWithNoContentShowsTheRetryRowAfterOneRequest() throws IOException {
        MainActivity main = AppHost.launch();
        HotelListActivity list = keyword(main, "駅");
        ListView lv = openList(list);
        AppHost.standInDown();
        AtomicInteger pageRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/", exchange -> {
            // Photo requests are not counted, so only page requests are.
            if (!exchange.getRequestURI().getPath().startsWith("/images/"))
                pageRequests.incrementAndGet();
            // Status 204 with length -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            AppHost.scrollToEnd(lv);
            // Ends on the retry row or on a second page request, so a repeated request fails the
            // test at once instead of being waited out.
            AppHost.waitFor(() -> withText(lv, "読み込みに失敗しました。") != null || pageRequests.get() > 1);
            assertEquals(1, pageRequests.get());
            assertNotNull(withText(lv, "読み込みに失敗しました。"));
            // An empty answer leaves the 5 loaded hotels and the count unchanged.
            assertEquals("5軒／全13軒", AppHost.resultText(list));
        } finally {
            standInAgain(server);
        }
    }

    @Test
    public void aHotelWithoutAnImageLetsTheNextHotelsImageLoad() {
        MainActivity main = AppHost.launch();
        AreaActivity area = AppHost.tapRegion(main, 266, 52); // 北海道: 10007 has no image, 10008 has
        AppHost.tap(area.findViewById(R.id.button));
        ListView lv = openList(listed(main));
        assertEquals("湯の川温泉 湯宿はまなす", rowText(lv, 1, "name"));
        // Row 1's photo loading shows that row 0, which has no image, did not stop the loading of
        // the rows after it.
        AppHost.waitFor(() -> ((ImageView) lv.getChildAt(1).findViewWithTag("image")).getDrawable() != null);
    }

    @Test
    public void turningTheDeviceOnTheHotelListRebuildsItWithItsHotels() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = kanto(main);
        // Switches the device to landscape.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration()); // as the system tells the tab host
        AppHost.idle();
        HotelListActivity turned = AppHost.waitForScreen(main, HotelListActivity.class);
        // The list screen is rebuilt as a new activity, yet it shows the same 5 of 6 hotels
        // without a new search having to be awaited.
        assertNotSame(list, turned);
        assertEquals("5軒／全6軒", AppHost.resultText(turned));
        // BACK leaves the turned list for the area screen; the list left behind closes itself.
        AppHost.back(main);
        // BACK from the rebuilt list goes straight to the area screen, not to the old list.
        assertTrue(main.getCurrentActivity() instanceof AreaActivity);
    }
}
