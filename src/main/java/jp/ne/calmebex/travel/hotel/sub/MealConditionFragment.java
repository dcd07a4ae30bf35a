/*
 * Shows a single-choice list of meal conditions and stores the picked one in shared search data.
 * onCreateView reads the conditions from MasterAPI into mealCondInfoList. It puts a no-preference
 * row with code 0 first, then one row per condition, and checks whichever row matches the saved
 * condition. Choosing a row, by tapping either the row or its radio button, maps it back to an
 * entry of mealCondInfoList by position, writes that entry or null to SharedData and asks the host
 * to end the fragment; the end button ends it without any change.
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
import jp.ne.calmebex.travel.hotel.model.MealConditionInfo;

public class MealConditionFragment extends Fragment {
    
    // 呼び出し元アクティビティ
    protected Activity callerActivity;
    // 獲得リスナー
    private ConditioListener sharedDataListener;
    // 共有データ
    private SharedData sharedData;
    // 父
    private View mealFragment = null;
    // データ
    private List<MealConditionInfo> mealCondInfoList = null;

    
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
        mealFragment = inflater.inflate(R.layout.sub_checked_item, container, false);
        // 共有データ取得
        sharedData = sharedDataListener.getSharedData();
        
        // マスターAPIから食事情報を取得
        MasterAPI masterAPI = ResourceManager.get(MasterAPI.class);
        // Kept in a field because both click paths index into it by row position.
        mealCondInfoList = masterAPI.getMealCond();

        // タイトル1設定
        TextView title = (TextView)mealFragment.findViewById(R.id.title1);
        title.setText("食事");
        
        // リスト設定
        ListView checkView = (ListView)mealFragment.findViewById(R.id.check_list);

        // 自作adapterセット
        CheckListAdapter checkAdaptar = new CheckListAdapter(callerActivity, R.layout.sub_checked_list_item_row);
        
        // リスト項目追加
        CheckListInfo checkInfo = new CheckListInfo();
        checkInfo.setValueText("指定なし");
        checkInfo.setCode(0);
        
        MealConditionInfo mealConditionInfo = sharedData.getMealCondition();
        // With no saved condition the first row starts checked.
        if (mealConditionInfo == null){
            checkInfo.setChecked(true);
        } else {
            checkInfo.setChecked(false);
        }
        checkAdaptar.add(checkInfo);
        
        for (MealConditionInfo info :mealCondInfoList){
            CheckListInfo checkInfo1 = new CheckListInfo();
            checkInfo1.setValueText(info.getName());
            checkInfo1.setCode(info.getId());
            // Ids are compared by intValue, so Number instances of different classes with equal
            // values still match.
            if(mealConditionInfo != null && mealConditionInfo.getId().intValue() == info.getId().intValue()){
                checkInfo1.setChecked(true);
            } else {
                checkInfo1.setChecked(false);
            }
            checkAdaptar.add(checkInfo1);
        }
        checkView.setAdapter(checkAdaptar);
        checkView.setScrollingCacheEnabled(false);// アイテム間が透けるのを軽減
        checkView.setItemsCanFocus(false);// アイテム間のフォーカスを制御
        checkView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// アイテムを選択状態に
        checkView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                // ArrayAdapter reports an item's position as its id, so id 0 is the no-preference
                // row and id n maps to mealCondInfoList entry n-1; with three conditions, tapping
                // the fourth row (id 3) stores the third.
                if(id == 0){
                    // 指定なし
                    sharedData.setMealCondition(null);
                } else {
                    // 食事条件設定
                    sharedData.setMealCondition(mealCondInfoList.get((int)(id-1)));
                }
                sharedDataListener.endFragment();
            }
        });
     // 終了ボタン
        ImageButton endButton = (ImageButton)mealFragment.findViewById(R.id.end_button);
        endButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                sharedDataListener.endFragment();
            }
        });
      
        // 作成したViewを親に返す
        return mealFragment;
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
        /**
         * Meal id of the row, or 0 for the no-preference row.
         */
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
            
            // convertView is reused when given, and only a freshly inflated row gets a new holder,
            // which caches just the text view.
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
            // The row's data travels on the radio button's tag, because the listener below is set
            // again on every bind and must act on the row currently shown.
            radioButton.setTag(info);
            
            if(info.isChecked()){
                radioButton.setChecked(true);;
            }else{
                radioButton.setChecked(false);;
            }
        
            radioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v){
                    RadioButton radio = (RadioButton)v;
                    // Clicking a RadioButton never unchecks it, so this holds after any click.
                    if(radio.isChecked()){
                        CheckListInfo data = (CheckListInfo)radio.getTag();
                        Number code = data.getCode();
                        // Code 0 stores null. Any other row n shows mealCondInfoList entry n-1,
                        // whatever its meal id, e.g. row 3 picks the third entry.
                        if(code.intValue() == 0){
                            sharedData.setMealCondition(null);
                        } else {
                            // getPosition returns the data object's index in the adapter, which is
                            // its row.
                            sharedData.setMealCondition(mealCondInfoList.get(getPosition(data)-1));
                        }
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
            /**
             * Holds only the text view; the radio button is looked up again on each bind.
             */
            TextView textView;
        }
    }
    

}
