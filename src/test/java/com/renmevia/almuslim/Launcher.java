/*
 * Runs a single JUnit method from main, so that Robolectric with native graphics hosts one
 * activity outside the test suite. The activity name reaches launch through a system property,
 * because launch runs inside the runner and not in main's own call. launch builds and shows the
 * activity and lets AppHost settle. It then walks the decor view with collect to print visible
 * text and image-button descriptions, and draws the decor into a bitmap saved as a PNG.
 */
package com.renmevia.almuslim;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric, its host here: the launcher activity Audio221130, or the one named
 * as the argument. It prints the screen's visible text and saves a picture of the window as
 * target/&lt;Activity&gt;.png. Run it with main; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // Both properties are set before JUnitCore starts, so they are already in place when the
        // runner and launch read them.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launch.activity", args.length > 0 ? args[0] : "Audio221130");
        // Request.method limits the run to launch alone, and failures come back in the Result
        // instead of being thrown.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "launch"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The process exit code is 0 only if launch passed, and 1 otherwise, after the failure
        // traces have been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        String name = System.getProperty("launch.activity", "Audio221130");
        // The name is resolved inside the app package, and asSubclass throws ClassCastException if
        // the class found is not an Activity.
        Class<? extends Activity> type = Class.forName("com.renmevia.almuslim." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        // Pending work is settled before the title and view tree are read, so the printout shows
        // the screen after startup.
        host.settle();
        StringBuilder text = new StringBuilder(String.valueOf(activity.getTitle())).append('\n');
        collect(activity.getWindow().getDecorView(), text);
        System.out.print(text);

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a missing target directory makes
        // FileOutputStream fail, and that is rethrown as an AssertionError.
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("picture: " + file);
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not shown, because it or an ancestor is hidden or detached, is skipped
        // with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Only non-empty TextView text is printed; ImageButton is not a TextView, so it reaches
        // the second branch and prints its description in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageButton && view.getContentDescription() != null) {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        // Children are visited depth-first in child order, so the printed lines follow the layout
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
