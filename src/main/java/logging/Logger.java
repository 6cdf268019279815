/*
 * Writes info messages to Logcat under the fixed tag "miRadio", through one shared instance that
 * getInstance creates on first use.
 */
package logging;

import android.util.Log;

/** Writes the app's messages to Logcat. */
public class Logger {
    public static final String TAG = "miRadio";
    public static Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void i(String message) {
        Log.i(TAG, message);
    }
}
