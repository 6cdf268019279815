/*
 * Keeps app settings in one shared instance that caches each value in a field and persists it
 * through the preferences returned by PrefsStore. Each setter first updates the field and then
 * writes the key through an editor's apply(), so later getters return the new value from the field
 * without rereading. Each getter reads preferences only while its field still holds the not-loaded
 * marker, and uses a per-setting default when the key is absent. Several boolean setters also
 * report the choice to Analytics as a user property, and the two station settings are stored as
 * Gson JSON.
 */
package app.settings;

import android.content.Context;

import analytics.Analytics;

import com.google.gson.Gson;

import app.radio.StationManager;

import prefs.PrefsStore;

public class AppSettings {
    // Cached values; -1 or null means the value has not been loaded from preferences yet
    public String despertadorDiasEspecificos=null;
    public int AparienciaIndexFondo=-1;
    public int AparienciaIndexTema=-1;
    public model.Station emisoraDespertador=null;
    public model.Station emisoraActual=null;
    public long milisCuandoSonara=-1;
    public int VolumenDespertador=-1;
    public long UltActualizacion=-1;
    public long executionCount=-1;
    public long FechaInstalacion=-1;
    public long FechaNoMostrarValorarApp=-1;
    public Boolean despertadorIncrementar=null;
    public Boolean PendienteFavorito=null;
    public Boolean InterfazModoGrid=null;
    public Boolean IniciarEnFavoritos=null;
    public Boolean ID3Metadata=null;
    public Boolean usarAlarma_Auriculares=null;
    public Boolean usarAlarma_Bluetooth=null;
    public Boolean DatosMoviles=null;
    public Boolean GuardarImagenes=null;
    public Boolean UsarAudioFocus=null;
    public Boolean AlarmaActiva=null;
    public Boolean NoMostrarMas=null;
    public Boolean ServicioDetenidoOK=null;

    /**
     * The shared instance is created on the first getInstance call, and cached fields last as long
     * as this object does.
     */
    public static AppSettings inst;

    public static AppSettings getInstance(){
        if (inst==null){
            inst = new AppSettings();
        }
        return inst;
    }

    /**
     * The field is updated before the preference write, so a following getAparienciaIndexFondo
     * returns index without touching preferences. Passing -1 stores -1 but leaves the field at the
     * not-loaded marker, so the next get rereads the stored -1.
     */
    public void setAparienciaIndexFondo(Context ctx, int index) {
        AparienciaIndexFondo = index;
        PrefsStore.getPreferences(ctx).edit().putInt("AparienciaIndexFondo", index).apply();
    }

    public void setAparienciaIndexTema(Context ctx, int index) {
        AparienciaIndexTema = index;
        PrefsStore.getPreferences(ctx).edit().putInt("AparienciaIndexTema", index).apply();
    }

    /**
     * The count is stored under the key ContEjecuciones, not under the field name executionCount;
     * getContadorInicios reads that same key.
     */
    public void setContadorInicios(Context ctx, long inicios) {
        executionCount = inicios;
        PrefsStore.getPreferences(ctx).edit().putLong("ContEjecuciones", inicios).apply();
    }

    public void setAlarmaActiva(Context ctx, boolean activa) {
        AlarmaActiva = activa;
        PrefsStore.getPreferences(ctx).edit().putBoolean("pref_alarmaActiva", activa).apply();
    }

    public void setDespertadorIncrementar(Context ctx, boolean incrementar) {
        despertadorIncrementar = incrementar;
        PrefsStore.getPreferences(ctx).edit().putBoolean("DespertadorIncrementarPaulatinamente", incrementar).apply();
    }

    /**
     * The string is stored as given with no format check; getDespertadorDiasEspecificos falls back
     * to seven comma-separated zeros when nothing was saved.
     */
    public void setDespertadorDiasEspecificos(Context ctx, String dias) {
        despertadorDiasEspecificos = dias;
        PrefsStore.getPreferences(ctx).edit().putString("despertador_diasEspecificos", dias).apply();
    }

    /**
     * The selected and playing flags are cleared on the passed object itself before it is cached
     * and serialised, so the caller's instance changes too. A null station is accepted: Gson turns
     * it into the JSON text null, which getEmisoraActual later parses back to null.
     */
    public void setEmisoraActual(Context ctx, model.Station emisora) {
        if (emisora!=null){
            emisora.setSelected(false);
            emisora.setPlaying(false);
        }
        emisoraActual = emisora;
        PrefsStore.getPreferences(ctx).edit().putString("EmisoraActual",new Gson().toJson(emisora)).apply();
    }

    /**
     * Unlike setEmisoraActual, this needs a non-null station: it calls setSelected before anything
     * is stored, so null throws a NullPointerException and nothing is saved.
     */
    public void setEmisoraDespertador(Context ctx, model.Station emisora) {
        emisora.setSelected(false);
        emisora.setPlaying(false);
        emisoraDespertador = emisora;
        PrefsStore.getPreferences(ctx).edit().putString("pref_emisoraAlarma",new Gson().toJson(emisora)).apply();
    }

    public void setFechaNoMostrarValorarApp(Context ctx, long fecha) {
        FechaNoMostrarValorarApp = fecha;
        PrefsStore.getPreferences(ctx).edit().putLong("FechaNoMostrarValorarApp", fecha).apply();
    }

    public void setFechaInstalacion(Context ctx, long fecha) {
        FechaInstalacion = fecha;
        PrefsStore.getPreferences(ctx).edit().putLong("FechaInstalacion", fecha).apply();
    }

    public void setUltActualizacion(Context ctx, long ultAct) {
        UltActualizacion = ultAct;
        PrefsStore.getPreferences(ctx).edit().putLong("UltActualizacion", ultAct).apply();
    }

    /**
     * Besides the preference, this reports Si or No as the GuardarImagenes user property; the
     * other boolean setters that call Analytics follow the same pattern under their own property
     * names.
     */
    public void setGuardarImagenes(Context ctx, boolean ok) {
        GuardarImagenes = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("GuardarImagenes", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("GuardarImagenes", res);
    }

    public void setIniciarEnFavoritos(Context ctx, boolean ok) {
        IniciarEnFavoritos = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("IniciarEnFavoritos", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("InicioFavoritos", res);
    }

    public void setInterfazModoGrid(Context ctx, boolean ok) {
        InterfazModoGrid = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("InterfazModoGrid", ok).apply();
        String res;
        // Reported as Grid for true and Lista for false, rather than Si or No.
        if (ok){
            res="Grid";
        }else{
            res="Lista";
        }
        Analytics.getInstance(ctx).setUserProperty("ModoVista", res);
    }

    public void setID3Metadata(Context ctx, boolean ok) {
        ID3Metadata = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("ID3Metadata", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("Metadata", res);
    }

    public void setNoMostrarMas(Context ctx, boolean noMostrarMas) {
        NoMostrarMas = noMostrarMas;
        PrefsStore.getPreferences(ctx).edit().putBoolean("NoMostrarMas", noMostrarMas).apply();
    }

    public void setPendienteFavorito(Context ctx, boolean esFavorita) {
        PendienteFavorito = esFavorita;
        PrefsStore.getPreferences(ctx).edit().putBoolean("PendienteFavorito", esFavorita).apply();
    }

    /**
     * The value is cached and stored unchanged; getMilisCuandoSonara returns 0 when nothing was
     * ever saved.
     */
    public void setMilisCuandoSonara(Context ctx, long milis) {
        milisCuandoSonara = milis;
        PrefsStore.getPreferences(ctx).edit().putLong("pref_milisCuandoSonara", milis).apply();
    }

    public void setServicioDetenidoOK(Context ctx, boolean ServicioDetenidoOK) {
        this.ServicioDetenidoOK = ServicioDetenidoOK;
        PrefsStore.getPreferences(ctx).edit().putBoolean("ServicioDetenidoOK", ServicioDetenidoOK).apply();
    }

    public void setAlarma_Auriculares(Context ctx, boolean ok) {
        usarAlarma_Auriculares = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("Auriculares", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("StopAuriculares", res);
    }

    public void setAlarma_Bluetooth(Context ctx, boolean ok) {
        usarAlarma_Bluetooth = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("Bluetooth", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("StopBluetooth", res);
    }

    public void setUsarAudioFocus(Context ctx, boolean ok) {
        UsarAudioFocus = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("UsarAudioFocus", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("UsarAudioFocus", res);
    }

    public void setDatosMoviles(Context ctx, boolean ok) {
        DatosMoviles = ok;
        PrefsStore.getPreferences(ctx).edit().putBoolean("DatosMoviles", ok).apply();
        String res;
        if (ok){
            res="Si";
        }else{
            res="No";
        }
        Analytics.getInstance(ctx).setUserProperty("SoloWiFi", res);
    }

    /**
     * No range check is applied; getVolumenDespertador returns 50 until a value is saved.
     */
    public void setVolumenDespertador(Context ctx, int v) {
        VolumenDespertador = v;
        PrefsStore.getPreferences(ctx).edit().putInt("VolumenDespertador", v).apply();
    }

    /**
     * Loads once: while the field holds -1 it reads the stored index with a default of 1, then
     * caches it. getAparienciaIndexTema works the same way with a default of 5.
     */
    public int getAparienciaIndexFondo(Context ctx) {
        if (AparienciaIndexFondo==-1){
            AparienciaIndexFondo= PrefsStore.getPreferences(ctx).getInt("AparienciaIndexFondo",1);
        }
        return AparienciaIndexFondo;
    }

    public int getAparienciaIndexTema(Context ctx) {
        if (AparienciaIndexTema==-1){
            AparienciaIndexTema= PrefsStore.getPreferences(ctx).getInt("AparienciaIndexTema",5);
        }
        return AparienciaIndexTema;
    }

    /**
     * With no saved count this returns 0 and caches it, so the first read after install gives 0.
     */
    public long getContadorInicios(Context ctx) {
        if (executionCount==-1){
            executionCount = PrefsStore.getPreferences(ctx).getLong("ContEjecuciones",0);
        }
        return executionCount;
    }

    /**
     * Boolean settings use a null field as not-loaded and return the cached value unboxed. Absent
     * keys default to false here and for InterfazModoGrid, NoMostrarMas, PendienteFavorito and
     * DatosMoviles; the other boolean getters default to true.
     */
    public boolean getAlarmaActiva(Context ctx) {
        if (AlarmaActiva==null){
            AlarmaActiva = PrefsStore.getPreferences(ctx).getBoolean("pref_alarmaActiva",false);
        }
        return AlarmaActiva;
    }

    public boolean getDespertadorIncrementar(Context ctx) {
        if (despertadorIncrementar ==null){
            despertadorIncrementar = PrefsStore.getPreferences(ctx).getBoolean("DespertadorIncrementarPaulatinamente",true);
        }
        return despertadorIncrementar;
    }

    public String getDespertadorDiasEspecificos(Context ctx) {
        if (despertadorDiasEspecificos ==null){
            despertadorDiasEspecificos = PrefsStore.getPreferences(ctx).getString("despertador_diasEspecificos","0,0,0,0,0,0,0");
        }
        return despertadorDiasEspecificos;
    }

    /**
     * removeLegacyFiles is consulted on every call, even when a station is already cached. When it
     * returns true, setEmisoraActual(null) writes the JSON null and clears the cache, so the load
     * below parses that text and this call returns null. A saved station is parsed once, and the
     * same object is returned on later calls until it is replaced.
     */
    public model.Station getEmisoraActual(Context ctx) {
        // Clear the stored station first when the station manager asks for it
        if (StationManager.getInstance().removeLegacyFiles(ctx)){
            setEmisoraActual(ctx, null);
        }
        if (emisoraActual ==null){
            // A missing key gives a null string, and Gson's fromJson returns null for it, as it
            // does for the stored text null; the field then stays null and every later call reads
            // preferences again.
            String json = PrefsStore.getPreferences(ctx).getString("EmisoraActual", null);
            this.emisoraActual = new Gson().fromJson(json, model.Station.class);
        }
        return emisoraActual;
    }

    public model.Station getEmisoraDespertador(Context ctx) {
        if (emisoraDespertador ==null){
            String json = PrefsStore.getPreferences(ctx).getString("pref_emisoraAlarma", null);
            // This is the same lazy JSON load as getEmisoraActual, without the legacy-file check;
            // with nothing saved it returns null and rereads preferences on each call.
            emisoraDespertador = new Gson().fromJson(json, model.Station.class);
        }
        return emisoraDespertador;
    }

    /**
     * Defaults to 0 when never saved, and 0 is then cached like any loaded value.
     */
    public long getFechaNoMostrarValorarApp(Context ctx) {
        if (FechaNoMostrarValorarApp ==-1){
            FechaNoMostrarValorarApp = PrefsStore.getPreferences(ctx).getLong("FechaNoMostrarValorarApp",0);
        }
        return FechaNoMostrarValorarApp;
    }

    public long getFechaInstalacion(Context ctx) {
        if (FechaInstalacion ==-1){
            FechaInstalacion = PrefsStore.getPreferences(ctx).getLong("FechaInstalacion",0);
        }
        return FechaInstalacion;
    }

    public long getUltActualizacion(Context ctx) {
        if (UltActualizacion==-1){
            UltActualizacion = PrefsStore.getPreferences(ctx).getLong("UltActualizacion",0);
        }
        return UltActualizacion;
    }

    public boolean getGuardarImagenes(Context ctx) {
        if (GuardarImagenes==null){
            GuardarImagenes = PrefsStore.getPreferences(ctx).getBoolean("GuardarImagenes",true);
        }
        return GuardarImagenes;
    }

    public boolean getIniciarEnFavoritos(Context ctx) {
        if (IniciarEnFavoritos==null){
            IniciarEnFavoritos = PrefsStore.getPreferences(ctx).getBoolean("IniciarEnFavoritos",true);
        }
        return IniciarEnFavoritos;
    }

    public boolean getInterfazModoGrid(Context ctx) {
        if (InterfazModoGrid==null){
            InterfazModoGrid = PrefsStore.getPreferences(ctx).getBoolean("InterfazModoGrid",false);
        }
        return InterfazModoGrid;
    }

    public boolean getID3Metadata(Context ctx) {
        if (ID3Metadata==null){
            ID3Metadata = PrefsStore.getPreferences(ctx).getBoolean("ID3Metadata",true);
        }
        return ID3Metadata;
    }

    public boolean getNoMostrarMas(Context ctx) {
        if (NoMostrarMas==null){
            NoMostrarMas = PrefsStore.getPreferences(ctx).getBoolean("NoMostrarMas",false);
        }
        return NoMostrarMas;
    }

    public boolean getPendienteFavorito(Context ctx) {
        if (PendienteFavorito==null){
            PendienteFavorito = PrefsStore.getPreferences(ctx).getBoolean("PendienteFavorito",false);
        }
        return PendienteFavorito;
    }

    public long getMilisCuandoSonara(Context ctx) {
        if (milisCuandoSonara==-1){
            milisCuandoSonara = PrefsStore.getPreferences(ctx).getLong("pref_milisCuandoSonara",0);
        }
        return milisCuandoSonara;
    }

    public boolean getServicioDetenidoOK(Context ctx) {
        if (ServicioDetenidoOK==null){
            ServicioDetenidoOK = PrefsStore.getPreferences(ctx).getBoolean("ServicioDetenidoOK",true);
        }
        return ServicioDetenidoOK;
    }

    /**
     * The preference keys here and in getAlarma_Bluetooth are the short names Auriculares and
     * Bluetooth, shared with their setters; the analytics names StopAuriculares and StopBluetooth
     * appear only in the setters.
     */
    public boolean getAlarma_Auriculares(Context ctx) {
        if (usarAlarma_Auriculares==null){
            usarAlarma_Auriculares = PrefsStore.getPreferences(ctx).getBoolean("Auriculares",true);
        }
        return usarAlarma_Auriculares;
    }

    public boolean getAlarma_Bluetooth(Context ctx) {
        if (usarAlarma_Bluetooth==null){
            usarAlarma_Bluetooth = PrefsStore.getPreferences(ctx).getBoolean("Bluetooth",true);
        }
        return usarAlarma_Bluetooth;
    }

    public boolean getUsarAudioFocus(Context ctx) {
        if (UsarAudioFocus==null){
            UsarAudioFocus = PrefsStore.getPreferences(ctx).getBoolean("UsarAudioFocus",true);
        }
        return UsarAudioFocus;
    }

    public boolean getDatosMoviles(Context ctx) {
        if (DatosMoviles==null){
            DatosMoviles = PrefsStore.getPreferences(ctx).getBoolean("DatosMoviles",false);
        }
        return DatosMoviles;
    }

    /**
     * Returns 50 until a volume is saved; a saved value is cached as given, with no clamping.
     */
    public int getVolumenDespertador(Context ctx) {
        if (VolumenDespertador==-1){
            VolumenDespertador= PrefsStore.getPreferences(ctx).getInt("VolumenDespertador",50);
        }
        return VolumenDespertador;
    }
}
