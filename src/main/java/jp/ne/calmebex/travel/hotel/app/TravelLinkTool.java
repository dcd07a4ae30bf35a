/*
 * Recognizes URIs meant for a separate travel app and launches that app, offering its market page
 * when the app is missing. isTravelLink checks only the URI scheme. startTravelApp starts the app
 * by explicit package and activity name and reports each step through GoogleAnalyticsReporter.
 */
package jp.ne.calmebex.travel.hotel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;

/**
 * 旅行アプリへのリンクを扱うクラス。
 */
public class TravelLinkTool {
    /** 旅行アプリへのリンクのスキーム。 */
    private static final String TRAVEL_SCHEME = "TabihikakuNetOverseas";
    /** 旅行アプリのパッケージ名称。 */
    private static final String TRAVEL_PACKAGE
        = "jp.ne.calmebex.TabihikakuNetOverseas";
    /** 旅行アプリのアクティビティ名称。 */
    private static final String TRAVEL_ACTIVITY = TRAVEL_PACKAGE + ".SplashActivity";

    /**
     * 旅行アプリへのリンクかを判定する。
     *
     * @param data 検査対象のUri
     * @return 遷移可能ならtrue
     */
    public static boolean isTravelLink(Uri data) {
        // Both sides are lowercased, so the scheme matches in any letter case; a null Uri or a
        // null scheme gives false.
        return (data != null) && (data.getScheme() != null)
            && data.getScheme().toLowerCase().equals(TRAVEL_SCHEME.toLowerCase());
    }

    /**
     * 旅行アプリを起動する。
     * 未インストールの場合はマーケットへの遷移を確認する。
     *
     * @param context 現在のアクティビティ
     */
    public static void startTravelApp(final Activity context) {
        GoogleAnalyticsReporter reporter
            = ResourceManager.get(GoogleAnalyticsReporter.class);
        // The tap is reported before the launch, so it is counted even when the app is missing.
        reporter.reportTrackTapped();

        Intent intent = new Intent();
        intent.setClassName(TRAVEL_PACKAGE, TRAVEL_ACTIVITY);
        try {
            // With an explicit class name, the launch throws ActivityNotFoundException when the
            // package is not installed, and the catch below relies on that to detect a missing
            // app.
            context.startActivity(intent);
            // Reached only when startActivity returned without throwing.
            reporter.reportTrackOpenTabihikaku();
        } catch (ActivityNotFoundException e) {
            reporter.reportTrackNotInstalledTabihikaku();

            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setMessage(R.string.travel_market_message);
            b.setPositiveButton(android.R.string.ok
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        // The reporter is fetched again inside the listener instead of reusing the
                        // outer variable.
                        GoogleAnalyticsReporter reporter
                            = ResourceManager.get(
                                    GoogleAnalyticsReporter.class);
                        reporter.reportTrackOpenMarke();

                        Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(
                            "market://details?id=" + TRAVEL_PACKAGE));
                        context.startActivity(intent);
                    }
                });
            // A null listener makes Cancel simply close the dialog.
            b.setNegativeButton(android.R.string.cancel, null);
            b.show();
        }
    }
}
