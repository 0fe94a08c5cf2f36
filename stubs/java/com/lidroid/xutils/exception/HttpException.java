/* Stand-in for xUtils 2's HttpException (com.lidroid.xutils), which no registry serves: a failed request. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public HttpException(String msg) {
        super(msg);
    }
}
