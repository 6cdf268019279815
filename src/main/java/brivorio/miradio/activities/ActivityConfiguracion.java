/*
 * Settings screen with seven switches, each mirroring a flag stored in AppSettings. onCreate calls
 * initViews before setupListeners, so loading stored values into the switches runs no handler and
 * sends no broadcast. Each handler writes its flag back. The metadata and audio-focus handlers
 * also broadcast to this package, and turning image saving off clears the image caches. The
 * Bluetooth option needs a runtime permission, which the toggle handler requests and
 * onRequestPermissionsResult resolves; a refusal opens a dialog kept in a field so onDestroy can
 * dismiss it.
 */
package brivorio.miradio.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import analytics.Analytics;

import base.BaseActivity;

import com.kyleduo.switchbutton.SwitchButton;

import app.config.CountryConfig;

import com.afollestad.materialdialogs.MaterialDialog;

import images.ImageLoader;

import brivorio.miradiode.R;

import app.settings.AppSettings;

import app.theme.ThemeColors;

public class ActivityConfiguracion extends BaseActivity {
  /**
   * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
   */
  public final int BLUETOOTH_PERMISSION_REQUEST = 1;
  
  public SwitchButton headphonesSwitch;
  
  public SwitchButton bluetoothSwitch;
  
  public SwitchButton saveImagesSwitch;
  
  public SwitchButton audioFocusSwitch;
  
  public SwitchButton startFavoritesSwitch;
  
  public SwitchButton wifiSwitch;
  
  public SwitchButton metadataSwitch;
  
  /**
   * Null until the first refusal; each showPermissionDialog replaces it, so only the latest dialog
   * is dismissed in onDestroy.
   */
  @Nullable
  public MaterialDialog permissionDialog;
  
  public final void initViews() {
    // Hides the current bar before the layout's toolbar is installed as the action bar, whose up
    // arrow onOptionsItemSelected handles.
    if (getSupportActionBar() != null) getSupportActionBar().hide();
    
    setSupportActionBar(findViewById(R.id.toolbar));
    if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    headphonesSwitch = findViewById(R.id.sbAuriculares);
    bluetoothSwitch = findViewById(R.id.sbBluetooth);
    saveImagesSwitch = findViewById(R.id.sbGuardarImagenes);
    audioFocusSwitch = findViewById(R.id.sbUsarAudioFocus);
    startFavoritesSwitch = findViewById(R.id.sbInicioFavoritos);
    wifiSwitch = findViewById(R.id.sbWifi);
    metadataSwitch = findViewById(R.id.sbMetadata);
    
    headphonesSwitch.setChecked(AppSettings.getInstance().getAlarma_Auriculares(getApplicationContext()));
    // Short-circuits: with the stored flag false the permission check is skipped; with the flag
    // true but no permission, hasBluetoothPermission also rewrites the flag to false.
    bluetoothSwitch.setChecked(
        AppSettings.getInstance().getAlarma_Bluetooth(getApplicationContext()) && hasBluetoothPermission());
    saveImagesSwitch.setChecked(AppSettings.getInstance().getGuardarImagenes(getApplicationContext()));
    audioFocusSwitch.setChecked(AppSettings.getInstance().getUsarAudioFocus(getApplicationContext()));
    startFavoritesSwitch.setChecked(AppSettings.getInstance().getIniciarEnFavoritos(getApplicationContext()));
    // The wifi switch reads and writes the DatosMoviles setting.
    wifiSwitch.setChecked(AppSettings.getInstance().getDatosMoviles(getApplicationContext()));
    metadataSwitch.setChecked(AppSettings.getInstance().getID3Metadata(getApplicationContext()));
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_configuracion);
    
    // overrideActivityTransition exists only from API 34; older versions keep the default opening
    // animation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
          R.anim.animacion_entrada_activity,
          R.anim.animacion_salida_activity);
    }
    
    // Views must be bound before colouring and listeners; listeners come last so initial
    // setChecked calls trigger no writes.
    initViews();
    applySwitchColors();
    setupListeners();
    
    Bundle bundle = new Bundle();
    bundle.putString("Accion", "Ver Configuración");
    Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Same closing transition as onBackPressed, with overridePendingTransition below API 34.
      finish();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
            R.anim.animacion_transicion_activity_izquierda_a_derecha,
            R.anim.animacion_transicion_activity_derecha_a_izquierda);
      }
      else {
        overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha,
            R.anim.animacion_transicion_activity_derecha_a_izquierda);
      }
      return true;
    }
    
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismisses a dialog still showing so it is not left attached to the destroyed activity.
    dismissPermissionDialog();
  }
  
  @Override
  public void onBackPressed() {
    // super finishes the activity, then the same slide animation as the up arrow is applied.
    super.onBackPressed();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
          R.anim.animacion_transicion_activity_izquierda_a_derecha,
          R.anim.animacion_transicion_activity_derecha_a_izquierda);
    }
    else {
      overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha,
          R.anim.animacion_transicion_activity_derecha_a_izquierda);
    }
  }
  
  // Resultado de la solicitud del permiso de Bluetooth
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    
    switch (requestCode) {
      case BLUETOOTH_PERMISSION_REQUEST: {
        // Si la solicitud se cancela, el array de resultados será vacío.
        if (grantResults.length > 0) {
          // Only one permission is requested, so the first result decides.
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bluetoothSwitch.setChecked(true);
            AppSettings.getInstance().setAlarma_Bluetooth(getApplicationContext(), true);
          }
          else {
            bluetoothSwitch.setChecked(false);
            // The flag was never written true for this request, so only the switch needs
            // resetting.
            showPermissionDialog();
          }
        }
        else {
          // A cancelled request leaves the setting off, and so the switch.
          bluetoothSwitch.setChecked(false);
        }
      }
    }
  }
  
  private void onHeadphonesToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setAlarma_Auriculares(getApplicationContext(), isChecked);
  }
  
  private void onBluetoothToggled(CompoundButton compoundButton, boolean isChecked) {
    // While a permission request is pending the switch stays checked and nothing is stored; the
    // result handler settles both.
    if (isChecked) {
      if (hasBluetoothPermission()) {
        AppSettings.getInstance().setAlarma_Bluetooth(getApplicationContext(), true);
      }
      else {
        // Below M hasBluetoothPermission always returns true, so requests only happen from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          requestPermissions(new String[] {getBluetoothPermission()}, BLUETOOTH_PERMISSION_REQUEST);
        }
      }
    }
    else {
      AppSettings.getInstance().setAlarma_Bluetooth(getApplicationContext(), false);
    }
  }
  
  private void onStartFavoritesToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setIniciarEnFavoritos(getApplicationContext(), isChecked);
  }
  
  private void onWifiToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setDatosMoviles(getApplicationContext(), isChecked);
  }
  
  private void onMetadataToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setID3Metadata(getApplicationContext(), isChecked);
    
    // setPackage restricts delivery to this app; the extra names this screen's metadata switch as
    // the origin.
    Intent intent = new Intent("Servicio.Actualizar.Notificacion").setPackage(getPackageName())
        .putExtra("Extra", "Notificacion.Origen.Configuracion.Metadata")
        .putExtra("App_Flavor", CountryConfig.getFlavor());
    sendBroadcast(intent);
  }
  
  private void onSaveImagesToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setGuardarImagenes(getApplicationContext(), isChecked);
    // Turning saving off clears memory and disk caches; turning it on leaves them as they are.
    if (!isChecked) {
      ImageLoader.getInstance(getApplicationContext()).clearMemory();
      ImageLoader.getInstance(getApplicationContext()).clearDiskCache();
    }
  }
  
  private void onAudioFocusToggled(CompoundButton compoundButton, boolean isChecked) {
    AppSettings.getInstance().setUsarAudioFocus(getApplicationContext(), isChecked);
    
    // Tells receivers in this package that the audio-focus preference changed, with the flavor
    // attached.
    Intent intent = new Intent("Servicio.Notificar.Usar.AudioFocus").setPackage(getPackageName()).putExtra("App_Flavor",
        CountryConfig.getFlavor());
    sendBroadcast(intent);
  }
  
  // Sin el permiso, desactiva también la opción de Bluetooth guardada
  public final boolean hasBluetoothPermission() {
    boolean hasPermission = true;
    
    // Before M permissions are granted at install, so the default true stands.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasPermission = (checkSelfPermission(getBluetoothPermission()) == PackageManager.PERMISSION_GRANTED);
      if (!hasPermission) {
        // Clears the stored flag so it never stays on without the permission, even when called
        // only to read.
        AppSettings.getInstance().setAlarma_Bluetooth(getApplicationContext(), false);
      }
    }
    
    return hasPermission;
  }
  
  public final void showPermissionDialog() {
    // Inflated with no parent; the dialog hosts it as its custom view.
    View view = View.inflate(this, R.layout.activity_configuracion_dialogo_permisos, null);
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title(R.string.txtPermisoRequerido)
        .customView(view, true)
        .positiveText(R.string.msjAceptar)
        .backgroundColor(ThemeColors.getCardBackgroundColor(getApplicationContext()));
    
    permissionDialog = builder.build();
    permissionDialog.show();
  }
  
  public final void dismissPermissionDialog() {
    if ((permissionDialog != null) && permissionDialog.isShowing()) {
      permissionDialog.dismiss();
    }
  }
  
  public final void applySwitchColors() {
    // En Lollipop o mayor pinta el fondo de la pantalla y, con el tema oscuro,
    // el fondo de los switches con los colores del tema
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Paints the screen background with the theme's list colour.
      findViewById(R.id.coordinator_layout)
          .setBackground(new ColorDrawable(ThemeColors.getListBackgroundColor(getApplicationContext())));
      if (ThemeColors.IsDarkTheme(getApplicationContext())) {
        // A negative attribute means "not checked"; ColorStateList takes the first matching state
        // set, so checked must come before unchecked.
        int[][] states = {new int[] {android.R.attr.state_checked}, new int[] {-android.R.attr.state_checked}};
        // Checked colour is the headphones switch's current checked back colour, falling back to
        // the accent colour; unchecked uses the card background. One list is shared by all seven
        // switches.
        int[] colors = {
            headphonesSwitch.getBackColor()
                .getColorForState(new int[] {android.R.attr.state_checked},
                ThemeColors.getAccentColor(getApplicationContext())), ThemeColors.getCardBackgroundColor(getApplicationContext())
        };
        ColorStateList switchColors = new ColorStateList(states, colors);
        headphonesSwitch.setBackColor(switchColors);
        bluetoothSwitch.setBackColor(switchColors);
        audioFocusSwitch.setBackColor(switchColors);
        saveImagesSwitch.setBackColor(switchColors);
        startFavoritesSwitch.setBackColor(switchColors);
        metadataSwitch.setBackColor(switchColors);
        wifiSwitch.setBackColor(switchColors);
      }
    }
  }
  
  public final void setupListeners() {
    // Method references adapt each handler to the switch's checked-change listener interface.
    headphonesSwitch.setOnCheckedChangeListener(this::onHeadphonesToggled);
    bluetoothSwitch.setOnCheckedChangeListener(this::onBluetoothToggled);
    startFavoritesSwitch.setOnCheckedChangeListener(this::onStartFavoritesToggled);
    wifiSwitch.setOnCheckedChangeListener(this::onWifiToggled);
    metadataSwitch.setOnCheckedChangeListener(this::onMetadataToggled);
    saveImagesSwitch.setOnCheckedChangeListener(this::onSaveImagesToggled);
    audioFocusSwitch.setOnCheckedChangeListener(this::onAudioFocusToggled);
  }
  
  public final String getBluetoothPermission() {
    // From Android 12 (S) connecting needs BLUETOOTH_CONNECT, a runtime permission; earlier
    // versions use BLUETOOTH, granted at install.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      return Manifest.permission.BLUETOOTH_CONNECT;
    }
    return Manifest.permission.BLUETOOTH;
  }
}
