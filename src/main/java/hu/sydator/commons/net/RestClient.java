/*
 * Wraps one HttpURLConnection per instance. The constructor opens it with default timeouts, and
 * fluent setters then adjust the method, headers, cookies, request body, charset and cache before
 * a single send. fetchResponse is the shared path for both the blocking connect and the async
 * variants: it writes the optional body, builds a Response, and always disconnects afterwards. The
 * async variants run the fetch and optional Gson parsing on a lazily created static thread pool,
 * then deliver the listeners from onPostExecute. Configure the client before sending, since the
 * connection is consumed by one send.
 */
package hu.sydator.commons.net;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hu.sydator.commons.logging.L;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestClient {
    public static final String TAG = "RestClient";
    /**
     * Applied in the constructor: 5000 ms to connect and 10000 ms to read, until setTimeout
     * overrides them.
     */
    protected static final int DEFAULT_TIMEOUT_CONNECT = 5 * 1000;
    protected static final int DEFAULT_TIMEOUT_READ = 10 * 1000;

    public enum Method { GET, POST, PUT, DELETE }

    /**
     * Extending TypeToken makes each anonymous subclass carry T's generic type at runtime, so the
     * callback object itself is handed to Response as the type to parse into.
     */
    public static abstract class OnParsedResponse<T> extends TypeToken<T>  {
        /**
         * Called on the main thread once the connection has finished, whether or not it succeeded <br/>
         * If you need the raw response handling as well implement {@link OnResponse}
         * @param response fetched response before parsing
         * @param payload the parsed payload
         */
        public abstract void onResponse(Response response, T payload);
    }

    public static interface OnResponse {
        public void onResponse(Response response);
    }

    /**
     * Stays null if the constructor failed; addHeader, addCookies, setTimeout and fetchResponse
     * check for that.
     */
    protected HttpURLConnection urlConnection;
    protected String charset = "UTF-8";
    protected String output;
    /**
     * Accumulates across addCookies calls, and the whole list is re-serialized into one Cookie
     * header each time.
     */
    protected ArrayList<HttpCookie> cookies = new ArrayList<HttpCookie>();
    protected OnResponse onResponse;
    protected boolean useCaches = false;
    /**
     * Static, so one pool is shared by every instance; it is created on first use in
     * connectParseAsync.
     */
    protected static ExecutorService executor;

    public HttpURLConnection getUrlConnection() {
        return urlConnection;
    }

    public RestClient(String urlString) {
        super();

        // Failures, including a null or malformed URL passed through the PathUrl constructor, are
        // logged rather than thrown and leave urlConnection null.
        try {
            URL url = new URL(urlString);
            this.urlConnection = (HttpURLConnection) url.openConnection();
            this.urlConnection.setConnectTimeout(DEFAULT_TIMEOUT_CONNECT);
            this.urlConnection.setReadTimeout(DEFAULT_TIMEOUT_READ);
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    /**
     * Supports format arguments like String.format
     * @param urlString
     * @param params
     * @deprecated Please just use {@link #RestClient(String)} or {@link #RestClient(PathUrl)}
     */
    @Deprecated public RestClient(String urlString, Object... params) {
        this(String.format(urlString, params));
    }

    public RestClient(PathUrl pathUrl) {
        this(pathUrl != null ? pathUrl.toString() : null);
    }

    public RestClient setMethod(Method method) {
        try {
            // The enum constant's name is the HTTP verb sent; an exception, such as one thrown
            // after the connection is already open, is only logged.
            this.urlConnection.setRequestMethod(method.name());
        } catch (Exception e) {
            L.e(TAG, e);
        }

        return this;
    }

    public RestClient addHeader(String field, String newValue) {
        if (this.urlConnection != null)
            this.urlConnection.setRequestProperty(field, newValue);

        return this;
    }

    public RestClient setCookies(List<HttpCookie> cookies) {
        // Clearing first turns the append logic of addCookies into a replace.
        this.cookies.clear();

        return addCookies(cookies);
    }

    public RestClient addCookies(List<HttpCookie> cookies) {
        if (cookies == null)
            return this;

        this.cookies.addAll(cookies);

        StringBuilder sbCookie = new StringBuilder();

        // Example: cookies a=1 and b=2 produce a="1"; b="2"; with a trailing separator, and null
        // entries are skipped.
        for (HttpCookie cookie : this.cookies) {
            if (cookie != null)
                sbCookie.append(String.format("%s=\"%s\"; ", cookie.getName(), cookie.getValue()));
        }

        if (this.urlConnection != null)
            this.urlConnection.setRequestProperty("Cookie", sbCookie.toString());

        return this;
    }

    public RestClient setOutput(String output) {
        // A non-null body turns on doOutput at send time and is encoded with whatever charset is
        // set then, so the order of setOutput and setCharset does not matter.
        this.output = output;

        return this;
    }

    /**
     * Set connection timeout and read timeout in milliseconds.<br/>
     * Default values are: <br/>
     *     - CONNECT: {@value #DEFAULT_TIMEOUT_CONNECT}<br/>
     *     - READ: {@value #DEFAULT_TIMEOUT_READ}
     * @param connectTimeout timeout value in milliseconds
     * @param readTimeout timeout value in milliseconds
     * @return reference to the calling object
     */
    public RestClient setTimeout(int connectTimeout, int readTimeout) {
        if (this.urlConnection != null) {
            this.urlConnection.setConnectTimeout(connectTimeout);
            this.urlConnection.setReadTimeout(readTimeout);
        }

        return this;
    }

    public RestClient setCharset(String charset) {
        this.charset = charset;

        return this;
    }

    /**
     * Installs an HTTP response cache in the "http" folder of the application's cache directory.
     */
    public RestClient setCacheOn(Context context, long maxBytes) {
        try {
            File httpCacheDir = new File(context.getCacheDir(), "http");
            HttpResponseCache.install(httpCacheDir, maxBytes);
            // Set only after a successful install, so a failed install leaves caching off for this
            // request.
            this.useCaches = true;
        } catch (IOException e) {
            L.i(TAG, "HTTP response cache installation failed:" + e);
        }

        return this;
    }

    public RestClient setOnResponseListener(OnResponse onResponse) {
        this.onResponse = onResponse;

        return this;
    }

    public Response connect() {
        // Blocks the calling thread for the whole exchange, and the listener is invoked on that
        // same thread before returning.
        Response response = fetchResponse();

        if (onResponse != null) {
            onResponse.onResponse(response);
        }

        return response;
    }

    public <T> AsyncTask<Void, Void, Response> connectParseAsync(final Gson gson,
                                                                 final OnParsedResponse<T> onParsedResponse) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }

        AsyncTask<Void, Void, Response> asyncTask = new AsyncTask<Void, Void, Response> () {
            // Written in doInBackground and read in onPostExecute; AsyncTask orders the two steps,
            // so the callback sees the parsed value.
            private T parsedResponse;

            @Override
            protected Response doInBackground(Void... params) {
                Response response = fetchResponse();

                if (onParsedResponse != null) {
                    // Without a supplied Gson, Response's other overload does the parsing; either
                    // way the callback serves as the type token.
                    if (gson != null) {
                        parsedResponse = response.getGsonParsedText(gson, onParsedResponse);
                    } else {
                        parsedResponse = response.getGsonParsedText(onParsedResponse);
                    }
                }

                return response;
            }

            @Override
            protected void onPostExecute(Response response) {
                // The raw listener fires before the parsed one, both on the main thread.
                if (onResponse != null) {
                    onResponse.onResponse(response);
                }

                if (onParsedResponse != null) {
                    onParsedResponse.onResponse(response, parsedResponse);
                }
            }
        };

        // Running on the shared pool lets several requests proceed in parallel instead of queuing
        // behind each other.
        asyncTask.executeOnExecutor(executor);

        return asyncTask;
    }

    public <T> AsyncTask<Void, Void, Response> connectParseAsync(final OnParsedResponse<T> onParsedResponse) {
        return connectParseAsync(null, onParsedResponse);
    }

    public AsyncTask<Void, Void, Response> connectAsync(OnResponse onResponse) {
        // Stored on the instance, so this listener also fires on later connect or async calls.
        this.onResponse = onResponse;

        return connectParseAsync(null, null);
    }

    public AsyncTask<Void, Void, Response> connectAsync() {
        return connectParseAsync(null, null);
    }

    public void disconnect() {
        this.urlConnection.disconnect();
    }

    protected Response fetchResponse() {
        // Returned as is when there is no connection or any step throws, so callers never receive
        // null.
        Response response = new Response();

        if (this.urlConnection != null) {
            try {
                if (this.urlConnection.getURL() != null) {
                    L.d(TAG, "Sending "
                            + this.urlConnection.getRequestMethod()
                            + " request: "
                            + this.urlConnection.getURL().toString());
                }
                // Setup connection
                this.urlConnection.setUseCaches(this.useCaches);
                this.urlConnection.setDoOutput(this.output != null);
                // The connection is opened before the body is written; the request is sent and the
                // response read when Response is constructed.
                this.urlConnection.connect();

                // Write output
                if (this.output != null) {
                    OutputStream out = this.urlConnection.getOutputStream();
                    // The body is encoded with the configured charset; an unsupported name throws,
                    // and that is logged like any other failure.
                    out.write(this.output.getBytes(this.charset));
                    out.flush();
                    out.close();
                }

                // Fetch response
                response = new Response(this.urlConnection, this.charset);
            } catch (Exception e) {
                // The Response is built before the finally block disconnects, so it has to take
                // what it needs from the connection during construction.
                L.e(TAG, e);
            } finally {
                // Close connection
                this.urlConnection.disconnect();
            }
        }

        return response;
    }
}
