/*
 * Controls an overlay view that shows a message and an optional cancel button while processing
 * runs, and blocks input to the views behind it. The overlay is looked up by id in an activity or
 * passed in directly, and it must contain child views tagged "dialog", "message" and "cancel".
 * show and hide check the shown flag, so a repeated call does nothing. When active is set, the
 * dialog child fades in or out over 500 ms; otherwise the overlay appears or disappears at once.
 * The overlay consumes every key and touch event, and a back key press goes through the cancel
 * button to the cancel listener.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import jp.ne.calmebex.travel.hotel.R;

public class ProcessingDialog implements View.OnKeyListener, View.OnTouchListener, View.OnClickListener, Animation.AnimationListener {

    private View view = null;
    private View dialog = null;
    private TextView message = null;
    private View cancel = null;
    private View.OnClickListener onCancelListener = null;

    private Animation showAnimation = null;
    private Animation hideAnimation = null;

    private boolean shown = false;
    /**
     * Chooses between animated and immediate show/hide; false until setActive is called.
     */
    private boolean active = false;

    public ProcessingDialog(Activity activity) {
        this(activity.findViewById(R.id.processingView));
    }

    public ProcessingDialog(View view) {
        Context context = view.getContext();

        this.view = view;
        view.setOnKeyListener(this);
        view.setOnTouchListener(this);

        dialog = view.findViewWithTag("dialog");
        message = (TextView) view.findViewWithTag("message");
        cancel = view.findViewWithTag("cancel");
        cancel.setOnClickListener(this);

        showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        showAnimation.setAnimationListener(this);
        showAnimation.setDuration(500);

        hideAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        hideAnimation.setAnimationListener(this);
        hideAnimation.setDuration(500);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    /**
     * A null listener hides the cancel button, and it stays hidden until a non-null listener is
     * set.
     */
    public void setOnCancelListener(View.OnClickListener listener) {
        if (listener == null) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setVisibility(View.VISIBLE);
        }
        this.onCancelListener = listener;
    }

    public void show(String message, View.OnClickListener listener) {
        setMessage(message);
        setOnCancelListener(listener);
        show();
    }

    /**
     * Keeps the cancel listener and button visibility set by earlier calls.
     */
    public void show(String message) {
        setMessage(message);
        show();
    }

    public void show() {
        if (!shown) {
            shown = true;
            view.setVisibility(View.VISIBLE);
            // Taking focus routes key events, including back, to this view's onKey.
            view.requestFocus();

            if (active) {
                dialog.startAnimation(showAnimation);
            }
        }
    }

    public void hide() {
        if (shown) {
            shown = false;

            if (active) {
                dialog.startAnimation(hideAnimation);
            } else {
                // Without animation, the end handler is called directly so the same code path
                // hides the view.
                onAnimationEnd(hideAnimation);
            }
        }
    }

    public void onClick(View v) {
        // Clicks that arrive after hide are ignored, even if the hide animation is still running.
        if (shown) {
            if (onCancelListener != null) {
                onCancelListener.onClick(v);
            }
        }
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts only to the first down event of a back press, not to repeats or the up event;
        // performClick runs onClick, so the shown check still applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            cancel.performClick();
        }

        // キーイベントは常に消費する。
        return true;

    }

    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch keeps the views under the overlay from receiving it.
        return true;
    }

    public void onAnimationStart(Animation a) {}

    public void onAnimationEnd(Animation a) {
        // Only the end of the hide animation hides the view; the end of the show animation leaves
        // it visible.
        if (a == hideAnimation) {
            view.setVisibility(View.GONE);
        }
    }

    public void onAnimationRepeat(Animation a) {}
}
