/*
 * Drives the app under Robolectric to check the favorites and history panels from end to end. Each
 * test launches the app through AppHost and walks the screens with the private screen helpers. It
 * then opens a panel with openPanel and reads, drags or long-presses its rows with names, drag and
 * menu. Entries are added either by tapping through hotel pages or by writing them straight
 * through UserData before a panel opens. The row helpers read laid-out children by index, so
 * AppHost.idle or AppHost.waitFor comes before every read. Photo checks compare each row's bitmap
 * with a freshly decoded readerr drawable.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.data.UserData;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.model.Favorite;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 24 and 25: the favorites and history panels. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryJobsTest {

    /**
     * Runs after every test, failed ones included, so whatever AppHost.settle winds down is done
     * before the next test's launch.
     */
    @After
    public void settle() {
        AppHost.settle();
    }

    /**
     * These are the first text of a panel row; names compares against them, so every order
     * assertion depends on these exact hotel names.
     */
    private static final String NISHISHINJUKU = "ホテル西新宿ガーデン"; // 10001, list row 0
    private static final String GINZA = "銀座みゆき通りホテル"; // 10003, list row 2

    @Test
    public void favoritesSavedOnHotelPagesAreListedReorderedKeptOpenedAndDeleted() {
        // The first panel opens on the top screen before anything is saved, so it must show
        // list_none and lay out no rows.
        MainActivity main = AppHost.launch();
        ListView rows = openPanel(main.getCurrentActivity(), R.id.okini_button);
        View panel = main.getCurrentActivity().findViewById(R.id.sub);
        assertTrue(panel.findViewById(R.id.list_none).isShown());
        assertEquals(0, rows.getChildCount());
        AppHost.tap(panel.findViewById(R.id.end_button));

        // The area screen has its own favorites button, and it must also be empty before any hotel
        // page has been visited.
        AreaActivity area = tokyo(main);
        assertEquals(0, openPanel(area, R.id.okini_button).getChildCount());
        AppHost.back(main);
        // GINZA (list row 2) is saved first and NISHISHINJUKU (row 0) second, so the panel's
        // newest-first order puts NISHISHINJUKU on top.
        HotelListActivity list = search(main, area);
        AppHost.tap(openHotel(main, list, 2).findViewById(R.id.okini_puls_button));
        assertEquals("[" + GINZA + "]\nをお気に入りに追加しました。", AppHost.lastToast());
        AppHost.back(main);
        // After BACK the hotel list may not be showing its list view; showList taps list_button
        // only when that view is missing.
        PlanListActivity page = openHotel(main, showList(main), 0);
        AppHost.tap(page.findViewById(R.id.okini_puls_button));

        // Newest first, each with its photo; two entries offer the edit button, and a drag of the
        // second row's handle to the top reorders them.
        rows = openPanel(page, R.id.okini_button);
        panel = page.findViewById(R.id.sub);
        assertEquals(Arrays.asList(NISHISHINJUKU, GINZA), names(rows));
        waitForPhotos(rows);
        assertTrue(panel.findViewById(R.id.favorite_edit_button).isShown());
        AppHost.tap(panel.findViewById(R.id.favorite_edit_button));
        assertEquals("右側のアイコンをドラッグして並び替え", AppHost.lastToast());
        // Dragging row 1 onto row 0 swaps the two entries, so GINZA must now come first.
        drag(rows, 1, 0);
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(rows));
        AppHost.tap(panel.findViewById(R.id.end_button));
        AppHost.back(main);
        // Reopening the panel on the hotel list screen checks that the new order was stored, not
        // only shown in the panel that was dragged.
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(openPanel(showList(main), R.id.okini_button)));

        // After a restart the order is kept; a tap opens the hotel page.
        main = AppHost.restart(main);
        rows = openPanel(main.getCurrentActivity(), R.id.okini_button);
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(rows));
        waitForPhotos(rows);
        AppHost.back(main);
        area = tokyo(main);
        rows = openPanel(area, R.id.okini_button);
        // After the reorder, row 1 is NISHISHINJUKU, so the plan text checked next is the one its
        // hotel page shows.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        page = hotelPage(main);
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("【朝食ビュッフェ付】スタンダードツイン"));

        // The long-press menu opens a hotel page, and deletes one entry with its toast.
        menu(openPanel(page, R.id.okini_button), 0, "宿・ホテルの詳細をみる");
        page = hotelPage(main);
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("銀座フレンチ朝食付きプラン"));
        rows = openPanel(page, R.id.okini_button);
        panel = page.findViewById(R.id.sub);
        // Deleting row 0 removes GINZA and leaves a single entry; the edit button is then hidden,
        // since reordering needs at least two.
        menu(rows, 0, "お気に入りから削除する");
        assertEquals(GINZA + "\nをお気に入りから削除しました。", AppHost.lastToast());
        assertEquals(Arrays.asList(NISHISHINJUKU), names(rows));
        assertFalse(panel.findViewById(R.id.favorite_edit_button).isShown());
        // Deleting the last entry must show list_none and also empty the stored list, not just the
        // view.
        menu(rows, 0, "お気に入りから削除する");
        assertTrue(panel.findViewById(R.id.list_none).isShown());
        assertTrue(ResourceManager.get(UserData.class).readFavorite().isEmpty());
    }

    @Test
    public void historyOfOpenedHotelPagesIsListedReorderedKeptOpenedAndDeleted() {
        MainActivity main = AppHost.launch();
        // History is recorded simply by opening hotel pages: GINZA then NISHISHINJUKU gives the
        // same newest-first order as the favorites test, with no add button involved.
        AreaActivity area = tokyo(main);
        ListView rows = openPanel(area, R.id.history_button);
        // The history panel's empty view sits under R.id.history, not under R.id.sub like the
        // favorites panel.
        assertTrue(area.findViewById(R.id.history).findViewById(R.id.list_none).isShown());
        assertEquals(0, rows.getChildCount());
        AppHost.tap(area.findViewById(R.id.history_end_button));
        HotelListActivity list = search(main, area);
        openHotel(main, list, 2);
        AppHost.back(main);
        PlanListActivity page = openHotel(main, showList(main), 0);

        rows = openPanel(page, R.id.history_button);
        View panel = page.findViewById(R.id.history);
        assertEquals(Arrays.asList(NISHISHINJUKU, GINZA), names(rows));
        waitForPhotos(rows);
        assertTrue(panel.findViewById(R.id.history_edit_button).isShown());
        AppHost.tap(panel.findViewById(R.id.history_edit_button));
        assertEquals("右側のアイコンをドラッグして並び替え", AppHost.lastToast());
        drag(rows, 1, 0);
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(rows));
        AppHost.tap(panel.findViewById(R.id.history_end_button));
        AppHost.back(main);
        // Reading the panel from the hotel list screen shows the dragged order was stored.
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(openPanel(showList(main), R.id.history_button)));

        main = AppHost.restart(main);
        rows = openPanel(main.getCurrentActivity(), R.id.history_button);
        assertEquals(Arrays.asList(GINZA, NISHISHINJUKU), names(rows));
        // Row 0 after the restart is GINZA, so its page must show the Ginza plan.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        page = hotelPage(main);
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("銀座フレンチ朝食付きプラン"));

        // Row 1 is still NISHISHINJUKU, even though GINZA was just opened from this panel.
        menu(openPanel(page, R.id.history_button), 1, "宿・ホテルの詳細をみる");
        page = hotelPage(main);
        assertTrue(AppHost.texts(page.getWindow().getDecorView()).contains("【朝食ビュッフェ付】スタンダードツイン"));
        rows = openPanel(page, R.id.history_button);
        // The toast names GINZA as row 0, so opening hotels from the history panel did not move
        // the opened hotel to the top.
        menu(rows, 0, "閲覧履歴から削除する");
        assertEquals(GINZA + "\nを閲覧履歴から削除しました。", AppHost.lastToast());
        assertEquals(Arrays.asList(NISHISHINJUKU), names(rows));
        assertFalse(page.findViewById(R.id.history_edit_button).isShown());
        // The stored history must match the single row left in the panel.
        assertEquals(1, ResourceManager.get(UserData.class).readHistory().size());
    }

    /** A hotel opened from the list's favorites panel leaves the list's own search as it was. */
    @Test
    public void hotelOpenedFromThePanelLeavesTheListsSearch() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = search(main, tokyo(main));
        // Keeps the original search's result text, so it can be compared after the panel's hotel
        // page is closed.
        String found = AppHost.resultText(list);
        AppHost.tap(openHotel(main, list, 2).findViewById(R.id.okini_puls_button));
        AppHost.back(main);
        ListView rows = openPanel(showList(main), R.id.okini_button);
        // GINZA is the only favorite, so row 0 opens its page over the hotel list.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        hotelPage(main);
        AppHost.back(main);

        // Tapping order_rate_radio runs the list again. The wait ends once GINZA heads the list,
        // and the result text must then still equal the one recorded, so the panel's page left the
        // list's search alone.
        ListView hotels = showList(main).findViewById(R.id.hotel_list).findViewById(R.id.listView);
        AppHost.tap(list.findViewById(R.id.order_rate_radio));
        AppHost.waitFor(() -> hotels.getChildCount() > 0 && AppHost.texts(hotels.getChildAt(0)).contains(GINZA));
        assertEquals(found, AppHost.resultText(list));
    }

    /**
     * A favorite kept without an image URL is looked up by its hotel number and shows the hotel's
     * photo; a history entry without one gets the error image and the next entries still load.
     */
    @Test
    public void entriesWithoutImageUrlGetTheirThumbnails() {
        MainActivity main = AppHost.launch();
        UserData userData = ResourceManager.get(UserData.class);
        // The favorite has a null URL, so its photo can only come from looking up hotel 10009.
        userData.saveFavorite(Arrays.asList(entry("10009", "京の宿 祇園しらかわ", null)));
        // History row 0 has no URL and row 1 has one; waiting on row 1 proves the entry after the
        // failing one still loads.
        userData.saveHistory(Arrays.asList(entry("10002", "渋谷ステーションイン", null),
                entry("10009", "京の宿 祇園しらかわ", "http://localhost:18765/images/h10009.png")));
        Activity top = main.getCurrentActivity();
        ListView favorites = openPanel(top, R.id.okini_button);
        waitForPhotos(favorites);
        AppHost.back(main);
        // BACK closed the favorites panel, so the history panel opens on the same top screen.
        ListView history = openPanel(top, R.id.history_button);
        AppHost.waitFor(() -> isPhoto(history.getChildAt(1)));
        // Bitmap.sameAs compares size, configuration and pixels, so a freshly decoded readerr
        // bitmap matches the one the row shows.
        assertTrue(thumbnail(history.getChildAt(0)).sameAs(readerr(history)));
    }

    // ---------------------------------------------------------------- screens

    /** Top screen -> Kanto -> Tokyo: the area screen. */
    private static AreaActivity tokyo(MainActivity main) {
        // Both pairs are points on the map images, so they follow those images' layout and not the
        // screen size.
        AreaActivity area = AppHost.tapRegion(main, 260, 240);
        AppHost.tapAreaMap(area, 86, 200);
        return area;
    }

    /** Searches the whole prefecture (10001-10006) and shows the list. */
    private static HotelListActivity search(MainActivity main, AreaActivity area) {
        // waitForScreen returns once HotelListActivity is current; the further wait for "全" in the
        // result text holds until the search answer is shown.
        AppHost.tap(area.findViewById(R.id.button));
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        AppHost.waitFor(() -> AppHost.resultText(list).contains("全"));
        return showList(main);
    }

    private static HotelListActivity showList(MainActivity main) {
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        // The list view is looked up inside the hotel_list container; a null means another view is
        // showing there.
        if (list.findViewById(R.id.hotel_list).findViewById(R.id.listView) == null)
            AppHost.tap(list.findViewById(R.id.list_button));
        return list;
    }

    /** A hotel row, then the preview's "all plans" footer: the hotel page. */
    private static PlanListActivity openHotel(MainActivity main, HotelListActivity list, int row) {
        ListView hotels = list.findViewById(R.id.hotel_list).findViewById(R.id.listView);
        // getView builds row 2 from the adapter instead of reading a laid-out child, so it works
        // before layout; the position and id passed are both row.
        hotels.performItemClick(hotels.getAdapter().getView(row, null, hotels), row, row);
        // The plan preview loads its list asynchronously, so the footer lookup waits until the
        // plan_list container holds a listView.
        AppHost.waitFor(() -> list.findViewById(R.id.plan_list).findViewById(R.id.listView) != null);
        ListView plans = list.findViewById(R.id.plan_list).findViewById(R.id.listView);
        // Selecting the last plan scrolls the footer with next_button into place, and idle lets
        // the list lay it out before the tap.
        plans.setSelection(plans.getCount() - 1);
        AppHost.idle();
        AppHost.tap(list.findViewById(R.id.next_button));
        return hotelPage(main);
    }

    private static PlanListActivity hotelPage(MainActivity main) {
        // Waiting for both the screen type and "全" in its result text means the hotel page has its
        // plans before any assertion reads them.
        AppHost.waitFor(() -> main.getCurrentActivity() instanceof PlanListActivity
                && AppHost.resultText(main.getCurrentActivity()).contains("全"));
        return (PlanListActivity) main.getCurrentActivity();
    }

    // ---------------------------------------------------------------- panels

    /** Taps the favorites or history button and returns the panel's list. */
    private static ListView openPanel(Activity screen, int button) {
        AppHost.tap(screen.findViewById(button));
        // Any button other than okini_button is treated as the history button, so callers must
        // pass one of the two ids.
        return button == R.id.okini_button
                ? screen.findViewById(R.id.sub).findViewById(R.id.favorite_sortable_list)
                : screen.findViewById(R.id.history).findViewById(R.id.history_sortable_list);
    }

    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<String>();
        // Only laid-out children are read, taking the first text of each, so an empty panel gives
        // an empty list and scrolled-off rows are missed.
        for (int i = 0; i < rows.getChildCount(); i++)
            names.add(AppHost.texts(rows.getChildAt(i)).get(0));
        return names;
    }

    /** Long-presses a row and picks an item of its menu. */
    private static void menu(ListView rows, int row, String item) {
        // The menu must be an AlertDialog, because it is read from ShadowDialog's latest dialog
        // after idle lets it show; item must match a menu text exactly.
        rows.getChildAt(row).performLongClick();
        AppHost.idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = AppHost.texts(items).indexOf(item);
        items.performItemClick(items.getChildAt(i), i, i);
        AppHost.idle();
    }

    /** Puts a finger on the row's sort handle, moves it onto another row and lifts it. */
    private static void drag(ListView rows, int from, int to) {
        drag(rows, from, to, MotionEvent.ACTION_UP);
    }

    /** Drags a row's handle over another row, then ends the gesture with the given action. */
    private static void drag(ListView rows, int from, int to, int endAction) {
        AppHost.idle();
        View row = rows.getChildAt(from);
        // Both panels' rows use favorite_sort_image, which is why the history tests drag with the
        // same helper.
        View handle = row.findViewById(R.id.favorite_sort_image);
        // x is the handle's horizontal centre; y adds the row's top to the handle's offset inside
        // the row, e.g. row top 120, handle top 10 and height 40 give y = 150.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Two pixels below the target row's top keeps the finger inside that row rather than on
        // the boundary.
        float y2 = rows.getChildAt(to).getTop() + 2;
        // All three events share down time t and are 50 ms apart, so the list sees them as one
        // gesture; idle after each lets the panel react first.
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.idle();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y2, 0));
        AppHost.idle();
        // ACTION_UP ends the drag and commits it, while cancelledDragKeepsTheOrder passes
        // ACTION_CANCEL here.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, endAction, x, y2, 0));
        AppHost.idle();
    }

    private static void waitForPhotos(ListView rows) {
        AppHost.waitFor(() -> photos(rows));
    }

    private static boolean photos(ListView rows) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (!isPhoto(rows.getChildAt(i)))
                return false;
        // Returns false for a panel with no rows yet, so waitForPhotos keeps waiting rather than
        // passing on an empty list.
        return rows.getChildCount() > 0;
    }

    /** The row shows a loaded picture that is not the error image. */
    private static boolean isPhoto(View row) {
        // A null row, such as a child that is not laid out yet, counts as not loaded; otherwise
        // the "progress" view must be hidden and the image must differ from readerr.
        return row != null && row.findViewWithTag("progress").getVisibility() != View.VISIBLE
                && thumbnail(row) != null && !thumbnail(row).sameAs(readerr(row));
    }

    private static android.graphics.Bitmap thumbnail(View row) {
        ImageView image = row.findViewWithTag("image");
        // The cast assumes the image holds a BitmapDrawable; any other drawable type would throw
        // ClassCastException.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static android.graphics.Bitmap readerr(View view) {
        // Decodes the resource again on every call, so each comparison uses a new bitmap.
        return BitmapFactory.decodeResource(view.getResources(), R.drawable.readerr);
    }

    /**
     * Builds an entry directly, without going through a hotel page; url may be null to force a
     * lookup by hotel number.
     */
    private static Favorite entry(String no, String name, String url) {
        Favorite entry = new Favorite();
        entry.setHotelNo(no);
        entry.setHotelName(name);
        entry.setHotelAddress("-");
        entry.setHotelUrl(url);
        return entry;
    }

    /** A favorite whose hotel is no longer listed gets the error image; the next one still loads. */
    @Test
    public void favoriteOfAHotelNoLongerListedGetsTheErrorImage() {
        MainActivity main = AppHost.launch();
        // Row 0 cannot be looked up; waiting on row 1 first makes sure loading went past it before
        // row 0 is checked.
        ResourceManager.get(UserData.class).saveFavorite(Arrays.asList(
                entry("19999", "閉館したホテル", null), entry("10009", "京の宿 祇園しらかわ", null)));
        ListView favorites = openPanel(main.getCurrentActivity(), R.id.okini_button);
        AppHost.waitFor(() -> isPhoto(favorites.getChildAt(1)));
        assertTrue(thumbnail(favorites.getChildAt(0)).sameAs(readerr(favorites)));
    }

    /** A drag that the system cancels leaves the favorites and the history in their order. */
    @Test
    public void cancelledDragKeepsTheOrder() {
        MainActivity main = AppHost.launch();
        UserData userData = ResourceManager.get(UserData.class);
        // Both lists hold NISHISHINJUKU then GINZA, and each panel then drags GINZA up with
        // ACTION_CANCEL.
        List<Favorite> saved = Arrays.asList(entry("10001", NISHISHINJUKU, null), entry("10003", GINZA, null));
        userData.saveFavorite(saved);
        userData.saveHistory(saved);
        Activity top = main.getCurrentActivity();
        for (int button : new int[] {R.id.okini_button, R.id.history_button}) {
            ListView rows = openPanel(top, button);
            // Picks the panel root, and below the matching edit button, that belongs to the button
            // being tested.
            View panel = top.findViewById(button == R.id.okini_button ? R.id.sub : R.id.history);
            AppHost.tap(panel.findViewById(button == R.id.okini_button
                    ? R.id.favorite_edit_button : R.id.history_edit_button));
            drag(rows, 1, 0, MotionEvent.ACTION_CANCEL);
            assertEquals(Arrays.asList(NISHISHINJUKU, GINZA), names(rows));
            // BACK closes the panel, so the next pass of the loop opens its panel on the same top
            // screen.
            AppHost.back(main);
        }
        // The stored first entries must be unchanged too, not only the rows on screen.
        assertEquals("10001", userData.readFavorite().get(0).getHotelNo());
        assertEquals("10001", userData.readHistory().get(0).getHotelNo());
    }
}
