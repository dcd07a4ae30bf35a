/*
 * Test helpers that launch MainActivity as Android would, drive it with taps, touches and keys,
 * and wait for its background requests to StandInServer. Requests run on AsyncTask's thread pool
 * and their answers are posted to the main looper. So a helper either waits for the pool to empty
 * (quiet) or idles the main looper until a condition holds (waitFor). launch starts the server
 * before the activity, and settle must end each test. restart and returnResult replay lifecycle
 * callbacks through Instrumentation.
 */
package jp.ne.calmebex.travel.hotel.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityThread;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

/**
 * The host's part: launches the app under Robolectric the way Android does (the application from
 * the manifest first, then its launcher activity) against the stand-in server, and waits for it.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the stand-in server and the manifest's launcher activity, visible and resumed. */
    public static MainActivity launch() {
        // Started before the activity, since a launch already sends requests such as the update
        // check.
        StandInServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the launcher intent sends the launch through the manifest's launcher entry;
        // the cast below requires that entry to be MainActivity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                MainActivity.class, intent).setup().visible().get();
        // Runs what the launch posted to the main looper before the activity is handed back.
        idle();
        return main;
    }

    /**
     * Ends a test: waits for the requests still on their way, then drops their answers, so that
     * none reaches the next test before its app is set up.
     */
    public static void settle() {
        quiet();
        // sHandler is AsyncTask's static handler that delivers results on the main thread.
        // Removing all its messages drops answers that arrived but were not yet delivered. It may
        // be null when no handler has been made yet.
        Handler answers = ReflectionHelpers.getStaticField(AsyncTask.class, "sHandler");
        if (answers != null)
            answers.removeCallbacksAndMessages(null);
    }

    /**
     * Takes the stand-in down once the app's requests on their way have ended: a request that
     * meets a server while it stops can be left unanswered until its 45 s timeout, holding up the
     * requests queued behind it.
     */
    public static void standInDown() {
        quiet();
        StandInServer.stop();
    }

    /** Waits for the app's requests on their way to end; their answers wait for the main looper. */
    public static void quiet() {
        // AsyncTask's shared pool; the loop ends when no task is running and none is queued, or
        // after 10 s.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Scrolls a list to its last row. An answer's redraw that lands before the scroll is laid out
     * keeps the list where it was, so the scroll is repeated until that row shows.
     */
    public static void scrollToEnd(ListView list) {
        int last = list.getCount() - 1;
        // After 15 s the loop gives up and leaves the list wherever it stopped.
        long end = System.currentTimeMillis() + 15000;
        do {
            list.setSelection(last);
            idle();
        } while (list.getLastVisiblePosition() < last && System.currentTimeMillis() < end);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper (and so the answers of background requests) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass idles the looper, tests the condition, then sleeps 20 ms so background
        // requests can finish; after 15 s it fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of waiting on.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the tab's current screen is of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T waitForScreen(MainActivity main, Class<T> cls) {
        waitFor(() -> cls.isInstance(main.getCurrentActivity()));
        // The unchecked cast holds because waitFor only returns once the current screen is an
        // instance of cls.
        return (T) main.getCurrentActivity();
    }

    public static void tap(View view) {
        view.performClick();
        idle();
    }

    /** A finger put down and lifted at (x, y) in the view's own coordinates. */
    public static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 50 ms later. The looper is idled
        // between them so that whatever the down posts runs first.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        idle();
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        idle();
    }

    /** A tap on the top screen's Japan map at an image point (the map shows at scale 0.8). */
    public static AreaActivity tapRegion(MainActivity main, int x, int y) {
        View map = main.getCurrentActivity().findViewById(R.id.japan).findViewById(R.id.image);
        // At scale 0.8, image point (100, 200) becomes (80, 160) in view coordinates.
        touch(map, x * 0.8f, y * 0.8f);
        return waitForScreen(main, AreaActivity.class);
    }

    /** A tap on the area screen's prefecture or area map at an image point (scale 1.0). */
    public static void tapAreaMap(Activity area, int x, int y) {
        touch(area.findViewById(R.id.area_map).findViewById(R.id.image), x, y);
    }

    /** The device's location service as the screen sees it, to switch providers and send fixes. */
    public static ShadowLocationManager location(Activity screen) {
        return Shadows.shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE));
    }

    /** The count line of the hotel list or the hotel page. */
    public static String resultText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.result_text)).getText().toString();
    }

    /** The BACK key, pressed and released, as the tab host receives it. */
    public static void back(Activity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The text of the latest toast shown (the app's toasts carry a custom view). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // With no toast shown yet, the answer is null.
        if (toast == null)
            return null;
        return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is skipped together with all its children, so only what shows
        // is collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out; any TextView subclass, such as a Button, also counts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    /**
     * A restart: the app's activity is finished and destroyed (pause, stop, destroy), its process
     * ends and a new one starts (the application's onTerminate, then onCreate), and the app is
     * launched again. The files in the app's private storage stay.
     */
    public static MainActivity restart(MainActivity main) {
        // The activity's own Instrumentation is read from its private field and used to replay the
        // lifecycle calls in device order.
        Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
        // finish comes first, so the callbacks below see isFinishing() as true.
        main.finish();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        idle();
        Application application = RuntimeEnvironment.getApplication();
        // The same Application object is reused, so only what onTerminate and onCreate clear and
        // set up is renewed.
        application.onTerminate();
        application.onCreate();
        // launch starts the server again and builds a new MainActivity; the finished one is left
        // behind.
        return launch();
    }

    /**
     * An activity result returned the way Android returns it to a screen of a tab, e.g. from the
     * speech recogniser: the tab host is paused while the other app is up, the result goes to the
     * tab host addressed to the child's id (ActivityGroup passes it on to the child), then the tab
     * host resumes. Robolectric records a child's start without that id, so this delivers it.
     */
    public static void returnResult(MainActivity main, Activity child, int requestCode,
            int resultCode, Intent data) {
        // The pause and resume go through the activity thread's Instrumentation.
        Instrumentation instrumentation =
                ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(main);
        // ActivityGroup's own dispatchActivityResult is called by reflection. The who argument is
        // the child's mEmbeddedID, the caller is null and the reason is result.
        ReflectionHelpers.callInstanceMethod(ActivityGroup.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
                ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data),
                ClassParameter.from(ComponentCaller.class, null),
                ClassParameter.from(String.class, "result"));
        // The tab host resumes only after the result is dispatched, so its onResume comes after
        // the child has the result.
        instrumentation.callActivityOnResume(main);
        idle();
    }
}
