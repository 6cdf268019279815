/*
 * Checks how ThemeColors picks colours from the stored theme and background indices. Each case
 * stores indices through AppSettings and compares the result with the colour resource whose name
 * the test builds at runtime. Background 2 is the only dark one, and it switches the list, card,
 * text and divider colours to their "_OSCURO" variants. Themes 0 and 21 borrow theme 01's colours,
 * and only themes 17 to 20 count as extended.
 */
package app.theme;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.settings.AppSettings;

import java.util.List;
import java.util.function.ToIntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        // The settings singleton is cleared so indices cached by an earlier test do not leak in.
        AppSettings.inst = null;
    }

    /**
     * Storing through the setters also updates the settings cache, so ThemeColors sees the new
     * indices straight away.
     */
    private void use(int theme, int background) {
        AppSettings.getInstance().setAparienciaIndexTema(context, theme);
        AppSettings.getInstance().setAparienciaIndexFondo(context, background);
    }

    private int color(String name) {
        // Resources are looked up by name, which lets the test build names such as
        // "TEMA_07_ACCENT" with String.format.
        return ContextCompat.getColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    @Test
    public void onlyBackground2IsDarkAndTheBackgroundColoursFollowIt() {
        int[] backgrounds = {0, 1, 2, 3};
        for (int background : backgrounds) {
            // The theme is held at 5, so only the background varies here.
            use(5, background);
            // For example, background 2 expects COLOR_FONDO_LISTA_OSCURO, and backgrounds 0, 1 and
            // 3 expect plain COLOR_FONDO_LISTA.
            String dark = background == 2 ? "_OSCURO" : "";
            assertEquals(background == 2, ThemeColors.IsDarkTheme(context));
            assertEquals(color("COLOR_FONDO_LISTA" + dark), ThemeColors.getListBackgroundColor(context));
            assertEquals(color("COLOR_FONDO_CARD" + dark), ThemeColors.getCardBackgroundColor(context));
            assertEquals(color("PRIMARY_TEXT" + dark), ThemeColors.getPrimaryTextColor(context));
            assertEquals(color("SECONDARY_TEXT" + dark), ThemeColors.getSecondaryTextColor(context));
            assertEquals(color("COLOR_DIVIDER_MENU_LATERAL" + dark), ThemeColors.getSideMenuDividerColor(context));
        }
    }

    @Test
    public void eachThemeTakesItsOwnColoursOthersTheme01sAndOnlyThemes17To20AreExtended() {
        String[] kinds = {"PRIMARY", "PRIMARY_DARK", "PRIMARY_LIGHT", "ACCENT", "ACCENT_LIGHT"};
        List<ToIntFunction<Context>> getters = List.of(ThemeColors::getPrimaryColor, ThemeColors::getPrimaryDarkColor,
                ThemeColors::getPrimaryLightColor, ThemeColors::getAccentColor, ThemeColors::getAccentLightColor);
        for (int background = 1; background <= 2; background++) {
            for (int theme = 0; theme <= 21; theme++) {
                use(theme, background);
                // Theme 0 maps to 1, giving "TEMA_01_PRIMARY"; theme 7 keeps its own number,
                // padded by %02d to "TEMA_07_PRIMARY".
                int own = theme == 0 || theme == 21 ? 1 : theme;
                for (int i = 0; i < kinds.length; i++) {
                    assertEquals(theme + " " + kinds[i], color(String.format("TEMA_%02d_%s", own, kinds[i])), getters.get(i).applyAsInt(context));
                }
                // Themes 17 to 20 are extended; theme 21 maps to 1 and so is not.
                boolean extended = own >= 17;
                assertEquals(extended, ThemeColors.IsExtendedTheme(context));
                // On the dark background the extended themes' primary colour swaps for their accent.
                String kind = extended && background == 2 ? "ACCENT" : "PRIMARY";
                assertEquals(theme + "/" + background, color(String.format("TEMA_%02d_%s", own, kind)), ThemeColors.getThemePrimaryColor(context));
            }
        }
    }
}
