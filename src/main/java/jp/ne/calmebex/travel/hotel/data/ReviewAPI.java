/*
 * Requests hotel reviews over HTTP GET. The constructor reads the review endpoint from the Setting
 * component, and searchReviews builds query parameters and sends them to hotel_add_info.json. A
 * shared handler turns the JSON reply into a ReviewSearchResult. Nothing is returned directly; the
 * result travels through the handler given to the requestor.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.model.ReviewSearchResult;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.JSONResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.ParameterBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewAPI {

	private static final String ENCODING = "UTF-8";
	private static final String LOG_PREFIX = ReviewAPI.class.getSimpleName();

	private static final String SEARCH_API = "hotel_add_info.json";

	/**
	 * One stateless handler instance reused for every search; it only wraps the parsed JSON object
	 * in a ReviewSearchResult.
	 */
	private static final ResponseHandler<ReviewSearchResult> REVIEWS_SEARCH_RESPONSE_HANDLER =
		new JSONResponseHandler<ReviewSearchResult>() {
			@Override
			protected ReviewSearchResult handleJSON(JSONObject json) throws JSONException {
				return new ReviewSearchResult(json);
			}
		};

	private final String endPoint;

	public ReviewAPI() {
		final ResourceManager rm = ResourceManager.getInstance();
		String endPoint = rm.getComponent(Setting.class).getEndPointOfReviewAPI();
		// Ensures a trailing slash so the API file name joins as a path segment: a base of "v1"
		// becomes "v1/", giving the URL "v1/hotel_add_info.json".
		if (!endPoint.endsWith("/")) endPoint += "/";
		this.endPoint = endPoint;
	}

	private void request(
			HTTPRequestor requestor, String api,
			List<? extends NameValuePair> params,
			ResponseHandler<?> handler) {

		String url = endPoint + api;
		AppLog.debug(LOG_PREFIX, " request:", url, " ", params);
		// The encoding is set on the caller-supplied requestor on every call, before get runs.
		requestor.setEncoding(ENCODING);
		requestor.get(url, params, handler);
	}

	public void searchReviews(
			String hotelNo,
			Number resultsPerPage,
			int order,
			Number page,
			HTTPRequestor requestor) {
		final ParameterBuilder builder = new ParameterBuilder();
		builder.append("calmebex_hotel_id", hotelNo);
                // range, eval_nitem and eval_site_code are fixed values sent with every search,
                // while the hotel id and page vary. page must be non-null because toString is
                // called on it.
                builder.append("range", "1");
                builder.append("eval_nitem", "20");
		builder.append("eval_page", page.toString());
		builder.append("eval_site_code", "BIG-TMP-JLN");
		request(requestor, SEARCH_API, builder.toList(), REVIEWS_SEARCH_RESPONSE_HANDLER);
	}

}
