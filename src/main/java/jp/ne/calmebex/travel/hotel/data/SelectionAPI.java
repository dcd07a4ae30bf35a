/*
 * Fetches category data from the selection endpoint. The constructor reads the endpoint from the
 * Setting component and normalizes it. getCategories issues a GET for categorize.json, and the
 * shared handler wraps the JSON reply in a SelectionInfo.
 */
package jp.ne.calmebex.travel.hotel.data;

import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.model.SelectionInfo;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.JSONResponseHandler;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionAPI {

	private static final String ENCODING = "UTF-8";
	private static final String LOG_PREFIX = SelectionAPI.class.getSimpleName();

	private static final String CATEGORIZE_API = "categorize.json";

	private static final ResponseHandler<SelectionInfo> CATEGORIZE_RESPONSE_HANDLER =
		new JSONResponseHandler<SelectionInfo>() {
			@Override
			protected SelectionInfo handleJSON(JSONObject json) throws JSONException {
				return new SelectionInfo(json);
			}
		};

	private final String endPoint;

	public SelectionAPI() {
		final ResourceManager rm = ResourceManager.getInstance();
		String endPoint = rm.getComponent(Setting.class).getEndPointOfSelectionAPI();
		// Appends a slash when it is absent, so "categorize.json" joins as its own path segment
		// instead of merging with the last one.
		if (!endPoint.endsWith("/")) endPoint += "/";
		this.endPoint = endPoint;
	}

	private void request(
			HTTPRequestor requestor, String api,
			List<? extends NameValuePair> params,
			ResponseHandler<?> handler) {

		String url = endPoint + api;
		AppLog.debug(LOG_PREFIX, " request:", url, " ", params);
		requestor.setEncoding(ENCODING);
		// The caller-supplied requestor is set to UTF-8 on every request, before get runs.
		requestor.get(url, params, handler);
	}
	
	public void getCategories(final HTTPRequestor requestor) {
		// No query parameters are sent; null is passed instead of an empty list.
		request(requestor, CATEGORIZE_API, null, CATEGORIZE_RESPONSE_HANDLER);
	}

}
