/*
 * Holds one HTTP answer, the status code and the body, as public final fields with matching
 * getters.
 */
package network.http;

/** Status code and body of an HTTP answer. */
public class HttpResponse {
    public final int code;
    public final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return this.code;
    }

    public String getBody() {
        return this.body;
    }
}
