// Stand-in for the open API's HTTP status codes.
package kd.bos.open.v3.common.http;

public enum HttpStatusCode {
    OK(200), BAD_REQUEST(400), PAYLOAD_TOO_LARGE(413), INTERNAL_SERVER_ERROR(500);

    private final int code;

    HttpStatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
