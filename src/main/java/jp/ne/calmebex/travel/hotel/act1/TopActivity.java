/*
 * Runs the top screen of the hotel search: a map of Japan plus keyword, favorite and history
 * overlays, and a current-location search. reflash builds the layout and wires every button. A map
 * tap arrives through moveToPref and opens AreaActivity with the chosen region. The location
 * button starts updates, and the first fix stores the position in sharedData and opens
 * HotelListActivity. The flags isActive, isSerching and isClicked gate input across these paths.
 * Open overlays are closed through fragmentRemove on resume, on the back key and on a
 * configuration change.
 */
package jp.ne.calmebex.travel.hotel.act1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.travel.hotel.MainActivity;
import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.act2.HotelListActivity;
import jp.ne.calmebex.travel.hotel.app.LocalExtraBroker;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.ProcessingDialog;
import jp.ne.calmebex.travel.hotel.customview.JapanMapView;
import jp.ne.calmebex.travel.hotel.customview.MapMoveListener;
import jp.ne.calmebex.travel.hotel.data.HotelAPI;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;
import jp.ne.calmebex.travel.hotel.model.LocationCoverInfo;
import jp.ne.calmebex.travel.hotel.model.PrefectureInfo;
import jp.ne.calmebex.travel.hotel.model.RegionInfo;
import jp.ne.calmebex.travel.hotel.sub.AreaActivity;
import jp.ne.calmebex.travel.hotel.sub.AreaSelectingData;
import jp.ne.calmebex.travel.hotel.sub.FavoriteFragment;
import jp.ne.calmebex.travel.hotel.sub.HistoryFragment;
import jp.ne.calmebex.travel.hotel.sub.KeywordFragment;

/**
 * Acts as the listener for the map view (moveToPref, setToArea, the tap-check flag) and for the
 * keyword, favorite and history fragments, which start speech input or read the shared data
 * through it.
 */
public class TopActivity extends Activity implements MapMoveListener,KeywordFragment.SpeechListener,FavoriteFragment.FavoriteSharedDataListener, HistoryFragment.HistorySharedDataListener {
    /**
     * Request code for the speech recognizer; onActivityResult acts only on a result carrying this
     * code.
     */
    private final static int REQUEST_CODE = 0;
    /** オブジェクトが生きているかどうかを表すフラグ . */
    private boolean isActive = false;
    /**
     * Last orientation this activity built its layout for; onResume compares it with the current
     * one to decide whether to rebuild.
     */
    private int iOrientation = -1;
    /**
     * Read and written by the map through isTapCheck and setTapCheck; reset to false on every
     * resume and on a handled configuration change.
     */
    private boolean isTapCheck = false;
    /**
     * True while the speech recognizer is open, so onResume keeps the keyword fragment for the
     * returned text, which arrives before onResume. Cleared by that onResume, by a pick in the
     * choice dialog, or when no recognizer can be launched.
     */
    private boolean isSpeech = false;
    /**
     * True only between a successful requestLocationUpdates and the next stopGPS; while set, map
     * taps, speech input and the overlay buttons are ignored.
     */
    private boolean isSerching = false;
    /**
     * Set when an overlay button opens a fragment, so a second button tap cannot open another one
     * before fragmentRemove or onResume clears it.
     */
    private boolean isClicked = false;
    /**
     * Comes from ResourceManager and is handed to the next screens through LocalExtraBroker.
     */
    private SharedData sharedData;
    /**
     * Reused for every map tap; onResume clears it when the orientation has not changed.
     */
    private AreaSelectingData selectingData;
    /**
     * locationManager, locationProviderName and locationListener are non-null only while a
     * location search runs; stopGPS nulls all three together.
     */
    private LocationManager locationManager;
    private String locationProviderName;
    private LocationListenerImpl locationListener;
    private JapanMapView japanMap;
    private ImageView gpsButton = null;
    /**
     * Recreated on every reflash, because setContentView replaces the window content.
     */
    private ProcessingDialog myDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedData = ResourceManager.get(SharedData.class);
        selectingData = new AreaSelectingData();
        Configuration config = getResources().getConfiguration();
        iOrientation = config.orientation;
        reflash();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebuilds the whole layout on every start, so a return from another screen gets fresh
        // views and a reloaded map image. On first launch the layout is therefore built twice,
        // once in onCreate and once here.
        reflash();

    }

    @Override
    protected void onResume() {
        super.onResume();
        hideMyDialog();
        isActive = true;
        isTapCheck = false;
        isClicked = false;
        MainActivity.hideSoftwareKeyboard(this);
        Configuration config = getResources().getConfiguration();
        // The orientation changed while the screen was away. The old map's memory is released
        // before reflash builds new views, which also drops any open overlay.
        if (iOrientation != config.orientation) {
            iOrientation = config.orientation;
            onLowMemory();
            reflash();
        } else {
            // Returning from the speech recognizer keeps the keyword fragment so the recognized
            // text can be written into it. Any other return closes all overlays.
            if (!isSpeech) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                boolean isComit = fragmentRemove(fm,ft,false);
                if (isComit){
                    ft.commit();
                }
            }
            isSpeech = false;
            // Clearing here lets the next map tap start from an empty area selection.
            selectingData.clear();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the map's memory while hidden; the reflash in onStart loads it again.
        onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A location search still running ends here, so no later fix pushes the list screen.
        stopGPS();
        onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rebuild runs only while in the foreground. Changes that arrive while paused are
        // handled by onResume instead.
        if (isActive) {
            // Any running location search is cancelled, since its progress dialog is hidden here
            // and a new one is created by reflash.
            stopGPS();
            hideMyDialog();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            boolean isComit = fragmentRemove(fm,ft,false);
            if (isComit){
                ft.commit();
            }
            iOrientation = newConfig.orientation;
            onLowMemory();
            isTapCheck = false;
            isClicked = false;
            reflash();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The first back press only closes overlays and always reports the key as handled. The
        // default back handling in super never runs for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            boolean isComit = fragmentRemove(fm,ft,false);
            if (isComit){
                ft.commit();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        KeywordFragment keywordFragment =
                (KeywordFragment) getFragmentManager().findFragmentByTag("keyword");
        // Without a keyword fragment there is nowhere to put recognized text, so the result goes
        // straight to super.
        if (keywordFragment == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
                final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null) {
                    // Several candidates open a single-choice list with the first entry
                    // preselected. For example, two results give a two-item list. The fragment is
                    // looked up again when a choice is tapped, so the text goes to whichever
                    // keyword fragment exists at that time. A list of one result is written
                    // directly, and an empty list does nothing.
                    if (results.size() > 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("お選びください");
                        builder.setSingleChoiceItems(results.toArray(new String[0]), 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        KeywordFragment keywordFragment =
                                                (KeywordFragment) getFragmentManager().findFragmentByTag("keyword");
                                        if (keywordFragment != null) {
                                            keywordFragment.setToEditText(results.get(which));
                                        }
                                        dialog.dismiss();
                                        isSpeech = false;
                                    }
                                });
                        AlertDialog listDialog = builder.create();
                        listDialog.show();
                    } else if (results.size() == 1) {
                        keywordFragment.setToEditText(results.get(0));
                    }
                }
            }
            // super also receives every result after the keyword handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void moveToPref(String prefId) {
        // isActive is cleared at once, so a second map tap before the next onResume is ignored.
        if (!isSerching && isActive) {
            isActive = false;
            HotelAPI hotelAPI = ResourceManager.get(HotelAPI.class);
            RegionInfo regionInfo = hotelAPI.getRegion(prefId);
            List<PrefectureInfo> prefList = hotelAPI.getPrefectures(regionInfo.getCode());
            // When the region holds exactly one prefecture, the selection starts at area level for
            // that prefecture. Otherwise only the region is set, and AreaActivity starts from the
            // prefecture choice.
            if (prefList.size() == 1) {
                selectingData.setPrefecture(regionInfo, prefList.get(0), AreaSelectingData.AREASELECTING_AREA, false);
            } else {
                selectingData.setRegion(regionInfo);
            }
            Intent intent = new Intent().setClass(getApplicationContext(), AreaActivity.class);
            LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
            LocalExtraBroker.put(intent, AreaSelectingData.EXTRA_KEY_AREASELECTING_DATA, selectingData);
            MainActivity.pushActivity(this, intent);
        }
    }

    @Override
    public void setToArea(int color){

    }

    @Override
    public void speechStart() {
        if (!isSerching && isActive) {
            try {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "音声で検索キーワードを入力します。");
                isSpeech = true;
                startActivityForResult(intent, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                LayoutInflater inflater = getLayoutInflater();
                View toastView = inflater.inflate(R.layout.toast, null);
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
    }

    @Override
    public void onLowMemory() {
        // japanMap must already exist, which reflash in onCreate guarantees. The lifecycle methods
        // call this directly, not only the system.
        japanMap.onLowMemory();
        System.gc();
    }

    @Override
    public boolean isTapCheck() {
        return isTapCheck;
    }

    @Override
    public void setTapCheck(boolean isTapCheck) {
        this.isTapCheck = isTapCheck;
    }

    @Override
    public SharedData getSharedData() {
        return sharedData;
    }

    @Override
    public void setClicked(boolean isClicked) {
        this.isClicked = isClicked;
    }

    /**
     * Replaces the whole view tree, then wires every button again, creates a new progress dialog,
     * resets the map scale and loads its image.
     */
    private void reflash() {
        setContentView(R.layout.act1_map);
        japanMap = (JapanMapView) findViewById(R.id.japan);
        japanMap.setMapMoveListener(this);
        ImageButton serachButton = (ImageButton) findViewById(R.id.search_button);
        serachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    // All three overlay buttons follow the same pattern. Existing overlays are
                    // removed and the new one is added in the same transaction, so at most one
                    // overlay is open at a time.
                    if (fm.findFragmentByTag("keyword") == null) {
                        isClicked = true;
                        fragmentRemove(fm, ft,false);
                        KeywordFragment keywordFragment = new KeywordFragment();
                        ft.add(R.id.keyword, keywordFragment, "keyword");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                        // fragmentRemove has already passed false to markingFragment, so the order
                        // matters: true is the last value passed after an overlay opens.
                        MainActivity.markingFragment(TopActivity.this,true);
                    }
                }
            }
        });
        ImageButton okiniButton = (ImageButton) findViewById(R.id.okini_button);
        okiniButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if (fm.findFragmentByTag("sub") == null) {
                        isClicked = true;
                        fragmentRemove(fm, ft,false);
                        FavoriteFragment favoriteFragment = new FavoriteFragment();
                        // Favorites use the tag "sub" in the R.id.sub container, which is the tag
                        // fragmentRemove checks.
                        ft.add(R.id.sub, favoriteFragment, "sub");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                        MainActivity.markingFragment(TopActivity.this,true);
                    }
                }
            }
        });
        ImageButton historyButton = (ImageButton) findViewById(R.id.history_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isSerching && isActive && !isClicked) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    if (fm.findFragmentByTag("history") == null) {
                        isClicked = true;
                        fragmentRemove(fm,ft,false);
                        HistoryFragment historyFragment = new HistoryFragment();
                        ft.add(R.id.history, historyFragment, "history");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                        MainActivity.markingFragment(TopActivity.this,true);
                    }
                }
            }
        });
        gpsButton = (ImageView) findViewById(R.id.gps);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the search starts so its cancel button can stop it.
                // startGPS returns false when no provider is enabled, and the dialog is then
                // hidden again.
                showMyDialog();
                if (!startGPS()) {
                    hideMyDialog();
                }
            }
        });
        myDialog = new ProcessingDialog(this);
        japanMap.setDefaultScale();
        japanMap.loadImage();
    }

    /**
     *　サブフラグメントやキーワードフラグメントを消すメソッド.
     * @return 削除したフラグメントがあれば true
     */
    private boolean fragmentRemove(FragmentManager fm, FragmentTransaction ft,boolean isBackFragment) {
        boolean isCommit = false;
        if (fm.findFragmentByTag("sub") != null) {
            ft.remove(fm.findFragmentByTag("sub"));
            isClicked = false;
            isCommit = true;
        }
        if (fm.findFragmentByTag("keyword") != null) {
            ft.remove(fm.findFragmentByTag("keyword"));
            isClicked = false;
            isCommit = true;
        }
        if (fm.findFragmentByTag("history") != null) {
            ft.remove(fm.findFragmentByTag("history"));
            isClicked = false;
            isCommit = true;
        }
        MainActivity.markingFragment(this,isBackFragment);
        return isCommit;
    }

    private void showMyDialog() {
        // Cancelling the dialog stops the location updates, so no later fix opens the list screen.
        myDialog.show("現在地を取得中...", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopGPS();
                hideMyDialog();
            }
        });
    }

    private void hideMyDialog() {
        myDialog.hide();
    }

    private void stopGPS() {
        // Cleared unconditionally, so input is unblocked even when no search was running.
        isSerching = false;
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // Nulling the fields makes later calls from onDestroy or a configuration change do
            // nothing.
            locationManager = null;
            locationListener = null;
            locationProviderName = null;
        }
    }

    private boolean startGPS() {
        // 位置情報を利用可能にする
        locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        locationListener = new LocationListenerImpl();

        // 位置情報受け取り条件を設定
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly true picks among enabled providers. The result is
        // null when none is enabled, which leads to the error dialog below.
        locationProviderName = locationManager.getBestProvider(criteria, true);
        boolean started;
        if (locationProviderName == null) {
            AlertDialog.Builder fatalDialog = new AlertDialog.Builder(this);
            fatalDialog.setTitle("エラー");
            fatalDialog.setMessage("現在地の計測ができません。");
            fatalDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            fatalDialog.show();
            started = false;
        } else {
            // 位置情報を受け取りを開始
            locationManager.requestLocationUpdates(locationProviderName, 1000, 0, locationListener);
            isSerching = true;
            started = true;
        }
        return started;
    }

    public class LocationListenerImpl implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Stopping first means each search leads to at most one navigation, even if more
            // updates were already queued.
            stopGPS();
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            float accuracy = location.getAccuracy();
            sharedData.setLocation(latitude, longitude, accuracy);
            MasterData masterData = ResourceManager.get(MasterData.class);
            // A location search uses the default coverage from MasterData and the LOCATION search
            // mode, which sharedData carries to HotelListActivity.
            LocationCoverInfo coverInfo = masterData.getDefaultLocationCover();
            sharedData.setLocationCover(coverInfo);
            sharedData.setSearchMode(SearchMode.LOCATION);
            Intent intent = new Intent(TopActivity.this, HotelListActivity.class);
            LocalExtraBroker.put(intent, SharedData.EXTRA_KEY_SHARED_DATA, sharedData);
            MainActivity.pushActivity(TopActivity.this, intent);
            MainActivity.markingActivity(TopActivity.this);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
