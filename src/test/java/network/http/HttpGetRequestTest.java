/*
 * Tests HttpGetRequest against a local HTTPS server. The first test checks that the query string
 * and headers arrive and that the code and body come back. The second checks that an error status
 * surfaces as an IOException. The third checks how appendQuery joins parameters onto a URL that
 * may already carry a query.
 */
package network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class HttpGetRequestTest {
    @Test
    public void getsWithQueryAndHeadersAndReturnsCodeAndBody() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer().handle("/search", exchange -> {
            // The handler echoes the raw query and the X-Token header as the body, so one string
            // comparison covers both.
            byte[] body = (exchange.getRequestURI().getRawQuery() + "|" + exchange.getRequestHeaders().getFirst("X-Token"))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("q", "Artist - Song & more");
            // A null value still yields its key with an empty value, as in "empty=" below.
            params.put("empty", null);

            HttpResponse response = new HttpGetRequest(server.url("/search?x=1"), params).addHeader("X-Token", "abc").execute();

            assertEquals(200, response.getCode());
            // The existing x=1 stays first, then the params follow in LinkedHashMap order,
            // form-encoded: spaces become "+" and "&" becomes "%26".
            assertEquals("x=1&q=Artist+-+Song+%26+more&empty=|abc", response.getBody());
        }
    }

    @Test
    public void anErrorStatusSurfacesAsAnException() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer().handle("/", exchange -> {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        })) {
            // A context on "/" matches "/missing" by prefix, so this handler produces the 404.
            assertThrows(IOException.class, () -> new HttpGetRequest(server.url("/missing"), new LinkedHashMap()).execute());
        }
    }

    @Test
    public void queryJoinsOntoTheUrl() throws Exception {
        // Only appendQuery is used with this request; execute is never called.
        HttpGetRequest request = new HttpGetRequest("https://example.invalid", Map.of());

        assertEquals("/a?x=1&y=2", request.appendQuery("/a?x=1", Map.of("y", "2")));
        // A trailing "&" is not doubled.
        assertEquals("/a?x=1&y=2", request.appendQuery("/a?x=1&", Map.of("y", "2")));
        assertEquals("/a?y=2", request.appendQuery("/a", Map.of("y", "2")));
        // With no params the URL comes back unchanged, without a "?".
        assertEquals("/a", request.appendQuery("/a", Map.of()));
    }
}
