/*
 * Robolectric tests of the game activity. `launch` builds and shows a MainActivity, and `play`
 * cancels its Timer, so game time moves only when `tick` calls the activity's handler on the test
 * thread. Helpers build on each other: `spawnOne` admits exactly one enemy by briefly raising
 * `enemyMaxNum`, `meet` and `hitOne` place it where a missile strikes it, and `loseALife` and
 * `gameOver` let its bombs take lives. The `controller` and `activity` fields name the activity
 * that the helpers act on. Saved state is seeded and checked through the "GameSave" preferences,
 * and dialogs, toasts, sounds and pictures through Robolectric shadows.
 */
package com.ixvedex.submarine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Robolectric gives each test a fresh application, so preferences seeded or saved by one test are
 * gone in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so that tests can step the lifecycle themselves (pause, stop, restart, resume,
     * destroy); the reward test replaces it with a controller for the relaunched activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Every helper reads this field, so `launch` and the reward test overwrite it and the helpers
     * then act on the newest activity.
     */
    private MainActivity activity;

    private MainActivity launch() {
        // `setup` runs the activity through create, start and resume before anything here touches
        // it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The window must count as visible before the tests below expect the results' chronometer
        // to tick.
        GameLauncher.showWindow(activity);
        return activity;
    }

    @After
    public void stopTimer() {
        // The Timer can already be null after game over or after stop, as tests below assert.
        if (activity != null && activity.timer != null) activity.timer.cancel();
    }

    /**
     * Launches the game with its Timer stopped, so that the test's own ticks drive it, and ticks
     * to init2. Without enemies the level's maximum is 0 until a test lets one in.
     */
    private MainActivity play(boolean enemies) {
        launch();
        // With the real Timer stopped, positions move only by whole calls to `tick`, so the tests
        // can predict them exactly.
        activity.timer.cancel();
        // This is set before the first tick, so no enemy can arrive during the warm-up.
        if (!enemies) activity.enemyMaxNum = 0;
        tick(60);
        return activity;
    }

    /** What the Timer does every 30 ms. */
    private void tick(int ticks) {
        Handler handler = activity.mHandler;
        // `handleMessage` runs at once on the test thread, without the looper, and each call here
        // counts as one Timer period.
        for (int i = 0; i < ticks; i++) handler.handleMessage(handler.obtainMessage());
    }

    /** A drag of dx px on the direction pad. */
    private void drag(int dx) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time and start at x = 100; the drag test expects the submarine to
        // move `dx` times `stepX` px, clamped to the game area.
        activity.ivDirectionPad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        activity.ivDirectionPad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
    }

    /** Steers the submarine three widths toward the middle. */
    private void steerAside() {
        // Integer division rounds down: with `charaW` 120 and `stepX` 7, dx is 51 and the move is
        // 357 px, just under three widths.
        int dx = 3 * activity.charaW / activity.stepX;
        // A submarine on the left half moves right and one on the right half moves left, so the
        // move always has room and leaves the column under the enemy.
        drag(activity.ivChara.getX() < activity.gameLayoutW / 2 ? dx : -dx);
    }

    /** Lets one enemy in and returns its slot. */
    private int spawnOne() {
        // A maximum of one lets the game's own spawning add exactly one enemy; resetting it to 0
        // at once keeps a second one out.
        activity.enemyMaxNum = 1;
        while (activity.enemyNumUsing.isEmpty()) tick(1);
        activity.enemyMaxNum = 0;
        return activity.enemyNumUsing.get(0);
    }

    /**
     * Keeps other enemies out (a level-up lets them in) while the submarine re-arms, fires, steers
     * aside so that no bomb falls on the submarine, and lets the missile hit a new enemy.
     */
    private int hitOne() {
        activity.enemyMaxNum = 0;
        while (!activity.M_standby) tick(1);
        activity.btnFire.performClick();
        steerAside();
        // The missile aimed at is the last entry of `M_numUsing`.
        return meet(activity.M_numUsing.get(activity.M_numUsing.size() - 1));
    }

    /** Lets one enemy in where missile m meets it on the next tick, and runs that tick. */
    private int meet(int m) {
        MainActivity a = activity;
        int n = spawnOne();
        // `move` is how far enemy n travels on the next tick: slots 0–4 go right and 5–9 go left.
        int move = (n < 5 ? 1 : -1) * a.enemySpeed[n] * a.enemyStepX;
        // Subtracting that move makes the enemy's centre land on the missile's centre after the
        // tick. Example: missile x 200, `M_W` 20, `enemyW` 100, slot 2 with speed 3 and
        // `enemyStepX` 4 give move 12 and x = 200 + 10 − 50 − 12 = 148, which becomes 160, centre
        // 210.
        a.ivEnemy[n].setX(a.ivM[m].getX() + a.M_W / 2 - a.enemyW / 2 - move);
        // One missile step above the missile is where the missile itself rises to on that tick.
        a.ivEnemy[n].setY(a.ivM[m].getY() - a.M_stepH * a.M_speedY);
        tick(1);
        return n;
    }

    /** An enemy over the submarine drops its bomb; the ticks run until it strikes. */
    private void loseALife() {
        MainActivity a = activity;
        int lives = a.charaLife;
        int n = spawnOne();
        // This centres the enemy over the submarine, so the bomb it drops falls on it.
        a.ivEnemy[n].setX(a.ivChara.getX() + a.charaW / 2 - a.enemyW / 2);
        // The 1000-tick bound ends the loop when no bomb strikes, and the assert below then fails.
        for (int i = 0; i < 1000 && a.charaLife == lives; i++) tick(1);
        // Exactly one life must go, not more.
        assertEquals(lives - 1, a.charaLife);
    }

    private static SharedPreferences gameSave() {
        // This is the same preferences file, in private mode, that the assertions below check for
        // saved records.
        return RuntimeEnvironment.getApplication().getSharedPreferences("GameSave", Context.MODE_PRIVATE);
    }

    /** Loses the three lives; returns the ask-watch-ad dialog. */
    private Dialog gameOver() {
        loseALife();
        // After a hit the submarine returns 150 ticks later, so the next `loseALife` finds it back
        // at its start.
        tick(150);
        loseALife();
        tick(150);
        loseALife();
        // After the third life the newest dialog is the one asking whether to watch an ad.
        return ShadowDialog.getLatestDialog();
    }

    /** A click on the dialog's button with that text. */
    private static void click(Dialog dialog, int text) {
        ArrayList<View> found = new ArrayList<>();
        // `FIND_VIEWS_WITH_TEXT` matches views whose text contains the string's text.
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // If no button carries that text, `get(0)` throws and the test fails there.
        found.get(0).performClick();
    }

    /** Idles the main looper for one tick of the results' chronometer (about 1015 ms here). */
    private static void aSecond() {
        // 1050 ms leaves a margin over the chronometer's period of about 1015 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1050));
    }

    private static int drawableId(ImageView view) {
        // The shadow records which resource the drawable was made from, so tests can compare it
        // with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTheSavedHiScoreAndTheTimerPlacesTheSubmarine() throws Exception {
        // This is written before launch, so creation reads it.
        gameSave().edit().putInt("hiScore", 1234).commit();
        MainActivity a = launch();

        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals("00000000", a.txvScore.getText().toString());
        // Scores are shown padded to eight digits: 1234 appears as 00001234.
        assertEquals("00001234", a.txvHiScore.getText().toString());
        assertEquals("1", a.txvLevel.getText().toString());
        assertEquals(R.drawable.button_fire_e, drawableId(a.btnFire));
        assertEquals(R.drawable.sound_on, drawableId(a.btnSndOnOff));
        for (ImageView life : a.ivLife) assertEquals(View.VISIBLE, life.getVisibility());
        assertFalse(a.btnFire.isEnabled());

        // The activity's own Timer ticks: about 1 s, then 60 ticks of 30 ms.
        long end = System.currentTimeMillis() + 10000;
        // Here the real Timer runs on its own thread; `idle()` runs on the test thread whatever it
        // has queued on the main looper, for at most 10 s.
        while (!a.init2Done && System.currentTimeMillis() < end) {
            Thread.sleep(a.period);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.init2Done);
        // Once init2 is done, the submarine sits centred at the bottom of the game area.
        assertEquals(a.gameLayoutW / 2 - a.charaW / 2, (int) a.ivChara.getX());
        assertEquals(a.gameLayoutH - a.charaH, (int) a.ivChara.getY());
        assertEquals(View.INVISIBLE, a.ivLife[2].getVisibility());
        assertEquals(View.VISIBLE, a.ivLife[1].getVisibility());
        assertTrue(a.ivDirectionPad.isEnabled());
        assertTrue(a.btnFire.isEnabled());
    }

    @Test
    public void theFireButtonPictureFollowsTheLocale() {
        // Each locale is paired by index with its picture; UK expects the English one.
        Locale[] locales = {Locale.TAIWAN, Locale.CHINA, Locale.JAPAN, Locale.UK};
        int[] pictures = {R.drawable.button_fire_t, R.drawable.button_fire_c, R.drawable.button_fire_j,
                R.drawable.button_fire_e};
        Locale before = Locale.getDefault();
        try {
            for (int i = 0; i < locales.length; i++) {
                Locale.setDefault(locales[i]);
                // The failure message names the locale, and each launch makes a new activity.
                assertEquals(locales[i].toString(), pictures[i], drawableId(launch().btnFire));
                // `@After` cancels only the last activity's Timer, so each earlier one is
                // cancelled here.
                activity.timer.cancel();
            }
        } finally {
            // This restores the default locale, so later tests are not affected by the last one
            // set.
            Locale.setDefault(before);
        }
    }

    @Test
    public void dragMovesTheSubmarineByStepXInsideTheGameArea() {
        MainActivity a = play(false);
        float x = a.ivChara.getX(), y = a.ivChara.getY();
        drag(10);
        // A drag of 10 px moves the submarine by 10 times `stepX`.
        assertEquals(x + 10 * a.stepX, a.ivChara.getX(), 0);
        drag(-10000);
        // Drags far past either edge clamp x to 0 and to `gameLayoutW − charaW`.
        assertEquals(0, a.ivChara.getX(), 0);
        drag(10000);
        assertEquals(a.gameLayoutW - a.charaW, a.ivChara.getX(), 0);
        assertEquals(y, a.ivChara.getY(), 0);
    }

    @Test
    public void fireSendsOneMissileUpAndReArmsWithin50Ticks() {
        MainActivity a = play(false);
        a.btnFire.performClick();
        // The submarine is unarmed right after firing, so this second click adds no missile.
        a.btnFire.performClick(); // unarmed: nothing
        assertEquals(1, a.M_numUsing.size());
        int m = a.M_numUsing.get(0);
        int step = a.M_stepH * a.M_speedY;
        // The missile starts centred on the submarine and is already one step above `nowY` when
        // fire returns.
        assertEquals(a.nowX + a.charaW / 2 - a.M_W / 2, a.ivM[m].getX(), 0);
        assertEquals(a.nowY - step, a.ivM[m].getY(), 0);
        // The submarine's picture marks its state: `chara_n` while unarmed, `chara_y` once
        // re-armed.
        assertEquals(R.drawable.chara_n, drawableId(a.ivChara));

        tick(1);
        assertEquals(a.nowY - 2 * step, a.ivM[m].getY(), 0);
        // Together with the tick above this makes 50 ticks from firing to re-armed.
        tick(49);
        assertTrue(a.M_standby);
        assertEquals(R.drawable.chara_y, drawableId(a.ivChara));

        while (!a.M_numUsing.isEmpty()) tick(1);
        // A missile is freed on the first tick its bottom is above the top edge, so one step
        // earlier its bottom was still at 0 or below.
        assertTrue(a.ivM[m].getY() + a.M_H < 0);
        assertTrue(a.ivM[m].getY() + a.M_H + step >= 0);
        // All ten missile slots are free again.
        assertEquals(10, a.M_numUseful.size());
    }

    @Test
    public void anEnemyCrossesItsLaneAndDropsOneBombThatFallsOut() {
        MainActivity a = play(false);
        int n = spawnOne();
        int dir = n < 5 ? 1 : -1;
        float y = a.ivEnemy[n].getY();
        // Enemies in slots 0–4 enter from off the left edge, the others from off the right edge.
        assertTrue(n < 5 ? a.ivEnemy[n].getX() < 0 : a.ivEnemy[n].getX() > a.gameLayoutW - a.enemyW);
        float x;
        do {
            x = a.ivEnemy[n].getX();
            tick(1);
            // Each tick moves the enemy by its speed times `enemyStepX` in its lane's direction,
            // until a bomb appears.
            assertEquals(x + dir * a.enemySpeed[n] * a.enemyStepX, a.ivEnemy[n].getX(), 0);
        } while (a.B_numUsing.isEmpty());
        tick(1);
        assertEquals(1, a.B_numUsing.size());
        // A bomb takes the same slot number as the enemy that dropped it.
        assertEquals(Integer.valueOf(n), a.B_numUsing.get(0));
        // The bomb is centred under the enemy's truncated x from before the tick that dropped it.
        assertEquals((int) x + a.enemyW / 2 - a.B_W / 2, a.ivB[n].getX(), 0);
        // Moving aside keeps the bomb from hitting, so the life count stays 3.
        steerAside();
        while (a.enemyNumUsing.contains(n)) tick(1);
        assertEquals(y, a.ivEnemy[n].getY(), 0);
        // The enemy is freed once wholly past the far edge, with its y unchanged.
        assertTrue(n < 5 ? a.enemyNowX[n] > a.screenW : a.enemyNowX[n] < -a.enemyW);
        while (!a.B_numUsing.isEmpty()) tick(1);
        assertTrue(a.B_nowY[n] > a.gameLayoutH);
        assertEquals(3, a.charaLife);
    }

    @Test
    public void enemiesComeAtTheLevelsIntervalsAndNoMoreThanItsMaximum() {
        MainActivity a = play(true);
        // 85 ticks end before any bomb can land, so no lost life interferes.
        for (int i = 0; i < 85; i++) { // before any bomb can land
            List<Integer> before = new ArrayList<>(a.enemyNumUsing);
            tick(1);
            assertTrue(a.enemyNumUsing.size() <= a.enemyMaxNum);
            // A slot that was not there before means a new arrival; at that point `enemyPeriod`
            // must lie in [10, 10 + `enemyPCoef`).
            if (!before.containsAll(a.enemyNumUsing)) {
                assertTrue(a.enemyPeriod >= 10 && a.enemyPeriod < 10 + a.enemyPCoef);
            }
        }
    }

    @Test
    public void aHitFreesMissileAndEnemyAndTheShownScoreCountsUp() {
        MainActivity a = play(false);
        int n = hitOne();
        assertTrue(a.M_numUsing.isEmpty());
        assertTrue(a.enemyNumUsing.isEmpty());
        // The score started at 0, so it equals this enemy's worth, and the hi-score text already
        // shows it.
        assertEquals(a.enemyScore[n], a.score);
        assertEquals(String.format("%08d", a.score), a.txvHiScore.getText().toString());
        assertTrue(a.creHiScore);
        AnimationDrawable explosion = (AnimationDrawable) a.ivEnemyExp.getDrawable();
        // The explosion animation starts with the `explosion1` frame.
        assertEquals(R.drawable.explosion1, shadowOf(explosion.getFrame(0)).getCreatedFromResId());

        // The shown score counts up by 10 per tick and stops at the score: a worth of 300 shows
        // 00000010 after the hit's tick and 00000300 after 30 more ticks, where it stays.
        assertEquals("00000010", a.txvScore.getText().toString());
        tick(a.score / 10);
        assertEquals(String.format("%08d", a.score), a.txvScore.getText().toString());
        tick(1);
        assertEquals(String.format("%08d", a.score), a.txvScore.getText().toString());
    }

    @Test
    public void eachEnemyIsWorthItsRuleAndReturnsToItsLanesEntry() {
        MainActivity a = play(false);
        Set<Integer> seen = new HashSet<>();
        // Up to 500 hits are tried until every one of the ten slots has been hit at least once.
        for (int i = 0; i < 500 && seen.size() < 10; i++) {
            int score = a.score, black = a.achBlackQty, yellow = a.achYellowQty;
            int n = hitOne();
            seen.add(n);
            // Slots 0, 4 and 9 are worth 300 each; any other slot is worth its speed times 10:
            // speed 6 gives 60.
            int worth = n == 0 || n == 4 || n == 9 ? 300 : a.enemySpeed[n] * 10;
            assertEquals("enemy " + n, score + worth, a.score);
            assertEquals(black + (n == 0 ? 1 : 0), a.achBlackQty);
            assertEquals(yellow + (n == 4 || n == 9 ? 1 : 0), a.achYellowQty);
            // Slot 0 may appear only while its speed is at most 5.
            assertTrue(n > 0 || a.enemySpeed[0] <= 5);
            if (n == 0 || n == 4 || n == 9) {
                AnimationDrawable popup = (AnimationDrawable) a.ivEnemyExpS.getDrawable();
                // The 300 pop-up is red for slot 0 and yellow for slots 4 and 9.
                assertEquals(n == 0 ? R.drawable.score_300_r : R.drawable.score_300_y,
                        shadowOf(popup.getFrame(0)).getCreatedFromResId());
            }
            // After a hit the enemy is back off screen on its lane's entry side.
            assertTrue(n < 5 ? a.ivEnemy[n].getX() <= -a.enemyW : a.ivEnemy[n].getX() >= a.gameLayoutW);
        }
        assertEquals(10, seen.size());
    }

    @Test
    public void aHitWhileThreeMissilesFlyLeavesTheOtherTwo() {
        MainActivity a = play(false);
        while (a.M_nextTimer < 45) tick(1);
        // Clicks at this tick, 5 ticks later and 55 ticks later put three missiles in flight
        // before `meet`.
        a.btnFire.performClick();
        tick(5);
        a.btnFire.performClick();
        tick(50);
        a.btnFire.performClick();
        steerAside();
        meet(a.M_numUsing.get(0)); // the first missile meets the enemy
        assertEquals(2, a.M_numUsing.size());
    }

    @Test
    public void passing10000OverTheBaselineRaisesTheLevel() {
        MainActivity a = play(false);
        // From a baseline of 0, a score of 10000 plus any hit passes the 10000 threshold.
        a.score = 10000;
        hitOne();
        assertEquals(2, a.level);
        assertEquals(10000, a.befLUpScore);
        assertEquals("2", a.txvLevel.getText().toString());
        assertEquals(4, a.enemyMaxNum);
        // The level message is placed at one twentieth of the game area's height.
        assertEquals(a.gameLayoutH / 20, a.txvMsg.getY(), 0);
    }

    @Test
    public void theLevelTableRepeatsEverySevenLevelsOneLevelAHit() {
        MainActivity a = play(false);
        a.level = 6;
        // At level 6, a score of 70000 makes the next hit raise the level.
        a.score = 70000;
        hitOne();
        assertEquals(7, a.level);
        assertEquals(10, a.enemyMaxNum);
        hitOne();
        assertEquals(8, a.level);
        assertEquals(3, a.enemyMaxNum);
        assertEquals(9, a.enemySpeed[4]);
    }

    @Test
    public void aBombOnTheSubmarineTakesALifeAndItComesBack150TicksLater() {
        MainActivity a = play(false);
        float x = a.ivChara.getX(), y = a.ivChara.getY();
        loseALife();
        // While the submarine is exploding, both the pad and the fire button are off.
        assertFalse(a.ivDirectionPad.isEnabled());
        assertFalse(a.btnFire.isEnabled());
        assertEquals(x, a.ivCharaExp.getX(), 0);
        assertTrue(a.ivCharaExp.getDrawable() instanceof AnimationDrawable);
        // The explosion takes the submarine's old x, while the submarine itself waits off the left
        // edge.
        assertTrue(a.ivChara.getX() < 0);

        tick(149);
        // Tick 149 is still too early for it to return.
        assertFalse(a.btnFire.isEnabled());
        tick(1);
        assertEquals(a.gameLayoutW / 2 - a.charaW / 2, a.ivChara.getX(), 0);
        assertEquals(y, a.ivChara.getY(), 0);
        assertTrue(a.ivDirectionPad.isEnabled());
        assertTrue(a.btnFire.isEnabled());
        // The second life icon is now hidden as well, leaving one shown.
        assertEquals(View.INVISIBLE, a.ivLife[1].getVisibility());
        assertEquals(View.VISIBLE, a.ivLife[0].getVisibility());
    }

    @Test
    public void theLastLifeLostSavesAndOffersAnAd() {
        MainActivity a = play(false);
        // A hit first makes the score nonzero, so the game ends with a new hi-score.
        hitOne();
        Dialog ask = gameOver();
        assertEquals(0, a.charaLife);
        assertTrue(ask.isShowing());
        assertFalse(shadowOf(ask).isCancelable());
        // Game over drops the Timer.
        assertNull(a.timer);
        assertEquals(a.hiScore, gameSave().getInt("hiScore", 0));
        assertTrue(gameSave().getBoolean("creHiScore", false));
    }

    @Test
    public void resultsShowRowByRowThenTheNewRecords() {
        MainActivity a = play(false);
        hitOne();
        Dialog ask = gameOver();
        // Declining the ad closes the question and opens the results.
        click(ask, R.string.do_not_watch_ad);
        assertFalse(ask.isShowing());
        Dialog results = ShadowDialog.getLatestDialog();
        assertTrue(results.isShowing());
        assertEquals(String.format("%08d", a.score), a.txvScoreAch.getText().toString());
        assertEquals("x " + a.achBlackQty, a.txvBlackAch.getText().toString());
        // Each result row appears one chronometer tick after the previous one, starting with the
        // score row.
        assertEquals(View.INVISIBLE, a.layAchScore.getVisibility());
        aSecond();
        assertEquals(View.VISIBLE, a.layAchScore.getVisibility());
        assertEquals(View.INVISIBLE, a.layAchBlack.getVisibility());
        aSecond();
        aSecond();
        assertEquals(View.VISIBLE, a.layAchYellow.getVisibility());
        assertEquals(View.INVISIBLE, a.ivCupScore.getVisibility());
        aSecond();
        // The score cup shows because this score is a new record, and `good_job` plays once for
        // it.
        assertEquals(View.VISIBLE, a.ivCupScore.getVisibility());
        assertEquals(1, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.good_job).size());
        // The new-record flag is cleared once the results have shown it.
        assertFalse(gameSave().getBoolean("creHiScore", true));

        click(results, R.string.new_game);
        assertTrue(a.isFinishing());
        // New game finishes this activity and starts it again with the same intent.
        assertEquals(a.getIntent(), shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void watchingTheAdGoesOnWithTheScoreAndLevelAndThreeLives() {
        MainActivity a = play(false);
        a.score = 10000;
        // This hit raises the level to 2, which the continued game must keep.
        hitOne();
        int score = a.score;
        // RewardedAd's `show` runs opened, reward earned and closed in turn.
        click(gameOver(), R.string.watch_ad);
        assertEquals(a.getString(R.string.earned_reward), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(a.getIntent(), restart);

        // Assigning `activity` as well lets `@After` cancel the new activity's Timer.
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MainActivity b = activity = controller.get();
        assertEquals(String.format("%08d", score), b.txvScore.getText().toString());
        assertEquals("2", b.txvLevel.getText().toString());
        assertEquals(3, b.charaLife);
        for (ImageView life : b.ivLife) assertEquals(View.VISIBLE, life.getVisibility());
        // The continued game clears the reward flag once it has read it.
        assertFalse(gameSave().getBoolean("isReward", true));
    }

    @Test
    public void withoutTheRewardTheResultsFollow() {
        MainActivity a = play(false);
        // `loadAd` was never called on a new RewardedAd, so `isLoaded` returns false and the click
        // goes straight to the results.
        ReflectionHelpers.setField(a, "rewardedAd", new RewardedAd(a, "")); // failed to load
        click(gameOver(), R.string.watch_ad);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second launch in the same test replaces `controller` and `activity`; the first Timer
        // was already cancelled by `play`.
        a = play(false);
        hitOne();
        int score = a.score;
        ReflectionHelpers.setField(a, "rewardedAd", new RewardedAd(a, "") {
            @Override
            public boolean isLoaded() {
                return true;
            }

            /** Covers the game, and the player closes it before its end. */
            @Override
            public void show(Activity activity, RewardedAdCallback callback) {
                callback.onRewardedAdOpened();
                // This imitates the ad covering the activity, then the activity coming back, with
                // no reward earned in between.
                controller.pause().stop().restart().resume();
                callback.onRewardedAdClosed();
            }
        });
        click(gameOver(), R.string.watch_ad);
        // Unlike the stop in `leavingCancelsTheTimerAndFinishes`, this stop falls while the ad is
        // open, and the test expects no finish.
        assertFalse(a.isFinishing());
        assertEquals(score, a.score);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.watch_ad_not_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aContinuedGameKeepsItsCountsOnlyBeatenRecordsCountAndNewGameStartsAfresh() {
        // The saved black count 3 beats `hiBlack` 2, yellow 1 only equals `hiYellow` 1, and score
        // 10500 stays below `hiScore` 99999, so only the black count sets a record.
        gameSave().edit().putBoolean("isReward", true).putInt("rewardScore", 10500).putInt("rewardLevel", 2)
                .putInt("befLUpScore", 10000).putInt("achBlackQty", 3).putInt("achYellowQty", 1)
                .putInt("hiScore", 99999).putInt("hiBlack", 2).putInt("hiYellow", 1).commit();
        MainActivity a = play(false);
        assertEquals(10500, a.score);
        assertEquals(10000, a.befLUpScore);
        assertEquals(3, a.achBlackQty);
        click(gameOver(), R.string.do_not_watch_ad);
        // Four chronometer ticks show all rows and cups.
        for (int i = 0; i < 4; i++) aSecond();
        assertEquals(View.INVISIBLE, a.ivCupScore.getVisibility());
        assertEquals(View.VISIBLE, a.ivCupBlack.getVisibility());
        assertEquals(View.INVISIBLE, a.ivCupYellow.getVisibility());
        assertEquals(1, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.good_job).size());
        // Only the beaten record is saved: `hiBlack` becomes 3, while yellow and the hi-score stay
        // as they were.
        assertEquals(3, gameSave().getInt("hiBlack", 0));
        assertEquals(1, gameSave().getInt("hiYellow", 0));
        assertEquals(99999, gameSave().getInt("hiScore", 0));

        click(ShadowDialog.getLatestDialog(), R.string.new_game);
        // The reward flag was cleared on the continued start, so this launch begins from zero.
        MainActivity b = launch();
        assertEquals("00000000", b.txvScore.getText().toString());
        assertEquals(1, b.level);
        assertEquals(0, b.befLUpScore);
        assertEquals(0, b.achBlackQty);
    }

    @Test
    public void backPausesUntilResumeAndExitFinishes() {
        MainActivity a = play(false);
        a.btnFire.performClick();
        int m = a.M_numUsing.get(0);
        float y = a.ivM[m].getY();
        // Back opens the pause dialog and freezes the game: ten ticks leave the missile where it
        // was.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        tick(10);
        assertEquals(y, a.ivM[m].getY(), 0);
        click(pause, R.string.resume);
        assertFalse(pause.isShowing());
        tick(1);
        // After resume, one tick moves it one step again.
        assertEquals(y - a.M_stepH * a.M_speedY, a.ivM[m].getY(), 0);

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Exit from the same dialog finishes the activity.
        click(ShadowDialog.getLatestDialog(), R.string.exit);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theSoundButtonStopsTheSonarAndIsRememberedAtTheNextStart() {
        MainActivity a = play(false);
        // Within 101 ticks the sonar plays once.
        tick(101);
        assertEquals(1, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.sonar).size());
        a.btnSndOnOff.performClick();
        assertEquals(R.drawable.sound_off, drawableId(a.btnSndOnOff));
        assertFalse(gameSave().getBoolean("SoundOn", true));
        // 300 more ticks play no further sonar while sound is off.
        tick(300);
        assertEquals(1, shadowOf(a.soundPool).getResourcePlaybacks(R.raw.sonar).size());

        MainActivity b = launch();
        // The next activity reads `SoundOn` back as false and shows the off picture.
        assertFalse(b.SoundOn);
        assertEquals(R.drawable.sound_off, drawableId(b.btnSndOnOff));
    }

    @Test
    public void leavingCancelsTheTimerAndFinishes() {
        MainActivity a = launch();
        // Stopping the activity drops its Timer and finishes it.
        controller.pause().stop();
        assertNull(a.timer);
        assertTrue(a.isFinishing());
        // Destroy completes the lifecycle the controller started.
        controller.destroy();
    }
}
