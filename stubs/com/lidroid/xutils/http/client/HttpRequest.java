// Stand-in for the xUtils library's HttpRequest: only the HTTP method enum this app uses.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
