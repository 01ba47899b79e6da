// Stand-in for the open API's response: an HTTP status and a body.
package kd.bos.open.v3.common.http;

public class RestApiResponse<T> {

    private final HttpStatusCode status;

    private final T body;

    public RestApiResponse(HttpStatusCode status, T body) {
        this.status = status;
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
