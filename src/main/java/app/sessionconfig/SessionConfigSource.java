package app.sessionconfig;

import java.time.Duration;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Fuente de configuración para sesiones de análisis.
 */
public interface SessionConfigSource {
    /** Implementación por defecto: no hace nada. */
    public static abstract class Defaults {
        /**
         * Returns Unit at once without suspending and never reads the source, so implementations
         * that delegate here prepare nothing.
         */
        public static Object applyDefaults(SessionConfigSource sessionConfigSource, Continuation<? super Unit> continuation) {
            return Unit.INSTANCE;
        }
    }

    /** Tiempo tras el cual se reinicia una sesión. */
    Duration getRestartTimeout();

    /** Tasa de muestreo para capturar sesiones. */
    Double getSamplingRate();

    /** Indica si la recolección de sesiones está habilitada. */
    Boolean isSessionEnabled();

    /**
     * Implementations with nothing to prepare can delegate to Defaults.applyDefaults.
     */
    Object applyDefaults(Continuation<? super Unit> continuation);
}
