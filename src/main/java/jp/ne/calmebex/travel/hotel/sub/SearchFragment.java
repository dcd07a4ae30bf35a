/*
 * Builds the area search screen. A SearchConditionManager fills the list container with condition
 * rows, and a button starts the hotel search through the host AreaActivity. The button disables
 * itself after a tap, and reflash, run on every resume, enables it again and refreshes the
 * manager. The host must be an AreaActivity, because onCreate casts it.
 */
package jp.ne.calmebex.travel.hotel.sub;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.app.SharedData;
import jp.ne.calmebex.travel.hotel.common.SearchConditionManager;

public class SearchFragment extends Fragment {
	private AreaActivity areaActivity = null;
	private View searchFragmentView = null;
	private SharedData sharedData = null;
	private SearchConditionManager searchMan;
    private View searchButton;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		areaActivity = (AreaActivity) this.getActivity();

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate must have run first, since it sets areaActivity.
		sharedData = areaActivity.getSharedData();

		searchFragmentView = inflater.inflate(R.layout.sub_area_search, container, false);

        ViewGroup list = (ViewGroup) searchFragmentView.findViewById(R.id.list);
        searchMan = new SearchConditionManager(areaActivity, sharedData, R.drawable.list_divider);
        searchMan.addDateView(true);
        searchMan.addNightsView(true);
        searchMan.addRoomView(true);
        searchMan.addBudgetView(true);
        searchMan.addMealConditionView(true);
        searchMan.addKodawariView(true);
        searchMan.addCompanyView(false);
        searchMan.addLabelView("テーマで絞り込み", false);
        searchMan.addSelectionView(false);
        searchMan.addViewToViewGroup(list);

        searchButton = searchFragmentView.findViewById(R.id.button);
        searchButton.setClickable(true);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Further taps are ignored until reflash runs again, so one press starts one
            	// search.
            	searchButton.setClickable(false);
                areaActivity.searchHotels();
            }
        });

        return searchFragmentView;
	}

    @Override
    public void onResume () {
    	super.onResume();
    	reflash();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// The manager is asked to hide its searching view whenever the configuration changes.
    	searchMan.hideSearchingView();
    }

    /**
     * Called from onResume, so coming back to this fragment makes the search button usable again
     * and brings the condition rows up to date.
     */
    void reflash() {
		searchButton.setClickable(true);
		searchMan.setActive(true);
		searchMan.reflash();
	}
}
