// Stand-in for the xUtils library's HttpException: an exception that wraps the cause of a failed request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
