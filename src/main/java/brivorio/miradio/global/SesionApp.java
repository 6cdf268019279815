/*
 * Holds in-memory session flags on the Application object, reachable from any component through
 * its application context and lasting only as long as the process. Each field has a plain getter
 * and setter with no checks or side effects, and clearSession puts every field back to its initial
 * value in one call. Nothing here is saved, so a process restart resets everything as well.
 */
package brivorio.miradio.global;

import android.app.Application;

/**
 * The application. It keeps the flags of the current session, which the screens and the player
 * service reach through their application context; clearSession resets them when the user leaves
 * the app.
 */
public class SesionApp extends Application {

    public boolean notificacionActiva = false;
    // Auto-off: whether it is scheduled, its length and the time it ends, in milliseconds.
    public boolean apagadoProgramado = false;
    public long duracionApagado = 0L;
    public long finApagado = 0L;
    /**
     * launchCounted and initialPageSet start false and return to false in clearSession, so
     * anything raised once per session is raised again afterwards.
     */
    public boolean launchCounted = false;
    public boolean initialPageSet = false;
    // Index into the football mode picker's values.
    public int footballIndex = 0;

    /**
     * Lists every field by hand; a field added above without a line here would survive the session
     * reset.
     */
    public void clearSession() {
        notificacionActiva = false;
        apagadoProgramado = false;
        duracionApagado = 0L;
        finApagado = 0L;
        launchCounted = false;
        initialPageSet = false;
        footballIndex = 0;
    }

    public boolean isNotificacionActiva() {
        return notificacionActiva;
    }

    public void setNotificacionActiva(boolean notificacionActiva) {
        this.notificacionActiva = notificacionActiva;
    }

    public boolean isApagadoProgramado() {
        return apagadoProgramado;
    }

    public void setApagadoProgramado(boolean apagadoProgramado) {
        this.apagadoProgramado = apagadoProgramado;
    }

    public long getDuracionApagado() {
        return duracionApagado;
    }

    public void setDuracionApagado(long duracionApagado) {
        this.duracionApagado = duracionApagado;
    }

    public long getFinApagado() {
        return finApagado;
    }

    public void setFinApagado(long finApagado) {
        this.finApagado = finApagado;
    }

    public boolean isLaunchCounted() {
        return launchCounted;
    }

    public void setLaunchCounted(boolean launchCounted) {
        this.launchCounted = launchCounted;
    }

    public boolean isInitialPageSet() {
        return initialPageSet;
    }

    public void setInitialPageSet(boolean initialPageSet) {
        this.initialPageSet = initialPageSet;
    }

    public int getFootballIndex() {
        return footballIndex;
    }

    public void setFootballIndex(int footballIndex) {
        this.footballIndex = footballIndex;
    }
}
