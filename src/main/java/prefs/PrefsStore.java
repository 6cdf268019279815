/*
 * Opens the app-private SharedPreferences file named after the package plus "_preferences", so
 * every caller shares one file.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences: the package's default preferences file.
 */
public class PrefsStore {

    public static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
