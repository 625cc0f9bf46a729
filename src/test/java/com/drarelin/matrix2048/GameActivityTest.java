/*
 * Drives GameActivity through Robolectric on a fixed 750 ms tick, writing tile values straight
 * into the 5x4 button grid and reading them back, then follows the Intents it starts into
 * MainActivity, GameOver and WinGame. The helpers share the main looper: start builds a resumed
 * game, tick advances the looper clock by whole ticks, swipe feeds touch events, and nextStarted
 * pops the queue of started activities. Each test sets the board between ticks, so the next tick
 * acts on exactly that layout.
 */
package com.drarelin.matrix2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The game played through its activities, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * The delay is cast to long because the game reads it as a long extra, and Android's Bundle
     * gives the default for a key stored as an int. maxPower 2, 3 and 4 are what the menu's Easy,
     * Medium and Hard buttons send. setup() runs create, start and resume, so the game's timer is
     * already posted when this returns.
     */
    static ActivityController<GameActivity> start(int maxPower) {
        Intent intent = new Intent().putExtra("handlerDelay", (long) 750).putExtra("maxPower", maxPower);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /**
     * idleFor moves the paused main-looper clock forward and runs every runnable due in that
     * window, so tick(3) covers 2250 ms, which is three game steps at the 750 ms delay passed by
     * start.
     */
    static void tick(int ticks) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750L * ticks));
    }

    /**
     * Row 0 is the top and row 4 the bottom, where tiles come to rest. All 20 cells are
     * overwritten, so tiles left by earlier ticks are gone. values must be at least 5 by 4.
     */
    static void setBoard(GameActivity game, int[][] values) {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                game.button[i][j].setValue(values[i][j], 0);
            }
        }
    }

    /**
     * Copies the values into a fresh array, so a snapshot taken now can be compared with
     * Arrays.deepEquals after later ticks.
     */
    static int[][] board(GameActivity game) {
        int[][] values = new int[5][4];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                values[i][j] = game.button[i][j].getValue();
            }
        }
        return values;
    }

    /**
     * Zero means no tile has spawned in the top row yet.
     */
    static int topRowSum(GameActivity game) {
        int sum = 0;
        for (int j = 0; j < 4; j++) {
            sum += game.button[0][j].getValue();
        }
        return sum;
    }

    /**
     * Throws if the id is not in the activity's layout or is not a TextView.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only a down and a move are sent, with no ACTION_UP; the tests show the move alone shifts
     * tiles. idle() then runs anything the move posted before the caller asserts.
     */
    static void swipe(GameActivity game, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing was started, and each call removes what it returns, so later calls
     * see only newer starts.
     */
    static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newGameStartsWithATwoTopLeftAndThatDifficultysBest() {
        // Robolectric gives each test fresh app storage, so Best starts at 0.
        GameActivity game = start(3).get();
        assertEquals(2, game.button[0][0].getValue());
        assertEquals("Next\n2", text(game, R.id.next_number));
        assertEquals("Best\n0", text(game, R.id.best));
    }

    @Test
    public void tilesFallMergeAndSpawnOnTheTick() {
        GameActivity game = start(2).get();
        tick(1);
        assertEquals(0, game.button[0][0].getValue());
        assertEquals(2, game.button[1][0].getValue());
        // The starting 2 falls one row per tick: row 1 after the first tick and row 4 after three
        // more, which leaves the top row empty.
        tick(3);
        assertEquals(2, game.button[4][0].getValue());
        assertEquals(0, topRowSum(game));
        tick(1); // nothing moved: a 2 (the Next value) appears in the top row
        assertEquals(2, topRowSum(game));

        // Two 4s stacked in column 3 merge into an 8 on the bottom in a single tick. The score
        // grows by the merged value, and Best follows it.
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 4}, {0, 0, 0, 4}});
        tick(1);
        assertEquals(0, game.button[3][3].getValue());
        assertEquals(8, game.button[4][3].getValue());
        assertEquals("Score\n8", text(game, R.id.score));
        assertEquals("Best\n8", text(game, R.id.best));
    }

    @Test
    public void swipesMoveRightLeftAndDropDown() {
        GameActivity game = start(2).get();
        // A swipe right moves the tile one column, from 0 to 1, not all the way to the wall. A
        // swipe down drops it to row 4 at once without waiting for a tick, and a swipe right onto
        // an equal neighbour merges the two into a 4 at column 1.
        swipe(game, 200, 0);
        assertEquals(2, game.button[0][1].getValue());
        assertEquals(0, game.button[0][0].getValue());
        swipe(game, -200, 0);
        assertEquals(2, game.button[0][0].getValue());
        swipe(game, 0, 200);
        assertEquals(2, game.button[4][0].getValue());
        assertEquals(0, game.button[0][0].getValue());
        game.button[4][1].setValue(2, 0);
        swipe(game, 200, 0);
        assertEquals(4, game.button[4][1].getValue());
        assertEquals("Score\n4", text(game, R.id.score));
    }

    @Test
    public void pauseButtonStopsAndRestartsTheTimer() {
        GameActivity game = start(2).get();
        View pause = game.findViewById(R.id.btnPause);
        // The first click shows the play icon and stops the ticks, so three ticks leave the 2 at
        // the top. The second click restarts them, and one tick moves it to row 1.
        pause.performClick();
        assertEquals(R.drawable.im_play, shadowOf(pause.getBackground()).getCreatedFromResId());
        tick(3);
        assertEquals(2, game.button[0][0].getValue());
        pause.performClick();
        assertEquals(R.drawable.im_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
        tick(1);
        assertEquals(2, game.button[1][0].getValue());
    }

    @Test
    public void leavingSavesAndContinueRestoresPaused() {
        ActivityController<GameActivity> controller = start(3);
        GameActivity game = controller.get();
        // One tick merges the 4s in column 2 into the 8 at the bottom, while the 2 in column 3 is
        // already at rest.
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 4, 0}, {0, 0, 4, 2}});
        tick(1);
        int[][] saved = board(game);
        String score = text(game, R.id.score);
        String next = text(game, R.id.next_number);
        // Menu's Continue starts GameActivity with continueGame set. The board, score and Next all
        // come back, and three ticks change nothing, so a continued game opens paused.
        controller.pause().stop().destroy();

        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        menu.findViewById(R.id.btnContinue).performClick();
        GameActivity continued = Robolectric.buildActivity(GameActivity.class, nextStarted(menu)).setup().get();
        assertEquals(8, saved[4][2]);
        assertTrue(java.util.Arrays.deepEquals(saved, board(continued)));
        assertEquals(score, text(continued, R.id.score));
        assertEquals(next, text(continued, R.id.next_number));
        tick(3);
        assertTrue(java.util.Arrays.deepEquals(saved, board(continued)));
    }

    @Test
    public void rotationKeepsTheBoardPaused() {
        ActivityController<GameActivity> controller = start(2);
        // Two ticks take the starting 2 down to row 2. recreate() rebuilds the activity as a
        // configuration change does, and the board returns unchanged and stays paused.
        tick(2);
        int[][] before = board(controller.get());
        GameActivity rotated = controller.recreate().get();
        assertEquals(2, before[2][0]);
        assertTrue(java.util.Arrays.deepEquals(before, board(rotated)));
        tick(3);
        assertTrue(java.util.Arrays.deepEquals(before, board(rotated)));
    }

    @Test
    public void fullTopRowEndsTheGameAndRestartKeepsTheDifficulty() {
        GameActivity game = start(4).get();
        // Every cell is full. No column has two equal neighbours, since 2 alternates with 4, 8
        // with 16 and so on, so nothing can fall or merge and one tick ends the game. The score is
        // 0 because nothing merged.
        setBoard(game, new int[][]{{2, 8, 32, 128}, {4, 16, 64, 256}, {2, 8, 32, 128}, {4, 16, 64, 256}, {2, 8, 32, 128}});
        tick(1);
        assertTrue(game.isFinishing());
        Intent intent = nextStarted(game);
        assertEquals(GameOver.class.getName(), intent.getComponent().getClassName());
        GameOver over = Robolectric.buildActivity(GameOver.class, intent).setup().get();
        assertEquals("Score: 0", text(over, R.id.gameOverScore));
        over.findViewById(R.id.btn_restart_game_over).performClick();
        Intent restart = nextStarted(over);
        assertEquals(GameActivity.class.getName(), restart.getComponent().getClassName());
        // Restart starts a new game with the same maxPower and handlerDelay it was given.
        assertEquals(4, restart.getIntExtra("maxPower", 0));
        assertEquals(750, restart.getLongExtra("handlerDelay", 0));
    }

    @Test
    public void firstMergeToTheWinNumberOpensWinGame() {
        GameActivity game = start(2).get();
        // The two 1024s merge into 2048 on the first tick, and the hard case below shows that
        // WinGame starts on the tick after the merge. Continue finishes only WinGame; the game
        // keeps running.
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1024, 0, 0, 0}, {1024, 0, 0, 0}});
        tick(2);
        Intent intent = nextStarted(game);
        assertEquals(WinGame.class.getName(), intent.getComponent().getClassName());
        ActivityController<WinGame> winController = Robolectric.buildActivity(WinGame.class, intent).setup();
        WinGame win = winController.get();
        assertEquals("Score: 2048", text(win, R.id.game_win_score));
        win.findViewById(R.id.btn_continue_win_game).performClick();
        assertTrue(win.isFinishing());
        assertTrue(!game.isFinishing());

        WinGame again = Robolectric.buildActivity(WinGame.class, intent).setup().get();
        // After Rate opens the store page, a new WinGame hides the rate prompt and its button, so
        // the choice outlives the screen. Exit finishes both WinGame and the game.
        again.findViewById(R.id.btn_rate).performClick();
        Intent store = nextStarted(again);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("id=com.drarelin.matrix2048"));
        WinGame rated = Robolectric.buildActivity(WinGame.class, intent).setup().get();
        assertEquals(View.INVISIBLE, rated.findViewById(R.id.PleaseRate).getVisibility());
        assertEquals(View.INVISIBLE, rated.findViewById(R.id.btn_rate).getVisibility());
        rated.findViewById(R.id.btn_exit_win_game).performClick();
        assertTrue(rated.isFinishing());
        assertTrue(game.isFinishing());
    }

    // The rules the game rests on.

    @Test
    public void winOpensOnlyOnceAndHardWinsAt4096() {
        GameActivity game = start(2).get();
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1024, 0, 0, 0}, {1024, 0, 0, 0}});
        tick(2);
        // Popping this start leaves the queue empty, so the null below means the second 2048
        // opened nothing.
        assertNotNull(nextStarted(game));
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 1024, 0, 0}, {0, 1024, 0, 0}});
        tick(2);
        assertEquals(2048, game.button[4][1].getValue());
        assertNull(nextStarted(game));

        GameActivity hard = start(4).get();
        // With maxPower 4 the win number is 4096. Both columns merge on the same tick, so the
        // score is 2048 + 4096 = 6144, the sum of the merged values. WinGame starts one tick
        // later.
        setBoard(hard, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {1024, 2048, 0, 0}, {1024, 2048, 0, 0}});
        tick(1);
        assertEquals(4096, hard.button[4][1].getValue());
        tick(1);
        Intent intent = nextStarted(hard);
        assertEquals(WinGame.class.getName(), intent.getComponent().getClassName());
        assertEquals(4096 + 2048, intent.getLongExtra("score", 0));
    }

    @Test
    public void mergesStopAtTheMaxNumberAndNewTilesWaitForAStillBoard() {
        int max = GameActivity.MAX_NUMBER;
        GameActivity game = start(2).get();
        // Two MAX_NUMBER tiles stay apart, while the 2 in column 3 falls one row on this tick.
        // Because a tile moved, no new tile spawns; a tile spawns only on a tick where nothing
        // moves, as in the falling test above.
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 2}, {max, 0, 0, 0}, {max, 0, 0, 0}});
        tick(1);
        assertEquals(max, game.button[3][0].getValue());
        assertEquals(max, game.button[4][0].getValue());
        assertEquals(2, game.button[3][3].getValue());
        assertEquals(0, topRowSum(game));
    }

    @Test
    public void bestScoreIsKeptPerDifficulty() {
        ActivityController<GameActivity> easy = start(2);
        // 16 + 16 gives Best 32 under maxPower 2. After leaving, a maxPower 3 game still shows 0
        // and a new maxPower 2 game shows 32, so the best score is kept separately for each
        // maxPower.
        setBoard(easy.get(), new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 16}, {0, 0, 0, 16}});
        tick(1);
        easy.pause().stop().destroy();
        assertEquals("Best\n0", text(start(3).get(), R.id.best));
        assertEquals("Best\n32", text(start(2).get(), R.id.best));
    }
}
