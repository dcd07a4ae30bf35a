/*
 * Robolectric shadows that hand TabHost, TabHost.TabSpec and TabActivity back to their framework
 * code. ShadowRealTabHost replaces only the constructor hook and runs TabHost's own four-argument
 * constructor on the real object. The two nested shadows declare nothing, so no method of TabSpec
 * or TabActivity is replaced, while ShadowRealTabActivity still inherits the activity shims of its
 * superclasses.
 */
package jp.ne.calmebex.travel.hotel.host;

import android.app.TabActivity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host shim: shadows of TabHost, its TabSpec and TabActivity that let the real ones run, so the
 * TabHost puts each tab's content (MainActivity's stack of screens) into the window; Robolectric's keeps it out, so
 * the screens would never be laid out.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    /**
     * The TabHost this shadow belongs to, passed as the target of the real constructor.
     */
    @RealObject
    private TabHost realTabHost;

    // ShadowView's constructor hook would skip TabHost's own constructor.
    @Implementation
    @Override
    protected void __constructor__(Context context, AttributeSet attributeSet, int defStyleAttr,
            int defStyleRes) {
        // Runs TabHost's own constructor with the same four arguments, so its own setup is done
        // before any tab is added.
        Shadow.invokeConstructor(TabHost.class, realTabHost,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(AttributeSet.class, attributeSet),
                ClassParameter.from(int.class, defStyleAttr),
                ClassParameter.from(int.class, defStyleRes));
    }

    /**
     * Empty, so the real TabSpec methods build each tab's indicator and content.
     */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }

    /** The real getTabHost(), which finds the layout's TabHost. */
    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowPlainActivityGroup {
    }
}
