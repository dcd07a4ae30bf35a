/*
 * Robolectric tests that drive the area screen, the hotel list and the plan page through their
 * condition rows and the panel each row opens. Each test then checks the search the app logged and
 * the count the result screen shows. kanto() begins every test: it raises the log level, launches
 * the app into main and opens the region screen, and search and kantoHotels build on it. Helpers
 * find rows by their first text, pick list entries by scrolling to them, and read the last logged
 * search. Tests that take the server down start it again in finally.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.app.SoundEffectPlayer;
import jp.ne.calmebex.travel.hotel.common.FlowLayout;
import jp.ne.calmebex.travel.hotel.common.Rotate3dAnimation;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;
import jp.ne.calmebex.travel.hotel.sub.BudgetFragment;
import jp.ne.calmebex.travel.hotel.sub.CompanyFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Job 10: the condition panels of the area screen, the hotel list and the hotel page, from their
 * rows to the answer of the next search (Kanto: 6 hotels, 10001-10006).
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionPanelJobsTest {

    @After
    public void settle() {
        // JUnit runs this after every test, whether it passes or fails.
        AppHost.settle();
    }

    /**
     * Set by kanto() and read by search and the room-type test to wait for the next screen, so
     * every test must go through kanto() first.
     */
    private MainActivity main;

    /** The Kanto region's screen (region r03), with the app's request log on. */
    private AreaActivity kanto() {
        // sent() reads the log under this tag, so the tag's level is raised before the app starts.
        ShadowLog.setLoggable("TabihikakuNet", Log.DEBUG);
        main = AppHost.launch();
        return AppHost.tapRegion(main, 260, 240);
    }

    private static View fragment(Activity host, String tag) {
        // findFragmentByTag gives null for an unknown tag, so a wrong tag fails here with a
        // NullPointerException.
        return host.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The condition row whose first shown text is the given title. */
    private static View row(View conditions, String title) {
        ViewGroup list = (ViewGroup) conditions.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppHost.texts(list.getChildAt(i));
            // Only the first text counts, so a row without a title is found by its first shown
            // value; the first matching row wins.
            if (!texts.isEmpty() && texts.get(0).equals(title))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + AppHost.texts(list));
    }

    private static String value(View conditions, String title) {
        return ((TextView) row(conditions, title).findViewById(R.id.value_text)).getText().toString();
    }

    private static View panel(Activity host) {
        return host.getFragmentManager().findFragmentByTag("sub_condition").getView();
    }

    /** Taps the list row showing the text, scrolling to it. */
    private static void pick(ListView list, String text) {
        for (int p = 0; p < list.getCount(); p++) {
            // ListView keeps children only for positions on screen, so each position is scrolled
            // into view and its child is found at p minus the first visible position.
            list.setSelection(p);
            AppHost.idle();
            View v = list.getChildAt(p - list.getFirstVisiblePosition());
            if (v != null && AppHost.texts(v).contains(text)) {
                // performItemClick with the adapter's id acts as a user's tap on that row.
                list.performItemClick(v, p, list.getItemIdAtPosition(p));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // Searches depth-first, children in order, and returns the first ListView it meets, or
        // null when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    /** The last search the app sent to the server, as it logs it. */
    private static String sent() {
        String last = null;
        // Each match overwrites the last, so the latest logged search wins; the result is null
        // when no search was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TabihikakuNet"))
            if (item.msg.contains("search.json"))
                last = item.msg;
        return last;
    }

    /** Waits for the hotel or plan count the screen shows. */
    private static void waitCount(Activity screen, String expected) {
        try {
            AppHost.waitFor(() -> AppHost.resultText(screen).equals(expected));
        } catch (AssertionError e) {
            // waitFor reports a timeout as an AssertionError; assertEquals then fails again with
            // both the expected count and the shown count.
            assertEquals(expected, AppHost.resultText(screen));
        }
    }

    /** The search button of the area screen, then the hotel list's answer. */
    private HotelListActivity search(View conditions) {
        AppHost.tap(conditions.findViewById(R.id.button));
        // The new screen is reached from main; the result text is awaited next because the count
        // arrives only with the search answer.
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        AppHost.waitFor(() -> AppHost.resultText(list).length() > 0);
        return list;
    }

    private HotelListActivity kantoHotels() {
        // "serch" is the tag of the area screen's condition fragment; Kanto's default answer,
        // "5軒／全6軒", is where the list tests start.
        HotelListActivity list = search(fragment(kanto(), "serch"));
        waitCount(list, "5軒／全6軒");
        return list;
    }

    private static View hotelConditions(HotelListActivity list) {
        AppHost.tap(list.findViewById(R.id.condition_button));
        return fragment(list, "condition");
    }

    /** The texts of the hotel list overlay (portrait). */
    private static List<String> hotelRows(HotelListActivity list) {
        AppHost.tap(list.findViewById(R.id.list_button));
        View rows = fragment(list, "list");
        // The overlay's rows arrive after the fragment, so this waits for the first list child
        // before reading texts.
        AppHost.waitFor(() -> listIn(rows).getChildCount() > 0);
        return AppHost.texts(rows);
    }

    // ---------------------------------------------------------------- 10a calendar

    private static ViewAnimator flipper(Activity host) {
        return (ViewAnimator) panel(host).findViewById(R.id.viewFlipper);
    }

    private static String month(ViewAnimator flipper) {
        return ((TextView) flipper.getCurrentView().findViewById(R.id.calendar_date)).getText().toString();
    }

    private static String month(Calendar day) {
        // Uses the same pattern as the month header, so two months compare as strings.
        return new SimpleDateFormat("yyyy年M月", Locale.JAPAN).format(day.getTime());
    }

    /** A finger put down at x0 and lifted at x1 on the month page. */
    private static void stroke(ViewAnimator flipper, float x0, float x1, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart with no move between them. Equal x0 and x1 act as a tap on a
        // day; x0 right of x1 swipes to the next month.
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x1, y, 0));
        AppHost.idle();
    }

    /** The cell of the day in the month shown (the days between the page's two "1"s). */
    private static TextView cell(ViewAnimator flipper, int day) {
        ViewGroup page = (ViewGroup) flipper.getCurrentView();
        boolean inMonth = false;
        for (int r = 0; r < page.getChildCount(); r++) {
            // Rows that are not TableRows, such as headers, are skipped; every cell of a TableRow
            // is taken to be a TextView.
            if (!(page.getChildAt(r) instanceof TableRow))
                continue;
            TableRow week = (TableRow) page.getChildAt(r);
            for (int c = 0; c < week.getChildCount(); c++) {
                TextView cell = (TextView) week.getChildAt(c);
                // A page also shows the end of the month before and the start of the month after.
                // The first "1" opens the shown month and the second closes it, so numbers before
                // and after are skipped.
                if (cell.getText().toString().equals("1"))
                    inMonth = !inMonth;
                if (inMonth && cell.getText().toString().equals(String.valueOf(day)))
                    return cell;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /** Turns the months with the buttons to the day's month; returns the day's cell. */
    private static TextView show(ViewAnimator flipper, Calendar day) throws Exception {
        Calendar shown = Calendar.getInstance();
        shown.setTime(new SimpleDateFormat("yyyy年M月", Locale.JAPAN).parse(month(flipper)));
        // MONTH is zero-based. Example: with November of year Y shown and a day in February of
        // Y+1, this gives 12 + 1 - 10 = 3 taps on Next; a negative count taps Prev instead.
        int turns = (day.get(Calendar.YEAR) - shown.get(Calendar.YEAR)) * 12
                + day.get(Calendar.MONTH) - shown.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(turns); i++)
            AppHost.tap(flipper.getCurrentView().findViewById(turns < 0 ? R.id.btnPrev : R.id.btnNext));
        assertEquals(month(day), month(flipper));
        return cell(flipper, day.get(Calendar.DATE));
    }

    private static void tapDay(ViewAnimator flipper, Calendar day) throws Exception {
        TextView cell = show(flipper, day);
        int[] at = new int[2];
        int[] origin = new int[2];
        cell.getLocationInWindow(at);
        flipper.getLocationInWindow(origin);
        // The cell's position inside the flipper is its window position less the flipper's; adding
        // half the cell's size aims at its centre.
        float x = at[0] - origin[0] + cell.getWidth() / 2f;
        stroke(flipper, x, x, at[1] - origin[1] + cell.getHeight() / 2f);
    }

    private static Calendar today(int plusDays) {
        Calendar day = Calendar.getInstance();
        // Built from the device clock, so the expected months and days follow the date the test
        // runs on.
        day.add(Calendar.DATE, plusDays);
        return day;
    }

    /** The first holiday of Data/HolidayMaster.plist that falls on a weekday from the day after tomorrow. */
    private static Calendar weekdayHoliday() throws Exception {
        // Read from the source tree, so the test must run with the module directory as its working
        // directory.
        String plist = new String(Files.readAllBytes(Paths.get("src/main/assets/Data/HolidayMaster.plist")),
                StandardCharsets.UTF_8);
        // One pattern with two branches. A four-digit year key fills group 1 and sets the year for
        // the month and day entries that follow it, which fill groups 2 and 3.
        Matcher m = Pattern.compile("<key>(\\d{4})</key>|<key>month</key>\\s*<integer>(\\d+)</integer>"
                + "\\s*<key>day</key>\\s*<integer>(\\d+)</integer>").matcher(plist);
        int year = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                year = Integer.parseInt(m.group(1));
                continue;
            }
            // Calendar months start at 0, hence the minus one.
            Calendar day = new GregorianCalendar(year, Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
            int weekday = day.get(Calendar.DAY_OF_WEEK);
            // The holiday is midnight of its day, while today(1) is tomorrow at the current time,
            // so tomorrow itself never counts as after it.
            if (day.after(today(1)) && weekday != Calendar.SUNDAY && weekday != Calendar.SATURDAY)
                return day;
        }
        throw new AssertionError("no weekday holiday ahead");
    }

    @Test
    public void checkInDateFromTheCalendarIsSentAndPastOrFarDaysAreRefused() throws Exception {
        AreaActivity area = kanto();
        View conditions = fragment(area, "serch");
        // Kept to prove that the refused days below leave the row unchanged.
        String todayText = value(conditions, "宿泊日");
        AppHost.tap(row(conditions, "宿泊日"));
        ViewAnimator flipper = flipper(area);
        assertEquals(month(today(0)), month(flipper));
        // The first of next month; only its year and month are compared.
        Calendar next = today(0);
        next.set(Calendar.DATE, 1);
        next.add(Calendar.MONTH, 1);
        // A right-to-left stroke moves one month on; the reverse stroke comes back.
        stroke(flipper, 250, 50, 100);
        assertEquals(month(next), month(flipper));
        stroke(flipper, 50, 250, 100);
        assertEquals(month(today(0)), month(flipper));
        AppHost.tap(flipper.getCurrentView().findViewById(R.id.btnNext));
        assertEquals(month(next), month(flipper));

        // A weekday holiday takes the Sunday colour.
        TextView holiday = show(flipper, weekdayHoliday());
        TextView sunday = (TextView) flipper.getCurrentView().findViewById(R.id.sunday_label);
        // The Sunday column header supplies the colour a holiday must share.
        assertEquals(sunday.getCurrentTextColor(), holiday.getCurrentTextColor());

        tapDay(flipper, today(-1));
        assertEquals("過去の日付は選択できません。", AppHost.lastToast());
        // 254 days ahead is refused with its own message, and the chosen date stays unset.
        tapDay(flipper, today(254));
        assertEquals("8ヶ月半以上先の宿泊日は指定できません。（最大254日）", AppHost.lastToast());
        AppHost.tap(panel(area).findViewById(R.id.button));
        // Closing the panel after the two refusals keeps the date that was shown before.
        assertEquals(todayText, value(conditions, "宿泊日"));

        // A Friday night: hotel 10001's cheapest plan is closed, so its price per person rises to 11,000.
        Calendar friday = today(2);
        // The first Friday at least two days ahead, so it is never today or tomorrow.
        while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY)
            friday.add(Calendar.DATE, 1);
        AppHost.tap(row(conditions, "宿泊日"));
        tapDay(flipper(area), friday);
        AppHost.tap(panel(area).findViewById(R.id.button));
        // The row shows the month, the day and the weekday mark for Friday.
        assertEquals(new SimpleDateFormat("M月d日", Locale.JAPAN).format(friday.getTime()) + "(金)",
                value(conditions, "宿泊日"));
        HotelListActivity list = search(conditions);
        // The request carries the date in sd as yyyyMMdd; the logged line is the failure message,
        // so a mismatch shows what was sent.
        assertTrue(sent(), sent().contains("sd=" + new SimpleDateFormat("yyyyMMdd").format(friday.getTime())));
        List<String> rows = hotelRows(list);
        // In the overlay texts, a hotel's price directly follows its name.
        assertEquals("11,000円", rows.get(rows.indexOf("ホテル西新宿ガーデン") + 1));
    }

    // ---------------------------------------------------------------- 10b-10f

    @Test
    public void nightsAreSent() {
        AreaActivity area = kanto();
        View conditions = fragment(area, "serch");
        AppHost.tap(row(conditions, "宿泊日数"));
        pick(listIn(panel(area)), "7泊");
        assertEquals("7泊", value(conditions, "宿泊日数"));
        HotelListActivity list = search(conditions);
        // sn carries the number of nights.
        assertTrue(sent(), sent().contains("sn=7"));
        // Seven nights take in a Friday, when hotel 10001's cheapest plan is closed.
        List<String> rows = hotelRows(list);
        assertEquals("11,000円", rows.get(rows.indexOf("ホテル西新宿ガーデン") + 1));
    }

    @Test
    public void personsAndRoomsAreSent() {
        AreaActivity area = kanto();
        View conditions = fragment(area, "serch");
        AppHost.tap(row(conditions, "人数"));
        View panel = panel(area);
        // Each spinner opens its own list inside the panel, which is picked like any other list.
        AppHost.tap(panel.findViewById(R.id.spinner1));
        pick(listIn(panel), "3人部屋");
        AppHost.tap(panel.findViewById(R.id.spinner2));
        pick(listIn(panel), "5室");
        // okBtn confirms both choices, and the row then joins them.
        AppHost.tap(panel.findViewById(R.id.okBtn));
        assertEquals("3人部屋 × 5室", value(conditions, "人数"));
        // Only hotels 10005 and 10006 have a plan for 3 persons with 5 rooms free.
        waitCount(search(conditions), "2軒／全2軒");
    }

    @Test
    public void budgetIsSentFromTheHotelListAndAWrongRangeIsRefused() {
        HotelListActivity list = kantoHotels();
        View conditions = hotelConditions(list);
        AppHost.tap(row(conditions, "予算"));
        View panel = panel(list);
        AppHost.tap(panel.findViewById(R.id.spinner1));
        // A lower bound above the upper bound is refused: the toast appears, the budget panel
        // stays open and the row keeps its old value.
        pick(listIn(panel), "10,000");
        AppHost.tap(panel.findViewById(R.id.spinner2));
        pick(listIn(panel), "7,000");
        AppHost.tap(panel.findViewById(R.id.okBtn));
        assertEquals("予算指定に誤りがあります。", AppHost.lastToast());
        assertTrue(list.getFragmentManager().findFragmentByTag("sub_condition") instanceof BudgetFragment);
        assertEquals("指定なし", value(conditions, "予算"));

        AppHost.tap(panel.findViewById(R.id.spinner1));
        // With no lower bound the range is valid, and the row shows only the upper limit.
        pick(listIn(panel), "下限なし");
        AppHost.tap(panel.findViewById(R.id.okBtn));
        assertEquals(" ~ 7,000円　(1名あたり)", value(conditions, "予算"));
        // On the hotel list, SearchButton searches again in the same activity, so the count is
        // awaited on the same screen.
        AppHost.tap(conditions.findViewById(R.id.SearchButton));
        // Up to 7,000 yen per person: hotels 10002 and 10005.
        waitCount(list, "2軒／全2軒");
    }

    @Test
    public void mealIsSentFromTheHotelList() {
        HotelListActivity list = kantoHotels();
        View conditions = hotelConditions(list);
        AppHost.tap(row(conditions, "食事"));
        // Picking a meal sets the row at once, with no confirm button.
        pick(listIn(panel(list)), "朝夕食付き");
        assertEquals("朝夕食付き", value(conditions, "食事"));
        AppHost.tap(conditions.findViewById(R.id.SearchButton));
        // Breakfast and dinner: hotels 10003 and 10005.
        waitCount(list, "2軒／全2軒");
    }

    @Test
    public void roomTypeIsSentFromTheHotelPage() {
        HotelListActivity list = kantoHotels();
        hotelRows(list);
        // Opening a hotel from the overlay adds the "plan" fragment only after a delay, hence the
        // wait.
        pick(listIn(fragment(list, "list")), "銀座みゆき通りホテル");
        AppHost.waitFor(() -> list.getFragmentManager().findFragmentByTag("plan") != null);
        ListView plans = listIn(fragment(list, "plan"));
        // next_button sits in the last row, which exists as a view only once it is scrolled into
        // sight.
        plans.setSelection(plans.getCount() - 1);
        AppHost.idle();
        AppHost.tap(plans.findViewById(R.id.next_button));
        PlanListActivity page = AppHost.waitForScreen(main, PlanListActivity.class);
        // Plan counts use 件 where hotel counts use 軒.
        waitCount(page, "3件／全3件");
        AppHost.tap(page.findViewById(R.id.condition_button));
        View conditions = fragment(page, "condition");
        AppHost.tap(row(conditions, "部屋"));
        pick(listIn(panel(page)), "ダブル");
        assertEquals("ダブル", value(conditions, "部屋"));
        AppHost.tap(conditions.findViewById(R.id.SearchButton));
        // Hotel 10003's double rooms: two of its three plans.
        waitCount(page, "2件／全2件");
        // rt carries the id of the chosen room type.
        assertTrue(sent(), sent().contains("rt=3"));
    }

    // ---------------------------------------------------------------- 10g kodawari

    @Test
    public void kodawariImagesFlipWithASoundAndAreSentAsHaAndPa() throws Exception {
        AreaActivity area = kanto();
        AudioManager audio = (AudioManager) area.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Sets the system stream volume before the flips whose sounds are counted below.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        View conditions = fragment(area, "serch");
        AppHost.tap(row(conditions, "こだわり"));
        ViewGroup groups = (ViewGroup) panel(area).findViewById(R.id.LinearLayout);
        List<FlowLayout> rows = new ArrayList<FlowLayout>();
        // The groups container mixes FlowLayouts with other views, so only the FlowLayouts are
        // collected.
        for (int i = 0; i < groups.getChildCount(); i++)
            if (groups.getChildAt(i) instanceof FlowLayout)
                rows.add((FlowLayout) groups.getChildAt(i));
        // Four groups of three: 温泉.., 禁煙ルーム 駅近 ペット可, 部屋食.., 朝食バイキング..
        assertEquals(4, rows.size());
        for (FlowLayout row : rows) {
            assertEquals(3, row.getChildCount());
            // Equal tops for the first and third icons show that all three fit on one row; the
            // second must lie to the right of the first.
            assertEquals(row.getChildAt(0).getTop(), row.getChildAt(2).getTop());
            assertTrue(row.getChildAt(1).getLeft() > row.getChildAt(0).getLeft());
        }
        // The second icon of the second group and the first icon of the fourth group, the two
        // choices the row and the request are checked for below.
        for (ImageView image : new ImageView[] {(ImageView) rows.get(1).getChildAt(1),
                (ImageView) rows.get(3).getChildAt(0)}) {
            Drawable off = image.getDrawable();
            image.performClick();
            assertTrue(image.getAnimation() instanceof Rotate3dAnimation);
            // The click starts the flip, but the picture changes only in the flip's second half.
            assertSame(off, image.getDrawable());
            // The second half of the flip shows the "on" image.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertNotSame(off, image.getDrawable());
        }
        // soundPool is private, so reflection reads it from the player that ResourceManager holds;
        // renaming that field breaks this test.
        Field pool = SoundEffectPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(ResourceManager.get(SoundEffectPlayer.class));
        // One playback of the sound per flip, and there were two flips.
        assertEquals(2, shadowOf(sounds).getResourcePlaybacks(R.raw.clock03).size());

        AppHost.tap(panel(area).findViewById(R.id.button));
        // The chosen entries are listed one per line.
        assertEquals("駅近\n朝食バイキング", value(conditions, "こだわり"));
        HotelListActivity list = search(conditions);
        // A hotel entry is sent as ha and a plan entry as pa, each with its value.
        assertTrue(sent(), sent().contains("ha=5") && sent().contains("pa=4"));
        // Near a station and a breakfast buffet plan: hotels 10001 and 10006.
        waitCount(list, "2軒／全2軒");
    }

    // ---------------------------------------------------------------- 10h booking sites

    private static void tapSites(HotelListActivity list, String... codes) {
        View conditions = fragment(list, "condition");
        AppHost.tap(row(conditions, "予約サイト"));
        ViewGroup icons = (ViewGroup) panel(list).findViewById(R.id.FlowLayout);
        // The icons sit in the panel's FlowLayout in this order, so a code's index is its child
        // index; each click toggles that site.
        List<String> order = List.of("KNT", "ONP", "YNV", "JTB", "RRB", "HNK", "MPL");
        for (String code : codes)
            icons.getChildAt(order.indexOf(code)).performClick();
        AppHost.tap(panel(list).findViewById(R.id.button));
    }

    @Test
    public void bookingSitesAreSentAndNoneIsRefused() {
        HotelListActivity list = kantoHotels();
        View conditions = hotelConditions(list);
        // Tapping all seven leaves none chosen, which is refused with a toast while the panel
        // stays open.
        tapSites(list, "KNT", "ONP", "YNV", "JTB", "RRB", "HNK", "MPL");
        assertEquals("必ず一つは選択してください", AppHost.lastToast());
        assertTrue(list.getFragmentManager().findFragmentByTag("sub_condition") instanceof CompanyFragment);

        ((ViewGroup) panel(list).findViewById(R.id.FlowLayout)).getChildAt(5).performClick();
        // Child 5, the sixth code in tapSites' order, was just turned back on, so exactly one site
        // is chosen when the panel closes.
        AppHost.tap(panel(list).findViewById(R.id.button));
        ViewGroup icons = (ViewGroup) row(conditions, "予約サイト").findViewById(R.id.image_layout);
        assertEquals(1, icons.getChildCount());
        AppHost.tap(conditions.findViewById(R.id.SearchButton));
        // HNK only: hotels 10002 and 10006.
        waitCount(list, "2軒／全2軒");
        // The request lists the one chosen code followed by a comma.
        assertTrue(sent(), sent().contains("st=HNK,"));

        conditions = hotelConditions(list);
        // Tapping the other six chooses all seven again; the request then joins every code with
        // hyphens, in panel order.
        tapSites(list, "KNT", "ONP", "YNV", "JTB", "RRB", "MPL");
        icons = (ViewGroup) row(conditions, "予約サイト").findViewById(R.id.image_layout);
        assertEquals(7, icons.getChildCount());
        AppHost.tap(conditions.findViewById(R.id.SearchButton));
        waitCount(list, "5軒／全6軒");
        assertTrue(sent(), sent().contains("st=KNT-ONP-YNV-JTB-RRB-HNK-MPL"));
    }

    // ---------------------------------------------------------------- 10i theme

    @Test
    public void themesComeFromTheApiAreKeptAndAreSentAsSc() throws Exception {
        AreaActivity area = kanto();
        View conditions = fragment(area, "serch");
        // The theme row has no title, so it is found by its value, which is "指定なし" until a theme
        // is chosen.
        AppHost.tap(row(conditions, "指定なし"));
        ListView themes = listIn(panel(area));
        // A count above one means the API's themes have arrived after the "指定なし" entry.
        AppHost.waitFor(() -> themes.getCount() > 1);
        List<String> shown = AppHost.texts(themes);
        assertEquals(List.of("指定なし", "温泉でのんびり", "名湯めぐり", "露天風呂付き客室", "家族旅行"), shown.subList(0, 5));
        // The answer is saved to selection.dat in the files directory and must hold "gourmet" as
        // well, not only what the first five rows show.
        String kept = new String(Files.readAllBytes(new File(area.getFilesDir(), "selection.dat").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("\"gourmet\""));
        pick(themes, "名湯めぐり");
        // The theme row shows its value only.
        row(conditions, "名湯めぐり");
        HotelListActivity list = search(conditions);
        assertTrue(sent(), sent().contains("sc=S01"));
        // Theme S01: hotel 10005 only.
        waitCount(list, "1軒／全1軒");

        // With the server down the kept themes are still listed.
        AppHost.standInDown();
        try {
            // The server is down for this block; finally starts it again so later tests find it
            // running.
            AppHost.tap(row(hotelConditions(list), "名湯めぐり"));
            // An alert dialog appears, yet the saved themes still fill the list.
            AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(AppHost.texts(listIn(panel(list))).contains("家族旅行"));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void themesWithTheServerDownAndNothingKeptShowTheErrorDialog() {
        AreaActivity area = kanto();
        // With the server down and no saved answer, the theme panel has nothing to list.
        AppHost.standInDown();
        try {
            AppHost.tap(row(fragment(area, "serch"), "指定なし"));
            AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The error dialog's title, message and button, in that order.
            assertEquals(List.of("通信エラー", "本アプリの利用には、インターネットへの接続が必要です。", "OK"),
                    AppHost.texts(dialog.getWindow().getDecorView()));
            // With nothing saved, the theme list stays empty.
            assertEquals(0, listIn(panel(area)).getCount());
        } finally {
            StandInServer.start();
        }
    }
}
