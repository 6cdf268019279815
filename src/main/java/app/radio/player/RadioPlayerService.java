/*
 * Runs radio playback as a media browser service. A station arrives through playStation, the
 * binder, notification intents or the MediaSession callback. reproducir then checks the network
 * rules and either resolves a playlist or calls reproducirStream, which builds an ExoPlayer whose
 * callbacks move Reproductor_Estado through setEstado. A 32-second connection countdown and the
 * player error callback both feed Controlar_Colas_y_PosiblesErrores_, which retries, records an
 * error or, for the alarm, plays a bundled sound. Each state change is broadcast to the app,
 * mirrored in the MediaSession state and metadata, and rebuilt into a MediaStyle notification that
 * keeps the service in the foreground while loading or playing.
 */
package app.radio.player;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.media.utils.MediaConstants;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import ads.AdManager;
import app.alarm.AlarmScheduler;
import analytics.Analytics;
import app.config.AppConstants;
import app.config.CountryConfig;
import app.covers.CoverSearchListener;
import app.covers.CoverSearcher;
import images.ImageLoader;
import model.StationGroup;
import model.Station;
import network.monitor.NetworkMonitor;
import app.radio.StationFiles;
import app.radio.StationManager;
import app.settings.AppSettings;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import app.ui.ToastHelper;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import brivorio.miradio.activities.ActivityPrincipal;
import brivorio.miradio.global.SesionApp;
import brivorio.miradiode.R;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

/**
 * Servicio principal de reproduccion de radio.
 *
 * Cuando comienza la reproduccion pasa a primer plano con una notificacion
 * MediaStyle para mostrar los controles multimedia en el sistema, y expone
 * las emisoras a los clientes de MediaBrowser.
 */
public abstract class RadioPlayerService extends MediaBrowserServiceCompat implements MetadataOutput, Player.Listener {

  /**
   * Intent extra keys shared with the app's broadcasts. Every receiver here compares App_Flavor
   * with CountryConfig.getFlavor() before acting. Favoritas also serves as the media id of the
   * favourites category in cargaHijos.
   */
  static protected final String App_Flavor                          = "App_Flavor";
  static protected final String Boolean_Extra                       = "Boolean_Extra";
  static protected final String Extra                               = "Extra";
  static protected final String Favoritas                           = "Favoritas";

  /**
   * Values held in Reproductor_Estado. They are compared with equals, and after the field
   * initializer they are assigned only through setEstado.
   */
  static        final String Estado_Inicial                         = "Reproductor.Estado.Inicial";
  static        final String Estado_Cargando                        = "Reproductor.Estado.Cargando";
  static        final String Estado_Reproduciendo                   = "Reproductor.Estado.Reproduciendo";
  static        final String Estado_Detenido                        = "Reproductor.Estado.Detenido";
  static        final String Estado_ApagadoAutomatico               = "Reproductor.Estado.ApagadoAutomatico";
  static        final String Estado_Error                           = "Reproductor.Estado.Error";
  /**
   * Origin tags for Actualizar_Notificacion, whose switch decides per tag whether the notification
   * is rebuilt. actualizarNotificacionReceiver forwards origin strings from other components, so
   * those strings must equal these values exactly, or the request is dropped by the default
   * branch.
   */
  private       final String NOTIFICACION_ORIGEN_ESTADO_ERROR        = "Notificacion.Origen.Estado.Error";
  private       final String NOTIFICACION_ORIGEN_ESTADO_REPRODUCIENDO     = "Notificacion.Origen.Estado.Reproduciendo";
  private       final String NOTIFICACION_ORIGEN_CONFIGURACION_METADATA         = "Notificacion.Origen.Configuracion.Metadata";
  private       final String NOTIFICACION_ORIGEN_MARCAR_FAVORITO        = "Notificacion.Origen.Marcar.Favorito";
  private       final String NOTIFICACION_ORIGEN_ESTADO_APAGADO_AUTOMATICO         = "Notificacion.Origen.Estado.Apagado.Automatico";
  private       final String NOTIFICACION_ORIGEN_ON_METADATA                 = "Notificacion.Origen.On.Metadata";
  private       final String NOTIFICACION_ORIGEN_ESTADO_DETENIDO       = "Notificacion.Origen.Estado.Detenido";
  private       final String NOTIFICACION_ORIGEN_PORCENTAJE_CARGA        = "Notificacion.Origen.Porcentaje.Carga";
  private       final String NOTIFICACION_ORIGEN_ESTADO_MODO_FUTBOL         = "Notificacion.Origen.Estado.Modo.Futbol";
  private       final String NOTIFICACION_ORIGEN_ESTADO_CARGANDO        = "Notificacion.Origen.Estado.Cargando";
  private       final String NOTIFICACION_ORIGEN_LOGO_CARGADO            = "Notificacion.Origen.Logo.Cargado";
  private       final String NOTIFICACION_ORIGEN_BUSCADOR_CARATULA       = "Notificacion.Origen.Buscador.Caratula";
  /**
   * Notification button actions. buildActionPendingIntent wraps each one as a service intent, and
   * onStartCommand matches it there. The two favourite actions both call toggleFavorite, so which
   * of them arrives makes no difference.
   */
  private       final String NOTIFICACION_ACCION_PLAY                  = "com.google.android.exoplayer.play";
  private       final String NOTIFICACION_ACCION_PAUSE                 = "com.google.android.exoplayer.pause";
  private       final String NOTIFICACION_ACCION_CERRAR                = "Notificacion.Accion.Cerrar";
  private       final String NOTIFICACION_ACCION_SWIPE                 = "Notificacion.Accion.Swipe";
  private       final String NOTIFICACION_ACCION_MARCA_FAVORITO        = "Notificacion.Accion.Marca.Favorito";
  private       final String NOTIFICACION_ACCION_DESMARCA_FAVORITO     = "Notificacion.Accion.Desmarca.Favorito";
  private       final String NOTIFICACION_ACCION_INICIAR_DESPERTADOR          = "Servicio.Action.Iniciar.Despertador";
  /**
   * Custom action ids added to the MediaSession playback state on Android 13 and later.
   * onCustomAction handles both by toggling the favourite.
   */
  private       final String MEDIASESSION_ACCION_MARCA_FAVORITO          = "Mediasession.Accion.Marca.Favorito";
  private       final String MEDIASESSION_ACCION_DESMARCA_FAVORITO       = "Mediasession.Accion.Desmarca.Favorito";

                /**
                 * Media ids of the browse tree. onGetRoot hands out RAIZ, and cargaHijos treats
                 * any id other than these three and Favoritas as a group name.
                 */
                private static final String RAIZ                       = "Raiz";
                private static final String DESTACADAS                 = "Destacadas";
                private static final String LOCALES                    = "Locales";

  public          AudioManager  audioManager;
  public          CoverSearcher cazadorCaratulas;
  /**
   * Each CountDownTimer or Timer field is null when its timer is not running. The cancel helpers
   * cancel the timer and null the field, and other code tests for null to learn whether it runs:
   * getStatusText checks temporizadorFutbol, and detenerTemporizadorUso checks
   * temporizadorApagado.
   */
  public          CountDownTimer temporizadorConexion;
  public          CountDownTimer temporizadorApagado;
  public          CountDownTimer temporizadorFutbol;
  /**
   * Created once in onCreate. reproducirStream replaces its default request properties for every
   * stream, so a cookie from one station does not carry over to the next.
   */
  public          DefaultHttpDataSource.Factory dataSourceFactory;
  /**
   * Not reference counted. Each tick of the usage timer acquires it with a five-minute timeout,
   * and detenerTemporizadorUso releases it.
   */
  public          PowerManager.WakeLock cpuWakeLock;
  /**
   * Null means no stream is open. playPause, release, OffAutomatico_cancelar and the football
   * countdown all use that to tell a stopped service from a loading or playing one.
   */
  public          ExoPlayer     player;
  public          Timer         temporizadorUso;
  public          Timer         temporizadorVolumen;
  public          WifiManager.WifiLock wifiLock;

  // Notificación
  public          Map<String, NotificationCompat.Action> accionesNotificacion;
  /**
   * Reused for every metadata update. ultimosMetadatos holds the snapshot last compared, so
   * actualizarMetadata can skip sending identical metadata.
   */
  public          MediaMetadataCompat.Builder constructorMetadatos;
  public          MetadataSnapshot    ultimosMetadatos;
  public          MediaSessionCompat mediaSession;
  public          NotificationManagerCompat gestorNotificacion;
  /**
   * Picasso target built in onCreate. A success stores the bitmap in logoEmisora, and a failure
   * sets logoFallido so the next reproducir retries the download.
   */
  public          Target        logoTarget;
  /**
   * Built in onCreate and applied to each new player. AUDIOFOCUS_Receiver applies it again
   * whenever the audio focus setting changes.
   */
  public          AudioAttributes atributos_audio;

  /**
   * onBind returns this for any intent whose action is not the media browser interface, giving
   * in-process clients the service through LocalBinder.getService.
   */
  public final    IBinder enlazador           = new LocalBinder();

  /**
   * tmpFutbolDuracion is the start delay in milliseconds set by cargaTemporizadorFutbol.
   * tmpFutbolRestante is refreshed on each countdown tick for the status text. modoFutbol makes
   * the next new player start with playWhenReady false.
   */
  public         long    tmpFutbolDuracion            = 0L;
  public         long    tmpFutbolRestante            = 0L;
  public         boolean modoFutbol                   = false;

  // Bitrate, SampleRate.
  public          String        bitrate             = "";
  public          String        sampleRate          = "";

  public          Station       Emisora             = null;
  /**
   * Current state string. Only setEstado changes it after construction, and setEstado also zeroes
   * the loading counters.
   */
  public          String        Reproductor_Estado  = Estado_Inicial;
  /**
   * Last cleaned song title taken from stream metadata. It is empty after a station change, and
   * getStatusText shows it while playing when the ID3 setting is on.
   */
  public          String        TituloCancion       = "";

  public          Bitmap logoEmisora                  = null;
  /**
   * caratula is the cover found for the current song, and logoUrl is the cover's URL. onCoverFound
   * sets both or clears both, and establecerEmisora starts logoUrl at the station's image URL.
   */
  public          Bitmap caratula                     = null;
  public          String logoUrl                      = null;
  /**
   * Text shown by getStatusText in the error state. Controlar_Colas_y_PosiblesErrores_ sets it,
   * and establecerEmisora clears it.
   */
  public          String textoError                   = "";

  /**
   * Set when buffering starts while the state is playing. It makes the loading percentage count
   * only the buffer ahead of the play position and hides the attempt counter.
   * onPlaybackStateChanged clears it on every call.
   */
  public          Boolean       wasReplaying        = Boolean.FALSE;
  /**
   * Shared retry counter. The connection countdown retries while it is at most 4 after
   * incrementing, the error handler retries while it is below 4, and a successful start resets it
   * to 0.
   */
  public          int           intentosConexion    = 0;
  /**
   * Loading percentage in steps of ten between 0 and 100, plus the seconds left on the connection
   * countdown. setEstado resets both.
   */
  public          int           Porcentaje          = 0;
  public          int           segundosRestantes   = 0;
  /**
   * Set by the alarm start intent and cleared once audio starts. While set, a new player repeats
   * its item and a failed connection falls back to the bundled alarm sound.
   */
  public          boolean       alarmaActivada      = false;
  /**
   * Current step of the gradual alarm volume ramp, in stream volume units.
   */
  public          int           volumenAlarma       = 1;

  /**
   * One channel per flavor, created on first use by createNotificationChannel.
   */
  public final    String        canalNotificacionId = "IdCanalNotificacion_" + CountryConfig.getFlavor();
  public final    int           idNotificacion      = 20061982;
  /**
   * Last state sent to the MediaSession. Below Android 13, a request for the same state again is
   * skipped.
   */
  public          int           lastPlaybackState   = PlaybackStateCompat.STATE_NONE;
  /**
   * Station id and subtitle of the last notification built. Loading and football refreshes compare
   * against them to skip identical rebuilds.
   */
  public          String        lastStationId       = "";
  public          String        lastSubtitle        = "";

  // Indica que la descarga del logo falló y hay que reintentarla.
  public          boolean       logoFallido         = false;
  /**
   * ultimaEmisoraAnunciada is the id last reported to AdManager, which Detener clears.
   * ultimaEmisoraEnUso is the id last logged by the usage timer.
   */
  public          String        ultimaEmisoraAnunciada = "";
  public          String        ultimaEmisoraEnUso  = "";

  // El primer evento de auriculares es el estado actual, no un cambio.
  public          boolean       auricularesRegistrados = false;

  // Peticion de Android Auto pendiente hasta que las emisoras estén cargadas.
  public          MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> resultadoPendiente = null;
  /**
   * Parent id of the stored browse request. It stays set after the request is answered, but
   * resultadoPendiente is nulled then.
   */
  public          String        mMediaParentId      = "";

  public final BroadcastReceiver actualizarNotificacionReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      // A missing intent or a missing flavor extra leaves app_flavor null, and the request is
      // ignored.
      String app_flavor = (intent != null && intent.hasExtra(App_Flavor)) ? intent.getStringExtra(App_Flavor) : null;

      if (app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) {
        if (intent.hasExtra(Extra)) {

          String origen = intent.getStringExtra(Extra);

          if (origen != null) {
            // The origin is passed through unchanged, so Actualizar_Notificacion's per-origin
            // rules decide whether anything is rebuilt.
            Actualizar_Notificacion(origen);
          }
        }
      }
    }
  };

  public final BroadcastReceiver emisorasCargadasReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Both values keep their defaults when the intent or an extra is missing, which makes the
      // check below fail.
      String idAsociado    = "";
      String app_flavor = null;

      if (intent != null) {

        if (intent.hasExtra(App_Flavor)) {
          app_flavor = intent.getStringExtra(App_Flavor) ;
        }

        if (intent.hasExtra(Extra)) {
          idAsociado = intent.getStringExtra(Extra);
        }
      }

      // The App_Flavor extra must match the flavor, and Extra must
      // be non-empty. A request is replayed only if one was stored.
      if (!Objects.equals(idAsociado, "") && app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) {
        if (!Objects.equals(mMediaParentId, "")) {
          if (resultadoPendiente != null) {
            // Replays the stored request. If stations are still not ready, cargaHijos stores it
            // again and starts another load.
            cargaHijos(mMediaParentId, resultadoPendiente);
          }
        }
      }
    }
  };

  public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // -1 stands for a missing intent or a missing state extra, and such events are ignored.
      int estadoConexion = (intent != null && intent.hasExtra(BluetoothProfile.EXTRA_STATE)) ? intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) : -1;

      if (estadoConexion != -1) {
        boolean desconectado = (estadoConexion == BluetoothProfile.STATE_DISCONNECTED);

        // A headset that is still disconnecting is treated the same as one that has disconnected.
        if (estadoConexion == BluetoothProfile.STATE_DISCONNECTING) {
          desconectado = true;
        }
        if (desconectado) {
          // Playback stops only when the Bluetooth alarm setting is enabled.
          if (AppSettings.getInstance().getAlarma_Bluetooth(getApplicationContext())) {
            Detener();
          }
        }
      }
    }
  };

  public final BroadcastReceiver marcaFavoritaReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      String app_flavor = (intent != null && intent.hasExtra(App_Flavor)) ? intent.getStringExtra(App_Flavor) : null;

      if (app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) {

        // Solo se atiende si la emisora marcada es la que está seleccionada.
        if (intent.hasExtra(Boolean_Extra) && intent.hasExtra(Extra) && hayEmisoraSeleccionada() && getEmisora().getId().equals(intent.getStringExtra(Extra))) {

          Station emisora = getEmisora();
          // Updates the in-memory flag of the selected station only. The next line re-sends the
          // session state so the favourite custom action matches. Below Android 13 that call
          // returns early because the state passed equals lastPlaybackState.
          emisora.setFavorite(intent.getBooleanExtra(Boolean_Extra, false));
          actualizarMediaSessionEstado(lastPlaybackState);
        }
      }
    }
  };

  public final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // In the headset plug broadcast, 0 means unplugged. A missing extra gives -1 and is ignored.
      int plug = (intent != null && intent.hasExtra("state")) ? intent.getIntExtra("state", -1) : -1;

      if (plug != -1) {
        if (plug == 0) {
          if (auricularesRegistrados && AppSettings.getInstance().getAlarma_Auriculares(getApplicationContext())) {
            Detener();
          }
        }
        // Set after the first event, even if that event was an unplug, so only later unplugs stop
        // playback.
        auricularesRegistrados = true;
      }
    }
  };

  public final BroadcastReceiver emisoraPlayPause_Receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      String app_flavor = (intent != null && intent.hasExtra(App_Flavor)) ? intent.getStringExtra(App_Flavor) : null;

      if (app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) {

        if (intent.hasExtra(Extra)) {
          // The extra names the calling component. playPause drops the foreground notification
          // only when it matches ActivityPrincipal's simple name.
          playPause(intent.getStringExtra(Extra));
        }
      }
    }
  };

  public final BroadcastReceiver mediaUrlReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String app_flavor = (intent != null && intent.hasExtra(App_Flavor)) ? intent.getStringExtra(App_Flavor) : null;

      if (app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) {
        if (intent.hasExtra(Extra)) {
          // A null extra is turned into an empty URL before it is handed to reproducirStream.
          reproducirStream(intent.getStringExtra(Extra) != null ? intent.getStringExtra(Extra) : "");
        }
      }
    }
  };

  public final BroadcastReceiver AUDIOFOCUS_Receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      String app_flavor = (intent != null && intent.hasExtra(App_Flavor)) ? intent.getStringExtra(App_Flavor) : null;

      if (app_flavor != null && app_flavor.equals(CountryConfig.getFlavor())) { // Comprobamos el flavor antes de continuar.

        if (player != null && atributos_audio != null) {
          // Applies the audio attributes again with the current audio focus setting, so a setting
          // change takes effect without a new player.
          player.setAudioAttributes(atributos_audio, AppSettings.getInstance().getUsarAudioFocus(getApplicationContext()));
        }
      }
    }
  };

  /**
   * Inicia el temporizador de carga: cada medio segundo actualiza el porcentaje
   * de carga y, si tras 32 segundos no ha arrancado, reintenta o da error.
   */
  public final void iniciaTemporizadorCarga() {
    // Cancels any earlier countdown so only one runs, then resets the counters it reports.
    cancelarTemporizadorCarga();
    Porcentaje = 0;
    segundosRestantes = 0;
    // 32 seconds with a tick every 500 ms, so about 64 ticks per connection attempt.
    temporizadorConexion = new CountDownTimer(32000L, 500L) {
      @Override
      public void onFinish() {
        // Expiries 1 to 4 call reproducir, which restarts this countdown through
        // comienzaAConectar. On the fifth the counter is 5, so the error handler skips its own
        // retry and reports the timeout.
        intentosConexion = intentosConexion + 1;
        if (intentosConexion <= 4) {
          reproducir();
          return;
        }
        release();
        Controlar_Colas_y_PosiblesErrores_(getResources().getString(R.string.msjTmpEsperaAgotado));
      }

      @Override
      public void onTick(long millisUntilFinished) {
        // For example, 31499 ms left gives 31.499, which rounds to 31 seconds.
        int segundos = Math.round(millisUntilFinished / 1000.0F);
        if (segundosRestantes != segundos) {
          segundosRestantes = segundos;
        }
        double porcentajeBuffer = calcularPorcentajeCarga();
        // Redondeado a decenas y limitado a 0..100
        int porcentaje = (int) (Math.round(porcentajeBuffer / 10.0) * 10L);
        if (porcentaje > 100) {
          porcentaje = 100;
        }
        if (porcentaje < 0) {
          porcentaje = 0;
        }
        // Broadcasts and rebuilds only when the rounded value changes, so at most once per
        // ten-point step.
        if (Porcentaje != porcentaje) {
          Porcentaje = porcentaje;
          Servicio_Notificar_Cambios();
          Actualizar_Notificacion(NOTIFICACION_ORIGEN_PORCENTAJE_CARGA);
        }
      }
    }.start();
  }

  /**
   * Devuelve a Android Auto los elementos hijos de la raíz o de una categoría.
   */
  public final void cargaHijos(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> resultado) {
    try {
      // The root menu holds browsable categories (FLAG_BROWSABLE); their children are playable
      // stations (FLAG_PLAYABLE). Locales is left out in single-region builds.
      if (parentId.equals(RAIZ)) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setTitle(capitalizarTitulo(getResources().getString(R.string.msjDestacadas)))
                .setMediaId(DESTACADAS).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        if (!CountryConfig.isIreland()) {
          items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                  .setTitle(capitalizarTitulo(getResources().getString(R.string.msjLocales))).setMediaId(LOCALES)
                  .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setTitle(capitalizarTitulo(getResources().getString(R.string.msjFavoritas))).setMediaId(Favoritas)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        resultado.sendResult(items);
      } else {
        // These are stored so emisorasCargadasReceiver can answer the same request
        // once stations are ready. Only the latest request is kept.
        mMediaParentId = parentId;
        resultadoPendiente = resultado;
        // While the featured list is not ready, nothing is sent here. The stored result is
        // answered later by emisorasCargadasReceiver.
        if (!StationManager.getInstance().isFeaturedReady()) {
          // El resultado se envía cuando termine la carga de emisoras.
          if (StationManager.getInstance().hasCachedFiles(getApplicationContext())) {
            // With cached files, a background refresh runs, and a full load follows only when
            // StationFiles reports an update is due. Without cached files, loadStations is called
            // with true.
            StationManager.getInstance().refreshAsync(getApplicationContext());
            if (StationFiles.isUpdateDue(getApplicationContext())) {
              StationManager.getInstance().loadStations(getApplicationContext(), false);
            }
          } else {
            StationManager.getInstance().loadStations(getApplicationContext(), true);
          }
        } else {
          List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
          // mMediaParentId was just set to parentId, so this switches on the current request.
          switch (mMediaParentId) {
            case DESTACADAS:
              // Each station becomes a playable item whose media id is the station id, which
              // onPlayFromMediaId looks up again through getAllStations().getById.
              for (Station emisora : StationManager.getInstance().getFeatured()) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setIconUri(Uri.parse(emisora.getImageUrl())).setTitle(emisora.getName()).setSubtitle(emisora.getComment())
                        .setMediaId(emisora.getId()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
              }
              break;
            case LOCALES:
              // Groups are browsable, and their media id is the group name, which comes back in a
              // later call and reaches the default branch.
              for (StationGroup localidad : StationManager.getInstance().getGroups()) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setTitle(capitalizarTitulo(localidad.getName())).setMediaId(localidad.getName()).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
              }
              break;
            case Favoritas:
              for (Station emisora : StationManager.getInstance().getFavorites()) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setIconUri(Uri.parse(emisora.getImageUrl())).setTitle(emisora.getName()).setSubtitle(emisora.getComment())
                        .setMediaId(emisora.getId()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
              }
              break;
            default:
              // Emisoras de una localidad.
              for (Station emisora : StationManager.getInstance().getGroupStations(parentId)) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                        .setIconUri(Uri.parse(emisora.getImageUrl())).setTitle(emisora.getName()).setSubtitle(emisora.getComment())
                        .setMediaId(emisora.getId()).build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
              }
              break;
          }
          resultado.sendResult(items);
          resultadoPendiente = null; // answered: a later station update must not answer it again
        }
      }
    } catch (Exception e) {
      // Any exception still answers, with an empty list.
      // A later station update must not answer it again.
      Analytics.getInstance(getApplicationContext()).logException(e);
      resultadoPendiente = null;
      resultado.sendResult(new ArrayList<>());
    }
  }

  @Override
  public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
    // Every client gets the same root id with no extras, and the package and uid are not checked.
    return new MediaBrowserServiceCompat.BrowserRoot(RAIZ, null);
  }

  // Se utiliza para concentrar las acciones de envío de Bundle entre Activities y Servicio.
  public final void Servicio_Notificar_Cambios() {
    // Limited to this package and tagged with the flavor. Listeners then read the new state from
    // the bound service.
    sendBroadcast(new Intent("Reproductor.Notificar.Cambios").setPackage(getPackageName()).putExtra(App_Flavor, CountryConfig.getFlavor()));
  }

  // Se dispara al vencer el apagado automático.
  public final void AutoOff() {
    // The state changes first so Actualizar_Notificacion shows the auto-off text. temporizadorApagado is already
    // null when this runs from the timer, so release() also stops the usage timer and frees the
    // wake lock.
    setEstado(Estado_ApagadoAutomatico);
    if (hayEmisoraSeleccionada()) {
      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
      getEmisora().setPlaying(false);
      Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_APAGADO_AUTOMATICO);
      Bundle bundle = new Bundle();
      bundle.putString("EmisoraApagado", getEmisora().getName());
      Analytics.getInstance(getApplicationContext()).logEvent("EstaApagado", bundle);
    }
    // Stops the football countdown and the connection countdown before the player is released, so
    // neither fires on a released player.
    cancelarModoFutbol();
    cancelarTemporizadorCarga();
    release();
    Servicio_Notificar_Cambios();
  }


  @Override
  public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> resultado) {
    // Detaching lets cargaHijos answer later from emisorasCargadasReceiver instead of before this
    // method returns.
    resultado.detach();
    cargaHijos(parentId, resultado);
  }










  @Override
  public void onPlaybackStateChanged(int playbackState) {

    // Reset on every state event, so the flag holds only from a buffering event that interrupted
    // playback until the next event.
    wasReplaying = Boolean.FALSE;

    switch (playbackState) {

      case Player.STATE_BUFFERING: // Cargando buffer
        if (getEstado().equals(Estado_Reproduciendo)) {

          wasReplaying = Boolean.TRUE;
        }

        // When already loading, the countdown is not restarted, so a buffer stall during
        // connection does not reset the 32 seconds.
        if (!getEstado().equals(Estado_Cargando)) {
          comienzaAConectar();
        }
        break;
      case Player.STATE_READY: // Listo

        // The ready state counts as playing only when player.getPlayWhenReady() holds. Otherwise football mode
        // starts its delay countdown, and without football mode playback stops.
        if (player != null && player.getPlayWhenReady()) {
          reproductorEmpiezaAReproducir();
        } else {
          if (modoFutbol) {
            // Modo futbol - esperar por el tiempo límite de reproducción.
            iniciaTemporizadorFutbol();
          } else {
            Detener();
          }
        }
        break;
      case Player.STATE_ENDED: // Finalizado
        // A live stream that ends is treated as a dropped connection and reconnected, without
        // resetting intentosConexion.
        reproducir();
        break;
      default:
        break;
    }
  }






  /**
   * Actualiza los metadatos de la MediaSession solo cuando han cambiado.
   */
  public final void actualizarMetadata() {

    try {

      MetadataSnapshot ultimosDatos;
      boolean actualizarMetadata = false;

      // With no station, the title becomes the "no station selected" text. The art and artist
      // values still come from the same getters.
      if (hayEmisoraSeleccionada()) {

        // getStatusText gets true for sinDetalles, so the session shows plain status text without
        // the attempt count or percentage.
        ultimosDatos = new MetadataSnapshot(
                getEmisora().getName(),
                getStatusText(false, true),
                getResources().getString(R.string.app_name),
                getArtUri(),
                getArtBitmap());
      } else {

        ultimosDatos = new MetadataSnapshot(
                getResources().getString(R.string.txtNingunaEmisoraSeleccionada),
                getStatusText(false, true),
                getResources().getString(R.string.app_name),
                getArtUri(),
                getArtBitmap());
      }

      // ultimosMetadatos starts with every field null and the album here is the app name, so the
      // first call always sends metadata.
      if (!ultimosMetadatos.equals(ultimosDatos)) {
        actualizarMetadata = true;
      }

      if (actualizarMetadata) {

        // The duration is set to -1 since a radio stream has no length.
        constructorMetadatos.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L);

        // The same title, artist and art go under every title, album, display and art key, so any
        // client reading any one of them sees the same values.
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, ultimosDatos.album);
        constructorMetadatos.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ultimosDatos.art);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, ultimosDatos.artist);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ultimosDatos.artUri);
        constructorMetadatos.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, ultimosDatos.art);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, ultimosDatos.artist);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, ultimosDatos.artUri);
        constructorMetadatos.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, ultimosDatos.art);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, ultimosDatos.artUri);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, ultimosDatos.artist);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, ultimosDatos.title);
        constructorMetadatos.putString(MediaMetadataCompat.METADATA_KEY_TITLE, ultimosDatos.title);

        mediaSession.setMetadata(constructorMetadatos.build());
      }

      // Stored whether or not it changed, so the next call compares against what was just
      // computed.
      ultimosMetadatos = ultimosDatos;

    } catch (Exception e) {
      Analytics.getInstance(getApplicationContext()).logException(e);

      Log.e("LogmiRadio", "Error en Reproductor.ActualizarMetadata: " + e);
    }
  }


  /**
   * Decide según el origen si hay que reconstruir la notificación.
   */
  public final void Actualizar_Notificacion(String origen) {

    // Computed before the switch because the loading and football case compares it with
    // lastSubtitle.
    String estadoEmisora = getStatusText(false, false);

    switch (origen) {

      case NOTIFICACION_ORIGEN_BUSCADOR_CARATULA:
      case NOTIFICACION_ORIGEN_CONFIGURACION_METADATA:
      case NOTIFICACION_ORIGEN_ON_METADATA:
      case NOTIFICACION_ORIGEN_MARCAR_FAVORITO:
      case NOTIFICACION_ORIGEN_PORCENTAJE_CARGA:
        // Content-only updates such as a cover, a metadata change, a favourite or a percentage
        // step are skipped unless loading or playing.
        if (!isPlaying()) {
          return;
        }
        break;
      case NOTIFICACION_ORIGEN_ESTADO_DETENIDO:
      case NOTIFICACION_ORIGEN_ESTADO_REPRODUCIENDO:
      case NOTIFICACION_ORIGEN_ESTADO_ERROR:
        break;
      case NOTIFICACION_ORIGEN_ESTADO_APAGADO_AUTOMATICO:
        // The auto-off message replaces the notification only while SesionApp reports it is shown.
        if (!((SesionApp) getApplicationContext()).isNotificacionActiva()) {
          return;
        }
        break;
      case NOTIFICACION_ORIGEN_LOGO_CARGADO:
        // A logo that arrives before any playback does not post a notification.
        if (getEstado().equals(Estado_Inicial)) {
          return;
        }
        break;
      case NOTIFICACION_ORIGEN_ESTADO_MODO_FUTBOL:
      case NOTIFICACION_ORIGEN_ESTADO_CARGANDO:
        // Solo se reconstruye si cambia la emisora o el texto.
        if (lastStationId.equals(Emisora.getId()) && lastSubtitle.equals(estadoEmisora)) {
          return;
        }
        break;
      default:
        // Any unlisted origin is ignored.
        return;
    }

    startForegroundNotification(origen, estadoEmisora);
  }


  /**
   * Actualiza el estado de reproducción y las acciones de la MediaSession.
   */
  public final void actualizarMediaSessionEstado(int state) {

    PlaybackStateCompat.Builder playBackStateBuilder;

    // From Android 13, the builder is rebuilt on every call, even for a repeated state, so the
    // favourite custom action always matches the station.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

      playBackStateBuilder = new PlaybackStateCompat.Builder();

      // Any state other than playing, connecting or paused, such as the STATE_NONE passed from
      // onCreate, leaves the builder without actions or state.
      if (state == PlaybackStateCompat.STATE_PLAYING) { // Reproduciendo

        playBackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        playBackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build();
      } else if (state == PlaybackStateCompat.STATE_CONNECTING) { // Conectando

        playBackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        // Connecting is reported as playing at speed 0, so controls show a pause button while the
        // stream loads.
        playBackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f).build();
      } else if (state == PlaybackStateCompat.STATE_PAUSED) { // Pausado

        playBackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
        playBackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, 0L, 0f).build();
      }

      // Forzar reserva de espacio en la notificación
      Bundle extras = new Bundle();
      // The same bundle is set twice. The second call carries both reservation keys.
      extras.putBoolean(MediaConstants.SESSION_EXTRAS_KEY_SLOT_RESERVATION_SKIP_TO_PREV, true);
      mediaSession.setExtras(extras);
      extras.putBoolean(MediaConstants.SESSION_EXTRAS_KEY_SLOT_RESERVATION_SKIP_TO_NEXT, true);
      mediaSession.setExtras(extras);

      String nombreAccion;

      // A favourite station gets the MARCA action id with the "is favourite" icon, and a
      // non-favourite gets the DESMARCA id. onCustomAction toggles for both.
      if (hayEmisoraSeleccionada() && getEmisora().isFavorite()) {
        nombreAccion = "mediasession_emisora_es_favorita";
        playBackStateBuilder.addCustomAction(MEDIASESSION_ACCION_MARCA_FAVORITO, nombreAccion, R.drawable.ic_vector_notificacion_emisora_es_favorita);
      } else {
        nombreAccion = "mediasession_emisora_no_es_favorita";
        playBackStateBuilder.addCustomAction(MEDIASESSION_ACCION_DESMARCA_FAVORITO, nombreAccion, R.drawable.ic_vector_notificacion_emisora_no_es_favorita);
      }

    } else {

      // Below Android 13, a repeated state is not sent again.
      if (lastPlaybackState == state) {
        return;
      }

      playBackStateBuilder = new PlaybackStateCompat.Builder();

      if (state == PlaybackStateCompat.STATE_CONNECTING) {
        // While connecting, no transport actions are offered on these versions.
        playBackStateBuilder.setActions(0L);
      } else {
        playBackStateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE);
      }

      playBackStateBuilder.setState(state, 0L, 0.0f).build();
    }

    mediaSession.setPlaybackState(playBackStateBuilder.build());
    // Recorded after sending, so the early return above compares against what the session last
    // received.
    lastPlaybackState = state;
  }


  public void OffAutomatico_cancelar() {
    // Read into a local before cancelling, then nulled. The null lets detenerTemporizadorUso,
    // called next, stop the usage timer.
    CountDownTimer temporizador = temporizadorApagado;
    if (temporizador != null) {
      temporizador.cancel();
      temporizadorApagado = null;
      // The usage timer keeps running while a player exists, because release stops it later.
      if (player == null) {
        detenerTemporizadorUso();
      }
      // Listeners are told only when a timer was actually cancelled.
      Servicio_Notificar_Cambios();
    }
  }

  @Override
  public void onPlayerError(PlaybackException error) {
    // Player errors go through the same retry and error path as connection timeouts. A null
    // message becomes a fixed text.
    Controlar_Colas_y_PosiblesErrores_(error.getMessage() != null ? error.getMessage() : "Error Desconocido");
  }

  /**
   * Requires a selected station. When the save-images setting is on, Picasso uses
   * NetworkPolicy.OFFLINE and loads only from its cache. Either way, the result arrives in
   * logoTarget.
   */
  public final void cargarlogo() {
    (AppSettings.getInstance().getGuardarImagenes(getApplicationContext())
            ? ImageLoader.getInstance(getApplicationContext()).getPicasso().load(Emisora.getImageUrl()).networkPolicy(NetworkPolicy.OFFLINE)
            : ImageLoader.getInstance(getApplicationContext()).getPicasso().load(Emisora.getImageUrl())).into(logoTarget);
  }

  @Override
  public void onTracksChanged(Tracks tracks) {

    try {
      // Reads only the first format of the first track group. A stream with no groups throws, and
      // the exception is logged while the old texts stay.
      int bitrateBps = tracks.getGroups().get(0).getTrackFormat(0).bitrate;
      int sampleRateHz = tracks.getGroups().get(0).getTrackFormat(0).sampleRate;

      // Integer division: 128000 bps gives "128Kbps".
      this.bitrate = (bitrateBps == Format.NO_VALUE ? getString(R.string.txtDesconocido) : bitrateBps / 1000 + "Kbps");

      // 44100 Hz gives 44.1 and the text "44.1Khz".
      this.sampleRate = (sampleRateHz == Format.NO_VALUE ? getString(R.string.txtDesconocido) : (sampleRateHz / 1000.0) + "Khz");

    } catch (Exception e) {
      Log.e("LogmiRadio", e.toString());
    }
  }

  public final void reproducir() {

    // Restriccion WIFI.
    if (AppSettings.getInstance().getDatosMoviles(getApplicationContext()) && !NetworkMonitor.getInstance().isWifiConnected()) {
      Controlar_Colas_y_PosiblesErrores_(getResources().getString(R.string.msjRestriccionWifiActiva));
      return;
    }

    // Conexion activa.
    if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
      // The no-connection text is retried by the error handler, which calls back into this method.
      // With no network, the four retries therefore run back to back before the error is shown.
      Controlar_Colas_y_PosiblesErrores_(getResources().getString(R.string.msjSinConexion));
      return;
    }

    // A logo download that failed earlier is tried again on each play attempt.
    if (logoFallido) {
      cargarlogo();
    }

    if (alarmaActivada && player == null) {
      // A starting alarm begins at volume 1. reproductorEmpiezaAReproducir raises it once audio
      // starts.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
    }

    // Any previous player is released before the connecting state and countdown start, so each
    // attempt opens a new player.
    release();
    comienzaAConectar();

    String mediaUrl = getEmisora().getStreamUrl();

    if (EsPlaylist(mediaUrl)) {
      // For playlists, reproducirStream is not called here. mediaUrlReceiver calls it when a
      // stream URL is broadcast with the matching flavor.
      StationManager.getInstance().resolveStreamAsync(getApplicationContext(), mediaUrl);
    } else {
      reproducirStream(mediaUrl);
    }
  }

  @Override
  public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    // A pause for lost audio focus while playing stops playback.
    if (!playWhenReady && getEstado().equals(Estado_Reproduciendo) && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
      Detener();
    }
  }

  /**
   * Devuelve si una URL apunta a una lista (.m3u, .pls) y no a una emisora.
   */
  public final boolean EsPlaylist(String URI) {

    String urlModificada = URI.toLowerCase(Locale.US);

    if (urlModificada.contains("?")) {

      int pos = urlModificada.indexOf("?");

      urlModificada = urlModificada.substring(0, pos);
    }

    // No dot is checked, so ".m3u8" does not match "m3u" and goes to reproducirStream, which opens
    // it as HLS.
    boolean isM3uFormat = urlModificada.endsWith("m3u");
    boolean isPlsFormat = urlModificada.endsWith("pls");

    return (isM3uFormat || isPlsFormat);
  }



  /**
   *  Crea el canal de notificación
   */
  public final void createNotificationChannel() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel is created only when no channel with this id exists, so an existing channel
      // keeps its settings.
      boolean noPresenteCanalNotificacion = mNotificationManager.getNotificationChannels().stream().noneMatch(it -> it.getId().equals(canalNotificacionId));

      if (noPresenteCanalNotificacion) {

        String name = getResources().getString(R.string.canalNotificacionReproductor);

        // Default importance, with no lights, vibration, sound or badge, and public on the lock
        // screen.
        NotificationChannel NotificacionCanal = new NotificationChannel(canalNotificacionId, name, NotificationManager.IMPORTANCE_DEFAULT);

        NotificacionCanal.enableLights(false);
        NotificacionCanal.enableVibration(false);
        NotificacionCanal.setSound(null, null);
        NotificacionCanal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificacionCanal.setShowBadge(false);
        mNotificationManager.createNotificationChannel(NotificacionCanal);
      }
    }
  }


  public final Notification buildNotification(String subtitle) {

    // Actions are added in key order, which is what lets getCompactActionIndices map keys to
    // button positions.
    List<String> acciones = getActionKeys();

    ArrayList<NotificationCompat.Action> items = new ArrayList<>(acciones.size());

    for (int i = 0; i < acciones.size(); i++) {

      String key = acciones.get(i);
      // A key with no entry in accionesNotificacion is skipped.
      NotificationCompat.Action actionCompat = accionesNotificacion.get(key);
      if (actionCompat != null) {
        items.add(actionCompat);
      }
    }

    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), canalNotificacionId);

    for (int i = 0; i < items.size(); i++) {
      builder.addAction(items.get(i));
    }

    androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();

    style.setMediaSession(mediaSession.getSessionToken());
    style.setShowActionsInCompactView(getCompactActionIndices(acciones));
    style.setShowCancelButton(false);

    // Ongoing only while loading or playing, so a stopped notification can be swiped away.
    builder.setStyle(style)
            .setOngoing(isPlaying())
            .setColor(NotificationCompat.COLOR_DEFAULT)
            .setOnlyAlertOnce(true)
            .setColorized(true)
            .setSmallIcon(R.drawable.ic_vector_notificacion_icono_notificacion)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(0)
            .setShowWhen(false)
            .setUsesChronometer(false)
            .setSubText(null)
            .setContentTitle(getEmisora().getName())
            .setContentText(subtitle)
            .setLargeIcon(getArtBitmap());

    Intent contentIntent = new Intent(getApplicationContext(), ActivityPrincipal.class).setPackage(getPackageName());
    contentIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    PendingIntent contentPendingIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // FLAG_IMMUTABLE exists from Android 6, so older versions use FLAG_UPDATE_CURRENT alone.
      contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    builder.setContentIntent(contentPendingIntent);

    // Used as the delete intent. onStartCommand receives NOTIFICACION_ACCION_SWIPE and marks the
    // notification as no longer active.
    Intent swipeIntent       = new Intent(NOTIFICACION_ACCION_SWIPE, null, getApplicationContext(), CountryConfig.getPlayerClass()).setPackage(getPackageName());

    PendingIntent swipePendingIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      swipePendingIntent = PendingIntent.getService(getApplicationContext(), 0, swipeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      swipePendingIntent = PendingIntent.getService(getApplicationContext(), 0, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    builder.setDeleteIntent(swipePendingIntent);

    return builder.build();
  }


  // Acciones visibles en la vista compacta: play/pausa y cerrar.
  public final int[] getCompactActionIndices(List<String> actionKeys) {

    // Playing keys are [PAUSE, CERRAR, favourite], so play is -1 and pause gives [0, 1]. Stopped
    // keys are [PLAY, CERRAR], which gives [0, 1]. The array of three is trimmed to two entries.
    int[] indices = new int[3];

    int indexPausa = actionKeys.indexOf(NOTIFICACION_ACCION_PAUSE);
    int indexPlay  = actionKeys.indexOf(NOTIFICACION_ACCION_PLAY);
    int index_x    = actionKeys.indexOf(NOTIFICACION_ACCION_CERRAR);
    indices[0] = (indexPlay != -1) ? indexPlay : indexPausa;
    indices[1] = index_x;

    return Arrays.copyOf(indices, 2);
  }

  public final PendingIntent buildActionPendingIntent(String action) {

    // Every action uses request code 0. The intents differ by action, so each gets its own
    // PendingIntent.
    final Intent intent              = new Intent(action, null, getApplicationContext(), CountryConfig.getPlayerClass()).setPackage(getPackageName());
    final PendingIntent pendingIntent;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }


  public String getBitrateText() {
    return bitrate;
  }

  public final Map<String, NotificationCompat.Action> construirAccionesNotificacion() {

    Map<String, NotificationCompat.Action>    acciones;
    acciones = new HashMap<>();

    // Built once in onCreate. getActionKeys chooses which entries buildNotification shows.
    acciones.put(NOTIFICACION_ACCION_PLAY, new NotificationCompat.Action(R.drawable.ic_vector_notificacion_play, "play", buildActionPendingIntent(NOTIFICACION_ACCION_PLAY)));
    acciones.put(NOTIFICACION_ACCION_PAUSE, new NotificationCompat.Action(R.drawable.ic_vector_notificacion_pause, "pause", buildActionPendingIntent(NOTIFICACION_ACCION_PAUSE)));
    acciones.put(NOTIFICACION_ACCION_MARCA_FAVORITO, new NotificationCompat.Action(R.drawable.ic_vector_notificacion_favorito_off, "Like it",   buildActionPendingIntent(NOTIFICACION_ACCION_MARCA_FAVORITO)));
    acciones.put(NOTIFICACION_ACCION_DESMARCA_FAVORITO, new NotificationCompat.Action(R.drawable.ic_vector_notificacion_favorito, "Unlike it", buildActionPendingIntent(NOTIFICACION_ACCION_DESMARCA_FAVORITO)));
    acciones.put(NOTIFICACION_ACCION_CERRAR, new NotificationCompat.Action(R.drawable.ic_vector_notificacion_apagar, "Close", buildActionPendingIntent(NOTIFICACION_ACCION_CERRAR)));
    return acciones;
  }

  public final void comienzaAConectar() {
    // A station that was already playing, such as one that is rebuffering, loses its playing flag
    // while it reconnects.
    if (hayEmisoraSeleccionada() && getEmisora().isPlaying()) {
      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
      getEmisora().setPlaying(false);
    }
    // The countdown starts before setEstado. setEstado zeroes Porcentaje again, so the
    // notification built next starts from 0%.
    iniciaTemporizadorCarga();
    setEstado(Estado_Cargando);
    Servicio_Notificar_Cambios();
    Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_CARGANDO);
    actualizarMediaSessionEstado(PlaybackStateCompat.STATE_CONNECTING);
  }

  public final String getCookie(Station emisora) {
    // Returns "" for a null, empty or single-character cookie, and reproducirStream then sends no
    // Cookie header.
    if (emisora.getCookie() != null && !emisora.getCookie().equals("") && emisora.getCookie().length() > 1) {
      return emisora.getCookie();
    }
    return "";
  }

  public final void cancelarSubidaVolumen() {
    Timer temporizador = temporizadorVolumen;
    if (temporizador != null) {
      temporizador.cancel();
      temporizadorVolumen = null;
    }
  }

  public final void Detener() {
    if (hayEmisoraSeleccionada()) {
      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
      getEmisora().setPlaying(false);
    }
    // The alarm volume ramp stops even when no station is selected.
    cancelarSubidaVolumen();
    if (hayEmisoraSeleccionada()) {
      cancelarModoFutbol();
      cancelarTemporizadorCarga();
      setEstado(Estado_Detenido);
      Servicio_Notificar_Cambios();
      Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_DETENIDO);
    }
    // Release and the ad reset always run, so the next play of the same station is reported to
    // AdManager again.
    release();
    resetearEmisoraAnunciada();
  }

  public Station getEmisora() {
    return Emisora;
  }

  @Override
  public void onMetadata(Metadata metadata) {

    // Default result when no usable IcyInfo title is found.
    String Track = getResources().getString(R.string.txtStatusREPRODUCIENDO);

    boolean tituloRecogido = false;

    // Only the first IcyInfo entry is used.
    int entradas = metadata.length();

    if (entradas > 0) {

      for (int i = 0; i < entradas; i++) {

        Metadata.Entry entry = metadata.get(i);

        if (entry instanceof IcyInfo) {

          // A null ICY title makes limpiarTituloCancion throw internally, and it returns the
          // playing text.
          Track = limpiarTituloCancion(((IcyInfo) entry).title);

          // A new real title is stored, and a cover search is posted to the main thread 300 ms
          // later. The search reads TituloCancion when it runs, not when it was posted.
          if (!Track.equals(getResources().getString(R.string.txtStatusREPRODUCIENDO)) && !Track.equals(TituloCancion)) {

            TituloCancion = Track;

            new Handler(getMainLooper()).postDelayed(() -> cazadorCaratulas.search(TituloCancion), 300L);

            Servicio_Notificar_Cambios();
            tituloRecogido = true;
          }

          break;
        }
      }
    }

    // Covers a title that is not a song: Track is then the playing text, so TituloCancion takes
    // that text and any earlier cover is dropped. A repeat of the current title changes nothing.
    if (!tituloRecogido && !TituloCancion.equals(Track)) {

      TituloCancion = Track;

      caratula = null;
      logoUrl = null;

      Actualizar_Notificacion(NOTIFICACION_ORIGEN_ON_METADATA);
      Servicio_Notificar_Cambios();
    }
  }

  public final void detenerTemporizadorUso() {
    // While an auto-off is pending, the usage timer and wake lock stay active even after playback
    // stops.
    if (temporizadorApagado == null) {
      Timer temporizador = temporizadorUso;
      if (temporizador != null) {
        temporizador.cancel();
        temporizadorUso = null;
        cpuWakeLock.release();
      }
    }
  }

  /**
   * Reintenta la conexión hasta 4 veces; después muestra el error o, si es la
   * alarma, reproduce el sonido de alarma local.
   */
  public final void Controlar_Colas_y_PosiblesErrores_(String mensajeError) {

    // Any error ends a football countdown.
    cancelarModoFutbol();

    // The Wi-Fi restriction is never retried. Other messages retry while fewer than four attempts
    // are counted.
    if (!mensajeError.equals(getResources().getString(R.string.msjRestriccionWifiActiva))) {
      if (intentosConexion < 4) {
        intentosConexion++;
        reproducir();
        return;
      }
    }

    // For an alarm, once retries are used up, a new player plays the bundled sound. It is created
    // after release, so getRepeatMode gives REPEAT_MODE_ONE and the sound loops.
    if (alarmaActivada) {

      release();
      comienzaAConectar();
      reproducirStream("asset:///alarma.mp3");
      return;
    }

    intentosConexion = 0;
    release();

    // Desactivar la emisora seleccionada.
    if (hayEmisoraSeleccionada()) {

      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
      getEmisora().setPlaying(false);
    }

    // The timeout message comes from the countdown's own onFinish, so the countdown is not
    // cancelled on that path.
    if (!mensajeError.equals(getResources().getString(R.string.msjTmpEsperaAgotado))) {
      cancelarTemporizadorCarga();
    }

    // Any message other than the two connectivity ones becomes a generic station-unavailable text
    // and is logged as a station that is down. Raw player messages therefore never reach textoError.
    if (
            !mensajeError.equals(getResources().getString(R.string.msjRestriccionWifiActiva)) &&
            !mensajeError.equals(getResources().getString(R.string.msjSinConexion))
    ) {

      // Requires a selected station for the analytics event.
      mensajeError = getResources().getString(R.string.msjEmisora) + " " + getResources().getString(R.string.msjNoDisponibleTemp);

      Bundle bundle = new Bundle();
      bundle.putString("EmisoraCaida", getEmisora().getName());
      Analytics.getInstance(getApplicationContext()).logEvent("EstaCaido", bundle);
    }

    textoError = mensajeError;

    setEstado(Estado_Error);
    Servicio_Notificar_Cambios();

    Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_ERROR);
  }

  public String getEstado() {
    return Reproductor_Estado;
  }


  public final void liberarWifiLock() {
    // Released only when held, so calling this from release more than once is harmless.
    if (wifiLock.isHeld()) {
      wifiLock.release();
    }
  }

  public final void reproductorEmpiezaAReproducir() {
    if (hayEmisoraSeleccionada()) {
      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.TRUE);
      getEmisora().setPlaying(true);
    }
    // The alarm flag is cleared on first playback, so later reconnections do not touch the volume
    // again.
    if (alarmaActivada) {
      alarmaActivada = false;
      new ToastHelper().show(getApplicationContext(), getResources().getString(R.string.toast_DespertadorSonando), Toast.LENGTH_SHORT);
      if (AppSettings.getInstance().getDespertadorIncrementar(getApplicationContext())) {
        subirVolumenGradualmente();
      } else {
        int volumenPorcentaje = AppSettings.getInstance().getVolumenDespertador(getApplicationContext());
        int volumenMaximo = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: 50% of a maximum of 15 gives 7.5, and ceil gives volume 8.
        int volumen = (int) Math.ceil((double) volumenPorcentaje * (double) volumenMaximo / 100.0);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumen, 0);
      }
      Bundle bundle = new Bundle();
      bundle.putString("EmisoraAlarma", getEmisora().getName());
      Analytics.getInstance(getApplicationContext()).logEvent("InicioAlarma", bundle);
    }
    // A successful start resets the retries and stops the connection and football countdowns
    // before the state becomes playing.
    intentosConexion = 0;
    cancelarTemporizadorCarga();
    cancelarModoFutbol();
    setEstado(Estado_Reproduciendo);
    Servicio_Notificar_Cambios();
    Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_REPRODUCIENDO);
    actualizarMediaSessionEstado(PlaybackStateCompat.STATE_PLAYING);
    // Reported once per station until Detener clears ultimaEmisoraAnunciada.
    notificarPublicidad();
  }

  public final Bitmap getArtBitmap() {

    Bitmap bitmapArte = logoEmisora;

    // The cover replaces the station logo only while playing with the ID3 setting on and a cover
    // found.
    if (Reproductor_Estado.equals(Estado_Reproduciendo) && AppSettings.getInstance().getID3Metadata(getApplicationContext())) {

      if (caratula != null) {
        bitmapArte = caratula;
      }
    }

    return bitmapArte;
  }

  public final void stopForegroundCompat(Boolean quitarnotificacion, Boolean borrarnotificacion) {

    // On Android 13 and later, only quitarnotificacion matters. It removes the foreground
    // notification, and false leaves it as it is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (quitarnotificacion) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        ((SesionApp) getApplicationContext()).setNotificacionActiva(false);
      }
    } else {
      // Older versions mark the notification inactive only when it is both removed from the
      // foreground and cancelled.
      if (quitarnotificacion && borrarnotificacion) {
        ((SesionApp) getApplicationContext()).setNotificacionActiva(false);
      }

      if (borrarnotificacion) {
        gestorNotificacion.cancel(idNotificacion);
      }

      if (quitarnotificacion) {
        stopForeground(true);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        stopForeground(STOP_FOREGROUND_DETACH);
      } else {
        stopForeground(false);
      }
    }
  }

  public void playPause(String origen) {
    if (hayEmisoraSeleccionada()) {
      intentosConexion = 0;
      // The toggle depends on whether a player exists, not on the state, so a connection still
      // loading is stopped.
      if (player == null) {
        reproducir();
      } else {
        Detener();
        // Only the main activity removes the foreground notification. Other callers stop playback
        // and leave a stopped notification.
        if (origen.equals(ActivityPrincipal.class.getSimpleName())) {
          stopForegroundCompat(Boolean.TRUE, Boolean.TRUE);
        }
      }
    }
  }

  // Carátula grande: se descartan las carátulas de 100x100.
  public Bitmap getLogoGrande() {
    // caratula and logoUrl are set together in onCoverFound, so logoUrl is non-null here. Covers
    // whose URL contains "100x100" fall back to the station logo.
    if (getEstado().equals(Estado_Reproduciendo) && caratula != null && !logoUrl.contains("100x100")) {
      return caratula;
    }
    return logoEmisora;
  }

  public final void cancelarModoFutbol() {
    modoFutbol = false;
    CountDownTimer temporizador = temporizadorFutbol;
    if (temporizador != null) {
      temporizador.cancel();
      temporizadorFutbol = null;
    }
  }

  public final void resetearEmisoraAnunciada() {
    ultimaEmisoraAnunciada = "";
  }

  // Título de la canción en ASCII, usado en la búsqueda de carátulas.
  public final String tituloCancionAscii() {
    // NFD splits accents from their letters, and the regex drops every non-ASCII character, so
    // "Canción" becomes "Cancion". onCoverFound compares the returned title with this.
    return Normalizer.normalize(TituloCancion, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
  }

  public final void cancelarTemporizadorCarga() {
    CountDownTimer temporizador = temporizadorConexion;
    if (temporizador != null) {
      temporizador.cancel();
      temporizadorConexion = null;
    }
  }

  public final void notificarPublicidad() {
    // The ad manager and listeners hear about each station once, until Detener resets the id.
    if (hayEmisoraSeleccionada() && !getEmisora().getId().equals(ultimaEmisoraAnunciada)) {
      ultimaEmisoraAnunciada = getEmisora().getId();
      AdManager.getInstance().onStationPlaying();
      sendBroadcast(new Intent("Publicidad.Reproduciendo.Emisora").setPackage(getPackageName()).putExtra(App_Flavor, CountryConfig.getFlavor()));
    }
  }

  public final List<String> getActionKeys() {

    List<String> AccionesNotificacion = new ArrayList<>();

    // Loading counts as playing here, so pause, close and a favourite toggle are shown while
    // connecting too. The favourite entry requires a selected station.
    if (isPlaying()) {
      AccionesNotificacion.add(NOTIFICACION_ACCION_PAUSE);
      AccionesNotificacion.add(NOTIFICACION_ACCION_CERRAR);

      if (getEmisora().isFavorite()) {
        AccionesNotificacion.add(NOTIFICACION_ACCION_DESMARCA_FAVORITO);
      } else {
        AccionesNotificacion.add(NOTIFICACION_ACCION_MARCA_FAVORITO);
      }

    } else {
      AccionesNotificacion.add(NOTIFICACION_ACCION_PLAY);
      AccionesNotificacion.add(NOTIFICACION_ACCION_CERRAR);
    }

    return AccionesNotificacion;
  }

  public final String trimDashes(String cadena) {

    String sRespuesta;

    // Strips dashes and surrounding spaces from both ends: " - Song -" gives "Song", and "--"
    // gives "".
    sRespuesta = cadena.trim();
    try {

      while (sRespuesta.startsWith("-")) {
        sRespuesta = sRespuesta.substring(1).trim();
      }

      while (sRespuesta.endsWith("-")) {
        sRespuesta = sRespuesta.substring(0, sRespuesta.length() - 1).trim();
      }

      cadena = sRespuesta;
    } catch (Exception e) {

      Analytics.getInstance(getApplicationContext()).logException(e);

    }
    return cadena;
  }

  public void playStation(Station emisora) {
    cancelarModoFutbol();
    // A null station is only logged, and the football flag has already been cleared.
    if (emisora == null) {
      Analytics.getInstance(getApplicationContext()).logException(new Exception("Reproductor.Reproducir() -> Emisora() == NULL"));
    } else {
      // When switching stations, the old station loses its selected and playing flags and the new
      // one is marked selected.
      emisora.setSelected(true);
      if (hayEmisoraSeleccionada() && !getEmisora().getId().equals(emisora.getId())) {
        StationManager.getInstance().setStationSelected(getEmisora(), Boolean.FALSE);
        StationManager.getInstance().setStationSelected(emisora, Boolean.TRUE);
        StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
        getEmisora().setPlaying(false);
      } else {
        StationManager.getInstance().setStationSelected(emisora, Boolean.TRUE);
      }
      // Choosing the station that already has a player keeps the stream, and only an active alarm
      // is acknowledged.
      if (hayEmisoraSeleccionada() && getEmisora().getId().equals(emisora.getId()) && player != null) {
        if (alarmaActivada) {
          new ToastHelper().show(getApplicationContext(), getResources().getString(R.string.toast_DespertadorSonando), Toast.LENGTH_SHORT);
          alarmaActivada = false;
        }
      } else {
        // Otherwise the station is set, its logo download starts, and a connection begins.
        establecerEmisora(emisora, false);
        reproducir();
        Bundle bundle = new Bundle();
        bundle.putString("EmisoraElegida", getEmisora().getName());
        Analytics.getInstance(getApplicationContext()).logEvent("EligeEmisora", bundle);
      }
    }
  }

  // Porcentaje del buffer sobre 3 segundos.
  public final int calcularPorcentajeCarga() {
    // Converts the player value into a percentage of 3000 ms, the same figure passed as the last
    // two arguments of constructorCarga.setBufferDurationsMs in reproducirStream. Integer arithmetic truncates: 1500
    // gives 50 and 2999 gives 99. Values above 3000 exceed 100, and the caller clamps them. While
    // wasReplaying is set, the second player value is subtracted first. With no player the result
    // is 0.
    return player != null ? (int) ((wasReplaying.booleanValue() ? player.getBufferedPosition() - player.getCurrentPosition() : player.getBufferedPosition()) * 100L / 3000L) : 0;
  }


  public final void estadisticasPublicidad() {
    Bundle bundle = new Bundle();
    bundle.putString("Estadisticas", "Interstitials sesi\u00f3n: " + AdManager.getInstance().getInterstitialCount());
    Analytics.getInstance(getApplicationContext()).logEvent("ServicioPubli", bundle);
    AdManager.getInstance().resetSession();
  }

  public final void reproducirStream(String url) {
    // The Wi-Fi lock and usage timer are taken before the player is built, and release frees them.
    adquirirWifiLock();
    iniciarTemporizadorUso();
    // A new player is built only when none exists, so its repeat mode and playWhenReady reflect
    // the alarm and football flags at that moment.
    if (player == null) {
      DefaultTrackSelector selectorPistas = new DefaultTrackSelector(getApplicationContext());
      selectorPistas.setParameters(new DefaultTrackSelector.Parameters.Builder(getApplicationContext()).setForceHighestSupportedBitrate(true));
      DefaultLoadControl.Builder constructorCarga = new DefaultLoadControl.Builder();
      // Buffers up to 50 seconds, and starts or resumes once 3 seconds are buffered.
      // calcularPorcentajeCarga uses the same 3000 ms as its full scale.
      constructorCarga.setBufferDurationsMs(50000, 50000, 3000, 3000);
      constructorCarga.setPrioritizeTimeOverSizeThresholds(true);
      player = new ExoPlayer.Builder(this).setTrackSelector(selectorPistas).setLoadControl(constructorCarga.build()).build();
      player.addListener(this);
      player.setRepeatMode(getRepeatMode());
      player.setAudioAttributes(atributos_audio, AppSettings.getInstance().getUsarAudioFocus(getApplicationContext()));
      // In football mode the player does not start on its own. Its ready state instead starts
      // iniciaTemporizadorFutbol.
      player.setPlayWhenReady(!modoFutbol);
    }
    HashMap<String, String> cabeceras = new HashMap<>();
    if (!getCookie(getEmisora()).equals("")) {
      cabeceras.put("Cookie", getCookie(getEmisora()));
    }
    // Replaces the headers set for the previous stream, so a station without a cookie sends none.
    dataSourceFactory.setDefaultRequestProperties(cabeceras);
    MediaSource fuente;
    // The bundled alarm is read from assets through DefaultDataSource. HTTP streams use
    // dataSourceFactory.
    if (url.equals("asset:///alarma.mp3")) {
      fuente = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(getApplicationContext())).createMediaSource(MediaItem.fromUri(url));
    } else if (url.toLowerCase(Locale.US).endsWith(".m3u8")) {
      fuente = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(MediaItem.fromUri(url));
    } else {
      fuente = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)).createMediaSource(MediaItem.fromUri(url));
    }
    player.setMediaSource(fuente);
    player.prepare();
  }

  // La alarma se repite mientras suena.
  public final int getRepeatMode() {
    return alarmaActivada ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF;
  }

  public boolean isPlaying() {

    // Loading and playing both count, so notification and button logic treat a connection in
    // progress as playing.
    return (getEstado().equals(Estado_Cargando) | getEstado().equals(Estado_Reproduciendo));
  }

  public boolean hayEmisoraSeleccionada() {
    return (Emisora != null);
  }

  public String getSampleRateText() {
    return sampleRate;
  }

  /**
   * Limpia el título recibido en los metadatos del stream y lo devuelve como
   * "artista - canción", o el texto de reproduciendo si no parece una canción.
   */
  public final String limpiarTituloCancion(String erasetitulo) {

    try {

      // Bracketed and parenthesised parts are removed first, and any stray bracket characters
      // after that. A tilde is treated as a dash.
      erasetitulo = erasetitulo.replaceAll("\\(.+?\\)", "");
      erasetitulo = erasetitulo.replace("(", "").replace(")", "");
      erasetitulo = erasetitulo.replaceAll("\\[.+?]", "");
      erasetitulo = erasetitulo.replace("[", "").replace("]", "");
      erasetitulo = erasetitulo.replace("~", "-");

      // Titles without a dash are not treated as songs and end as the playing text.
      if (erasetitulo.contains("-")) {

        erasetitulo = erasetitulo.toLowerCase(Locale.US).replace(".mp3", "");
        erasetitulo = erasetitulo.replace("\"", "");
        erasetitulo = erasetitulo.replace(",", ", ");
        // These spacing steps normalise dashes. "queen - bohemian rhapsody" grows extra spaces and
        // is collapsed back to single spaces before the split.
        erasetitulo = erasetitulo.replace(" -", " - ");
        erasetitulo = erasetitulo.replace("- ", " - ");
        erasetitulo = erasetitulo.replaceAll(" +", " ");
        erasetitulo = erasetitulo.replaceAll("-+", "-");
        erasetitulo = trimDashes(erasetitulo);

        String[] artistAndSongTitle = erasetitulo.split(" - ");

        // Si hay tres partes y la primera repite o contiene la segunda, se descarta la primera.
        if (artistAndSongTitle.length >= 2) {
          if (artistAndSongTitle.length >= 3 && (StringUtils.countMatches(artistAndSongTitle[0], "-") > 2 ||
                  artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", ".").trim().equals(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", ".").trim()) ||
                  artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", "").trim().equals(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", "").trim()) ||
                  artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", ".").trim().contains(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", ".").trim()) ||
                  artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", "").trim().contains(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", "").trim()) ||
                  artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", ".").trim().contains(artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", ".").trim()) ||
                  artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", "").trim().contains(artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", "").trim())

          )) {

            artistAndSongTitle[0] = artistAndSongTitle[1];
            artistAndSongTitle[1] = artistAndSongTitle[2];
          }
        } else {

          // A dash without spaces, as in "artist-song", falls back to splitting on the bare dash.
          artistAndSongTitle = erasetitulo.split("-");
        }

        if (artistAndSongTitle.length >= 2) {

          // Removes from the song part any tail that starts with a dash, a digit and a comma.
          artistAndSongTitle[1] = artistAndSongTitle[1].replaceAll("-\\d,.*$", "");

          artistAndSongTitle[0] = trimDashes(artistAndSongTitle[0]);
          artistAndSongTitle[1] = trimDashes(artistAndSongTitle[1]);

          // Rejected as a song, giving the playing text, when both parts match, the pair is "hi"
          // with a part starting "fi", the artist is "desconocido" or "unknown", or the artist is
          // shorter than two characters.
          if (!artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", ".").equals(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", ".")) &&
                  !artistAndSongTitle[0].toLowerCase(Locale.US).replace(" ", "").equals(artistAndSongTitle[1].toLowerCase(Locale.US).replace(" ", "")) &&
                  !(artistAndSongTitle[0].toLowerCase(Locale.US).equals("hi") && artistAndSongTitle[1].toLowerCase(Locale.US).startsWith("fi")) &&
                  !artistAndSongTitle[0].toLowerCase(Locale.US).equals("desconocido") && !artistAndSongTitle[0].toLowerCase(Locale.US).equals("unknown") &&
                  artistAndSongTitle[0].length() >= 2) {

            erasetitulo = trimDashes(artistAndSongTitle[0] + " - " + artistAndSongTitle[1]);

          } else {

            erasetitulo = getResources().getString(R.string.txtStatusREPRODUCIENDO);
          }
        }

        // Si el título contiene el nombre de la emisora no es una canción.
        if (erasetitulo.toLowerCase(Locale.US).contains(getEmisora().getName().toLowerCase(Locale.US).trim()) ||
                erasetitulo.toLowerCase(Locale.US).replace(" ", "").contains(getEmisora().getName().toLowerCase(Locale.US).replace(" ", "").trim()) ||
                erasetitulo.toLowerCase(Locale.US).replace(" ", ".").contains(getEmisora().getName().toLowerCase(Locale.US).replace(" ", ".").trim())
        ) {

          erasetitulo = getResources().getString(R.string.txtStatusREPRODUCIENDO);
        }

        // Example: "queen - bohemian rhapsody (live)" ends here as "Queen - Bohemian Rhapsody".
        // Capitalisation restarts after each listed delimiter.
        erasetitulo = WordUtils.capitalizeFully(erasetitulo, '.', ',', ' ', '/', '\u00bf', '\u00a1', '-', '(');
        // Lone Spanish conjunctions Y and X are lowercased after full capitalisation.
        erasetitulo = erasetitulo.replace(" Y ", " y ");
        erasetitulo = erasetitulo.replace(" X ", " x ");

        // Results without a dash, including the playing text from the checks above, end as the
        // playing text.
        if (erasetitulo.contains("-")) {
          return erasetitulo;
        }
      }

      erasetitulo = getResources().getString(R.string.txtStatusREPRODUCIENDO);

    } catch (Exception e) {
      Analytics.getInstance(getApplicationContext()).logException(e);

      erasetitulo = getResources().getString(R.string.txtStatusREPRODUCIENDO);
    }
    return erasetitulo;
  }

  /**
   * Texto de estado del reproductor para la notificación y la interfaz.
   */
  public String getStatusText(boolean mostrarIntentos, boolean sinDetalles) {
    // mostrarIntentos adds an attempt counter while connecting. sinDetalles true gives only the
    // plain connecting text, which is what actualizarMetadata asks for.
    String texto = getResources().getString(R.string.txtStatusDETENIDO);
    switch (Reproductor_Estado) {
      // The error state returns textoError as set on the error path.
      case Estado_Error:
        return textoError;
      case Estado_Detenido:
      case Estado_Inicial:
        return getResources().getString(R.string.txtStatusDETENIDO);
      case Estado_Reproduciendo:
        texto = getResources().getString(R.string.txtStatusREPRODUCIENDO);
        if (AppSettings.getInstance().getID3Metadata(getApplicationContext()) && !TituloCancion.equals("")) {
          texto = TituloCancion;
        }
        return texto;
      case Estado_ApagadoAutomatico:
        // Example: a stored duration of 1800000 ms gives 30 and the text ends " 30 min.".
        return getResources().getString(R.string.msjApagadoAutomatico) + " "
                + Math.round(((SesionApp) getApplicationContext()).getDuracionApagado() / 60000.0F) + " min.";
      case Estado_Cargando:
        // A null football timer means an ordinary connection. A running one means loading that
        // waits on the football delay.
        if (temporizadorFutbol == null) {
          texto = getResources().getString(R.string.txtStatusCONECTANDO);
          if (!sinDetalles) {
            if (!wasReplaying && mostrarIntentos && intentosConexion != 0) {
              // Example: with intentosConexion at 2, the text is "[ <attempt> 3 ] - <connecting>".
              texto = "[ " + getResources().getString(R.string.ConnectionAttempt) + " " + (intentosConexion + 1) + " ] - " + texto;
            }
            // A non-zero percentage replaces the whole text, including any attempt prefix.
            if (Porcentaje != 0) {
              return getResources().getString(R.string.txtStatusCARGANDO) + " " + Porcentaje + "%";
            }
          }
          return texto;
        }
        texto = getResources().getString(R.string.txtStatusCONECTANDO);
        if (!sinDetalles) {
          // Shows the football countdown, formatted by formatearTiempo from the value of the last
          // tick.
          return getResources().getString(R.string.txtModoFutbol) + ": "
                  + getResources().getString(R.string.txtReproducirEn) + formatearTiempo(tmpFutbolRestante);
        }
        return texto;
      default:
        return texto;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {

    // Media browser clients get the MediaBrowserServiceCompat binder, and any other intent gets
    // LocalBinder.
    if (SERVICE_INTERFACE.equals(intent.getAction())) {
      return super.onBind(intent);
    } else {
      return enlazador;
    }
  }

  /**
   * Se ejecuta cuando se crea el servicio.
   */
  @Override
  public void onCreate() {

    super.onCreate();

    // Tagged with an origin string. onDestroy stops it with the same tag.
    NetworkMonitor.getInstance().start(getApplicationContext(), "Origen.Monitor.Servicio");

    // En Android 14 o superior registerReceiver exige indicar si el receiver es exportado.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

      // Eventos del sistema: auriculares y bluetooth.
      registerReceiver(headsetReceiver,  new IntentFilter(Intent.ACTION_HEADSET_PLUG),
              Context.RECEIVER_EXPORTED);
      // The headset and Bluetooth broadcasts come from the system, so these two receivers are
      // registered as exported. The rest listen only to the app's own actions.
      registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED),
              Context.RECEIVER_EXPORTED);
      registerReceiver(mediaUrlReceiver, new IntentFilter("Servicio.Url.Obtenida.Desde.Lista.Multimedia"),
              Context.RECEIVER_NOT_EXPORTED);
      registerReceiver(AUDIOFOCUS_Receiver, new IntentFilter("Servicio.Notificar.Usar.AudioFocus"),
              Context.RECEIVER_NOT_EXPORTED);
      registerReceiver(emisoraPlayPause_Receiver, new IntentFilter("Servicio.PlayPause.Emisora"),
              Context.RECEIVER_NOT_EXPORTED);
      registerReceiver(actualizarNotificacionReceiver, new IntentFilter("Servicio.Actualizar.Notificacion"),
              Context.RECEIVER_NOT_EXPORTED);
      registerReceiver(marcaFavoritaReceiver, new IntentFilter("Servicio.Marcar.Emisora.Favorita"),
              Context.RECEIVER_NOT_EXPORTED);
      registerReceiver(emisorasCargadasReceiver, new IntentFilter("Activity.FinProceso.Actualizar.Emisoras"),
              Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(headsetReceiver,  new IntentFilter(Intent.ACTION_HEADSET_PLUG));
      registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
      // ContextCompat keeps the app's own actions private here too: below Android 13 through a signature permission.
      ContextCompat.registerReceiver(this, mediaUrlReceiver, new IntentFilter("Servicio.Url.Obtenida.Desde.Lista.Multimedia"), ContextCompat.RECEIVER_NOT_EXPORTED);
      ContextCompat.registerReceiver(this, AUDIOFOCUS_Receiver, new IntentFilter("Servicio.Notificar.Usar.AudioFocus"), ContextCompat.RECEIVER_NOT_EXPORTED);
      ContextCompat.registerReceiver(this, emisoraPlayPause_Receiver, new IntentFilter("Servicio.PlayPause.Emisora"), ContextCompat.RECEIVER_NOT_EXPORTED);
      ContextCompat.registerReceiver(this, actualizarNotificacionReceiver, new IntentFilter("Servicio.Actualizar.Notificacion"), ContextCompat.RECEIVER_NOT_EXPORTED);
      ContextCompat.registerReceiver(this, marcaFavoritaReceiver, new IntentFilter("Servicio.Marcar.Emisora.Favorita"), ContextCompat.RECEIVER_NOT_EXPORTED);
      ContextCompat.registerReceiver(this, emisorasCargadasReceiver, new IntentFilter("Activity.FinProceso.Actualizar.Emisoras"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Notificación
    gestorNotificacion = NotificationManagerCompat.from(getApplicationContext());

    // Session, metadata and notification objects are created before the first state and metadata
    // calls below, which use them.
    accionesNotificacion = construirAccionesNotificacion();
    constructorMetadatos = new MediaMetadataCompat.Builder();
    ultimosMetadatos     = new MetadataSnapshot();

    mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaSession_miRadio_DE");

    setSessionToken(mediaSession.getSessionToken());
    // STATE_NONE leaves the Android 13+ builder without actions or state, and on older versions it
    // matches lastPlaybackState and is skipped.
    actualizarMediaSessionEstado(PlaybackStateCompat.STATE_NONE);
    // Runs before any station is set, so the session starts with the "no station selected" title.
    actualizarMetadata();

    mediaSession.setActive(true);

    // Eventos de la MediaSession (sistema, Android Auto, botones multimedia).
    mediaSession.setCallback(new MediaSessionCompat.Callback() {

      @Override
      public void onStop() {
        try {
          if (isPlaying()) {
            // Passing the service's own class name means the foreground notification is not
            // removed here, and playPause only stops playback.
            playPause(RadioPlayerService.this.getClass().getSimpleName());
          }
          Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_DETENIDO);
        } catch (Exception e) {
          Analytics.getInstance(getApplicationContext()).logException(e);
        }
      }

      @Override
      public void onCustomAction(String action, Bundle extras) {

        // Marking the notification active keeps Actualizar_Notificacion refreshing it after the toggle.
        if (action.equals(MEDIASESSION_ACCION_MARCA_FAVORITO)) {

          // Evitar que la notificación se cierre
          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);

          if (getEmisora() == null) {
            Analytics.getInstance(getApplicationContext()).logException(new Exception("Evento MediaSession -> Custom Action Marca Favorito -> Emisora() == NULL"));
          } else {
            StationManager.getInstance().toggleFavorite(getEmisora(), getApplicationContext());
          }
        }

        if (action.equals(MEDIASESSION_ACCION_DESMARCA_FAVORITO)) {

          // Evitar que la notificación se cierre
          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);

          if (getEmisora() == null) {
            Analytics.getInstance(getApplicationContext()).logException(new Exception("Evento MediaSession -> Custom Action Desmarca Favorito -> Emisora() == NULL"));
          } else {
            StationManager.getInstance().toggleFavorite(getEmisora(), getApplicationContext());
          }
        }
      }

      @Override
      public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

        KeyEvent ke;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
        } else {
          ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        }

        // Only key releases are handled, and each supported key, whether play, pause or stop,
        // toggles through playPause. Returning true consumes every media button event, including
        // unsupported keys.
        if (ke != null && ke.getAction() == KeyEvent.ACTION_UP) {

          if (ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY |
                  ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE |
                  ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP |
                  ke.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK |
                  ke.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {

            playPause(RadioPlayerService.this.getClass().getSimpleName());
          }
        }
        return true;
      }

      @Override
      public void onPause() {
        try {
          if (isPlaying()) {
            playPause(RadioPlayerService.this.getClass().getSimpleName());
          }
          Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_DETENIDO);
        } catch (Exception e) {
          Analytics.getInstance(getApplicationContext()).logException(e);
        }
      }

      @Override
      public void onPlay() {
        try {
          if (!isPlaying()) {
            playPause(RadioPlayerService.this.getClass().getSimpleName());
          }
          if (getEstado().equals(Estado_Reproduciendo)) {
            Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_REPRODUCIENDO);
          } else if (getEstado().equals(Estado_Cargando)) {
            Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_CARGANDO);
          }
        } catch (Exception e) {
          Analytics.getInstance(getApplicationContext()).logException(e);
        }
      }

      @Override
      public void onPlayFromMediaId(String mediaId, Bundle extras) {
        try {
          // Looks up the media id sent by cargaHijos. A failed lookup or a null station is logged
          // rather than thrown.
          playStation(StationManager.getInstance().getAllStations().getById(mediaId));
        } catch (Exception e) {
          Analytics.getInstance(getApplicationContext()).logException(e);
        }
      }
    });

    // Atributos de audio: uso multimedia, contenido música.
    atributos_audio = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build();

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));

    if (wifiManager != null) {
      // High-performance mode keeps Wi-Fi active while streaming with the screen off. It is
      // acquired in reproducirStream and released in release.
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, CountryConfig.getFlavor() + "_WifiLock");
    }

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

    if (powerManager != null) {
      cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CountryConfig.getFlavor() + "_miRadio:CpuLock");
    }
    // El bloqueo lo gestiona el servicio, no un contador de referencias.
    cpuWakeLock.setReferenceCounted(false);

    // Shared HTTP factory with the app's user agent. Redirects between http and https are
    // followed.
    dataSourceFactory = new DefaultHttpDataSource.Factory()
            .setUserAgent(AppConstants.userAgent)
            .setAllowCrossProtocolRedirects(true);

    logoTarget = new Target() {

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        logoEmisora = bitmap;
        logoFallido = false;
        // A logo that arrives while loading or playing rebuilds the notification with the new
        // image.
        Actualizar_Notificacion(NOTIFICACION_ORIGEN_LOGO_CARGADO);
      }

      @Override
      public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        logoFallido = true;
      }

      @Override
      public void onPrepareLoad(Drawable placeHolderDrawable) {}
    };

    cazadorCaratulas = new CoverSearcher(getApplicationContext(), new CoverSearchListener() {
      @Override
      public void onCoverFound(String songTitle, Bitmap cover_art, String coverUrl) {

        // Solo se usa la carátula si corresponde a la canción en reproducción.
        if (tituloCancionAscii().equals(songTitle)) {
          caratula = cover_art;
          logoUrl  = coverUrl;
        } else {
          caratula = null;
          logoUrl  = null;
        }

        // Listeners are told to reread the art even when the cover was rejected and cleared.
        sendBroadcast(new Intent("Activity.Info.Usar.Logo.Caratula").setPackage(getPackageName()).putExtra(App_Flavor, CountryConfig.getFlavor()));
        Actualizar_Notificacion(NOTIFICACION_ORIGEN_BUSCADOR_CARATULA);
      }
    });

    // The flag is still false when the previous instance did not reach onDestroy, so any leftover
    // notification is removed.
    if (!AppSettings.getInstance().getServicioDetenidoOK(getApplicationContext())) {
      stopForegroundCompat(true, true);
    }

    // Stays false until onDestroy sets it, which lets the next onCreate detect an unclean stop.
    AppSettings.getInstance().setServicioDetenidoOK(getApplicationContext(), false);
    // Restores the saved station with restaurar true, so its logo comes from the saved file, not
    // the network.
    establecerEmisora(AppSettings.getInstance().getEmisoraActual(getApplicationContext()), true);
    setEstado(Estado_Inicial);

    // Off automatico
    if (((SesionApp) getApplicationContext()).isApagadoProgramado()) {

      // Remaining time until the stored end. For example, an end 600000 ms ahead restarts a 600000
      // ms countdown with reprogramacion true, so the stored duration and end are kept.
      long tmpRestante = ((SesionApp) getApplicationContext()).getFinApagado() - Calendar.getInstance().getTimeInMillis();

      if (tmpRestante > 0L) {
        Set_OffAutomatico(tmpRestante, true);
      } else {
        ((SesionApp) getApplicationContext()).setApagadoProgramado(false);
        // An auto-off that expired while the service was down leaves the auto-off state for the
        // status text.
        setEstado(Estado_ApagadoAutomatico);
      }
    }
  }

  @Override
  public void onDestroy() {

    super.onDestroy();

    if (getEmisora() != null) {

      // The current station and its logo are saved for the next onCreate.
      StationManager.getInstance().setStationPlaying(getEmisora(), Boolean.FALSE);
      AppSettings.getInstance().setEmisoraActual(getApplicationContext(), getEmisora());
      guardarlogo();
    }

    AppSettings.getInstance().setServicioDetenidoOK(getApplicationContext(), true);
    setEstado(Estado_Inicial);

    cancelarSubidaVolumen();
    cancelarModoFutbol();
    cancelarTemporizadorCarga();

    // Removes the notification from the foreground without cancelling it, then cancels any
    // auto-off.
    stopForegroundCompat(true, false);
    OffAutomatico_cancelar();

    release();

    mediaSession.setActive(false);
    mediaSession.release();

    NetworkMonitor.getInstance().stop("Origen.Monitor.Servicio");

    estadisticasPublicidad();

    // Unregisters all eight receivers registered in onCreate.
    unregisterReceiver(mediaUrlReceiver);
    unregisterReceiver(headsetReceiver);
    unregisterReceiver(bluetoothReceiver);
    unregisterReceiver(AUDIOFOCUS_Receiver);
    unregisterReceiver(emisoraPlayPause_Receiver);
    unregisterReceiver(actualizarNotificacionReceiver);
    unregisterReceiver(marcaFavoritaReceiver);
    unregisterReceiver(emisorasCargadasReceiver);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {

      if (intent.getAction() != null) {

        String accion = intent.getAction();

        // PLAY and PAUSE both call playPause, which toggles based on whether a player exists. The
        // active flag keeps Actualizar_Notificacion refreshing the notification.
        if (accion.equals(NOTIFICACION_ACCION_PLAY)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);
          playPause(getClass().getSimpleName());
        }

        if (accion.equals(NOTIFICACION_ACCION_PAUSE)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);
          playPause(getClass().getSimpleName());
        }

        if (accion.equals(NOTIFICACION_ACCION_CERRAR)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(false);

          // Close stops playback and removes and cancels the notification.
          Detener();
          stopForegroundCompat(true, true);
        }

        if (accion.equals(NOTIFICACION_ACCION_SWIPE)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(false);
        }

        if (accion.equals(NOTIFICACION_ACCION_MARCA_FAVORITO)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);

          if (getEmisora() == null) {
            Analytics.getInstance(getApplicationContext()).logException(new Exception("Reproductor.onStartCommand() -> Notificacion_ACTION_MARCA_FAVORITO -> Emisora() == NULL"));
          } else {
            StationManager.getInstance().toggleFavorite(getEmisora(), getApplicationContext());
          }
        }

        if (accion.equals(NOTIFICACION_ACCION_DESMARCA_FAVORITO)) {

          ((SesionApp) getApplicationContext()).setNotificacionActiva(true);

          if (getEmisora() == null) {
            Analytics.getInstance(getApplicationContext()).logException(new Exception("Reproductor.onStartCommand() -> Notificacion_ACTION_DESMARCA_FAVORITO -> Emisora() == NULL"));
          } else {
            StationManager.getInstance().toggleFavorite(getEmisora(), getApplicationContext());
          }
        }

        if (accion.equals(NOTIFICACION_ACCION_INICIAR_DESPERTADOR)) {

          // Set before playStation, so reproducir lowers the volume and a new player gets the
          // looping repeat mode.
          alarmaActivada = true;
          Station emisora = AppSettings.getInstance().getEmisoraDespertador(getApplicationContext());

          if (AlarmScheduler.canSchedule(getApplicationContext(), "ServicioReproductor:onStartCommand")) {
            // Reschedules the alarm only when AlarmScheduler reports that it can schedule.
            AlarmScheduler.reschedule(getApplicationContext());
          }

          playStation(emisora);
        }
      }
    }

    // With START_STICKY the system may restart the service with a null intent, which the null
    // check above ignores.
    return START_STICKY;
  }

  // Formatea el tiempo restante como "mm:ss" o como segundos.
  public final String formatearTiempo(long milisegundos) {
    // Example: 90500 ms rounds to 91 s and gives "01:31" plus the plural minutes text. 60000 gives
    // "01:00" with the singular.
    int segundosTotales = Math.round(milisegundos / 1000.0F);
    int segundos = segundosTotales % 60;
    int minutos = segundosTotales / 60;
    if (minutos > 0) {
      return String.format(Locale.US, "%02d", minutos) + ":" + String.format(Locale.US, "%02d", segundos)
              + getResources().getString(minutos == 1 && segundos == 0 ? R.string.txtMinuto : R.string.txtMinutos);
    }
    // Under a minute, only seconds are shown: 5000 gives "5" with the plural text, and 1000 gives
    // "1" with the singular.
    return String.format(Locale.US, "%01d", segundos)
            + getResources().getString(segundos == 1 ? R.string.txtSegundo : R.string.txtSegundos);
  }

  public String getCurrentStationName() {
    return (Emisora == null ? getResources().getString(R.string.msjSeleccioneEmisora) : Emisora.getName());
  }

  public final String capitalizarTitulo(String titulo) {
    // Example: "CALLE DE LA PAZ" becomes "Calle de la Paz". Only lone words surrounded by spaces
    // are lowercased.
    return WordUtils.capitalizeFully(titulo).replace(" Y ", " y ").replace(" E ", " e ").replace(" De ", " de ").replace(" Do ", " do ")
            .replace(" La ", " la ").replace(" Del ", " del ");
  }

  public final String getArtUri() {

    String artUri = "";

    if (hayEmisoraSeleccionada()) {

      artUri = getEmisora().getImageUrl();

      // Uses the cover URL instead of the station image only while playing with the ID3 setting on
      // and a cover found.
      if (Reproductor_Estado.equals(Estado_Reproduciendo) && AppSettings.getInstance().getID3Metadata(getApplicationContext())) {

        if (logoUrl != null) {
          artUri = logoUrl;
        }
      }
    }

    return artUri;
  }

  // Guarda en el almacenamiento interno el último logo cargado.
  public final void guardarlogo() {

    // Any exception, including a null logoEmisora, is swallowed and nothing is saved.
    new File(getFilesDir() + "/Emisoras").mkdirs();

    FileOutputStream file;

    try {
      file = new FileOutputStream(getFilesDir() + "ultimologo.png");

      logoEmisora.compress(Bitmap.CompressFormat.PNG, 100, file);

      file.close();
    } catch (Exception e) {
      // Ignorado
    }
  }

  public final void release() {
    // The Wi-Fi lock and usage timer are freed first, then the player is released and nulled, so
    // later null checks read as stopped.
    liberarWifiLock();
    detenerTemporizadorUso();
    Player reproductor = player;
    if (reproductor != null) {
      reproductor.release();
      player = null;
    }
    // The session is set to paused even when no player existed.
    actualizarMediaSessionEstado(PlaybackStateCompat.STATE_PAUSED);
  }

  public void Set_OffAutomatico(long tiempoTotalAutoOffMiliseconds, boolean reprogramacion) {
    // Any earlier countdown is cancelled first. The usage timer then keeps a wake lock for the
    // whole countdown, even without playback.
    OffAutomatico_cancelar();
    iniciarTemporizadorUso();
    // New auto-offs store their duration and end time in SesionApp. A restart from onCreate keeps
    // the stored values.
    if (!reprogramacion) {
      ((SesionApp) getApplicationContext()).setApagadoProgramado(true);
      ((SesionApp) getApplicationContext()).setDuracionApagado(tiempoTotalAutoOffMiliseconds);
      ((SesionApp) getApplicationContext()).setFinApagado(Calendar.getInstance().getTimeInMillis() + tiempoTotalAutoOffMiliseconds);
    }
    temporizadorApagado = new CountDownTimer(tiempoTotalAutoOffMiliseconds, 1000L) {
      @Override
      public void onFinish() {
        // Nulled before AutoOff so release inside it can stop the usage timer and free the wake
        // lock.
        temporizadorApagado = null;
        AutoOff();
        ((SesionApp) getApplicationContext()).setApagadoProgramado(false);
      }

      @Override
      public void onTick(long millisUntilFinished) {}
    }.start();
    Servicio_Notificar_Cambios();
  }

  public final void establecerEmisora(Station emisora, boolean restaurar) {

    // Resets every per-station field, so stale titles, covers, errors and retry counts never carry
    // over to the new station.
    Emisora          = emisora;
    logoFallido      = false;

    try {
      // Starts from the placeholder logo, which is replaced by the saved file or the download
      // below.
      logoEmisora = BitmapFactory.decodeResource(
              getResources(), R.drawable.ic_imagen_logo_mb_250x250_negro_opaco);
    } catch (Exception e) {
      logoEmisora = null;
    }

    TituloCancion     = "";
    caratula          = null;
    bitrate           = getString(R.string.txtDesconocido);
    sampleRate        = getString(R.string.txtDesconocido);
    // Null when no station is given, as when onCreate restores nothing.
    logoUrl           = (hayEmisoraSeleccionada() ? emisora.getImageUrl() : null);
    textoError        = "";
    wasReplaying      = Boolean.FALSE;
    intentosConexion  = 0;
    Porcentaje        = 0;
    segundosRestantes = 0;

    if (restaurar) {
      // Cargar almacenamiento interno si existe logo.
      try {
        File archivoLogo = new File(getFilesDir() + "ultimologo.png");

        if (archivoLogo.exists()) {
          FileInputStream entrada = new FileInputStream(archivoLogo);
          logoEmisora = BitmapFactory.decodeStream(entrada);
          entrada.close();
        }
      } catch (IOException e) {
        // Ignorado
      }
    } else {
      // Downloads the logo for a newly chosen station. cargarlogo reads Emisora, so this branch
      // requires a station.
      cargarlogo();
    }
  }

  // Sube el volumen de la alarma un paso cada 1,5 segundos hasta el volumen configurado.
  public final void subirVolumenGradualmente() {
    int volumenPorcentaje = AppSettings.getInstance().getVolumenDespertador(getApplicationContext());
    int volumenMaximo = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Example: 80% of a maximum of 15 gives 12. Starting from volume 1, eleven steps reach it in
    // about 16.5 seconds.
    int volumenObjetivo = (int) Math.ceil((double) volumenPorcentaje * (double) volumenMaximo / 100.0);
    volumenAlarma = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    TimerTask subirVolumen = new TimerTask() {
      @Override
      public void run() {
        // Si el usuario ha cambiado el volumen se deja de subir.
        if (volumenAlarma == audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) && volumenAlarma < volumenObjetivo) {
          volumenAlarma = volumenAlarma + 1;
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumenAlarma, 0);
        } else {
          cancelarSubidaVolumen();
        }
      }
    };
    temporizadorVolumen = new Timer();
    // The first step runs at once, then every 1.5 seconds, on the Timer's own thread.
    temporizadorVolumen.scheduleAtFixedRate(subirVolumen, 0L, 1500L);
  }

  /**
   *  Único método desde el que se cambia el estado del reproductor;
   *  también reinicia los contadores de carga.
   */
  public final void setEstado(String estado) {

    Reproductor_Estado = estado;

    Porcentaje = 0;

    segundosRestantes = 0;
  }

  // Cada 5 minutos renueva el wake lock y registra la emisora en uso.
  public final void iniciarTemporizadorUso() {
    // At most one usage timer runs. Its first run is immediate, and the five-minute wake-lock
    // timeout equals the period, so the lock is renewed as it runs out.
    if (temporizadorUso == null) {
      TimerTask tareaUso = new TimerTask() {
        @Override
        public void run() {
          cpuWakeLock.acquire(300000L);
          // Each playing station is logged once per change of station.
          if (getEstado().equals(Estado_Reproduciendo) && hayEmisoraSeleccionada()
                  && !ultimaEmisoraEnUso.equals(getEmisora().getId())) {
            ultimaEmisoraEnUso = getEmisora().getId();
            Bundle bundle = new Bundle();
            bundle.putString("EmisoraEnUSo", getEmisora().getName());
            Analytics.getInstance(getApplicationContext()).logEvent("EstaEnUso", bundle);
          }
        }
      };
      temporizadorUso = new Timer();
      temporizadorUso.scheduleAtFixedRate(tareaUso, 0L, 300000L);
    }
  }

  public final void adquirirWifiLock() {
    // Acquired only when not held, so repeated streams do not stack acquisitions.
    if (!wifiLock.isHeld()) {
      wifiLock.acquire();
    }
  }

  // Modo futbol: espera el retardo configurado antes de empezar a sonar.
  public final void iniciaTemporizadorFutbol() {
    cancelarTemporizadorCarga();
    // cancelarModoFutbol also clears modoFutbol. Once this countdown runs, a later ready state
    // takes the Detener branch in onPlaybackStateChanged.
    cancelarModoFutbol();
    // Runs for tmpFutbolDuracion with one-second ticks. Each tick updates the remaining time,
    // notifies listeners and may rebuild the notification.
    temporizadorFutbol = new CountDownTimer(tmpFutbolDuracion, 1000L) {
      @Override
      public void onFinish() {
        // If the player was released during the wait, the countdown ends without starting
        // playback.
        if (player != null) {
          try {
            tmpFutbolDuracion = 0L;
            player.play();
            reproductorEmpiezaAReproducir();
          } catch (Exception e) {
            Analytics.getInstance(getApplicationContext()).logException(e);
            Log.e("LogmiRadio", e.toString());
            // A failure when starting playback after the delay is logged and stops playback.
            Detener();
          }
        }
      }

      @Override
      public void onTick(long millisUntilFinished) {
        tmpFutbolRestante = millisUntilFinished;
        Servicio_Notificar_Cambios();
        Actualizar_Notificacion(NOTIFICACION_ORIGEN_ESTADO_MODO_FUTBOL);
      }
    }.start();
  }

  public void cargaTemporizadorFutbol(long duracionMilisegundos) {
    if (hayEmisoraSeleccionada()) {
      // Set before reproducir, so the new player is built with playWhenReady false and its ready
      // state starts the football countdown.
      modoFutbol = true;
      tmpFutbolDuracion = duracionMilisegundos;
      reproducir();
    }
  }

  /*
   * Se genera la notificación con el estado correspondiente.
   */
  public final void startForegroundNotification(String origen, String estadoEmisora) {

    createNotificationChannel();

    Notification notificacion = buildNotification(estadoEmisora);

    // A station must be selected. These two fields are what Actualizar_Notificacion compares to skip identical
    // loading or football refreshes.
    lastStationId = getEmisora().getId();
    lastSubtitle  = estadoEmisora;

    ((SesionApp) getApplicationContext()).setNotificacionActiva(true);

    // Only loading or playing keeps the service in the foreground. Other states detach the
    // notification, so it stays visible but can be dismissed.
    if (isPlaying()) {
      try {
        startForeground(idNotificacion, notificacion);
      } catch (Exception e) {
        Analytics.getInstance(getApplicationContext()).logException(e);
      }
    } else {
      stopForegroundCompat(false, false);
    }

    // The session metadata is refreshed with every notification rebuild.
    actualizarMetadata();

    try {
      // Posted again through the manager so the content also updates when not in the foreground.
      gestorNotificacion.notify(idNotificacion, notificacion);
    } catch (Exception e) {
      Analytics.getInstance(getApplicationContext()).logException(e);
    }
  }

  /**
   * Returned by onBind to in-process clients, which call getService to reach this instance.
   */
  public class LocalBinder extends Binder {

    public RadioPlayerService getService() {
      return RadioPlayerService.this;
    }
  }

  /**
   * Values last sent as session metadata. actualizarMetadata compares snapshots to skip identical
   * updates.
   */
  public static class MetadataSnapshot {

    public String artist;
    public String title;
    public String album;
    public String artUri;
    public Bitmap art;

    /**
     * Every field is null, so it never equals a snapshot built in actualizarMetadata, whose album
     * is always the app name.
     */
    public MetadataSnapshot() {
      artist = null;
      title  = null;
      album  = null;
      artUri = null;
      art    = null;
    }

    public MetadataSnapshot(String artist, String title, String album, String artUri, Bitmap art) {
      this.artist = artist;
      this.title  = title;
      this.album  = album;
      this.artUri = artUri;
      this.art    = art;
    }

    @Override
    public boolean equals(Object object) {
      // Fields are compared one by one, and two nulls count as equal.
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      MetadataSnapshot comparado = (MetadataSnapshot) object;
      return  (artist == null ? comparado.artist == null : artist.equals(comparado.artist)) &&
          (title == null ? comparado.title == null : title.equals(comparado.title)) &&
          (album == null ? comparado.album == null : album.equals(comparado.album)) &&
          (artUri == null ? comparado.artUri == null : artUri.equals(comparado.artUri)) &&
          (art == null ? comparado.art == null : art.equals(comparado.art));
    }
  }
}
