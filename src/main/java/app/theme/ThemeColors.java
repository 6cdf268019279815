/*
 * Resolves the app's current colors from two stored appearance indexes. getAparienciaIndexTema
 * selects one of twenty numbered color sets, and getAparienciaIndexFondo switches surface and text
 * colors between a plain and an _OSCURO resource. Every getter reads the settings from the
 * AppSettings singleton on each call and caches nothing, so results follow setting changes
 * immediately. Theme-keyed getters map indexes 2 to 20 to their numbered resources and send every
 * other value to the TEMA_01 set. The chosen resource id is then turned into a packed color int
 * through ContextCompat.getColor for the given context.
 */
package app.theme;

import android.content.Context;

import app.settings.AppSettings;
import androidx.core.content.ContextCompat;
import brivorio.miradiode.R;

public abstract class ThemeColors {

    /**
     * Only background index 2 counts as dark. Any other value, including 0, 1 or an out-of-range
     * number, selects the plain colors in the getters below.
     */
    public static boolean IsDarkTheme(Context ctx) {
        return AppSettings.getInstance().getAparienciaIndexFondo(ctx) == 2;
    } //IsDarkTheme

    /**
     * True only for theme indexes 17 through 20. These are the themes whose primary color
     * getThemePrimaryColor replaces with the accent color while IsDarkTheme is true. The
     * non-short-circuit | evaluates all four comparisons, which gives the same result here because
     * the comparisons have no side effects.
     */
    public static boolean IsExtendedTheme(Context ctx) {
        int temaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return (temaActivado == 17) |
                (temaActivado == 18) |
                (temaActivado == 19) |
                (temaActivado == 20);
    } //IsExtendedTheme

    /**
     * The switch yields a color resource id, not a color, and ContextCompat.getColor resolves it
     * against ctx. For example, index 5 yields TEMA_05_ACCENT, while 1, 0, 21 or a negative index
     * all fall through to TEMA_01_ACCENT.
     */
    public static int getAccentColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_ACCENT;
            case 3:
                yield R.color.TEMA_03_ACCENT;
            case 4:
                yield R.color.TEMA_04_ACCENT;
            case 5:
                yield R.color.TEMA_05_ACCENT;
            case 6:
                yield R.color.TEMA_06_ACCENT;
            case 7:
                yield R.color.TEMA_07_ACCENT;
            case 8:
                yield R.color.TEMA_08_ACCENT;
            case 9:
                yield R.color.TEMA_09_ACCENT;
            case 10:
                yield R.color.TEMA_10_ACCENT;
            case 11:
                yield R.color.TEMA_11_ACCENT;
            case 12:
                yield R.color.TEMA_12_ACCENT;
            case 13:
                yield R.color.TEMA_13_ACCENT;
            case 14:
                yield R.color.TEMA_14_ACCENT;
            case 15:
                yield R.color.TEMA_15_ACCENT;
            case 16:
                yield R.color.TEMA_16_ACCENT;
            case 17:
                yield R.color.TEMA_17_ACCENT;
            case 18:
                yield R.color.TEMA_18_ACCENT;
            case 19:
                yield R.color.TEMA_19_ACCENT;
            case 20:
                yield R.color.TEMA_20_ACCENT;
            // Theme 1 has no case of its own and is reached only through this default, together
            // with every unknown index.
            default:
                yield R.color.TEMA_01_ACCENT;
        });
    } //getAccentColor

    /**
     * Uses the same index mapping as getAccentColor over the _ACCENT_LIGHT resources. Changing the
     * range of valid theme indexes therefore means editing every switch in this class, or some
     * getters will silently fall back to TEMA_01.
     */
    public static int getAccentLightColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_ACCENT_LIGHT;
            case 3:
                yield R.color.TEMA_03_ACCENT_LIGHT;
            case 4:
                yield R.color.TEMA_04_ACCENT_LIGHT;
            case 5:
                yield R.color.TEMA_05_ACCENT_LIGHT;
            case 6:
                yield R.color.TEMA_06_ACCENT_LIGHT;
            case 7:
                yield R.color.TEMA_07_ACCENT_LIGHT;
            case 8:
                yield R.color.TEMA_08_ACCENT_LIGHT;
            case 9:
                yield R.color.TEMA_09_ACCENT_LIGHT;
            case 10:
                yield R.color.TEMA_10_ACCENT_LIGHT;
            case 11:
                yield R.color.TEMA_11_ACCENT_LIGHT;
            case 12:
                yield R.color.TEMA_12_ACCENT_LIGHT;
            case 13:
                yield R.color.TEMA_13_ACCENT_LIGHT;
            case 14:
                yield R.color.TEMA_14_ACCENT_LIGHT;
            case 15:
                yield R.color.TEMA_15_ACCENT_LIGHT;
            case 16:
                yield R.color.TEMA_16_ACCENT_LIGHT;
            case 17:
                yield R.color.TEMA_17_ACCENT_LIGHT;
            case 18:
                yield R.color.TEMA_18_ACCENT_LIGHT;
            case 19:
                yield R.color.TEMA_19_ACCENT_LIGHT;
            case 20:
                yield R.color.TEMA_20_ACCENT_LIGHT;
            default:
                yield R.color.TEMA_01_ACCENT_LIGHT;
        });
    } //getAccentLightColor

    /**
     * Depends only on the background index, not on the theme index, so all twenty themes share the
     * same card background for a given background setting.
     */
    public static int getCardBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, IsDarkTheme(ctx) ? R.color.COLOR_FONDO_CARD_OSCURO : R.color.COLOR_FONDO_CARD);
    } //getCardBackgroundColor

    /**
     * Like the card color, this is selected by IsDarkTheme alone and ignores the active theme
     * index.
     */
    public static int getListBackgroundColor(Context ctx) {
        return ContextCompat.getColor(ctx, IsDarkTheme(ctx) ? R.color.COLOR_FONDO_LISTA_OSCURO : R.color.COLOR_FONDO_LISTA);
    } //getListBackgroundColor

    /**
     * Differs from getPrimaryColor only for indexes 17 to 20, where the dark background yields the
     * theme's accent resource instead of its primary. For example, index 18 with background index
     * 2 gives TEMA_18_ACCENT, and with background index 1 gives TEMA_18_PRIMARY. Indexes 2 to 16
     * and the default ignore the background.
     */
    public static int getThemePrimaryColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_PRIMARY;
            case 3:
                yield R.color.TEMA_03_PRIMARY;
            case 4:
                yield R.color.TEMA_04_PRIMARY;
            case 5:
                yield R.color.TEMA_05_PRIMARY;
            case 6:
                yield R.color.TEMA_06_PRIMARY;
            case 7:
                yield R.color.TEMA_07_PRIMARY;
            case 8:
                yield R.color.TEMA_08_PRIMARY;
            case 9:
                yield R.color.TEMA_09_PRIMARY;
            case 10:
                yield R.color.TEMA_10_PRIMARY;
            case 11:
                yield R.color.TEMA_11_PRIMARY;
            case 12:
                yield R.color.TEMA_12_PRIMARY;
            case 13:
                yield R.color.TEMA_13_PRIMARY;
            case 14:
                yield R.color.TEMA_14_PRIMARY;
            case 15:
                yield R.color.TEMA_15_PRIMARY;
            case 16:
                yield R.color.TEMA_16_PRIMARY;
            case 17:
                // IsDarkTheme performs a second settings lookup here, after the theme index was
                // read. The returned color therefore depends on both stored indexes.
                yield IsDarkTheme(ctx) ? R.color.TEMA_17_ACCENT : R.color.TEMA_17_PRIMARY;
            case 18:
                yield IsDarkTheme(ctx) ? R.color.TEMA_18_ACCENT : R.color.TEMA_18_PRIMARY;
            case 19:
                yield IsDarkTheme(ctx) ? R.color.TEMA_19_ACCENT : R.color.TEMA_19_PRIMARY;
            case 20:
                yield IsDarkTheme(ctx) ? R.color.TEMA_20_ACCENT : R.color.TEMA_20_PRIMARY;
            default:
                yield R.color.TEMA_01_PRIMARY;
        });
    } //getThemePrimaryColor

    /**
     * Returns the plain primary resource for every theme, whatever the background setting. Call
     * getThemePrimaryColor instead where the accent substitution for indexes 17 to 20 must apply.
     */
    public static int getPrimaryColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_PRIMARY;
            case 3:
                yield R.color.TEMA_03_PRIMARY;
            case 4:
                yield R.color.TEMA_04_PRIMARY;
            case 5:
                yield R.color.TEMA_05_PRIMARY;
            case 6:
                yield R.color.TEMA_06_PRIMARY;
            case 7:
                yield R.color.TEMA_07_PRIMARY;
            case 8:
                yield R.color.TEMA_08_PRIMARY;
            case 9:
                yield R.color.TEMA_09_PRIMARY;
            case 10:
                yield R.color.TEMA_10_PRIMARY;
            case 11:
                yield R.color.TEMA_11_PRIMARY;
            case 12:
                yield R.color.TEMA_12_PRIMARY;
            case 13:
                yield R.color.TEMA_13_PRIMARY;
            case 14:
                yield R.color.TEMA_14_PRIMARY;
            case 15:
                yield R.color.TEMA_15_PRIMARY;
            case 16:
                yield R.color.TEMA_16_PRIMARY;
            case 17:
                yield R.color.TEMA_17_PRIMARY;
            case 18:
                yield R.color.TEMA_18_PRIMARY;
            case 19:
                yield R.color.TEMA_19_PRIMARY;
            case 20:
                yield R.color.TEMA_20_PRIMARY;
            default:
                yield R.color.TEMA_01_PRIMARY;
        });
    } //getPrimaryColor

    /**
     * Follows the same 2-to-20 mapping with a TEMA_01 fallback, using the _PRIMARY_DARK resources.
     * No case here consults IsDarkTheme.
     */
    public static int getPrimaryDarkColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_PRIMARY_DARK;
            case 3:
                yield R.color.TEMA_03_PRIMARY_DARK;
            case 4:
                yield R.color.TEMA_04_PRIMARY_DARK;
            case 5:
                yield R.color.TEMA_05_PRIMARY_DARK;
            case 6:
                yield R.color.TEMA_06_PRIMARY_DARK;
            case 7:
                yield R.color.TEMA_07_PRIMARY_DARK;
            case 8:
                yield R.color.TEMA_08_PRIMARY_DARK;
            case 9:
                yield R.color.TEMA_09_PRIMARY_DARK;
            case 10:
                yield R.color.TEMA_10_PRIMARY_DARK;
            case 11:
                yield R.color.TEMA_11_PRIMARY_DARK;
            case 12:
                yield R.color.TEMA_12_PRIMARY_DARK;
            case 13:
                yield R.color.TEMA_13_PRIMARY_DARK;
            case 14:
                yield R.color.TEMA_14_PRIMARY_DARK;
            case 15:
                yield R.color.TEMA_15_PRIMARY_DARK;
            case 16:
                yield R.color.TEMA_16_PRIMARY_DARK;
            case 17:
                yield R.color.TEMA_17_PRIMARY_DARK;
            case 18:
                yield R.color.TEMA_18_PRIMARY_DARK;
            case 19:
                yield R.color.TEMA_19_PRIMARY_DARK;
            case 20:
                yield R.color.TEMA_20_PRIMARY_DARK;
            default:
                yield R.color.TEMA_01_PRIMARY_DARK;
        });
    } //getPrimaryDarkColor

    /**
     * Same mapping again over the _PRIMARY_LIGHT resources. An index outside 2 to 20 yields
     * TEMA_01_PRIMARY_LIGHT.
     */
    public static int getPrimaryLightColor(Context ctx) {
        int idTemaActivado = AppSettings.getInstance().getAparienciaIndexTema(ctx);
        return ContextCompat.getColor(ctx, switch (idTemaActivado) {
            case 2:
                yield R.color.TEMA_02_PRIMARY_LIGHT;
            case 3:
                yield R.color.TEMA_03_PRIMARY_LIGHT;
            case 4:
                yield R.color.TEMA_04_PRIMARY_LIGHT;
            case 5:
                yield R.color.TEMA_05_PRIMARY_LIGHT;
            case 6:
                yield R.color.TEMA_06_PRIMARY_LIGHT;
            case 7:
                yield R.color.TEMA_07_PRIMARY_LIGHT;
            case 8:
                yield R.color.TEMA_08_PRIMARY_LIGHT;
            case 9:
                yield R.color.TEMA_09_PRIMARY_LIGHT;
            case 10:
                yield R.color.TEMA_10_PRIMARY_LIGHT;
            case 11:
                yield R.color.TEMA_11_PRIMARY_LIGHT;
            case 12:
                yield R.color.TEMA_12_PRIMARY_LIGHT;
            case 13:
                yield R.color.TEMA_13_PRIMARY_LIGHT;
            case 14:
                yield R.color.TEMA_14_PRIMARY_LIGHT;
            case 15:
                yield R.color.TEMA_15_PRIMARY_LIGHT;
            case 16:
                yield R.color.TEMA_16_PRIMARY_LIGHT;
            case 17:
                yield R.color.TEMA_17_PRIMARY_LIGHT;
            case 18:
                yield R.color.TEMA_18_PRIMARY_LIGHT;
            case 19:
                yield R.color.TEMA_19_PRIMARY_LIGHT;
            case 20:
                yield R.color.TEMA_20_PRIMARY_LIGHT;
            default:
                yield R.color.TEMA_01_PRIMARY_LIGHT;
        });
    } //getPrimaryLightColor

    /**
     * Chooses between PRIMARY_TEXT_OSCURO and PRIMARY_TEXT from the background index alone. The
     * text color therefore stays the same across all themes.
     */
    public static int getPrimaryTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, IsDarkTheme(ctx) ? R.color.PRIMARY_TEXT_OSCURO : R.color.PRIMARY_TEXT);
    } //getPrimaryTextColor

    /**
     * Works the same way as getPrimaryTextColor, but for the secondary text resources.
     */
    public static int getSecondaryTextColor(Context ctx) {
        return ContextCompat.getColor(ctx, IsDarkTheme(ctx) ? R.color.SECONDARY_TEXT_OSCURO : R.color.SECONDARY_TEXT);
    } //getSecondaryTextColor

    /**
     * Picks the side menu divider resource from IsDarkTheme only, ignoring the theme index.
     */
    public static int getSideMenuDividerColor(Context ctx) {
        return ContextCompat.getColor(ctx, IsDarkTheme(ctx) ? R.color.COLOR_DIVIDER_MENU_LATERAL_OSCURO : R.color.COLOR_DIVIDER_MENU_LATERAL);
    } //getSideMenuDividerColor

} //class
