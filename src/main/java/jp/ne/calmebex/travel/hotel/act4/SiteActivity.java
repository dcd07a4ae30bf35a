/*
 * Shows a booking plan's page in an embedded WebView with its own back, forward, reload and stop
 * buttons, and lets the user open, mail or share the page. onCreate reads the shared search data,
 * the hotel and the plan from the intent, rewrites the plan URL by site code in getURL, and loads
 * it. The flag firstLoad tracks the first load and controls the loading dialog, the analytics
 * report and the enabling of the three action buttons. The mail and share buttons need a short
 * URL: getShortURL returns the cached one, or it starts a request through HTTPRequestor and
 * remembers the clicked view, and onSucceed stores the result and clicks that view again. The
 * lifecycle callbacks set isActive so that actions run only while the screen is resumed, stop
 * loading in onStop, and restart an interrupted first load in onResume.
 */
package jp.ne.calmebex.travel.hotel.act4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.GoogleAnalyticsReporter;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.bitly.BitlyAPI;
import jp.ne.calmebex.travel.hotel.bitly.ShortenResult;
import jp.ne.calmebex.travel.hotel.common.CommonAlert;
import jp.ne.calmebex.travel.hotel.common.ProcessingDialog;
import jp.ne.calmebex.travel.hotel.model.HotelInfo;
import jp.ne.calmebex.travel.hotel.model.PlanInfo;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;

/**
 * The activity registers itself as the HTTPRequestor listener, so shortening replies arrive in
 * onSucceed or onFailed.
 */
public class SiteActivity extends Activity implements HTTPRequestor.Listener
{
    /**
     * The intent extra keys are the model class names, which onCreate reads back through
     * LocalExtraBroker.
     */
    public static final String EXTRA_KEY_HOTEL_INFO = HotelInfo.class.getName();
    public static final String EXTRA_KEY_PLAN_INFO = PlanInfo.class.getName();
    /**
     * The saved-state keys hold whether the first load was still pending and the WebView's own
     * saved history bundle.
     */
    public static final String SAVED_KEY_FIRST_LOAD = "firstLoad";
    public static final String SAVED_KEY_WEB_VIEW = "webView";

    private static final String LOG_PREFIX = SiteActivity.class.getSimpleName();

    private SharedData sharedData = null;
    private HotelInfo hotelInfo = null; // 選択されたホテル
    private PlanInfo planInfo = null; // 選択されたプラン

    /**
     * Holds the rewritten start URL from getURL, not the page currently shown. Analytics, the view
     * action and shortening all use it even after the user navigates elsewhere.
     */
    private String requestURL = null; // webView に読み込んだURL
    /**
     * Caches the result of the first successful shortening. It stays null until onSucceed, and
     * while it is null each mail or share click starts a new request.
     */
    private String shortURL = null; // 短縮URL

    private ImageView faviconImageView = null;
    private TextView titleTextView = null;
    private ProgressBar progressBar = null;

    private WebView webView = null;
    private View backButton = null;
    private View forwardButton = null;
    private View reloadButton = null;
    private View stopButton = null;
    private View viewActionButton = null;
    private View sendtoActionButton = null;
    private View sendActionButton = null;

    private ProcessingDialog processingDialog = null;

    /**
     * True from onCreate until the start URL finishes without an error and without a stop. While
     * it is true, the loading dialog shows, reload restarts from requestURL, and cancelling the
     * dialog closes the screen.
     */
    private boolean firstLoad = false; // 初回読み込み
    /**
     * Set by stopLoading(), which the stop button and onStop call. While it is set, a finishing
     * first load is not counted as complete, and onResume restarts that load.
     */
    private boolean stopLoading = false; // 読み込み中断
    /**
     * Set when the first load hits an error, so that the onPageFinished fired for the error text
     * page does not count as completion.
     */
    private boolean receivedError = false; // エラー受信

    /**
     * True only between onResume and onPause. The action buttons ignore clicks at other times,
     * including the click replayed from onSucceed.
     */
    private boolean isActive = false;

    /**
     * A single requestor serves every shortening request. The processing dialog's cancel action
     * and onDestroy both stop it through cancel().
     */
    private HTTPRequestor requestor = new HTTPRequestor(this);
    /**
     * Holds the action button whose click was waiting for a short URL; onSucceed clicks it again
     * once shortURL is set.
     */
    private View performView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act4_site);

        faviconImageView = (ImageView) findViewById(R.id.favicon);
        titleTextView = (TextView) findViewById(R.id.title_text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // WebView関連
        webView = (WebView) findViewById(R.id.webView);
        // Zoom controls and JavaScript are enabled for every page loaded in this view, not only
        // for the start URL.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView _view, String url, Bitmap favicon)
            {
                super.onPageStarted(_view, url, favicon);

                // The dialog appears only during the first load, and redirects within that load
                // show it again. Later navigations rely on the progress bar alone.
                if (firstLoad) {
                    // 読み込み開始
                    showLoadingView();
                }

                // The back and forward buttons are refreshed from the WebView history at every
                // page start, finish and error.
                backButton.setEnabled(_view.canGoBack());
                forwardButton.setEnabled(_view.canGoForward());
                stopButton.setEnabled(true);

                // A null favicon leaves the previous icon in place; onPageFinished hides the icon
                // if the page has none.
                if (favicon != null) {
                    faviconImageView.setImageBitmap(favicon);
                    faviconImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView _view, String url)
            {
                super.onPageFinished(_view, url);

                // Completion counts only for a first load that was neither stopped nor failed. In
                // the other cases firstLoad stays true, so the action buttons stay disabled and
                // reload starts over from requestURL.
                if (firstLoad && !stopLoading) {
                    if (!receivedError) {
                        // 読み込み完了
                        GoogleAnalyticsReporter reporter = ResourceManager.get(GoogleAnalyticsReporter.class);
                        reporter.reportPlanShow(sharedData.getSearchMode(), requestURL);

                        viewActionButton.setEnabled(true);
                        sendtoActionButton.setEnabled(true);
                        sendActionButton.setEnabled(true);

                        // Clearing the flag switches reload to a plain WebView.reload() and turns
                        // the dialog's cancel into cancelling a shortening request.
                        firstLoad = false;
                    }
                }

                backButton.setEnabled(_view.canGoBack());
                forwardButton.setEnabled(_view.canGoForward());
                stopButton.setEnabled(false);

                // When the page has no title, the hotel name is shown instead.
                if (_view.getTitle() == null) {
                    titleTextView.setText(hotelInfo.getName());
                }

                if (_view.getFavicon() == null) {
                    faviconImageView.setImageBitmap(null);
                    faviconImageView.setVisibility(View.GONE);
                }

                // processingDialog is shared with showWaitingView, so this call also hides a
                // waiting dialog opened for shortening. The action buttons keep whatever state
                // they had.
                hideLoadingView();
            }

            @Override
            public void onReceivedError(WebView _view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(_view, errorCode, description, failingUrl);

                if (firstLoad) { // 最初の読み込みでエラーが発生したらエラー表示
                    receivedError = true;
                    // The error description is shown as plain text. Loading it fires
                    // onPageFinished, where receivedError keeps the first load marked as
                    // incomplete.
                    _view.loadDataWithBaseURL(null, description, "text/plain", "UTF-8", null);
                }

                backButton.setEnabled(_view.canGoBack());
                forwardButton.setEnabled(_view.canGoForward());
                stopButton.setEnabled(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);

                // 進行具合
                if (newProgress >= progressBar.getMax()) {
                    // Progress at or above the bar's maximum hides the bar. INVISIBLE keeps the
                    // bar's layout space, so the views around it do not shift.
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);

                titleTextView.setText(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon)
            {
                super.onReceivedIcon(view, icon);

                faviconImageView.setImageBitmap(icon);
                faviconImageView.setVisibility(View.VISIBLE);
            }
        });

        // The button fields are assigned after the WebView clients are set but before any loadUrl
        // call below, because every client callback uses them.
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view)
            {
                webView.goBack();
            }
        });

        forwardButton = findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view)
            {
                webView.goForward();
            }
        });

        reloadButton = findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view)
            {
                // During the first load, reload restarts from requestURL and clears both flags so
                // that onPageFinished can count completion. After the first load, reload refreshes
                // whatever page is current.
                if (firstLoad) {
                    // 初回読み込みをやり直す
                    stopLoading = false;
                    receivedError = false;

                    webView.loadUrl(requestURL);
                } else {
                    webView.reload();
                }
            }
        });

        stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view)
            {
                stopLoading();
            }
        });

        viewActionButton = findViewById(R.id.view_action_button);
        viewActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view)
            {
                // Opens requestURL, the rewritten start URL, in another app. If no app can handle
                // it, a centered short toast appears instead.
                if (isActive) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LayoutInflater inflater = getLayoutInflater();
                        View toastView = inflater.inflate(R.layout.toast, null);
                        TextView toastTextView = (TextView) toastView.findViewById(R.id.toast_text);
                        toastTextView.setText("アプリケーションが見つかりません。");
                        Toast toast = new Toast(SiteActivity.this);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        return;
                    }
                }
            }
        });

        sendtoActionButton = findViewById(R.id.sendto_action_button);
        sendtoActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (isActive) {
                    // getShortURL returns null while a short URL is being fetched, so this click
                    // does nothing; onSucceed replays it through performClick once the URL
                    // arrives.
                    String _url = getShortURL(view);
                    if (_url != null) {
                        GoogleAnalyticsReporter reporter = ResourceManager.get(GoogleAnalyticsReporter.class);
                        reporter.reportPlanSendMail(sharedData.getSearchMode(), requestURL);

                        // One builder is reused: the subject is taken first, then the builder is
                        // cleared before the body is built. For a hotel named Inn and an app named
                        // App, the subject is Inn[App].
                        final StringBuilder buf = new StringBuilder();
                        String subject = buf.append(hotelInfo.getName())
                                .append("[").append(getString(R.string.app_name)).append("]")
                                .toString();
                        buf.delete(0, buf.length());

                        String body = buf.append(hotelInfo.getName()).append("\n")
                                .append(hotelInfo.getAddress()).append("\n")
                                .append(planInfo.getName()).append("\n")
                                .append(_url).append("\n\n")
                                .toString();

                        // The subject and body go into the mailto query, percent-encoded by
                        // encode(). They are also set as the standard subject and text extras.
                        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("mailto:?subject=" + encode(subject, "UTF-8")
                                        + "&body=" + encode(body, "UTF-8"))
                        );
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LayoutInflater inflater = getLayoutInflater();
                            View toastView = inflater.inflate(R.layout.toast, null);
                            TextView toastTextView = (TextView) toastView.findViewById(R.id.toast_text);
                            toastTextView.setText("アプリケーションが見つかりません。");
                            Toast toast = new Toast(SiteActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            return;
                        }
                    }
                }
            }
        });

        sendActionButton = findViewById(R.id.send_action_button);
        sendActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (isActive) {
                    // Sharing sends only the short URL as text, with the same hotel-and-app
                    // subject as the mail action.
                    String _url = getShortURL(view);
                    if (_url != null) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder()
                                .append(hotelInfo.getName()).append("[")
                                .append(getString(R.string.app_name)).append("]")
                                .toString()
                        );
                        intent.putExtra(Intent.EXTRA_TEXT, _url);

                        // The chooser lets the user pick the target app each time and is titled
                        // with the hotel name.
                        Intent send = Intent.createChooser(intent, hotelInfo.getName());

                        try {
                            startActivity(send);
                        } catch (ActivityNotFoundException e) {
                            LayoutInflater inflater = getLayoutInflater();
                            View toastView = inflater.inflate(R.layout.toast, null);
                            TextView toastTextView = (TextView) toastView.findViewById(R.id.toast_text);
                            toastTextView.setText("アプリケーションが見つかりません。");
                            Toast toast = new Toast(SiteActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            return;
                        }
                    }
                }
            }
        });

        // One dialog serves both the first-load message and the shortening wait. Its cancel action
        // depends on which phase firstLoad says is running.
        processingDialog = new ProcessingDialog(this);
        processingDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (firstLoad) {
                    // 初回読み込み中なら画面を閉じる
                    finish();
                } else {
                    requestor.cancel();
                    hideWaitingView();
                }
            }
        });

        ResourceManager.getInstance().prepareWebView();

        // IntentExtraによるパラメータの取得
        sharedData = (SharedData) LocalExtraBroker.get(getIntent(), SharedData.EXTRA_KEY_SHARED_DATA);
        // planInfo is used at once by getURL, which reads its URL and site code, so it must be
        // present in the intent.
        hotelInfo = (HotelInfo) LocalExtraBroker.get(getIntent(), EXTRA_KEY_HOTEL_INFO);
        planInfo = (PlanInfo) LocalExtraBroker.get(getIntent(), EXTRA_KEY_PLAN_INFO);
        requestURL = getURL(planInfo);
        // A new instance always starts without a short URL, because the short URL is not saved in
        // the instance state.
        shortURL = null;

        // ステート復帰
        if (savedInstanceState == null) {
            // A fresh start always loads the start URL as a first load.
            firstLoad = true;
            webView.loadUrl(requestURL);
        } else {
            // A missing flag defaults to true. An unfinished first load is restarted from
            // requestURL instead of being restored, and only a completed one restores the WebView
            // history bundle.
            firstLoad = savedInstanceState.getBoolean(SAVED_KEY_FIRST_LOAD, true);
            if (firstLoad) {
                webView.loadUrl(requestURL);
            } else {
                webView.restoreState(savedInstanceState.getBundle(SAVED_KEY_WEB_VIEW));
            }
        }

        if (firstLoad || titleTextView.getText() == null) {
            titleTextView.setText(hotelInfo.getName());
        }

        if (firstLoad) {
            // The action buttons stay disabled until onPageFinished sees the first load complete.
            viewActionButton.setEnabled(false);
            sendtoActionButton.setEnabled(false);
            sendActionButton.setEnabled(false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        isActive = true;
        processingDialog.setActive(true);

        // A first load interrupted by onStop or by the stop button restarts on return through the
        // reload button's handler, which clears both flags.
        if (firstLoad) {
            if (stopLoading) {
                reloadButton.performClick();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        isActive = false;
        processingDialog.setActive(false);
    }

    @Override
    protected void onStop()
    {
        // onStop always stops the WebView and sets stopLoading, even after the first load has
        // finished. The flag matters only while firstLoad is true.
        super.onStop();

        // 読み込み停止
        stopLoading();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A pending shortening request answers nothing to a destroyed screen.
        requestor.cancel();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only firstLoad and the WebView state are saved; the other flags and the short URL are
        // rebuilt in onCreate.
        outState.putBoolean(SAVED_KEY_FIRST_LOAD, firstLoad);

        Bundle bundle = new Bundle();
        webView.saveState(bundle);
        outState.putBundle(SAVED_KEY_WEB_VIEW, bundle);
    }

    @Override
    public void onSucceed(HTTPRequestor requestor, URI uri, Object result)
    {
        // The waiting view closes before the result is checked, which also re-enables the three
        // action buttons.
        hideWaitingView();

        // A null result and an unsuccessful ShortenResult both end in the retry alert. shortURL
        // stays null, so the next click sends a new request.
        if (result == null) {
            AppLog.error("Unresolved error", ":result invalid(", uri, ")");

            showShortURLError();
        } else {
            ShortenResult data = (ShortenResult) result;
            if (data.isSuccess()) {
                shortURL = data.getShortURL();

                if (performView != null) { // 受信中に別の処理を待っていた場合
                    // The replayed click runs the button handler again, which now gets shortURL
                    // from getShortURL. performView is not cleared, and the handler still checks
                    // isActive first.
                    performView.performClick();
                }
            } else {
                AppLog.error("Unresolved error", " ", data.getStatusCode(), ":", data.getStatusText());

                showShortURLError();
            }
        }
    }

    @Override
    public void onFailed(HTTPRequestor requestor, URI uri, Throwable ex)
    {
        // On failure, the user sees the throwable as a toast through CommonAlert and then the
        // retry alert.
        AppLog.error("Unresolved error", " ", uri, ex);
        CommonAlert.toastThrowable(this, ex);

        hideWaitingView();

        showShortURLError();
    }

    /**
     * The flag is set before the WebView is told to stop, so any onPageFinished that follows
     * already sees it.
     */
    private void stopLoading()
    {
        stopLoading = true;
        webView.stopLoading();
    }

    private String convertKNT(String url)
    {
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            // getAuthority keeps any user info and port, so only the path, query and fragment can
            // change.
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());
            String path = URL.getPath();
            if (path != null) {
                // パスのチェック
                if (path.startsWith("/ps/")) {
                    buf.append("/smph");
                }

                buf.append(path);
            }
            String query = URL.getQuery();
            if (query != null) {
                String delim = "?";
                boolean replace = false;
                // The -1 limit keeps empty pieces, so a=1&&b=2 or a trailing & come back with the
                // same separators.
                String[] queries = query.split("&", -1);
                for (String q : queries) {
                    buf.append(delim);
                    delim = "&";

                    if (q.startsWith("A_TEIKEI_CODE=")) {
                        buf.append("A_TEIKEI_CODE=1020I");
                        replace = true;
                    } else if (q.startsWith("tc=")) {
                        buf.append("tc=1020I");
                        replace = true;
                    } else {
                        buf.append(q);
                    }
                }

                // The added tc goes after the last parameter, joined with &, because delim is
                // already & after the first piece.
                if (!replace) {
                    buf.append(delim);
                    buf.append("tc=1020I");
                }
            }
            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }

            url = buf.toString();
        } catch (MalformedURLException e) {
            // If the URL is malformed, the error is logged and the input string is returned
            // unchanged.
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    /**
     * For site code ONP, any aft value is replaced with BL999 and all other parts are kept in
     * order. No aft is added if it is absent. Example: ?aft=x&d=1 becomes ?aft=BL999&d=1.
     */
    private String convertONP(String url)
    {
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());
            buf.append(URL.getPath());
            String query = URL.getQuery();
            if (query != null) {
                String delim = "?";
                String[] queries = query.split("&", -1);
                for (String q : queries) {
                    buf.append(delim);
                    delim = "&";

                    if (q.startsWith("aft=")) {
                        buf.append("aft=BL999");
                    } else {
                        buf.append(q);
                    }
                }
            }
            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }
            url = buf.toString();
        } catch (MalformedURLException e) {
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    // 宿プラザ
    private String convertYadoPlaza(String url)
    {
        // For site code YNV, any aid value becomes AF00000648, and the URL inside the url
        // parameter is rewritten by convertYadoPlazaParamURL. All other parameters pass through
        // unchanged.
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());
            String path = URL.getPath();
            if (path != null) {
                buf.append(path);
            }
            String query = URL.getQuery();
            if (query != null) {
                String delim = "?";
                String[] queries = query.split("&", -1);
                for (String q : queries) {
                    buf.append(delim);
                    delim = "&";

                    if (q.startsWith("aid=")) {
                        buf.append("aid=AF00000648");
                    } else if (q.startsWith("url=")) {
                        // url パラメータ内のURLを加工する
                        try {
                            // The embedded URL is decoded as ISO-8859-1, rewritten, and then
                            // encoded the same way, so a + decodes to a space and comes back as +.
                            // Example: url=http%3A%2F%2Fy.example%2Fa%3FSITE_ID%3D1 becomes
                            // url=http%3A%2F%2Fy.example%2Fa%3FSITE_ID%3D00570450.
                            String subQuery = URLDecoder.decode(q.substring("url=".length()), "ISO-8859-1");

                            subQuery = convertYadoPlazaParamURL(subQuery);

                            buf.append("url=" + URLEncoder.encode(subQuery, "ISO-8859-1"));
                        } catch (UnsupportedEncodingException e) {
                            AppLog.error(LOG_PREFIX, " unsupported Encoding:", "ISO-8859-1", e);
                            // If the charset is rejected, the url parameter is kept exactly as
                            // received.
                            buf.append(q);
                        }
                    } else {
                        buf.append(q);
                    }
                }
            }

            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }

            url = buf.toString();
        } catch (MalformedURLException e) {
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    // 宿プラザ URLのクエリ変換
    private String convertYadoPlazaParamURL(String url)
    {
        // Rebuilds the URL the same way as the outer one, but only SITE_ID values change, to
        // 00570450. An embedded value that does not parse as a URL is logged and returned as is.
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());
            String path = URL.getPath();
            if (path != null) {
                buf.append(path);
            }
            String query = URL.getQuery();
            if (query != null) {
                String delim = "?";
                String[] queries = query.split("&", -1);
                for (String q : queries) {
                    buf.append(delim);
                    delim = "&";

                    if (q.startsWith("SITE_ID=")) {
                        buf.append("SITE_ID=00570450");
                    } else {
                        buf.append(q);
                    }
                }
            }
            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }

            url = buf.toString();
        } catch (MalformedURLException e) {
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    // JTB
    private String convertJTB(String url)
    {
        // Replaces the value of a RegistFrom parameter that follows ? or &, keeping that separator
        // and any trailing &. Example: ?a=1&RegistFrom=x7&b=2 becomes
        // ?a=1&RegistFrom=bigjsp00&b=2. URLs without the parameter are unchanged.
        url = url.replaceAll("([?&])RegistFrom=[a-zA-Z0-9]*(&?)", "$1RegistFrom=bigjsp00$2");

        return url;
    }

    private String convertRRB(String url)
    {
        // Uses the same pattern as convertJTB, with the value bigrsp00.
        url = url.replaceAll("([?&])RegistFrom=[a-zA-Z0-9]*(&?)", "$1RegistFrom=bigrsp00$2");

        return url;
    }

    /**
     * For site code HNK, any p_baitai value becomes 9950; the other parameters and the fragment
     * are kept in order.
     */
    private String convertHNK(String url)
    {
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());
            String path = URL.getPath();
            if (path != null) {
                buf.append(path);
            }
            String query = URL.getQuery();
            if (query != null) {
                String delim = "?";
                String[] queries = query.split("&", -1);
                for (String q : queries) {
                    buf.append(delim);
                    delim = "&";

                    if (q.startsWith("p_baitai=")) {
                        buf.append("p_baitai=9950");
                    } else {
                        buf.append(q);
                    }
                }
            }

            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }

            url = buf.toString();
        } catch (MalformedURLException e) {
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    private String convertMPL(String url)
    {
        try {
            URL URL = new URL(url);
            StringBuilder buf = new StringBuilder();
            buf.append(URL.getProtocol()).append("://").append(URL.getAuthority());

            String path = URL.getPath();
            if (path != null) {
                buf.append("/m").append(path);
            }
            String query = URL.getQuery();
            if (query != null) {
                buf.append("?").append(query);
            }
            String ref = URL.getRef();
            if (ref != null) {
                buf.append("#").append(ref);
            }

            url = buf.toString();
        } catch (MalformedURLException e) {
            AppLog.error(LOG_PREFIX, " malformed URL:", url, e);
        }

        return url;
    }

    /**
     * The rewrite is chosen by the plan's site code, and each of the seven listed codes has its
     * own converter. Any other code leaves planInfo's URL unchanged, and the result is logged
     * either way.
     */
    private String getURL(PlanInfo planInfo)
    {
        String result = planInfo.getUrl();
        String siteCode = planInfo.getSite().getCode();

        if ("KNT".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertKNT(result);
        } else if ("ONP".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertONP(result);
        } else if ("YNV".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertYadoPlaza(result);
        } else if ("JTB".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertJTB(result);
        } else if ("RRB".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertRRB(result);
        } else if ("HNK".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertHNK(result);
        } else if ("MPL".equals(siteCode)) {
            AppLog.debug(LOG_PREFIX, " convert from:", result);

            result = convertMPL(result);
        }

        AppLog.debug(LOG_PREFIX, " jump url:", result);

        return result;
    }

    /**
     * Returns the cached short URL if there is one. Otherwise it opens the waiting view, remembers
     * the clicked view for replay, sends requestURL to the shortener through requestor, and
     * returns null. The buttons cannot start a second request meanwhile, because showWaitingView
     * disables them.
     */
    private String getShortURL(View view)
    {
        String result = null;

        if (shortURL != null) { // 確保済み
            result = shortURL;
        } else { // 情報が来るのを待つ
            showWaitingView();

            performView = view;
            ResourceManager.get(BitlyAPI.class).shorten(requestor, requestURL);
        }

        return result;
    }

    /**
     * Shows a non-cancelable alert with a single OK button, so the back key does not dismiss it.
     */
    public void showShortURLError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SiteActivity.this);
        builder.setMessage("URL短縮(bitly)に失敗しました。 再度、お試し下さい。");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * The message starts with the plan's site name, followed by the loading text.
     */
    private void showLoadingView()
    {
        processingDialog.show(new StringBuilder()
                .append(planInfo.getSite().getName())
                .append("サイトを読み込み中...")
                .toString());
    }

    private void hideLoadingView()
    {
        processingDialog.hide();
    }

    /**
     * Disabling all three action buttons prevents a second shortening request while one is
     * pending.
     */
    private void showWaitingView()
    {
        processingDialog.show("しばらくお待ちください...");

        viewActionButton.setEnabled(false);
        sendtoActionButton.setEnabled(false);
        sendActionButton.setEnabled(false);
    }

    /**
     * Re-enables every action button whatever the first-load state is.
     */
    private void hideWaitingView()
    {
        processingDialog.hide();

        viewActionButton.setEnabled(true);
        sendtoActionButton.setEnabled(true);
        sendActionButton.setEnabled(true);
    }

    // 英数字以外を %XX 形式に変換する
    private static String encode(String input, String encCode)
    {
        // Percent-encodes every byte of the input, in the given charset, except ASCII letters and
        // digits, using upper-case hex digits. A space becomes %20, not +. If the charset is
        // unsupported, the input is returned unchanged.
        try {
            byte[] byteSrc = input.getBytes(encCode);
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < byteSrc.length; i++) {
                // Bytes are signed, but masking keeps only the low eight bits. UTF-8 byte E3 is
                // -29 in c, -29 & 0xF0 is 0xE0, and shifting that gives 14, which prints as E.
                int c = byteSrc[i];

                if (('0' <= c && c <= '9')
                        || ('a' <= c && c <= 'z')
                        || ('A' <= c && c <= 'Z')) {
                    // 変換無し
                    buf.append((char) c);
                } else {
                    buf.append('%');
                    int[] hex = new int[]{
                            (c & 0x000000F0) >>> 4,
                            (c & 0x0000000F)
                    };
                    for (int j = 0; j < hex.length; j++) {
                        int h = hex[j];

                        if (h < 10) {
                            buf.append((char) ('0' + h));
                        } else {
                            // Hex digits 10 to 15 map to the letters A to F.
                            buf.append((char) ('A' + h - 10));
                        }
                    }
                }
            }

            input = buf.toString();
        } catch (UnsupportedEncodingException ex) {
            // エンコードされなかったらそのまま返す
        }

        return input;
    }
}
