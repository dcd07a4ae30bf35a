/*
 * Runs the area-selection screen. It puts either a prefecture map or an area map in one slot and a
 * search fragment in another, and has buttons that open keyword, favorite and history panels.
 * SharedData and an AreaSelectingData come in through the launching Intent. The selection object
 * is handed by reference to child fragments through getSelectingData, so their changes are seen
 * here. Moving between the prefecture and area levels swaps map fragments by tag, and
 * fragmentRemove closes the lower panels. The flags isActive, isSerching and isClicked gate the
 * buttons and navigation, and searchHotels hands the selection to HotelListActivity.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.AreaInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;

// エリア選択画面のActivityクラス
public class AreaActivity extends Activity implements KeywordFragment.SpeechListener, ConditioListener, FavoriteFragment.FavoriteSharedDataListener, HistoryFragment.HistorySharedDataListener {

    /**
     * True only between onResume and onPause. Key handling, configuration changes, buttons,
     * toPrefecture and toArea all do nothing while it is false.
     */
    private boolean isActive = false; // activity起動状態
    /**
     * Stays -1 until onCreate reads the real orientation. onResume compares it with the current
     * orientation to find a rotation that onConfigurationChanged did not record.
     */
    private int iOrientation = -1; // 縦横向き状態
    /**
     * onActivityResult handles the recognizer's result only when the request code matches this
     * value.
     */
    private static final int REQUEST_CODE = 0; // 音声認識のリクエストコード
    /**
     * While true, onResume leaves the open fragments in place instead of closing them. It is
     * cleared by that onResume (the recognizer's result arrives before it), once a candidate is
     * picked in the choice dialog, or when no recognizer exists.
     */
    private boolean isSpeech = false; // 音声認識起動中の処理中
    /**
     * Set by searchHotels and cleared only in onResume, so the buttons and navigation ignore input
     * from the moment a search starts until the screen comes back.
     */
    private boolean isSerching = false; // 誤操作防止用(検索中はtrue)
    /**
     * Set just before a button opens a panel. It is cleared when fragmentRemove closes a "sub",
     * "keyword" or "history" fragment, in onResume and onConfigurationChanged, or through
     * setClicked. While it is set, a second button tap cannot open another panel.
     */
    private boolean isClicked = false; // 誤操作防止用(下位fragment起動中はtrue)

    /**
     * Never null after onCreate. AreaMapFragment writes into this same instance, for example when
     * an area is picked or cleared.
     */
    private AreaSelectingData selectingData; // 選択中の地域データ
    private SharedData sharedData; // 共通データ

    // 選択中の地域データを保持
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both objects are looked up in the launching Intent. Only selectingData gets a fallback
        // when the entry is absent.
        sharedData = (SharedData) LocalExtraBroker.get(getIntent(), SharedData.EXTRA_KEY_SHARED_DATA);
        selectingData = (AreaSelectingData) LocalExtraBroker.get(getIntent(), AreaSelectingData.EXTRA_KEY_AREASELECTING_DATA);
        if(selectingData == null) {
            // A fresh object starts in the region state. reflash shows the area map for every type
            // except AREASELECTING_PREFECTURE, so this default also gets the area map.
            selectingData = new AreaSelectingData();
        }
        Configuration config = getResources().getConfiguration();
        iOrientation = config.orientation;
        // onStart calls reflash again, so the first launch builds the layout twice and every
        // restart after onStop rebuilds it.
        reflash();
    }

    protected void onStart() {
        super.onStart();
        // onStop released memory through onLowMemory, so the views and fragments are rebuilt here.
        reflash();
    }

    protected void onResume() {
        super.onResume();
        isActive = true;
        // Both guards are reset, so after returning from the hotel list or another screen the
        // buttons respond again.
        isSerching = false;
        isClicked = false;
        Configuration config = getResources().getConfiguration();
        // The orientation differs from the last one recorded, so the whole screen is rebuilt
        // instead of only closing panels.
        if(iOrientation != config.orientation) {
            iOrientation = config.orientation;
            onLowMemory();
            reflash();
        } else {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            boolean isBackFragment = false;
            // isBackFragment is true only when the prefecture link is enabled and the area map is
            // currently shown.
            if(selectingData.isPrefLink()) {
                if(fm.findFragmentByTag("area_map") != null) {
                    isBackFragment = true;
                }
            }
            if(!isSpeech) {
                // Passing false for isSubActive closes every lower panel outright, including a
                // condition screen that has its own sub screen open.
                boolean isCommit = fragmentRemove(fm, ft, isBackFragment, false);
                if(isCommit) {
                    ft.commit();
                }
            }
            isSpeech = false;
            // This call passes true no matter which value fragmentRemove passed just before.
            MainActivity.markingFragment(this, true);
        }
    }

    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    public void onStop() {
        super.onStop();
        // Runs on every stop, so onStart has to rebuild through reflash.
        onLowMemory();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ignored while paused; the rotation is then picked up by onResume comparing iOrientation.
        if(isActive) {
            FragmentManager fm = getFragmentManager();
            // Both map fragments release their images before reflash replaces them.
            PrefectureMapFragment prefFragment = (PrefectureMapFragment) fm.findFragmentByTag("pref_map");
            if(prefFragment != null) {
                prefFragment.onLowMemory();
            }
            AreaMapFragment areaFragment = (AreaMapFragment) fm.findFragmentByTag("area_map");
            if(areaFragment != null) {
                areaFragment.onLowMemory();
            }
            // Recording the orientation here stops the next onResume from rebuilding a second
            // time.
            iOrientation = newConfig.orientation;
            isClicked = false;
            reflash();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts as true, so while inactive every key is reported as handled and nothing else
        // happens.
        boolean result = true;
        if(isActive) {
            // A repeat count of 0 makes a held Back key act only once.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                boolean isBackFragment = false;
                if(selectingData.isPrefLink()) {
                    if(fm.findFragmentByTag("area_map") != null) {
                        isBackFragment = true;
                    }
                }
                // Example: with the area map showing, the prefecture link on and no panels open,
                // isCommit is false and isBackFragment is true, so Back goes to the prefecture
                // map. With the keyword panel open, the panel is removed instead. With the
                // prefecture map showing and nothing open, the map is released and the activity is
                // popped.
                boolean isCommit = fragmentRemove(fm, ft, isBackFragment, true);
                if(isBackFragment && !isCommit) {
                    MainActivity.markingFragment(this, false);
                    toPrefecture();
                } else if(isCommit) {
                    ft.commit();
                } else {
                    PrefectureMapFragment prefFragment = (PrefectureMapFragment) fm.findFragmentByTag("pref_map");
                    if(prefFragment != null) {
                        prefFragment.onLowMemory();
                    }
                    MainActivity.popActivity(this);
                }
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        }
        return result;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KeywordFragment keywordFragment = (KeywordFragment) getFragmentManager().findFragmentByTag("keyword");
        // Without a keyword fragment the result is not used and goes straight to the superclass.
        if(keywordFragment == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // Cancelled or failed recognition is ignored, and the keyword field keeps its text.
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null) {
                    // With several candidates the user picks one, with the first preselected. The
                    // fragment is looked up again on click because it may be gone by then.
                    if (results.size() > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("お選びください");
                        // The second argument, 0, preselects the first candidate, which is listed
                        // first.
                        builder.setSingleChoiceItems(results.toArray(new String[0]), 0,
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                KeywordFragment keywordFragment = (KeywordFragment) AreaActivity.this.getFragmentManager().findFragmentByTag("keyword");
                                if(keywordFragment != null) {
                                    keywordFragment.setToEditText(results.get(which));
                                }
                                dialog.dismiss();
                                isSpeech = false;
                            }
                        });
                        builder.create().show();
                    } else if (results.size() == 1) {
                        // A single candidate is written to the field directly, with no dialog.
                        keywordFragment.setToEditText(results.get(0));
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 音声認識起動
    public void speechStart() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声で検索キーワードを入力します。");
            // The flag is set before launching, so the onResume that follows the recognizer keeps
            // the keyword fragment open.
            isSpeech = true;
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // There is no activity for speech recognition, so the flag is reset and a centred
            // short toast built from R.layout.toast is shown instead.
            View toastView = getLayoutInflater().inflate(R.layout.toast, null);
            TextView toastText = (TextView) toastView.findViewById(R.id.toast_text);
            isSpeech = false;
            toastText.setText("アプリケーションが見つかりません。");
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    // 共通データの取得
    public SharedData getSharedData() {
        // Child fragments reach the shared search data through this getter.
        return sharedData;
    }

    // 下位階層のfragmentを削除
    public void endFragment() {
        // Closes the lower panels the same way onResume does, then tells the search fragment to
        // redraw.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        boolean isBackFragment = false;
        if(selectingData.isPrefLink()) {
            if(fm.findFragmentByTag("area_map") != null) {
                isBackFragment = true;
            }
        }
        boolean isCommit = fragmentRemove(fm, ft, isBackFragment, false);
        if(isCommit) {
            ft.commit();
        }
        // The tag "serch" must match the one reflash uses for the search fragment.
        SearchFragment searchFragment = (SearchFragment) fm.findFragmentByTag("serch");
        if(searchFragment != null) {
            searchFragment.reflash();
        }
    }

    // 誤操作防止用フラグ変更
    public void setClicked(boolean isClicked) {
      // Lets child fragments set or clear the double-tap guard.
      this.isClicked = isClicked;
    }

    // 下位階層のfragmentを削除(isSubActiveがtrueの場合、条件画面のサブ画面が開いていればそれだけを閉じる)
    private boolean fragmentRemove(FragmentManager fm, FragmentTransaction ft, boolean isBackFragment, boolean isSubActive) {
        boolean result = true;
        boolean isCommit = false;
        if(fm.findFragmentByTag("sub_condition") != null) {
            if(isSubActive) {
                if(fm.findFragmentByTag("sub_condition") instanceof RoomFragment) {
                    RoomFragment fragment = (RoomFragment) fm.findFragmentByTag("sub_condition");
                    if(fragment.isSubActive()) {
                        fragment.removeSub();
                        return result;
                    }
                } else if(fm.findFragmentByTag("sub_condition") instanceof BudgetFragment) {
                    BudgetFragment fragment = (BudgetFragment) fm.findFragmentByTag("sub_condition");
                    if(fragment.isSubActive()) {
                        fragment.removeSub();
                        return result;
                    }
                }
            }
            // Removing the condition screen does not clear isClicked, unlike the three panels
            // below.
            ft.remove(fm.findFragmentByTag("sub_condition"));
            isCommit = true;
        }
        if(fm.findFragmentByTag("sub") != null) {
            ft.remove(fm.findFragmentByTag("sub"));
            isClicked = false; // 誤操作防止
            isCommit = true;
        }
        if(fm.findFragmentByTag("keyword") != null) {
            ft.remove(fm.findFragmentByTag("keyword"));
            isClicked = false; // 誤操作防止
            isCommit = true;
        }
        if(fm.findFragmentByTag("history") != null) {
            ft.remove(fm.findFragmentByTag("history"));
            isClicked = false; // 誤操作防止
            isCommit = true;
        }
        // Reached only on the full-removal path, never after the early return above.
        MainActivity.markingFragment(this, isBackFragment);
        result = isCommit;
        return result;
    }

    // activityの再描画
    private void reflash() {
        // setContentView replaces the whole view tree, so the button listeners below must be
        // attached again on every call.
        setContentView(R.layout.sub_area);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // AREASELECTING_PREFECTURE shows the prefecture map; every other type shows the area map.
        if(selectingData.getAreaSelectingType().equals(AreaSelectingData.AREASELECTING_PREFECTURE)) { // 都道府県選択タブ
            PrefectureMapFragment mapFragment = new PrefectureMapFragment();
            // If a fragment already holds the tag it is replaced, otherwise one is added, so
            // repeated rebuilds do not stack copies under the same tag.
            if(fm.findFragmentByTag("pref_map") != null) {
                ft.replace(R.id.area_map, mapFragment, "pref_map");
            } else {
                ft.add(R.id.area_map, mapFragment, "pref_map");
            }
        } else { // エリア選択タブ
            AreaMapFragment mapFragment = new AreaMapFragment();
            if(fm.findFragmentByTag("area_map") != null) {
                ft.replace(R.id.area_map, mapFragment, "area_map");
            } else {
                ft.add(R.id.area_map, mapFragment, "area_map");
            }
        }
        SearchFragment searchFragment = new SearchFragment();
        if(fm.findFragmentByTag("serch") != null) {
            ft.replace(R.id.list, searchFragment, "serch");
        } else {
            ft.add(R.id.list, searchFragment, "serch");
        }

        // アニメーション設定
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        // 検索ボタン設定
        ImageButton serachButton = (ImageButton) findViewById(R.id.search_button);
        serachButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The three guards block a tap during a search, while the screen is inactive, or
                // while another panel is opening.
                if(!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // A panel that is already open is not opened twice. isClicked is set before
                    // the transaction is built.
                    if(fm.findFragmentByTag("keyword") == null) {
                        isClicked = true; // 誤操作防止
                        // Other lower panels are removed in the same transaction, so only one
                        // panel is open at a time.
                        fragmentRemove(fm, ft, true, false);
                        KeywordFragment keywordFragment = new KeywordFragment();
                        ft.add(R.id.keyword, keywordFragment, "keyword");
                        // アニメーション設定
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }
        });

        // お気に入りボタン設定
        ImageButton okiniButton = (ImageButton) findViewById(R.id.okini_button);
        okiniButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if(fm.findFragmentByTag("sub") == null) {
                        isClicked = true; // 誤操作防止
                        fragmentRemove(fm, ft, true, false);
                        FavoriteFragment favoriteFragment = new FavoriteFragment();
                        ft.add(R.id.sub, favoriteFragment, "sub");
                        // アニメーション設定
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // commitAllowingStateLoss does not throw if the activity's state has
                        // already been saved; the keyword button uses plain commit.
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        });

        // 履歴ボタン設定
        ImageButton historyButton = (ImageButton) findViewById(R.id.history_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if(fm.findFragmentByTag("history") == null) {
                        isClicked = true; // 誤操作防止
                        fragmentRemove(fm, ft, true, false);
                        HistoryFragment historyFragment = new HistoryFragment();
                        ft.add(R.id.history, historyFragment, "history");
                        // アニメーション設定
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    // 選択中の地域データを返す
    AreaSelectingData getSelectingData() {
        // Map fragments read and change the shared selection through this reference.
        return selectingData;
    }

    // 都道府県階層へ戻る
    void toPrefecture() {
        if(!isSerching && isActive) {
            // Keeps the region, prefecture and link flag, switches the type to the prefecture
            // level and clears the area, because setPrefecture always nulls it.
            selectingData.setPrefecture(selectingData.getRegion(), selectingData.getPrefecture(), AreaSelectingData.AREASELECTING_PREFECTURE, selectingData.isPrefLink());
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Passing false as isBackFragment marks that the screen is leaving the area level.
            fragmentRemove(fm, ft, false, false); // 下位階層の削除
            AreaMapFragment areaFragment = (AreaMapFragment) fm.findFragmentByTag("area_map"); // 現fragmentの削除
            if(areaFragment != null) {
                // The area map's memory and image are released before its removal is queued.
                areaFragment.onLowMemory();
                areaFragment.clearImage();
                ft.remove(fm.findFragmentByTag("area_map"));
            }
            PrefectureMapFragment mapFragment = new PrefectureMapFragment();
            ft.add(R.id.area_map, mapFragment, "pref_map");
            // アニメーションの設定
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    // エリア階層へ移る
    void toArea() {
        if(!isSerching && isActive) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            boolean isBackFragment = false;
            // The flag follows the prefecture link alone, because the area map is being added in
            // this same transaction.
            if(selectingData.isPrefLink()) {
                isBackFragment = true;
            }
            // The prefecture map is released and removed before the area map takes its container.
            PrefectureMapFragment prefFragment = (PrefectureMapFragment) fm.findFragmentByTag("pref_map"); // 現fragmentの削除
            if(prefFragment != null) {
                prefFragment.onLowMemory();
                ft.remove(fm.findFragmentByTag("pref_map"));
            }
            fragmentRemove(fm, ft, isBackFragment, false); // 下位階層の削除
            AreaMapFragment mapFragment = new AreaMapFragment();
            ft.add(R.id.area_map, mapFragment, "area_map");
            // アニメーションの設定
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    // ホテル検索リクエスト
    void searchHotels() {
        // Copies the current region, prefecture and area into the shared data. The area may be
        // null when the whole prefecture is chosen.
        RegionInfo regionInfo = selectingData.getRegion();
        PrefectureInfo prefInfo = selectingData.getPrefecture();
        AreaInfo areaInfo = selectingData.getArea();
        sharedData.setArea(regionInfo, prefInfo, areaInfo);
        // Blocks further input until onResume clears it.
        isSerching = true;
        sharedData.setSearchMode(SearchMode.AREA);
        Intent intent = new Intent(this, HotelListActivity.class);
        // The shared data travels to HotelListActivity through LocalExtraBroker under the same key
        // that onCreate reads.
        LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
        MainActivity.pushActivity(this, intent);
        MainActivity.markingActivity(this);
    }
}
