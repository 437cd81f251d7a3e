/*
 * Opens the app's main activity through the package's launch intent under Robolectric, lets it
 * run, then prints a text picture of the screen and saves the window as a PNG. The Host is built
 * first, so statics are reset and the services and media store exist before the activity does.
 * settle runs whatever the activity started, and advance moves the clock 1.5 seconds in 100 ms
 * steps, settling after each one.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host; prints what the screen
 * shows and writes a screenshot to target/screenshot.png. Not a test: run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws IOException {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup takes the activity through create, start, post-create and resume, so it is laid
        // out and on screen before anything is read.
        Audio466421 activity = Robolectric.buildActivity(Audio466421.class, launch).setup().get();
        host.settle();
        host.advance(1500);
        System.out.println(describe(activity));
        View window = activity.getWindow().getDecorView();
        // The decor view was measured during setup; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File screenshot = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    /**
     * Reads only the list's attached children, not its adapter, so rows outside the laid-out area
     * are left out.
     */
    static String describe(Audio466421 activity) {
        StringBuilder screen = new StringBuilder("=== " + activity.getSupportActionBar().getTitle() + " ===\n");
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a TextView; a bold one is marked with " > ", and the others get
            // three spaces so the text lines up.
            TextView row = (TextView) list.getChildAt(i);
            screen.append(row.getTypeface() != null && row.getTypeface().isBold() ? " > " : "   ").append(row.getText()).append('\n');
        }
        screen.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append("  ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText()).append('\n');
        screen.append("Controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            View button = activity.findViewById(id);
            // GONE and INVISIBLE buttons are skipped, so the line names only the controls a person
            // could press.
            if (button.getVisibility() == View.VISIBLE) {
                screen.append(' ').append(button.getContentDescription());
            }
        }
        return screen.toString();
    }
}
