/*
 * Performs a single HTTPS GET. Parameters from the params map are URL-encoded and appended to the
 * base URL, and headers gathered through addHeader are applied. The body is read as UTF-8 text and
 * returned with the status code in an HttpResponse. The connection and stream are released in a
 * finally block however execute ends.
 */
package network.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class HttpGetRequest {
    public final String url;
    public final Map params;
    public final Map headers;

    public HttpGetRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    public final String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        // Keys go in unencoded, values are UTF-8 URL-encoded, and a null value leaves nothing
        // after '='. params must be non-null, and its iteration order sets the order of the pairs.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry<String, String> parameter = iterator.next();
        query.append(parameter.getKey()).append("=").append(parameter.getValue() == null ? "" : URLEncoder.encode(parameter.getValue(), "UTF-8"));
        while (iterator.hasNext()) {
            parameter = iterator.next();
            query.append("&").append(parameter.getKey()).append("=").append(parameter.getValue() == null ? "" : URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    public final String appendQuery(String url, Map params) throws UnsupportedEncodingException {
        String query = buildQuery(params);
        if (query.isEmpty()) {
            return url;
        } else {
            // Example: a base already holding ?a=1 with query b=2 gains &b=2. A base ending in &
            // gets no extra separator, and a base with no ? gets ?b=2.
            url = url + (url.contains("?") ? (url.endsWith("&") ? "" : "&") : "?") + query;
            return url;
        }
    }

    public HttpResponse execute() throws IOException {
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        try {
            String fullUrl = appendQuery(this.url, this.params);
            Logger.getInstance().i("GET Request URL: " + fullUrl);
            // The cast requires an https URL. On a plain http URL, openConnection returns a
            // connection that is not an HttpsURLConnection, so a ClassCastException is thrown.
            connection = (HttpsURLConnection) new URL(fullUrl).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("GET");
            // Request properties must be set before connect; afterwards they are rejected with
            // IllegalStateException.
            Iterator<Map.Entry<String, String>> iterator = this.headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            String body = null;
            // For status codes of 400 and up, HttpURLConnection.getInputStream throws IOException.
            // Such responses therefore leave through the exception rather than as an HttpResponse.
            if ((inputStream = connection.getInputStream()) != null) {
                body = this.readStream(inputStream);
            }
            return new HttpResponse(responseCode, body);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public HttpGetRequest addHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    public final String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        char[] chars = new char[8192];
        StringBuilder result = new StringBuilder();
        int length;
        while ((length = reader.read(chars)) != -1) {
            result.append(chars, 0, length);
        }
        return result.toString();
    }
}
