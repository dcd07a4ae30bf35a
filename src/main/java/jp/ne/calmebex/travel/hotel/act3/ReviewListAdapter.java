/*
 * Fills list rows with one review each: title, body, author, creation date, provider and a
 * five-star rating built from the rating string. getView inflates a row only when no recycled view
 * is given and otherwise refills that one, so it sets every field each time. getCount, getItem and
 * getItemId all read the same list, and isEnabled turns off selection for every row.
 */
package jp.ne.calmebex.travel.hotel.act3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.model.ReviewInfo;
import jp.ne.calmebex.travel.hotel.utils.MiscUtil;

public class ReviewListAdapter extends BaseAdapter {
	/** レビュー情報リスト */
	private List<ReviewInfo> _reviewInfoList = new ArrayList<ReviewInfo>();

	private LayoutInflater _mInflater;

	/**
	 * One formatter serves every row and prints dates as year.month.day separated by dots.
	 */
	private final DateFormat _dateFormatter =  new SimpleDateFormat("yyyy.MM.dd");

	/** コンストラクタ */
	public ReviewListAdapter(Context context, List<ReviewInfo> infoList) {
		// The caller's list is held by reference, so the row count and contents follow later
		// changes to that list.
		_reviewInfoList = infoList;
		_mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * リソースを生成
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = null;
		// A recycled row still shows the previous review, so each text, star and visibility below
		// is overwritten on both paths.
		if (convertView == null) {
			v = _mInflater.inflate(R.layout.act3_review_list_row, null);
		} else {
			v = convertView;
		}

		TextView title = (TextView) v.findViewWithTag("title");
		TextView text = (TextView) v.findViewWithTag("text");
		TextView nickname = (TextView) v.findViewWithTag("nickname");
		TextView create = (TextView) v.findViewWithTag("created_at");
		TextView provider = (TextView) v.findViewWithTag("provider");
		
		ImageView star_1 = (ImageView) v.findViewWithTag("star_1");
		ImageView star_2 = (ImageView) v.findViewWithTag("star_2");
		ImageView star_3 = (ImageView) v.findViewWithTag("star_3");
		ImageView star_4 = (ImageView) v.findViewWithTag("star_4");
		ImageView star_5 = (ImageView) v.findViewWithTag("star_5");

		ReviewInfo detail = _reviewInfoList.get(position);
		
		title.setText(detail.getTitle());

		text.setText(detail.getBody());

		String nick = detail.getAuthor();
		// A null or empty author falls back to a dashed placeholder with the same honorific
		// suffix.
		if (nick != null && !nick.equals("")) {
			nickname.setText("" + nick + ((nick == null) ? "" : "さん"));
		} else {
			nickname.setText("----さん");
		}

		{
			String createdAt = null;
			Date date = detail.getCreatedAt();
			if(date==null) {
				createdAt = "----";
			} else {
				createdAt = (date == null ? null : _dateFormatter.format(date));
			}
			create.setText(createdAt);
		}
		{
			String providerName = detail.getProvider();
			provider.setText(providerName);
			if (MiscUtil.isEmpty(providerName)) {
				v.findViewById(R.id.provider_title).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.provider_title).setVisibility(View.VISIBLE);
			}
		}
		{
			String rate = detail.getRating();
			float allrating = 0;
			// A null or non-numeric rating makes parseFloat throw; the catch turns that into 0,
			// which shows five gray stars.
			try {
				allrating = Float.parseFloat(rate);
			} catch (Exception e) {
				allrating = 0;
			}
			// 星表示を生成
			if (allrating <= 0.24) {
				star_1.setBackgroundResource(R.drawable.star_gray_rating);
				star_2.setBackgroundResource(R.drawable.star_gray_rating);
				star_3.setBackgroundResource(R.drawable.star_gray_rating);
				star_4.setBackgroundResource(R.drawable.star_gray_rating);
				star_5.setBackgroundResource(R.drawable.star_gray_rating);
			} else {
				// Every star starts gray because the checks below only upgrade stars. Star n turns
				// half at n minus 0.75 and full at n minus 0.25. For example, 3.3 passes 2.75 and
				// 3.25 but not 3.75, giving three full stars, a half fourth star and a gray fifth.
				star_1.setBackgroundResource(R.drawable.star_gray_rating);
				star_2.setBackgroundResource(R.drawable.star_gray_rating);
				star_3.setBackgroundResource(R.drawable.star_gray_rating);
				star_4.setBackgroundResource(R.drawable.star_gray_rating);
				star_5.setBackgroundResource(R.drawable.star_gray_rating);
				if(allrating >=0.25){
					star_1.setBackgroundResource(R.drawable.star_half_rating);
				}
				if (allrating >= 0.75) {
					star_1.setBackgroundResource(R.drawable.star_on_rating);
				}
				if (allrating >= 1.25) {
					star_2.setBackgroundResource(R.drawable.star_half_rating);
				}
				if (allrating >= 1.75) {
					star_2.setBackgroundResource(R.drawable.star_on_rating);
				}
				if (allrating >= 2.25) {
					star_3.setBackgroundResource(R.drawable.star_half_rating);
				}
				if (allrating >= 2.75) {
					star_3.setBackgroundResource(R.drawable.star_on_rating);
				}
				if (allrating >= 3.25) {
					star_4.setBackgroundResource(R.drawable.star_half_rating);
				}
				if (allrating >= 3.75) {
					star_4.setBackgroundResource(R.drawable.star_on_rating);
				}
				if (allrating >= 4.25) {
					star_5.setBackgroundResource(R.drawable.star_half_rating);
				}
				if (allrating >= 4.75) {
					star_5.setBackgroundResource(R.drawable.star_on_rating);
				}
			}
		}

		return v;
	}

	@Override
	public int getCount() {
		return _reviewInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return _reviewInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false makes every row unselectable and ignores taps on rows as list items.
		return false;
	}
}
