/*
 * Runs one HTTP GET at a time on an AsyncTask and reports the result to a Listener on the main
 * thread. get() cancels any running request and appends the URL-encoded parameters. It then starts
 * a RequestTask configured from the current timeouts and user agent. The given ResponseHandler
 * turns the response into an object; anything it or the client throws becomes the result and is
 * sent to onFailed. The task field is the shared state: it is non-null while a request is in
 * flight, and a finished task delivers its result only if it is still the current one.
 */
package jp.ne.calmebex.travel.hotel.utils;

import android.os.AsyncTask;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPRequestor {

    public static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * 45 seconds, in milliseconds.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 45 * 1000;
    public static final int DEFAULT_SOCKET_TIMEOUT = 45 * 1000;

    private HTTPRequestor.Listener listener = null;
    private int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private String userAgent = null;
    private String encoding = DEFAULT_ENCODING;

    private RequestTask task = null;

    public HTTPRequestor() {
    }

    public HTTPRequestor(HTTPRequestor.Listener listener) {
        setListener(listener);
    }

    public void setListener(HTTPRequestor.Listener aListener) {
        this.listener = aListener;
    }

    public void setConnectionTimeout(int timeout) {
        // A negative value falls back to the default; 0 is kept as given.
        if (timeout < 0) {
            timeout = DEFAULT_CONNECTION_TIMEOUT;
        }
        this.connectionTimeout = timeout;
    }

    public void setSocketTimeout(int timeout) {
        if (timeout < 0) {
            timeout = DEFAULT_SOCKET_TIMEOUT;
        }
        this.socketTimeout = timeout;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setEncoding(String encoding) {
        // null falls back to UTF-8.
        if (encoding == null) {
            encoding = DEFAULT_ENCODING;
        }
        this.encoding = encoding;
    }

    public boolean isActive() {
        // True from get() until the task finishes or cancel() is called.
        return this.task != null;
    }

    public void cancel() {
        if (this.task != null) {
            // With false the thread is not interrupted; the AsyncTask then runs onCancelled
            // instead of onPostExecute, so no listener callback fires. Clearing task at once lets
            // a new get start straight away.
            this.task.cancel(false);
            this.task = null;
        }
    }

    public void get(String url, ResponseHandler<?> responseHandler) {
        get(url, null, responseHandler);
    }

    public void get(String url, List<? extends NameValuePair> parameters,
                    ResponseHandler<?> responseHandler) {
        // The previous request is cancelled first, so only the latest request can reach the
        // listener.
        this.cancel();
        if (parameters != null && parameters.size() > 0) {
            // Pairs are encoded in this.encoding; for example, ("q", "a b") becomes "q=a+b", added
            // after a "?".
            String query = URLEncodedUtils.format(parameters, this.encoding);
            if (query != null) {
                url += "?" + query;
            }
        }
        // Timeouts and user agent are read when RequestTask is constructed, so setter calls made
        // later do not affect a request already running.
        this.task = new RequestTask(new HttpGet(url), responseHandler);
        this.task.execute();
    }

    private class RequestTask extends AsyncTask<Void, Void, Object[]> {

        private final HttpUriRequest request;
        private final HttpClient httpClient;
        private final ResponseHandler<?> handler;
        /**
         * volatile because doInBackground reads it on the background thread while onCancelled
         * writes it on the main thread.
         */
        private volatile boolean canceled = false;

        @SuppressWarnings("deprecation")
        private RequestTask(HttpUriRequest request,
                            ResponseHandler<?> handler) {
            // Each request gets its own DefaultHttpClient with the settings applied below.
            this.httpClient = new DefaultHttpClient();
            this.request = request;
            this.handler = handler;
            HttpParams params = this.httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);
            if (userAgent != null) {
                HttpProtocolParams.setUserAgent(params, userAgent);
            }
            // user:password from the URL is offered as credentials only to the URL's own host
            // and port, not to a host that a redirect leads to.
            String userInfo = request.getURI().getUserInfo();
            if (userInfo != null) {
                ((DefaultHttpClient) httpClient).getCredentialsProvider()
                        .setCredentials(new AuthScope(request.getURI().getHost(),
                                                      request.getURI().getPort()),
                                        new UsernamePasswordCredentials(userInfo));
            }
        }

        @Override
        protected Object[] doInBackground(Void... arg) {
            // A task cancelled before it starts returns null without sending anything.
            if (this.canceled) {
                return null;
            }
            URI uri = this.request.getURI();
            Object result;
            try {
                result = this.httpClient.execute(this.request, this.handler);
            } catch (Throwable e) {
                result = e;
            }
            // The URI is returned with the result so the listener knows which request answered.
            return new Object[] { uri, result };
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // A task replaced by a newer get drops its result. task is cleared before the listener
            // runs, so the listener sees isActive false and can start another get.
            if (task != this) {
                return;
            }
            task = null;
            if (this.canceled) {
                return;
            }
            if (listener != null) {
                URI uri = (URI) result[0];
                Object response = result[1];
                // A handler that returns null leads to onSucceed with a null response.
                if (response instanceof Throwable) {
                    listener.onFailed(HTTPRequestor.this, uri, (Throwable) response);
                } else {
                    listener.onSucceed(HTTPRequestor.this, uri, response);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // The abort runs at most once; UnsupportedOperationException from abort is ignored.
            if (this.canceled) {
                return;
            }
            try {
                this.request.abort();
            } catch (UnsupportedOperationException e) {
            }
            this.canceled = true;
        }
    }

    public interface Listener {
        public void onSucceed(HTTPRequestor requestor, URI uri, Object response);

        public void onFailed(HTTPRequestor requestor, URI uri, Throwable error);
    }
}
