package com.ixvedex.submarine;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnTouchListener for the direction pad, which onCreate registers, and
 * Chronometer.OnChronometerTickListener for the game-over dialog's step-by-step reveal, which runs
 * off timerAch.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnTouchListener, Chronometer.OnChronometerTickListener{

    /**
     * Milliseconds between timer ticks, passed to schedule in onStart. Every frame counter in this
     * class counts these ticks, so 100 ticks last about 3000 ms.
     */
    int period = 30;

    /**
     * Multipliers on M_stepH and B_stepH. With gameLayoutH 1800, the step is 1800/300 = 6, so a
     * missile rises 24 px per tick and a bomb falls 18 px per tick.
     */
    int M_speedY = 4; //Missile (Up Y Step)
    int B_speedY = 3; //Bomb   (Down Y Step)

    /**
     * Counts ticks until init2 runs on the 60th tick, about 1.8 s after the first tick. By then
     * the views that init1 resized have been laid out, so getWidth and getHeight return real
     * sizes. Once init2Done is set, timesUpDo runs the rest of the frame.
     */
    int timeIni2 = 0;
    boolean init2Done = false;

    /**
     * The sonar sound plays when soundTimer has climbed from 0 to soundPeriod and is then reset,
     * so it plays once every 101 ticks while sound is on.
     */
    int soundPeriod = 100;
    int soundTimer;
    /**
     * Set by the back key and cleared by the pause dialog's resume. While it is set the timer
     * keeps firing, but timesUpDo does nothing.
     */
    boolean paused;//User pause

    /**
     * Reward-restart state. onUserEarnedReward fills it and saves it, and init1 in the relaunched
     * activity reads it, applies the score and level, and clears the flag.
     */
    int rewardScore;
    int rewardLevel;
    boolean isReward;

    boolean topLevel;
    /**
     * Set in judgeM_touch when score passes hiScore, and persisted by save. The game-over reveal
     * uses it to show the score cup, then clears it.
     */
    boolean creHiScore;// Create High Score
    /**
     * The level-up threshold already passed. ifChangeLevel raises the level once score exceeds
     * this value by more than 10000.
     */
    int befLUpScore;   // before Level up score
    int level;         // level
    int score;         // score
    int hiScore;       // High score

    /**
     * Hits on enemy slot 0 count as black and hits on slots 4 or 9 count as yellow. hiBlack and
     * hiYellow keep the best counts across games.
     */
    int achBlackQty;   // Achievement Black qty
    int achYellowQty;  // Achievement Yellow qty
    int hiBlack;       // High Black  qty
    int hiYellow;      // High Yellow qty
    int timerAchCnt;   // Timer Achievement count(0,1,2,3,4,)

    boolean SoundOn;
    /**
     * Built in onCreate with one stream at most. soundId plays the sonar and soundId2 plays the
     * record fanfare.
     */
    SoundPool soundPool;
    int soundId, streamId;
    int soundId2;

    /**
     * padTemp holds the raw touch position from the previous event, and padMoved holds the delta
     * since then, which moveChara scales.
     */
    int padTempX ,padTempY; //取得當前座標
    int padNowX,padNowY;   // 當前座標X、Y
    int padMovedX,padMovedY;   // 移動距離X、Y

    /**
     * changingChara starts the respawn countdown after a hit that leaves lives. nextCharaTimer
     * counts ticks until init2 puts the craft back.
     */
    boolean changingChara=false;     // changing character
    boolean changeCharaTimesUp=false;// changing character timesup
    int nextCharaTimer=0;

    /**
     * screenW comes from the display metrics and is available before layout. gameLayoutW and
     * gameLayoutH are read from the laid-out FrameLayout in init2.
     */
    int screenW;  // Screen width in pixels
    int gameLayoutW;  // game Layout width in pixels
    int gameLayoutH;  // game Layout height in pixels
    String LangCountry;

    int charaH;
    int charaW;//chara image width/heigh in pixels
    int charaLife;
    /**
     * The craft moves this many pixels per pixel of horizontal finger movement. setStepW sets it
     * to screenW/220 with integer division, so a 1080 px screen gives 4.
     */
    int stepX; // chara horizontal pixels between actual moves
    int nowX, nowY; //chara pixels Position
    /**
     * Craft hitbox tested against bomb rects. It is rebuilt from nowX and nowY by setCharaRect
     * after every move.
     */
    Rect chara_rect = new Rect();

    /**
     * Missile pool. Indices 0 to 9 move between M_numUseful (free) and M_numUsing (in flight).
     * M_nowX, M_nowY and M_rect are indexed by the same slot and are only kept current for slots
     * in flight.
     */
    int M_W,M_H;//Missile image width/height in pixels
    int M_stepH;
    int M_num; // M number
    int[] M_nowX = new int[10];
    int[] M_nowY = new int[10];
    /**
     * Fire is allowed only while M_standby is true. Firing clears it, and timesUpDo sets it again
     * each time M_nextTimer reaches 50.
     */
    boolean M_standby = false;  //Missile Standby
    int M_nextTimer = 0;
    ArrayList<Integer> M_numUseful = new ArrayList<Integer>();//Missile
    ArrayList<Integer> M_numUsing = new ArrayList<Integer>() ;//Missile
    Rect[] M_rect = new Rect[10];

    /**
     * Enemy pool. Slots 0 to 4 travel left to right and slots 5 to 9 travel right to left, each in
     * its own fixed lane. The per-slot arrays hold position, speed and the score set at spawn.
     */
    int enemyW,enemyH;//Enemy image width/height in pixels
    int enemyNum;  //enemy number
    int[] enemyNowX = new int[10];
    int[] enemyNowY = new int[10];
    int[] enemySpeed = new int[10];
    int[] enemyScore = new int[10];
    ArrayList<Integer> enemyNumUseful = new ArrayList<Integer>();
    ArrayList<Integer> enemyNumUsing = new ArrayList<Integer>() ;
    Rect[] enemy_rect = new Rect[10];
    /**
     * A new enemy may spawn after enemyPeriod ticks, a random wait drawn from enemyPCoef.
     * enemyMaxNum caps how many are active at once, and both values come from setLevelCont.
     */
    int enemyPeriod;
    int enemyPCoef;
    int enemyPTimer;
    boolean enemyTimesUp;
    int enemyYCoef;
    int enemyMaxNum;

    /**
     * Spawn speed is random, in the range enemySpeedCoef2 up to enemySpeedCoef2 + enemySpeedCoef -
     * 1. enemyStepX scales it into pixels per tick.
     */
    int enemySpeedCoef,enemySpeedCoef2;
    int enemyStepX;

    /**
     * Bombs share their enemy's slot number. DropBDone limits each enemy pass to one bomb and is
     * reset when the slot spawns again. B_numUsing lists the slots whose bomb is falling.
     */
    boolean[] DropBDone = new boolean[10];   // 是否已產生炸彈
    ArrayList<Integer> B_numUsing = new ArrayList<Integer>();
    int[] B_nowX = new int[10];
    int[] B_nowY = new int[10];
    int B_W,B_H;//Bomb image width/height in pixels
    int B_stepH;
    Rect[] B_rect = new Rect[10];

    Dialog pauseDialog;
    Dialog askWatchAdDialog;
    Dialog gameOverDialog;
    Chronometer timerAch;

    TextView txvScore;
    TextView txvLevel;
    TextView txvHiScore;
    TextView txvMsg;

    TextView txvScoreAch;
    TextView txvBlackAch;
    TextView txvYellowAch;
    LinearLayout layAchScore;
    LinearLayout layAchBlack;
    LinearLayout layAchYellow;
    ImageView ivCupScore;
    ImageView ivCupBlack;
    ImageView ivCupYellow;
    /**
     * Fixed lists of the ten slot numbers. init2 copies them into the free-slot ArrayLists.
     */
    List mlist;
    List elist;
    ImageView ivChara;
    ImageView ivCharaExp;
    ImageView ivEnemyExp;
    ImageView ivEnemyExpS;
    ImageView ivDirectionPad;
    ImageButton btnFire;
    ImageButton btnSndOnOff;
    ImageView[] ivLife = new ImageView[3];
    ImageView[] ivEnemy = new ImageView[10];
    ImageView[] ivB = new ImageView[10];
    ImageView[] ivM = new ImageView[10];

    /**
     * Daemon timer that drives the game loop. cancelTimer sets it to null, and onStart skips setup
     * when it is null.
     */
    Timer timer = new Timer(true);
    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper. Ticks
     * posted from the timer thread therefore update views on the UI thread.
     */
    public final StaticHandler mHandler = new StaticHandler(this);
    private RewardedAd rewardedAd;

    /**
     * Finds views, registers the pad and chronometer listeners, loads the sounds and starts the
     * first ad load. Game state is set up later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 設置全螢幕顯示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        //保持螢幕亮著，不進入睡眠狀態
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The second call replaces the first, so portrait is the orientation that stays requested.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); //不依感應器旋轉
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //僅允許豎屏

        // LangCountry selects the localized fire-button image in setFireBtn.
        getLangCountry();

        txvScore= findViewById(R.id.txvScore);
        txvHiScore= findViewById(R.id.txvHiScore);
        txvLevel= findViewById(R.id.txvLevel);
        txvMsg= findViewById(R.id.txvMsg);

        ivChara= findViewById(R.id.ivChara);
        ivCharaExp= findViewById(R.id.ivCharaExp);
        ivEnemyExp= findViewById(R.id.ivEnemyExp);
        ivEnemyExpS= findViewById(R.id.ivEnemyExpS);

        ivLife[0] = findViewById(R.id.ivLife0);
        ivLife[1] = findViewById(R.id.ivLife1);
        ivLife[2] = findViewById(R.id.ivLife2);

        ivEnemy[0] = findViewById(R.id.ivEnemy0);
        ivEnemy[1] = findViewById(R.id.ivEnemy1);
        ivEnemy[2] = findViewById(R.id.ivEnemy2);
        ivEnemy[3] = findViewById(R.id.ivEnemy3);
        ivEnemy[4] = findViewById(R.id.ivEnemy4);
        ivEnemy[5] = findViewById(R.id.ivEnemy5);
        ivEnemy[6] = findViewById(R.id.ivEnemy6);
        ivEnemy[7] = findViewById(R.id.ivEnemy7);
        ivEnemy[8] = findViewById(R.id.ivEnemy8);
        ivEnemy[9] = findViewById(R.id.ivEnemy9);

        ivB[0] = findViewById(R.id.ivB0);
        ivB[1] = findViewById(R.id.ivB1);
        ivB[2] = findViewById(R.id.ivB2);
        ivB[3] = findViewById(R.id.ivB3);
        ivB[4] = findViewById(R.id.ivB4);
        ivB[5] = findViewById(R.id.ivB5);
        ivB[6] = findViewById(R.id.ivB6);
        ivB[7] = findViewById(R.id.ivB7);
        ivB[8] = findViewById(R.id.ivB8);
        ivB[9] = findViewById(R.id.ivB9);

        ivM[0] = findViewById(R.id.ivM0);
        ivM[1] = findViewById(R.id.ivM1);
        ivM[2] = findViewById(R.id.ivM2);
        ivM[3] = findViewById(R.id.ivM3);
        ivM[4] = findViewById(R.id.ivM4);
        ivM[5] = findViewById(R.id.ivM5);
        ivM[6] = findViewById(R.id.ivM6);
        ivM[7] = findViewById(R.id.ivM7);
        ivM[8] = findViewById(R.id.ivM8);
        ivM[9] = findViewById(R.id.ivM9);

        ivDirectionPad = findViewById(R.id.ivDirectionPad);
        ivDirectionPad.setOnTouchListener(this);

        btnFire = findViewById(R.id.btnFire);
        btnSndOnOff = findViewById(R.id.btnSndOnOff);

        timerAch = findViewById(R.id.timerAch);
        timerAch.setOnChronometerTickListener(this);

        // Only one stream plays at a time. load is asynchronous and returns ids that play uses
        // later.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        soundId = soundPool.load(this, R.raw.sonar, 1);
        soundId2 = soundPool.load(this, R.raw.good_job, 1);

        // Starts loading early so the ad may be ready by the time the last life is lost.
        firstLoadRewardedAd();
    }

    /**
     * Builds a lowercase language-country tag, for example Taiwan Chinese becomes "zh-tw", for
     * comparison in setFireBtn.
     */
    private void getLangCountry() {
        Locale locale = Locale.getDefault();
        String language     = locale.getLanguage().toLowerCase();
        String country      = locale.getCountry().toLowerCase();
        LangCountry = language+ "-" +country;
    }

    @Override
    protected void onStart() {
        // timer is null only after cancelTimer. In that case the game is left as it is rather than
        // reset. Otherwise the first tick comes 1000 ms after setup and then every period ms.
        super.onStart();
        if (timer == null) return;
        init1();

        timer.schedule(new MyTimerTask(), 1000, period);
        // 1000 -> delay before the task runs for the first time.
    }

    /**
     * First setup stage, done before layout. It restores persisted data, picks either a restored
     * or a fresh score and level, applies the level parameters, and sizes views from the screen
     * width. The pad and fire button stay disabled until init2.
     */
    private void init1(){

        setFireBtn();

        read();
        // The flag is cleared and saved at once so the next start does not restore again.
        // befLUpScore and the achievement counts keep the values read() loaded, which save stored
        // when the last life was lost.
        if(isReward){
            isReward =false;
            save();
            score = rewardScore;
            level = rewardLevel;
            charaLife = 3;
            rewardScore=0;
        } else{
            score = 0;
            level = 1;
            befLUpScore=0;

            achBlackQty=0;
            achYellowQty=0;
            //hiBlack,hiYellow read()
            charaLife = 3;
        }

        // Eight-digit zero padding, so 1234 shows as "00001234". timesUpDo parses txvScore back to
        // an int, so it must keep holding plain digits.
        txvHiScore.setText(String.format("%08d", hiScore));
        txvScore.setText(String.format("%08d", score));
        txvLevel.setText(""+level);
        // With charaLife 3, the loop starts at i = 2 and stops immediately, so no icon is hidden
        // here. init2's showRemLife hides the icon for the life in play.
        showAllLife();

        setLevelCont();

        // screenW must be set before the sizing calls below, since they all divide it.
        getScreenW();
        setBtnSndSize();
        setBtnSndPic();

        ivDirectionPad.setEnabled(false);
        btnFire.setEnabled(false);

        setIvInitPos();
        setTxvMsgPos();

        ivChara.setImageResource(R.drawable.chara_y);
        setCharaW();
        setStepW();
        setCharaExpSize();

        M_standby=true;
        setEnemySize();
        setEnemyStepW();
    }

    private void setFireBtn(){
        if (LangCountry.equals("zh-tw"))
            btnFire.setImageResource(R.drawable.button_fire_t);
        else if (LangCountry.equals("zh-cn"))
            btnFire.setImageResource(R.drawable.button_fire_c);
        else if (LangCountry.equals("ja-jp"))
            btnFire.setImageResource(R.drawable.button_fire_j);
        else
            btnFire.setImageResource(R.drawable.button_fire_e);
    }

    /**
     * Parks every sprite just off the left edge, at -screenW/10, so nothing shows at the layout's
     * default spot before init2 places it. For example, on 1080 px they park at x = -108.
     */
    private void setIvInitPos(){
        ivChara.setX(0-(screenW/10));
        ivChara.setY(0);

        ivCharaExp.setX(0-(screenW/10));
        ivCharaExp.setY(0);

        for (int i = 0; i < ivM.length; i++) {
            ivM[i].setX(0-(screenW/10));
            ivM[i].setY(0);
        }

        for (int i = 0; i < ivEnemy.length; i++) {
            ivEnemy[i].setX(0-(screenW/10));
            ivEnemy[i].setY(0);
        }

        ivEnemyExp.setX(0-(screenW/10));
        ivEnemyExp.setY(0);
        ivEnemyExpS.setX(0-(screenW/9));
        ivEnemyExpS.setY(0);

        for (int i = 0; i < ivB.length; i++) {
            ivB[i].setX(0-(screenW/10));
            ivB[i].setY(0);
        }
    }

    private void setTxvMsgPos(){
        // The level-up banner waits off screen here until levelUpAnim slides it across.
        txvMsg.setX(0-(screenW/2));
        txvMsg.setY(0);
    }

    private void getScreenW() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenW = metric.widthPixels; // the width of the screen in pixels
    }

    private void setBtnSndSize(){
        // Caps the sound button at 1/18 of the screen width, which is 60 px on a 1080 px screen.
        btnSndOnOff.setMaxWidth(screenW/18);
    }

    private void setCharaW(){
        // requestLayout applies the new width on a later layout pass. getCharaSize reads the real
        // size in init2.
        ivChara.getLayoutParams().width =screenW/15;
        ivChara.requestLayout();
    }

    private void setStepW(){
        // Screens narrower than 220 px give 0, and then the craft does not move.
        stepX = screenW/220;
    }

    private void setCharaExpSize(){
        // Makes the craft explosion as wide as the craft so it covers the craft's spot.
        ivCharaExp.getLayoutParams().width = ivChara.getLayoutParams().width;
        ivCharaExp.requestLayout();
    }

    private void setEnemySize(){
        for (int i = 0; i < ivEnemy.length; i++) {
            // Enemies are 1/20 of the screen width, which is 54 px on a 1080 px screen.
            ivEnemy[i].getLayoutParams().width =screenW/20;
            ivEnemy[i].requestLayout();
        }
    }
    private void setEnemyStepW(){
        // One pixel per unit of speed, so moveEnemy moves an enemy exactly enemySpeed pixels each
        // tick.
        enemyStepX = 1;
    }

    /**
     * Second setup stage, run after layout. It also runs after each respawn, which resets every
     * pool and puts enemies back at their entry points. The order of calls matters: layout size
     * comes first because later steps divide it, and the craft is sized, placed, read back, then
     * boxed. Each get*_size call reads the width from the latest finished layout pass, because the
     * requestLayout just issued applies later.
     */
    private void init2() {
        M_numUseful.clear();//Missile
        M_numUsing.clear() ;//Missile
        // Arrays.asList is fixed-size, so its values are copied into the resizable ArrayList that
        // the pool takes from and returns to.
        mlist = Arrays.asList(0,1,2,3,4,5,6,7,8,9);
        M_numUseful.addAll(mlist);

        enemyNumUseful.clear();
        enemyNumUsing.clear() ;
        elist = Arrays.asList(0,1,2,3,4,5,6,7,8,9);
        enemyNumUseful.addAll(elist);

        B_numUsing.clear() ;
        getLayoutSize();
        showRemLife();
        getCharaSize();
        setCharaInitPos();
        getNowPos();
        setCharaRect();
        setB_size();
        getB_size();
        setB_stepH();
        setM_size();
        getM_size();
        setM_stepH();

        setEnemyYCoef();
        getEnemySize();
        setEnemyInitPos();
        setEnemyExpSize();
        setEnemyExpSSize();

        // Controls turn on only now, when positions and hitboxes exist. judgeB_touch turns them
        // off on a hit.
        ivDirectionPad.setEnabled(true);
        btnFire.setEnabled(true);

        init2Done = true;
    }

    /**
     * Hides every life icon whose index is at or above charaLife.
     */
    private void showAllLife() {
        for (int i = 2; i > charaLife-1; i--)
            ivLife[i].setVisibility(View.INVISIBLE);
    }

    private void getLayoutSize() {
        // 取得遊戲版面的寬度及高度
        FrameLayout gameLayout =  findViewById(R.id.gameLayout);
        // getWidth and getHeight are 0 before the first layout pass, which is why this runs in
        // init2 and not in init1.
        gameLayoutW = gameLayout.getWidth();
        gameLayoutH = gameLayout.getHeight();
    }

    private void getCharaSize() {
        charaW = ivChara.getWidth();
        charaH = ivChara.getHeight();
    }

    // 角色起始位置
    private void setCharaInitPos(){
        // Centers the craft horizontally with its bottom on the layout's bottom edge. For example,
        // with W 1080 and charaW 72, x = 540 - 36 = 504.
        ivChara.setX(gameLayoutW/2 - charaW/2);
        ivChara.setY(gameLayoutH - charaH);
    }

    private void getNowPos() {
        // Cached craft position, used by firing, the bomb-drop test and the hitbox.
        nowX = (int)ivChara.getX();
        nowY = (int)ivChara.getY();
    }

    private void setB_size(){
        for (int i = 0; i < ivB.length; i++) {
            // For example, 1080/70 gives bombs 15 px wide.
            ivB[i].getLayoutParams().width =gameLayoutW/70;
            ivB[i].requestLayout();
        }
    }

    private void getB_size() {
        B_W = ivB[0].getWidth();
        B_H = ivB[0].getHeight();
    }

    private void setB_stepH(){
        B_stepH = gameLayoutH/300;
    }

    private void setM_size(){
        for (int i = 0; i < ivM.length; i++) {
            // Missiles are sized by height, for example 1800/40 = 45 px tall.
            ivM[i].getLayoutParams().height =gameLayoutH/40;
            ivM[i].requestLayout();
        }
    }

    private void getM_size() {
        M_W = ivM[0].getWidth();
        M_H = ivM[0].getHeight();
    }

    private void setM_stepH(){
        M_stepH = gameLayoutH/300;
    }


    private void getEnemySize() {
        // All ten enemies get the same width in setEnemySize, so the size of slot 9 serves for
        // every slot.
        enemyW = ivEnemy[9].getWidth();
        enemyH = ivEnemy[9].getHeight();
    }

    private void getEnemyNowPos() {
        // Refreshes all ten slots, idle ones too, and the enemy code only reads active ones.
        for (int i = 0; i < ivEnemy.length; i++) {
            enemyNowX[i] =(int)ivEnemy[i].getX();
            enemyNowY[i] =(int)ivEnemy[i].getY();
        }
    }

    private void setEnemyExpSize(){
        ivEnemyExp.getLayoutParams().width = ivEnemy[0].getLayoutParams().width;
        ivEnemyExp.requestLayout();
    }

    private void setEnemyExpSSize(){
        // The score popup is 1.2 times the enemy width, truncated, so 54 px gives 64.
        ivEnemyExpS.getLayoutParams().width = (int)(ivEnemy[0].getLayoutParams().width * 1.2);
        ivEnemyExpS.requestLayout();
    }

    private void showRemLife() {
        // Hides icons from index charaLife-1 upward, so the icons show only reserve lives. With
        // charaLife 2, icons 2 and 1 hide and one remains, and with charaLife 1 none remain.
        for (int i = 2; i >= charaLife-1; i--)
            ivLife[i].setVisibility(View.INVISIBLE);
    }

    /**
     * One game frame, in a fixed order. First the init countdown and sonar run, then spawn timing
     * and spawning, enemy bombs, movement and exit, then fire cooldown, missiles, the score
     * counter and bombs, and last the respawn countdown. The enemy rects must be built before
     * judgeM_touch in the same tick.
     */
    private void timesUpDo(){
        if (!paused) {
            // Counts toward init2 until init2Done, so nothing below runs during the first 60
            // unpaused ticks.
            timeInit2();

            if (init2Done) {

                if (SoundOn) {
                    if(soundTimer<soundPeriod)  soundTimer++;
                    else{
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        soundTimer = 0;
                    }
                }

                // Enemy
                if (!enemyTimesUp) timeEnemyPeriod();

                // While at the cap, the flag stays true and the spawn timer stops. When an enemy
                // leaves, the flag is cleared and a full new wait starts. setEnemyNum must run
                // first because speed and score are stored under the chosen slot.
                if ((enemyNumUsing.size() < enemyMaxNum) && (enemyTimesUp)) {
                    enemyTimesUp = false;
                    setEnemyNum();
                    setEnemyPeriod();
                    setEnemySpeed();
                    setEnemyScore();
                }

                // Positions are read before ifDropB and moveEnemy because the move adds to the
                // cached X. They are read again after the move so exits and rects use the new
                // spot.
                if (enemyNumUsing.size() > 0) {
                    getEnemyNowPos();
                    ifDropB();
                    moveEnemy();
                    getEnemyNowPos();
                    enemyOutView();
                    setEnemyRect();
                }

                // Counts every tick whether or not a shot was fired. The re-arm happens every 50
                // ticks, about 1.5 s, so after a shot the next one can wait up to 50 ticks.
                M_nextTimer++;
                if (M_nextTimer >= 50) {
                    M_standby = true;
                    ivChara.setImageResource(R.drawable.chara_y);
                    M_nextTimer = 0;
                }

                /////////////////////////////// Missile /////////////////////////////////////////////////
                if (!M_numUsing.isEmpty()) {
                    // updateM_Y moves from the cached Y. The second read feeds removal and the
                    // rects that judgeM_touch tests against this tick's enemy rects.
                    getM_nowPos();
                    updateM_Y();
                    getM_nowPos();
                    returnM_num();
                    setM_rect();
                    judgeM_touch();
                }

                // The shown score climbs 10 per tick toward score. Every amount added is 300 or a
                // speed times 10, so the display lands exactly on score, and a 300-point hit takes
                // 30 ticks.
                int scoreTemp = Integer.parseInt(txvScore.getText().toString());
                if (scoreTemp < score) {
                    scoreTemp += 10;
                    String str = String.format("%08d", scoreTemp);
                    txvScore.setText(str);
                }

                /////////////////////////////// Bomb /////////////////////////////////////////////////
                if (!B_numUsing.isEmpty()) {
                    // Same read, move, read, remove, box, test sequence as the missiles.
                    // judgeB_touch tests against chara_rect.
                    getB_nowPos();
                    updateB_Y();
                    getB_nowPos();
                    removeB_num();
                    setB_rect();
                    judgeB_touch();
                }
                /////////////////////////////// Bomb /////////////////////////////////////////////////

                ///////////////// chara nextTime  ////////////////////
                if (changingChara) {
                    nextCharaTimer++;
                    // The respawn comes on the 151st tick after the hit, about 4.5 s. init2
                    // recenters the craft, clears all pools and re-enables the controls.
                    if (nextCharaTimer > 150) {
                        changeCharaTimesUp = true;
                        changingChara = false;
                        nextCharaTimer = 0;
                        init2();
                    }
                }
            }
        }
    }

    private void timeInit2(){
        if (!init2Done) {
            timeIni2++;
            // The counter is not reset after this, and init2Done stops further counting. With the
            // 1000 ms start delay, the game begins about 2.8 s after onStart.
            if (timeIni2 == 60) {
                init2();
            }
        }
    }

    /**
     * Builds the non-cancelable game-over dialog, fills in the final score and achievement counts,
     * and starts timerAch, which reveals the rows one tick at a time in onChronometerTick.
     */
    private void showGODialog(){
        gameOverDialog = new Dialog(this, R.style.gameOverDialog);
        Window window = gameOverDialog.getWindow();
        gameOverDialog.setCancelable(false);
        gameOverDialog.setContentView(R.layout.game_over_dialog);

        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);

        layAchScore = gameOverDialog.findViewById(R.id.layAchScore);
        layAchBlack = gameOverDialog.findViewById(R.id.layAchBlack);
        layAchYellow = gameOverDialog.findViewById(R.id.layAchYellow);
        ivCupScore = gameOverDialog.findViewById(R.id.ivCupScore);
        ivCupBlack = gameOverDialog.findViewById(R.id.ivCupBlack);
        ivCupYellow = gameOverDialog.findViewById(R.id.ivCupYellow);
        txvScoreAch = gameOverDialog.findViewById(R.id.txvScoreAch);
        txvBlackAch = gameOverDialog.findViewById(R.id.txvBlackAch);
        txvYellowAch= gameOverDialog.findViewById(R.id.txvYellowAch);

        txvScoreAch.setText(String.format("%08d", score));
        txvBlackAch.setText("x " + achBlackQty);
        txvYellowAch.setText("x " + achYellowQty);

        // Reset so the reveal sequence starts from its first step for this dialog.
        timerAchCnt=0;
        timerAch.start();

        gameOverDialog.show();
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // The counter goes up after the switch, so the first tick shows nothing, ticks 2 to 4
        // reveal the score, black and yellow rows, and tick 5 checks the records. Stopping the
        // chronometer there ends the sequence.
        int cmId = chronometer.getId();
        boolean newRecord = false;
        if (cmId == R.id.timerAch) {
            switch (timerAchCnt) {
                case 1:
                    layAchScore.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    layAchBlack.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    layAchYellow.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    // creHiScore is cleared and saved so the cup is not shown again for the same
                    // record. hiScore itself was already saved when the last life was lost.
                    if (creHiScore) {
                        creHiScore = false;
                        save();
                        ivCupScore.setVisibility(View.VISIBLE);
                        newRecord = true;
                    }

                    // Each new best is saved at once, and any record plays the fanfare once after
                    // all three checks.
                    if (achBlackQty > hiBlack) {
                        hiBlack = achBlackQty;
                        save();
                        ivCupBlack.setVisibility(View.VISIBLE);
                        newRecord = true;
                    }

                    if (achYellowQty > hiYellow) {
                        hiYellow = achYellowQty;
                        save();
                        ivCupYellow.setVisibility(View.VISIBLE);
                        newRecord = true;
                    }

                    if (newRecord)
                        soundPool.play(soundId2, 1.0f, 1.0f, 1, 0, 1.0f);

                    timerAch.stop();
                    break;
            }
        }
        timerAchCnt++;
    }

    //The onDestroy() method is called just before Android destroys the instance.
    @Override
    protected void onDestroy() {
        // Stops the tick source before freeing the sound pool.
        cancelTimer();
        soundPool.release();
        super.onDestroy();
    }

    private void stopSoundeff(){
        // play returns the stream id, which is stopped right away, so this call leaves no sonar
        // stream playing.
        streamId=soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        soundPool.stop(streamId);
    }

    private void stopSound2(){
        streamId=soundPool.play(soundId2, 1.0f, 1.0f, 1, 0, 1.0f);
        soundPool.stop(streamId);
    }

    private void setBtnSndPic(){
        // The button image follows the SoundOn flag. init1 calls this after read() and the toggle
        // calls it after flipping.
        if (SoundOn)
            btnSndOnOff.setImageResource(R.drawable.sound_on);
        else
            btnSndOnOff.setImageResource(R.drawable.sound_off);
    }

    public void sndOnOffOnclick(View v) {
        // Flips sound and saves at once, so the setting survives a restart. timesUpDo checks
        // SoundOn each tick.
        if (SoundOn)
            SoundOn = false;
        else
            SoundOn = true;

        setBtnSndPic();
        save();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Uses raw screen coordinates, so the pad's own position doesn't matter. Each MOVE event
        // takes the delta from the previous event, then moves the anchor. Returning true claims
        // the gesture so the MOVE events keep arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:// 按下
                padTempX = (int)event.getRawX();
                padTempY = (int)event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:// 移動
                padNowX = (int)event.getRawX();
                padNowY = (int)event.getRawY();
                padMovedX = padNowX- padTempX;
                padMovedY = padNowY - padTempY;
                padTempX = padNowX;
                padTempY = padNowY;
                moveChara();
                break;
        }
        return true;
    }

    private void moveChara() {
        // Scales only the horizontal delta and clamps the result to the range 0 to gameLayoutW -
        // charaW. For example, x 504 with a 10 px drag and stepX 4 gives 544, and the craft's Y
        // never changes.
        int targetX = (int)(ivChara.getX() + (padMovedX * stepX));
        if(targetX<0) targetX = 0;
        if(targetX>gameLayoutW - charaW) targetX = gameLayoutW - charaW;
        ivChara.setX(targetX);

        getNowPos();
        setCharaRect();
    }

    private void setCharaRect() {
        // Uses the cached nowX and nowY, so getNowPos must run first.
        chara_rect.set(nowX,nowY, (nowX+charaW), nowY+charaH);
    }

    // fire
    public void fireOnclick(View v) {
        // Needs the cooldown armed and a free missile view. getNowPos makes the missile start from
        // where the craft is now, and the craft image stays chara_n until timesUpDo re-arms.
        if(M_standby && !M_numUseful.isEmpty()) {
            setM_num();
            getNowPos();
            moveMto1stPos();
            M_standby = false;
            ivChara.setImageResource(R.drawable.chara_n);
        }
    }

    private void setM_num() {
        // Takes the first free slot. Freed slots go to the end of the list, so slots are reused in
        // the order they were freed.
        M_num=M_numUseful.get(0);
        M_numUsing.add(M_numUseful.get(0));
        M_numUseful.remove(0);
    }

    private void moveMto1stPos(){
        // Centers the missile on the craft and starts it one step above the craft's top. For
        // example, nowX 504, charaW 72 and M_W 10 give x = 535.
        ivM[M_num].setX(nowX + charaW/2 - M_W/2);
        ivM[M_num].setY(nowY - M_stepH * M_speedY);
    }

    private void getM_nowPos() {
        for (int i = 0; i < M_numUsing.size(); i++) {
            M_nowX[M_numUsing.get(i)] = (int)ivM[M_numUsing.get(i)].getX();
            M_nowY[M_numUsing.get(i)] = (int)ivM[M_numUsing.get(i)].getY();
        }
    }

    private void updateM_Y() {
        // Only Y changes, so a missile flies straight up from its launch X.
        for (int i = 0; i < M_numUsing.size(); i++)
            ivM[M_numUsing.get(i)].setY(M_nowY[M_numUsing.get(i)] - M_stepH * M_speedY);
    }

    private void returnM_num() {
        getM_nowPos();
        for (int i = 0; i < M_numUsing.size(); i++) {
            // A missile is freed once its bottom edge is above the top of the layout, meaning y +
            // M_H < 0. Its view stays off screen where it stopped.
            if (M_nowY[M_numUsing.get(i)]+M_H < 0) {
                M_numUseful.add(M_numUsing.get(i));
                // The argument is an Integer, so remove(Object) is chosen and the slot value is
                // removed, not a position in the list.
                M_numUsing.remove(M_numUsing.get(i));
            }
        }
    }

    private void setM_rect() {
        for (int i = 0; i < M_numUsing.size(); i++) {
            // A new Rect is made for each active missile each tick, from the positions read after
            // the move.
            M_rect[M_numUsing.get(i)] = new Rect();
            M_rect[M_numUsing.get(i)].set(M_nowX[M_numUsing.get(i)],
                                          M_nowY[M_numUsing.get(i)],
                                          M_nowX[M_numUsing.get(i)]+ M_W ,
                                          M_nowY[M_numUsing.get(i)]+ M_H );
        }
    }

    private void judgeM_touch() {
        // Tests each active enemy against each active missile. On a hit, the missile is parked and
        // freed, the achievements for slots 0, 4 and 9 are counted, the explosion and score popup
        // are placed, and the enemy is reparked, freed and scored.
        for (int j = 0; j < enemyNumUsing.size(); j++) {
            for (int i = 0; i < M_numUsing.size(); i++) {
                if (Rect.intersects(M_rect[M_numUsing.get(i)], enemy_rect[enemyNumUsing.get(j)])) {

                    ivM[M_numUsing.get(i)].setX(0-M_W);
                    ivM[M_numUsing.get(i)].setY(0);
                    M_numUseful.add(M_numUsing.get(i));
                    M_numUsing.remove(M_numUsing.get(i));
                    //achievement black
                    if (enemyNumUsing.get(j) ==0)
                        achBlackQty+=1;
                    //achievement yellow
                    if (enemyNumUsing.get(j) ==4 || enemyNumUsing.get(j) ==9)
                        achYellowQty+=1;
                    //ImageView ivEnemyExp;
                    ivEnemyExp.setX(ivEnemy[enemyNumUsing.get(j)].getX());
                    // The explosion takes the enemy's exact position.
                    ivEnemyExp.setY(ivEnemy[enemyNumUsing.get(j)].getY());

                    //ImageView ivEnemyExpS;
                    ivEnemyExpS.setX(ivEnemy[enemyNumUsing.get(j)].getX() + ((enemyW /2) - (ivEnemyExpS.getWidth()/2)));
                    // Centers the popup over the enemy, 1.3 enemy heights above it. For example,
                    // enemy x 300, enemyW 54 and popup width 64 give x = 300 + 27 - 32 = 295.
                    ivEnemyExpS.setY((int)(ivEnemy[enemyNumUsing.get(j)].getY()- enemyH*1.3));

                    showAnim(enemyNumUsing.get(j));

                    // Parked at its lane's entry side, as enemyOutView does, so it crosses again.
                    ivEnemy[enemyNumUsing.get(j)].setX(enemyNumUsing.get(j) < 5 ? 0 - enemyW : screenW + enemyW);

                    // The value was fixed at spawn: 300 for slots 0, 4 and 9, and otherwise speed
                    // times 10.
                    score += enemyScore[enemyNumUsing.get(j)];

                    if(!topLevel)
                        ifChangeLevel();

                    // The high score updates live on screen, and creHiScore marks the new record
                    // for the game-over reveal.
                    if (score > hiScore) {
                        creHiScore=true;
                        hiScore =score;
                        txvHiScore.setText(String.format("%08d", hiScore));
                    }

                    // Clearing the flag restarts the spawn wait, and the slot goes back to the
                    // free pool.
                    enemyTimesUp = false;
                    enemyNumUseful.add(enemyNumUsing.get(j));
                    enemyNumUsing.remove(j);
                    break; // this enemy is gone: no other missile may test it
                }
            }
        }
    }

    /**
     * Every hit plays the explosion. Only slots 0, 4 and 9 show a 300 popup, red for slot 0 and
     * yellow for slots 4 and 9.
     */
    private void showAnim(int enemyExpNum) {
        //ImageView ivEnemyExp
        showAnimExp(ivEnemyExp,
                R.drawable.explosion1,
                R.drawable.explosion2,
                R.drawable.explosion3);

        //ImageView ivEnemyExpS
        if (enemyExpNum == 0)
            showAnimScore(ivEnemyExpS,
                    R.drawable.score_300_r,
                    R.drawable.explosion3);
        if (enemyExpNum == 4)
            showAnimScore(ivEnemyExpS,
                    R.drawable.score_300_y,
                    R.drawable.explosion3);
        if (enemyExpNum == 9)
            showAnimScore(ivEnemyExpS,
                    R.drawable.score_300_y,
                    R.drawable.explosion3);
    }

    private void showAnimExp(ImageView target, int picId1, int picId2, int picId3) {
        // Three one-shot frames of 500, 500 and 100 ms, so each play lasts 1.1 s. A one-shot
        // AnimationDrawable stays on its last frame when it ends.
        AnimationDrawable animExp = new AnimationDrawable();
        animExp.addFrame(getResources().getDrawable(picId1), 500);
        animExp.addFrame(getResources().getDrawable(picId2), 500);
        animExp.addFrame(getResources().getDrawable(picId3), 100);
        animExp.setOneShot(true);
        target.setImageDrawable(animExp);
        animExp.start();
    }

    private void showAnimScore(ImageView target, int picId300, int picIdTrans){
        // Shows the score image for 1000 ms, then a 100 ms final frame that it stays on
        // afterwards.
        AnimationDrawable animScore = new AnimationDrawable();
        animScore.addFrame(getResources().getDrawable(picId300), 1000);
        animScore.addFrame(getResources().getDrawable(picIdTrans), 100);
        animScore.setOneShot(true);
        target.setImageDrawable(animScore);
        animScore.start();
    }

    private void timeEnemyPeriod() {
        // Counts only while no spawn is pending, and resets when the wait is reached.
        enemyPTimer++;
        if (enemyPTimer >= enemyPeriod) {
            enemyTimesUp = true;
            enemyPTimer = 0;
        }
    }

    private void setEnemyPeriod(){
        // A random wait of 10 to 9 + enemyPCoef ticks. For level 1, that is 10 to 69 ticks, or 0.3
        // to 2.1 s.
        enemyPeriod=(int)((Math.random() * enemyPCoef) + 10);
    }

    private void setEnemySpeed(){
        // Slots 4 and 9 keep the fixed speed from setLevelCont. Slot 0 is slowed to 30% when its
        // draw exceeds 5, so a speed of 6 becomes 1, since 1.8 truncates to 1.
        if(enemyNum != 4 && enemyNum != 9)
            enemySpeed[enemyNum]=(int)((Math.random() * enemySpeedCoef)+ enemySpeedCoef2);
        if((enemyNum == 0) && (enemySpeed[enemyNum]>5))
            enemySpeed[enemyNum]=(int)(enemySpeed[enemyNum]*0.3);

    }

    private void setEnemyScore(){
        // For example, a speed of 4 scores 40.
        if ((enemyNum == 0) || (enemyNum == 4) || (enemyNum == 9))
            enemyScore[enemyNum]= 300;
        else
            enemyScore[enemyNum] = enemySpeed[enemyNum] * 10;
    }

    private void setEnemyNum(){
        // Shuffling makes the chosen slot random. The caller's check against enemyMaxNum, which is
        // at most 10, guarantees a free slot exists.
        Collections.shuffle(enemyNumUseful);
        enemyNum =enemyNumUseful.get(0);
        enemyNumUsing.add(enemyNumUseful.get(0));
        enemyNumUseful.remove(0);
        // A fresh pass may drop one bomb again.
        DropBDone[enemyNum] = false;
    }

    private void setEnemyYCoef(){
        // The lane spacing unit, for example 1800/83 = 21.
        enemyYCoef = gameLayoutH/83;
    }

    private void setEnemyInitPos(){
        // Left lanes, for slots 0 to 4, start at H/5 and are 11 units apart. Right lanes, for
        // slots 5 to 9, start 7 units lower and are 10 units apart, so the lanes interleave. With
        // H 1800, the left lanes are at 360, 591, 822, 1053 and 1284, and the right lanes at 507,
        // 717, 927, 1137 and 1347.
        int leftY = gameLayoutH/5;
        int rightY = leftY + enemyYCoef*7;

        for (int i = 0; i < ivEnemy.length; i++) {
            if(i<5){
                ivEnemy[i].setX(0-enemyW);
                ivEnemy[i].setY(leftY);
                leftY +=enemyYCoef*11;

            } else{
                ivEnemy[i].setX(gameLayoutW);
                ivEnemy[i].setY(rightY);
                rightY +=enemyYCoef*10;
            }
        }
    }

    private void moveEnemy() {
        // Slots below 5 move right and the others move left, by speed times enemyStepX from the
        // cached X. Y never changes, so each slot keeps its lane.
        for (int i = 0; i < enemyNumUsing.size(); i++) {
            if (enemyNumUsing.get(i) < 5)
                ivEnemy[enemyNumUsing.get(i)].setX(enemyNowX[enemyNumUsing.get(i)] + (enemySpeed[enemyNumUsing.get(i)] * enemyStepX));
            else
                ivEnemy[enemyNumUsing.get(i)].setX(enemyNowX[enemyNumUsing.get(i)] - (enemySpeed[enemyNumUsing.get(i)] * enemyStepX));

        }
    }

    private void enemyOutView() {
        // An enemy leaves once it is wholly past the far edge of the screen. It is parked just
        // outside its entry side so its next spawn starts there, and the spawn wait restarts.
        getEnemyNowPos();
        for (int i = 0; i < enemyNumUsing.size(); i++) {
            if (enemyNumUsing.get(i) < 5) {
                if (enemyNowX[enemyNumUsing.get(i)] > screenW) {
                    ivEnemy[enemyNumUsing.get(i)].setX(0 - enemyW);
                    enemyTimesUp = false;
                    enemyNumUseful.add(enemyNumUsing.get(i));
                    // Here i is an int, so remove(int) drops the entry at that index.
                    enemyNumUsing.remove(i);
                }
            } else {
                if (enemyNowX[enemyNumUsing.get(i)] < 0 - enemyW) {
                    ivEnemy[enemyNumUsing.get(i)].setX(screenW + enemyW);
                    enemyTimesUp = false;
                    enemyNumUseful.add(enemyNumUsing.get(i));
                    enemyNumUsing.remove(i);
                }
            }
        }
    }

    private void setEnemyRect() {
        // Boxes the active enemies at the positions read after this tick's move. judgeM_touch
        // tests against these boxes.
        for (int i = 0; i < enemyNumUsing.size(); i++) {
            enemy_rect[enemyNumUsing.get(i)] = new Rect();
            enemy_rect[enemyNumUsing.get(i)].set(enemyNowX[enemyNumUsing.get(i)],
                                                 enemyNowY[enemyNumUsing.get(i)],
                                                 enemyNowX[enemyNumUsing.get(i)]+ enemyW,
                                                 enemyNowY[enemyNumUsing.get(i)]+ enemyH);
        }
    }

    private void ifDropB(){
        for (int i = 0; i < enemyNumUsing.size(); i++) {
            // Drops when the enemy's center is less than charaW/2 from the craft's center. For
            // example, with the craft centered at 540 and charaW 72, that means enemy centers from
            // 505 to 575. The test uses positions from before this tick's move.
            if ((DropBDone[enemyNumUsing.get(i)] == false) &&
                (Math.abs((enemyNowX[enemyNumUsing.get(i)] + enemyW/2) - (nowX + charaW/2)) < (charaW/2)) ) {
                // The bomb starts centered under the enemy, one fall step below its bottom.
                ivB[enemyNumUsing.get(i)].setX(enemyNowX[enemyNumUsing.get(i)] + enemyW/2 - B_W/2);
                ivB[enemyNumUsing.get(i)].setY(enemyNowY[enemyNumUsing.get(i)] + enemyH + (B_stepH * B_speedY)); //bomb down speed of screen
                DropBDone[enemyNumUsing.get(i)] = true;
                B_numUsing.add(enemyNumUsing.get(i));
            }
        }
    }

    private void getB_nowPos() {
        for (int i = 0; i < B_numUsing.size(); i++) {
            B_nowX[B_numUsing.get(i)] = (int)ivB[B_numUsing.get(i)].getX();
            B_nowY[B_numUsing.get(i)] = (int)ivB[B_numUsing.get(i)].getY();
        }
    }

    private void updateB_Y() {
        for (int i = 0; i < B_numUsing.size(); i++)
            ivB[B_numUsing.get(i)].setY(B_nowY[B_numUsing.get(i)] + (B_stepH * B_speedY));
    }

    private void removeB_num(){
        getB_nowPos();
        for (int i = 0; i < B_numUsing.size(); i++) {
            // A bomb is freed once its top passes the layout's bottom. remove(Object) takes the
            // slot value out of the list.
            if (B_nowY[B_numUsing.get(i)] > gameLayoutH)
                B_numUsing.remove(B_numUsing.get(i));
        }
    }

    private void setB_rect() {
        for (int i = 0; i < B_numUsing.size(); i++) {
            // A new Rect is made for each falling bomb at the position read after the move.
            // judgeB_touch tests it against chara_rect.
            B_rect[B_numUsing.get(i)] = new Rect();
            B_rect[B_numUsing.get(i)].set(B_nowX[B_numUsing.get(i)],
                                          B_nowY[B_numUsing.get(i)],
                                          B_nowX[B_numUsing.get(i)]+B_W ,
                                          B_nowY[B_numUsing.get(i)]+B_H );
        }
    }

    private void judgeB_touch() {
        for (int i = 0; i < B_numUsing.size(); i++) {
            // A hit disables the controls until init2, removes the bomb and shows the explosion
            // where the craft was. The craft is moved two widths off the left edge and its box is
            // refreshed, so later bombs can't hit during the respawn wait.
            if ( Rect.intersects(B_rect[B_numUsing.get(i)], chara_rect) ) {

                ivDirectionPad.setEnabled(false);
                btnFire.setEnabled(false);


                ivB[B_numUsing.get(i)].setX(0 - B_W);
                ivB[B_numUsing.get(i)].setY(0);
                B_numUsing.remove(B_numUsing.get(i));

                //ivCharaExp
                ivCharaExp.setX(ivChara.getX());
                ivCharaExp.setY(ivChara.getY());
                //ivCharaExp
                ivChara.setX(0-(charaW*2));

                getNowPos();
                setCharaRect();
                showAnimExp(ivCharaExp,
                        R.drawable.chara_exp_1,
                        R.drawable.chara_exp_2,
                        R.drawable.chara_exp_3);

                // On the last life, the progress is saved first so the rewarded restart can
                // restore it. Then the ad offer is shown, and the ticks are stopped so the game
                // freezes behind the dialogs.
                charaLife--;

                if (charaLife == 0) {
                    save();
                    showWatchAdDialog();
                    cancelTimer();
                    stopSoundeff();
                    return;
                }

                // Starts the respawn countdown that timesUpDo runs.
                changingChara = true;
            }
        }
    }


    /**
     * The null check lets this run more than once. Setting the field to null is the signal onStart
     * checks.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    private void levelUpAnim() {
        // Slides the banner from just off the left edge to the layout's right edge over 4 s at
        // constant speed, at a height of H/20.
        txvMsg.setY(gameLayoutH/20);
        ObjectAnimator animTxtMove1 = ObjectAnimator.ofFloat(txvMsg, "x", 0 - txvMsg.getWidth(), gameLayoutW);
        animTxtMove1.setDuration(4000);
        animTxtMove1.setInterpolator(new LinearInterpolator());
        AnimatorSet animTxtMove = new AnimatorSet();
        animTxtMove.playSequentially(animTxtMove1);
        animTxtMove.start();
    }

    private void showWatchAdDialog(){
        // The dialog is non-cancelable, so back can't dismiss it and the player must choose
        // whether to watch.
        askWatchAdDialog = new Dialog(this, R.style.askWatchAdDialog);
        Window window = askWatchAdDialog.getWindow();
        askWatchAdDialog.setCancelable(false);
        askWatchAdDialog.setContentView(R.layout.ask_watch_ad_dialog);

        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);

        askWatchAdDialog.show();
        window.setGravity(Gravity.CENTER);
    }

    public void watchAdOnclick(View v) {
        // Closes the offer before showing the ad. showRewardedAd falls back to the game-over
        // dialog if no ad is loaded.
        askWatchAdDialog.cancel();
        showRewardedAd();
    }

    public void doNotWatchAdOnclick(View v) {
        askWatchAdDialog.cancel();
        showGODialog();
    }

    public void newGameOnclick(View v) {
        // Finishing and relaunching with the same intent starts a fresh instance, and its init1
        // rebuilds state from read().
        Intent intent = getIntent();//獲取原有activity中的intent
        finish();
        startActivity(intent);
    }

    public void exitGameOnclick(View v) {
        finish();
    }

    /**
     * Loads into the field that showRewardedAd uses. The callbacks do nothing, so a failed load
     * just leaves isLoaded false.
     */
    public void firstLoadRewardedAd(){
        rewardedAd = new RewardedAd(this,
                getString(R.string.game_activity_rewarded_ad_unit_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Builds and starts loading a separate RewardedAd and returns it. The field rewardedAd is left
     * unchanged.
     */
    public RewardedAd createAndLoadRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this,
                getString(R.string.game_activity_rewarded_ad_unit_id));
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    public void showRewardedAd() {
        // Without a loaded ad, the player goes straight to the game-over dialog.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    super.onRewardedAdClosed();
                    // isReward is set in onUserEarnedReward. If it is set, the activity relaunches
                    // and init1 restores the score and level. If not, the game-over dialog appears
                    // with a notice.
                    if(isReward){
                        //restart
                        Intent intent = getIntent();//獲取原有activity中的intent
                        finish();
                        startActivity(intent);
                    }else{
                        showGODialog();
                        Toast.makeText(MainActivity.this,getString(R.string.watch_ad_not_complete),Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // Saved right away so the relaunched activity's read() sees the flag. init1
                    // then restores the score and level and gives 3 lives.
                    isReward = true;
                    rewardScore = score;
                    rewardLevel = level;
                    save();

                    Toast.makeText(MainActivity.this,getString(R.string.earned_reward),Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    super.onRewardedAdFailedToShow(errorCode);
                    // When the ad can't show, the player goes to the game-over dialog, and the
                    // toast includes the library's error code.
                    showGODialog();
                    Toast.makeText(MainActivity.this,getString(R.string.ask_watch_failed_to_show)+" "+errorCode,Toast.LENGTH_SHORT).show();
                }
            };
            rewardedAd.show(this, adCallback);
        } else {
            showGODialog();
        }
    }

    public void save(){
        // Every persisted key lives in the private "GameSave" file, and read() loads the same
        // keys. commit writes synchronously before returning.
        SharedPreferences.Editor pref =  getSharedPreferences("GameSave",MODE_PRIVATE).edit();

        pref.putBoolean("SoundOn",SoundOn);
        pref.putInt("hiScore",hiScore);
        pref.putInt("hiBlack",hiBlack);
        pref.putInt("hiYellow",hiYellow);
        pref.putBoolean("creHiScore",creHiScore);

        pref.putBoolean("isReward",isReward);
        pref.putInt("rewardScore",rewardScore);
        pref.putInt("rewardLevel",rewardLevel);
        pref.putInt("befLUpScore",befLUpScore);
        pref.putInt("achBlackQty",achBlackQty);
        pref.putInt("achYellowQty",achYellowQty);

        pref.commit();
    }

    private void read() {
        SharedPreferences pref = getSharedPreferences("GameSave",MODE_PRIVATE);

        // The defaults cover a first run: sound on, no records and level 1.
        SoundOn = pref.getBoolean("SoundOn",true);
        hiScore = pref.getInt("hiScore",0);
        hiBlack = pref.getInt("hiBlack",0);
        hiYellow = pref.getInt("hiYellow",0);
        creHiScore= pref.getBoolean("creHiScore",false);

        isReward = pref.getBoolean("isReward",false);
        rewardScore = pref.getInt("rewardScore",0);
        rewardLevel = pref.getInt("rewardLevel",1);
        befLUpScore = pref.getInt("befLUpScore",0);
        achBlackQty = pref.getInt("achBlackQty",0);
        achYellowQty = pref.getInt("achYellowQty",0);
    }

    private void ifChangeLevel() {
        // Goes up at most one level per hit, and the threshold advances by exactly 10000. For
        // example, with befLUpScore 0, a score of 10040 gives level 2 and a threshold of 10000.
        if (score - befLUpScore > 10000) {
            level++;
            befLUpScore += 10000;
            setLevelCont();
            levelUpAnim();
        }
    }

    private void setLevelCont() {
        // level % 7 cycles the settings. Levels 1 to 6 ramp up the cap, spawn rate and speed,
        // level 7 (case 0) allows up to 10 enemies, and level 8 returns to the level 1 values. The
        // cap applies at once, and the speed settings apply to later spawns.
        switch (level%7) {
            case 1:
                txvLevel.setText(""+ level);
                enemyMaxNum = 3;
                enemyPCoef = 60;
                enemySpeedCoef = 5;
                enemySpeedCoef2 = 1;
                enemySpeed[4]=9;
                enemySpeed[9]=9;
                break;
            case 2:
                txvLevel.setText(""+ level);
                enemyMaxNum = 4;
                enemyPCoef = 55;
                enemySpeedCoef = 6;
                enemySpeedCoef2 = 1;
                enemySpeed[4]=10;
                enemySpeed[9]=10;
                break;
            case 3:
                txvLevel.setText(""+ level);
                enemyMaxNum = 5;
                enemyPCoef = 50;
                enemySpeedCoef = 6;
                enemySpeedCoef2 = 2;
                enemySpeed[4]=11;
                enemySpeed[9]=11;
                break;
            case 4:
                txvLevel.setText(""+ level);
                enemyMaxNum = 6;
                enemyPCoef = 45;
                enemySpeedCoef = 7;
                enemySpeedCoef2 = 2;
                enemySpeed[4]=12;
                enemySpeed[9]=12;
                break;
            case 5:
                txvLevel.setText(""+ level);
                enemyMaxNum = 7;
                enemyPCoef = 35;
                enemySpeedCoef = 7;
                enemySpeedCoef2 = 3;
                enemySpeed[4]=12;
                enemySpeed[9]=12;
                break;
            case 6:
                txvLevel.setText(""+ level);
                enemyMaxNum = 8;
                enemyPCoef = 25;
                enemySpeedCoef = 8;
                enemySpeedCoef2 = 3;
                enemySpeed[4]=13;
                enemySpeed[9]=13;
                break;
            case 0:
                txvLevel.setText(""+ level);
                enemyMaxNum = 10;
                enemyPCoef = 15;
                enemySpeedCoef = 9;
                enemySpeedCoef2 = 3;
                enemySpeed[4]=13;
                enemySpeed[9]=13;
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed=false;
        // Back pauses instead of leaving. Other keys keep their default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            paused = true;
            showPauseDialog();
            consumed=true;
        } else
            consumed=super.onKeyDown(keyCode, event);
        return consumed;
    }

    private void showPauseDialog(){
        pauseDialog = new Dialog(this, R.style.pauseDialog);
        // Non-cancelable, so only the dialog's resume or exit handlers close it.
        pauseDialog.setCancelable(false);
        pauseDialog.setContentView(R.layout.pause_dialog);
        pauseDialog.show();
    }

    public void exitOnclick(View v) {
        finish();
    }

    public void resumeOnclick(View v) {
        // Clearing paused lets the next tick run the frame again. The timer kept firing
        // throughout.
        paused = false;
        pauseDialog.cancel();
    }

    /**
     * Finishes the activity on stop, so the game never resumes with a cancelled timer. After the
     * last life the timer is stopped already: the activity stays for the rewarded ad's callbacks
     * and the dialogs, and onStart leaves the game as it is.
     */
    @Override
    protected void onStop() {
        cancelTimer();
        if (charaLife > 0) {
            soundPool.release();
            finish();
        }
        super.onStop();
    }

    /**
     * 自定义一个定时器类，run()方法发送消息给handler处理
     */
    public class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer's thread. It only posts a pooled empty Message, so all game work
            // happens in handleMessage on the main thread.
            mHandler.sendMessage(mHandler.obtainMessage());
        }
    }

    /**
     * 静态handler，用WeakReference持有activity，防止内存泄露
     */
    private static class StaticHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public StaticHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            // Once the activity has been collected, pending ticks are dropped.
            if (activity != null) {
                activity.timesUpDo();
            }
        }
    }
}
