/*
 * Supplies the image views for a list or grid, where each view shows one of two asset images
 * depending on whether its condition is selected, and flips it with a two-stage 3D turn when
 * clicked. getView creates an ImageView or reuses a recycled one, then loads the on or off file
 * for the condition at that position through the shared resource manager. The two click listeners
 * both play a sound, toggle the condition, load the new drawable and pass the view and drawable to
 * Rotation3D. Rotation3D turns the view to 90 degrees, swaps the image, then turns it from 270 to
 * 360 degrees. ImageOnClick reads the condition from the clicked view's tag, while
 * ImageOnItemClick takes it from the adapter at the clicked position.
 */
package jp.ne.calmebex.travel.hotel.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SoundEffectPlayer;
import jp.ne.calmebex.travel.hotel.enums.SoundEffect;

public class ImageAdapter<T> extends BaseAdapter {

    private Context context;
    private List<ImageSelectCondition<T>> condList;

    private AbsListView.LayoutParams layoutParam;

    /**
     * -1 means no background is applied; only the four-argument constructor sets another value.
     */
    private int bgResourceId = -1;

    private static final ResourceManager rman = ResourceManager.getInstance();

    public ImageAdapter(Context c, List<ImageSelectCondition<T>> condList) {
        this.context = c;
        this.condList = condList;
    }

    public ImageAdapter(Context c, List<ImageSelectCondition<T>> condList, AbsListView.LayoutParams param, int backGroundResId) {
        this(c, condList);
        this.layoutParam = param;
        this.bgResourceId = backGroundResId;
    }


    /**
     * Null entries are counted too; getView renders each of them as a blank view.
     */
    public int getCount() {
        return condList.size();
    }

    public Object getItem(int position) {
        return condList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgView;

        // Layout params, adjustViewBounds and the background are applied only to newly created
        // views; a recycled convertView keeps what it was given when it was made.
        if (convertView == null) {
            imgView = new ImageView(context);
            if (layoutParam != null) {
                imgView.setLayoutParams(layoutParam);
            }
            imgView.setAdjustViewBounds(true);
            if (this.bgResourceId != -1) {
                imgView.setBackgroundResource(this.bgResourceId);
            }

        } else {
            imgView = (ImageView) convertView;
        }

        ImageSelectCondition<?> cond = condList.get(position);
        // For a null entry a brand-new ImageView is returned instead of imgView, with the layout
        // params but without a background or adjustViewBounds.
        if (cond == null) {
            // 要素なしを表示する場合はnullなので、特になにもせずに空画像を返す。
            ImageView emptyView = new ImageView(context);
            if (layoutParam != null) {
                emptyView.setLayoutParams(layoutParam);
            }
            return emptyView;
        }
        Drawable drawable = rman.getDrawableFromAssets(cond.getFile());
        imgView.setImageDrawable(drawable);
        // Turns off the view's own click sound, so a click plays only what the listeners play.
        imgView.setSoundEffectsEnabled(false);
        return imgView;
    }

    /**
     * 拡張の選択状態をタグに格納したイメージをクリック時、
     * 指定の選択状態の画像に変更するイベント
     */
    public static class ImageOnClick implements View.OnClickListener {

        private SoundEffectPlayer soundEffectPlayer = null;

        public ImageOnClick(SoundEffectPlayer soundPlayer) {
            this.soundEffectPlayer = soundPlayer;
        }

        /**
         * Assumes the tag holds an ImageSelectCondition and the view is an ImageView; a view with
         * no tag is left unchanged and plays no sound.
         */
        public void onClick(View v) {
            ImageSelectCondition<?> cond = (ImageSelectCondition<?>) v.getTag();
            if (cond != null) {
                this.soundEffectPlayer.play(SoundEffect.PANEL_ROTATE);
                // The toggle must come before getFile so the new state's image is loaded; for
                // example, selected false becomes true and onFile is returned.
                cond.toggle();
                Drawable nextDrawable = rman.getDrawableFromAssets(cond.getFile());
                Rotation3D rot3d = new Rotation3D((ImageView) v, nextDrawable);
                rot3d.rotation();
            }
        }
    }

    public static class ImageOnItemClick implements AdapterView.OnItemClickListener {

        private SoundEffectPlayer soundEffectPlayer = null;

        public ImageOnItemClick(SoundEffectPlayer soundPlayer) {
            this.soundEffectPlayer = soundPlayer;
        }
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ImageAdapter<?> adapter = (ImageAdapter<?>)parent.getAdapter();
            // The condition is taken from the adapter by position, so the clicked view needs no
            // tag.
            ImageSelectCondition<?> cond = (ImageSelectCondition<?>)adapter.getItem(position);
            this.soundEffectPlayer.play(SoundEffect.PANEL_ROTATE);
            cond.toggle();
            Rotation3D rot3d = new Rotation3D((ImageView) v, rman.getDrawableFromAssets(cond.getFile()));
            rot3d.rotation();
        }

    }


    /**
     * イメージの選択状態の条件を表す
     *
     * @param <T>
     */
    public static class ImageSelectCondition<T> {
        public boolean selected = false;

        public T value;
        public String onFile;
        public String offFile;

        public ImageSelectCondition(T value, String onFile, String offFile, boolean selected) {
            this.value = value;
            this.onFile = onFile;
            this.offFile = offFile;
            this.selected = selected;
        }

        /**
         * Returns onFile while selected and offFile otherwise.
         */
        public String getFile() {
            return this.selected ? this.onFile : this.offFile;
        }

        /**
         * Flips the state and returns the new value.
         */
        public boolean toggle() {
            this.selected = !this.selected;
            return this.selected;
        }
    }

    static class Rotation3D {

        /**
         * Duration in milliseconds of each half of the flip, so a full flip takes about 200 ms.
         */
        int DURATION = 100;

        ImageView imageView;
        Drawable nextDrawable;
        float centerX;
        float centerY;

        private Rotate3dAnimation animation;

        public Rotation3D(ImageView imageView, Drawable nextDrawable) {
            this.imageView = imageView;
            this.nextDrawable = nextDrawable;
            // The pivot comes from the view's size at construction time; a view that has not been
            // laid out yet gives a pivot of 0,0.
            this.centerX = imageView.getWidth() / 2.0f;
            this.centerY = imageView.getHeight() / 2.0f;

            // The first half turns from 0 to 90 degrees, which leaves the view edge-on when the
            // image is swapped.
            this.animation = new Rotate3dAnimation(0, 90, centerX, centerY, 0.0f, true);
            this.animation.setDuration(DURATION);
            // The second half runs from 270 to 360 degrees, starting edge-on and ending face-on,
            // so the new image is not shown mirrored.
            this.animation.setAnimationListener(new DisplayNextView(270f, 360f, 0.0f));
        }

        public void rotation() {
            imageView.startAnimation(this.animation);
        }

        class DisplayNextView implements Animation.AnimationListener {
            float mid;
            float end;
            float depth;

            public DisplayNextView(float mid, float end, float depth) {
                this.mid = mid;
                this.end = end;
                this.depth = depth;
            }

            public void onAnimationEnd(Animation animation) {
                // Posting defers the swap and the second half to a later pass of the UI queue,
                // instead of starting a new animation inside the end callback.
                imageView.post(new Runnable() {
                    public void run() {
                        imageView.setImageDrawable(nextDrawable);
                        // Drops any cached bitmap of the old image so that it is not drawn again.
                        imageView.destroyDrawingCache();
                        Rotate3dAnimation rot = new Rotate3dAnimation(mid, end, centerX, centerY, depth, false);
                        rot.setDuration(DURATION);
                        rot.setInterpolator(new AccelerateInterpolator());
                        imageView.startAnimation(rot);
                    }
                });
            }

            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        }

    }




}
