/*
 * Privacy policy screen: makes the links in each policy section and in the contact text tappable,
 * applies the theme's background and logo, and logs an analytics view event. Both the up arrow and
 * back close it with a left-to-right transition, using the API 34+ call when available.
 */
package brivorio.miradio.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import analytics.Analytics;
import app.theme.ThemeColors;

import brivorio.miradiode.R;

import base.BaseActivity;

public class ActivityPrivacidad extends BaseActivity {

    /**
     * Runs only on API 21+. In dark theme the white logo is used, otherwise the black one.
     */
    public final void applyThemeColors() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_layout);
            coordinatorLayout.setBackground(new ColorDrawable(ThemeColors.getListBackgroundColor(getApplicationContext())));
            ImageView ivLogo = findViewById(R.id.logo_moldesbros);
            ivLogo.setImageResource(ThemeColors.IsDarkTheme(getApplicationContext()) ? R.drawable.ic_imagen_logo_mb_transparente_blanco : R.drawable.ic_imagen_logo_mb_transparente_negro);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacidad);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
        }

        // Hides the default action bar and uses the layout's toolbar instead, with an up arrow.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // LinkMovementMethod makes the links in these texts respond to taps. The same variable is
        // reused for all four policy sections.
        TextView policy = findViewById(R.id.privacidad_Analytics);
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        policy = findViewById(R.id.privacidad_Admob);
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        policy = findViewById(R.id.privacidad_FirebaseAnalytics);
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        policy = findViewById(R.id.privacidad_FirebaseCrashlytics);
        policy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView formularioContacto = findViewById(R.id.direccionCorreoPrivacidad);
        formularioContacto.setMovementMethod(LinkMovementMethod.getInstance());

        // Must run after setContentView, because it looks up views in the inflated layout.
        applyThemeColors();

        Bundle bundle = new Bundle();
        bundle.putString("Accion", "Ver Política Privacidad");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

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
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        } else {
            overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        }
    }
}
