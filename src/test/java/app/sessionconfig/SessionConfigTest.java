/*
 * Covers the session-configuration types. ManifestSessionConfig reads three keys from the
 * application's manifest meta-data and answers null for any that are absent. SessionConfigs
 * compares and hashes by its five values. SessionConfigFetcher can be written as a Java lambda
 * whose callbacks are Kotlin function objects.
 */
package app.sessionconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_sessions_enabled", false);
        // The timeout is stored as seconds in an int: 1800 / 60 gives the 30 minutes expected
        // below.
        metaData.putInt("firebase_sessions_sessions_restart_timeout", 1800);
        metaData.putDouble("firebase_sessions_sampling_rate", 0.25);
        // The meta-data goes into Robolectric's package info before the config is built from the
        // context.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        ManifestSessionConfig config = new ManifestSessionConfig(context);

        assertEquals(Boolean.FALSE, config.isSessionEnabled());
        assertEquals(Duration.ofMinutes(30), config.getRestartTimeout());
        assertEquals(0.25, config.getSamplingRate(), 0);
        // applyDefaults answers Kotlin's Unit singleton, even when given null.
        assertSame(Unit.INSTANCE, config.applyDefaults(null));
    }

    @Test
    public void missingKeysAnswerNull() {
        // No meta-data is placed here, so each getter answers null rather than a default value.
        ManifestSessionConfig config = new ManifestSessionConfig(context);

        assertNull(config.isSessionEnabled());
        assertNull(config.getRestartTimeout());
        assertNull(config.getSamplingRate());
    }

    @Test
    public void configsCompareAndHashByValue() {
        SessionConfigs a = new SessionConfigs(true, 0.5, 60, 3600, 10L);
        SessionConfigs b = new SessionConfigs(true, 0.5, 60, 3600, 10L);

        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Only the last field differs (10L against 11L), and that alone breaks equality.
        assertNotEquals(a, new SessionConfigs(true, 0.5, 60, 3600, 11L));
        // A config whose fields are all null hashes to 0.
        assertEquals(0, new SessionConfigs(null, null, null, null, null).hashCode());
        // Comparing with an object of another type answers false rather than throwing.
        assertFalse(a.equals("SessionConfigs"));
    }

    @Test
    public void fetcherCallbacksAreKotlinFunctions() {
        StringBuilder answer = new StringBuilder();
        // The lambda calls the success callback with the value under "key" and passes the
        // continuation on; Kotlin function objects are called through invoke.
        SessionConfigFetcher fetcher = (params, onSuccess, onFailure, continuation) -> onSuccess.invoke(params.get("key"), continuation);

        // The failure callback and the continuation are null; this path never touches them.
        fetcher.fetchConfigs(java.util.Map.of("key", "value"), (first, second) -> answer.append(first), null, null);

        assertEquals("value", answer.toString());
    }
}
