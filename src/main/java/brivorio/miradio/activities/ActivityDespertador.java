/*
 * Alarm settings screen where the user picks a time, weekdays, a station and a volume, and turns
 * the alarm on or off with a switch. Each choice is written to AppSettings or AlarmScheduler as
 * soon as it is made. saveTime and saveDays rewrite the stored time and, while the switch is on,
 * reschedule through activateAlarm. Two broadcast receivers refresh the station card or turn the
 * switch off when a broadcast carrying this build's flavor arrives. onCreate must run initViews
 * before loadAlarmState and applyThemeColors, because both read the view fields that initViews
 * fills.
 */
package brivorio.miradio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import app.alarm.AlarmScheduler;
import analytics.Analytics;
import app.config.CountryConfig;
import images.ImageLoader;
import model.Station;
import app.settings.AppSettings;
import app.theme.ThemeColors;
import app.ui.ToastHelper;

import com.kyleduo.switchbutton.SwitchButton;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import brivorio.miradio.controles.TextoMarquesina;
import brivorio.miradiode.R;

import base.BaseActivity;

public class ActivityDespertador extends BaseActivity {

    /**
     * Time used as the picker's starting value, set only by loadAlarmState; onTimeSet writes the
     * new pick to storage and timeText but not to these fields.
     */
    public int hour;
    public int minute;

    public MaterialDialog warningDialog;
    public MaterialDialog permissionDialog;

    public ImageView ivStationLogo;
    public TextoMarquesina tvStationName;
    public TextoMarquesina tvSelectedStationName;
    public TextView tvDays;
    public TextView tvTime;
    public SwitchButton switchAlarm;
    public AudioManager audioManager;

    /**
     * Broadcasts with no App_Flavor extra, or with a value other than CountryConfig.getFlavor(),
     * are ignored, so only this flavor's selection refreshes the station card.
     */
    public final BroadcastReceiver stationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flavor = (intent != null && intent.hasExtra("App_Flavor")) ? intent.getStringExtra("App_Flavor") : null;
            if (flavor != null && flavor.equals(CountryConfig.getFlavor())) {
                updateStationView();
            }
        }
    };

    /**
     * Opens the station search screen limited to this package; no result is read back here. The
     * legacy transition is applied only below API 34.
     */
    private void openStationPicker(View v) {
        startActivity(new Intent(getApplicationContext(), ActivityBuscadorDespertador.class).setPackage(getPackageName()));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overridePendingTransition(R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
        }
    }

    /**
     * When a station is stored, hides the placeholder name, shows the selected name and loads its
     * logo. With no station it changes nothing, so the layout's default views stay visible.
     */
    public final void updateStationView() {
        Station station = AppSettings.getInstance().getEmisoraDespertador(getApplicationContext());
        if (station != null) {
            ivStationLogo.setVisibility(View.VISIBLE);
            tvStationName.setVisibility(View.GONE);
            tvSelectedStationName.setText(station.getName());
            tvSelectedStationName.setVisibility(View.VISIBLE);
            ImageLoader.getInstance(getApplicationContext()).load(station.getImageUrl(), ivStationLogo, 20);
        }
    }

    /**
     * Unchecking a checked switch fires onAlarmSwitchChanged, which also disables the scheduled
     * alarm. The null check covers calls made before initViews has assigned the switch.
     */
    public final void uncheckAlarmSwitch() {
        if (switchAlarm != null) switchAlarm.setChecked(false);
    }

    /**
     * Always stores the time, but schedules only while the switch is on. In that case the user
     * sees two toasts: the time-until text here and again from activateAlarm when it succeeds.
     */
    public final void saveTime(int hour, int minute) {
        AlarmScheduler.setAlarmTime(getApplicationContext(), hour, minute);
        if (switchAlarm.isChecked()) {
            new ToastHelper().show(getApplicationContext(), AlarmScheduler.getTimeUntilText(getApplicationContext()), Toast.LENGTH_SHORT);
            activateAlarm();
        }
    }

    private void onTimeSet(TimePickerDialog dialog, int hour, int minute, int second) {
        saveTime(hour, minute);
        // Hour 7 and minute 5 give "07:05". saveDays parses this text back by splitting on ':', so
        // it must stay in this two-field form. Locale.US keeps the digits ASCII so parseInt can
        // read them.
        timeText.setText(MessageFormat.format("{0}:{1}",
                String.format(Locale.US, "%02d", hour),
                String.format(Locale.US, "%02d", minute)));
    }

    private void showTimePicker(View v) {
        // Opens at the loaded hour and minute in 24-hour mode, and sends the picked values to
        // onTimeSet.
        TimePickerDialog timePicker =
                TimePickerDialog.newInstance((dialog, hour, minute, second) ->
                        onTimeSet(dialog, hour, minute, second), hour, minute, true);

        if (ThemeColors.IsDarkTheme(getApplicationContext()))
            timePicker.setThemeDark(true);

        timePicker.vibrate(false);
        timePicker.setCancelText(R.string.msjCancelar);
        timePicker.setOkText(R.string.msjAceptar);
        timePicker.show(getSupportFragmentManager(), CountryConfig.getFlavor() + "_TimePicker");
    }

    /**
     * Maps each stored day index to its weekday name and joins them with ", ". For example, [0, 2]
     * gives the names at positions 0 and 2. An empty array keeps the "no day selected" string.
     */
    public final void updateDaysText() {
        String daysToDisplay = getResources().getString(R.string.txtningun_dia_seleccionado);
        Integer[] selectedAlarmDaysArray = AlarmScheduler.getSelectedDays(getApplicationContext());

        if (selectedAlarmDaysArray.length > 0) {
            daysToDisplay = "";
            for (int index = 0; index < selectedAlarmDaysArray.length; index++) {
                daysToDisplay += AlarmScheduler.getWeekdayNames(getApplicationContext()).get(selectedAlarmDaysArray[index]);
                if (index != selectedAlarmDaysArray.length - 1) daysToDisplay += ", ";
            }
        }
        tvDays.setText(daysToDisplay);
    }

    /**
     * Saves the indices the dialog reports; returning true accepts the selection.
     */
    private boolean onDaysSelected(MaterialDialog dialog, Integer[] selectedIndices, CharSequence[] listItems) {
        saveDays(selectedIndices);
        return true;
    }

    private void showDaysDialog(View v) {
        // The dialog opens with the currently stored days already ticked; Cancel closes it without
        // saving.
        new MaterialDialog.Builder(v.getContext())
                .title(getResources().getString(R.string.txtDias))
                .items(getResources().getStringArray(R.array.diasSemana))
                .itemsCallbackMultiChoice(AlarmScheduler.getSelectedDays(getApplicationContext()), (dialog, indices, items) ->
                        onDaysSelected(dialog, indices, items))
                .positiveText(getResources().getString(R.string.msjAceptar))
                .negativeText(getResources().getString(R.string.msjCancelar))
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()))
                .show();
    }

    /**
     * Encodes the selection as seven comma-separated flags for indices 0 to 6. For example, {1, 4}
     * becomes "0,1,0,0,1,0,0". Indices outside 0 to 6 are dropped.
     */
    public final void saveDays(Integer[] selectedIndices) {
        ArrayList arrayList = new ArrayList(Arrays.asList(selectedIndices));
        String daysToActivate = "";

        daysToActivate += arrayList.contains(0) ? "1," : "0,";
        daysToActivate += arrayList.contains(1) ? "1," : "0,";
        daysToActivate += arrayList.contains(2) ? "1," : "0,";
        daysToActivate += arrayList.contains(3) ? "1," : "0,";
        daysToActivate += arrayList.contains(4) ? "1," : "0,";
        daysToActivate += arrayList.contains(5) ? "1," : "0,";
        daysToActivate += arrayList.contains(6) ? "1" : "0";

        AppSettings.getInstance().setDespertadorDiasEspecificos(getApplicationContext(), daysToActivate);
        updateDaysText();

        // Re-saves the displayed time so that, while the switch is on, the alarm is rescheduled
        // with the new days. This parse relies on timeText holding "HH:mm".
        saveTime(Integer.parseInt(timeText.getText().toString().split(":")[0]),
                Integer.parseInt(timeText.getText().toString().split(":")[1]));
    }

    /**
     * Has three outcomes. If exact scheduling is not allowed, it turns the switch off and asks for
     * permission. If no station is chosen, it turns the switch off and shows a toast. Otherwise it
     * starts the alarm and shows the time until it rings. Turning the switch off here runs
     * onAlarmSwitchChanged(false), which disables the alarm.
     */
    public final void activateAlarm() {
        if (AlarmScheduler.canSchedule(getApplicationContext(), "ActivityDespertador:ActivarDespertador()")) {
            if (AppSettings.getInstance().getEmisoraDespertador(getApplicationContext()) == null) {
                uncheckAlarmSwitch();
                new ToastHelper().show(getApplicationContext(), getResources().getString(R.string.toast_seleccioneEmisora), Toast.LENGTH_SHORT);
            } else {
                AlarmScheduler.start(getApplicationContext());
                new ToastHelper().show(getApplicationContext(), AlarmScheduler.getTimeUntilText(getApplicationContext()), Toast.LENGTH_SHORT);
            }
        } else {
            uncheckAlarmSwitch();
            showPermissionDialog();
        }
    }

    private void setIncrementGradually(CompoundButton cb, boolean isChecked) {
        AppSettings.getInstance().setDespertadorIncrementar(getApplicationContext(), isChecked);
    }

    /**
     * Also fires on calls to setChecked from code, not only on taps. loadAlarmState's
     * setChecked(true) therefore runs activateAlarm each time the screen opens with an active
     * alarm.
     */
    private void onAlarmSwitchChanged(CompoundButton cb, boolean isChecked) {
        if (isChecked) {
            activateAlarm();
        } else {
            AlarmScheduler.disable(getApplicationContext(), true);
        }
    }

    private void onWarningIconClicked(View v) {
        showWarningDialog();
    }

    /**
     * The help text has tappable links, and on API 21+ the logo is picked to match the theme. The
     * dialog is kept in a field so onDestroy can dismiss it. Each opening is logged as an
     * analytics event.
     */
    public final void showWarningDialog() {
        View contentView = View.inflate(this, R.layout.activity_despertador_dialogo_warning, null);
        TextView textView = contentView.findViewById(R.id.direccionCorreoAyuda);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ImageView ivLogo = contentView.findViewById(R.id.logo_moldesbros);
            ivLogo.setImageResource(ThemeColors.IsDarkTheme(getApplicationContext()) ? R.drawable.ic_imagen_logo_mb_transparente_blanco : R.drawable.ic_imagen_logo_mb_transparente_negro);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.txtDespertador)
                .customView(contentView, true)
                .positiveText(R.string.msjAceptar)
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

        warningDialog = builder.build();
        warningDialog.show();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Ayuda Despertador");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    /**
     * The positive button, labelled Cancel, only closes the dialog. The negative button, labelled
     * Allow, opens the exact-alarm settings. Below API 31, Allow also only closes it. onResume
     * re-checks the permission when the user comes back.
     */
    public final void showPermissionDialog() {
        View contentView = View.inflate(this, R.layout.activity_despertador_dialogo_permisos, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.txtPermisoRequerido)
                .customView(contentView, true)
                .positiveText(R.string.msjCancelar)
                .negativeText(R.string.msjPermitir)
                .onNegative((dialog, which) -> requestExactAlarmPermission(dialog, which))
                .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

        permissionDialog = builder.build();
        permissionDialog.show();
    }

    private void requestExactAlarmPermission(MaterialDialog dialog, DialogAction which) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
    }

    public final void dismissWarningDialog() {
        if (warningDialog != null && warningDialog.isShowing()) warningDialog.dismiss();
    }

    public final void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
    }

    /**
     * Runs only on API 21+. The list background goes on the root and the card colour on all four
     * cards.
     */
    public final void applyThemeColors() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_layout);
            CardView timeCard = findViewById(R.id.card_time);
            CardView stationCard = findViewById(R.id.card_station);
            CardView dayCard = findViewById(R.id.card_dias);
            CardView volumeCard = findViewById(R.id.card_volumen);

            coordinatorLayout.setBackground(new ColorDrawable(ThemeColors.getListBackgroundColor(getApplicationContext())));
            timeCard.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));
            stationCard.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));
            dayCard.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));
            volumeCard.setCardBackgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));

            // In dark theme the logo is dimmed to alpha 180 of 255. The switch track keeps its
            // current checked colour, or the accent colour as a fallback, and uses the list
            // background when unchecked.
            if (ThemeColors.IsDarkTheme(getApplicationContext())) {
                ivStationLogo.setImageAlpha(180);
                int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
                int[] colors = new int[]{switchAlarm.getBackColor().getColorForState(new int[]{android.R.attr.state_checked}, ThemeColors.getAccentColor(getApplicationContext())), ThemeColors.getListBackgroundColor(getApplicationContext())};
                ColorStateList switchColors = new ColorStateList(states, colors);
                switchAlarm.setBackColor(switchColors);
            }
        }
    }

    /**
     * Shows the alarm time as "HH:mm", and saveDays reads the time back from it.
     */
    public TextView timeText;

    /**
     * Replaces the default action bar with the layout's toolbar, fills the volume controls from
     * settings, binds the view fields and attaches every listener.
     */
    public final void initViews() {
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvVolumeValue = findViewById(R.id.txtPorcentajeVolumen);
        tvVolumeValue.setText(MessageFormat.format("{0}%", AppSettings.getInstance().getVolumenDespertador(getApplicationContext())));

        CheckBox checkBox = findViewById(R.id.checkIncrementarPaulatinamente);
        checkBox.setChecked(AppSettings.getInstance().getDespertadorIncrementar(getApplicationContext()));
        checkBox.setOnCheckedChangeListener((cb, isChecked) -> setIncrementGradually(cb, isChecked));

        SeekBar skBar = findViewById(R.id.seekBarVolumen);
        // The stored volume is set before the listener is attached, so loading the screen does not
        // change the device volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            skBar.setProgress(AppSettings.getInstance().getVolumenDespertador(getApplicationContext()), true);
        else skBar.setProgress(AppSettings.getInstance().getVolumenDespertador(getApplicationContext()));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        skBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvVolumeValue.setText(MessageFormat.format("{0}%", progress));
                // Maps a percentage to the music stream's range, rounding up. With a maximum of
                // 15, 50% gives ceil(7.5) = 8 and 1% gives ceil(0.15) = 1, so any non-zero value
                // is at least 1. Flag 0 changes the volume without showing system UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.ceil(seekBar.getProgress() * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100d), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The percentage is stored only when the drag ends, while the device volume
                // follows every step.
                AppSettings.getInstance().setVolumenDespertador(getApplicationContext(), seekBar.getProgress());
            }
        });

        Button btnHora = findViewById(R.id.btnHora);
        Button btnEmisora = findViewById(R.id.btnEmisora);
        Button btnDias = findViewById(R.id.btnSeleccionarDias);
        ImageView ivWarning = findViewById(R.id.ic_warning);
        switchAlarm = findViewById(R.id.swichStatus);
        ivStationLogo = findViewById(R.id.imgemisora_filaemisora);
        tvStationName = findViewById(R.id.txtnombre_filaemisora);
        tvSelectedStationName = findViewById(R.id.txtnombre_emisoraseleccionada);
        tvDays = findViewById(R.id.txtDiasSeleccionados);
        timeText = findViewById(R.id.txtHora);

        ivWarning.setOnClickListener(v -> onWarningIconClicked(v));
        switchAlarm.setOnCheckedChangeListener((cb, isChecked) -> onAlarmSwitchChanged(cb, isChecked));
        btnEmisora.setOnClickListener(v -> openStationPicker(v));
        btnHora.setOnClickListener(v -> showTimePicker(v));
        btnDias.setOnClickListener(v -> showDaysDialog(v));
    }

    /**
     * Both receivers are registered as not exported: directly on API 34+, through ContextCompat
     * below that. They must stay paired with the two unregister calls in onDestroy.
     */
    public final void registerReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+: receivers dinámicos no exportados.
            registerReceiver(stationReceiver, new IntentFilter("Activity.Despertador.Emisora.Seleccionada"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(switchReceiver, new IntentFilter("Activity.Despertador.Desactivar.Switch"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, stationReceiver, new IntentFilter("Activity.Despertador.Emisora.Seleccionada"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, switchReceiver, new IntentFilter("Activity.Despertador.Desactivar.Switch"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Uses the same flavor filter as stationReceiver. Unchecking the switch through the listener
     * also disables the stored alarm.
     */
    public final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String flavor = (intent != null && intent.hasExtra("App_Flavor")) ? intent.getStringExtra("App_Flavor") : null;
            if (flavor != null && flavor.equals(CountryConfig.getFlavor())) {
                uncheckAlarmSwitch();
            }
        }
    };

    /**
     * For an active alarm, hour and minute come from the stored trigger time in the local time
     * zone, and checking the switch re-runs activateAlarm. Otherwise the current time is saved as
     * the alarm time, which schedules nothing because the switch is still off.
     */
    public final void loadAlarmState() {
        updateStationView();
        updateDaysText();
        Calendar currentCalendar = Calendar.getInstance();
        if (AppSettings.getInstance().getAlarmaActiva(getApplicationContext())) {
            currentCalendar.setTimeInMillis(AppSettings.getInstance().getMilisCuandoSonara(getApplicationContext()));
            hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            minute = currentCalendar.get(Calendar.MINUTE);
            switchAlarm.setChecked(true);
        } else {
            hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
            minute = currentCalendar.get(Calendar.MINUTE);
            saveTime(hour, minute);
        }
        timeText.setText(MessageFormat.format("{0}:{1}",
                String.format(Locale.US, "%02d", hour),
                String.format(Locale.US, "%02d", minute)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_despertador);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
        }

        // Receivers are registered first. The views must exist before the state is loaded and the
        // theme colours are applied.
        registerReceivers();
        initViews();
        loadAlarmState();
        applyThemeColors();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Despertador");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog so it does not outlive the activity's window, then unregisters
        // both receivers registered in onCreate.
        dismissWarningDialog();
        dismissPermissionDialog();
        unregisterReceiver(stationReceiver);
        unregisterReceiver(switchReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen with the left-to-right transition.
        if (id == android.R.id.home) {
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
            } else {
                overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs when the user returns from the system settings or elsewhere. If exact alarms are
        // still not allowed, it turns the switch off, which disables the alarm. It never turns the
        // switch back on.
        if (!AlarmScheduler.canSchedule(getApplicationContext(), "ActivityDespertador:onResume()")) {
            uncheckAlarmSwitch();
        }
    }

    @Override
    public void onBackPressed() {
        // The same closing transition as the up arrow, chosen by API level.
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        } else {
            overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        }
    }
}
