/*
 * Drives the launched app through the tab bar, the BACK key, the update check and the page-view
 * reports. Results are read from the views, the latest toast, the latest dialog and the log.
 * searchKinki is the shared path from the Japan map to a loaded hotel list. The update tests count
 * requests by log lines under the TabihikakuNet tag, so that tag is made loggable before each
 * launch. Every test ends in AppHost.settle.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.act1.TopActivity;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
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
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-4: the tab host, leaving the app, the update check and the analytics reports. */
@RunWith(RobolectricTestRunner.class)
public class TabHostJobsTest {

    @After
    public void settle() {
        AppHost.settle();
    }

    /** Opens 近畿 from the Japan map and searches the whole region. */
    static HotelListActivity searchKinki(MainActivity main) {
        // tapRegion scales the image point by 0.8, so the touch lands at (89.6, 206.4) in the map
        // view's coordinates.
        AreaActivity area = AppHost.tapRegion(main, 112, 258);
        // The fragment tagged serch holds the search button; tapping it starts the hotel request.
        AppHost.tap(area.getFragmentManager().findFragmentByTag("serch").getView()
                .findViewById(R.id.button));
        // The list screen appears before the request's answer fills it, so the test waits for the
        // screen class first and then for the count line.
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        AppHost.waitFor(() -> AppHost.texts(list.getWindow().getDecorView()).contains("4軒／全4軒"));
        return list;
    }

    @Test
    public void tappingTheCurrentTabReturnsItsStackToTheTopScreen() {
        MainActivity main = AppHost.launch();
        searchKinki(main);
        LinearLayout tabs = main.findViewById(R.id.tabs);
        assertTrue(tabs.isShown());
        // Only one tab exists, so the bar shows exactly this one label.
        assertEquals("[トップ]", AppHost.texts(tabs).toString());
        // Tapping the tab that is already current takes its stack from the hotel list back to
        // TopActivity.
        AppHost.tap(tabs.getChildAt(0));
        assertTrue(main.getCurrentActivity() instanceof TopActivity);
        assertTrue(main.getCurrentActivity().findViewById(R.id.japan).isShown());
    }

    @Test
    public void backAtTheRootShowsTheToastAndASecondBackExits() {
        MainActivity main = AppHost.launch();
        // The first BACK at the root only shows the toast, and the activity keeps running until
        // the second.
        AppHost.back(main);
        assertEquals("[戻る]をもう一度押して終了", AppHost.lastToast());
        assertFalse(main.isFinishing());
        AppHost.back(main);
        assertTrue(main.isFinishing());
    }

    /**
     * Changes the version name the package manager reports for the app, so the next launch sees
     * the given version.
     */
    static void installedVersion(String versionName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .versionName = versionName;
    }

    /** The update checks made so far (the app's debug log names each request it sends). */
    static int updateRequests() {
        int n = 0;
        // The count covers every launch made within the test, which is why the second launch below
        // can be checked against 1.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TabihikakuNet"))
            if (item.msg.contains("checkUpdate:"))
                n++;
        return n;
    }

    @Test
    public void preInstalledBuildIsOfferedTheNewApkAtMostOnceADay() {
        installedVersion("1.0p");
        // Made loggable before the launch, whose request is the one counted.
        ShadowLog.setLoggable("TabihikakuNet", Log.DEBUG);
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ホテル検索の新しいバージョンがあります。ダウンロードしますか？",
                shadowOf(dialog).getMessage().toString());
        // The positive button starts an ACTION_VIEW intent for the newer APK, which is read back
        // as the activity's next started intent.
        AppHost.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent opened = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:18765/apk/hotel-1.1p.apk", opened.getDataString());
        assertEquals(1, updateRequests());

        // The second launch in the same test sends nothing, so the count stays at 1.
        AppHost.launch();
        assertEquals(1, updateRequests());
    }

    @Test
    public void otherBuildsMakeNoRequestAndTheNewestGetsNoDialog() {
        // A version name without the p suffix makes no request at all.
        installedVersion("1.0");
        ShadowLog.setLoggable("TabihikakuNet", Log.DEBUG);
        AppHost.launch();
        assertEquals(0, updateRequests());

        // 1.1p is the version of the offered APK, so the check is sent but no dialog follows.
        installedVersion("1.1p");
        AppHost.launch();
        assertEquals(1, updateRequests());
        // Waiting for LastUpdateTime to be written shows the answer was handled; the idle after it
        // runs anything the answer posted before the dialog is checked.
        AppHost.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).contains("LastUpdateTime"));
        AppHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hotelSearchPageViewsReachTheTracker() {
        MainActivity main = AppHost.launch();
        searchKinki(main);
        List<String> views = new ArrayList<String>();
        // Each trackPageView log line is one page view, with the prefix cut off.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker"))
            if (item.msg.startsWith("trackPageView: "))
                views.add(item.msg.substring("trackPageView: ".length()));
        // Two views: the top page at launch, then the hotel search; the message shows the whole
        // list on failure.
        assertEquals(views.toString(), 2, views.size());
        assertEquals("/?from=android", views.get(0));
        assertTrue(views.get(1), views.get(1).startsWith("/area/hotels?")
                && views.get(1).contains("rg=r07") && views.get(1).endsWith("&from=android"));
    }
}
