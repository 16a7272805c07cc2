/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, then draws its
 * decor view into a bitmap written to a PNG and prints every visible non-empty text in the window.
 * start resolves the activity class from the package's launch intent rather than naming it, drives
 * it through setup and visible, and idles the main looper before drawing so the picture includes
 * work posted during start-up. printTexts then walks the same view tree depth first, parent before
 * children.
 */
package net.norvolin.sunanglecalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start, not a test: launches the manifest's launcher activity as Android would, lets
 * it lay out and draw, saves the window to target/main-screen.png and prints the texts on screen.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is the one the system would use from the home screen, so the activity
        // chosen follows whatever the manifest marks as launcher; without such an entry
        // getLaunchIntentForPackage gives null.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        // Runs the messages posted to the main thread during start-up before the window is
        // measured and drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the whole decor view; ARGB_8888 keeps full colour
        // and alpha for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png; on screen:");
        printTexts(window);
    }

    /**
     * A view that is not VISIBLE cuts off its whole subtree, so texts inside hidden or gone
     * containers are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
