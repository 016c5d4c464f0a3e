/*
 * Runs the app as a person would see it, with no assertions. It loads the manifest's launcher
 * intent and then, screen by screen, launches the activity each intent names. After a launch it
 * asks host for the next started activity, for up to ten screens. show prints each screen's
 * visible text tree and draws it at 480x800 into a PNG, using native graphics, so the pictures
 * show real pixels.
 */
package net.elrorix.android.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.elrorix.android.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite): starts the replacement server, points the app at
 * it, launches the manifest's launcher activity and follows each screen that the app opens by
 * itself, printing what it shows and keeping a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        System.out.println("Replacement server at " + host.server().getBaseUrl());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // The loop ends when no further activity was started or after the tenth screen.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            // The intent must name a component, and that class must be an Activity, or asSubclass
            // throws ClassCastException.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = host.launch(cls, intent);
            host.settle(2000);
            show(activity, screen);
            intent = host.nextStartedActivity();
        }
        // Names the last screen that was launched, where the app stopped starting new ones.
        System.out.println("The app waits on " + activity.getClass().getSimpleName() + ".");
    }

    private static void show(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + n + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(root);
        int w = 480, h = 800;
        // Measuring with EXACTLY fixes the size at 480x800 whatever the content. Layout then
        // places the tree before it is drawn off screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Worked example: the third screen of BootstrapActivity becomes 03-BootstrapActivity.png.
        // Zero padding keeps the files in screen order.
        File png = new File("target/screens", String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private static void print(View v) {
        // A view that is not visible is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-blank text are printed, and their text is trimmed.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().length() > 0) {
            System.out.println("   " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
