/*
 * Starts the launcher activity named in the manifest and prints its shown texts through print. It
 * then draws the decor view into a bitmap of its laid-out size and writes it out as a PNG.
 */
package com.tordevel.tordevel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: with the backend replacement running, it launches the
 * manifest's launcher activity, prints the texts and buttons it shows and writes a screenshot to
 * target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // This is null when the manifest declares no launcher activity, which ends the run at the
        // next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        System.out.println("Started " + type.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was laid out with a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist for the file to open.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    static void print(View view) {
        if (!view.isShown()) return;
        // Buttons are checked first, since a Button is also a TextView, and are printed in
        // brackets. A hidden view ends the walk for its whole subtree.
        if (view instanceof Button) System.out.println("  [" + ((Button) view).getText() + "]");
        else if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
