/*
 * Checks the game's Play Games wiring. Merges and finished games are recorded in the PLAY_SERVICES
 * preferences on background threads, and they are unlocked or submitted when the next
 * GoogleApiClient connection comes up. Achievements open with request code 5001, leaderboards with
 * 5002 and sign-in resolutions with 9001. Connecting posts onConnected to the main looper, so
 * tests idle the looper before they expect anything that depends on being connected.
 */
package com.drarelin.matrix2048;

import static com.drarelin.matrix2048.GameActivityTest.setBoard;
import static com.drarelin.matrix2048.GameActivityTest.start;
import static com.drarelin.matrix2048.GameActivityTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Achievements, leaderboards, sign-in failures and the interstitial, through the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    /**
     * The game queues pending achievements and scores in this preferences file until it is
     * connected.
     */
    static SharedPreferences playServices(Context context) {
        return context.getSharedPreferences("PLAY_SERVICES", Context.MODE_PRIVATE);
    }

    /** The game writes these on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 10 ms, about two seconds, then asserts once more, so a write that
        // never lands fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Idling after the click runs any posted onConnected, which may be what opens the screen.
     * Returns null if nothing was started for result.
     */
    static IntentForResult clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void mergesEarnAchievementsThatUnlockOnceSignedIn() throws Exception {
        GameActivity game = start(2).get();
        setBoard(game, new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {128, 0, 0, 0}, {128, 0, 0, 0}});
        tick(1);
        SharedPreferences prefs = playServices(game);
        // 128 + 128 makes 256, and its entry reaches 2 without any connection.
        waitFor(() -> prefs.getInt("achievement0", 0) == 2);

        prefs.edit().putInt("achievement5", 1).commit();
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the menu connects, an entry written as 1 reads 2, and its achievement appears in
        // the list the achievements screen is given.
        assertEquals(2, prefs.getInt("achievement5", 0));
        IntentForResult screen = clicked(menu, R.id.btnAchievements);
        assertEquals(5001, screen.requestCode);
        assertTrue(screen.intent.getStringArrayListExtra("unlocked").contains(menu.getString(R.string.achievement_256)));
        assertTrue(screen.intent.getStringArrayListExtra("unlocked").contains(menu.getString(R.string.achievement_8192)));

        // Clicked before the connection is up: onConnected opens the screen.
        Intent score = new Intent().putExtra("score", 8L);
        // These screens are only created, so the connection is still pending when their buttons
        // are clicked.
        Activity[] screens = {Robolectric.buildActivity(GameOver.class, score).create().get(),
                Robolectric.buildActivity(WinGame.class, score).create().get()};
        int[] buttons = {R.id.btn_achievements_game_over, R.id.btn_achievements_win_game};
        for (int i = 0; i < 2; i++) {
            assertEquals(5001, clicked(screens[i], buttons[i]).requestCode);
        }
    }

    @Test
    public void leavingAGameSubmitsItsBestOnTheNextConnection() throws Exception {
        ActivityController<GameActivity> controller = start(4);
        setBoard(controller.get(), new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {4096, 0, 0, 0}, {4096, 0, 0, 0}});
        tick(1);
        SharedPreferences prefs = playServices(controller.get());
        controller.pause().stop().destroy();
        // 4096 + 4096 under maxPower 4 gives 8192, saved with its write flag when the game is
        // left.
        waitFor(() -> prefs.getBoolean("writeHurdLeaderboardScope", false));
        assertEquals(8192, prefs.getLong("hurdLeaderboardScope", 0));

        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's connection clears the flag and submits the saved 8192 to the hurd
        // leaderboard.
        assertFalse(prefs.getBoolean("writeHurdLeaderboardScope", true));
        IntentForResult screen = clicked(menu, R.id.btnLeaderboards);
        assertEquals(5002, screen.requestCode);
        HashMap<?, ?> scores = (HashMap<?, ?>) screen.intent.getSerializableExtra("scores");
        assertEquals(8192L, scores.get(menu.getString(R.string.leaderboard_hurd)));

        Intent score = new Intent().putExtra("score", 8L);
        // GameOver also opens its leaderboards screen when it was started with no score extra.
        Activity[] screens = {Robolectric.setupActivity(GameOver.class), Robolectric.buildActivity(WinGame.class, score).setup().get()};
        int[] buttons = {R.id.btn_leaderboards_game_over, R.id.btn_leaderboards_win_game};
        for (int i = 0; i < 2; i++) {
            assertEquals(5002, clicked(screens[i], buttons[i]).requestCode);
        }
    }

    @Test
    public void signInFailuresResolveOrShowTheError() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).create().get();
        String error = menu.getString(R.string.signin_other_error);
        menu.findViewById(R.id.btnAchievements).performClick();
        Intent resolution = new Intent("resolve");
        // A failure with a resolution starts that resolution's Intent with request code 9001.
        menu.onConnectionFailed(new ConnectionResult(4, resolution));
        IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        assertEquals(resolution, started.intent);

        // A cancelled resolution shows signin_other_error, and no Games screen opens afterward,
        // even once the looper has run.
        menu.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        // The Games screen asks for a reconnect: the next click signs in again first.
        assertEquals(5001, clicked(menu, R.id.btnAchievements).requestCode);
        menu.onActivityResult(5001, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        menu.findViewById(R.id.btnAchievements).performClick();
        // After RESULT_RECONNECT_REQUIRED, the click starts nothing at once; the screen opens only
        // when the looper runs the posted onConnected.
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5001, shadowOf(menu).getNextStartedActivityForResult().requestCode);

        GameOver over = Robolectric.buildActivity(GameOver.class).create().get();
        over.findViewById(R.id.btn_achievements_game_over).performClick();
        // With no resolution, the same error message is shown in a dialog.
        over.onConnectionFailed(new ConnectionResult(4, null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(error, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void interstitialShowsWhenTheGameScreenFinishes() {
        ActivityController<GameActivity> controller = start(2);
        // Pausing a game that is not finishing shows no interstitial. Pausing after finish() shows
        // one, logged with its ad unit id.
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        controller.resume();
        controller.get().finish();
        controller.pause();
        assertEquals("shown: interstitial_id", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }
}
