/*
 * Sends URL-shortening requests to the Bitly service and turns each JSON reply into a
 * ShortenResult. The constructor reads the endpoint, account and API key once from the Setting
 * resource. shorten adds the long URL to the common query parameters and joins the endpoint with
 * the "shorten" path. It then hands the GET to the caller's HTTPRequestor with one shared static
 * response handler. shorten returns nothing: the parsed result goes wherever that requestor
 * delivers the handler's output.
 */
package jp.ne.calmebex.travel.hotel.bitly;

import java.util.List;

import jp.ne.calmebex.travel.hotel.ResourceManager;
import jp.ne.calmebex.travel.hotel.app.AppLog;
import jp.ne.calmebex.travel.hotel.app.Setting;
import jp.ne.calmebex.travel.hotel.utils.HTTPRequestor;
import jp.ne.calmebex.travel.hotel.utils.JSONResponseHandler;
import jp.ne.calmebex.travel.hotel.utils.ParameterBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class BitlyAPI {
	private static final String LOG_PREFIX = BitlyAPI.class.getSimpleName();

	/**
	 * One handler serves every instance because it keeps no state: it logs the parsed root object
	 * and wraps it in a ShortenResult.
	 */
	private static final ResponseHandler<ShortenResult> SHORTEN_RESPONSE_HANDLER = new JSONResponseHandler<ShortenResult>() {
		@Override
		protected ShortenResult handleJSON(JSONObject root) throws JSONException {
			AppLog.debug(LOG_PREFIX, " response:", root);
			return new ShortenResult(root);
		}
	};

	private final String endPoint;
	private final String account;
	private final String apiKey;

	public BitlyAPI() {
		Setting setting = ResourceManager.get(Setting.class);

		String endPoint = setting.getEndPointOfBitly();
		// Forces a trailing slash so that appending a path gives a base of "api" the request URL
		// "api/shorten" rather than "apishorten".
		if ( !endPoint.endsWith("/") ) {
			endPoint = endPoint + "/";
		}
		this.endPoint = endPoint;
		this.account = setting.getAccountOfBitly();
		this.apiKey = setting.getApiKeyOfBitly();
	}

	private void request(HTTPRequestor requestor, String spath,
			List<? extends NameValuePair> params, ResponseHandler<?> handler) {
		String url = endPoint + spath;

		AppLog.debug(LOG_PREFIX, " request:", url, " ", params);

		// The requestor decides how the handler's ShortenResult is used; request only builds the
		// URL and logs it with the parameters.
		requestor.get(url, params, handler);
	}

	private ParameterBuilder newParameterBuilder() {
		ParameterBuilder builder = new ParameterBuilder();

		// Every request asks for JSON, which the JSON-parsing response handler needs, and carries
		// the account and key from the settings.
		builder.append("format", "json");
		builder.append("login", this.account);
		builder.append("apiKey", this.apiKey);

		return builder;
	}

	public void shorten(HTTPRequestor requestor, String longUrl) {
		ParameterBuilder builder = newParameterBuilder();

		builder.append("longUrl", longUrl);

		request(requestor, "shorten", builder.toList(),
				SHORTEN_RESPONSE_HANDLER);
	}

}
