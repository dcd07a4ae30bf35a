/*
 * Hosts a row of tabs, each keeping its own stack of child activities run by the
 * LocalActivityManager and shown as one ViewAnimator per tab. The tabs are found once by querying
 * activities in this package's ACT1 category and kept in a Holder held by ResourceManager. Child
 * screens call the static helpers, which reach this activity through getParent() and find the tab
 * whose top entry is the caller. The helpers then push or pop entries, keeping the stack list, the
 * animator's views and the manager's activities in step. Back presses pop the current tab, and at
 * a tab's root a second press within two seconds finishes the app.
 */
package jp.ne.calmebex.travel.hotel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.travel.hotel.app.PreInstallUpdateChecker;

public class MainActivity extends TabActivity implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
    /**
     * Intent category that marks an activity as a tab root; with this package it is
     * "jp.ne.calmebex.travel.hotel.ACT1".
     */
    private static final String CATEGORY_ACT1 = MainActivity.class.getPackage().getName()
            + ".ACT1";

    /**
     * Window in milliseconds in which a second Back press at a tab's root finishes the app.
     */
    private static final long EXIT_INTERVAL = 2000;

    /**
     * One tab; activityList is its stack, with index 0 as the root and the last entry as the
     * screen on top.
     */
    private static class TabItem {
        private String tag = null;
        private CharSequence label = null;
        private Drawable icon = null;
        private List<ActivityItem> activityList = new ArrayList<ActivityItem>();
    }

    /**
     * One stacked screen; id is its key in the LocalActivityManager, marked makes it a target for
     * popActivityToMarked, and notab hides the tab strip while it is on top.
     */
    private static class ActivityItem {
        private String id = null;
        private Intent intent = null;
        private boolean marked = false;
        private boolean notab = false;
    }

    /**
     * LinkedHashMap keeps tabs in the order the package query returned them, which is the order
     * they are drawn.
     */
    public static class Holder {
        private final Map<String, TabItem> tabItemMap = new LinkedHashMap<String, TabItem>();
    }

    /**
     * Caches each tab's ViewAnimator by tag, so createTabContent reuses the same view stack when
     * tabs are rebuilt.
     */
    private final Map<String, ViewAnimator> tabContainerView = new HashMap<String, ViewAnimator>();

    private Holder getHolder() {
        return ResourceManager.get(Holder.class);
    }

    /**
     * Long.MIN_VALUE makes the first Back press at a root always count as "too long ago", so it
     * only shows the toast.
     */
    private long exitTimer = Long.MIN_VALUE;
    /**
     * Set by finishFromChild during a Back dispatch when there was nothing to pop;
     * dispatchKeyEvent reads it right after.
     */
    private boolean tryFinish = false;
    private LinearLayout tabs = null;
    private Animation slideFromLeft = null;
    private Animation slideFromRight = null;
    private Animation slideToLeft = null;
    private Animation slideToRight = null;
    /**
     * Loaded as separate instances from the same resources, so the tab strip and the ViewAnimator
     * never share one running Animation.
     */
    private Animation tabSlideToLeft = null;
    private Animation tabSlideToRight = null;
    /**
     * When true, onKeyDown hands keys to the current child instead of popping; resetActiveActivity
     * clears it.
     */
    private boolean noBack = false;

    @Override
    public void onCreate(final Bundle icicle) {
        // ResourceManager is started before super.onCreate, which may restore children that look
        // up the Holder.
        ResourceManager.getInstance().startup();
        super.onCreate(icicle);

        slideFromLeft = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
        slideFromRight = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
        slideToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
        slideToRight = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
        tabSlideToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
        tabSlideToRight = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);

        Holder holder = getHolder();
        // Tabs are queried only while the map is empty, so entries already in the Holder keep
        // their stacks; this must run before setContentView, whose onContentChanged builds the
        // tabs from the map.
        if (holder.tabItemMap.isEmpty()) {
            PackageManager pm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(CATEGORY_ACT1);
            List<ResolveInfo> matches = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo match : matches) {
                TabItem tabItem = new TabItem();
                tabItem.tag = match.activityInfo.name;
                tabItem.label = match.loadLabel(pm);
                tabItem.icon = match.activityInfo.loadIcon(pm);

                ActivityItem activityItem = new ActivityItem();
                // The root's manager id is the activity class name, the same string as the tab
                // tag.
                activityItem.id = tabItem.tag;
                activityItem.intent = new Intent().setComponent(new ComponentName(
                        match.activityInfo.applicationInfo.packageName, match.activityInfo.name));

                tabItem.activityList.add(activityItem);
                holder.tabItemMap.put(tabItem.tag, tabItem);
            }
        }

        setContentView(R.layout.main);

        PreInstallUpdateChecker checker = new PreInstallUpdateChecker(this);
        // Only a pre-installed copy asks for an update; on one, it offers to open the given uri
        // and shows a toast if no app can handle it.
        if (checker.isPreInstallApplication()) {
            checker.checkUpdate(new PreInstallUpdateChecker.UpdateListener() {
                @Override
                public void updateAvailable(final Uri uri) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(getString(R.string.PreInstallUpdateMessage,
                            getString(R.string.app_name)));

                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException e) {
                                View view =  getLayoutInflater().inflate(R.layout.toast, null);
                                TextView text = (TextView)view.findViewById(R.id.toast_text);
                                text.setText("アプリケーションが見つかりません。");
                                Toast toast = new Toast(MainActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(view);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        TabHost tabHost = getTabHost();
        // clearAllTabs drops the tab selection, so it is saved here and restored after
        // setContentView has re-added the tabs through onContentChanged.
        int currentTab = tabHost.getCurrentTab();
        tabHost.clearAllTabs();
        setContentView(R.layout.main);
        // createTabContent returns the cached ViewAnimator, so child activities and their stacks
        // survive the relayout.
        getTabHost().setCurrentTab(currentTab);

        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        for (TabItem tabItem : holder.tabItemMap.values()) {
            // A copy is walked, because a child may push or pop screens while it handles the
            // change, as the hotel list does when it rebuilds itself.
            for (ActivityItem activityItem : new ArrayList<ActivityItem>(tabItem.activityList)) {
                // getActivity returns null for an entry that was never started, such as in a tab
                // whose content was not created yet.
                Activity activity = lam.getActivity(activityItem.id);
                if (activity != null)
                    activity.onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        Holder holder = getHolder();
        LayoutInflater li = getLayoutInflater();
        TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(this);
        // The visible tab strip is this custom row; the TabHost indicators are still added, but
        // clicks are handled by these views.
        tabs = (LinearLayout)findViewById(R.id.tabs);
        for (TabItem tabItem : holder.tabItemMap.values()) {
            View view = li.inflate(R.layout.tab_item, null);
            ImageView iconView = (ImageView)view.findViewWithTag("image");
            TextView textView = (TextView)view.findViewWithTag("text");
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            iconView.setImageDrawable(tabItem.icon);
            textView.setText(tabItem.label);
            // The view's tag holds its TabItem, which the click handler and onTabChanged use to
            // match a view to its tab.
            view.setTag(tabItem);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    TabHost tabHost = getTabHost();
                    // Clicks do nothing while the strip is hidden by a notab screen; tapping the
                    // tab already shown pops it to its root.
                    if (tabs.getVisibility() == View.VISIBLE) {
                        TabItem tabItem = (TabItem)v.getTag();
                        if (tabItem.tag.equals(tabHost.getCurrentTabTag()))
                            popActivityToTop(tabItem.tag);
                        else
                            tabHost.setCurrentTabByTag(tabItem.tag);
                    }
                }
            });
            tabs.addView(view);
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabItem.tag)
                    .setIndicator(tabItem.label, tabItem.icon).setContent(this);
            tabHost.addTab(tabSpec);
        }
    }

    /**
     * Pops the child's tab one step; when the tab is already at its root, popActivity returns null
     * and the flag tells dispatchKeyEvent to run the exit check.
     */
    @Override
    public void finishFromChild(final Activity child) {
        if (popActivity(findTabTag(child)) == null)
            tryFinish = true;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // Only the first down event of Back is taken; repeats and other keys go to the normal
        // dispatch.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK
                && keyEvent.getRepeatCount() == 0) {
            tryFinish = false;
            // The normal dispatch reaches onKeyDown, which pops a screen or sets tryFinish through
            // finishFromChild.
            super.dispatchKeyEvent(keyEvent);
            if (tryFinish) {
                // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500
                // fails 12000 < 11500 and finishes, while one at 12500 passes and only shows the
                // toast again.
                if (exitTimer + EXIT_INTERVAL < System.currentTimeMillis()) {
                    View view =  getLayoutInflater().inflate(R.layout.toast, null);
                    TextView text = (TextView)view.findViewById(R.id.toast_text);
                    text.setText("[戻る]をもう一度押して終了");
                    Toast toast = new Toast(this);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    exitTimer = System.currentTimeMillis();
                }
                else {
                    ResourceManager.getInstance().cleanup();
                    finish();
                }
            }
            // Back is always taken as handled here, whatever the normal dispatch returned.
            return true;
        }
        else
            return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        // With noBack set, every key goes to the current child and is reported handled, so Back
        // pops nothing.
        if(noBack==true) getCurrentActivity().onKeyDown(keyCode, event);
        else if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
            finishFromChild(getCurrentActivity());
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public View createTabContent(final String tag) {
        ViewAnimator viewAnimator = tabContainerView.get(tag);
        if (viewAnimator == null) {
            LocalActivityManager lam = getLocalActivityManager();
            Holder holder = getHolder();
            viewAnimator = new ViewAnimator(this);
            viewAnimator.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tabContainerView.put(tag, viewAnimator);
            TabItem tabItem = holder.tabItemMap.get(tag);
            for (ActivityItem activityItem : tabItem.activityList) {
                Window window = lam.startActivity(activityItem.id, activityItem.intent);
                View view = window.getDecorView();
                viewAnimator.addView(view);
                viewAnimator.showNext();
            }
        }
        return viewAnimator;
    }

    @Override
    public void onTabChanged(final String tabId) {
        hideSoftwareKeyboard(this);
        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        TabItem tabItem = holder.tabItemMap.get(tabId);
        ActivityItem activityItem = tabItem.activityList.get(tabItem.activityList.size() - 1);
        if (lam.getActivity(activityItem.id) != getCurrentActivity()) {
            lam.startActivity(activityItem.id, activityItem.intent);
        }
        tabs.setVisibility(activityItem.notab ? View.GONE : View.VISIBLE);
        for (int i = 0; i < tabs.getChildCount(); ++i) {
            View view = tabs.getChildAt(i);
            // Views are matched by their TabItem's identity, and only views whose state differs
            // are updated.
            boolean isSelected = view.getTag() == tabItem;
            if (isSelected != view.isSelected())
                setSelected(view, isSelected);
        }
    }

    /**
     * Selection is set down the whole view tree so the icon and label inside a tab view also draw
     * selected.
     */
    private void setSelected(final View v, final boolean selected) {
        v.setSelected(selected);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); ++i)
                setSelected(vg.getChildAt(i), selected);
        }
    }

    /**
     * Only the top entry of each tab is checked, so a screen lower in a stack is not found and
     * this throws.
     */
    private String findTabTag(final Activity activity) {
        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        for (TabItem tabItem : holder.tabItemMap.values()) {
            ActivityItem activityItem = tabItem.activityList.get(tabItem.activityList.size() - 1);
            Log.d("*****", String.valueOf(lam.getActivity(activityItem.id)));
            Log.d("*****", activity.toString());
            if (lam.getActivity(activityItem.id) == activity)
                return tabItem.tag;
        }
        throw new IllegalArgumentException("activity not found");
    }

    /**
     * Makes the current tab's top screen the manager's current activity; returns true and clears
     * noBack only when it had to switch.
     */
    private boolean resetActiveActivity() {
        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        TabItem tabItem = holder.tabItemMap.get(getTabHost().getCurrentTabTag());
        ActivityItem activityItem = tabItem.activityList.get(tabItem.activityList.size() - 1);
        if (lam.getActivity(activityItem.id) != getCurrentActivity()) {
            lam.startActivity(activityItem.id, activityItem.intent);
            noBack = false;
            return true;
        }
        return false;
    }

    /**
     * Unlike findTabTag, this searches every entry of every stack, not only the tops; the first
     * match is changed and the method returns.
     */
    public void markingActivity(final Activity activity, final boolean marking) {
        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        for (TabItem tabItem : holder.tabItemMap.values()) {
            for (ActivityItem activityItem : tabItem.activityList) {
                if (lam.getActivity(activityItem.id) == activity) {
                    activityItem.marked = marking;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("activity not found");
    }

    /**
     * Starts each intent as a new screen on the tab's stack and returns the window view of the
     * last one, or null when no intents are given.
     */
    public View pushActivity(final String tag, final Boolean notab, final Intent... intentList) {
        Holder holder = getHolder();
        TabItem tabItem = holder.tabItemMap.get(tag);
        if (tabItem.activityList.size() < 1)
            return null;
        hideSoftwareKeyboard(this);
        boolean isCurrent = getTabHost().getCurrentTabTag().equals(tag);
        LocalActivityManager lam = getLocalActivityManager();
        ViewAnimator viewAnimator = tabContainerView.get(tag);
        // With notab null the new screens inherit the notab setting of the screen now on top.
        boolean _notab = notab != null ? notab :
                tabItem.activityList.get(tabItem.activityList.size() - 1).notab;
        View lastView = null;
        for (int i = 0; i < intentList.length; ++i) {
            // The id counts the animator's views, so for a tab holding 1 view the ids are "tag:1",
            // then "tag:2", keeping ids unique within the tab.
            String id = tag + ":" + viewAnimator.getChildCount();
            Intent intent = intentList[i];
            ActivityItem activityItem = new ActivityItem();
            activityItem.id = id;
            activityItem.intent = intent;
            activityItem.notab = _notab;
            tabItem.activityList.add(activityItem);
            // CLEAR_TOP is used only for this start and then set back to 0, so the stored intent
            // carries no flag when popActivity starts it again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Window window = lam.startActivity(id, intent);
            intent.setFlags(0);
            View view = window.getDecorView();
            viewAnimator.addView(view);
            lastView = view;
        }
        // Animations are reset so a push into a tab that is not shown switches with none; only the
        // current tab slides.
        viewAnimator.setInAnimation(null);
        viewAnimator.setOutAnimation(null);
        if (isCurrent) {
            viewAnimator.setInAnimation(slideFromRight);
            viewAnimator.setOutAnimation(slideToLeft);
            if (_notab) {
                if (tabs.getVisibility() == View.VISIBLE) {
                    tabs.startAnimation(tabSlideToLeft);
                    tabs.setVisibility(View.GONE);
                }
            }
            else if (tabs.getVisibility() != View.VISIBLE)
                tabs.setVisibility(View.VISIBLE);
        }
        viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
        // Makes the new top screen the manager's current activity.
        resetActiveActivity();
        return lastView;
    }

    public View pushActivity(final String tag, final Intent... intentList) {
        return pushActivity(tag, null, intentList);
    }

    /**
     * Cuts the tab's stack down to a chosen entry and returns the view that was on top, or null
     * when the tab holds only its root.
     */
    private View popActivity(final String tag, final boolean allPop, final boolean markPop, final Intent returnTo) {
        Holder holder = getHolder();
        TabItem tabItem = holder.tabItemMap.get(tag);
        if (tabItem.activityList.size() >= 2) {
            // 戻り先: returnTo に一致するもの、マークされたもの、先頭、またはひとつ前
            hideSoftwareKeyboard(this);
            // Index 0, the root, is the fallback when returnTo or markPop find no match, and the
            // target for allPop.
            int index = 0;
            if (returnTo != null) {
                // Searches downward from the entry below the top. Example: for [root, A marked, B,
                // C], markPop stops at A (index 1) and removes B and C, a plain pop goes to B
                // (index 2) and allPop to root.
                for (int i = tabItem.activityList.size() - 2; i >= 0; --i) {
                    ActivityItem activityItem = tabItem.activityList.get(i);
                    if (activityItem.intent.filterEquals(returnTo)) {
                        // The matched entry takes returnTo, with SINGLE_TOP, for the start below;
                        // the flag is cleared again after that start.
                        activityItem.intent = returnTo;
                        activityItem.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        index = i;
                        break;
                    }
                }
            }
            else if (markPop) {
                for (int i = tabItem.activityList.size() - 2; i >= 0; --i) {
                    ActivityItem activityItem = tabItem.activityList.get(i);
                    if (activityItem.marked) {
                        index = i;
                        break;
                    }
                }
            }
            else if (!allPop)
                index = tabItem.activityList.size() - 2;
            boolean isCurrent = getTabHost().getCurrentTabTag().equals(tag);
            LocalActivityManager lam = getLocalActivityManager();
            ViewAnimator viewAnimator = tabContainerView.get(tag);
            ActivityItem activityItem = tabItem.activityList.get(index);
            viewAnimator.setInAnimation(null);
            viewAnimator.setOutAnimation(null);
            if (isCurrent) {
                viewAnimator.setInAnimation(slideFromLeft);
                viewAnimator.setOutAnimation(slideToRight);
                if (activityItem.notab) {
                    if (tabs.getVisibility() == View.VISIBLE) {
                        tabs.startAnimation(tabSlideToRight);
                        tabs.setVisibility(View.GONE);
                    }
                }
                else if (tabs.getVisibility() != View.VISIBLE)
                    tabs.setVisibility(View.VISIBLE);
            }
            // Taken before the switch, so it is the view leaving, not the one returned to.
            View returnView = viewAnimator.getCurrentView();
            viewAnimator.setDisplayedChild(index);
            // Views and activities above the index are removed and destroyed; clearing the subList
            // removes those entries from activityList itself, keeping the three in step.
            viewAnimator.removeViews(index + 1, viewAnimator.getChildCount() - (index + 1));
            List<ActivityItem> activityItems = tabItem.activityList.subList(index + 1, tabItem.activityList.size());
            for (ActivityItem item : activityItems)
                lam.destroyActivity(item.id, true);
            activityItems.clear();
            // Starting the target again makes it the manager's current activity, so it handles
            // keys next.
            lam.startActivity(activityItem.id, activityItem.intent);
            activityItem.intent.setFlags(0);
            resetActiveActivity();
            return returnView;
        }
        return null;
    }

    public View popActivity(final String tag) {
        return popActivity(tag, false, false, null);
    }

    public View popActivity(final String tag, final Intent returnTo) {
        return popActivity(tag, false, false, returnTo);
    }

    public View popActivityToMarked(final String tag) {
        return popActivity(tag, false, true, null);
    }

    public View popActivityToTop(final String tag) {
        return popActivity(tag, true, false, null);
    }

    /**
     * Marks the calling screen as the place popActivity(Activity) returns to; outside this host it
     * does nothing.
     */
    public static void markingActivity(final Activity activity) {
        Activity prentActivity = activity.getParent();
        if (!(prentActivity instanceof MainActivity))
            return;
        MainActivity mainActivity = (MainActivity)prentActivity;
        mainActivity.markingActivity(activity, true);
    }

    /**
     * Unmarks through findTabTagBack, which matches only a screen sitting directly below the top
     * of its tab.
     */
    public static void noMarkingActivity(final Activity activity) {
        Activity prentActivity = activity.getParent();
        if (!(prentActivity instanceof MainActivity))
            return;
        MainActivity mainActivity = (MainActivity)prentActivity;
        mainActivity.markingActivity(mainActivity.findTabTagBack(activity), false);
    }

    // ひとつ前のアクティビティをとってくる
    private Activity findTabTagBack(final Activity activity) {
        LocalActivityManager lam = getLocalActivityManager();
        Holder holder = getHolder();
        for (TabItem tabItem : holder.tabItemMap.values()) {
            // A tab holding only its root has no entry below its top.
            if (tabItem.activityList.size() < 2)
                continue;
            ActivityItem activityItem = tabItem.activityList.get(tabItem.activityList.size() - 2);
            Log.d("*****", String.valueOf(lam.getActivity(activityItem.id)));
            Log.d("*****", activity.toString());
            if (lam.getActivity(activityItem.id) == activity)
                return lam.getActivity(activityItem.id);
        }
        throw new IllegalArgumentException("activity not found");
    }

    /**
     * Inside this host the intents are stacked on the caller's tab; otherwise each one is started
     * as a normal activity.
     */
    public static void pushActivity(final Activity activity, final Intent... intentList) {
        Activity prentActivity = activity.getParent();
        if (prentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)prentActivity;
            mainActivity.pushActivity(mainActivity.findTabTag(activity), intentList);
        }
        else {
            for (int i = 0; i < intentList.length; ++i)
                activity.startActivity(intentList[i]);
        }
    }

    /**
     * Same as pushActivity(Activity, Intent...), but the new screens hide the tab strip.
     */
    public static void pushActivityNoTab(final Activity activity, final Intent... intentList) {
        Activity prentActivity = activity.getParent();
        if (prentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)prentActivity;
            mainActivity.pushActivity(mainActivity.findTabTag(activity), Boolean.TRUE, intentList);
        }
        else {
            for (int i = 0; i < intentList.length; ++i)
                activity.startActivity(intentList[i]);
        }
    }

    /**
     * Pops to the nearest marked screen below the caller, or to the tab's root when none is
     * marked; e.g. for [root, A, B] with nothing marked, B returns to root.
     */
    public static void popActivity(final Activity activity) {
        Activity prentActivity = activity.getParent();
        if (prentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)prentActivity;
            mainActivity.popActivityToMarked(mainActivity.findTabTag(activity));
        }
        else
            activity.finish();
    }

    /**
     * Pops back to the nearest screen below the top whose intent matches returnTo by filterEquals,
     * or to the root when none matches, and hands that screen returnTo.
     */
    public static void popActivity(final Activity activity, final Intent returnTo) {
        Activity parentActivity = activity.getParent();
        if (parentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)parentActivity;
            mainActivity.popActivity(mainActivity.findTabTag(activity), returnTo);
        } else {
            activity.finish();
        }
    }

    public static void hideSoftwareKeyboard(final Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View focusView = activity.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    // グローバル戻るを使用しないときに使う
    public static void markingFragment(final Activity activity, final boolean noBack) {
        // Outside this host the flag is not stored and the call does nothing.
        Activity parentActivity = activity.getParent();
        if (parentActivity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)parentActivity;
            mainActivity.setNoBack(noBack);
        }
    }

    private void setNoBack(boolean noBack){
        this.noBack = noBack;
    }
}
