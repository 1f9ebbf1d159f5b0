package com.ixvedex.submarine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @After
    public void stopTimer() {
        if (activity != null && activity.timer != null) activity.timer.cancel();
    }

    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheSavedHiScoreAndTheTimerPlacesTheSubmarine() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("GameSave", Context.MODE_PRIVATE)
                .edit().putInt("hiScore", 1234).commit();
        MainActivity a = launch();

        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals("00000000", a.txvScore.getText().toString());
        assertEquals("00001234", a.txvHiScore.getText().toString());
        assertEquals("1", a.txvLevel.getText().toString());
        assertEquals(R.drawable.button_fire_e, drawableId(a.btnFire));
        assertEquals(R.drawable.sound_on, drawableId(a.btnSndOnOff));
        for (ImageView life : a.ivLife) assertEquals(View.VISIBLE, life.getVisibility());
        assertFalse(a.btnFire.isEnabled());

        // The activity's own Timer ticks: about 1 s, then 60 ticks of 30 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!a.init2Done && System.currentTimeMillis() < end) {
            Thread.sleep(a.period);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.init2Done);
        assertEquals(a.gameLayoutW / 2 - a.charaW / 2, (int) a.ivChara.getX());
        assertEquals(a.gameLayoutH - a.charaH, (int) a.ivChara.getY());
        assertEquals(View.INVISIBLE, a.ivLife[2].getVisibility());
        assertEquals(View.VISIBLE, a.ivLife[1].getVisibility());
        assertTrue(a.ivDirectionPad.isEnabled());
        assertTrue(a.btnFire.isEnabled());
    }
}
