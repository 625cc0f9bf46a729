/*
 * Runs a falling-tile 2048 game on a grid of 5 rows by 4 columns, where row 0 is the top and row 4
 * the bottom. A Runnable posted on a Handler ticks every handlerDelay ms. Each tick either applies
 * gravity (moveDown) or, if onTouchEvent saw a swipe, does a fast drop or a sideways shift. Tile
 * values live in the FitImage views, and the buttonFree/buttonFreeHorizontal grids mark which
 * tiles may still be steered. Board state is flattened into the Bundle across recreation and
 * written to SharedPreferences in onStop. Every merge goes through checkGame for score,
 * achievements and the win screen.
 */
package com.drarelin.matrix2048;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class GameActivity extends PlayServicesTemplate {

    public static Activity fa; //для закрытия
    /**
     * Tile views, indexed [row][column]; a value of 0 means an empty cell. Filled by drawButtons,
     * which must run before anything reads or writes a tile.
     */
    protected FitImage[][] button = new FitImage[5][4]; // массив кнопок
    /**
     * Background cells under the tiles; drawButtons sets each one to value 0 and they are not
     * touched afterwards.
     */
    protected FitImage[][] buttonBack = new FitImage[5][4]; // массив кнопок
    /**
     * True for a tile that moveRight/moveLeft may slide into an empty neighbour. moveDown clears
     * the whole grid each tick, so only a tile that has just spawned, fallen or slid stays
     * steerable.
     */
    private boolean[][] buttonFree = new boolean[5][4]; // свобода плитки сверху-вниз
    /**
     * True for a tile that may merge sideways with an equal neighbour; set on the same moves as
     * buttonFree and also on the result of a vertical merge.
     */
    private boolean[][] buttonFreeHorizontal = new boolean[5][4]; // свобода плитки слева-направо
    /**
     * Row-major copy of the 20 tile values for the Bundle, at index i*4+j; for example cell [2][3]
     * is stored at 11.
     */
    private int[] buffer = new int[20]; // для сохранения в bundle
    private boolean[] bufferButtonFree = new boolean[20]; //для сохранения в bundle
    private boolean[] bufferButtonFreeHorizontal = new boolean[20]; //для сохранения в bundle
    protected int screenHeight; // размеры экрана
    protected int screenWidth; // размеры экрана
    private int buttonDimension;
    /**
     * Set when moveDown moved or merged any tile. If it stays false and flagFreeHorizontal is also
     * false, a new tile spawns in the top row.
     */
    private boolean fallingFlag; // есть ли возможность двигаться вниз
    private boolean flagFreeHorizontal; // есть ли возможность двигаться в бок
    /**
     * Highest value produced by a merge so far. checkGame uses it so the win screen opens only the
     * first time winNumber appears.
     */
    private int maxCurrentNumber; // макс текущее число
    private int winNumber; // число для победы
    /**
     * Value of the next spawned tile, shown in the "Next" label. Rolled as 2 to the power of a
     * random number in 1..maxPower.
     */
    private int nextNumber;
    private long bestScore;
    private long score;
    private boolean pause;
    private boolean gameOver;
    private TextView scoreText;
    private TextView bestText;
    private TextView nextNum;
    /**
     * Length of a one-cell move animation, set in onCreate to handlerDelay / 6.
     */
    private long animationDuration; //продолжительность анимации перемещения плиток вниз
    /**
     * Delay before the tick that follows a fast drop; computed by moveDownFast.
     */
    private long animationDownDuration; //продолжительность анимации перемещения плиток вниз до упора
    private long handlerDelay;
    /**
     * The three swipe flags are set by onTouchEvent and consumed by the next run of the tick.
     */
    private boolean touchDown;
    private boolean touchRight;
    private boolean touchLeft;
    /**
     * Limits each touch gesture to one swipe; reset on ACTION_DOWN.
     */
    boolean flagMove;
    private float mLastTouchX;
    private float mLastTouchY;
    Handler handler;
    Random rand;
    private InterstitialAd interstitial;
    /**
     * Highest exponent for spawned tiles. It also chooses the best-score preference key (2, 3 or
     * 4) and the win number.
     */
    private int maxPower;
    static final String DB_SAVE = "db_save";
    /**
     * Merges are refused when the target tile is not below this value, so no tile grows past it.
     */
    public static int MAX_NUMBER = 8388608;

    /**
     * One game tick, with priority down swipe, right, left, then plain gravity. While pause is
     * true it neither moves nor reposts itself, so the timer stays stopped until btnPause posts it
     * again.
     */
    final Runnable run = new Runnable() { // запускается по таймеру
        @Override
        public void run() {
            if (!pause) {

                if (touchDown) {
                    // Reset before the drop, so if nothing falls the next tick is posted with no
                    // delay.
                    animationDownDuration = 0;
                    moveDownFast(); //движение вниз за раз с правильными временем анимации...
                    touchDown = false;
                    // Removing pending callbacks before each repost keeps a single tick queued.
                    // onTouchEvent posts run directly while a delayed run may still be waiting.
                    handler.removeCallbacks(run);
                    handler.postDelayed(run, animationDownDuration);
                } else if (touchRight) {
                    // A sideways shift replaces gravity for this tick; the next drop comes a full
                    // handlerDelay later.
                    moveRight();
                    handler.removeCallbacks(run);
                    handler.postDelayed(run, handlerDelay);
                } else if (touchLeft) {
                    moveLeft();
                    touchLeft = false;
                    handler.removeCallbacks(run);
                    handler.postDelayed(run, handlerDelay);
                } else {
                    handler.removeCallbacks(run);
                    moveDown();
                    handler.postDelayed(run, handlerDelay);
                }
                // Sideways flags are cleared after every active tick, so each swipe shifts the
                // tiles at most once.
                touchRight = false;
                touchLeft = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        fa = this;
        rand = new Random();
        setContentView(R.layout.activity_game);

        drawButtons();

        Intent intent = getIntent();

        if (savedInstanceState != null) { //повторная активизация

            // восстанавливаем состояние с помощью объекта savedInstanceState.
            // объект Bundle содержит данные о состоянии.
            buffer = savedInstanceState.getIntArray("buffer");
            bufferButtonFree = savedInstanceState.getBooleanArray("buttonFree");
            bufferButtonFreeHorizontal = savedInstanceState.getBooleanArray("buttonFreeHorizontal");
            bestScore = savedInstanceState.getLong("bestScore");
            score = savedInstanceState.getLong("score");
            // Defaults apply only if the key is missing from the Bundle; onSaveInstanceState
            // always writes all of them.
            handlerDelay = savedInstanceState.getLong("handlerDelay", 1000);
            maxPower = savedInstanceState.getInt("maxPower", 3);
            nextNumber = savedInstanceState.getInt("nextNumber", 2);
            maxCurrentNumber = savedInstanceState.getInt("maxCurrentNumber", 0);
            // A restored game waits for the player. The first tick posted below returns at once,
            // because run does nothing while paused.
            pause = true; //игру ставим на паузу
            ((Button) findViewById(R.id.btnPause)).setBackgroundResource(R.drawable.im_play);
            initButtons();

        } else { // первый запуск

            if (intent.getBooleanExtra("continueGame", false)) { //продолжение игры
                // читаем настройки
                readPreferences();
                pause = true; //игру ставим на паузу
                ((Button) findViewById(R.id.btnPause)).setBackgroundResource(R.drawable.im_play);

            } else { //начало новой игры

                handlerDelay = intent.getLongExtra("handlerDelay", 1000);
                maxPower = intent.getIntExtra("maxPower", 3);

                // A new game starts with a single 2 at the top-left, flagged so the player can
                // steer it at once.
                button[0][0].setValue(2, 0);
                buttonFree[0][0] = true;
                buttonFreeHorizontal[0][0] = true;

                SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

                // A maxPower other than 2, 3 or 4 matches no case and leaves bestScore at 0.
                switch (maxPower) {
                    case 2:
                        bestScore = sharedPref.getLong("bestScoreEasy", 0);
                        break;
                    case 3:
                        bestScore = sharedPref.getLong("bestScoreMedium", 0);
                        break;
                    case 4:
                        bestScore = sharedPref.getLong("bestScoreHurd", 0);
                        break;
                }

                nextNumber = 2;
            }
        }

        // Win target is 4096 at maxPower 4 and 2048 at any other value.
        if (maxPower == 4) {
            winNumber = 4096;
        } else {
            winNumber = 2048;
        }
        // For example, a handlerDelay of 1000 gives 166 ms per one-cell move, leaving most of the
        // tick as a pause.
        animationDuration = handlerDelay / 6;

        handler.postDelayed(run, handlerDelay); // таймер

        nextNum = (TextView) findViewById(R.id.next_number);
        scoreText = (TextView) findViewById(R.id.score);
        bestText = (TextView) findViewById(R.id.best);
        bestText.setText("Best\n" + bestScore);
        scoreText.setText("Score\n" + score);
        nextNum.setText("Next\n" + nextNumber);

        // Create the interstitial.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_id));
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        writeBuffer(); // переводим display в buffer

        // Сохранить состояние
        savedInstanceState.putIntArray("buffer", buffer);
        savedInstanceState.putBooleanArray("buttonFree", bufferButtonFree);
        savedInstanceState.putBooleanArray("buttonFreeHorizontal", bufferButtonFreeHorizontal);
        savedInstanceState.putLong("bestScore", bestScore);
        savedInstanceState.putLong("score", score);
        savedInstanceState.putLong("handlerDelay", handlerDelay);
        savedInstanceState.putInt("maxPower", maxPower);
        savedInstanceState.putInt("maxCurrentNumber", maxCurrentNumber);
        savedInstanceState.putInt("nextNumber", nextNumber);
        // всегда вызывайте суперкласс для сохранения состояния представлений
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Copies each tile value and both steer flags into the flat arrays at index i*4+j; initButtons
     * reverses this.
     */
    protected void writeBuffer() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                int k = i * 4 + j;
                buffer[k] = button[i][j].getValue();
                bufferButtonFree[k] = buttonFree[i][j];
                bufferButtonFreeHorizontal[k] = buttonFreeHorizontal[i][j];
            }
        }
    }

    /**
     * Rebuilds the grid from the flat arrays; it expects arrays of length 20, as written by
     * onSaveInstanceState.
     */
    protected void initButtons() {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                int k = i * 4 + j;
                button[i][j].setValue(buffer[k], 0);
                buttonFree[i][j] = bufferButtonFree[k];
                buttonFreeHorizontal[i][j] = bufferButtonFreeHorizontal[k];
            }
        }
    }

    /**
     * One gravity step. First every tile above an empty cell drops one row. Then equal vertical
     * neighbours merge downward. If neither happened and no vertical merge made a tile
     * sideways-mergeable, a new tile spawns or the game ends.
     */
    private void moveDown() { //двигаем все плитки вниз
        // Marks cells that received a tile this step. A marked tile is not moved again or merged
        // downward in the same step.
        boolean[][] buttonMoveDown = new boolean[5][4]; // если ли упавшие плитки
        fallingFlag = false;

        //очистка массивов
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j <= 3; j++) {
                buttonFree[i][j] = false;
                buttonFreeHorizontal[i][j] = false;
            }
        }
        flagFreeHorizontal = false;

        // Scanning from row 3 up lets a whole column shift one row at once. Each source cell is
        // emptied before the row above is examined.
        for (int i = 3; i >= 0; i--) { // вниз плитками
            for (int j = 0; j <= 3; j++) {
                if ((button[i][j].getValue() != 0) && (button[i + 1][j].getValue() == 0)) {
                    fallingFlag = true;
                    // A marked source cell is never moved again in this step; that is the purpose
                    // of the check.
                    if (!buttonMoveDown[i][j]) {//только те, которые ещё не спускались

                        //передвигаем на следующую кнопку
                        button[i + 1][j].setValue(button[i][j].getValue(), 0);
                        TranslateAnimation translate = new TranslateAnimation(0, 0, -buttonDimension, 0);
                        translate.setDuration(animationDuration);
                        button[i + 1][j].startAnimation(translate);
                        buttonMoveDown[i + 1][j] = true;

                        //очищаем исходную кнопку
                        button[i][j].clearImage(0);
                        buttonFree[i][j] = false;
                        buttonFreeHorizontal[i][j] = false;
                        buttonFree[i + 1][j] = true;
                        buttonFreeHorizontal[i + 1][j] = true;
                    }
                }
            }
        }

        // Scans top-down, so a merged result is marked before its row is reached and cannot merge
        // again this tick. For example, a column of 2, 2, 4 (rows 2 to 4) becomes 4 over 4, and
        // that pair merges on the next tick.
        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {
                if ((button[i][j].getValue() != 0) && (button[i][j].getValue() == button[i + 1][j].getValue())) {
                    if (!buttonMoveDown[i][j]) {//только те, которые ещё не спускались и ещё не складывались
                        if (button[i + 1][j].getValue() < MAX_NUMBER) {//просто не даём сложить больше MAX_NUMBER
                            fallingFlag = true;
                            buttonMoveDown[i + 1][j] = true;
                            TranslateAnimation translate = new TranslateAnimation(0, 0, 0, buttonDimension);
                            translate.setDuration(animationDuration);
                            ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
                            scaleAnim.setStartOffset(animationDuration);
                            scaleAnim.setDuration(animationDuration);

                            button[i][j].startAnimation(translate);
                            // Raises the falling tile so its slide is drawn over the target tile
                            // it lands on.
                            button[i][j].bringToFront();//первая кнопка всегда должна быть выше второй
                            button[i + 1][j].startAnimation(scaleAnim);
                            button[i][j].clearImage(animationDuration);
                            // The doubled value is applied after one move animation, once the
                            // upper tile has slid onto it.
                            button[i + 1][j].setValue(button[i + 1][j].getValue() * 2, animationDuration);

                            // !!!cделано для падения по инерции
                            buttonFree[i][j] = false;
                            buttonFreeHorizontal[i][j] = false;
                            // The merged tile may still merge sideways. Setting flagFreeHorizontal
                            // blocks a spawn on this tick.
                            buttonFreeHorizontal[i + 1][j] = true;
                            flagFreeHorizontal = true;

                            //плюсуем очки
                            score = score + button[i + 1][j].getValue();

                            checkGame(button[i + 1][j].getValue());
                        }
                    }
                }
            }
        }

        if (!fallingFlag) { //падение никуда не удалось
            if (!flagFreeHorizontal) { //и не можем двигаться вправо
                int k; //добавляем новую кнопку
                // Picks random top-row columns until it finds an empty one. When the chosen column
                // is full and the whole top row is full, the GameOver screen opens instead.
                while (true) {

                    //рандомное число
                    k = randInt(0, 3);

                    if (button[0][k].getValue() == 0) {
                        button[0][k].setValue(nextNumber, 0);
                        // With maxPower 3, randInt(1, 3) gives 2, 4 or 8 as the next tile.
                        nextNumber = (int) Math.pow(2, randInt(1, maxPower));
                        nextNum.setText("Next\n" + nextNumber);
                        buttonFree[0][k] = true;
                        buttonFreeHorizontal[0][k] = true;
                        break;
                    }
                    // Reached only when the random column was occupied; if any top cell is empty
                    // the loop retries.
                    gameOver = true;
                    for (int i2 = 0; i2 < 4; i2++) {
                        if (button[0][i2].getValue() == 0) {
                            gameOver = false;
                        }
                    }
                    if (gameOver) { // проверка на пустые плитки в верхней строке
                        // открываем окно GameOver
                        Intent intent = new Intent(GameActivity.this, GameOver.class);
                        // Difficulty settings and the score go to the GameOver screen; this
                        // activity then finishes.
                        intent.putExtra("handlerDelay", handlerDelay);
                        intent.putExtra("maxPower", maxPower);
                        intent.putExtra("score", score);
                        startActivity(intent);
                        gameOver = true;
                        GameActivity.this.finish();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops tiles as far as they can go in one call. Rows are scanned top-down, so a tile moved
     * into row i+1 is met again at the next row and keeps falling. numberOfCellsFall counts cells
     * moved per column, so a tile landing after a fall of several rows gets a single long
     * animation.
     */
    private void moveDownFast() { //двигаем все плитки вниз за один раз
        int numberOfCellsFall[] = new int[4];

        //вниз плитками
        for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {
                // A tile is moved again only when the scan reaches its new row, so a tile above
                // one that moves later in the scan stays where it is.
                if ((button[i][j].getValue() != 0) && (button[i + 1][j].getValue() == 0)) {

                    //число падения
                    numberOfCellsFall[j] = numberOfCellsFall[j] + 1;

                    //перезаписываем существующую кнопку в новое место
                    button[i + 1][j].setValue(button[i][j].getValue(), 0);

                    //очищаем старую кнопку
                    button[i][j].clearImage(0);
                    buttonFree[i][j] = false;
                    // The landed tile may merge sideways, but buttonFree is not set for it, so it
                    // cannot slide into an empty cell.
                    buttonFreeHorizontal[i + 1][j] = true;

                    //анимация падения
                    if (i < 3) {
                        // The animation starts only once the tile has landed, meaning the cell
                        // below is occupied or the tile reached row 4. For example, a drop from
                        // row 0 to row 4 animates from 4 tile heights up over 4 ×
                        // animationDuration.
                        if (button[i + 2][j].getValue() != 0) {// если сразу не упала далеко
                            TranslateAnimation translate = new TranslateAnimation(0, 0, (float) -buttonDimension * numberOfCellsFall[j], 0);
                            translate.setDuration(animationDuration * numberOfCellsFall[j]);
                            button[i + 1][j].startAnimation(translate);
                        }
                    } else { //если упала далеко
                        TranslateAnimation translate = new TranslateAnimation(0, 0, (float) -buttonDimension * numberOfCellsFall[j], 0);
                        translate.setDuration(animationDuration * numberOfCellsFall[j]);
                        button[i + 1][j].startAnimation(translate);
                    }

                    //задержка таймера для анимации
                    if (i < 3) {//если следующая клетка существует
                        // Landing on an equal tile skips the extra pause, so the next gravity tick
                        // merges them quickly. In all other cases a full handlerDelay is added.
                        // With several columns, the last move in the scan decides the delay.
                        if (button[i + 1][j].getValue() == button[i + 2][j].getValue()) {// если плитки одинаковые
                            animationDownDuration = animationDuration * numberOfCellsFall[j]; // анимация без паузы
                        } else {
                            animationDownDuration = animationDuration * numberOfCellsFall[j] + handlerDelay; // анимация с паузой
                        }
                    } else { //если следующая клетка не существует
                        animationDownDuration = animationDuration * numberOfCellsFall[j] + handlerDelay; // анимация с паузой
                    }

                }
            }
        }
    }

    /**
     * For each row, scans left to right and applies only the first eligible slide or merge, then
     * moves on to the next row. A slide needs buttonFree and an empty right neighbour. A merge
     * needs buttonFreeHorizontal and an equal right neighbour below MAX_NUMBER.
     */
    private void moveRight() { //двигаем все плитки вправо
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j <= 2; j++) {

                if ((buttonFree[i][j]) & (button[i][j].getValue() != 0) & (button[i][j + 1].getValue() == 0)) {
                    //вправо одиночкой

                    //перезаписываем в новое место
                    button[i][j + 1].setValue(button[i][j].getValue(), 0);

                    //запускаем анимацию перемещения вправо
                    TranslateAnimation translate = new TranslateAnimation(-buttonDimension, 0, 0, 0);
                    translate.setDuration(animationDuration);
                    button[i][j + 1].startAnimation(translate);

                    //очищаем прошлое место
                    button[i][j].clearImage(0);
                    buttonFree[i][j] = false;
                    // Both flags follow the tile, so the same tile can be pushed again by the next
                    // swipe.
                    buttonFree[i][j + 1] = true;
                    buttonFreeHorizontal[i][j] = false;
                    buttonFreeHorizontal[i][j + 1] = true;

                    //решение одиночкой принято
                    break;

                } else if ((buttonFreeHorizontal[i][j]) & (button[i][j].getValue() != 0) & (button[i][j + 1].getValue() == button[i][j].getValue())) {

                    // If the merge is refused, the loop goes on and may act on a tile further
                    // right in the same row.
                    if (button[i][j + 1].getValue() < MAX_NUMBER) {//просто не даём сложить больше MAX_NUMBER

                        //анимация вправо двойкой
                        TranslateAnimation translate = new TranslateAnimation(0, buttonDimension, 0, 0);
                        translate.setDuration(animationDuration);
                        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
                        scaleAnim.setStartOffset(animationDuration);
                        scaleAnim.setDuration(animationDuration);
                        button[i][j].startAnimation(translate);
                        button[i][j + 1].startAnimation(scaleAnim);

                        //заранее удвоенное значение второй кнопки
                        button[i][j + 1].setValue(button[i][j].getValue() * 2, animationDuration);

                        //очищаем первую кнопку
                        button[i][j].clearImage(animationDuration);
                        buttonFreeHorizontal[i][j] = false;
                        buttonFreeHorizontal[i][j + 1] = true;

                        //плюсуем очки
                        score = score + button[i][j + 1].getValue();

                        checkGame(button[i][j + 1].getValue());
                        //решение двойкой принято
                        break;
                    }
                }
            }
        }
    }

    /**
     * Mirror of moveRight: each row is scanned from the right, and only the first eligible tile
     * slides or merges left.
     */
    private void moveLeft() { //двигаем все плитки влево
        for (int i = 0; i <= 4; i++) {
            for (int j = 3; j >= 1; j--) {

                if ((buttonFree[i][j]) & (button[i][j].getValue() != 0) & (button[i][j - 1].getValue() == 0)) {
                    //влево одиночкой

                    //перезапись в новое место
                    button[i][j - 1].setValue(button[i][j].getValue(), 0);

                    //запускаем анимацию влево
                    TranslateAnimation translate = new TranslateAnimation(buttonDimension, 0, 0, 0);
                    translate.setDuration(animationDuration);
                    button[i][j - 1].startAnimation(translate);

                    //очищаем прошлое место
                    button[i][j].clearImage(0);
                    buttonFree[i][j] = false;
                    buttonFree[i][j - 1] = true;
                    buttonFreeHorizontal[i][j] = false;
                    buttonFreeHorizontal[i][j - 1] = true;

                    //решение одиночкой принято
                    break;

                } else if ((buttonFreeHorizontal[i][j]) & (button[i][j].getValue() != 0) & (button[i][j - 1].getValue() == button[i][j].getValue())) {
                    // A refused merge lets the scan continue to the next tile on the left.
                    if (button[i][j - 1].getValue() < MAX_NUMBER) {//просто не даём сложить больше MAX_NUMBER

                        //анимация влево двойкой
                        TranslateAnimation translate = new TranslateAnimation(0, -buttonDimension, 0, 0);
                        translate.setDuration(animationDuration);
                        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f);
                        scaleAnim.setStartOffset(animationDuration);
                        scaleAnim.setDuration(animationDuration);
                        button[i][j].startAnimation(translate);
                        button[i][j - 1].startAnimation(scaleAnim);

                        //заранее удвоенное значение второй кнопки
                        button[i][j - 1].setValue(button[i][j].getValue() * 2, animationDuration);

                        //очищаем первую кнопку
                        button[i][j].clearImage(animationDuration);
                        buttonFreeHorizontal[i][j] = false;
                        buttonFreeHorizontal[i][j - 1] = true;

                        //плюсуем очки
                        score = score + button[i][j - 1].getValue();

                        checkGame(button[i][j - 1].getValue());
                        //решение двойкой принято
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sizes the top bar, the labels and the tiles from the screen metrics, then looks up each tile
     * view by its generated id name. It also fixes buttonDimension, which the animations and the
     * swipe threshold depend on.
     */
    protected void drawButtons() {

        //размеры экрана
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int gameContainerPadding = getResources().getDimensionPixelSize(R.dimen.game_container_padding);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
        // For example, a width of 1080 px gives a 270 px bar, a pause padding of 27 px and a label
        // text size of 60 px.
        int heightGameBar = screenWidth / 4;

        // задаём размеры панели
        LinearLayout gameBar = (LinearLayout) findViewById(R.id.game_bar);
        LinearLayout.LayoutParams gameBarParams = (LinearLayout.LayoutParams) gameBar.getLayoutParams();
        gameBarParams.height = heightGameBar;

        // задаём размеры кнопки паузы
        LinearLayout btnPauseLayout = (LinearLayout) findViewById(R.id.btnPauseLayout);
        LinearLayout.LayoutParams btnPauseLayoutParams = (LinearLayout.LayoutParams) btnPauseLayout.getLayoutParams();
        btnPauseLayoutParams.height = heightGameBar;
        btnPauseLayoutParams.width = heightGameBar;
        int paddingBtn = heightGameBar / 10;
        btnPauseLayout.setPadding(paddingBtn, paddingBtn, paddingBtn, paddingBtn);


        // задаём размеры textView
        for (int id : new int[]{R.id.score, R.id.best, R.id.next_number}) {
            TextView text = (TextView) findViewById(id);
            LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
            // With a width of 1080, labels are about 236 px wide and 202 px high.
            textParams.width = (int) (screenWidth / 4.57143);
            textParams.height = (int) (screenWidth / 5.33333);
            textParams.setMargins(0, 0, screenWidth / 32, 0);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth / 18);
        }

        // задаём размеры плиток
        buttonDimension = (Math.min((screenHeight - getStatusBarHeight() - getActionBarHeight() - heightGameBar - gameContainerPadding - 10), screenWidth))/ 5;
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j <= 3; j++) {
                // View ids follow the pattern "im_" plus row and column, for example im_23 for row
                // 2, column 3; background views use "imB_".
                String name = "im_" + i + "" + j;
                button[i][j] = (FitImage) findViewById(getResources().getIdentifier(name, "id", getPackageName()));

                name = "imB_" + i + "" + j;
                buttonBack[i][j] = (FitImage) findViewById(getResources().getIdentifier(name, "id", getPackageName()));

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button[i][j].getLayoutParams();
                RelativeLayout.LayoutParams lpB = (RelativeLayout.LayoutParams) buttonBack[i][j].getLayoutParams();
                lp.height = buttonDimension;
                lp.width = buttonDimension;
                lpB.height = buttonDimension;
                lpB.width = buttonDimension;
                int padd = buttonDimension/20;
                button[i][j].setPadding(padd,padd,padd,padd);
                buttonBack[i][j].setPadding(padd,padd,padd,padd);
                buttonBack[i][j].setValue(0, 0); //фон
            }
        }
    }


    /**
     * Reads the system status-bar dimension by name and returns 0 when the resource id lookup
     * gives 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Returns the theme's action bar height in pixels, or 0 when the theme does not resolve
     * actionBarSize.
     */
    public int getActionBarHeight() {
        int result = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = MotionEventCompat.getActionMasked(ev);

        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final float x;
        final float y;
        float dx;
        float dy;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // запоминаем начальные координаты точки касания
                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);

                //отмечаем, что есть возможность двигать => разрешаем двигать.
                flagMove = false;

                // запоминаем последнюю координат касания
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                x = MotionEventCompat.getX(ev, pointerIndex);
                y = MotionEventCompat.getY(ev, pointerIndex);
                dx = x - mLastTouchX;
                dy = y - mLastTouchY;
                // The threshold uses integer division; with a 216 px tile a drag of more than 108
                // px counts. Right and left are checked before down, so a diagonal drag past both
                // thresholds becomes a sideways swipe.
                if ((dx > buttonDimension/2)&(!flagMove)) {
                    flagMove = true;
                    touchRight = true;
                    // Drops the queued delayed tick and runs one now, so the swipe takes effect
                    // without waiting for the timer.
                    handler.removeCallbacks(run);
                    handler.post(run);
                }
                if ((dx < -buttonDimension/2)&(!flagMove)) {
                    flagMove = true;
                    touchLeft = true;
                    handler.removeCallbacks(run);
                    handler.post(run);
                }
                if ((dy > buttonDimension/2)&(!flagMove)) {
                    flagMove = true;
                    touchDown = true;
                    handler.removeCallbacks(run);
                    handler.post(run);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                break;
            }
            default:
                // Unhandled actions go to the superclass; the handled ones return true to keep
                // receiving the gesture.
                return super.onTouchEvent(ev);
        }
        return true;
    }

    /**
     * Returns a value in min..max with both ends included; randInt(0, 3) gives a column from 0 to
     * 3.
     */
    public int randInt(int min, int max) {
        // Случайное число
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Toggles pause. Resuming posts the tick after a full handlerDelay and clears swipe flags, so
     * drags made while paused are not applied.
     */
    public void btnPause(View v) {
        Button btnPause = (Button) findViewById(R.id.btnPause);
        if (pause == false) {
            handler.removeCallbacks(run);
            pause = true;
            btnPause.setBackgroundResource(R.drawable.im_play);
        } else {
            pause = false;
            handler.postDelayed(run, handlerDelay);
            touchDown = false;
            touchLeft = false;
            touchRight = false;
            btnPause.setBackgroundResource(R.drawable.im_pause);
        }
    }

    /**
     * Called after every merge with the new tile value. It refreshes the score labels, runs the
     * achievement calls off the UI thread and may schedule the win screen.
     */
    private void checkGame(final int num) {

        checkScore();

        // Запрос к API достижений происходит в фоновом потоке
        (new Thread(new Runnable() {
            @Override
            public void run() {
                checkForAchievements(num);
                pushAchievements();
            }
        })).start();

        // The win screen opens only the first time winNumber is reached, because maxCurrentNumber
        // is raised only after this check. It is delayed by handlerDelay − 100 ms to let the merge
        // animation play.
        if (num == winNumber) {
            if (num > maxCurrentNumber) {
                Handler handlerWin = new Handler();
                handlerWin.postDelayed(new Runnable() {

                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), WinGame.class);
                        intent.putExtra("score", score);
                        startActivity(intent);
                    }
                }, handlerDelay - 100);
            }
        }
        if (num > maxCurrentNumber) { // ещё не сохраненная цифра
            //обновляем результат
            maxCurrentNumber = num;
        }
    }

    /**
     * The best score follows the current score whenever it catches up, ties included.
     */
    private void checkScore() {
        if (score >= bestScore) { //режим счёта
            bestScore = score;
            bestText.setText("Best\n" + bestScore);
        }
        scoreText.setText("Score\n" + score);
    }

    /**
     * Runs on stop. Since checkScore already keeps bestScore in step during play, the submission
     * happens when this game's score is the best.
     */
    private void checkScoreForLeaderboards() {
        if (score >= bestScore) { //режим счёта
            bestScore = score;
            // Запрос к API достижений происходит в фоновом потоке
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // bestScore is read inside the background thread, not copied beforehand.
                    saveLeaderboardState(maxPower, bestScore);
                }
            })).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause = true;
        ((Button) findViewById(R.id.btnPause)).setBackgroundResource(R.drawable.im_play);
        // The interstitial appears only when leaving for good and only if it has finished loading.
        if (interstitial.isLoaded() && isFinishing()) {
            interstitial.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        checkScoreForLeaderboards();
        savePreferences();
        handler.removeCallbacks(run);
    }

    /**
     * Settings and the best score for the current difficulty are always written. The board, score
     * and next tile are written only while the game is not over, with keys such as "button23" for
     * row 2, column 3.
     */
    private void savePreferences() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();

        ed.putLong("handlerDelay", handlerDelay);
        ed.putInt("maxPower", maxPower);

        switch (maxPower) {
            case 2:
                ed.putLong("bestScoreEasy", bestScore);
                break;
            case 3:
                ed.putLong("bestScoreMedium", bestScore);
                break;
            case 4:
                ed.putLong("bestScoreHurd", bestScore);
                break;
        }

        if (!gameOver) { // после проигрыша оставляем только лидеры.
            ed.putInt("maxCurrentNumber", maxCurrentNumber);
            ed.putInt("nextNumber", nextNumber);
            ed.putLong("score", score);

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    ed.putInt("button" + i + j, button[i][j].getValue());
                    ed.putBoolean("buttonFree" + i + j, buttonFree[i][j]);
                    ed.putBoolean("buttonFreeHorizontal" + i + j, buttonFreeHorizontal[i][j]);
                }
            }
        }

        // commit writes synchronously before onStop returns.
        ed.commit();
    }

    /**
     * Loads what savePreferences wrote. When a key is missing, handlerDelay falls back to 750
     * here, while onCreate uses 1000 by default.
     */
    private void readPreferences() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);

        score = sharedPref.getLong("score", 0);
        maxCurrentNumber = sharedPref.getInt("maxCurrentNumber", 0);
        handlerDelay = sharedPref.getLong("handlerDelay", 750);
        maxPower = sharedPref.getInt("maxPower", 3);
        nextNumber = sharedPref.getInt("nextNumber", 2);

        switch (maxPower) {
            case 2:
                bestScore = sharedPref.getLong("bestScoreEasy", 0);
                break;
            case 3:
                bestScore = sharedPref.getLong("bestScoreMedium", 0);
                break;
            case 4:
                bestScore = sharedPref.getLong("bestScoreHurd", 0);
                break;
        }

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                // A stored 0 is skipped, so an empty cell keeps the state drawButtons left it in.
                if (sharedPref.getInt("button" + i + j, 0) != 0) { //пустые плитки уже очищены
                    button[i][j].setValue(sharedPref.getInt("button" + i + j, 0), 0);
                }
                buttonFree[i][j] = sharedPref.getBoolean("buttonFree" + i + j, false);
                buttonFreeHorizontal[i][j] = sharedPref.getBoolean("buttonFreeHorizontal" + i + j, false);

            }
        }
    }

    @Override
    protected void onDestroy() {// уничтожение активы - это окончание игры.
        super.onDestroy();
        handler.removeCallbacks(run);
    }
}
