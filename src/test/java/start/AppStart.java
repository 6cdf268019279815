/*
 * Renders the launched main screen and reports what it shows. The NATIVE graphics mode makes
 * Canvas drawing produce real pixels, so the decor view is drawn into a bitmap sized to its
 * laid-out window and saved as a PNG. A recursive walk then prints each visible non-empty text,
 * followed by the latest toast if there is one.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import testutil.AppLauncher;

/**
 * The app's start in its host (README: `mvn -B test -Dtest=AppStart`): launches the main screen through the
 * manifest, writes a picture of its window to target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        View window = AppLauncher.start().get().getWindow().getDecorView();
        // The bitmap takes the size the window was laid out at; ARGB_8888 keeps full colour and
        // alpha.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(window);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("[Toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        // Anything other than VISIBLE, whether INVISIBLE or GONE, stops the walk for this view's
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses such as buttons pass the TextView check, each tagged with its simple class
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
