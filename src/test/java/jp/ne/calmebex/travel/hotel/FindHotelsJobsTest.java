/*
 * Runs the app's hotel searches from the top screen under Robolectric and checks what the hotel
 * list shows. Tests start with AppHost.launch and reach a search by map taps, the location button
 * or the keyword panel. They then call hotelList, which waits for HotelListActivity's answer and
 * returns every text on screen. leaveHotelList must follow each hotelList before the next search
 * from the same screen. Voice input goes through speak, which catches the recogniser intent and
 * feeds a result back. Each assertion passes the list text as its message, so a failure shows what
 * was found.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ne.calmebex.travel.hotel.act1.TopActivity;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-9: finding hotels from the top screen (map, whole region, location, keyword, voice). */
@RunWith(RobolectricTestRunner.class)
public class FindHotelsJobsTest {

    /**
     * Runs after every test, failed ones included, so AppHost.settle finishes its work before the
     * next launch.
     */
    @After
    public void settle() {
        AppHost.settle();
    }

    /**
     * Joins every text on the screen into the list's string form, so contains matches substrings
     * across all views at once.
     */
    static String texts(Activity screen) {
        return AppHost.texts(screen.getWindow().getDecorView()).toString();
    }

    static <T extends View> T inFragment(Activity screen, String tag, int id) {
        // If no fragment carries the tag, findFragmentByTag gives null and this throws
        // NullPointerException, so the fragment must exist before the call.
        return screen.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** A tap on the prefecture ("pref_map") or area ("area_map") map at an image point. */
    static void tapMap(AreaActivity area, String tag, int x, int y) {
        // x and y are points on the map's image view, handed to AppHost.touch as they are.
        AppHost.touch(inFragment(area, tag, R.id.area_map).findViewById(R.id.image), x, y);
    }

    /** Waits for the hotel list's answer, opens its list and returns what the screen shows. */
    static String hotelList(MainActivity main) {
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        // "軒／全" appears in the count line, as in "2軒／全2軒", so the wait holds until the result
        // count is shown.
        AppHost.waitFor(() -> texts(list).contains("軒／全"));
        // The texts are read only after list_button is tapped, so the returned string includes the
        // hotel rows.
        AppHost.tap(list.findViewById(R.id.list_button));
        return texts(list);
    }

    /** BACK closes the hotel list's list, then returns to the screen that searched. */
    static void leaveHotelList(MainActivity main) {
        // Two BACK presses are always needed, so this must be called only while the hotel list's
        // list view is open.
        AppHost.back(main);
        AppHost.back(main);
    }

    static View openKeyword(Activity screen) {
        AppHost.tap(screen.findViewById(R.id.search_button));
        // The keyword panel is the fragment tagged "keyword", and its view is returned for the
        // field and buttons.
        return screen.getFragmentManager().findFragmentByTag("keyword").getView();
    }

    static void searchKeyword(View panel, int mode, String keyword) {
        // mode is a radio button id. The keyword is set straight into the field with no key
        // events, then the search button is tapped.
        AppHost.tap(panel.findViewById(mode));
        ((EditText) panel.findViewById(R.id.kw_edit)).setText(keyword);
        AppHost.tap(panel.findViewById(R.id.button));
    }

    @Test
    public void mapFlowListsTheAreasHotels() {
        MainActivity main = AppHost.launch();
        AreaActivity area = AppHost.tapRegion(main, 260, 240);            // 関東
        assertTrue(texts(area).contains("関東エリア"));
        tapMap(area, "pref_map", 86, 200);                        // 東京都
        assertTrue(texts(area).contains("東京都全域"));
        tapMap(area, "area_map", 250, 144);                       // 東京・銀座
        // The search fragment's button runs the search for the area last picked on the map.
        AppHost.tap(inFragment(area, "serch", R.id.button));
        String list = hotelList(main);
        assertTrue(list, list.contains("2軒／全2軒") && list.contains("銀座みゆき通りホテル")
                && list.contains("八重洲ブリッジホテル"));
        leaveHotelList(main);
        // These two further BACK presses leave the area screen, so the wait must end on
        // TopActivity.
        AppHost.back(main);
        AppHost.back(main);
        AppHost.waitForScreen(main, TopActivity.class);

        // 北海道 has one prefecture: its area map comes straight away.
        area = AppHost.tapRegion(main, 266, 52);
        // A region with one prefecture never creates a pref_map fragment.
        assertNull(area.getFragmentManager().findFragmentByTag("pref_map"));
        assertTrue(texts(area).contains("北海道全域"));
        tapMap(area, "area_map", 82, 252);                        // 函館
        AppHost.tap(inFragment(area, "serch", R.id.button));
        list = hotelList(main);
        assertTrue(list, list.contains("1軒／全1軒") && list.contains("湯の川温泉 湯宿はまなす"));
    }

    @Test
    public void wholeRegionAndPrefectureSearchesAndGoingBack() {
        MainActivity main = AppHost.launch();
        AreaActivity area = AppHost.tapRegion(main, 112, 258);            // 近畿
        // Searching before any map tap covers the whole region.
        AppHost.tap(inFragment(area, "serch", R.id.button));
        String list = hotelList(main);
        assertTrue(list, list.contains("4軒／全4軒") && list.contains("京の宿 祇園しらかわ")
                && list.contains("梅田スカイタワーホテル"));
        leaveHotelList(main);

        tapMap(area, "pref_map", 152, 156);                       // 大阪府
        tapMap(area, "area_map", 200, 66);                        // 梅田・北新地
        // Choosing an area replaces the whole-prefecture label. Tapping area_area_text brings it
        // back, so the next search lists both Osaka hotels.
        assertFalse(texts(area).contains("大阪府全域"));
        AppHost.tap(inFragment(area, "area_map", R.id.area_area_text));
        assertTrue(texts(area).contains("大阪府全域"));
        AppHost.tap(inFragment(area, "serch", R.id.button));
        list = hotelList(main);
        assertTrue(list, list.contains("2軒／全2軒") && list.contains("梅田スカイタワーホテル")
                && list.contains("なんばリバーサイドホテル"));
        leaveHotelList(main);

        // area_pref_text goes back to the prefecture map of the current region.
        AppHost.tap(inFragment(area, "area_map", R.id.area_pref_text));
        assertTrue(inFragment(area, "pref_map", R.id.area_map).isShown());
        tapMap(area, "pref_map", 152, 156);
        // BACK here removes the area_map fragment instead of leaving the screen, and the region
        // title stays.
        AppHost.back(main);
        assertTrue(inFragment(area, "pref_map", R.id.area_map).isShown());
        assertNull(area.getFragmentManager().findFragmentByTag("area_map"));
        assertTrue(texts(area).contains("近畿エリア"));
    }

    @Test
    public void nearMyLocationListsTheNearHotelsWithTheirDistance() {
        MainActivity main = AppHost.launch();
        TopActivity top = (TopActivity) main.getCurrentActivity();
        ShadowLocationManager device = AppHost.location(top);
        // With every provider disabled, the tap must raise the error dialog at once and leave no
        // processing view showing.
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER))
            device.setProviderEnabled(provider, false);
        AppHost.tap(top.findViewById(R.id.gps));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals("エラー", shadowOf(error).getTitle().toString());
        assertEquals("現在地の計測ができません。", shadowOf(error).getMessage().toString());
        assertFalse(top.findViewById(R.id.processingView).isShown());
        AppHost.tap(error.getButton(DialogInterface.BUTTON_POSITIVE));

        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.tap(top.findViewById(R.id.gps));
        assertTrue(texts(top).contains("現在地を取得中..."));
        Location tokyoStation = new Location(LocationManager.GPS_PROVIDER);
        tokyoStation.setLatitude(35.6812);
        tokyoStation.setLongitude(139.7671);
        tokyoStation.setTime(System.currentTimeMillis());
        // After the first fix is delivered, the list of update listeners must be empty, so
        // locating stops after one location.
        device.simulateLocation(tokyoStation);
        AppHost.idle();
        assertTrue(device.getLocationUpdateListeners().isEmpty());
        // The default cover is 1 km: 八重洲 (~0.3 km) is in it, 銀座 (~1.1 km) is not.
        String list = hotelList(main);
        assertTrue(list, list.contains("1軒／全1軒") && list.contains("八重洲ブリッジホテル")
                && list.contains("現在地から340m"));
    }

    @Test
    public void keywordSearchInItsThreeModesWithHistoryKeptAcrossRestarts() {
        MainActivity main = AppHost.launch();
        TopActivity top = (TopActivity) main.getCurrentActivity();
        View panel = openKeyword(top);
        // An empty keyword must not start a search, so the current screen is still the top screen.
        searchKeyword(panel, R.id.kw_cond_all_rdbtn, "");
        assertTrue(main.getCurrentActivity() instanceof TopActivity);

        searchKeyword(panel, R.id.kw_cond_all_rdbtn, "温泉");
        String list = hotelList(main);
        assertTrue(list, list.contains("2軒／全2軒") && list.contains("湯の川温泉 湯宿はまなす")
                && list.contains("浅草 旅館すみだ"));
        leaveHotelList(main);
        searchKeyword(openKeyword(top), R.id.kw_cond_hotel_rdbtn, "しらかわ");
        list = hotelList(main);
        assertTrue(list, list.contains("1軒／全1軒") && list.contains("京の宿 祇園しらかわ"));
        leaveHotelList(main);
        // Plan mode with two words must find only hotels with a plan matching both, which here
        // gives two hotels.
        searchKeyword(openKeyword(top), R.id.kw_cond_plan_rdbtn, "ツイン 朝食");
        list = hotelList(main);
        assertTrue(list, list.contains("2軒／全2軒") && list.contains("ホテル西新宿ガーデン")
                && list.contains("梅田スカイタワーホテル"));
        leaveHotelList(main);

        // BACK twice at the root ends the app; a new start reads keyword.dat.
        AppHost.back(main);
        AppHost.back(main);
        // isFinishing shows the second BACK ended MainActivity itself, so the next launch starts
        // from stored data.
        assertTrue(main.isFinishing());
        main = AppHost.launch();
        panel = openKeyword(main.getCurrentActivity());
        // containsAll does not check order, only that each keyword comes back with its mode label.
        assertTrue(AppHost.texts(panel).toString(), AppHost.texts(panel).containsAll(Arrays.asList(
                "ツイン 朝食  (プラン名)", "しらかわ  (宿・ホテル名)", "温泉  (すべて)")));
    }

    @Test
    public void keywordHistoryRerunDeleteOneAndClearAll() {
        MainActivity main = AppHost.launch();
        TopActivity top = (TopActivity) main.getCurrentActivity();
        searchKeyword(openKeyword(top), R.id.kw_cond_all_rdbtn, "温泉");
        hotelList(main);
        leaveHotelList(main);
        searchKeyword(openKeyword(top), R.id.kw_cond_hotel_rdbtn, "しらかわ");
        hotelList(main);
        leaveHotelList(main);

        View panel = openKeyword(top);
        ListView history = panel.findViewById(R.id.kw_history_list);
        // Two searches give two history rows, with the newest first, so row 1 is the older 温泉
        // entry.
        assertEquals(2, history.getChildCount());
        history.performItemClick(history.getChildAt(1), 1, 1);    // 温泉  (すべて)
        String list = hotelList(main);
        assertTrue(list, list.contains("湯の川温泉 湯宿はまなす") && list.contains("浅草 旅館すみだ"));
        leaveHotelList(main);

        panel = openKeyword(top);
        history = panel.findViewById(R.id.kw_history_list);
        assertTrue(history.getChildAt(1).performLongClick());    // しらかわ, now second
        AppHost.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHost.texts(menu.getWindow().getDecorView()).contains("宿・ホテルを検索する"));
        // Position 1 of the menu is the delete item; the click passes a null view, so the menu
        // must act on its position alone.
        menu.getListView().performItemClick(null, 1, 1);          // 検索履歴を1件消去する
        AppHost.idle();
        assertEquals("検索履歴を1件消去しました。", AppHost.lastToast());
        assertEquals(Arrays.asList("温泉  (すべて)"), AppHost.texts(history));

        // Clearing all asks for confirmation first, and only the positive button removes the
        // entries.
        AppHost.tap(panel.findViewById(R.id.kw_history_del_btn));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("検索履歴をすべて消去しますか？", shadowOf(confirm).getMessage().toString());
        AppHost.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("検索履歴を消去しました。", AppHost.lastToast());
        assertTrue(AppHost.texts(history).isEmpty());
        AppHost.back(main);                                       // closes the panel
        // The file must hold "[]" after clearing, so it is rewritten rather than deleted.
        assertEquals("[]", ResourceManager.getInstance().readFile("keyword.dat", "UTF-8"));
    }

    /** Speaks into the keyword field: taps the speech button, the recogniser answers. */
    static void speak(MainActivity main, Activity screen, View speechButton, String... words) {
        AppHost.tap(speechButton);
        // The started intent comes from main's shadow, not from screen, because requests for
        // results are recorded on MainActivity.
        ShadowActivity.IntentForResult started =
                ((ShadowActivity) Shadow.extract(main)).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("音声で検索キーワードを入力します。",
                started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        // The answer goes back with the caught requestCode. One word goes straight into the field;
        // several open a choice dialog.
        AppHost.returnResult(main, screen, started.requestCode, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<String>(Arrays.asList(words))));
    }

    static String keywordField(View panel) {
        return ((EditText) panel.findViewById(R.id.kw_edit)).getText().toString();
    }

    @Test
    public void voiceInputFillsTheKeywordField() {
        // The package manager's shadow is taken before launch so that a recogniser can be
        // registered later in the test.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication()
                .getPackageManager());
        // checkActivities(true) makes starting an activity that nothing resolves throw, which
        // gives the "not found" toast before a recogniser is registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = AppHost.launch();
        TopActivity top = (TopActivity) main.getCurrentActivity();
        View panel = openKeyword(top);
        AppHost.tap(panel.findViewById(R.id.speech_button));
        assertEquals("アプリケーションが見つかりません。", AppHost.lastToast());

        // The recogniser needs CATEGORY_DEFAULT in its filter so that the implicit speech intent
        // resolves to it.
        ComponentName recogniser = new ComponentName("com.example.voice", "com.example.voice.Listen");
        packages.addActivityIfNotPresent(recogniser);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(recogniser, filter);
        speak(main, top, panel.findViewById(R.id.speech_button), "温泉");
        assertTrue(panel.isShown());
        assertEquals("温泉", keywordField(panel));
        // Two results bring up the choice dialog, and item 1 puts the second word into the field.
        speak(main, top, panel.findViewById(R.id.speech_button), "京都", "今日と");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お選びください", shadowOf(choice).getTitle().toString());
        choice.getListView().performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals("今日と", keywordField(panel));
        assertTrue(panel.isShown());

        // The same on the area screen's keyword panel and on the hotel page's conditions.
        AppHost.back(main);
        AreaActivity area = AppHost.tapRegion(main, 260, 240);
        panel = openKeyword(area);
        speak(main, area, panel.findViewById(R.id.speech_button), "浅草");
        assertTrue(panel.isShown());
        assertEquals("浅草", keywordField(panel));
        // Runs a search only to reach a hotel page, whose conditions panel has its own speech
        // button.
        searchKeyword(panel, R.id.kw_cond_all_rdbtn, "温泉");
        hotelList(main);
        HotelListActivity hotels = (HotelListActivity) main.getCurrentActivity();
        ListView rows = inFragment(hotels, "list", R.id.listView);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AppHost.waitFor(() -> hotels.getFragmentManager().findFragmentByTag("plan") != null);
        ListView plans = inFragment(hotels, "plan", R.id.listView);
        // getView builds the last plan row afresh, so its next_button can be tapped without
        // scrolling the list.
        AppHost.tap(plans.getAdapter().getView(plans.getCount() - 1, null, plans)
                .findViewById(R.id.next_button));
        PlanListActivity page = AppHost.waitForScreen(main, PlanListActivity.class);
        AppHost.tap(page.findViewById(R.id.condition_button));
        panel = page.getFragmentManager().findFragmentByTag("condition").getView();
        speak(main, page, panel.findViewById(R.id.speech_button), "露天風呂");
        assertTrue(panel.isShown());
        assertEquals("露天風呂", keywordField(panel));
    }

    /** The keyword panel sits at the top right of its frame; the screen's window is left as it was. */
    @Test
    public void keywordPanelSitsAtTheTopRight() {
        MainActivity main = AppHost.launch();
        Activity top = main.getCurrentActivity();
        // The window gravity is kept before the panel opens, so the check below shows that opening
        // it left the window alone.
        int windowGravity = top.getWindow().getAttributes().gravity;
        View panel = openKeyword(top);
        assertEquals(android.view.Gravity.TOP | android.view.Gravity.RIGHT,
                ((android.widget.FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);
        assertEquals(windowGravity, top.getWindow().getAttributes().gravity);
    }

    @Test
    public void destroyingTheTopScreenWhileLocatingEndsTheLocationSearch() {
        MainActivity main = AppHost.launch();
        TopActivity top = (TopActivity) main.getCurrentActivity();
        ShadowLocationManager device = AppHost.location(top);
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHost.tap(top.findViewById(R.id.gps));
        assertFalse(device.getLocationUpdateListeners().isEmpty());
        // The person goes to the home screen and the system destroys the app's activity there;
        // the process lives on.
        Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // Destroying the activity must remove the listener that the gps tap registered.
        assertTrue(device.getLocationUpdateListeners().isEmpty());
    }
}
