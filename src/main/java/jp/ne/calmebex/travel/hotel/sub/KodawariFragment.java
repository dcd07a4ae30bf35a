/*
 * Builds a grid of on/off image toggles for hotel and plan kodawari conditions and writes the
 * chosen set back to shared search data. onCreateView fetches the grouped conditions from
 * MasterAPI. It marks each condition selected when the shared data already holds a matching key
 * and value, then hands the nested condition list to makeTable, which lays out one FlowLayout per
 * group with dividers between. The confirm button walks that same nested list, stores every
 * condition whose selected flag is set in SharedData, and asks the hosting activity to end the
 * fragment. The host must implement ConditioListener, which onAttach checks.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.app.SoundEffectPlayer;
import jp.ne.calmebex.travel.hotel.common.FlowLayout;
import jp.ne.calmebex.travel.hotel.common.ImageAdapter;
import jp.ne.calmebex.travel.hotel.data.MasterAPI;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.ImageState;
import jp.ne.calmebex.travel.hotel.model.GroupedKodawariInfo;

public class KodawariFragment extends Fragment {

    // 呼び出し元アクティビティ
    protected Activity callerActivity;
    // 獲得リスナー
    private ConditioListener sharedDataListener;
    // 父となるView
    private View kodawariView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // 呼び出し元アクティビティを保存
        callerActivity = this.getActivity();
    }
    
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
 
        try {
            // onAttach runs before onCreate and onCreateView, so the listener is in place when
            // onCreateView calls getSharedData; a host that does not implement ConditioListener
            // fails here, and the message names the host.
            sharedDataListener = (ConditioListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement ConditioListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Viewを作成
        kodawariView = inflater.inflate(R.layout.sub_kodawari, container, false);

        // 共有データ取得
        final SharedData sharedData = sharedDataListener.getSharedData();

        // マスターAPIからこだわり条件を取得
        MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
        // Each inner list is one group, and list order gives the visual order of both the groups
        // and the images within them.
        List<List<GroupedKodawariInfo>> kodawariGroups = masterAPI.getKodawari(); 
        
        MasterData masterData = ResourceManager.get(MasterData.class);

        // 共有データ内のこだわり条件の選択情報をキーと値の文字列でマッピング
        List<GroupedKodawariInfo> list = sharedData.getKodawari();
        
        // selList stays null when no conditions are saved, which leaves every image unselected
        // below.
        List<String> selList = null;
        if (list != null) {
            selList = new ArrayList<String>();
            for (GroupedKodawariInfo info : list) {
                // Saved selections are matched by key and value joined into one string, e.g. key
                // "A" with value 3 becomes "A3"; the lookup below builds the same form from each
                // master entry.
                selList.add(info.getKey() + info.getValue());
            }
        }

        List<List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>>> condList = new ArrayList<List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>>>();
        for (List<GroupedKodawariInfo> group : kodawariGroups) {
            List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>> innerList = new ArrayList<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>>();
            for (GroupedKodawariInfo info : group) {
                Number val = info.getValue();
                String key = info.getKey();
                String on = null, off = null;
                // Entries that are neither hotel nor plan keep null image names but are still
                // added to the group.
                if (info.isHotel()) {
                    on = masterData.getHotelKodawariImage(val, ImageState.ON);
                    off = masterData.getHotelKodawariImage(val, ImageState.OFF);
                } else if (info.isPlan()) {
                    on = masterData.getPlanKodawariImage(val, ImageState.ON);
                    off = masterData.getPlanKodawariImage(val, ImageState.OFF);
                }

                boolean selected = false;
                if (selList != null) {
                    selected = selList.contains(key + val);
                }
                innerList.add(new ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>(info, on, off, selected));
            }

            // Groups with no entries are dropped, so makeTable never builds an empty row or a
            // divider for them.
            if (!innerList.isEmpty()) {
                condList.add(innerList);
            }
        }
        
        makeTable((LinearLayout) kodawariView.findViewById(R.id.LinearLayout), condList);
        
        View button = kodawariView.findViewById(R.id.button); 
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same condition objects that makeTable tagged onto the image views, so
                // any change made to their selected flags through those views is seen here.
                List<GroupedKodawariInfo> list = new ArrayList<GroupedKodawariInfo>();
                
                for (List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>> innerList : condList) {
                    for (ImageAdapter.ImageSelectCondition<GroupedKodawariInfo> cond : innerList) {
                        if (cond.selected) {
                            list.add(cond.value);
                        }
                    }
                }
                
                // An empty selection is stored as null, the same state that leaves selList null
                // when the screen is opened again.
                if (list.isEmpty()) {
                    sharedData.setKodawari(null);
                } else {
                    sharedData.setKodawari(list);
                }
                sharedDataListener.endFragment();
            }
        });
        
        View floatingBar = kodawariView.findViewById(R.id.floatingBar);
        // Returning true consumes every touch on the bar, so touches do not pass through to the
        // images beneath it.
        floatingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        
        ImageButton endButton = (ImageButton) kodawariView.findViewById(R.id.end_button);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a back key down event is sent, so closing goes through the activity's own
                // back handling and nothing is written to SharedData.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                callerActivity.dispatchKeyEvent(event);
            }
        });
        
        // 作成したViewを親に返す
        return kodawariView;
    }
    
    /**
     * Lays out each group as a FlowLayout of fixed-size image views added to parentLayout in
     * order, with one divider image after every group except the last; three groups give group,
     * divider, group, divider, group.
     */
    private void makeTable(LinearLayout parentLayout, List<List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>>> condList) {
        Resources res = getResources();
        int imgWidth = res.getDimensionPixelSize(R.dimen.sub_kodawari_image_width);
        int imgHeight = res.getDimensionPixelSize(R.dimen.sub_kodawari_image_height);
        int imgSpacingV = res.getDimensionPixelSize(R.dimen.sub_kodawari_vertical_spacing);
        int imgSpacingH = res.getDimensionPixelSize(R.dimen.sub_kodawari_horizontal_spacing);
        ResourceManager rman = ResourceManager.getInstance();
        // One click listener and one layout params object are shared by all image views.
        ImageAdapter.ImageOnClick listener = new ImageAdapter.ImageOnClick(ResourceManager.get(SoundEffectPlayer.class));
        FlowLayout.LayoutParams imgParam = new FlowLayout.LayoutParams(imgWidth, imgHeight, imgSpacingV, imgSpacingH);
        int groupCount = condList.size();
        for (int gIdx = 0; gIdx < groupCount; gIdx++) {
            List<ImageAdapter.ImageSelectCondition<GroupedKodawariInfo>> innerList = condList.get(gIdx);
            FlowLayout flowLayout = new FlowLayout(callerActivity);
            parentLayout.addView(flowLayout, new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
            int sz = innerList.size();
            for (int i = 0; i < sz; i++) {
                ImageAdapter.ImageSelectCondition<GroupedKodawariInfo> item = innerList.get(i);
                ImageView imgView = new ImageView(callerActivity);
                imgView.setAdjustViewBounds(true); // アスペクト比を維持
                // The view carries its condition object as its tag, since the shared listener
                // receives only the view.
                imgView.setTag(item);
                imgView.setOnClickListener(listener);
                Drawable drawable = rman.getDrawableFromAssets(item.getFile());
                imgView.setImageDrawable(drawable);
                imgView.setSoundEffectsEnabled(false);
                flowLayout.addView(imgView, imgParam);
            }

            // グループの間に区切りバーを入れる（最後のグループは除く）
            if (gIdx < groupCount - 1) {
                ImageView dividerImgView = new ImageView(callerActivity);
                dividerImgView.setImageResource(R.drawable.list_divider);
                dividerImgView.setScaleType(ImageView.ScaleType.FIT_XY);
                // This padding is in raw pixels, unlike the image sizes and spacing read from
                // dimension resources above.
                dividerImgView.setPadding(0, 5, 0, 5);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parentLayout.addView(dividerImgView, lp);
            }
        }
    }
}
