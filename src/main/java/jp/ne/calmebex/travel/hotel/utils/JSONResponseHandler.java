/*
 * Base for handlers that read the body as one JSON object and convert it with the subclass's
 * handleJSON. The body is decoded as ISO-8859-1 unless the response declares a charset. Invalid
 * JSON, or a JSONException from handleJSON, gives null, which HTTPRequestor reports as a success
 * with a null response.
 */
package jp.ne.calmebex.travel.hotel.utils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONResponseHandler<T> extends ResponseHandlerBase<T> {

    @Override
    protected T handleEntity(HttpEntity entity) throws IOException {
        T value = null;
        try {
            JSONObject json = new JSONObject(
                    EntityUtils.toString(entity, HTTP.ISO_8859_1));
            value = this.handleJSON(json);
        } catch (JSONException e) {
        }
        return value;
    }

    protected abstract T handleJSON(JSONObject json) throws JSONException;
}
