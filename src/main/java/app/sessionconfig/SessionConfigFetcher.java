package app.sessionconfig;

import kotlin.Unit;

import java.util.Map;

import kotlin.coroutines.Continuation;

import ub.p_2;

/**
 * Interfaz que define cómo se obtienen las configuraciones de sesión.
 */
public interface SessionConfigFetcher {
    /** Obtiene configuraciones y las entrega mediante callbacks. */
    Object fetchConfigs(Map params, p_2 onSuccess, p_2 onFailure, Continuation<? super Unit> continuation);
}
