/*
 * Adds the shortened URL, read from the nested "data" then "url" field, to the status fields that
 * ResultBase parses.
 */
package jp.ne.calmebex.travel.hotel.bitly;

import jp.ne.calmebex.travel.hotel.model.JSONUtil;

import org.json.JSONObject;

public class ShortenResult extends ResultBase {
	private final String shortURL;

	public ShortenResult(JSONObject json) {
		super(json);

		shortURL = (String) JSONUtil.get(json, "data", "url");
	}

	@Override
	void toString(StringBuilder buf) {
		// Starts with a comma because the base toString has already written statusText.
		buf.append(",shortURL=").append(shortURL);
	}

	public String getShortURL() {
		return shortURL;
	}
}
