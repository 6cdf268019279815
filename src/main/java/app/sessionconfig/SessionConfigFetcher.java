package app.sessionconfig;

import kotlin.Unit;

import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

/**
 * Interfaz que define cómo se obtienen las configuraciones de sesión.
 */
public interface SessionConfigFetcher {
    /** Obtiene configuraciones y las entrega mediante callbacks. */
    Object fetchConfigs(Map params, Function2 onSuccess, Function2 onFailure, Continuation<? super Unit> continuation);
}
