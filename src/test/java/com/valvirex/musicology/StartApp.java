/*
 * Runs the app once and records what it shows instead of checking it. The local site server is
 * started and its URL is put into a system property before the activity is built, so it is already
 * in place when the app starts. The main looper is then drained over about two seconds of real
 * time. After that the window is drawn to a PNG and the visible texts are walked. The finally
 * block stops the server whether or not any of these steps throws.
 */
package com.valvirex.musicology;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvirex.musicology.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import site.SiteServer;

/**
 * The README's start command (not part of the test run): starts the site replacement, boots
 * MusicologyApp and the launcher MainActivity under Robolectric, writes target/start.png and
 * prints the action bar title and the visible texts. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer server = SiteServer.start(0);
        System.setProperty("musicology.site_url", server.getUrl());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Twenty rounds of a 100 ms real sleep followed by a looper drain give work running
            // off the main thread about two seconds, and whatever it posts to the main thread in
            // the meantime still runs.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View decor = activity.getWindow().getDecorView();
            // Bitmap.createBitmap throws on a zero width or height, so a decor view that was never
            // laid out still gives a 1x1 image instead of an exception.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                    Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            printTexts(decor);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first in child order: a view that is not VISIBLE skips its whole subtree, and a
     * TextView prints only when it has text and some part of it lies inside the visible window
     * area.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
