package com.ixvedex.submarine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the game: Robolectric is the host. It creates MainActivity as Android does, lets the
 * activity's own Timer drive the game for -Dseconds of real time (default 10), writes the screen to
 * target/screen.png and prints the score bar. Surefire runs it only when named:
 * mvn -B test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        showWindow(activity);
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(activity.period);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.period));
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("score " + activity.txvScore.getText() + ", hi-score " + activity.txvHiScore.getText()
                + ", level " + activity.txvLevel.getText() + "; screen written to target/screen.png");
    }

    /**
     * Marks the activity's window visible, as Android's window manager does. Robolectric's window
     * session does not on SDK 35, so no view would see a visible window and the results'
     * Chronometer would never tick.
     */
    static void showWindow(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
