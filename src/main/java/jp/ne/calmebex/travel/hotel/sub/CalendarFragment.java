/*
 * Shows a month calendar for picking a check-in date and highlights the stay from that date to the
 * date nights later. The hosting activity must implement ConditioListener: onAttach casts it,
 * onCreateView reads the starting date and night count from its SharedData, and the confirm button
 * writes the chosen date back and calls endFragment. makeCalView builds each month page into a
 * ViewAnimator. Swipes and the prev/next buttons move dispCalendar by a month, append a new page,
 * show it and remove the old one, so the animator holds one page between flips. A day tap updates
 * selCalendar and selectEndCalendar and redraws the month; past days and days 254 or more days
 * ahead are refused with a toast.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.data.MasterData;
import jp.ne.calmebex.travel.hotel.utils.DrawableTools;

/**
 * カレンダーです
 *
 */
public class CalendarFragment extends Fragment {

   /**
    * Month header format: year digits followed by 年, then the month number with no leading zero
    * followed by 月. A single instance is shared by every fragment instance.
    */
   private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy年M月");

   /**
    * Header label ids in Sunday-to-Saturday order, so index k matches grid column k in
    * makeCalView, and indexes 0 and 6 give the Sunday and Saturday label colours.
    */
   private static final int[] WEEK_IDS = new int[]{
         R.id.sunday_label, R.id.monday_label, R.id.tuesday_label,
         R.id.wednesday_label, R.id.thursday_label, R.id.friday_label, R.id.saturday_label
   };

   /**
    * Holds the month pages; after each flip only the newly shown page remains, at index 0.
    */
   private ViewAnimator viewFlipper;

   // アニメーション
   private static final Animation IN_FROM_LEFT = AnimationHelper.inFromLeftAnimation();
   private static final Animation OUT_TO_RIGHT = AnimationHelper.outToRightAnimation();
   private static final Animation IN_FROM_RIGHT = AnimationHelper.inFromRightAnimation();
   private static final Animation OUT_TO_LEFT = AnimationHelper.outToLeftAnimation();

   /**
    * Month being shown. A tap also overwrites its day field, and it keeps whatever time of day it
    * was set from (current time or the shared date), which the tap checks compare against.
    */
   private Calendar dispCalendar;
   // 選択した日付
   private Calendar selCalendar;
   /**
    * Far end of the highlighted range, selCalendar plus nigths days; for example, a start on the
    * 10th with 2 nights gives the 12th.
    */
   private Calendar selectEndCalendar;

   // 共有データ
   private SharedData sharedData = null;

   /**
    * Looked up once when the fragment object is constructed; used only for holiday names when
    * colouring selectable days.
    */
   private MasterData masterData = ResourceManager.get(MasterData.class);

   /**
    * Set in onCreate and used as the context for inflating, toasts and new table cells.
    */
   protected Activity callerActivity;

   /**
    * Hosting activity cast in onAttach; it supplies SharedData and ends the fragment.
    */
   private ConditioListener sharedDataListener;

   // クライアント側でのレイアウト
   private int calendarPadding;

   // このFragmentでのレイアウト
   private View calendarFragment = null;

   /**
    * Night count from SharedData, defaulting to 1 when null; it sets how many days past the start
    * are highlighted.
    */
   Number nigths = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      callerActivity = this.getActivity();
   }

   /**
    * onAttach runs before onCreateView, so the listener is ready there; an activity without the
    * interface fails here with a ClassCastException that names it.
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         sharedDataListener = (ConditioListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString()
                                      + " must implement ConditioListener");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
      calendarFragment = inflater.inflate(R.layout.common_calendar,container, false);

      sharedData = sharedDataListener.getSharedData();

      viewFlipper = (ViewAnimator) calendarFragment.findViewById(R.id.viewFlipper);

      // カレンダー用意
      dispCalendar = Calendar.getInstance();
      nigths = sharedData.getNights();

      Date _date = sharedData.getDate();
      // With no stored date the calendar opens on the current month with today preselected;
      // otherwise it opens on the stored date and keeps its time of day.
      if (_date != null) dispCalendar.setTime(_date);

      // Both range ends start from the displayed date, so the opening page already shows the
      // stored or current stay.
      selCalendar = (Calendar)dispCalendar.clone();
      if(nigths==null){
         nigths = 1;
      }
      selectEndCalendar=(Calendar)selCalendar.clone();
      selectEndCalendar.add(Calendar.DATE,nigths.intValue());

      // ボタンのリスナー
      buttonOnClickListener = new View.OnClickListener() {
         // カレンダーの戻るボタンクリック時の処理
         public void onClick(View v) {
            // Only the start date is written back; the night count is left as it was read.
            sharedData.setDate(selCalendar.getTime());
            sharedDataListener.endFragment();
         }
      };

      // カレンダーのリスナー
      calOnTouchListener  = new View.OnTouchListener() {
         /** 触っている View */
         TextView actDownView;
         // 移動した距離を測るために使う
         float lastTouchX;

         // Attached both to the flipper and to each in-month day cell. A cell only records itself
         // on ACTION_DOWN and returns false, so the down event is not consumed and passes on to
         // the flipper's listener, which returns true and so receives the rest of the gesture up
         // to ACTION_UP or ACTION_CANCEL. There a horizontal move of more than 100 px flips the
         // month, and anything shorter counts as a tap on the recorded cell.
         public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof TextView) {
               switch (event.getAction()) {
               // 触った瞬間
               case MotionEvent.ACTION_DOWN:
                  actDownView = (TextView)v;
                  return false;
               }
            } else {

               // 今の時刻より過去の日付を選択したら、エラーのトーストを出す
               // Toastもこの時しか使わないので、ここで書いちゃう
               LayoutInflater inflater = callerActivity.getLayoutInflater();
               // The toast is rebuilt on each flipper event, so the text changed for the too-far
               // case does not carry into the next toast.
               View layout = inflater.inflate(R.layout.toast,  null);
               TextView toastText = (TextView)layout.findViewById(R.id.toast_text);
               toastText.setText("過去の日付は選択できません。");

               final Toast toast = new Toast(callerActivity);
               toast.setDuration(Toast.LENGTH_SHORT);
               toast.setView(layout);
               toast.setGravity(Gravity.CENTER, 0, 0);

            // tableが触られていない場合
            switch (event.getAction()) {
            // 触った
            case MotionEvent.ACTION_DOWN:
               lastTouchX = event.getX();
               break;
            // 触った所が離された
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
               // Example: down at x=300 and up at x=150 gives 300 > 250, so the next month is
               // shown; down at 150 and up at 300 gives 150 < 200, so the previous month. A move
               // of 100 px or less reaches the tap branch.
               float nowTouchX = event.getX();
               // 100px以上動いた場合は、カレンダーをめくる
               // 次の月にめくる
               if (lastTouchX > (nowTouchX + 100)) {
                  // Next-month sequence, the same as the next button in makeCalView: append the
                  // page, set slide-from-right animations, show it, then drop the old page.
                  addCalView(1);
                  viewFlipper.setInAnimation(IN_FROM_RIGHT);
                  viewFlipper.setOutAnimation(OUT_TO_LEFT);
                  viewFlipper.showNext();
                  viewFlipper.removeViewAt(0);
               // 前の月にめくる
               } else if (lastTouchX < (nowTouchX - 100)) {
                  addCalView(-1);
                  viewFlipper.setInAnimation(IN_FROM_LEFT);
                  viewFlipper.setOutAnimation(OUT_TO_RIGHT);
                  viewFlipper.showNext();
                  viewFlipper.removeViewAt(0);
               // カレンダーまたは、カレンダーの日付セルをクリック時の処理
               } else if (actDownView != null) {
                  // Only in-month cells carry this listener, so the recorded text is always a day
                  // number of the displayed month.
                  int selDate = Integer.parseInt(actDownView.getText().toString());
                  // 日付セットしなおす
                  // 戻るクリック時に選択日付を設定するための処理
                  dispCalendar.set(Calendar.DATE, selDate);


                  // 今の時刻
                  Calendar nCal = Calendar.getInstance();
                  // Today at midnight, so the check below refuses only days before today; any time
                  // of day on today itself passes.
                  nCal.set(Calendar.HOUR_OF_DAY, 0);
                  nCal.set(Calendar.MINUTE, 0);
                  nCal.set(Calendar.SECOND, 0);
                  nCal.set(Calendar.MILLISECOND, 0);

                  // 選択した日付が過去の場合はアラートを出して、日付設定をしない

                  if (nCal.after(dispCalendar)) {
                     toast.show();
                     // 日付セットしない
                     actDownView = null;
                     break;
                  } else {
                     // 最大日付を超えるような日付を選択しようとしていた場合、アラートを出す
                     Calendar futureCal = (Calendar)nCal.clone();
                     // The limit is exclusive. Because dispCalendar keeps a time of day, a day 253
                     // days ahead falls before midnight of day 254 and is accepted, while a day
                     // 254 days ahead is at or after it and is refused, matching the greying from
                     // isSelectable.
                     futureCal.add(Calendar.DATE, 254);

                     if (!dispCalendar.before(futureCal)) {
                        toastText.setText("8ヶ月半以上先の宿泊日は指定できません。（最大254日）");
                        toast.show();
                        // 日付セットしない
                        actDownView = null;
                        break;
                     }
                  }

                  // 選択した日付を保存（すでにdateのみはsetしてある）
                  selCalendar = (Calendar)dispCalendar.clone();
                  // With no night count the range shrinks to the selected day alone.
                  if(nigths!=null){
                     selectEndCalendar=(Calendar)selCalendar.clone();
                     selectEndCalendar.add(Calendar.DATE, nigths.intValue());
                  }else{
                     selectEndCalendar=(Calendar)selCalendar.clone();
                  }

                  // カレンダーの再描画
                  addCalView(0);
                  // addCalView(0) leaves the month unchanged, so this rebuilds the same month with
                  // the new selection and swaps it in without animation.
                  viewFlipper.setInAnimation(null);
                  viewFlipper.setOutAnimation(null);
                  viewFlipper.showNext();
                  viewFlipper.removeViewAt(0);
               }

               // Cleared after every release so that a later swipe, or a release with no cell
               // pressed, is not taken as a tap on an old cell.
               actDownView = null;
               break;
            }
            // Consuming every flipper event keeps the gesture coming to this listener until
            // release.
            return true;
            }
            // Cells return false for every action, leaving handling to the flipper.
            return false;
         }
      };
      viewFlipper.setOnTouchListener(calOnTouchListener);
      View vButton = calendarFragment.findViewById(R.id.button);
      vButton.setOnClickListener(buttonOnClickListener);

      // backボタン
      View endButton = calendarFragment.findViewById(R.id.end_button);
      endButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            // Only the down half of a back-key press goes to the activity, whose key handling
            // decides what back does here.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            callerActivity.dispatchKeyEvent(keyEvent);
         }
      });

      // This must follow the assignment of calOnTouchListener above, because makeCalView attaches
      // it to each day cell. The first page needs no showNext because it is the flipper's only
      // child.
      addCalView(0);
      return calendarFragment;
   }

   /**
    * 表示月を移動し、カレンダー部分のViewを追加する
    *
    */
   protected void addCalView(int add_month) {
      // Calendar.add clamps the day to the new month's length; for example, the 31st moved into a
      // 30-day month becomes the 30th. Drawing uses only the month, because makeCalView starts
      // from day 1.
      dispCalendar.add(Calendar.MONTH, add_month);
      // Appended after the current page; callers then call showNext and removeViewAt(0), so the
      // new page ends up at index 0.
      viewFlipper.addView(makeCalView());
   }

   /**
    * Builds one month page: a header, prev/next buttons and a table of whole weeks, with leading
    * and trailing cells filled from the neighbouring months. Each in-month cell gets a selected,
    * today or plain tile, a holiday, Sunday, Saturday or weekday text colour, and the shared touch
    * listener. Cells outside the month or outside the selectable window are drawn dark grey.
    */
   protected View makeCalView() {
      Context apcontext = callerActivity.getApplicationContext();
      // サービスの取得
      LayoutInflater inflater =
         (LayoutInflater) apcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      ViewGroup view = (ViewGroup) inflater.inflate(R.layout.common_calendar_table, null);

      // 次の月へ
      View nv = view.findViewById(R.id.btnNext);
      nv.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            addCalView(1);
            viewFlipper.setInAnimation(IN_FROM_RIGHT);
            viewFlipper.setOutAnimation(OUT_TO_LEFT);
            viewFlipper.showNext();
            viewFlipper.removeViewAt(0);
         }
      });

      // 前の月へ
      View pv = view.findViewById(R.id.btnPrev);
      pv.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            addCalView(-1);
            viewFlipper.setInAnimation(IN_FROM_LEFT);
            viewFlipper.setOutAnimation(OUT_TO_RIGHT);
            viewFlipper.showNext();
            viewFlipper.removeViewAt(0);
         }
      });


      // A non-positive calendarPadding leaves the inflated layout's own padding in place.
      if (calendarPadding > 0) {
         view.setPadding(calendarPadding, 0, calendarPadding, 0);
      }
      // 今の情報
      Calendar nowCal = Calendar.getInstance();
      int nowYear = nowCal.get(Calendar.YEAR);
      int nowMonth = nowCal.get(Calendar.MONTH) + 1;
      int nowDate = nowCal.get(Calendar.DATE);

      // 今日の時刻
      nowCal.set(Calendar.HOUR_OF_DAY, 0);
      nowCal.set(Calendar.MINUTE, 0);
      nowCal.set(Calendar.SECOND, 0);
      // With nowCal at midnight, the limit below falls at midnight 254 days after today.
      nowCal.set(Calendar.MILLISECOND, 0);
      // 選択できる最大日をここで取得しておく
      Calendar sCal = (Calendar)nowCal.clone();
      // 最大8ヶ月半後としたいので、254日後とする
      sCal.add(Calendar.DATE, 254);

      // カレンダー日付を取得
      int dispYear  = dispCalendar.get(Calendar.YEAR);
      int dispMonth = dispCalendar.get(Calendar.MONTH) + 1;

      // 表示月
      TextView anc_calendar = (TextView)view.findViewById(R.id.calendar_date);
      anc_calendar.setText(SDF.format(dispCalendar.getTime()));

      // 1日
      Calendar startCal = (Calendar)dispCalendar.clone();
      startCal.set(Calendar.DATE, 1);
      // 初日の曜日取得
      int startDay = startCal.get(Calendar.DAY_OF_WEEK);
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so startDay-1 is the number of cells
      // before day 1 in a Sunday-first row; finishIndex is the displayed month's last day.
      int finishIndex = startCal.getActualMaximum(Calendar.DAY_OF_MONTH);

      // 先月
      Calendar prevCal = (Calendar)dispCalendar.clone();
      prevCal.add(Calendar.MONTH, -1);
      int prevYear = prevCal.get(Calendar.YEAR);
      // MONTH is zero-based here and for nextMonth, hence the +1 when these become tmpMonth.
      int prevMonth = prevCal.get(Calendar.MONTH);
      int prevFinishIndex = prevCal.getActualMaximum(Calendar.DAY_OF_MONTH);

      // 来月
      Calendar nextCal = (Calendar)dispCalendar.clone();
      nextCal.add(Calendar.MONTH, 1);
      int nextYear = nextCal.get(Calendar.YEAR);
      int nextMonth = nextCal.get(Calendar.MONTH);

      TextView[] weekViews = new TextView[WEEK_IDS.length];
      for (int i = 0; i < WEEK_IDS.length; i++) {
         weekViews[i] = (TextView)view.findViewById(WEEK_IDS[i]);
      }

      // Row count, a ceiling division of leading cells plus days by 7. Example: a month starting
      // on Wednesday (startDay 4) with 31 days gives 3 + 31 = 34, so 34 / 7 = 4, plus 1 for the
      // remainder of 6, making five rows.
      int weekOfMonthAmount =
         (startDay-1 + finishIndex) / 7
         + (((startDay-1 + finishIndex) % 7 == 0) ? 0 : 1);

      int dayAmount = weekOfMonthAmount * 7;
      // Day number of the first cell. With startDay 4 it is -2, so Sunday, Monday and Tuesday hold
      // -2, -1 and 0, and Wednesday holds 1.
      int i = -startDay+2;
      // Declared outside the loops, so these flags keep their values from earlier cells; only a
      // plain in-month tile clears both. They affect colour only for selectable cells.
      boolean todaFlg = false;
      boolean selFlg = false;

      // 縦のループ
      for (int j = 0; j < weekOfMonthAmount; j++) {
         TableRow tableRow = new TableRow(callerActivity);
         tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
         view.addView(tableRow);

         // 横のループ
         for (int k = 0; k < 7; k++,i++) {
            TextView textView = new TextView(callerActivity);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            // FILL_PARENTの変わりに-1
            params.height = -1;
            // Cellの横幅
            params.width = -1;
            // Width and height of -1 with weight 1 split each row evenly among its seven cells.
            params.weight = 1;
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            int tmpDate = i;
            Drawable bg = null;
            int tmpYear;
            int tmpMonth;
            boolean dateFlg;
            // 先月部へ
            if (i < 1) {
               // 先月の日付を設定
               tmpYear = prevYear;
               tmpMonth = prevMonth + 1;
               // Leading cells count back from the previous month's last day; with i of -2, -1 and
               // 0 and a 30-day previous month they show 28, 29 and 30.
               tmpDate = prevFinishIndex + i;
               bg =getImage(R.drawable.calendar_date_tile_gray);
               dateFlg = false;

            // 表示月の1日から末日へ
            } else if (i <= finishIndex) {
               // 表示する月の日付を設定
               tmpYear = dispYear;
               tmpMonth = dispMonth;
               // dateはそのまま

               // 日付セルの背景を設定（読み込み）
               // 選択したか
               Calendar tmpCal = Calendar.getInstance();
               // Midnight on this cell's day, so compareToSelected's equality test against the
               // midnight range ends can match exactly.
               tmpCal.set(Calendar.YEAR, dispYear);
               tmpCal.set(Calendar.MONTH, dispMonth - 1);
               tmpCal.set(Calendar.DAY_OF_MONTH, i);
               tmpCal.set(Calendar.HOUR_OF_DAY, 0);
               tmpCal.set(Calendar.MINUTE, 0);
               tmpCal.set(Calendar.SECOND, 0);
               tmpCal.set(Calendar.MILLISECOND, 0);

               if(compareToSelected(tmpCal)){
                  bg = getImage(R.drawable.calendar_date_tile_selected);
                  selFlg = true;
               } else {
                  // Todayタイル
                  if (dispYear == nowYear
                        && dispMonth == nowMonth
                        && i == nowDate) {
                     // The today tile is used only when today lies outside the selected range.
                     bg = getImage(R.drawable.calendar_today_tile);
                     todaFlg = true;

                  // ベース日付タイル
                  } else {
                     bg = getImage(R.drawable.calendar_date_tile);
                     todaFlg = false;
                     selFlg = false;
                  }
               }

               // dateFlg設定（グレアウトしているかどうか）
               dateFlg = isSelectable(dispYear, dispMonth, i, nowCal, sCal);

               // 文字列リスナーセット
               textView.setOnTouchListener(calOnTouchListener);

            // 翌月へ
            } else {
               // 翌月の日付を設定
               tmpYear = nextYear;
               tmpMonth = nextMonth + 1;
               // Trailing cells restart at 1; i equal to finishIndex+1 shows 1.
               tmpDate = i - finishIndex;
               bg = getImage(R.drawable.calendar_date_tile_gray);
               dateFlg = false;
            }

            // 日付
            textView.setText(String.valueOf(tmpDate));
            textView.setBackgroundDrawable(bg);

            // dateFlg is true only for in-month days inside the window, so the holiday lookup
            // always gets the displayed year, the 1-based month and a day of that month.
            if (dateFlg) {
               // 祝日フラグ
               String holiStr = masterData.getHolidayName(tmpYear, tmpMonth, tmpDate);

               // Holidays and column 0 take case 0 (Sunday label colour), column 6 takes case 6
               // (Saturday label colour), and other columns take their own label colour. Today and
               // selected cells are white in every case.
               switch (holiStr!=null || k == 0 ? 0 : k == 6 ? 6 : 1) {
                  // 日曜、祝日は赤系
                  case 0:
                     // 選択された日付
                     if (todaFlg || selFlg) {
                        textView.setTextColor(Color.WHITE);
                     } else {
                        textView.setTextColor(weekViews[0].getTextColors().getDefaultColor());
                     }
                     break;
                  // 土曜は青系
                  case 6:
                     // 選択された日付
                     if (todaFlg || selFlg) {
                        textView.setTextColor(Color.WHITE);
                     } else {
                        textView.setTextColor(weekViews[6].getTextColors().getDefaultColor());
                     }
                     break;
                  default:
                     // 選択された日付
                     if (todaFlg || selFlg) {
                        textView.setTextColor(Color.WHITE);
                     } else {
                        textView.setTextColor(weekViews[k].getTextColors().getDefaultColor());
                     }
                     break;
               }

            // 選択ができない日付は色をGRAYに
            } else {
               // Covers every adjacent-month cell and every in-month day before today or 254 or
               // more days ahead.
               textView.setTextColor(Color.DKGRAY);
            }
            tableRow.addView(textView);
         }
      }
      return view;
   }

   /**
    * すでに選択されている日付か確認
    * @param calendar 比較する日付
    * @return チェックイン日からチェックアウト日までの範囲内 = true
    */
   private boolean compareToSelected(Calendar calendar ) {
      // Returns true when the day equals the range start or end or lies strictly between them, so
      // both ends are inclusive; with a start on the 10th and 2 nights, the 10th, 11th and 12th
      // match. Both ends are rebuilt at midnight because compareTo compares exact instants, so the
      // argument must be at midnight too for equality to hit.
      boolean ret = false;
      Calendar cmpCalender1 = Calendar.getInstance();
      cmpCalender1.set(Calendar.YEAR,selCalendar.get(Calendar.YEAR));
      cmpCalender1.set(Calendar.MONTH, selCalendar.get(Calendar.MONTH));
      cmpCalender1.set(Calendar.DAY_OF_MONTH,selCalendar.get(Calendar.DAY_OF_MONTH) );
      cmpCalender1.set(Calendar.HOUR_OF_DAY,0);
      cmpCalender1.set(Calendar.MINUTE,0);
      cmpCalender1.set(Calendar.SECOND,0);
      cmpCalender1.set(Calendar.MILLISECOND,0);
      Calendar cmpCalender2 = Calendar.getInstance();
      cmpCalender2.set(Calendar.YEAR,selectEndCalendar.get(Calendar.YEAR));
      cmpCalender2.set(Calendar.MONTH, selectEndCalendar.get(Calendar.MONTH));
      cmpCalender2.set(Calendar.DAY_OF_MONTH,selectEndCalendar.get(Calendar.DAY_OF_MONTH) );
      cmpCalender2.set(Calendar.HOUR_OF_DAY,0);
      cmpCalender2.set(Calendar.MINUTE,0);
      cmpCalender2.set(Calendar.SECOND,0);
      cmpCalender2.set(Calendar.MILLISECOND,0);

       //カレンダーの日付と日
      int result1 = cmpCalender1.compareTo(calendar);
      int result2 = cmpCalender2.compareTo(calendar);

      if(result1==0 || result2==0){
         ret = true;
      }else{
         //チェックイン日が比較日より過去
         if(result1<0){
            //チェックアウト日が比較日より未来
            if(result2>0){
               ret = true;
            }else{
               ret = false;
            }
         }else{
            ret = false;
         }

      }

      return ret;
   }

   /**
    * Decodes the resource and scales it through DrawableTools.adjust, truncating w and h to whole
    * pixels.
    */
   protected BitmapDrawable resizeImage(int resID, float w, float h) {
      final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
      return new BitmapDrawable(getResources(), DrawableTools.adjust(bitmap, (int)w, (int)h));
   }

   /**
    * Decodes the resource again on each call, so every cell gets its own bitmap.
    */
   protected BitmapDrawable getImage(int resID) {
      final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
      return new BitmapDrawable(getResources(), bitmap);
   }

   /**
    * 日付を選択できるかできないかのboolean値を返す
    *
    * @return 選択できる = true
    */
   protected static boolean isSelectable(int _year, int _month, int _date, Calendar nowCal, Calendar futureCal) {
      // Selectable means nowCal <= day < futureCal. As a side effect it truncates the caller's
      // nowCal to midnight in place. Example: today equals nowCal and passes; the day 254 days
      // ahead equals the futureCal built in makeCalView and is refused.
      boolean selectable = false;

      // nowCalの時間系は切り捨て
      nowCal.set(Calendar.HOUR_OF_DAY, 0);
      nowCal.set(Calendar.MINUTE, 0);
      nowCal.set(Calendar.SECOND, 0);
      nowCal.set(Calendar.MILLISECOND, 0);

      // 比較する日付はnowCalのクローン
      Calendar cmpCal = (Calendar)nowCal.clone();
      // cmpCal starts as a copy of midnight today, so after its date fields are replaced it is
      // midnight on the requested day; _month is 1-based.
      cmpCal.set(Calendar.YEAR, _year);
      cmpCal.set(Calendar.MONTH, _month - 1);
      cmpCal.set(Calendar.DATE, _date);

      // 選択しようとしている日付が現在より前じゃないか
      // || 比較する日付が、可能な日付に対して未来ではないか
      if (!(cmpCal.before(nowCal) || !cmpCal.before(futureCal))) {
         selectable = true;
      }
      return selectable;
   }

   /**
    * AnimationHelper
    */
   protected static class AnimationHelper {

      /**
       * Slides in from one parent width to the right over 200 ms, accelerating; used with
       * outToLeftAnimation when moving to the next month. The fields built from these helpers are
       * shared instances, created once per class load.
       */
      public static Animation inFromRightAnimation() {
         Animation inFromRight = new TranslateAnimation(
                 Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
         );
         inFromRight.setDuration(200);
         inFromRight.setInterpolator(new AccelerateInterpolator());
         return inFromRight;
      }

      /**
       * Slides out to one parent width to the left over 200 ms, accelerating.
       */
      public static Animation outToLeftAnimation() {
         Animation outtoLeft = new TranslateAnimation(
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
         );
         outtoLeft.setDuration(200);
         outtoLeft.setInterpolator(new AccelerateInterpolator());
         return outtoLeft;
      }

      /**
       * Slides in from one parent width to the left over 200 ms; used with outToRightAnimation
       * when moving to the previous month.
       */
      public static Animation inFromLeftAnimation() {
         Animation inFromLeft = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, -1.0f,
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                 Animation.RELATIVE_TO_PARENT, 0.0f
         );
         inFromLeft.setDuration(200);
         inFromLeft.setInterpolator(new AccelerateInterpolator());
         return inFromLeft;
      }

      /**
       * Slides out to one parent width to the right over 200 ms, accelerating.
       */
      public static Animation outToRightAnimation() {
         Animation outtoRight = new TranslateAnimation(
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                 Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
         );
         outtoRight.setDuration(200);
         outtoRight.setInterpolator(new AccelerateInterpolator());
         return outtoRight;
      }
   }

   // ボタンのリスナー
   private View.OnClickListener buttonOnClickListener;
   // カレンダーのリスナー
   private View.OnTouchListener calOnTouchListener;
}
