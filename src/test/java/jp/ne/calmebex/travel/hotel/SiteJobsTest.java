/*
 * Tests the booking-site screen reached from a plan of 銀座みゆき通りホテル: the tab bar hides while it is
 * open, its toolbar buttons work, and mail, share and browser actions send the expected intents.
 * Robolectric's WebView loads nothing, so the tests call the WebViewClient callbacks by hand
 * through load. Every test follows the same path: preview from the top map to the hotel's plan
 * preview, openPlan to SiteActivity, then load of the plan URL. Sharing stays disabled until that
 * first load finishes, so load must come before any action button is tapped. Page views are read
 * back from the GoogleAnalyticsTracker log tag. Short URLs are resolved over HTTP by redirect.
 */
package jp.ne.calmebex.travel.hotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;


import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.act3.PlanListActivity;
import jp.ne.calmebex.travel.hotel.act4.SiteActivity;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.host.AppHost;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Jobs 26-29: a plan on the booking site (SiteActivity), reached from the hotel list of 東京・銀座. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {

    @After
    public void settle() {
        AppHost.settle();
    }

    /**
     * tapRow matches HOTEL by substring, and the mail tests expect it as the first line of the
     * mail body and in the subject.
     */
    private static final String HOTEL = "銀座みゆき通りホテル";
    private static final String PLAN = "銀座フレンチ朝食付きプラン";
    // The server's JTB plan URL ...?pl=1&RegistFrom=aff00, with the partner value rewritten.
    private static final String JTB_URL = "https://www.jtb-yoyaku.example/hotel/10003/plan?pl=1&RegistFrom=bigjsp00";

    @Test
    public void planOpensTheSiteWithoutTabBarAndTheToolbarDrivesTheWebView() {
        MainActivity main = AppHost.launch();
        HotelListActivity list = preview(main);
        // The tab bar belongs to MainActivity, so this same view is checked both while
        // SiteActivity covers the list and after it closes.
        View tabs = main.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        SiteActivity site = openPlan(main, list, PLAN);
        assertEquals(View.GONE, tabs.getVisibility());
        WebView web = site.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();
        assertEquals(JTB_URL, shadow.getLastLoadedUrl());
        // The title bar shows the hotel's name rather than the plan's.
        assertEquals(HOTEL, AppHost.texts(site.findViewById(R.id.title_text)).get(0));

        // The first load shows its dialog; stopped, it does not count as loaded.
        shadow.pushEntryToHistory(JTB_URL);
        client.onPageStarted(web, JTB_URL, null);
        View dialog = site.findViewById(R.id.processingView);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertTrue(AppHost.texts(dialog).contains("JTB予約サイトを読み込み中..."));
        assertTrue(site.findViewById(R.id.stop_button).isEnabled());
        // Stop is tapped between start and finish, so the finish that follows counts as an aborted
        // first load: stop and share both go off, and no link page view is logged.
        AppHost.tap(site.findViewById(R.id.stop_button));
        client.onPageFinished(web, JTB_URL);
        assertFalse(site.findViewById(R.id.stop_button).isEnabled());
        assertFalse(site.findViewById(R.id.view_action_button).isEnabled());
        assertTrue(pageViews("link").isEmpty());

        // Reload starts the first load over from the plan URL (not WebView.reload).
        AppHost.tap(site.findViewById(R.id.reload_button));
        // Zero calls to WebView.reload shows that reload during the first load goes back through
        // loading the plan URL.
        assertEquals(0, shadow.getReloadInvocations());
        load(site, JTB_URL);
        assertTrue(site.findViewById(R.id.view_action_button).isEnabled());
        // The link page view is logged once, when the first load finishes without a stop. It
        // carries the full plan URL followed by &from=android.
        assertEquals("trackPageView: /area/link?" + JTB_URL + "&from=android", pageViews("link").get(0));

        // A link on the page, then back, forward and reload.
        String next = "https://www.jtb-yoyaku.example/reserve/10003";
        shadow.pushEntryToHistory(next);
        // Once a second history entry has loaded, the back button is enabled.
        load(site, next);
        assertTrue(site.findViewById(R.id.back_button).isEnabled());
        AppHost.tap(site.findViewById(R.id.back_button));
        assertEquals(JTB_URL, web.getUrl());
        // Back only moves the shadow history, so the callbacks for the page it returns to have to
        // be sent again before forward is enabled.
        load(site, JTB_URL);
        assertTrue(site.findViewById(R.id.forward_button).isEnabled());
        AppHost.tap(site.findViewById(R.id.forward_button));
        assertEquals(next, web.getUrl());
        AppHost.tap(site.findViewById(R.id.reload_button));
        // After the first load, reload calls WebView.reload itself, so the count goes from 0 to 1.
        assertEquals(1, shadow.getReloadInvocations());

        // BACK returns to the list with the tab bar; the hotel page opens its plans the same way.
        AppHost.back(main);
        AppHost.waitForScreen(main, HotelListActivity.class);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Going back left the list without its plan preview, so the overlay and the hotel tap are
        // repeated before next_button opens PlanListActivity.
        showPreview(list);
        ListView plans = list.findViewById(R.id.plan_list).findViewById(R.id.listView);
        plans.setSelection(plans.getCount() - 1);
        AppHost.idle();
        AppHost.tap(list.findViewById(R.id.next_button));
        PlanListActivity page = AppHost.waitForScreen(main, PlanListActivity.class);
        // The test waits for the 3件／全3件 counter so the plan rows exist before tapRow, which looks
        // only at attached rows.
        AppHost.waitFor(() -> AppHost.texts(page.getWindow().getDecorView()).toString().contains("3件／全3件"));
        // The other plans open their own sites' URLs exactly as shown, and each one hides the tab
        // bar as the JTB plan does.
        String[][] sites = {
            {"スタンダードダブル", "https://www.knt-travel.example/smph/ps/hotel/10003/plan/3?tc=1020I"},
            {"ディナー付き記念日プラン", "https://www.mpl-yado.example/m/hotel/10003/plan/2"},
        };
        for (String[] plan : sites) {
            tapRow(page.findViewById(R.id.plan_list).findViewById(R.id.listView), plan[0]);
            site = AppHost.waitForScreen(main, SiteActivity.class);
            assertEquals(View.GONE, tabs.getVisibility());
            assertEquals(plan[1], shadowOf((WebView) site.findViewById(R.id.webView)).getLastLoadedUrl());
            AppHost.back(main);
            AppHost.waitForScreen(main, PlanListActivity.class);
        }
    }

    @Test
    public void firstLoadErrorShowsTheErrorTextAndCancelClosesTheScreen() {
        MainActivity main = AppHost.launch();
        SiteActivity site = openPlan(main, preview(main), PLAN);
        WebView web = site.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, JTB_URL, null);
        // With the error reported during the first load, its description string becomes the data
        // loaded through loadDataWithBaseURL.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", JTB_URL);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The error text loads in place of the page; sharing stays off and no page view is reported.
        load(site, JTB_URL);
        assertFalse(site.findViewById(R.id.view_action_button).isEnabled());
        assertTrue(pageViews("link").isEmpty());

        // Reload starts the first load again; its dialog's cancel closes the screen.
        AppHost.tap(site.findViewById(R.id.reload_button));
        client.onPageStarted(web, JTB_URL, null);
        // The loading view's cancel button is found by its "cancel" tag, and tapping it during the
        // first load closes SiteActivity.
        AppHost.tap(site.findViewById(R.id.processingView).findViewWithTag("cancel"));
        AppHost.waitForScreen(main, HotelListActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void openInBrowserSendsTheConvertedUrlOrToastsWithoutABrowser() {
        MainActivity main = AppHost.launch();
        SiteActivity site = openPlan(main, preview(main), PLAN);
        load(site, JTB_URL);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves an intent, and the screen answers that with the toast.
        app.checkActivities(true);
        AppHost.tap(site.findViewById(R.id.view_action_button));
        assertEquals("アプリケーションが見つかりません。", AppHost.lastToast());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(JTB_URL));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        // Once a resolver is registered for ACTION_VIEW on this URL, the second tap starts the
        // intent, and it carries the plan URL unchanged.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        AppHost.tap(site.findViewById(R.id.view_action_button));
        Intent started = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(JTB_URL, started.getDataString());
    }

    @Test
    public void sendByMailShortensTheUrlOpensMailtoAndReportsIt() throws Exception {
        MainActivity main = AppHost.launch();
        SiteActivity site = openPlan(main, preview(main), PLAN);
        load(site, JTB_URL);
        AppHost.tap(site.findViewById(R.id.sendto_action_button));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String subject = HOTEL + "[ホテル検索]";
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String shortUrl = body.split("\n")[3];
        assertEquals(HOTEL + "\n東京都中央区銀座5-9-2\n" + PLAN + "\n" + shortUrl + "\n\n", body);
        assertEquals(JTB_URL, redirect(shortUrl));
        // The subject and body are also encoded into the mailto URI; decoded, it matches the
        // extras.
        assertEquals("mailto:?subject=" + subject + "&body=" + body, URLDecoder.decode(mail.getDataString(), "UTF-8"));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("trackPageView: /area/mail?" + JTB_URL + "&from=android", pageViews("mail").get(0));
    }

    @Test
    public void failedShorteningShowsItsDialog() throws Exception {
        MainActivity main = AppHost.launch();
        // A build whose Setting.plist carries a key the shortener doesn't know.
        Map<String, Object> setting = ReflectionHelpers.getField(
                ResourceManager.get(Setting.class), "plistDictionary");
        setting.put("apiKeyOfBitly", "R_wrong");
        SiteActivity site = openPlan(main, preview(main), PLAN);
        load(site, JTB_URL);
        View mail = site.findViewById(R.id.sendto_action_button);

        AppHost.tap(mail);
        // The dialog appears only after shortening fails, so the test polls for it.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("URL短縮(bitly)に失敗しました。 再度、お試し下さい。", shadowOf(refused).getMessage().toString());
        refused.dismiss();
        // After a failure the mail button is still enabled, so the user can try again.
        assertTrue(mail.isEnabled());

        // Server down.
        AppHost.standInDown();
        try {
            AppHost.tap(mail);
            // The test waits for a dialog other than refused, because until the new one appears
            // the latest dialog is still the first.
            AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
            assertEquals("URL短縮(bitly)に失敗しました。 再度、お試し下さい。",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StandInServer.start();
        }
        // Neither failure started the mail intent or any other activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheShortUrlThroughTheChooser() throws Exception {
        MainActivity main = AppHost.launch();
        SiteActivity site = openPlan(main, preview(main), PLAN);
        load(site, JTB_URL);
        AppHost.tap(site.findViewById(R.id.send_action_button));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(HOTEL, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser is titled with the hotel name and wraps a plain-text ACTION_SEND whose whole
        // text is the short URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(JTB_URL, redirect(send.getStringExtra(Intent.EXTRA_TEXT)));
    }

    /** Top map: 関東, 東京都, 東京・銀座, search, then the list overlay (10003, 10004). */
    private static HotelListActivity preview(MainActivity main) {
        // These are the same coordinates as the 関東 entry in JapanMapTest, followed by the area-map
        // taps for 東京都 and then 東京・銀座.
        AreaActivity area = AppHost.tapRegion(main, 260, 240);
        AppHost.tapAreaMap(area, 86, 200);
        AppHost.tapAreaMap(area, 250, 144);
        AppHost.tap(area.findViewById(R.id.button));
        HotelListActivity list = AppHost.waitForScreen(main, HotelListActivity.class);
        // The test waits for the 2軒／全2軒 counter so the search result has arrived before the
        // overlay opens.
        AppHost.waitFor(() -> AppHost.texts(list.getWindow().getDecorView()).toString().contains("2軒／全2軒"));
        showPreview(list);
        return list;
    }

    /** Opens the list overlay and taps the hotel, which shows its plan preview. */
    private static void showPreview(HotelListActivity list) {
        AppHost.tap(list.findViewById(R.id.list_button));
        tapRow(list.findViewById(R.id.hotel_list).findViewById(R.id.listView), HOTEL);
        // The plan list appears only after the hotel row's tap has been handled, so the test polls
        // for it.
        AppHost.waitFor(() -> list.findViewById(R.id.plan_list).findViewById(R.id.listView) != null);
    }

    private static SiteActivity openPlan(MainActivity main, HotelListActivity list, String plan) {
        tapRow(list.findViewById(R.id.plan_list).findViewById(R.id.listView), plan);
        return AppHost.waitForScreen(main, SiteActivity.class);
    }

    /** The WebView's callbacks for a page that starts and finishes loading. */
    private static void load(SiteActivity site, String url) {
        WebView web = site.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Start and finish with the same URL stand for one full page load, and idle then runs the
        // UI work those callbacks posted.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        AppHost.idle();
    }

    /** Taps the list row whose texts contain the text. */
    private static void tapRow(View view, String text) {
        ListView list = (ListView) view;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.texts(row).toString().contains(text)) {
                // The list's children are only the rows on screen, so the adapter position is the
                // first visible position plus the child index. A row scrolled out of view is not
                // found and ends in the AssertionError below.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + AppHost.texts(list));
    }

    /** The page views of a kind (link, mail) the analytics stand-in has logged. */
    private static List<String> pageViews(String kind) {
        List<String> views = new ArrayList<String>();
        // Only messages starting with trackPageView: /area/ plus the kind and ? are kept, so link
        // and mail views are told apart.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker"))
            if (item.msg.startsWith("trackPageView: /area/" + kind + "?"))
                views.add(item.msg);
        return views;
    }

    private static Intent nextStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The intent starts only after the URL has been shortened, so the test polls for it before
        // taking it off the queue.
        AppHost.waitFor(() -> app.peekNextStartedActivity() != null);
        return app.getNextStartedActivity();
    }

    /** Where the stand-in shortener sends a short URL. */
    private static String redirect(String shortUrl) throws Exception {
        assertTrue(shortUrl, shortUrl.startsWith("http://localhost:18765/s/"));
        HttpURLConnection http = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the 302 response and its Location header, the full plan
        // URL, are read directly.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        return http.getHeaderField("Location");
    }
}
