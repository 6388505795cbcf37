/*
 * Holds the parts of an HTTP request (method, scheme, authority, path segments, query parameters,
 * headers, client class name) and turns them into a URL string with Android's Uri.Builder. The add
 * and set methods return this so calls can be chained. Subclasses must supply createRequest. Query
 * parameters are written into the URL only for GET; for other methods they stay in the map,
 * reachable through getQueryParams.
 */
package com.common.upgrade.jwt.net;

import android.net.Uri;
import android.text.TextUtils;

import com.common.upgrade.jwt.net.impl.DefaultHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NetRequest {

    protected HttpMethod method;
    protected Scheme scheme;//http,https
    protected String authority;//domain
    protected List<String> pathSegments;
    protected Map<String, String> queryParams;
    protected Map<String, String> headers;
    protected String clientClassName;

    /**
     * Method defaults to GET and the client class name to DefaultHttpClient. The lists and maps
     * start empty, so the add methods and buildUrl can use them directly. Scheme and authority may
     * be null here; they are checked only when buildUrl runs.
     */
    public NetRequest(Scheme scheme, String authority) {
        method = HttpMethod.GET;
        pathSegments = null;
        queryParams = null;
        headers = null;
        clientClassName = DefaultHttpClient.class.getName();

        this.scheme = scheme;
        this.authority = authority;

        this.pathSegments = new ArrayList<>();
        this.queryParams = new HashMap<>();
        this.headers = new HashMap<>();

    }

    /**
     * Leaves scheme and authority null, so buildUrl throws unless a subclass assigns the protected
     * fields first.
     */
    public NetRequest() {
        this(null, null);
    }

    public NetRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public NetRequest addPathSegment(String segment) {
        this.pathSegments.add(segment);
        return this;
    }

    /**
     * A repeated key replaces the earlier value. Because this is a HashMap, the order of
     * parameters in the URL is not the order in which they were added.
     */
    public NetRequest addQueryParam(String key, String value) {
        this.queryParams.put(key, value);
        return this;
    }

    public List<String> getPathSegments() {
        return pathSegments;
    }

    /**
     * The list must not be null, since buildUrl calls size() on it.
     */
    public void setPathSegments(List<String> pathSegments) {
        this.pathSegments = pathSegments;
    }

    public NetRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public HttpMethod getMethod() {
        return method;
    }

    // sub class must implement this method and return a NetRequest.
    public abstract NetRequest createRequest();

    public String buildUrl() {
        if (null == scheme) {
            throw new IllegalArgumentException("The SCHEME for this net request is null!!!");
        }
        if (TextUtils.isEmpty(authority)) {
            throw new IllegalArgumentException("The AUTHORITY for this net request is null!!!");
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(this.scheme.getValue()).encodedAuthority(this.authority);

        if (pathSegments.size() > 0) {
            for (int i = 0; i < pathSegments.size(); i++) {
                builder.appendEncodedPath(pathSegments.get(i));
            }
        }

        // With POST the query map is not added to the URL.
        if (method == HttpMethod.GET) {
            if (queryParams.size() > 0) {
                Set<String> keys = queryParams.keySet();
                for (String key : keys) {
                    builder.appendQueryParameter(key, queryParams.get(key));
                }
            }
        }

        return builder.build().toString();
    }

    public enum HttpMethod {
        GET("GET"),
        POST("POST");

        private String value;

        HttpMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum Scheme {
        HTTP("http"),
        HTTPS("https");
        private String value;

        Scheme(String str) {
            this.value = str;
        }

        public String getValue() {
            return value;
        }
    }
}
