/*
 * Runs the app's main screen: a three-tab pager of station lists, toolbar player controls, a side
 * drawer of options and an ad banner, all driven by the bound player service held in radioService.
 * Twelve app-local broadcast receivers each act only when the intent's App_Flavor equals
 * CountryConfig.getFlavor(), and then refresh the player status, rebuild the pager, play or select
 * a station, or show or hide ads. rebuildPager clears initialized, and the pager's first layout
 * pass then marks the playing station and calls restorePage, which picks the page and snapshots
 * the position for showAdContainer. Drawer buttons only store pendingAction, and onDrawerClosed
 * runs the chosen option. onCreate builds views before registering receivers; onPause and onResume
 * toggle activityResumed and the two-second interstitial timer; onDestroy stops the player service
 * unless the activity is only being recreated.
 */
package brivorio.miradio.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.shawnlin.numberpicker.NumberPicker;

import app.stationlist.MainPagerAdapter;

import ads.AdManager;

import app.alarm.AlarmScheduler;

import analytics.Analytics;

import base.BaseActivity;

import app.config.CountryConfig;

import app.ui.ToastHelper;

import model.Station;

import network.monitor.NetworkMonitor;

import app.settings.AppSettings;

import app.radio.StationFiles;
import app.radio.StationManager;

import app.theme.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import brivorio.miradio.controles.TextoMarquesina;
import brivorio.miradio.global.SesionApp;
import brivorio.miradiode.R;

/**
 * radioService is inherited and stays null until the player service binds, which is why most
 * methods here check it for null before use. onServiceConnected reruns refreshStatus and
 * restorePage once the binding exists.
 */
public class ActivityPrincipal extends BaseActivity {
    // Drawer option to run once the drawer has finished closing
    public int pendingAction = 0;
    // Page to go back to after the pager is rebuilt
    public int savedPage;
    /**
     * Set by drawer option 5 when the pager is not on the favorites page. The page callback saves
     * favorites when scrolling reaches SCROLL_STATE_IDLE and then clears the flag, so the save
     * runs once after the pager has arrived.
     */
    public boolean sortingFavorites = false;
    /**
     * Each dialog is kept so the dismiss helpers and dismissAllDialogs can close it. Every one is
     * null until first shown. Each show method builds a new instance, except showUpdateDialog,
     * which reuses a dialog that is still showing.
     */
    public MaterialDialog autoOffPickerDialog, updateDialog, helpDialog, footballDialog, ratingDialog, autoOffStatusDialog, trackInfoDialog;
    /**
     * refreshStatus writes the station name into messageText and the player status into
     * subMessageText. Tapping either one opens the track info dialog.
     */
    public TextView messageText, autoOffText;
    public TextoMarquesina subMessageText;
    public ProgressBar loadingSpinner;
    /**
     * All found by id in initViews. The drawer icons among them are tinted in styleMenu, and
     * autoOffIcon must hold an AnimationDrawable because layoutAutoOffIcon casts it.
     */
    public ImageView autoOffIcon, alarmIcon, viewModeIcon, searchIcon, playPauseButton,
            favoriteButton, autoOffMenuIcon, updateMenuIcon, appearanceIcon, shareIcon, alarmMenuIcon,
            sortIcon, rateIcon, requestIcon, privacyIcon, consentIcon, helpIcon, footballIcon, settingsIcon;
    public DrawerLayout drawerLayout;
    public ViewPager2 viewPager;
    public RelativeLayout adContainer;
    /**
     * Created once in initViews. rebuildPager reattaches this same instance each time.
     */
    public MainPagerAdapter adapter;
    /**
     * initialized means the pager has laid out since the last rebuild. ratingDue holds back the
     * update dialog and toasts. returnToSavedPage asks restorePage to return to savedPage.
     * activityResumed is true only between onResume and onPause.
     */
    public boolean initialized, ratingDue, returnToSavedPage, activityResumed;
    /**
     * Player state string recorded by restorePage. showAdContainer compares it with the current
     * state to decide whether restoring again still fits.
     */
    public String lastStatus;
    /**
     * [0] is the pager page index and [1] its StationManager.firstVisiblePosition. Both are
     * written by restorePage.
     */
    public final int[] savedPosition = new int[2];
    /**
     * Non-null only between startInterstitialTimer and cancelInterstitialTimer. The null check in
     * start keeps a second timer from being created.
     */
    public Timer interstitialTimer;
    /**
     * Updates the remaining time in the auto-off status dialog once a second.
     * cancelAutoOffCountdown stops it and clears the reference.
     */
    public CountDownTimer autoOffCountdown;
    public LinearLayout updateButton, autoOffButton, appearanceButton, shareButton, alarmButton,
            sortFavoritesButton, rateAppButton, requestStationButton, privacyButton, consentButton,
            helpButton, footballButton, settingsButton;
    public TabLayout tabLayout;
    /**
     * Built in setupDrawer, registered in registerAllReceivers and unregistered in unregisterAll.
     * It must exist before registration, which is why onCreate calls setupDrawer first.
     */
    public ViewPager2.OnPageChangeCallback pageListener;

    /**
     * Shows the banner container once a banner has loaded. initAdContainer starts the container
     * hidden.
     */
    public final BroadcastReceiver bannerLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null) {
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");
            }

            // An intent with no App_Flavor, or with a flavor other than CountryConfig.getFlavor(),
            // is dropped here. Every receiver in this class uses the same check.
            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    showAdContainer();
        }
    };

    /**
     * Hides the banner container when a banner fails to load.
     */
    public final BroadcastReceiver bannerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null) {
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");
            }

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    hideAdContainer();
        }
    };

    /**
     * Reloads the large logo only while the track info dialog is open. A closed or never-built
     * dialog is skipped.
     */
    public final BroadcastReceiver trackLogoReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null) {
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");
            }

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    if(trackInfoDialog != null && trackInfoDialog.isShowing())
                        updateTrackInfoLogo(trackInfoDialog.getCustomView());
        }
    };

    /**
     * The Extra string is an end-of-update message. It decides whether the pager is rebuilt and
     * whether a toast is shown.
     */
    public final BroadcastReceiver updateFinishedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // extra starts as "", and getStringExtra can return null. Both cases fail the check
            // below, so the broadcast does nothing.
            String flavor = null, extra = "";

            if (intent != null) {
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

                if(intent.hasExtra("Extra"))
                    extra = intent.getStringExtra("Extra");
            }

            if (extra != null && !extra.equals("") && flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {
                    // The pager is rebuilt for every message except the
                    // R.string.msjImposibleActualizar text. For that one the lists keep their
                    // current data.
                    if (!extra.equals(getString(R.string.msjImposibleActualizar)))
                        rebuildPager();

                    // The update dialog closes for every accepted message, including that one, so
                    // the spinner never stays up after an update ends.
                    dismissUpdateDialog();

                    // No toast for the R.string.msjEmisorasCargadas text, while the rating prompt
                    // is pending, or while AdManager reports an ad on screen. Any other message is
                    // toasted.
                    if (!extra.equals(getString(R.string.msjEmisorasCargadas)) && !ratingDue)
                        if(!AdManager.getInstance().isShowingAd())
                            new ToastHelper().show(getApplicationContext(), extra, Toast.LENGTH_SHORT);
                }
        }
    };

    /**
     * Keeps the toolbar favorite button and the track info star in line with the playing station's
     * favorite flag.
     */
    public final BroadcastReceiver favoriteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null) {
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");
            }

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    refreshFavoriteButton();
        }
    };

    /**
     * Any player change re-reads the whole player state through refreshStatus.
     */
    public final BroadcastReceiver playerChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    refreshStatus();
        }
    };

    /**
     * Hides only the alarm icon. The auto-off animation is left as it is.
     */
    public final BroadcastReceiver hideAlarmReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor()))
                    hideAlarmIcon();
        }
    };

    /**
     * Fired every 2000 ms by the timer in startInterstitialTimer. When
     * AdManager.canProcessInterstitial allows it, the receiver may show an interstitial and then
     * always asks for the next one to load.
     */
    public final BroadcastReceiver interstitialCheckReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {
                    if (AdManager.getInstance().canProcessInterstitial("Mostrar o Cargar Interstitial desde Monitorizaci\u00f3n")) {
                        // Showing also needs the activity in the foreground, a bound service and
                        // the state "Reproductor.Estado.Reproduciendo". Missing any of these, only
                        // the load below runs.
                        if (activityResumed && radioService != null && radioService.getEstado().equals("Reproductor.Estado.Reproduciendo"))
                            AdManager.getInstance().showInterstitial(ActivityPrincipal.this);

                        AdManager.getInstance().loadInterstitial(ActivityPrincipal.this);
                    }
                }
        }
    };

    /**
     * activityResumed is false between onPause and onResume, so no interstitial is shown from the
     * background.
     */
    public final BroadcastReceiver playingAdReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {
                    // Only the resumed check guards this; the player state is not checked here.
                    if (activityResumed)
                        AdManager.getInstance().showInterstitial(ActivityPrincipal.this);
                }
        }
    };

    /**
     * Hides the consent form entry in the drawer.
     */
    public final BroadcastReceiver hideConsentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {
                    if (consentButton != null)
                        consentButton.setVisibility(View.GONE);
                }
        }
    };

    /**
     * Plays a station sent as JSON in the Extra field.
     */
    public final BroadcastReceiver playStationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {

                    // The Extra string is turned into a Station by Gson. A null result or an
                    // unbound service means nothing plays.
                    if (intent.hasExtra("Extra")) {
                        Station station = new Gson().fromJson(intent.getStringExtra("Extra"), Station.class);

                        if (station != null)
                            if (radioService != null)
                                radioService.playStation(station);
                    }
                }
        }
    };

    /**
     * Moves the pager to a station sent by id in the Extra field.
     */
    public final BroadcastReceiver selectStationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String flavor = null;

            if (intent != null)
                if (intent.hasExtra("App_Flavor"))
                    flavor = intent.getStringExtra("App_Flavor");

            if (flavor != null)
                if (flavor.equals(CountryConfig.getFlavor())) {

                    // The id goes to openStationById, which ignores it until the pager has
                    // laid out.
                    String stationId = intent.getStringExtra("Extra");
                    openStationById(stationId);
                }
        }
    };

    /**
     * Reattaches the adapter and tabs, and arms the one-time layout hook that restores the page.
     * The order matters: initialized is cleared before the adapter is set, so openStationById and
     * restorePage do nothing until onPagerLaidOut runs.
     */
    public final void rebuildPager() {
        // A pager that already has an adapter is being rebuilt, not built for the first time. The
        // current page is kept, and returnToSavedPage makes restorePage return to it instead of
        // jumping to the playing station.
        if (viewPager.getAdapter() != null) {
            returnToSavedPage = true;
            savedPage = viewPager.getCurrentItem();
        }

        initialized = false;
        // The favorites count may have changed since the last build, for example after a station
        // update.
        updateSortVisibility();
        viewPager.setAdapter(adapter);
        // A new mediator is attached on every rebuild. It titles the tabs through configureTab and
        // pageTitle.
        new TabLayoutMediator(tabLayout, viewPager, this::configureTab).attach();
        // Each call adds one more global layout listener. Only the first pass after a rebuild does
        // anything, because onPagerLaidOut sets initialized to true.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(this::onPagerLaidOut);
    }

    /**
     * Maps a page index to its tab title. 0 is featured; 1 is favorites in Ireland and local
     * stations elsewhere; 2 is favorites. So the favorites index is 1 in Ireland and 2 elsewhere,
     * the rule behind every CountryConfig.isIreland() ? 1 : 2 in this class. Any other index gets
     * "".
     */
    public final String pageTitle(int position) {
        String titulo = "";

        switch (position) {
            case 2:
                titulo = getResources().getString(R.string.msjFavoritas);
                break;
            case 1:
                if (CountryConfig.isIreland())
                    titulo = getResources().getString(R.string.msjFavoritas);
                else
                    titulo = getResources().getString(R.string.msjLocales);
                break;
            case 0:
                titulo = getResources().getString(R.string.msjDestacadas);
                break;
        }

        return titulo;
    }

    /**
     * Moves only when the page differs, so callers can call it freely without starting a scroll to
     * the page already shown. Does nothing while viewPager is null.
     */
    public final void setPagerItem(int posicion) {
        if (viewPager != null)
            if (viewPager.getCurrentItem() != posicion)
                viewPager.setCurrentItem(posicion);
    }

    /**
     * Refreshes the scheduled alarm only when AlarmScheduler.canSchedule allows it. The string
     * passed is a label of the calling method.
     */
    public final void checkAlarm() {
        if (AlarmScheduler.canSchedule(getApplicationContext(), "ActivityPrincipal:onCreate()"))
            AlarmScheduler.refresh(getApplicationContext(), false);
    }

    /**
     * layoutAutoOffIcon(false, null) hides the alarm icon and leaves the auto-off animation alone.
     * The auto-off icon then moves to the 111 dp margin.
     */
    public final void hideAlarmIcon() {
        if (alarmIcon != null)
            layoutAutoOffIcon(false, null);
    }

    /**
     * Records the install time once, with 0 meaning not yet set. It also lifts the rating prompt
     * suppression 100 days after it began, so the prompt can return.
     */
    public final void checkTrialPeriod() {
        if (AppSettings.getInstance().getFechaInstalacion(getApplicationContext()) == 0)
            AppSettings.getInstance().setFechaInstalacion(getApplicationContext(), Calendar.getInstance().getTimeInMillis());

        if (AppSettings.getInstance().getNoMostrarMas(getApplicationContext())) {
            if (AppSettings.getInstance().getFechaNoMostrarValorarApp(getApplicationContext()) == 0)
                AppSettings.getInstance().setFechaNoMostrarValorarApp(getApplicationContext(), Calendar.getInstance().getTimeInMillis());

            // toDays truncates. A gap of 100 days less one millisecond counts as 99 and keeps the
            // suppression, while exactly 100 days lifts it.
            long tiempoDesdeInicio_EnMilisegundos = Calendar.getInstance().getTimeInMillis() - AppSettings.getInstance().getFechaNoMostrarValorarApp(getApplicationContext());

            if (TimeUnit.MILLISECONDS.toDays(tiempoDesdeInicio_EnMilisegundos) >= 100) {
                // Resetting the launch counter to 0 means updateRatingCounter needs 15 more
                // launches before the prompt is due again.
                AppSettings.getInstance().setNoMostrarMas(getApplicationContext(), false);
                AppSettings.getInstance().setContadorInicios(getApplicationContext(), 0);
            }
        }
    }

    /**
     * Sends the user's settings to analytics once, until markConfigSent is stored. It sets eight
     * user properties and logs nine "Aplicacion" events, the last one for the theme.
     */
    public final void sendSettingsToAnalytics() {
        Context context = getApplicationContext();

        if (!Analytics.getInstance(context).isConfigSent()) {
            // Each setting turns into a fixed label: "Grid" or "Lista" for the view mode, and "Si"
            // or "No" for the others.
            String modovista = (AppSettings.getInstance().getInterfazModoGrid(context)) ? "Grid" : "Lista";
            String inicioFavoritos = (AppSettings.getInstance().getIniciarEnFavoritos(context)) ? "Si" : "No";
            String metadata = (AppSettings.getInstance().getID3Metadata(context)) ? "Si" : "No";
            String stopAuriculares = (AppSettings.getInstance().getAlarma_Auriculares(context)) ? "Si" : "No";
            String stopBluetooth = (AppSettings.getInstance().getAlarma_Bluetooth(context)) ? "Si" : "No";
            String soloWiFi = (AppSettings.getInstance().getDatosMoviles(context)) ? "Si" : "No";
            String guardarImagenes = (AppSettings.getInstance().getGuardarImagenes(context)) ? "Si" : "No";
            String usarAudioFocus = (AppSettings.getInstance().getUsarAudioFocus(context)) ? "Si" : "No";

            Analytics.getInstance(context).setUserProperty("ModoVista", modovista);
            Analytics.getInstance(context).setUserProperty("InicioFavoritos", inicioFavoritos);
            Analytics.getInstance(context).setUserProperty("Metadata", metadata);
            Analytics.getInstance(context).setUserProperty("StopAuriculares", stopAuriculares);
            Analytics.getInstance(context).setUserProperty("StopBluetooth", stopBluetooth);
            Analytics.getInstance(context).setUserProperty("SoloWiFi", soloWiFi);
            Analytics.getInstance(context).setUserProperty("GuardarImagenes", guardarImagenes);
            Analytics.getInstance(context).setUserProperty("UsarAudioFocus", usarAudioFocus);


            Bundle bundle = new Bundle();
            bundle.putString("Configuracion", "ModoVista " + modovista);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "IniciarEnFavoritos " + inicioFavoritos);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "Metadata " + metadata);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "StopDesconectarAuriculares " + stopAuriculares);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "StopDesconectarBluetooth " + stopBluetooth);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "SoloWiFi " + soloWiFi);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "GuardarImagenes " + guardarImagenes);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            bundle.putString("Configuracion", "UsarAudioFocus " + usarAudioFocus);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            bundle.clear();
            int brillo = AppSettings.getInstance().getAparienciaIndexFondo(getApplicationContext());
            int tema = AppSettings.getInstance().getAparienciaIndexTema(getApplicationContext());
            // Background index 2 adds the suffix "_OSCURO". Example: tema 3 with brillo 2 gives
            // "TEMA_03_OSCURO", and tema 12 with brillo 0 gives "TEMA_12".
            String modoBrillo = (brillo == 2) ? "_OSCURO" : "";
            bundle.putString("Configuracion", "TEMA_" + String.format(Locale.US, "%02d", tema) + modoBrillo);
            Analytics.getInstance(context).logEvent("Aplicacion", bundle);

            // Stored only after every event above has been logged.
            Analytics.getInstance(context).markConfigSent();
        }
    }

    /**
     * Undoes registerAllReceivers for all twelve receivers and the page callback. Called only from
     * onDestroy. onCreate calls registerAllReceivers before its possible early return, so every
     * receiver here has been registered; unregistering a receiver that was never registered would
     * throw IllegalArgumentException.
     */
    public final void unregisterAll() {
        unregisterReceiver(playerChangedReceiver);
        unregisterReceiver(updateFinishedReceiver);
        unregisterReceiver(favoriteReceiver);
        unregisterReceiver(selectStationReceiver);
        unregisterReceiver(hideAlarmReceiver);
        unregisterReceiver(playStationReceiver);
        unregisterReceiver(trackLogoReceiver);
        unregisterReceiver(bannerLoadedReceiver);
        unregisterReceiver(bannerErrorReceiver);
        unregisterReceiver(playingAdReceiver);
        unregisterReceiver(interstitialCheckReceiver);
        unregisterReceiver(hideConsentReceiver);
        viewPager.unregisterOnPageChangeCallback(pageListener);
    }

    /**
     * Each argument is a nullable Boolean, and null leaves that part unchanged. hayDespertador
     * sets the alarm icon's visibility. counting starts and shows the auto-off animation, or stops
     * and hides it. The auto-off icon always sits right-aligned and vertically centred, with its
     * end margin chosen from the alarm icon's final visibility.
     */
    public final void layoutAutoOffIcon(Boolean hayDespertador, Boolean counting) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        int marginEnDP = 159;
        // applyDimension turns dp into px using the screen density. At density 2.0, 159 dp becomes
        // 318 px, and the 111 dp case below becomes 222 px.
        int marginEnPixeles = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEnDP, getApplicationContext().getResources().getDisplayMetrics()));
        params.setMargins(0, 0, marginEnPixeles, 0);

        autoOffIcon.setLayoutParams(params);

        // Must run before the visibility check further down, because the final margin depends on
        // the alarm icon's new state.
        if(hayDespertador != null)
            alarmIcon.setVisibility(hayDespertador ? View.VISIBLE : View.GONE);

        if (counting != null) {
            // Throws ClassCastException if the icon's drawable is not an AnimationDrawable.
            AnimationDrawable animation = (AnimationDrawable) autoOffIcon.getDrawable();

            if (counting) {
                animation.start();
                autoOffIcon.setVisibility(View.VISIBLE);
            } else {
                animation.stop();
                autoOffIcon.setVisibility(View.GONE);
            }
        }

        // Without the alarm icon the auto-off icon moves closer to the edge
        if (alarmIcon.getVisibility() == View.GONE) {
            marginEnDP = 111;
            marginEnPixeles = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginEnDP, getApplicationContext().getResources().getDisplayMetrics()));
            params.setMargins(0, 0, marginEnPixeles, 0);

            autoOffIcon.setLayoutParams(params);
        }
    }

    /**
     * Chooses a page for the station and scrolls its list to it. Favorites win over featured: an
     * id found in both opens the favorites page (2, or 1 in Ireland). An id found in neither opens
     * page 1. Before the first layout pass the call is dropped, not queued.
     */
    public final void openStationById(String idEmisora) {
        if (initialized) {
            int destino = 1;

            if (StationManager.getInstance().getFavorites().containsId(idEmisora))
                destino = (!CountryConfig.isIreland()) ? 2 : 1;
            else if (StationManager.getInstance().getFeatured().containsId(idEmisora))
                destino = 0;

            setPagerItem(destino);
            // The true argument and the scrolling itself are handled by StationManager.
            StationManager.getInstance().scrollToStation(idEmisora, true, getApplicationContext());
        }
    }

    /**
     * Shows the playing station's favorite state on the toolbar button and, while it is open, on
     * the star in the track info dialog. With no station selected, only the sort option's
     * visibility is updated.
     */
    public final void refreshFavoriteButton() {
        if (radioService != null && radioService.hayEmisoraSeleccionada()) {
            if (trackInfoDialog != null && trackInfoDialog.isShowing()) {
                View mView = trackInfoDialog.getCustomView();
                int colorImg;
                ImageView imgFavorita = mView.findViewById(R.id.imgTrackInfoFavorita);

                if (radioService.getEmisora().isFavorite()) {
                    imgFavorita.setImageResource(R.drawable.ic_vector_card_favorito);
                    // Favorite stations get the accent color, others the lighter accent color.
                    // showTrackInfo uses the same choice.
                    colorImg = ThemeColors.getAccentColor(getApplicationContext());
                } else {
                    imgFavorita.setImageResource(R.drawable.ic_vector_card_favorito_off);
                    colorImg = ThemeColors.getAccentLightColor(getApplicationContext());
                }

                imgFavorita.setColorFilter(colorImg, PorterDuff.Mode.SRC_ATOP);
            }

            if (radioService.getEmisora().isFavorite())
                favoriteButton.setBackgroundResource(R.drawable.toolbar_boton_estados_boton_favorito);
            else
                favoriteButton.setBackgroundResource(R.drawable.toolbar_boton_estados_boton_favorito_off);
        }

        // Runs even without a selected station, because a favorite toggle changes the count that
        // updateSortVisibility checks.
        updateSortVisibility();
    }

    /**
     * Pushes the whole player state into the UI. It updates the favorite button, the auto-off
     * indicator and the playing flags, then the toolbar texts, the open track info dialog, and the
     * play button and spinner.
     */
    public final void refreshStatus() {
        refreshFavoriteButton();
        updateAutoOffUi();
        markStationPlaying();

        if (radioService != null && radioService.hayEmisoraSeleccionada()) {
            // The same status text goes to the toolbar and to the track info dialog.
            String estado = radioService.getStatusText(true, false);

            messageText.setText(radioService.getCurrentStationName());
            subMessageText.setText(estado);

            if(trackInfoDialog != null && trackInfoDialog.isShowing()) {
                TextoMarquesina msj = trackInfoDialog.getCustomView().findViewById(R.id.txtTrackInfoLineaEstado);
                TextView bitrate = trackInfoDialog.getCustomView().findViewById(R.id.txtTrackInfoLineaBitRate);
                TextView samplerate = trackInfoDialog.getCustomView().findViewById(R.id.txtTrackInfoLineaSampleRate);
                msj.setText(estado);
                bitrate.setText(radioService.getBitrateText());
                samplerate.setText(radioService.getSampleRateText());

                updateTrackInfoLogo(trackInfoDialog.getCustomView());
            }

            View mButton;
            boolean loading = false;

            // Example: "Reproductor.Estado.Cargando" shows an empty button with the spinner,
            // "Reproductor.Estado.Reproduciendo" shows the stop button, and the stopped, error,
            // auto-off and initial states show play. An unknown state returns early, leaving the
            // button and spinner as they were.
            switch (radioService.getEstado()) {
                case "Reproductor.Estado.Cargando":
                    mButton = playPauseButton;
                    mButton.setBackgroundResource(R.drawable.toolbar_boton_estados_boton_vacio);
                    loading = true;
                    break;
                case "Reproductor.Estado.Error":
                case "Reproductor.Estado.Detenido":
                case "Reproductor.Estado.ApagadoAutomatico":
                case "Reproductor.Estado.Inicial":
                    mButton = playPauseButton;
                    mButton.setBackgroundResource(R.drawable.toolbar_boton_estados_boton_play);
                    break;
                case "Reproductor.Estado.Reproduciendo":
                    mButton = playPauseButton;
                    mButton.setBackgroundResource(R.drawable.toolbar_boton_estados_boton_stop);
                    break;
                default:
                    return;
            }

            if(loading)
                loadingSpinner.setVisibility(View.VISIBLE);
            else
                loadingSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Sets flags only and never clears them. The selected station is marked selected both in
     * StationManager and on the station object, and it is marked playing only in the
     * "Reproductor.Estado.Reproduciendo" state.
     */
    public final void markStationPlaying() {
        if (radioService != null && radioService.hayEmisoraSeleccionada()) {
            StationManager.getInstance().setStationSelected(radioService.getEmisora(), true);
            radioService.getEmisora().setSelected(true);

            if (radioService.getEstado().equals("Reproductor.Estado.Reproduciendo")) {
                StationManager.getInstance().setStationPlaying(radioService.getEmisora(), true);
                radioService.getEmisora().setPlaying(true);
            }
        }
    }

    /**
     * Switches the drawer's auto-off option between schedule and cancel, and starts or stops the
     * toolbar animation to match.
     */
    public final void updateAutoOffUi() {
        boolean counting;

        if (((SesionApp)getApplicationContext()).isApagadoProgramado()) {
            // A schedule whose end time has passed changes nothing. Example: getFinApagado at
            // 10:00:00 read at 10:00:05 gives -5000 ms, so the method returns.
            if((((SesionApp)getApplicationContext()).getFinApagado() - Calendar.getInstance().getTimeInMillis()) <= 0)
                return;

            autoOffText.setText(getResources().getString(R.string.msjCancelarApagado));
            autoOffMenuIcon.setImageResource(R.drawable.ic_vector_menu_apagado_automatico_off);
            counting = true;
        } else {
            // With no schedule, the status dialog and its countdown close too.
            dismissStatusDialog();
            autoOffText.setText(getResources().getString(R.string.msjApagadoAutomatico));
            autoOffMenuIcon.setImageResource(R.drawable.ic_vector_menu_apagado_automatico);
            counting = false;
        }

        layoutAutoOffIcon(null, counting);
    }

    /**
     * Sorting needs at least two favorites. With 0 or 1 the option is hidden.
     */
    public final void updateSortVisibility() {
        int numFavoritas = StationManager.getInstance().getFavorites().size();

        if (numFavoritas >= 2)
            sortFavoritesButton.setVisibility(View.VISIBLE);
        else
            sortFavoritesButton.setVisibility(View.GONE);
    }

    /**
     * Acts only on the transition from hidden to visible. It calls restorePage again only if the
     * page, its state and the player state all match the last snapshot, so a page or station
     * change made in between is not overridden.
     */
    public final void showAdContainer() {
        if (adContainer.getVisibility() != View.VISIBLE) {
            adContainer.setVisibility(View.VISIBLE);

            if (savedPosition[0] == viewPager.getCurrentItem() &&
                    savedPosition[1] == StationManager.getInstance().firstVisiblePosition(viewPager.getCurrentItem())) {

                if (lastStatus.equals((radioService != null ? radioService.getEstado() : "Reproductor.Estado.Inicial")))
                    restorePage();
            }
        }
    }

    /**
     * Checks visibility first, so repeated error broadcasts change nothing.
     */
    public final void hideAdContainer() {
        if (adContainer.getVisibility() != View.GONE)
            adContainer.setVisibility(View.GONE);
    }

    /**
     * Each dismiss helper checks for null and isShowing, so it can be called whether or not its
     * dialog was ever built.
     */
    public final void dismissUpdateDialog() {
        if (updateDialog != null && updateDialog.isShowing())
            updateDialog.dismiss();
    }
    
    public final void dismissAutoOffDialog() {
        if (autoOffPickerDialog != null && autoOffPickerDialog.isShowing())
            autoOffPickerDialog.dismiss();
    }

    public final void dismissStatusDialog() {
        if (autoOffStatusDialog != null && autoOffStatusDialog.isShowing())
            autoOffStatusDialog.dismiss();
    }
    
    public final void dismissHelpDialog() {
        if (helpDialog != null && helpDialog.isShowing())
            helpDialog.dismiss();
    }
    
    public final void dismissFootballDialog() {
        if (footballDialog != null && footballDialog.isShowing())
            footballDialog.dismiss();
    }

    public final void dismissRatingDialog() {
        if (ratingDialog != null && ratingDialog.isShowing())
            ratingDialog.dismiss();
    }

    public final void dismissTrackInfo() {
        if (trackInfoDialog != null && trackInfoDialog.isShowing())
            trackInfoDialog.dismiss();
    }

    /**
     * Closes seven dialogs and the drawer. onPause and onDestroy both call it.
     */
    public final void dismissAllDialogs() {
        dismissStatusDialog();
        dismissAutoOffDialog();
        dismissHelpDialog();
        dismissTrackInfo();
        dismissFootballDialog();
        dismissRatingDialog();
        dismissUpdateDialog();
        drawerLayout.closeDrawers();
    }

    /**
     * Shows the rating prompt only when updateRatingCounter has set ratingDue. Marking the launch
     * counted here keeps this session from adding to the launch counter.
     */
    public final void showRatingDialog() {
        if (ratingDue) {
            ((SesionApp)getApplicationContext()).setLaunchCounted(true);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.digCalificacionTitulo)
                    .content(R.string.digCalificacionDesc)
                    .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                    .contentGravity(GravityEnum.CENTER)
                    .positiveText(R.string.digCalificacionBotonAhora)
                    .negativeText(R.string.digCalificacionBotonLuego)
                    .neutralText(R.string.digCalificacionBotonNunca)
                    .cancelListener(this::onRatingCancelled)
                    .onPositive(this::onRateNow)
                    .onNeutral(this::onRateNever);

            ratingDialog = builder.build();
            ratingDialog.show();
        }
    }

    /**
     * Builds a new dialog only when none is showing. Otherwise the showing one just gets the new
     * message, and cancelable is ignored.
     */
    public final void showUpdateDialog(String message, boolean cancelable) {
        boolean showDialog = false;

        if (updateDialog == null)
            showDialog = true;
        else if (!updateDialog.isShowing())
            showDialog = true;

        if(showDialog) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.progress(true, 0)
                    .progressIndeterminateStyle(true)
                    .cancelable(cancelable)
                    .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                    .contentGravity(GravityEnum.CENTER);

            updateDialog = builder.build();
        }

        updateDialog.setContent(message);

        // While the rating prompt is pending, the dialog is built and filled but not shown. The
        // rating handlers show it later if a forced refresh is still running.
        if (!ratingDue) {
            if (updateDialog != null && !updateDialog.isShowing())
                updateDialog.show();
        }
    }
    
    /**
     * Offers 5 to 180 minutes in steps of 5, which makes 36 entries. The picker works on indices 0
     * to 35, with the strings as labels. The chosen index is read back through valores in
     * onAutoOffSelected, so index 3 means "20".
     */
    public final void showAutoOffPicker() {
        View mView = View.inflate(this, R.layout.activity_principal_dialogo_apagado_automatico, null);
        NumberPicker picker = mView.findViewById(R.id.number_picker);
        TextView texto = mView.findViewById(R.id.textoDialogoApagado);

        ArrayList<String> valores = new ArrayList<>();
        int apagadoInicio = 5;
        int apagadoFin = 180;

        for (int i = apagadoInicio; i <= apagadoFin; i += 5)
            valores.add(String.valueOf(i));

        // The first label is built for index 0, the same way updateAutoOffLabel builds it on every
        // change.
        texto.setText(getResources().getString(R.string.msjApagadoAutParte1) + valores.get(0) + ((Integer.parseInt(valores.get(0)) == 1) ? getResources().getString(R.string.txtMinuto) : getResources().getString(R.string.txtMinutos)));

        String[] valoresMostrados = valores.toArray(new String[valores.size()]);

        picker.setMinValue(0);
        picker.setMaxValue(valores.size() - 1);
        picker.setDisplayedValues(valoresMostrados);
        picker.setValue(0);
        picker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> updateAutoOffLabel(texto, valores, numberPicker, oldVal, newVal));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.txtApagarEn)
                .customView(mView, true)
                .positiveText(R.string.msjAceptar)
                .negativeText(R.string.msjCancelar)
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                .onPositive((dialog, which) -> onAutoOffSelected(valores, picker, dialog, which));

        autoOffPickerDialog = builder.build();
        autoOffPickerDialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Apagado Autom\u00e1tico");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    /**
     * Offers 1 to 120 in steps of 1, which makes 120 entries on indices 0 to 119. It opens at the
     * index saved by the previous choice, so getFootballIndex must stay within 0 to 119.
     */
    public final void showFootballDialog() {
        View mView = View.inflate(this, R.layout.activity_principal_dialogo_modo_futbol, null);
        NumberPicker picker = mView.findViewById(R.id.number_picker_modoFutbol);
        TextView texto = mView.findViewById(R.id.textoDialogoModoFutbol);

        ArrayList<String> valores = new ArrayList<>();
        int apagadoInicio = 1;
        int apagadoFin = 120;

        for (int i = apagadoInicio; i <= apagadoFin; i += 1)
            valores.add(String.valueOf(i));

        // Value 1, at index 0, takes the singular string; every other value takes the plural one.
        texto.setText(getResources().getString(R.string.txtModoFutbolPt1) + valores.get(0) + ((Integer.parseInt(valores.get(0)) == 1) ? getResources().getString(R.string.txtModoFutbolPt2Singular) : getResources().getString(R.string.txtModoFutbolPt2Plural)));

        String[] valoresMostrados = valores.toArray(new String[valores.size()]);

        picker.setMinValue(0);
        picker.setMaxValue(valores.size() - 1);
        picker.setDisplayedValues(valoresMostrados);
        picker.setValue(((SesionApp)getApplicationContext()).getFootballIndex());
        picker.setOnValueChangedListener((numberPicker, oldVal, newVal) -> updateFootballLabel(texto, valores, numberPicker, oldVal, newVal));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.txtModoFutbol)
                .customView(mView, true)
                .positiveText(R.string.msjAceptar)
                .negativeText(R.string.msjCancelar)
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                .onPositive((dialog, which) -> onFootballSelected(picker, valores, dialog, which));

        footballDialog = builder.build();
        footballDialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Modo F\u00fatbol");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    /**
     * Builds the track info dialog for the selected station and does nothing when none is
     * selected. Its star toggles the favorite, and refreshFavoriteButton and refreshStatus keep
     * the open dialog current afterwards.
     */
    public final void showTrackInfo() {
        if (radioService != null && radioService.hayEmisoraSeleccionada()) {
            View mView = View.inflate(this, R.layout.activity_principal_dialogo_trackinfo, null);
            TextView txtEmisora = mView.findViewById(R.id.txtTrackInfoLineaEmisora);
            TextView txtComentario = mView.findViewById(R.id.txtTrackInfoLineaComentario);
            TextoMarquesina txtEstado = mView.findViewById(R.id.txtTrackInfoLineaEstado);
            TextView bitrate = mView.findViewById(R.id.txtTrackInfoLineaBitRate);
            TextView samplerate = mView.findViewById(R.id.txtTrackInfoLineaSampleRate);
            TextView web = mView.findViewById(R.id.txtTrackInfoLineaWeb);
            ImageView favorita = mView.findViewById(R.id.imgTrackInfoFavorita);

            String msjEstado = radioService.getStatusText(true, false);

            favorita.setOnClickListener(this::onTrackFavoriteClick);

            int colorImg;

            if (radioService.getEmisora().isFavorite()) {
                favorita.setImageResource(R.drawable.ic_vector_card_favorito);
                colorImg = ThemeColors.getAccentColor(getApplicationContext());
            } else {
                favorita.setImageResource(R.drawable.ic_vector_card_favorito_off);
                colorImg = ThemeColors.getAccentLightColor(getApplicationContext());
            }

            favorita.setColorFilter(colorImg, PorterDuff.Mode.SRC_ATOP);

            txtEstado.setText(msjEstado);
            txtEmisora.setText(radioService.getEmisora().getName());
            txtComentario.setText(radioService.getEmisora().getComment());
            bitrate.setText(radioService.getBitrateText());
            samplerate.setText(radioService.getSampleRateText());
            web.setText(radioService.getEmisora().getWebsite());
            // Turns web addresses in the station's website text into links. The transparent
            // highlight removes the colored box on tap.
            Linkify.addLinks(web, Linkify.WEB_URLS);
            web.setHighlightColor(Color.TRANSPARENT);

            // The logo is filled before the dialog opens. trackLogoReceiver refreshes it later
            // while the dialog stays open.
            updateTrackInfoLogo(mView);

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(R.string.txttrackInfo_Informacion)
                    .customView(mView, true)
                    .positiveText(R.string.msjAceptar)
                    .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

            trackInfoDialog = builder.build();
            trackInfoDialog.show();

            Bundle bundle = new Bundle();
            bundle.putString("Accion", "Ver Track Info");
            Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
        }
    }

    /**
     * Shows the help dialog. LinkMovementMethod makes the links in the contact text respond to
     * taps. The logo image depends on the theme and is set only on Lollipop or newer.
     */
    public final void showHelpDialog() {
        View mView = View.inflate(this, R.layout.activity_principal_dialogo_ayuda, null);
        TextView correo = mView.findViewById(R.id.direccionCorreoAyuda);
        correo.setMovementMethod(LinkMovementMethod.getInstance());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            ImageView logo = mView.findViewById(R.id.logo_moldesbros);
            logo.setImageResource(ThemeColors.IsDarkTheme(getApplicationContext()) ? R.drawable.ic_imagen_logo_mb_transparente_blanco : R.drawable.ic_imagen_logo_mb_transparente_negro);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.optAyuda)
                .customView(mView, true)
                .positiveText(R.string.msjAceptar)
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

        helpDialog = builder.build();
        helpDialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Ayuda");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    /**
     * Colors the drawer from ThemeColors on Lollipop or newer. On older versions it hides the
     * appearance option instead, matching setupDrawer, which attaches that option's click listener
     * only on Lollipop or newer.
     */
    public final void styleMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout contenedor = findViewById(R.id.menu_lateral);
            View linea_sup = findViewById(R.id.separador_arriba_menulateral);
            View linea_inf = findViewById(R.id.separador_abajo_menulateral);

            contenedor.setBackground(new ColorDrawable(ThemeColors.getCardBackgroundColor(getApplicationContext())));
            linea_sup.setBackground(new ColorDrawable(ThemeColors.getSideMenuDividerColor(getApplicationContext())));
            linea_inf.setBackground(new ColorDrawable(ThemeColors.getSideMenuDividerColor(getApplicationContext())));

            if (ThemeColors.IsDarkTheme(getApplicationContext()))
                ((TextView)findViewById(R.id.titulo_menulateral)).setTextColor(ThemeColors.getPrimaryTextColor(getApplicationContext()));
        } else {
            appearanceButton.setVisibility(View.GONE);
        }

        // Dark themes tint the icons with the primary text color; light themes use the theme's
        // primary color.
        int colorIconos = ThemeColors.IsDarkTheme(getApplicationContext()) ? ThemeColors.getPrimaryTextColor(getApplicationContext()) : ThemeColors.getThemePrimaryColor(getApplicationContext());

        autoOffMenuIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        updateMenuIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        appearanceIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        shareIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        alarmMenuIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        sortIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        rateIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        requestIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        privacyIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        consentIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        helpIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        footballIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
        settingsIcon.setColorFilter(colorIconos, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Puts the banner view into its container, which stays hidden until bannerLoadedReceiver or a
     * closed drawer shows it. It runs right after setContentView, and before AdManager.init, in
     * onCreate.
     */
    public final void initAdContainer() {
        adContainer = findViewById(R.id.contenedorPublicidad);
        adContainer.setVisibility(View.GONE);
        adContainer.setBackgroundColor(ThemeColors.getListBackgroundColor(getApplicationContext()));
        adContainer.addView(AdManager.getInstance().getBannerView(this));
    }

    /**
     * Looks up every view, creates the pager adapter and wires the drawer toggle. styleMenu,
     * setupDrawer, registerAllReceivers and rebuildPager all rely on the fields set here, so
     * onCreate calls this first.
     */
    public final void initViews() {
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        Toolbar toolbar = findViewById(R.id.toolbar);

        viewPager = findViewById(R.id.paginador);
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not recreate their lists.
        viewPager.setOffscreenPageLimit(2);

        autoOffText = findViewById(R.id.menulateral_Texto_Apagado_Automatico);
        autoOffMenuIcon = findViewById(R.id.menulateral_ic_apagado_automatico);
        updateButton = findViewById(R.id.menulateral_boton_actualizar_emisoras);
        updateMenuIcon = findViewById(R.id.menulateral_ic_actualizar_emisoras);
        autoOffButton = findViewById(R.id.menulateral_boton_apagado_automatico);
        appearanceButton = findViewById(R.id.menulateral_boton_apariencia);
        appearanceIcon = findViewById(R.id.menulateral_ic_apariencia);
        shareButton = findViewById(R.id.menulateral_boton_compartir_app);
        shareIcon = findViewById(R.id.menulateral_ic_compartir_app);
        alarmButton = findViewById(R.id.menulateral_boton_despertador);
        alarmMenuIcon = findViewById(R.id.menulateral_ic_despertador);
        sortFavoritesButton = findViewById(R.id.menulateral_boton_ordenar_favoritos);
        sortIcon = findViewById(R.id.menulateral_ic_ordenar_favoritos);
        rateAppButton = findViewById(R.id.menulateral_boton_puntuar_app);
        rateIcon = findViewById(R.id.menulateral_ic_puntuar_app);
        requestStationButton = findViewById(R.id.menulateral_boton_solicitar_emisora);
        requestIcon = findViewById(R.id.menulateral_ic_solicitar_emisora);
        privacyButton = findViewById(R.id.menulateral_boton_politica_privacidad);
        consentButton = findViewById(R.id.menulateral_boton_formulario_consentimiento);
        // AdManager decides whether the consent entry is visible at start. hideConsentReceiver can
        // hide it later.
        consentButton.setVisibility(AdManager.getInstance().getConsentMenuVisibility());
        privacyIcon = findViewById(R.id.menulateral_ic_politica_privacidad);
        consentIcon = findViewById(R.id.menulateral_ic_formulario_consentimiento);
        helpButton = findViewById(R.id.menulateral_boton_ayuda);
        footballButton = findViewById(R.id.menulateral_boton_modoFutbol);
        helpIcon = findViewById(R.id.menulateral_ic_ayuda);
        footballIcon = findViewById(R.id.menulateral_ic_modofutbol);
        settingsButton = findViewById(R.id.menulateral_boton_configuracion);
        settingsIcon = findViewById(R.id.menulateral_ic_configuracion);
        drawerLayout = findViewById(R.id.drawerLayout);
        tabLayout = findViewById(R.id.tab_layout);
        loadingSpinner = findViewById(R.id.spinner_Cargando);
        autoOffIcon = findViewById(R.id.ic_apagado_automatico);
        alarmIcon = findViewById(R.id.ic_despertador);
        viewModeIcon = findViewById(R.id.ic_modoVista);
        searchIcon = findViewById(R.id.ic_searchview);
        playPauseButton = findViewById(R.id.iconofilaemisora);
        favoriteButton = findViewById(R.id.iconofavorito);
        messageText = findViewById(R.id.txtMensaje);
        subMessageText = findViewById(R.id.txtSubMensaje);
        messageText.setOnClickListener(this::onMessageClick);
        subMessageText.setOnClickListener(this::onSubMessageClick);

        setSupportActionBar(toolbar);
        adapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        pendingAction = 0;
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tints the spinner white with SRC_IN, which keeps the drawable's shape.
        loadingSpinner.getIndeterminateDrawable().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
        loadingSpinner.setVisibility(View.GONE);
        // A marquee text only scrolls while selected.
        subMessageText.setSelected(true);

        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.abrir_panel_lateral, R.string.cerrar_panel_lateral);
        drawerLayout.addDrawerListener(mDrawerToggle);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        mDrawerToggle.syncState();
    }

    /**
     * Menu buttons only record pendingAction and close the drawer. The listener's onDrawerClosed
     * then runs the chosen option and resets pendingAction to 0, so each option runs once per
     * click.
     */
    public final void setupDrawer() {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {}

            @Override
            public void onDrawerClosed(View drawerView) {
                switch (pendingAction) {
                    case 1:
                        Bundle bundleActualizarEmisoras = new Bundle();
                        bundleActualizarEmisoras.putString("Accion", "Actualizar Emisoras");
                        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleActualizarEmisoras);

                        showUpdateDialog(getString(R.string.msjActualizandoEmisoras), true);
                        // A manual update passes false, while onCreate passes true only when no
                        // station files exist.
                        StationManager.getInstance().loadStations(getApplicationContext(), false);
                        break;
                    case 2:
                        // The same option toggles. With a schedule it cancels at once: the icon,
                        // the session flag and the service timer are all cleared. Without one it
                        // opens the picker.
                        if (((SesionApp)getApplicationContext()).isApagadoProgramado()) {
                            Bundle bundleCancelarApagadoAutomatico = new Bundle();
                            bundleCancelarApagadoAutomatico.putString("Accion", "Cancelar Apagado Autom\u00e1tico");
                            Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleCancelarApagadoAutomatico);

                            layoutAutoOffIcon(null, false);
                            ((SesionApp)getApplicationContext()).setApagadoProgramado(false);

                            if (radioService != null)
                                radioService.OffAutomatico_cancelar();
                        } else
                            showAutoOffPicker();

                        break;
                    case 3:
                        Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
                        String msjCompartir = CountryConfig.getShareAppDescription(getApplicationContext()) + "\n" + CountryConfig.getPlayStoreUrl(getApplicationContext());

                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                                .getString(R.string.accCompartirAppAsunto));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, msjCompartir);

                        Bundle bundleCompartirApp = new Bundle();
                        bundleCompartirApp.putString("Accion", "Compartir App");
                        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleCompartirApp);

                        startActivity(Intent.createChooser(sendIntent, getResources()
                                .getString(R.string.accCompartirAppTitulo)));
                        break;
                    case 4:
                        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is
                        // required. The custom transition is applied only below UPSIDE_DOWN_CAKE.
                        // Options 8, 10 and 11 follow the same pattern.
                        Intent activityDespertador = new Intent(getApplicationContext(), ActivityDespertador.class)
                                .setPackage(getPackageName())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(activityDespertador);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
                        break;
                    case 5:
                        Bundle bundleSortFavorites = new Bundle();
                        bundleSortFavorites.putString("Accion", "Ordenar Favoritos");
                        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleSortFavorites);

                        // On the favorites page, 1 in Ireland and 2 elsewhere, the favorites are
                        // saved at once.
                        if (viewPager.getCurrentItem() == (CountryConfig.isIreland() ? 1 : 2))
                            StationManager.getInstance().saveFavorites(getApplicationContext());
                        else {
                            // Sorting runs once the pager settles on the favorites page
                            sortingFavorites = true;
                            setPagerItem(CountryConfig.isIreland() ? 1 : 2);
                        }
                        break;
                    case 6:
                        Bundle bundleRatingApp = new Bundle();
                        bundleRatingApp.putString("Accion", "Puntuar App");
                        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleRatingApp);

                        // With no app able to open the market address, ActivityNotFoundException
                        // is caught and nothing happens.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(CountryConfig.getMarketUrl(getApplicationContext()))));
                        } catch (ActivityNotFoundException ex) { }
                        break;
                    case 7:
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@correo.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, CountryConfig.getStationRequestSubjectText(getApplicationContext()));
                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txtCuerpoEmail));

                        Bundle bundleSolicitarEmisora = new Bundle();
                        bundleSolicitarEmisora.putString("Accion", "Solicitar Emisora");
                        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleSolicitarEmisora);

                        // Without a mail app, a toast shows instead of a crash.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            new ToastHelper().show(getApplicationContext(), getResources().getString(R.string.noHayClientesCorreo), Toast.LENGTH_SHORT);
                        }
                        break;
                    case 8:
                        Intent activityPrivacidad = new Intent(getApplicationContext(), ActivityPrivacidad.class)
                                .setPackage(getPackageName())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(activityPrivacidad);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
                        break;
                    case 9:
                        showHelpDialog();
                        break;
                    case 10:
                        Intent activityConfiguracion = new Intent(getApplicationContext(), ActivityConfiguracion.class)
                                .setPackage(getPackageName())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(activityConfiguracion);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
                        break;
                    case 11:
                        Intent activityApariencia = new Intent(getApplicationContext(), ActivityApariencia.class)
                                .setPackage(getPackageName())
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(activityApariencia);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
                        break;
                    case 12:
                        showFootballDialog();
                        break;
                    case 13:
                        // true is passed here, while onResume passes false.
                        AdManager.getInstance().showConsentForm(ActivityPrincipal.this, true);
                        break;
                }

                // Runs after every case, including a plain close with pendingAction 0, so an
                // option never runs twice.
                pendingAction = 0;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer comes to rest closed, the banner paused during
                // the slide is resumed and shown again.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (!drawerLayout.isOpen()) {
                        AdManager.getInstance().resumeBanner();
                        showAdContainer();
                    }
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The banner pauses and hides as soon as the drawer starts moving.
                // onDrawerStateChanged brings it back once the drawer settles closed.
                if(adContainer.getVisibility()!=View.GONE) {
                    AdManager.getInstance().pauseBanner();
                    hideAdContainer();
                }
            }
        });

        updateButton.setOnClickListener(this::onUpdateClick);
        autoOffButton.setOnClickListener(this::onAutoOffMenuClick);
        // Below Lollipop the appearance option is hidden by styleMenu and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) appearanceButton.setOnClickListener(this::onAppearanceClick);
        shareButton.setOnClickListener(this::onShareClick);
        alarmButton.setOnClickListener(this::onAlarmClick);
        sortFavoritesButton.setOnClickListener(this::onSortClick);
        rateAppButton.setOnClickListener(this::onRateAppClick);
        requestStationButton.setOnClickListener(this::onRequestClick);
        privacyButton.setOnClickListener(this::onPrivacyClick);
        consentButton.setOnClickListener(this::onConsentClick);
        helpButton.setOnClickListener(this::onHelpClick);
        footballButton.setOnClickListener(this::onFootballClick);
        settingsButton.setOnClickListener(this::onSettingsClick);

        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        autoOffIcon.setOnClickListener(this::onAutoOffIconClick);
        viewModeIcon.setOnClickListener(this::onViewModeClick);
        searchIcon.setOnClickListener(this::onSearchClick);
        alarmIcon.setOnClickListener(this::onAlarmIconClick);

        pageListener = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // Sorting waits for SCROLL_STATE_IDLE so the save happens after the pager reaches
                // the favorites page that option 5 asked for.
                if (state == ViewPager2.SCROLL_STATE_IDLE && sortingFavorites) {
                    StationManager.getInstance().saveFavorites(getApplicationContext());
                    sortingFavorites = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The sort option's visibility is re-checked on every page change.
                updateSortVisibility();
            }
        };
    }

    /**
     * Registers the twelve receivers as not exported, so they only receive this app's own
     * broadcasts; the senders in this class set the package. From UPSIDE_DOWN_CAKE the platform
     * call needs the export flag, and on older versions ContextCompat applies it.
     */
    public final void registerAllReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(playerChangedReceiver, new IntentFilter("Reproductor.Notificar.Cambios"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(updateFinishedReceiver, new IntentFilter("Activity.FinProceso.Actualizar.Emisoras"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(favoriteReceiver, new IntentFilter("Activity.Marca.Favorito"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(selectStationReceiver, new IntentFilter("Activity.Seleccionar.Emisora"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(hideAlarmReceiver, new IntentFilter("Activity.Ocultar.Icono.Despertador"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(playStationReceiver, new IntentFilter("Activity.Reproducir.Emisora"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(trackLogoReceiver, new IntentFilter("Activity.Info.Usar.Logo.Caratula"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(bannerLoadedReceiver, new IntentFilter("Publicidad.Banner.Cargado"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(bannerErrorReceiver, new IntentFilter("Publicidad.Banner.Error"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(playingAdReceiver, new IntentFilter("Publicidad.Reproduciendo.Emisora"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(interstitialCheckReceiver, new IntentFilter("Publicidad.Check.Carga.Interstitial"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(hideConsentReceiver, new IntentFilter("Publicidad.Ocultar.Menu.Formulario.Consentimiento"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, playerChangedReceiver, new IntentFilter("Reproductor.Notificar.Cambios"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, updateFinishedReceiver, new IntentFilter("Activity.FinProceso.Actualizar.Emisoras"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, favoriteReceiver, new IntentFilter("Activity.Marca.Favorito"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, selectStationReceiver, new IntentFilter("Activity.Seleccionar.Emisora"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, hideAlarmReceiver, new IntentFilter("Activity.Ocultar.Icono.Despertador"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, playStationReceiver, new IntentFilter("Activity.Reproducir.Emisora"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, trackLogoReceiver, new IntentFilter("Activity.Info.Usar.Logo.Caratula"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, bannerLoadedReceiver, new IntentFilter("Publicidad.Banner.Cargado"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, bannerErrorReceiver, new IntentFilter("Publicidad.Banner.Error"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, playingAdReceiver, new IntentFilter("Publicidad.Reproduciendo.Emisora"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, interstitialCheckReceiver, new IntentFilter("Publicidad.Check.Carga.Interstitial"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, hideConsentReceiver, new IntentFilter("Publicidad.Ocultar.Menu.Formulario.Consentimiento"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // The same pageListener is handed to unregisterOnPageChangeCallback in unregisterAll.
        viewPager.registerOnPageChangeCallback(pageListener);
    }

    /**
     * Counts at most one launch per session toward the rating prompt, and none once the user has
     * answered it. Example: stored 3 gives contador 4, which is saved, and the session is marked
     * counted. Stored 14 gives 15, which only sets ratingDue, leaving the stored count at 14 until
     * a choice in the prompt is stored.
     */
    public final void updateRatingCounter() {
        long contador = AppSettings.getInstance().getContadorInicios(getApplicationContext()) + 1;

        // isLaunchCounted lives in SesionApp, which onDestroy clears only on a real finish, so
        // recreating the activity does not count twice.
        if (!AppSettings.getInstance().getNoMostrarMas(getApplicationContext()) && !((SesionApp)getApplicationContext()).isLaunchCounted())
            if (contador >= 15) ratingDue = true;
            else {
                ((SesionApp)getApplicationContext()).setLaunchCounted(true);
                AppSettings.getInstance().setContadorInicios(getApplicationContext(), contador);
            }
    }

    /**
     * The Timer thread only sends a broadcast every 2000 ms, starting with no delay.
     * interstitialCheckReceiver then does the ad work on the main thread.
     */
    public final void startInterstitialTimer() {
        if (interstitialTimer == null) {
            TimerTask interstitialCheckTask = new TimerTask() {
                @Override
                public void run() {
                    Intent refrescarPublicidad = new Intent("Publicidad.Check.Carga.Interstitial")
                            .setPackage(getPackageName())
                            .putExtra("App_Flavor", CountryConfig.getFlavor());
                    sendBroadcast(refrescarPublicidad);
                }
            };

            interstitialTimer = new Timer();
            interstitialTimer.scheduleAtFixedRate(interstitialCheckTask, 0, 2000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled and
     * startInterstitialTimer builds a new one.
     */
    public final void cancelInterstitialTimer() {
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
            interstitialTimer = null;
        }
    }

    /**
     * Chooses the page after a layout pass or a service bind. A rebuild returns to savedPage.
     * Otherwise the list scrolls to the playing station, or the session's first start page is
     * applied once. Example: with IniciarEnFavoritos set and no favorites, page 0 opens.
     */
    public final void restorePage() {
        if (initialized) {
            if (returnToSavedPage) {
                returnToSavedPage = false;
                // The interstitial flag is left as it is on this path.
                setPagerItem(savedPage);
            } else {
                // The playing station's id is passed to openStationById. This path
                // is skipped while isInterstitialShown is true, so the list does not jump after an
                // ad.
                if (radioService != null && radioService.isPlaying() && !AdManager.getInstance().isInterstitialShown())
                    openStationById(radioService.getEmisora().getId());
                else if(!((SesionApp)getApplicationContext()).isInitialPageSet()) {
                    ((SesionApp)getApplicationContext()).setInitialPageSet(true);

                    if (AppSettings.getInstance().getIniciarEnFavoritos(getApplicationContext()))
                        if (!StationManager.getInstance().getFavorites().isEmpty())
                            setPagerItem(CountryConfig.isIreland() ? 1 : 2);
                        else
                            setPagerItem(0);
                    else
                        setPagerItem(0);
                }

                AdManager.getInstance().setInterstitialShown(false);
            }

            // Snapshot of page index, page state and player state. showAdContainer compares against
            // it to decide whether restoring again is still valid.
            if (viewPager != null) {
                savedPosition[0] = viewPager.getCurrentItem();
                savedPosition[1] = StationManager.getInstance().firstVisiblePosition(viewPager.getCurrentItem());
            }

            // Uses the same default as showAdContainer, so an unbound service compares as unchanged.
            lastStatus = radioService != null ? radioService.getEstado() : "Reproductor.Estado.Inicial";
        }
    }

    /**
     * Tab titles come from pageTitle, so Ireland's page 1 reads as favorites.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(pageTitle(position));
    }

    /**
     * Runs on every layout pass of the pager. The initialized guard limits the work to the first
     * pass after each rebuildPager, which resets the flag to false. Until that pass,
     * openStationById and restorePage do nothing.
     */
    private void onPagerLaidOut() {
        if (!initialized) {
            initialized = true;
            // The playing flags are set before restorePage scrolls to the station.
            markStationPlaying();
            restorePage();
        }
    }

    /**
     * Tapping the station name or the status line opens the same track info dialog.
     */
    private void onMessageClick(View view) {
        showTrackInfo();
    }

    private void onSubMessageClick(View view) {
        showTrackInfo();
    }

    /**
     * Drawer buttons map to pendingAction values: 1 update, 2 auto-off, 3 share, 4 alarm, 5 sort,
     * 6 rate, 7 request station, 8 privacy, 9 help, 10 settings, 11 appearance, 12 football mode,
     * 13 consent form.
     */
    private void onUpdateClick(View view) {
        pendingAction = 1;
        drawerLayout.closeDrawers();
    }

    private void onAutoOffMenuClick(View view) {
        pendingAction = 2;
        drawerLayout.closeDrawers();
    }

    private void onSortClick(View view) {
        pendingAction = 5;
        drawerLayout.closeDrawers();
    }

    private void onShareClick(View view) {
        pendingAction = 3;
        drawerLayout.closeDrawers();
    }

    private void onAlarmClick(View view) {
        pendingAction = 4;
        drawerLayout.closeDrawers();
    }

    private void onAppearanceClick(View view) {
        pendingAction = 11;
        drawerLayout.closeDrawers();
    }

    private void onRateAppClick(View view) {
        pendingAction = 6;
        drawerLayout.closeDrawers();
    }

    private void onRequestClick(View view) {
        pendingAction = 7;
        drawerLayout.closeDrawers();
    }

    private void onPrivacyClick(View view) {
        pendingAction = 8;
        drawerLayout.closeDrawers();
    }

    private void onConsentClick(View view) {
        pendingAction = 13;
        drawerLayout.closeDrawers();
    }

    private void onHelpClick(View view) {
        pendingAction = 9;
        drawerLayout.closeDrawers();
    }

    private void onFootballClick(View view) {
        pendingAction = 12;
        drawerLayout.closeDrawers();
    }

    private void onSettingsClick(View view) {
        pendingAction = 10;
        drawerLayout.closeDrawers();
    }

    /**
     * The interstitial is shown only when the tap stops playback, which means the state was still
     * "Reproductor.Estado.Reproduciendo" before playPause. Starting playback shows no ad here.
     */
    private void onPlayPauseClick(View view) {
        if (radioService != null) {
            if (radioService.getEstado().equals("Reproductor.Estado.Reproduciendo"))
                AdManager.getInstance().showInterstitial(ActivityPrincipal.this);

            // The simple class name tells playPause which screen the request came from.
            radioService.playPause(getClass().getSimpleName());
        }
    }

    /**
     * Needs a selected station. The button's new look arrives through favoriteReceiver.
     */
    private void onFavoriteClick(View view) {
        if (radioService != null && radioService.hayEmisoraSeleccionada())
            StationManager.getInstance().toggleFavorite(radioService.getEmisora(), getApplicationContext());
    }

    private void onAutoOffIconClick(View view) {
        showAutoOffStatus();
    }

    /**
     * The icon shows the mode a tap would switch to. Example: with grid on, the stored value
     * becomes list and the icon shows grid, matching what onResume sets for list mode.
     * rebuildPager then redraws the lists in the new mode.
     */
    private void onViewModeClick(View view) {
        boolean modoGrid = AppSettings.getInstance().getInterfazModoGrid(getApplicationContext());
        viewModeIcon.setImageResource(modoGrid ? R.drawable.ic_vector_toolbar_vista_grid : R.drawable.ic_vector_toolbar_vista_lista);
        AppSettings.getInstance().setInterfazModoGrid(getApplicationContext(), !modoGrid);

        rebuildPager();
    }

    private void onSearchClick(View view) {
        Intent buscadorActivity = new Intent(getApplicationContext(), ActivityBuscador.class).setPackage(getPackageName());
        startActivity(buscadorActivity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
    }

    /**
     * The toast text comes from AlarmScheduler.getTimeUntilText.
     */
    private void onAlarmIconClick(View view) {
        new ToastHelper().show(getApplicationContext(), AlarmScheduler.getTimeUntilText(getApplicationContext()), Toast.LENGTH_SHORT);
    }

    /**
     * No choice is stored, so a later launch can set ratingDue again. With showUpdateDialog no
     * longer held back, a forced refresh still running gets its dialog.
     */
    private void onRatingCancelled(DialogInterface dialogInterface) {
        ratingDue = false;

        if (StationManager.getInstance().isRefreshing() && StationManager.getInstance().isForced())
            showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);
    }

    private void onRateNow(MaterialDialog materialDialog, DialogAction which) {
        // "Now" and "Never" both store rated with a timestamp. Either answer hides the prompt for
        // 100 days, until checkTrialPeriod clears it.
        AppSettings.getInstance().setNoMostrarMas(getApplicationContext(), true);
        AppSettings.getInstance().setFechaNoMostrarValorarApp(getApplicationContext(), Calendar.getInstance().getTimeInMillis());
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CountryConfig.getMarketUrl(getApplicationContext()))));

        ratingDue = false;

        if (StationManager.getInstance().isRefreshing() && StationManager.getInstance().isForced())
            showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);
    }

    /**
     * Same as "Now" except that the market page is not opened.
     */
    private void onRateNever(MaterialDialog materialDialog, DialogAction which) {
        AppSettings.getInstance().setNoMostrarMas(getApplicationContext(), true);
        AppSettings.getInstance().setFechaNoMostrarValorarApp(getApplicationContext(), Calendar.getInstance().getTimeInMillis());

        ratingDue = false;

        if (StationManager.getInstance().isRefreshing() && StationManager.getInstance().isForced())
            showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);
    }

    /**
     * The stop button of the status dialog. With no bound service nothing changes, and the
     * schedule stays active.
     */
    private void onAutoOffStatusCancel(MaterialDialog dialog, DialogAction which) {
        if (radioService != null) {
            ((SesionApp)getApplicationContext()).setApagadoProgramado(false);
            Bundle bundleCancelarApagadoAutomatico = new Bundle();
            bundleCancelarApagadoAutomatico.putString("Accion", "Cancelar Apagado Autom\u00e1tico");
            Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleCancelarApagadoAutomatico);

            radioService.OffAutomatico_cancelar();
        }
    }

    /**
     * The dismiss listener of the auto-off status dialog. It stops the countdown so it no
     * longer writes to the closed dialog's text.
     */
    private void onAutoOffStatusDismissed(DialogInterface dialogInterface) {
        cancelAutoOffCountdown();
    }

    /**
     * Saves the index so the next dialog opens on it. The value is multiplied by 1000, so index
     * 44, "45", gives 45000. The analytics text is trimmed so it has no trailing space when no
     * station is selected.
     */
    private void onFootballSelected(NumberPicker picker, ArrayList<String> valores, MaterialDialog dialog, DialogAction which) {
        if (radioService != null) {
            ((SesionApp)getApplicationContext()).setFootballIndex(picker.getValue());
            radioService.cargaTemporizadorFutbol(Long.parseLong(valores.get(picker.getValue())) * 1000);
            Bundle bundleModoFutbol = new Bundle();
            bundleModoFutbol.putString("Accion", ("Iniciar Modo F\u00fatbol " + (radioService != null && radioService.hayEmisoraSeleccionada() ? radioService.getEmisora().getName() : "")).trim());
            Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleModoFutbol);
        }
    }

    /**
     * Converts the chosen minutes to milliseconds. Index 3, "20", gives 20 * 60 * 1000 = 1,200,000
     * ms.
     */
    private void onAutoOffSelected(ArrayList<String> valores, NumberPicker picker, MaterialDialog dialog, DialogAction which) {
        if (radioService != null) {
            radioService.Set_OffAutomatico(Long.parseLong(valores.get(picker.getValue())) * 60 * 1000, false);
            Bundle bundleApagadoAutomatico = new Bundle();
            bundleApagadoAutomatico.putString("Accion", "Programar Apagado Autom\u00e1tico " + valores.get(picker.getValue()) + " min.");
            Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundleApagadoAutomatico);
        }
    }

    /**
     * Toggles the station shown in the track info dialog, which only exists while a station is
     * selected.
     */
    private void onTrackFavoriteClick(View view) {
        StationManager.getInstance().toggleFavorite(radioService.getEmisora(), getApplicationContext());
    }

    /**
     * Rebuilds the label from the new index. The singular string is used only when the value is 1.
     */
    private void updateFootballLabel(TextView texto, ArrayList<String> valores, NumberPicker picker, int oldVal, int newVal) {
        texto.setText(getResources().getString(R.string.txtModoFutbolPt1) + valores.get(newVal) + ((Integer.parseInt(valores.get(newVal)) == 1) ? getResources().getString(R.string.txtModoFutbolPt2Singular) : getResources().getString(R.string.txtModoFutbolPt2Plural)));
    }

    private void updateAutoOffLabel(TextView texto, ArrayList<String> valores, NumberPicker picker, int oldVal, int newVal) {
        texto.setText(getResources().getString(R.string.msjApagadoAutParte1) + valores.get(newVal) + ((Integer.parseInt(valores.get(newVal)) == 1) ? getResources().getString(R.string.txtMinuto) : getResources().getString(R.string.txtMinutos)));
    }

    /**
     * Shows the service's large logo on the card background color. In dark themes the image alpha
     * is 180 of 255, which dims it. Each dialog inflates a new view, so an earlier alpha does not
     * carry over.
     */
    public final void updateTrackInfoLogo(View mView) {
        if (radioService != null) {
            if (radioService.hayEmisoraSeleccionada()) {
                ImageView logo = mView.findViewById(R.id.trackInfoLogo);
                Bitmap imagen = radioService.getLogoGrande();
                logo.setBackgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

                logo.setImageBitmap(imagen);

                if(ThemeColors.IsDarkTheme(getApplicationContext()))
                    logo.setImageAlpha(180);
            }
        }
    }

    /**
     * Formats a duration as mm:ss, adding hh: only when hours are above zero. Example: 3,725,000
     * ms gives "01:02:05" and 65,000 ms gives "01:05". Hours wrap at 24, so 90,000,000 ms (25 h)
     * gives "01:00:00".
     */
    public final String formatTime(long millis) {
        String time = "";
        long hh = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long mm = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long ss = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        if (hh > 0)
            time = String.format(Locale.US, "%02d", hh) + ":";

        time = time + String.format(Locale.US, "%02d", mm) + ":";
        time = time + String.format(Locale.US, "%02d", ss);

        return time;
    }

    public final void showAutoOffStatus() {
        // The remaining time is read once. After that the countdown counts it down on its own.
        long resto = ((SesionApp)getApplicationContext()).getFinApagado() - Calendar.getInstance().getTimeInMillis();
        View mView = View.inflate(this, R.layout.activity_principal_dialogo_apagado_automatico_estado, null);
        TextView texto = mView.findViewById(R.id.txtTiempoRestante);
        texto.setTextColor(ThemeColors.getAccentColor(getApplicationContext()));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The continue button only closes the dialog. Closing it by any route runs
        // onAutoOffStatusDismissed, which stops the countdown.
        builder.title(R.string.txtApagarEn)
                .customView(mView, true)
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                .contentGravity(GravityEnum.CENTER)
                .positiveText(R.string.txtContinuar)
                .positiveColor(ThemeColors.getThemePrimaryColor(getApplicationContext()))
                .negativeText(R.string.txtDetener)
                .negativeColor(ThemeColors.getThemePrimaryColor(getApplicationContext()))
                .dismissListener(this::onAutoOffStatusDismissed)
                .onNegative(this::onAutoOffStatusCancel);

        autoOffStatusDialog = builder.build();
        autoOffStatusDialog.show();

        // A new timer is created on each showing and ticks every 1000 ms with the remaining time.
        // If resto is already 0 or less, CountDownTimer finishes at once without a tick, and
        // onFinish does nothing.
        autoOffCountdown = new CountDownTimer(resto, 1000) {
            public void onTick(long millisUntilFinished) {
                String mensaje = formatTime(millisUntilFinished);
                texto.setText(mensaje);
            }

            public void onFinish() { }
        };

        autoOffCountdown.start();
    }

    /**
     * The null check lets the dismiss listener, updateAutoOffUi and onDestroy all call this
     * without trouble.
     */
    public final void cancelAutoOffCountdown() {
        if (autoOffCountdown != null) {
            autoOffCountdown.cancel();
            autoOffCountdown = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only sends the app to the background: finishing would stop the player in onDestroy.
        moveTaskToBack(true);
    }

    /**
     * The order matters. The splash screen is installed before super.onCreate, the layout is set
     * before anything looks up views, initViews runs before the methods that use its fields, and
     * receivers are registered before the possible early return. Then stations load from the
     * network, or from disk, or the pager is built at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        updateRatingCounter();
        initAdContainer();
        AdManager.getInstance().init(ActivityPrincipal.this);
        NetworkMonitor.getInstance().start(getApplicationContext(), "Origen.Monitor.Activity");

        checkAlarm();
        sendSettingsToAnalytics();
        initViews();
        styleMenu();
        setupDrawer();
        registerAllReceivers();
        checkTrialPeriod();

        // With no local station data, a non-cancelable update dialog is shown and the update is
        // run with true. With local data the stations load from disk, and a refresh runs with
        // false only when StationFiles.isUpdateDue allows it.
        if (!StationManager.getInstance().isFeaturedReady()) {
            if (StationManager.getInstance().hasCachedFiles(getApplicationContext()) == false) {
                showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);
                StationManager.getInstance().loadStations(getApplicationContext(), true);
            } else {
                StationManager.getInstance().refreshAsync(getApplicationContext());

                if (!StationFiles.isUpdateDue(getApplicationContext()))
                    return;

                StationManager.getInstance().loadStations(getApplicationContext(), false);
            }
        } else if (StationManager.getInstance().isRefreshing() && StationManager.getInstance().isForced())
            showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);
        else
            rebuildPager();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before super.onDestroy.
        AdManager.getInstance().destroyBanner();
        super.onDestroy();
        // The same origin label was passed to NetworkMonitor.start in onCreate.
        NetworkMonitor.getInstance().stop("Origen.Monitor.Activity");
        cancelInterstitialTimer();
        cancelAutoOffCountdown();
        dismissAllDialogs();

        // On a configuration change the player service, the ads and the session survive. On a real
        // finish, notifications are cancelled, the service is stopped, the ads are released and
        // SesionApp is cleared, which resets the session flags.
        if (!isChangingConfigurations()) {
            NotificationManagerCompat.from(getApplicationContext()).cancelAll();
            stopService(new Intent(getApplicationContext(), CountryConfig.getPlayerClass()).setPackage(getPackageName()));
            AdManager.getInstance().releaseInterstitial();
            AdManager.getInstance().releaseAds();
            ((SesionApp) getApplicationContext()).clearSession();
        }

        // Runs last, after the dialogs are closed.
        unregisterAll();
    }

    @Override
    public void onPause() {
        // The banner pauses before super.onPause. Dialogs and the drawer close, and with
        // activityResumed false and the timer cancelled, no interstitial is shown or checked while
        // the app is in the background.
        AdManager.getInstance().pauseBanner();
        super.onPause();
        dismissAllDialogs();
        activityResumed = false;
        cancelInterstitialTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdManager.getInstance().resumeBanner();
        activityResumed = true;
        // The interstitial checks restart. Their first tick fires at once because the timer's
        // delay is 0.
        startInterstitialTimer();
        showRatingDialog();
        // false is passed here, while drawer option 13 passes true.
        AdManager.getInstance().showConsentForm(ActivityPrincipal.this, false);

        // Covers a forced refresh that started while the activity was away.
        if (StationManager.getInstance().isRefreshing() && StationManager.getInstance().isForced())
            showUpdateDialog(getString(R.string.msjActualizandoEmisoras), false);

        // The alarm icon shows only when scheduling is allowed and the alarm setting is on.
        // Otherwise it is hidden, and the auto-off icon moves to the smaller margin.
        boolean hayDespertador = AlarmScheduler.canSchedule(getApplicationContext(), "ActivityPrincipal:onResume()") && AppSettings.getInstance().getAlarmaActiva(getApplicationContext());

        if(hayDespertador)
            layoutAutoOffIcon(true, null);
        else
            layoutAutoOffIcon(false, null);

        // The icon shows the other mode: grid on shows the list icon, as onViewModeClick also
        // does.
        viewModeIcon.setImageResource(AppSettings.getInstance().getInterfazModoGrid(getApplicationContext()) ? R.drawable.ic_vector_toolbar_vista_lista : R.drawable.ic_vector_toolbar_vista_grid);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Both calls read radioService, which is only usable once bound. restorePage still does
        // nothing until the pager's first layout pass.
        refreshStatus();
        restorePage();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag here lets restorePage scroll to the playing station again after the
        // activity has been stopped.
        AdManager.getInstance().setInterstitialShown(false);
    }
}
