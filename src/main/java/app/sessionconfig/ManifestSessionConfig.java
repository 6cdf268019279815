/*
 * Supplies session settings read from the application's manifest meta-data. The constructor loads
 * the meta-data bundle once, and each getter returns a value only when its key is present,
 * otherwise null, so a caller can tell an absent setting from a default value. applyDefaults
 * delegates to the shared default, which returns Unit and changes nothing.
 */
package app.sessionconfig;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.time.Duration;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Fuente de configuración leída desde los metadatos del `AndroidManifest.xml`.
 */
public final class ManifestSessionConfig implements SessionConfigSource {
    public static final Companion Companion = new Companion(null);
    public final Bundle metaData;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public ManifestSessionConfig(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            // Without GET_META_DATA the returned ApplicationInfo carries no metaData.
            Bundle manifestMetaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An application without meta-data yields a null bundle; substituting Bundle.EMPTY
            // lets every getter call containsKey without a null check.
            this.metaData = manifestMetaData == null ? Bundle.EMPTY : manifestMetaData;
        } catch (Throwable th) {
            // A failure such as an unknown package name propagates unchanged; sneakyThrow never
            // returns, so this throw only satisfies the compiler.
            throw sneakyThrow(th);
        }
    }

    @Override
    public Boolean isSessionEnabled() {
        if (this.metaData.containsKey("firebase_sessions_enabled")) {
            return Boolean.valueOf(this.metaData.getBoolean("firebase_sessions_enabled"));
        }
        return null;
    }

    @Override
    public Duration getRestartTimeout() {
        if (this.metaData.containsKey("firebase_sessions_sessions_restart_timeout")) {
            // The stored integer is read as seconds, so a value of 1800 becomes a 30-minute
            // Duration.
            return Duration.ofSeconds(this.metaData.getInt("firebase_sessions_sessions_restart_timeout"));
        }
        return null;
    }

    @Override
    public Double getSamplingRate() {
        if (this.metaData.containsKey("firebase_sessions_sampling_rate")) {
            return Double.valueOf(this.metaData.getDouble("firebase_sessions_sampling_rate"));
        }
        return null;
    }

    @Override
    public Object applyDefaults(Continuation<? super Unit> continuation) {
        return SessionConfigSource.Defaults.applyDefaults(this, continuation);
    }

    /** Relanza una excepción comprobada sin declararla. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
