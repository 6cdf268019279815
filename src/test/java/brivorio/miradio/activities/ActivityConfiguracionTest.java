/*
 * Drives the settings screen, opened through the side menu, and checks that each switch shows its
 * stored boolean preference and writes the flipped value back. Some switches also act on the
 * running player service: one refreshes its notification, one reapplies its audio attributes, one
 * clears both image caches, and the Bluetooth switch first needs the runtime permission. After a
 * click, the main looper is idled wherever the effect is posted rather than immediate, so the
 * assertions see the handled result.
 */
package brivorio.miradio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.kyleduo.switchbutton.SwitchButton;
import com.sun.net.httpserver.HttpServer;

import app.radio.player.RadioPlayerService;
import brivorio.miradiode.R;
import images.ImageLoader;
import model.Station;
import prefs.PrefsStore;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppLauncher;
import testutil.SideMenu;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfiguracionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences come from the same store the screen reads and writes, so the effect of a
     * click can be checked by reading the key back.
     */
    private final SharedPreferences prefs = PrefsStore.getPreferences(app);

    /**
     * Every test reaches the screen the way a user does, through the side menu button, and works
     * on the created activity.
     */
    private ActivityConfiguracion open() {
        return SideMenu.open(R.id.menulateral_boton_configuracion, ActivityConfiguracion.class).get();
    }

    @Test
    public void theSevenSwitchesShowTheStoredValuesAndStoreChanges() {
        // The keys and stored values pair up by index with the switches array below, so reordering
        // one without the others breaks the pairing.
        String[] keys = {"Auriculares", "Bluetooth", "GuardarImagenes", "UsarAudioFocus", "IniciarEnFavoritos", "DatosMoviles", "ID3Metadata"};
        boolean[] stored = {false, true, false, false, false, true, false};
        for (int i = 0; i < keys.length; i++) {
            // commit writes synchronously, so the values are in place before the screen reads them
            // when it is created.
            prefs.edit().putBoolean(keys[i], stored[i]).commit();
        }
        // Granted first because without BLUETOOTH_CONNECT the screen shows and stores Bluetooth as
        // off, as the last test shows, which would fail the check against its stored true.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ActivityConfiguracion screen = open();
        SwitchButton[] switches = {screen.headphonesSwitch, screen.bluetoothSwitch, screen.saveImagesSwitch, screen.audioFocusSwitch,
                screen.startFavoritesSwitch, screen.wifiSwitch, screen.metadataSwitch};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], stored[i], switches[i].isChecked());
            switches[i].performClick();
            // The preference is checked only after the work posted on the main looper has run.
            shadowOf(Looper.getMainLooper()).idle();
            // The default passed to getBoolean is the old value, so a missing key also fails;
            // Bluetooth starts true, for example, and must read false after its click.
            assertEquals(keys[i], !stored[i], prefs.getBoolean(keys[i], stored[i]));
        }
    }

    @Test
    public void metadataSwitchMakesTheServiceRefreshItsNotification() {
        ActivityConfiguracion screen = open();
        // The screen holds the same service instance the launcher started, so the fields set below
        // are the ones the switch acts on.
        RadioPlayerService service = screen.radioService;
        assertSame(AppLauncher.service.get(), service);
        Station station = new Station();
        station.setId("1");
        station.setName("Radio Eins");
        service.Emisora = station;
        service.TituloCancion = "Ein Lied";
        // With a station and a track title set, reporting playback start makes the service post
        // its notification, whose text here is the track title.
        service.reproductorEmpiezaAReproducir();
        assertEquals("Ein Lied", notificationText());

        screen.metadataSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Once the metadata switch flips, the refreshed notification shows the playing status
        // string instead of the track title.
        assertEquals(app.getString(R.string.txtStatusREPRODUCIENDO), notificationText());
    }

    private String notificationText() {
        // Reads the notification the service posted under its fixed id from the shadow
        // notification manager.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20061982);
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void audioFocusSwitchMakesTheServiceReapplyItsAudioAttributes() {
        ActivityConfiguracion screen = open();
        RadioPlayerService service = screen.radioService;
        // Each entry is the argument array of one setAudioAttributes call.
        List<Object[]> applied = new ArrayList<>();
        // The running player, as far as the service's audio attributes reach it.
        service.player = (ExoPlayer) Proxy.newProxyInstance(ExoPlayer.class.getClassLoader(), new Class<?>[] {ExoPlayer.class},
                (proxy, method, args) -> {
                    // Every other call on the proxy is ignored and answers null.
                    if (method.getName().equals("setAudioAttributes")) {
                        applied.add(args);
                    }
                    return null;
                });

        screen.audioFocusSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, applied.size());
        // Exactly one reapply must follow the click, with the service's own atributos_audio object
        // and false as ExoPlayer's handleAudioFocus flag.
        assertArrayEquals(new Object[] {service.atributos_audio, false}, applied.get(0));
    }

    @Test
    public void turningSaveImagesOffClearsTheImageCaches() throws Exception {
        // A loopback server on a free port, since port 0 lets the system choose, serves one small
        // image, so the fetch needs no outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
            // The max-age header marks the response as cacheable, so it can land in the disk cache
            // that the wait below checks.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=3600");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            ActivityConfiguracion screen = open();
            ImageLoader images = ImageLoader.getInstance(app);
            images.getPicasso().load("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png").fetch();
            // Waits until both the memory cache and the disk cache hold something, so that the
            // clearing has data to remove.
            AppLauncher.idleUntil(() -> images.memoryCache.size() > 0 && diskSize(images) > 0);

            // No idle follows, so both caches must already be empty when the click returns.
            screen.saveImagesSwitch.performClick();

            assertEquals(0, images.memoryCache.size());
            assertEquals(0, diskSize(images));
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            server.stop(0);
        }
    }

    /**
     * Turns the disk cache's checked IOException into an AssertionError, so the helper can be used
     * inside the idleUntil lambda.
     */
    private static long diskSize(ImageLoader images) {
        try {
            return images.diskCache.size();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bluetoothSwitchAsksForThePermissionStoresItOnceGrantedAndExplainsARefusal() {
        ActivityConfiguracion screen = open();
        String permission = Manifest.permission.BLUETOOTH_CONNECT;
        // Without the permission the stored "on" is not shown, and is stored as off.
        assertFalse(screen.bluetoothSwitch.isChecked());
        // Passing true as the default shows that false was actually written, not just missing.
        assertFalse(prefs.getBoolean("Bluetooth", true));

        screen.bluetoothSwitch.performClick();
        // A click without the permission only requests it; the preference stays off until the
        // result arrives.
        assertArrayEquals(new String[] {permission}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertFalse(prefs.getBoolean("Bluetooth", true));
        shadowOf(app).grantPermissions(permission);
        // The result is delivered by hand with the request code the screen used, because the
        // shadow records the request but does not answer it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[] {permission},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.bluetoothSwitch.isChecked());
        assertTrue(prefs.getBoolean("Bluetooth", false));

        shadowOf(app).denyPermissions(permission);
        screen.bluetoothSwitch.performClick();
        // The first click turns the granted option off; the second tries to turn it on again and,
        // with the permission now denied, leads to a new request whose refusal is delivered next.
        screen.bluetoothSwitch.performClick();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[] {permission},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(screen.bluetoothSwitch.isChecked());
        assertFalse(prefs.getBoolean("Bluetooth", true));
        // The refusal must leave the switch and the key off and show the screen's own permission
        // dialog as the latest dialog.
        assertSame(screen.permissionDialog, ShadowDialog.getLatestDialog());
        assertTrue(screen.permissionDialog.isShowing());
    }
}
