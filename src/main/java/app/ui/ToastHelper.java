/*
 * Wraps Toast.makeText and show, displaying a message from the caller's context for the given
 * duration.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
