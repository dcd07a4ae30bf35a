/*
 * Holds the status code and status text that every shortening reply carries, read from the JSON's
 * "status_code" and "status_txt" fields. Subclasses add their own fields to toString by overriding
 * the package-private toString(StringBuilder) hook.
 */
package jp.ne.calmebex.travel.hotel.bitly;

import jp.ne.calmebex.travel.hotel.model.JSONUtil;

import org.json.JSONObject;

class ResultBase {
	private final Number statusCode;
	private final String statusText;

	public ResultBase(JSONObject json) {
		statusCode = (Number) JSONUtil.get(json, "status_code");
		statusText = (String) JSONUtil.get(json, "status_txt");
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		buf.append(super.toString()).append('{');

		buf.append("statusCode=").append(statusCode);
		buf.append(",statusText=").append(statusText);

		// The hook runs after the base fields and before the closing brace, so subclass output
		// lands inside the braces.
		toString(buf);

		buf.append('}');

		return buf.toString();
	}

	void toString(StringBuilder buf) {
	}

	public boolean isSuccess() {
		// A missing status code counts as failure, and only the exact value 200 counts as success.
		return statusCode != null && statusCode.intValue() == 200;
	}

	public Number getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}
}
