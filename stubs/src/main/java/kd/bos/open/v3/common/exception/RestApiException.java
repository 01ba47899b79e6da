// Stand-in for the open API's exception: a message with the HTTP status it answers.
package kd.bos.open.v3.common.exception;

import kd.bos.open.v3.common.http.HttpStatusCode;

public class RestApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final HttpStatusCode statusCode;

    public RestApiException(String message, HttpStatusCode statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public HttpStatusCode getStatusCode() {
        return statusCode;
    }
}
