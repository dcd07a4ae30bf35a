/*
 * Response handler for HttpClient. It throws HttpResponseException for any status of 300 or above,
 * returns null when there is no body, and otherwise passes the entity to handleEntity. The default
 * handleEntity opens the content stream, gives it to handleStream and closes it, also when
 * handleStream throws. Subclasses override either hook; handleStream throws
 * UnsupportedOperationException unless overridden.
 */
package jp.ne.calmebex.travel.hotel.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

public class ResponseHandlerBase<T> implements ResponseHandler<T> {

    @Override
    public T handleResponse(HttpResponse response)
            throws HttpResponseException, IOException {
        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            throw new HttpResponseException(statusLine.getStatusCode(),
                                            statusLine.getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        return entity == null ? null : this.handleEntity(entity);
    }

    protected T handleEntity(HttpEntity entity) throws IOException {
        T value = null;
        InputStream stream = null;
        try {
            stream = entity.getContent();
            if (stream != null) {
                value = this.handleStream(entity, stream);
                // Closing here lets a close error propagate after a successful read; the quiet
                // close in finally runs only after a failure.
                stream.close();
                stream = null;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return value;
    }

    protected T handleStream(HttpEntity entity, InputStream stream)
            throws IOException {
        throw new UnsupportedOperationException();
    }
}
