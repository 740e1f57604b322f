/*
 * Collects the method, URL, headers, body, timeouts and gzip flag for one request, and passes
 * itself to HttpSender through build. post is the only place a method is set. The package-private
 * getters are what HttpSender reads while sending, and its DNS fallback changes the URL and
 * headers on this same object.
 */
package app.net.http;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class RequestBuilder {
    /**
     * Keeps headers in insertion order; putHeader on an existing key replaces its value.
     */
    private HashMap<String, String> headers = new LinkedHashMap<>();
    private String method;
    private String body;
    private String url;
    /**
     * Defaults in milliseconds: 20 s to read, 30 s to connect, passed to HttpURLConnection
     * unchanged.
     */
    private int readTimeout = 20000;
    private int connectTimeout = 30000;
    private boolean gzip = false;

    public static RequestBuilder post(String body) {
        RequestBuilder builder = new RequestBuilder();
        builder.method = "POST";
        builder.body = body;
        return builder;
    }


    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder putHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public RequestBuilder setReadTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    public RequestBuilder setConnectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public RequestBuilder setGzip(boolean flag) {
        this.gzip = flag;
        return this;
    }

    boolean isGzip() {
        return gzip;
    }

    String getUrl() {
        return url;
    }

    /**
     * Returns the live map, so changes made through it affect this builder.
     */
    HashMap<String, String> getHeaders() {
        return headers;
    }

    String getMethod() {
        return method;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }

    String getBody() {
        return body;
    }


    /**
     * Each call wraps this same builder, not a copy, so later setter calls change what an earlier
     * sender sends.
     */
    public HttpSender build() {
        return new HttpSender(this);
    }
}
