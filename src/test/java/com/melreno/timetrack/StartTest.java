/*
 * Finds the launcher through the package manager's launch Intent, so the test follows the manifest
 * rather than a named class, then lays out and draws that screen off screen.
 */
package com.melreno.timetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.melreno.timetrack.ui.LoginBeforeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the manifest's launcher activity and writes target/start.png of its screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsSiteSetup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = launch(launcher, intent);
        assertEquals(LoginBeforeActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.etSiteName).isShown());

        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly the bitmap's 480 by 800 size, so the drawing
        // fills the whole bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Draws real pixels only because the class runs in Robolectric's native graphics mode.
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Checks only that bytes were written; the image itself is not compared. The path is
        // relative to the working directory.
        assertTrue(png.length() > 0);
    }
}
