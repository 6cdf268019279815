/*
 * Keeps each screen connected to the player service only between onStart and onStop: onStart
 * starts and binds the flavour's service class, the connection callbacks set or clear
 * radioService, and onStop unbinds it. Binding is asynchronous, so subclasses must expect
 * radioService to be null right after onStart and after any disconnect.
 */
package base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import app.config.CountryConfig;
import app.radio.player.RadioPlayerService;

/**
 * Base of the app's screens. While a screen is visible it starts the flavour's player service and
 * stays bound to it; radioService is the service while bound, and null otherwise.
 */
public class BaseActivity extends AppCompatActivity implements ServiceConnection {

    public RadioPlayerService radioService = null;

    @Override
    public void onStart() {
        super.onStart();
        // Started as well as bound, so playback goes on after every screen has unbound.
        Intent intent = new Intent(getApplicationContext(), CountryConfig.getPlayerClass()).setPackage(getPackageName());
        startService(intent);
        bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(this);
        radioService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to the service's LocalBinder, so the bound service must return that
        // type.
        radioService = ((RadioPlayerService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radioService = null;
    }
}
