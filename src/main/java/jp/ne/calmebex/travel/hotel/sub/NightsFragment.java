/*
 * Shows a single-choice list of night counts from MasterAPI and stores the picked count in shared
 * search data. Each row shows the count followed by 泊 and carries the count itself as its code,
 * and the row matching the saved count starts checked. Tapping a row or its radio button writes
 * that count to SharedData and asks the host to end the fragment; the end button ends it without
 * any change. There is no extra leading row, so row positions line up one-to-one with nightsList.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.MasterAPI;

public class NightsFragment extends Fragment {
    // 呼び出し元アクティビティ
    protected Activity callerActivity;
    // 獲得リスナー
    private ConditioListener sharedDataListener;
    // 共有データ
    private SharedData sharedData;
    // 父
    private View nightsFragment = null;

    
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
            // Casting here makes a host without ConditioListener fail on attach, before
            // onCreateView uses the listener.
            sharedDataListener = (ConditioListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement ConditioListener");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
       
        // Viewを作成
        nightsFragment = inflater.inflate(R.layout.sub_checked_item, container, false);
        
        // 共有データ取得
        sharedData = sharedDataListener.getSharedData();
      
        // マスターAPIから宿泊日数を取得   
        final MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
        // Final so that the row click listener below can index into it.
        final List<Number> nightsList = masterAPI.getNumbersOfNights();  

        // タイトル1設定
        TextView nightsTitle = (TextView)nightsFragment.findViewById(R.id.title1);
        nightsTitle.setText("宿泊日数");
        
        // リスト設定
        ListView checkView = (ListView)nightsFragment.findViewById(R.id.check_list);
        
        // 自作adapterセット
        CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);
        
        // リスト項目追加
        for (Number info :nightsList){
            CheckListInfo checkInfo = new CheckListInfo();
            // A count of 2 is shown as 2泊.
            checkInfo.setValueText(info.intValue() + "泊");
            checkInfo.setCode(info);
            // Both sides are compared by intValue; with no saved count, no row starts checked.
            if(sharedData.getNights() != null && sharedData.getNights().intValue() == info.intValue()){
                checkInfo.setChecked(true);
            } else {
                checkInfo.setChecked(false);
            }
            checkAdaptar.add(checkInfo);
        }
        checkView.setAdapter(checkAdaptar);
        checkView.setScrollingCacheEnabled(false);// アイテム間が透けるのを軽減
        checkView.setItemsCanFocus(false);// アイテム間のフォーカスを制御
        checkView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// アイテムを選択状態に
        checkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // 宿泊日数設定
                sharedData.setNights(nightsList.get((int)id));
                sharedDataListener.endFragment();
            }
        });
        
        // 終了ボタン
        ImageButton endButton = (ImageButton)nightsFragment.findViewById(R.id.end_button);
        endButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                sharedDataListener.endFragment();
            }
        });
      
        // 作成したViewを親に返す
        return nightsFragment;
    }
    /**
     * リストに表示するデータの持ち方を定義したクラス
     */
    private class CheckListInfo {
        /*
         *  valueText   表示文字
         *  code      コード
         *  checked   選択状況
         */
        private String valueText = null;
        private Number code = null;
        /**
         * Sets only the initial radio state; the click handlers never write it back.
         */
        private boolean checked = false;
        
        public String getValueText(){
            return this.valueText;
        }
        public void setValueText(String valueText){
            this.valueText = valueText;
        }      
        public Number getCode(){
            return this.code;
        }
        public void setCode(Number code){
            this.code = code;
        }      
        public boolean isChecked(){
            return this.checked;
        }
        public void setChecked(boolean checked){
            this.checked = checked;
        }

    }
    
    /**
     * リストに表示するデータを繋ぎとめるクラス
     */
    private class CheckListAdapter extends ArrayAdapter<Object>{
        private LayoutInflater inflater = null;
        
        /**
         * コンストラクタ
         * @param context
         * @param textViewResourceId 
         */
        public CheckListAdapter(Context context, int textViewResourceId){
            super(context, textViewResourceId);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * リストの表示制御
         * @param position 
         * @param convertView
         * @param parent
         * @return 
         */
        public View getView(int position, View convertView, ViewGroup parent){
            
            // convertView is reused when given, and a holder is created only for freshly inflated
            // rows.
            View view = convertView;
            if (view == null){
                // リストアイテムのデザインセット
                view = inflater.inflate(R.layout.sub_checked_list_item_row, null);
                // ホルダーセット（値の持ち方を定義）
                CheckListHolder holder = new CheckListHolder();
                holder.textView = (TextView)view.findViewById(R.id.value_text);
                view.setTag(holder);
            }
           
            // データ取得
            CheckListInfo info = (CheckListInfo)getItem(position);
            
            // ホルダー
            CheckListHolder holder = (CheckListHolder)view.getTag();
            // 表示名セット
            holder.textView.setText(info.getValueText());

       
            // 選択ボタンセット
            final RadioButton radioButton = (RadioButton)view.findViewById(R.id.radio_button);
            // The tag ties the radio button to the row now shown, since the listener is attached
            // again on each bind.
            radioButton.setTag(info);
            
            if(info.isChecked()){
                radioButton.setChecked(true);;
            }else{
                radioButton.setChecked(false);;
            }
        
            radioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    RadioButton radio = (RadioButton)v;
                    // A click never unchecks a RadioButton, so this is true for every click.
                    if(radio.isChecked()){
                        CheckListInfo data = (CheckListInfo)radio.getTag();
                        Number code = data.getCode();
                        // The code is the night count itself, so it is stored directly with no
                        // position lookup.
                        sharedData.setNights(code);
                        sharedDataListener.endFragment();  
                    }
                }
            });
           
            return view;
           
        }
        /**
         * リストアイテムのデザイン数
         * @return
         */
        public int getViewTypeCount(){
            return 2;
        }
    
        /**
         * 各アイテムが保持するデータ
         */
        private class CheckListHolder{
            TextView textView;
        }
    }
}
