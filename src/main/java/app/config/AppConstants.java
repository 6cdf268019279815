package app.config;

/**
 * Values shared by the app's network requests.
 */
public class AppConstants {

    /**
     * The platform's own user agent. Some stream servers answer a browser user agent with a web
     * page instead of the stream.
     */
    public static final String userAgent = System.getProperty("http.agent");
}
