/*
 * Lets the user pick one of twenty color themes and a white or black background, stored as indices
 * in AppSettings. onCreate loads the layout and toolbar, fills the button fields in bindViews(),
 * paints the containers, wires the click handlers and marks the current choices, then logs a view
 * event. Each click handler compares its own index with the stored one and, only on a change,
 * writes the new index, rebuilds the activity with recreate() and logs the change. Because
 * onCreate runs again after each rebuild, every highlight is drawn from the stored settings and
 * the activity keeps no selection state of its own. The button fields are shared state:
 * bindViews() must fill them before setClickListeners() and highlightSelectedTheme() read them.
 */
package brivorio.miradio.activities;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.settings.AppSettings;
import app.theme.ThemeColors;

import java.util.Locale;

import base.BaseActivity;
import analytics.Analytics;
import brivorio.miradiode.R;

/**
 * Every change made on this screen is written to AppSettings and then shown by rebuilding the
 * activity, so onCreate is the single place where the current selection is drawn.
 */
public class ActivityApariencia extends BaseActivity
{

    /**
     * Background buttons: the white one maps to background index 1 and the black one to index 2 in
     * the select handlers below.
     */
    public ImageView imgFondoBlanco;
    public ImageView imgFondoNegro;
    /**
     * Theme buttons, one per theme index from 1 to 20; each stays null until bindViews() runs.
     */
    public ImageView imgTema01;
    public ImageView imgTema02;
    public ImageView imgTema03;
    public ImageView imgTema04;
    public ImageView imgTema05;
    public ImageView imgTema06;
    public ImageView imgTema07;
    public ImageView imgTema08;
    public ImageView imgTema09;
    public ImageView imgTema10;
    public ImageView imgTema11;
    public ImageView imgTema12;
    public ImageView imgTema13;
    public ImageView imgTema14;
    public ImageView imgTema15;
    public ImageView imgTema16;
    public ImageView imgTema17;
    public ImageView imgTema18;
    public ImageView imgTema19;
    public ImageView imgTema20;

    /**
     * Runs on first open and again after each recreate() from a select handler, so it redraws
     * highlights from whatever AppSettings holds at that moment.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Cargo Layout
        setContentView( R.layout.activity_apariencia );

        // Inicializo pirulo si existe
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
            overrideActivityTransition( Activity.OVERRIDE_TRANSITION_OPEN, R.anim.animacion_entrada_activity, R.anim.animacion_salida_activity );

        // Oculto la action bar del ACTIVITY
        if( getSupportActionBar() != null )
            getSupportActionBar().hide();

        // Cargo Toolbar
        Toolbar lToolbarActivity = findViewById( R.id.toolbar );
        // Once the default action bar is hidden, the layout's toolbar becomes the support action
        // bar, so the up arrow enabled next and the android.R.id.home check in
        // onOptionsItemSelected refer to this toolbar.
        setSupportActionBar( lToolbarActivity );

        // Agrego icono de flecha de atrás
        if( getSupportActionBar() != null )
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        // Doy estilo a la transación
        getWindow().setWindowAnimations( R.style.ESTILO_ANIMACION_RECREATE_ACTIVITY );

        // Muestro elementos DE LA VISTA
        bindViews();

        // Cargo colores en la vista
        applyColors();

        // Cargo los onclicks de cada imagen
        setClickListeners();

        // Selecciono tema y fondo actuales
        highlightSelectedTheme();

        // Registro qe veo apariencia
        Bundle lBundle = new Bundle();
        // The "Accion" key is also used by trackThemeChange(), so the view event and theme changes
        // share the "Usuario" event name and differ only by this value.
        lBundle.putString( "Accion", "Ver Apariencia" );
        Analytics.getInstance( getApplicationContext() ).logEvent( "Usuario", lBundle );
    }

    /**
     * Looks up its own views instead of using the fields, so it does not depend on bindViews()
     * having run; the outer layout gets the list background color from ThemeColors.
     */
    public final void applyColors()
    {
        // Traigo vistas
        CoordinatorLayout lCoordinador = findViewById( R.id.coordinator_layout );
        CardView lCardTema = findViewById( R.id.card_tema );
        CardView lCardColorFondo = findViewById( R.id.card_color_fondo );

        // Pongo colores
        lCoordinador.setBackground( new ColorDrawable( ThemeColors.getListBackgroundColor( getApplicationContext() ) ) );
        // Both cards receive the same card color, which is distinct from the list color used for
        // the coordinator layout.
        lCardTema.setCardBackgroundColor( ThemeColors.getCardBackgroundColor( getApplicationContext() ) );
        lCardColorFondo.setCardBackgroundColor( ThemeColors.getCardBackgroundColor( getApplicationContext() ) );
    }

    /**
     * Setting the fields here is a precondition for setClickListeners() and
     * highlightSelectedTheme(), which call methods on them and would throw NullPointerException on
     * a null field. It also gives buttons 17 to 20 their unselected image.
     */
    public final void bindViews()
    {
        imgFondoBlanco = findViewById( R.id.img_fondo_blanco );
        imgFondoNegro = findViewById( R.id.img_fondo_negro );
        imgTema01 = findViewById( R.id.img_tema_01 );
        imgTema02 = findViewById( R.id.img_tema_02 );
        imgTema03 = findViewById( R.id.img_tema_03 );
        imgTema04 = findViewById( R.id.img_tema_04 );
        imgTema05 = findViewById( R.id.img_tema_05 );
        imgTema06 = findViewById( R.id.img_tema_06 );
        imgTema07 = findViewById( R.id.img_tema_07 );
        imgTema08 = findViewById( R.id.img_tema_08 );
        imgTema09 = findViewById( R.id.img_tema_09 );
        imgTema10 = findViewById( R.id.img_tema_10 );
        imgTema11 = findViewById( R.id.img_tema_11 );
        imgTema12 = findViewById( R.id.img_tema_12 );
        imgTema13 = findViewById( R.id.img_tema_13 );
        imgTema14 = findViewById( R.id.img_tema_14 );
        imgTema15 = findViewById( R.id.img_tema_15 );
        imgTema16 = findViewById( R.id.img_tema_16 );
        imgTema17 = findViewById( R.id.img_tema_17 );
        imgTema18 = findViewById( R.id.img_tema_18 );
        imgTema19 = findViewById( R.id.img_tema_19 );
        // Buttons 17 to 20 get their image here according to IsDarkTheme. highlightSelectedTheme()
        // must run afterwards, or these calls would overwrite its selected image.
        imgTema20 = findViewById( R.id.img_tema_20 );

        // Si hay tema oscuro, pongo versiones oscuras para que se sepa diferenciar
        if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
        {
            // Only buttons 17 to 20 get dark variants; buttons 1 to 16 keep the image the layout
            // declares in both modes.
            imgTema17.setImageResource( R.drawable.apariencia_boton_tema_17_fondo_oscuro );
            imgTema18.setImageResource( R.drawable.apariencia_boton_tema_18_fondo_oscuro );
            imgTema19.setImageResource( R.drawable.apariencia_boton_tema_19_fondo_oscuro );
            imgTema20.setImageResource( R.drawable.apariencia_boton_tema_20_fondo_oscuro );
        }
        else
        {
            // The light variants are also set in code, so both branches replace the layout image
            // for these four buttons.
            imgTema17.setImageResource( R.drawable.apariencia_boton_tema_17 );
            imgTema18.setImageResource( R.drawable.apariencia_boton_tema_18 );
            imgTema19.setImageResource( R.drawable.apariencia_boton_tema_19 );
            imgTema20.setImageResource( R.drawable.apariencia_boton_tema_20 );
        }
    }

    /**
     * Each listener forwards to a private handler tied to one fixed index; the View argument is
     * passed along, but the handlers do not read it.
     */
    public final void setClickListeners()
    {
        // Black maps to selectDarkBackground (index 2) and white to selectWhiteBackground (index
        // 1).
        imgFondoNegro.setOnClickListener( (view) -> selectDarkBackground( view ) );
        imgFondoBlanco.setOnClickListener( (view) -> selectWhiteBackground( view ) );
        // Button n calls selectThemeNN. Moving a button to another index means changing this line,
        // the matching case in highlightSelectedTheme() and the handler's number.
        imgTema01.setOnClickListener( (view) -> selectTheme01( view ) );
        imgTema02.setOnClickListener( (view) -> selectTheme02( view ) );
        imgTema03.setOnClickListener( (view) -> selectTheme03( view ) );
        imgTema04.setOnClickListener( (view) -> selectTheme04( view ) );
        imgTema05.setOnClickListener( (view) -> selectTheme05( view ) );
        imgTema06.setOnClickListener( (view) -> selectTheme06( view ) );
        imgTema07.setOnClickListener( (view) -> selectTheme07( view ) );
        imgTema08.setOnClickListener( (view) -> selectTheme08( view ) );
        imgTema09.setOnClickListener( (view) -> selectTheme09( view ) );
        imgTema10.setOnClickListener( (view) -> selectTheme10( view ) );
        imgTema11.setOnClickListener( (view) -> selectTheme11( view ) );
        imgTema12.setOnClickListener( (view) -> selectTheme12( view ) );
        imgTema13.setOnClickListener( (view) -> selectTheme13( view ) );
        imgTema14.setOnClickListener( (view) -> selectTheme14( view ) );
        imgTema15.setOnClickListener( (view) -> selectTheme15( view ) );
        imgTema16.setOnClickListener( (view) -> selectTheme16( view ) );
        imgTema17.setOnClickListener( (view) -> selectTheme17( view ) );
        imgTema18.setOnClickListener( (view) -> selectTheme18( view ) );
        imgTema19.setOnClickListener( (view) -> selectTheme19( view ) );
        imgTema20.setOnClickListener( (view) -> selectTheme20( view ) );
    }

    /**
     * Swaps in the "seleccionado" image for the single theme button that matches the stored theme
     * index. For example, index 5 replaces only imgTema05's image, and the other nineteen buttons
     * keep what bindViews() or the layout gave them.
     */
    public final void highlightSelectedTheme()
    {
        // An index outside 1 to 20 matches no case, and there is no default, so no theme button is
        // highlighted; the background highlight after the switch still runs.
        switch( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) )
        {
            case 1:
                imgTema01.setImageResource( R.drawable.apariencia_boton_tema_01_seleccionado );
                break;
            case 2:
                imgTema02.setImageResource( R.drawable.apariencia_boton_tema_02_seleccionado );
                break;
            case 3:
                imgTema03.setImageResource( R.drawable.apariencia_boton_tema_03_seleccionado );
                break;
            case 4:
                imgTema04.setImageResource( R.drawable.apariencia_boton_tema_04_seleccionado );
                break;
            case 5:
                imgTema05.setImageResource( R.drawable.apariencia_boton_tema_05_seleccionado );
                break;
            case 6:
                imgTema06.setImageResource( R.drawable.apariencia_boton_tema_06_seleccionado );
                break;
            case 7:
                imgTema07.setImageResource( R.drawable.apariencia_boton_tema_07_seleccionado );
                break;
            case 8:
                imgTema08.setImageResource( R.drawable.apariencia_boton_tema_08_seleccionado );
                break;
            case 9:
                imgTema09.setImageResource( R.drawable.apariencia_boton_tema_09_seleccionado );
                break;
            case 10:
                imgTema10.setImageResource( R.drawable.apariencia_boton_tema_10_seleccionado );
                break;
            case 11:
                imgTema11.setImageResource( R.drawable.apariencia_boton_tema_11_seleccionado );
                break;
            case 12:
                imgTema12.setImageResource( R.drawable.apariencia_boton_tema_12_seleccionado );
                break;
            case 13:
                imgTema13.setImageResource( R.drawable.apariencia_boton_tema_13_seleccionado );
                break;
            case 14:
                imgTema14.setImageResource( R.drawable.apariencia_boton_tema_14_seleccionado );
                break;
            case 15:
                imgTema15.setImageResource( R.drawable.apariencia_boton_tema_15_seleccionado );
                break;
            case 16:
                imgTema16.setImageResource( R.drawable.apariencia_boton_tema_16_seleccionado );
                break;
            // Buttons 17 to 20 use the same IsDarkTheme check as bindViews(), so the selected
            // image matches the dark or light variant already shown.
            case 17:
                // For example, with IsDarkTheme true and stored theme 17, the button shows the
                // "_seleccionado_fondo_oscuro" image rather than the plain selected one.
                if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
                    imgTema17.setImageResource( R.drawable.apariencia_boton_tema_17_seleccionado_fondo_oscuro );
                else
                    imgTema17.setImageResource( R.drawable.apariencia_boton_tema_17_seleccionado );

                break;
            case 18:
                if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
                    imgTema18.setImageResource( R.drawable.apariencia_boton_tema_18_seleccionado_fondo_oscuro );
                else
                    imgTema18.setImageResource( R.drawable.apariencia_boton_tema_18_seleccionado );
                break;
            case 19:
                if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
                    imgTema19.setImageResource( R.drawable.apariencia_boton_tema_19_seleccionado_fondo_oscuro );
                else
                    imgTema19.setImageResource( R.drawable.apariencia_boton_tema_19_seleccionado );
                break;
            case 20:
                if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
                    imgTema20.setImageResource( R.drawable.apariencia_boton_tema_20_seleccionado_fondo_oscuro );
                else
                    imgTema20.setImageResource( R.drawable.apariencia_boton_tema_20_seleccionado );
                break;
        }

        // Exactly one background button is highlighted, chosen by IsDarkTheme rather than by the
        // stored background index.
        if( ThemeColors.IsDarkTheme( getApplicationContext() ) )
            imgFondoNegro.setImageResource( R.drawable.apariencia_boton_fondo_negro_seleccionado );
        else
            imgFondoBlanco.setImageResource( R.drawable.apariencia_boton_fondo_blanco_seleccionado );
    }

    /**
     * If background index 1 is already stored, a tap does nothing: the activity is not rebuilt and
     * no analytics event is sent.
     */
    private void selectWhiteBackground( View view )
    {
        // This guard keeps repeated taps on the current choice from triggering a rebuild and a
        // duplicate event.
        if( AppSettings.getInstance().getAparienciaIndexFondo( getApplicationContext() ) != 1 )
        {
            // Cambio fondo
            AppSettings.getInstance().setAparienciaIndexFondo( getApplicationContext(), 1 );

            // Reinicio ACTIVITY
            recreate();

            // Trackeo de evento
            trackThemeChange();
        }
    }

    /**
     * Follows the same pattern as selectWhiteBackground with index 2, the value trackThemeChange()
     * turns into the "_OSCURO" suffix.
     */
    private void selectDarkBackground( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexFondo( getApplicationContext() ) != 2 )
        {
            // Cambio fondo a oscuro
            AppSettings.getInstance().setAparienciaIndexFondo( getApplicationContext(), 2 );

            // Reinicio ACTIVITY
            recreate();

            // Trackeo de evento
            trackThemeChange();
        }
    }

    /**
     * All twenty theme handlers share this pattern: compare the stored theme index with the
     * handler's own number, and only on a difference write it, rebuild and log.
     */
    private void selectTheme01( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 1 )
        {
            // The write must come before recreate() and trackThemeChange(), because the rebuilt
            // onCreate and the analytics name both read the index back from AppSettings instead of
            // receiving it as an argument.
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 1 );
            // recreate() makes onCreate run again, and highlightSelectedTheme() then marks the
            // newly stored index.
            recreate();
            // Runs in this same handler after recreate() returns, so it reads the indices that
            // were just written.
            trackThemeChange();
        }
    }

    private void selectTheme02( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 2 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 2 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme03( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 3 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 3 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme04( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 4 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 4 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme05( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 5 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 5 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme06( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 6 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 6 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme07( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 7 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 7 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme08( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 8 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 8 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme09( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 9 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 9 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme10( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 10 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 10 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme11( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 11 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 11 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme12( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 12 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 12 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme13( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 13 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 13 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme14( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 14 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 14 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme15( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 15 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 15 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme16( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 16 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 16 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme17( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 17 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 17 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme18( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 18 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 18 );
            recreate();
            trackThemeChange();
        }
    }

    private void selectTheme19( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 19 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 19 );
            recreate();
            trackThemeChange();
        }
    }

    /**
     * Index 20 is the highest theme index; it matches case 20 in highlightSelectedTheme() and
     * R.id.img_tema_20, which together set the range the screen handles.
     */
    private void selectTheme20( View view )
    {
        if( AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() ) != 20 )
        {
            AppSettings.getInstance().setAparienciaIndexTema( getApplicationContext(), 20 );
            recreate();
            trackThemeChange();
        }
    }

    /**
     * Builds an event name from the stored theme and background and logs it under "Usuario". The
     * select handlers call it only after they have written a new index.
     */
    public final void trackThemeChange()
    {
        // Registro que cambio tema
        Bundle lBundle = new Bundle();
        // Both indices are read from AppSettings when the method is called, so the name covers
        // whichever setting just changed, theme or background, together with the other one's
        // stored value.
        int lFondoActual = AppSettings.getInstance().getAparienciaIndexFondo( getApplicationContext() );
        int lTemaActual = AppSettings.getInstance().getAparienciaIndexTema( getApplicationContext() );
        // The theme number is padded to two digits using Locale.US, so the digits are ASCII on any
        // device locale. For example, theme 7 with background 2 gives "TEMA_07_OSCURO", and theme
        // 12 with background 1 gives "TEMA_12"; any background value other than 2 adds no suffix.
        String lNombreTema = ( "TEMA_" + String.format( Locale.US, "%02d", lTemaActual ) + ( lFondoActual == 2 ? "_OSCURO" : "" ) ).trim();
        // Uses the same "Accion" key as the view event in onCreate, so both kinds of event can be
        // told apart by this value alone.
        lBundle.putString( "Accion", lNombreTema );
        Analytics.getInstance( getApplicationContext() ).logEvent( "Usuario", lBundle );
    }

    /**
     * The up arrow enabled in onCreate arrives here as android.R.id.home; all other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // On API 34 and later, overrideActivityTransition with OVERRIDE_TRANSITION_CLOSE sets the
        // close animation. On older versions, overridePendingTransition is called right after
        // finish() so it applies to this close.
        if( item.getItemId() == android.R.id.home )
        {
            // Cierro YO MISMO
            finish();

            // Pirulo de animación
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
                overrideActivityTransition( Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda );
            else
                overridePendingTransition( R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda );

            // Returning true marks the item as handled, so the superclass does not process the up
            // arrow as well.
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * The superclass back handling runs first, then the same close animations as the up arrow are
     * chosen, using the same API 34 split between overrideActivityTransition and
     * overridePendingTransition.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Pirulo de animación
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE )
            overrideActivityTransition( Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda );
        else
            overridePendingTransition( R.anim.animacion_transicion_activity_izquierda_a_derecha, R.anim.animacion_transicion_activity_derecha_a_izquierda );
    }
}
