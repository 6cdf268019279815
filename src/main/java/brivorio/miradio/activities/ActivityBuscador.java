/*
 * Search screen over StationManager's full station list. Each change in the SearchView query goes
 * to the SearchResultsAdapter filter, and an adapter data observer scrolls the list to the top and
 * shows a request-a-station panel when no results remain. Picking a result logs an analytics
 * event, closes the screen with a slide transition, asks radioService to play the station and
 * broadcasts the station ID inside this app's package. onCreate runs initViews before
 * applyBackgroundColor and setupListeners because both read the view fields it fills, and the
 * observer registered there is removed again in onDestroy.
 */
package brivorio.miradio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import brivorio.miradiode.R;

import androidx.recyclerview.widget.LinearLayoutManager;
import base.BaseActivity;
import app.stationlist.SearchResultsAdapter;
import analytics.Analytics;
import app.theme.ThemeColors;
import app.radio.StationManager;
import app.ui.ToastHelper;
import model.Station;
import app.config.CountryConfig;

/**
 * Implements ResultClickListener so the adapter can hand the tapped Station back to
 * onStationClick; the public view fields stay null until initViews runs.
 */
public class ActivityBuscador extends BaseActivity implements SearchResultsAdapter.ResultClickListener {
    public SearchView searchView;
    public ImageView backButton;
    public LinearLayout noResultsContainer;
    public Button requestStationButton;
    /**
     * Assigned in onCreate; the query callbacks and updateEmptyView dereference it, so it must be
     * set before the user can type.
     */
    public SearchResultsAdapter adapter;
    public RecyclerView recyclerView;
    public Toolbar toolbar;
    //Observador de los cambios en el contenido del adaptador
    public RecyclerView.AdapterDataObserver dataObserver;

    /**
     * Looks up every widget in activity_buscador, so it has to run after setContentView; before
     * that, findViewById returns null and later calls on these fields would fail.
     */
    public final void initViews() {
        toolbar = findViewById(brivorio.miradiode.R.id.toolbar);
        backButton = findViewById(brivorio.miradiode.R.id.boton_atras);
        searchView = findViewById(brivorio.miradiode.R.id.search_view);
        recyclerView = findViewById(brivorio.miradiode.R.id.recycler_view);
        noResultsContainer = findViewById(brivorio.miradiode.R.id.contenedor_sin_resultados);
        requestStationButton = findViewById(brivorio.miradiode.R.id.btnSolicitar_Emisora);
    }

    /**
     * Reads the adapter's current filtered count: a query that leaves 0 stations makes the panel
     * VISIBLE, and a query with 3 matches sets it to GONE.
     */
    public final void updateEmptyView() {
        //Si la lista de resultados está vacía se mostrará un mensaje por el que el usuario podrá solicitar una emisora al desarrollador de la app
        noResultsContainer.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Paints the list and the outer linear_layout with the same theme colour; below API 21 both
     * keep their layout backgrounds.
     */
    public final void applyBackgroundColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.setBackground(new ColorDrawable(ThemeColors.getListBackgroundColor(getApplicationContext())));
            findViewById(brivorio.miradiode.R.id.linear_layout).setBackground(new ColorDrawable(ThemeColors.getListBackgroundColor(getApplicationContext())));
        }
    }

    /**
     * Every text change re-runs the filter, so clearing the field also passes an empty string to
     * it.
     */
    public final void setupListeners() {
        setSupportActionBar(toolbar);
        backButton.setOnClickListener(this::onBackButtonClick);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                // Returning false keeps the SearchView's default submit handling in addition to
                // the filtering done here.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        requestStationButton.setOnClickListener(this::onRequestStationClick);
    }

    /**
     * finish() comes first so the transition chosen next applies to this activity closing; API 34+
     * uses overrideActivityTransition and older versions use overridePendingTransition.
     */
    private void onBackButtonClick(View view) {
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        } else {
            overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        }
    }

    /**
     * Builds an ACTION_SENDTO mail intent with recipient, country-specific subject and body; the
     * analytics event is logged before the launch attempt, so it is recorded even when no email
     * app exists.
     */
    private void onRequestStationClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        //El único cliente de correo que debe responder a este Intent es un cliente de correo (y no otro tipo de app tales como un servicio de mensajería instantánea): por lo tanto le pasamos la uri para indicarle al sistema que este Intent solo debe ser resuelto por un cliente de correo
        intent.setData(Uri.parse("mailto:"));
        //Destinatario del correo
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@station-app.example"});
        //Asunto del mensaje
        intent.putExtra(Intent.EXTRA_SUBJECT, CountryConfig.getStationRequestSubject(getApplicationContext()));
        //Cuerpo del mensaje
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.txtCuerpoEmail));

        Bundle params = new Bundle();
        params.putString("Accion", "Solicitar Emisora");
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", params);

        //ActivityNotFoundException: el usuario no tiene en su dispositivo ninguna app que pueda responder a este Intent
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no matching app, a short toast is shown and the activity stays open.
            new ToastHelper().show(getApplicationContext(), getResources().getString(R.string.noHayClientesCorreo), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Called by the adapter when a result is tapped; the broadcast is sent even when radioService
     * is null, so receivers learn of the choice whether or not playback started here.
     */
    @Override
    public void onStationClick(Station station) {
        Bundle params = new Bundle();
        // The action text embeds the station name, so a station named Uno is logged as Buscar Uno.
        params.putString("Accion", "Buscar " + station.getName());
        Analytics.getInstance(getApplicationContext()).logEvent("Usuario", params);

        //Cerrar la ActivityBuscador
        finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        } else {
            overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        }
        //Reproducir la emisora seleccionada
        if (radioService != null) {
            radioService.playStation(station);
        }
        //Enviar broadcast con la emisora seleccionada
        Intent intent = new Intent("Activity.Seleccionar.Emisora");
        intent.putExtra("Extra", station.getId());
        intent.putExtra("App_Flavor", CountryConfig.getFlavor());
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The superclass finishes the activity first, then the same close animation as the back button
     * is applied.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        } else {
            overridePendingTransition(R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador);
        // Only API 34+ gets the custom open animation; older versions get none from this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //Animación de entrada de la activity
            overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity);
        }
        initViews();
        applyBackgroundColor();
        setupListeners();
        // Both callbacks scroll to position 0 so new filter results start from the top, then
        // refresh the panel; the panel reacts only to inserted and removed ranges reported by the
        // adapter.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                recyclerView.scrollToPosition(0);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                recyclerView.scrollToPosition(0);
                updateEmptyView();
            }
        };
        // The results come from all of StationManager's stations.
        adapter = new SearchResultsAdapter(StationManager.getInstance().getAllStations(), this);
        // Registered before setAdapter so the first filter result already reaches the observer;
        // onDestroy removes it.
        adapter.registerAdapterDataObserver(dataObserver);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        // Focuses the search field on entry so typing can start at once.
        searchView.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering drops the adapter's reference to the observer, which refers to this
        // activity's views.
        adapter.unregisterAdapterDataObserver(dataObserver);
    }
}
