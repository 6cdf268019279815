/*
 * Sends events and user properties to Firebase Analytics and caught exceptions to Crashlytics, and
 * keeps a once-per-install flag in the app preferences. Callers go through getInstance, which
 * creates the single instance on first use and refreshes its context on every call. logEvent,
 * setUserProperty and the flag methods reach their Firebase and preferences objects through that
 * context, while logException needs none.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import prefs.PrefsStore;

/**
 * Reports events, user properties and caught exceptions.
 */
public class Analytics {
    public static Analytics instance;

    public Context context;

    /**
     * The shared instance, working with the application context of the latest caller.
     */
    public static Analytics getInstance(Context ctx) {
        if (instance == null) {
            instance = new Analytics();
        }
        instance.context = ctx.getApplicationContext();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    public void setUserProperty(String name, String value) {
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }

    public void logException(Throwable e) {
        // Crashlytics is a process-wide singleton, so this call uses no context.
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Whether the settings have already been reported, once per install.
     */
    public boolean isConfigSent() {
        return PrefsStore.getPreferences(context).getBoolean("ConfiguracionEnviada", false);
    }

    public void markConfigSent() {
        PrefsStore.getPreferences(context).edit().putBoolean("ConfiguracionEnviada", true).apply();
    }
}
