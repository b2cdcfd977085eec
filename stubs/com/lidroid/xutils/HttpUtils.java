// Stand-in for the xUtils library's HttpUtils: only the configuration calls this app makes, kept as settings.
package com.lidroid.xutils;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpUtils {
    private int timeout;
    private long currentCacheExpiry;
    private long defaultCacheExpiry;
    private SSLSocketFactory sslSocketFactory;

    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        this.currentCacheExpiry = expiry;
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        this.defaultCacheExpiry = expiry;
        return this;
    }

    public HttpUtils configSSLSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
        return this;
    }
}
