/*
 * Sends page views to the Google Analytics tracker for searches, plan views, mails and the
 * companion-app links. The constructor starts tracking only when Setting holds an account. Until
 * then every report call is a no-op, since trackPageview checks started. Each view gets the
 * resource suffix appended and is dispatched at once.
 */
package jp.ne.calmebex.travel.hotel.app;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URI;

import jp.ne.calmebex.travel.hotel.R;
import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.enums.SearchMode;

public class GoogleAnalyticsReporter {
	
	private static final String  LOG_PREFIX = GoogleAnalyticsReporter.class.getSimpleName();
	
	private boolean  started;
	/**
	 * Query text from R.string.GoogleAnalyticsAddition, joined to every tracked URL.
	 */
	private String   addition;
	
	
	public GoogleAnalyticsReporter() {
		this.started = false;
		this.addition = null;
		
		start();
	}

	@Override
	protected void finalize() throws Throwable {
		stop();
		super.finalize();
	}
	
	
	public void start() {
		if( !started ) {
			ResourceManager  rm = ResourceManager.getInstance();
			String  account = rm.getComponent(Setting.class).getAccountOfGoogleAnalytics();
			if( account!=null ) {
				AppLog.debug(LOG_PREFIX," startTracker");
				Context  context = rm.getContext();
				addition = context.getString(R.string.GoogleAnalyticsAddition);
				GoogleAnalyticsTracker.getInstance().start(account, -1, context);
				started = true;
				// Each successful start records a view of "/".
				trackPageview("/");
			}
		}
	}
	
	public void stop() {
		if( started ) {
			AppLog.debug(LOG_PREFIX," stopTracker");
			GoogleAnalyticsTracker  tracker = GoogleAnalyticsTracker.getInstance();
			tracker.stop();
			started = false;
		}
	}
	
	
	private void trackPageview(String pageUrl) {
		if( started ) {
			if( addition!=null && addition.length()>0 ) {
				// Joins with "&" if the URL already has a query: "/x?a=1" becomes "/x?a=1&" plus
				// the addition, and "/" becomes "/?" plus the addition.
				pageUrl += pageUrl.indexOf("?")==-1 ? "?" : "&";
				pageUrl += addition;
			}
			AppLog.debug(LOG_PREFIX, " trackPageView:", pageUrl);
			GoogleAnalyticsTracker  tracker = GoogleAnalyticsTracker.getInstance();
			tracker.trackPageView(pageUrl);
			tracker.dispatch();
		}
	}
	
	private String getModeName(SearchMode searchMode) {
		// Paths use the lowercased enum constant name as their first segment.
		return searchMode.name().toLowerCase();
	}
	
	public void reportHotelSearch(SearchMode searchMode, URI uri) {
		trackPageview("/"+getModeName(searchMode)+"/hotels?"+uri.getQuery());
	}


	public void reportPlanSearch(SearchMode searchMode, String hotelNo, URI uri) {
		trackPageview("/"+getModeName(searchMode)+"/plans/"+hotelNo +"?"+uri.getQuery());
	}

	
	public void reportPlanShow(SearchMode searchMode, String url) {
		trackPageview("/"+getModeName(searchMode)+"/link?"+url);
	}


	
	public void reportPlanSendMail(SearchMode searchMode, String url) {
		trackPageview("/"+getModeName(searchMode)+"/mail?"+url);
	}
	
	public void reportTrackTapped() {
		trackPageview("/tapedTabihikakukaigai");
	}
	
	public void reportTrackOpenTabihikaku() {
		trackPageview("/openTabihikakukaigaiApp");
	}
	
	public void reportTrackNotInstalledTabihikaku() {
		trackPageview("/notInstalledTabihikakukaigaiApp");
	}
	
	public void reportTrackOpenMarke() {
		trackPageview("/connectStoreTabihikakukaigaiApp");
	}

}
