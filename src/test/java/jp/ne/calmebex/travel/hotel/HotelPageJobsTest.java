/*
 * Robolectric tests for the hotel page, PlanListActivity. Each reaches it along the user's path:
 * Japan map, region, prefecture, area, search, hotel list, the row's plan preview, then its next
 * button. The page's plans, favorites, history, details, map tab, reviews and review photos are
 * then checked. StandInServer on localhost:18765 answers by default. The gate helper puts a second
 * HttpServer on 18766 and points Setting's review endpoint at it, so a test can hold, count or
 * fail review and photo requests. It fetches the real answers from 18765 through standIn, which
 * rewrites photo URLs so the photos also pass through the gate. Some tests write favorite.dat or
 * history.dat into the app's private files before launch.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.act3.ReviewImageActivity;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.model.Favorite;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Jobs 17-23: the hotel page (PlanListActivity), reached from the hotel list or the panels. */
@RunWith(RobolectricTestRunner.class)
public class HotelPageJobsTest {

    // Area taps on the Tokyo map (map_0313): 1301 Shinjuku (10001, 10002), 1302 Ginza (10003, 10004).
    private static final int[] SHINJUKU = {150, 104};
    /**
     * SHINJUKU and GINZA are only the area tap. openFromList supplies the Kanto and Tokyo taps
     * before it.
     */
    private static final int[] GINZA = {250, 144};
    // Kinki on the Japan map, Kyoto on its map (map_07), the city area 2601 (10009, 10010).
    private static final int[][] KYOTO = {{112, 258}, {168, 62}, {160, 160}};

    private static final String DINNER = "ディナー付き記念日プラン";
    private static final String FRENCH = "銀座フレンチ朝食付きプラン";
    private static final String DOUBLE = "スタンダードダブル 素泊まり";

    @After
    public void settle() {
        AppHost.settle();
    }

    @Test
    public void plansSortAndKeyword() {
        MainActivity main = AppHost.launch();
        // GINZA row 0 is hotel 10003.
        PlanListActivity page = openFromList(main, GINZA, 0);
        assertEquals("3件／全3件", AppHost.resultText(page));
        // Plans start in recommended order.
        assertEquals(Arrays.asList(FRENCH, DINNER, DOUBLE), tags(list(page), "name"));
        assertEquals(Arrays.asList("1泊 24,000円／人", "1泊 38,000円／人", "1泊 16,000円／人"),
                tags(list(page), "price"));
        assertEquals(Arrays.asList("ツイン", "ダブル", "ダブル"), tags(list(page), "room"));

        AppHost.tap(page.findViewById(R.id.order_low_radio));
        // Each until names the order it checks, so a timeout reports which sort failed.
        until("low", () -> tags(list(page), "name"), Arrays.asList(DOUBLE, FRENCH, DINNER));
        AppHost.tap(page.findViewById(R.id.order_high_radio));
        until("high", () -> tags(list(page), "name"), Arrays.asList(DINNER, FRENCH, DOUBLE));
        AppHost.tap(page.findViewById(R.id.order_osusume_radio));
        until("recommended", () -> tags(list(page), "name"), Arrays.asList(FRENCH, DINNER, DOUBLE));

        // The condition panel's keyword narrows the plans; an empty keyword clears it again.
        searchKeyword(page, "ディナー");
        until("keyword", () -> tags(list(page), "name"), Arrays.asList(DINNER));
        // The result counts only the plans that match the keyword.
        assertEquals("1件／全1件", AppHost.resultText(page));
        searchKeyword(page, "");
        until("no keyword", () -> tags(list(page), "name"), Arrays.asList(FRENCH, DINNER, DOUBLE));
        assertEquals("3件／全3件", AppHost.resultText(page));
    }

    @Test
    public void plansLoadMoreAndAFailedPageRetries() {
        MainActivity main = AppHost.launch();
        // 10010 has 27 plans for two persons; the page asks for 25 at a time.
        PlanListActivity page = openFromList(main, KYOTO, 1);
        assertEquals("25件／全27件", AppHost.resultText(page));
        ListView list = list(page);
        // The order is changed before the failure so the retried page can be checked against it.
        AppHost.tap(page.findViewById(R.id.order_high_radio));
        AppHost.waitFor(() -> tags(list, "name").indexOf("京都観光応援プラン No.25") == 0);
        AppHost.standInDown();
        try {
            // Selecting the last row brings the loading footer into view, and the footer asks for
            // the next page.
            list.setSelection(list.getCount() - 1);
            AppHost.waitFor(() -> AppHost.texts(list).contains("読み込みに失敗しました。"));
        } finally {
            StandInServer.start();
        }
        assertEquals("25件／全27件", AppHost.resultText(page));
        // The footer, now showing the failure, is the last row. Tapping it asks for page 2 again.
        tapRow(list, list.getCount() - 1);
        AppHost.waitFor(() -> AppHost.resultText(page).equals("27件／全27件"));
        // The retried page keeps the chosen price order.
        assertTrue(((RadioButton) page.findViewById(R.id.order_high_radio)).isChecked());
    }

    @Test
    public void favoriteIsSavedOnceAndOpensTheHotelByNumber() {
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, GINZA, 0);
        // A second tap does not add the same hotel twice; it reports that the hotel is already
        // saved.
        AppHost.tap(page.findViewById(R.id.okini_puls_button));
        assertEquals("[銀座みゆき通りホテル]\nをお気に入りに追加しました。", AppHost.lastToast());
        AppHost.tap(page.findViewById(R.id.okini_puls_button));
        assertEquals("[銀座みゆき通りホテル]\nはお気に入りに登録済みです。", AppHost.lastToast());

        // Favorites panel: one entry; its row opens the hotel page by hotel number.
        AppHost.tap(page.findViewById(R.id.okini_button));
        ListView favorites = page.findViewById(R.id.favorite_sortable_list);
        // One entry shows that the second tap saved nothing.
        assertEquals(1, favorites.getCount());
        tapRow(favorites, 0);
        // nextPage waits for a PlanListActivity other than page, so the favorite's page is a new
        // screen.
        PlanListActivity byFavorite = nextPage(main, page);
        assertEquals(Arrays.asList(FRENCH, DINNER, DOUBLE), tags(list(byFavorite), "name"));

        // History panel (the hotel was recorded when opened from the list): its row does the same.
        AppHost.tap(byFavorite.findViewById(R.id.history_button));
        ListView history = byFavorite.findViewById(R.id.history_sortable_list);
        // History entries are Favorite objects, and the newest comes first.
        assertEquals("10003", ((Favorite) history.getAdapter().getItem(0)).getHotelNo());
        tapRow(history, 0);
        PlanListActivity byHistory = nextPage(main, byFavorite);
        assertEquals(Arrays.asList(FRENCH, DINNER, DOUBLE), tags(list(byHistory), "name"));
        // list_button opens the details of the hotel opened by number, which shows its name.
        AppHost.tap(byHistory.findViewById(R.id.list_button));
        assertTrue(AppHost.texts(byHistory.findViewById(R.id.plan_detail)).contains("銀座みゆき通りホテル"));
    }

    @Test
    public void hotelDetails() {
        MainActivity main = AppHost.launch();
        // GINZA row 1 is hotel 10004.
        PlanListActivity page = openFromList(main, GINZA, 1);
        AppHost.tap(page.findViewById(R.id.list_button));
        View details = page.findViewById(R.id.plan_detail);
        List<String> texts = AppHost.texts(details);
        // Each expected text must equal one view's whole text, since the check is List.contains.
        for (String expected : new String[] {"八重洲ブリッジホテル", "4.1", "東京駅至近。新幹線利用のビジネス・観光に。",
                "提携駐車場あり", "230", "300", "14:00", "11:00"})
            assertTrue(expected + " not in " + texts, texts.contains(expected));
        // The hotel's photo comes from the server.
        ImageView photo = details.findViewWithTag("image");
        AppHost.waitFor(() -> photo.getDrawable() != null && photo.getVisibility() == View.VISIBLE);

        AppHost.tap(details.findViewById(R.id.end_button));
        // end_button empties the details view.
        assertTrue(AppHost.texts(page.findViewById(R.id.plan_detail)).isEmpty());
    }

    @Test
    public void mapTabOpensThePlaceInBrowserAndMapApp() {
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, GINZA, 1);
        AppHost.tap(page.findViewById(R.id.tab_map));
        List<String> texts = AppHost.texts(page.findViewById(R.id.plan_list));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("八重洲ブリッジホテル", "東京都中央区八重洲1-5-7")));

        // The shadow records each started intent, and getNextStartedActivity takes them in order.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppHost.tap(page.findViewById(R.id.http_view_action_button));
        assertEquals("https://maps.google.com/maps?q=35.6801,139.7705+(%E5%85%AB%E9%87%8D%E6%B4%B2"
                + "%E3%83%96%E3%83%AA%E3%83%83%E3%82%B8%E3%83%9B%E3%83%86%E3%83%AB)",
                app.getNextStartedActivity().getDataString());
        AppHost.tap(page.findViewById(R.id.geo_view_action_button));
        // The geo link carries the hotel's coordinates and zoom 18.
        assertEquals("geo:35.6801,139.7705?z=18", app.getNextStartedActivity().getDataString());

        // No app for the link: a toast.
        app.checkActivities(true);
        AppHost.tap(page.findViewById(R.id.geo_view_action_button));
        assertEquals("アプリケーションが見つかりません。", AppHost.lastToast());
        AppHost.tap(page.findViewById(R.id.http_view_action_button));
        assertEquals("アプリケーションが見つかりません。", AppHost.lastToast());
    }

    @Test
    public void mapTabTappedWhileTheReviewsLoad() throws Exception {
        MainActivity main = AppHost.launch();
        // The review answer waits at the gate until the test lets it through.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // gate counts the request's arrival, holds it until release, then sends StandInServer's
        // answer.
        try (AutoCloseable gate = gate(exchange -> {
                    asked.countDown();
                    await(release);
                    send(exchange, standIn(exchange.getRequestURI().toString()));
                });
                AutoCloseable letGo = release::countDown) {
            PlanListActivity page = openFromList(main, GINZA, 1);
            AppHost.waitFor(() -> asked.getCount() == 0);
            // Release lets the held answer finish on the gate's thread.
            release.countDown();
            // The answer is queued on the main thread before the tap.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Polls for up to 15 seconds until the main looper has queued work, that is, until the
            // review answer is posted and has not yet run.
            long end = System.currentTimeMillis() + 15000;
            while (looper.isIdle() && System.currentTimeMillis() < end)
                Thread.sleep(10);
            // The click is made while the review answer still waits on the main looper;
            // AppHost.idle then lets the answer run after it.
            page.findViewById(R.id.tab_map).performClick();
            AppHost.idle();
            View map = page.getFragmentManager().findFragmentByTag("map").getView();
            // The map fragment's review tab button shows even though the answer came after the tab
            // switch.
            assertEquals(View.VISIBLE, map.findViewById(R.id.tab_kuchikomi).getVisibility());
        }
    }

    @Test
    public void reviewsTabLoadsMore() {
        MainActivity main = AppHost.launch();
        // SHINJUKU row 0 is hotel 10001.
        PlanListActivity page = openFromList(main, SHINJUKU, 0);
        ListView list = reviewsTab(page).findViewById(R.id.listView);
        // 20 reviews and the loading row.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("眺めが最高", tags(list, "title").get(0));
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("たろうさん", "2025.03.02", "夜景がきれいでした。")));

        // Scrolling to the loading row fetches page 2: 22 reviews, no more footer.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.idle();
        // A count of 22 means the 2 reviews of page 2 have arrived and the loading row has gone,
        // since 20 + 2 with a footer would be 23.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 22);
    }

    @Test
    public void reviewPhotosTurnBySwipe() {
        MainActivity main = AppHost.launch();
        ReviewImageActivity photos = openPhotos(main);
        ViewAnimator gallery = photos.findViewById(R.id.photo_gallery);
        // 10004: RKT ツインルーム and 朝食会場 (large, medium, small each), then JLN 外観.
        for (String caption : new String[] {"ツインルーム", "ツインルーム", "ツインルーム", "朝食会場", "朝食会場", "朝食会場"}) {
            shown(gallery, caption);
            // A negative dx moves the finger left, which turns to the next page.
            swipe(main, gallery, -200);
        }
        // The seventh page is checked apart from the others because its provider label differs
        // from the one shown expects.
        View last = page(gallery);
        AppHost.waitFor(() -> ((ImageView) last.findViewWithTag("image")).getDrawable() != null);
        assertTrue(AppHost.texts(last).contains("外観"));
        // A positive dx turns back one page.
        swipe(main, gallery, 200);
        shown(gallery, "朝食会場");
    }

    @Test
    public void openingAHotelPageRecordsItInTheHistory() throws Exception {
        // A full history of 20 other hotels.
        StringBuilder json = new StringBuilder("[");
        // Writes hotel numbers "2" followed by i padded to four digits, so i = 1 gives 20001 and i
        // = 20 gives 20020.
        for (int i = 1; i <= 20; i++)
            json.append(i > 1 ? "," : "").append("{\"hotelNo\":\"2").append(String.format("%04d", i))
                    .append("\",\"hotelName\":\"h").append(i).append("\"}");
        // Written before AppHost.launch into the app's private files.
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("history.dat", Context.MODE_PRIVATE)) {
            out.write(json.append("]").toString().getBytes("UTF-8"));
        }
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, GINZA, 1);
        AppHost.back(main);
        HotelListActivity hotels = AppHost.waitForScreen(main, HotelListActivity.class);
        // This overload starts from the existing list, skipping the map taps.
        page = openFromList(hotels, main, 0);
        AppHost.back(main);
        // Opening 10004 again follows 10003.
        page = openFromList(AppHost.waitForScreen(main, HotelListActivity.class), main, 1);

        AppHost.tap(page.findViewById(R.id.history_button));
        ListView history = page.findViewById(R.id.history_sortable_list);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < history.getAdapter().getCount(); i++)
            numbers.add(((Favorite) history.getAdapter().getItem(i)).getHotelNo());
        // Opening 10004, 10003 and 10004 again gives 22 candidates, 10004, 10003 and 20001 to
        // 20020. The history keeps 20, so 20019 and 20020 drop off, and the second opening moves
        // 10004 to the front without a second entry.
        assertEquals(20, numbers.size());
        assertEquals(Arrays.asList("10004", "10003", "20001"), numbers.subList(0, 3));
        assertEquals("20018", numbers.get(19));
    }

    @Test
    public void reviewWithoutATitleIsListed() {
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, GINZA, 1);
        ListView list = reviewsTab(page).findViewById(R.id.listView);
        // 10004's oldest review, the fourth row, has no title.
        View row = list.getAdapter().getView(3, null, list);
        // A missing title gives an empty text, and the row is still built.
        assertEquals("", ((TextView) row.findViewWithTag("title")).getText().toString());
        assertEquals("題名なしの口コミ。", ((TextView) row.findViewWithTag("text")).getText().toString());
    }

    @Test
    public void aFavoriteWhoseHotelIsGoneCannotBeAddedAgain() throws Exception {
        // A favorite whose hotel the server no longer knows.
        try (FileOutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("favorite.dat", Context.MODE_PRIVATE)) {
            // Hotel number 99999 is one the server does not know.
            out.write("[{\"hotelNo\":\"99999\",\"hotelName\":\"gone\",\"hotelUrl\":\"http://localhost:18765/images/gone.png\"}]".getBytes("UTF-8"));
        }
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, GINZA, 0);
        AppHost.tap(page.findViewById(R.id.okini_button));
        tapRow(page.findViewById(R.id.favorite_sortable_list), 0);
        // Waits for a hotel page other than the one the favorite was opened from.
        AppHost.waitFor(() -> main.getCurrentActivity() instanceof PlanListActivity && main.getCurrentActivity() != page);
        PlanListActivity gone = (PlanListActivity) main.getCurrentActivity();
        AppHost.waitFor(() -> AppHost.texts(list(gone)).contains("条件に合うプランがありません。"));
        AppHost.tap(gone.findViewById(R.id.okini_puls_button));
        // Adding the gone hotel keeps one favorite, since 99999 is already saved.
        assertEquals(1, ResourceManager.get(UserData.class).readFavorite().size());
        // Nor is there a place for the map tab to show.
        AppHost.tap(gone.findViewById(R.id.tab_map));
        // Without the hotel's data there is no place, so no map fragment is added.
        assertEquals(null, gone.getFragmentManager().findFragmentByTag("map"));
    }

    @Test
    public void aFailedReviewRequestIsNotRepeatedAtOnce() throws Exception {
        MainActivity main = AppHost.launch();
        // The review API answers every request with a server error.
        AtomicInteger asked = new AtomicInteger();
        try (AutoCloseable gate = gate(exchange -> {
                    asked.incrementAndGet();
                    // Status 500 with no body for every request.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                })) {
            openFromList(main, GINZA, 1);
            AppHost.waitFor(() -> asked.get() > 0);
            // About a second of idling gives any immediate repeat time to appear.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                AppHost.idle();
            }
            // One request: the failure is not retried by itself.
            assertEquals(1, asked.get());
        }
    }

    @Test
    public void reSortedReviewsLoadTheirSecondPage() {
        MainActivity main = AppHost.launch();
        PlanListActivity page = openFromList(main, SHINJUKU, 0);
        View reviews = reviewsTab(page);
        ListView list = reviews.findViewById(R.id.listView);
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 22);
        // Another order (the layout keeps its radios hidden) shows page 1 again: 20 and the loading row.
        ((RadioGroup) reviews.findViewById(R.id.review_radiogroup)).check(R.id.review_order_high_radio);
        // A new order reloads page 1, 20 reviews plus the loading row, and drops the old page 2.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 21);
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 22);
    }

    @Test
    @Config(qualifiers = "w400dp-h410dp-port")
    public void aPortraitPhotoFitsInItsPage() {
        MainActivity main = AppHost.launch();
        ReviewImageActivity photos = openPhotos(main);
        View shown = page(photos.findViewById(R.id.photo_gallery));
        ImageView image = shown.findViewWithTag("image");
        AppHost.waitFor(() -> image.getDrawable() != null);
        // The photo with its margins fits in its page: in portrait the caption and menu are kept off its frame.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
        // The photo's height plus its top and bottom margins must fit in the page's height.
        assertTrue(image.getHeight() + lp.topMargin + lp.bottomMargin <= shown.getHeight());
    }

    @Test
    public void aSwipeWhileAPhotoLoadsDoesNotAskForItAgain() throws Exception {
        MainActivity main = AppHost.launch();
        // The first photo passes the gate, the others wait until the test lets them through. The
        // gate counts the requests per photo.
        Map<String, Integer> asked = new ConcurrentHashMap<String, Integer>();
        CountDownLatch release = new CountDownLatch(1);
        try (AutoCloseable gate = gate(exchange -> {
                    String path = exchange.getRequestURI().toString();
                    boolean photo = path.startsWith("/images/");
                    if (photo)
                        asked.merge(path, 1, Integer::sum);
                    // Once two distinct photos have been asked for, every further photo request
                    // waits for release, including a repeat of the first.
                    if (photo && asked.size() > 1)
                        await(release);
                    send(exchange, standIn(path));
                });
                AutoCloseable letGo = release::countDown) {
            ViewAnimator gallery = openPhotos(main).findViewById(R.id.photo_gallery);
            shown(gallery, "ツインルーム");
            // The second photo has been asked for and is held.
            AppHost.waitFor(() -> asked.size() == 2);
            // The second photo is still on its way when the first page is swiped.
            swipe(main, gallery, -200);
            release.countDown();
            // The second page shows the second size of the same caption.
            shown(gallery, "ツインルーム");
            // No photo path was asked for more than once.
            assertEquals(asked.toString(), 1, (int) Collections.max(asked.values()));
        }
    }

    @Test
    public void goingBackWhileAPhotoLoadsKeepsThePagesRight() throws Exception {
        MainActivity main = AppHost.launch();
        // The gate's review answer lists the 7 photos twice (14 pages), and the photos of the
        // second round wait until the test lets them through.
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger waiting = new AtomicInteger();
        try (AutoCloseable gate = gate(exchange -> {
                    String path = exchange.getRequestURI().toString();
                    // Paths ending in "?2" are the second round's photos, and only those are held.
                    boolean second = path.endsWith("?2");
                    if (second) {
                        // waiting counts the held requests until their answers are sent.
                        waiting.incrementAndGet();
                        await(release);
                    }
                    byte[] answer = standIn(path);
                    if (!path.startsWith("/images/")) {
                        String text = new String(answer, "UTF-8");
                        // Captures the contents of the picture_detail array in the review answer.
                        Matcher m = Pattern.compile("\"picture_detail\":\\[(.*?)\\]").matcher(text);
                        m.find();
                        // Appends a copy whose URLs end in ".png?2", so the list "a.png","b.png"
                        // becomes "a.png","b.png","a.png?2","b.png?2". The copies are distinct
                        // requests the gate can recognize.
                        String twice = m.group(1) + "," + m.group(1).replace(".png\"", ".png?2\"");
                        // Splices the doubled list back between the captured group's start and
                        // end.
                        answer = (text.substring(0, m.start(1)) + twice + text.substring(m.end(1))).getBytes("UTF-8");
                    }
                    try {
                        send(exchange, answer);
                    } finally {
                        // Decremented only after the answer is sent, so waiting reaching 0 means
                        // every held photo has been delivered.
                        if (second)
                            waiting.decrementAndGet();
                    }
                });
                AutoCloseable letGo = release::countDown) {
            ViewAnimator gallery = openPhotos(main).findViewById(R.id.photo_gallery);
            for (String caption : new String[] {"ツインルーム", "ツインルーム", "ツインルーム", "朝食会場", "朝食会場", "朝食会場"}) {
                shown(gallery, caption);
                swipe(main, gallery, -200);
            }
            // The seventh page is the last of the first round; the eighth is the first held one.
            View seventh = page(gallery);
            AppHost.waitFor(() -> ((ImageView) seventh.findViewWithTag("image")).getDrawable() != null);
            // Back to page 6 while the eighth photo is still on its way; then it arrives.
            swipe(main, gallery, 200);
            release.countDown();
            AppHost.waitFor(() -> waiting.get() == 0);
            // Lets the delivered photos be applied before the pages are checked.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                AppHost.idle();
            }
            // The late photo did not move the gallery off page 6.
            shown(gallery, "朝食会場");
            // The pages before it get their photos meanwhile.
            AppHost.waitFor(() -> {
                // Checks every child before the shown page; the children after it are not checked.
                for (int i = 0; gallery.getChildAt(i) != page(gallery); i++)
                    if (((ImageView) gallery.getChildAt(i).findViewWithTag("image")).getDrawable() == null)
                        return false;
                return true;
            });
        }
    }

    // ---------------------------------------------------------------- the user's way there

    /** Japan map → Kanto → Tokyo → the area → search → list → the row's plan preview → next. */
    private static PlanListActivity openFromList(MainActivity main, int[] area, int row) {
        // The first two taps are Kanto on the Japan map and Tokyo on its map.
        return openFromList(main, new int[][] {{260, 240}, {86, 200}, area}, row);
    }

    /** Japan map → region → prefecture → area (tap points in image pixels) → ... → next. */
    private static PlanListActivity openFromList(MainActivity main, int[][] taps, int row) {
        AreaActivity areas = AppHost.tapRegion(main, taps[0][0], taps[0][1]);
        AppHost.tapAreaMap(areas, taps[1][0], taps[1][1]);
        AppHost.tapAreaMap(areas, taps[2][0], taps[2][1]);
        AppHost.tap(areas.findViewById(R.id.button));
        HotelListActivity hotels = AppHost.waitForScreen(main, HotelListActivity.class);
        // The list counts hotels with "軒", which marks its first answer.
        AppHost.waitFor(() -> AppHost.resultText(hotels).contains("軒"));
        return openFromList(hotels, main, row);
    }

    /** The list (portrait: opened by list_button), the row's plan preview, its next button. */
    private static PlanListActivity openFromList(HotelListActivity hotels, MainActivity main, int row) {
        AppHost.tap(hotels.findViewById(R.id.list_button));
        // The row is tapped in the list overlay's ListView, nested in hotel_list.
        tapRow(hotels.findViewById(R.id.hotel_list).findViewById(R.id.listView), row);
        // The preview's ListView exists only once the plan request has been answered.
        AppHost.waitFor(() -> hotels.findViewById(R.id.plan_list).findViewById(R.id.listView) != null);
        ListView preview = hotels.findViewById(R.id.plan_list).findViewById(R.id.listView);
        // The next button is the preview's last row.
        AppHost.waitFor(() -> {
            // The selection is set inside the wait because the preview can still rebuild while it
            // loads. Each try scrolls again until the next button is on screen.
            preview.setSelection(preview.getCount() - 1);
            AppHost.idle();
            View next = hotels.findViewById(R.id.next_button);
            return next != null && next.isShown();
        });
        AppHost.tap(hotels.findViewById(R.id.next_button));
        return nextPage(main, hotels);
    }

    /** Waits for a new hotel page (other than from) to show its plan count. */
    private static PlanListActivity nextPage(MainActivity main, Activity from) {
        AppHost.waitFor(() -> main.getCurrentActivity() instanceof PlanListActivity
                && main.getCurrentActivity() != from
                && AppHost.resultText(main.getCurrentActivity()).contains("件／全"));
        return (PlanListActivity) main.getCurrentActivity();
    }

    private static void searchKeyword(PlanListActivity page, String keyword) {
        AppHost.tap(page.findViewById(R.id.condition_button));
        EditText edit = page.findViewById(R.id.kw_edit);
        edit.setText(keyword);
        // An empty keyword, searched like any other, clears the plan filter.
        AppHost.tap(page.findViewById(R.id.SearchButton));
    }

    /** Hotel 10004's page, its list tab, then its photo row: the photos screen. */
    private static ReviewImageActivity openPhotos(MainActivity main) {
        PlanListActivity page = openFromList(main, GINZA, 1);
        AppHost.tap(page.findViewById(R.id.list_button));
        // The review arrow showing marks that the hotel's reviews have loaded, which the photo row
        // needs.
        View arrow = page.findViewById(R.id.kuchikomi_button);
        AppHost.waitFor(() -> arrow.getVisibility() == View.VISIBLE);
        AppHost.tap(page.findViewById(R.id.review_image_row));
        return AppHost.waitForScreen(main, ReviewImageActivity.class);
    }

    /** The page's review tab, tapped once its button shows. */
    private static View reviewsTab(PlanListActivity page) {
        View tab = page.findViewById(R.id.tab_kuchikomi);
        // The review tab button appears only once the reviews are answered.
        AppHost.waitFor(() -> tab.getVisibility() == View.VISIBLE);
        AppHost.tap(tab);
        // The tap adds the fragment tagged "review".
        return page.getFragmentManager().findFragmentByTag("review").getView();
    }

    // ---------------------------------------------------------------- views

    private static ListView list(PlanListActivity page) {
        // The plan list's ListView lies inside plan_list.
        return page.findViewById(R.id.plan_list).findViewById(R.id.listView);
    }

    /** The texts of the views tagged tag in the list's rows, in order. */
    private static List<String> tags(ListView list, String tag) {
        // Idles first so pending row updates are applied. Only the visible child rows are read,
        // and rows without the tag are skipped.
        AppHost.idle();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewWithTag(tag);
            if (view != null)
                texts.add(view.getText().toString());
        }
        return texts;
    }

    private static void tapRow(ListView list, int position) {
        // Converts the adapter position to a child index; the row must be on the screen.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    private static <T> void until(String what, Supplier<T> actual, T expected) {
        // If AppHost.waitFor gives up with an AssertionError, it is replaced by an assertEquals
        // that names what, the expected value and the actual one.
        try {
            AppHost.waitFor(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(what, expected, actual.get());
        }
    }

    /** The shown page: its photo loaded from the server, its caption and provider. */
    private static void shown(ViewAnimator gallery, String caption) {
        View page = page(gallery);
        AppHost.waitFor(() -> ((ImageView) page.findViewWithTag("image")).getDrawable() != null);
        // The page's texts must be exactly the caption and the provider label, in that order.
        assertEquals(Arrays.asList(caption, "楽天トラベル"), AppHost.texts(page));
    }

    /** The page the gallery shows (its window of pages moves as it turns). */
    private static View page(ViewAnimator gallery) {
        // Returns the first visible child; the gallery keeps other pages as hidden children.
        for (int i = 0; i < gallery.getChildCount(); i++)
            if (gallery.getChildAt(i).getVisibility() == View.VISIBLE)
                return gallery.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    /** A horizontal swipe across the middle of the view, dispatched to the app's window. */
    private static void swipe(MainActivity main, View view, float dx) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The start is shifted by -dx/2 to centre the gesture. With a 400-pixel view at x 0 and dx
        // -200, the finger moves 300, 200, 100.
        float x = at[0] + view.getWidth() / 2f - dx / 2, y = at[1] + view.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
            main.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, actions[i], x + dx * i / 2, y, 0));
        // Let the slide animation finish.
        for (int i = 0; i < 10; i++) {
            SystemClock.sleep(100);
            AppHost.idle();
        }
    }

    // ---------------------------------------------------------------- a gate in front of the stand-in

    /**
     * Puts a gate on port 18766 and points the review API at it until closed. Each request runs on
     * its own thread, so a request the gate holds holds no other. Closing lets the requests on
     * their way finish first (see AppHost.standInDown).
     */
    private static AutoCloseable gate(HttpHandler handler) throws IOException {
        HttpServer gate = HttpServer.create(new InetSocketAddress("localhost", 18766), 0);
        // A cached pool gives each request its own thread, as the javadoc requires.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", handler);
        gate.start();
        // The review endpoint is read from Setting's private map, so it is changed through
        // reflection.
        Map<String, Object> setting = ReflectionHelpers.getField(
                ResourceManager.get(Setting.class), "plistDictionary");
        // put returns the old endpoint, which closing puts back.
        Object endPoint = setting.put("endPointOfReviewAPI", "http://localhost:18766/");
        return () -> {
            // Quiets the app before the endpoint goes back and the gate stops.
            AppHost.quiet();
            setting.put("endPointOfReviewAPI", endPoint);
            gate.stop(0);
        };
    }

    /** The stand-in's answer to a path asked of the gate: a photo, or the reviews naming the gate's photos. */
    private static byte[] standIn(String path) throws IOException {
        boolean photo = path.startsWith("/images/");
        try (InputStream in = new URL("http://localhost:18765" + (photo ? "" : "/review") + path).openStream()) {
            byte[] answer = in.readAllBytes();
            return photo ? answer
                    : new String(answer, "UTF-8").replace(":18765/images/", ":18766/images/").getBytes("UTF-8");
        }
    }

    private static void send(HttpExchange exchange, byte[] answer) throws IOException {
        boolean photo = exchange.getRequestURI().getPath().startsWith("/images/");
        exchange.getResponseHeaders().set("Content-Type", photo ? "image/png" : "application/json; charset=UTF-8");
        // The length is sent first, so the body must be exactly answer.
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the server thread can see it after the wait ends.
            Thread.currentThread().interrupt();
        }
    }
}
