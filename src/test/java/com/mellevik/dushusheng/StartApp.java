/*
 * Runs the app's launch as one Robolectric test. After the Host calls, MainActivity is started
 * from a launcher intent and given time to settle. The decor view's visible texts are then printed
 * and drawn into a bitmap. Each dialog still showing is printed and drawn centred on top, and the
 * result is written as a PNG under target/. The test asserts nothing; its output is the printed
 * text and the image.
 */
package com.mellevik.dushusheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellevik.dushusheng.activity.MainActivity;
import com.mellevik.dushusheng.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start: launches MainActivity as the launcher would, against the stand-in, does the
 * host's part, prints the texts of the first screen and its dialogs and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.bindServices();
        Host.registerAudio();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The condition never holds, so the wait runs to its 3000 limit. This gives delayed work
        // and dialogs time to appear before the capture.
        Host.idle(3000, () -> false);

        View screen = main.getWindow().getDecorView();
        // The bitmap is sized from the decor view as setup() laid it out.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        System.out.println("== " + main.getClass().getSimpleName());
        print(screen);
        screen.draw(canvas);
        // getShownDialogs also returns dialogs that were dismissed afterwards, so only those still
        // showing are printed and drawn.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View v = d.getWindow().getDecorView();
                System.out.println("== dialog " + d.getClass().getSimpleName());
                print(v);
                canvas.save();
                // Centres the dialog: a 280 by 200 dialog on a 320 by 480 screen is drawn from
                // (20, 140). save and restore undo the shift before the next dialog is drawn.
                canvas.translate((screen.getWidth() - v.getWidth()) / 2f, (screen.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/start.png");
    }

    private static void print(View v) {
        // Invisible and gone views are skipped together with their whole subtree. The rest is
        // walked depth-first, so texts print in child order. Buttons and edit fields are TextViews
        // too, so their labels and contents are printed as well.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
