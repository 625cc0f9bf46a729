/*
 * Base activity for screens that use Play Games. It owns a Google API client for Plus and Games
 * sign-in and keeps achievement and leaderboard progress in a private SharedPreferences file, so
 * progress survives while the player is offline. Progress is recorded locally, reloaded on every
 * onResume, and pushed to Play Games in onConnected, which follows the connect started in onStart.
 * Achievement entries move from 0 (not earned) to 1 (earned locally) to 2 (unlocked on the
 * server), and each leaderboard score carries a pending flag. When the player is signed out, the
 * achievements and leaderboards buttons connect first and open their screen once connected.
 */
package com.drarelin.matrix2048;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameUtils;

public class PlayServicesTemplate extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Size of the achievement array and count of the achievementN preference keys.
     * checkForAchievements and pushAchievements handle indexes 0 to 5 case by case, so changing
     * this needs matching cases there.
     */
    protected static final int NUM_ACHIEVEMENTS = 6;
    /**
     * Request codes that let onActivityResult tell the sign-in resolution apart from the
     * achievements and leaderboards screens.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_ACHIEVEMENTS = 5001;
    private static final int RC_LEADERBOARD = 5002;
    /**
     * A fixed file name, so every subclass shares one preference file. WinGame's getPreferences
     * uses a separate file for that activity.
     */
    private static final String PREF_NAME = "PLAY_SERVICES";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set while a sign-in resolution is running so that repeated onConnectionFailed calls do not
     * start a second one. The RC_SIGN_IN result clears it.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * These record that the player asked for a screen while signed out, so onConnected can open
     * it. They also allow onConnectionFailed to start sign-in resolution.
     */
    private boolean mAchievementsClicked = false;
    private boolean mLeaderboardsClicked = false;
    private boolean mAutoStartSignInFlow = false; // Авто вход

    /**
     * True means the score below was saved locally but not yet submitted.
     */
    protected boolean writeEasyLeaderboardScope;
    protected boolean writeMediumLeaderboardScope;
    protected boolean writeHurdLeaderboardScope;
    protected long easyLeaderboardScope;
    protected long mediumLeaderboardScope;
    protected long hurdLeaderboardScope;
    /**
     * State of each achievement: 0 not earned, 1 earned but not yet sent, 2 unlocked on Play
     * Games.
     */
    protected  int [] achievement = new int[NUM_ACHIEVEMENTS];     //Достижения

    final String TAG = "Matrix 2048";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so that onStart can connect, requesting the Plus and Games APIs with
        // their scopes.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    private boolean isSignedIn() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(): connecting");
        // The result arrives asynchronously through onConnected or onConnectionFailed.
        mGoogleApiClient.connect();         //Подключение (авторизация)
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop(): disconnecting");
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume because other screens write the same preference file while this
        // one is paused.
        loadAchievements();
        loadLeaderboards();
    }

    // Отображение достижений пользователя
    public void onShowAchievementsRequested() {
        if (isSignedIn()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS);
        } else {
            // Игрок не в сети
            mAchievementsClicked = true;
            Log.d(TAG, "onShowAchievementsRequested(): connecting");
            // connect() is asynchronous, and the flag makes onConnected call this method again to
            // open the screen.
            mGoogleApiClient.connect();
        }
    }

    public void onShowLeaderboardsRequested() {
        if (isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                    RC_LEADERBOARD);
        } else {
            // Игрок не в сети
            mLeaderboardsClicked = true;
            Log.d(TAG, "onShowLeaderboardsRequested(): connecting");
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve");
        if (mResolvingConnectionFailure) {
            // Вход уже выполняется
            Log.d(TAG, "onConnectionFailed(): already resolving");
            return;
        }
        // A failed connect starts resolution only after a button press or while the auto flag is
        // set. Otherwise the player stays signed out without a prompt.
        if (mAchievementsClicked || mLeaderboardsClicked || mAutoStartSignInFlow) {
            Log.d(TAG, "onConnectionFailed(): resolving");
            mAutoStartSignInFlow = false;
            mResolvingConnectionFailure = true;
            // If no resolution could be started, the flag is reset so that a later failure can try
            // again.
            if (!BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, getString(R.string.signin_other_error))) {
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        switch (requestCode) {
            case RC_SIGN_IN:
                mResolvingConnectionFailure = false;
                if (responseCode == RESULT_OK) {
                    // Sign-in succeeded, so connect again, and onConnected then opens any
                    // requested screen.
                    mGoogleApiClient.connect();
                } else {
                    // Показать ошибку
                    BaseGameUtils.showActivityResultError(this, requestCode,
                            responseCode, R.string.signin_other_error);
                    // Dropping the requests keeps onConnected from opening a screen after a failed
                    // sign-in and keeps later failures silent.
                    mAchievementsClicked = false;
                    mLeaderboardsClicked = false;
                }
                break;
        }
        if (requestCode == RC_ACHIEVEMENTS || requestCode == RC_LEADERBOARD) {
            // The player signed out inside the Play Games screen, so the client is disconnected to
            // match.
            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                // Отключение от сервера Google Play Games
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected(): connected to Google APIs");
        // Выгрузка всех достижений и таблиц результатов
        pushAchievements();
        pushLeaderboards();
        //Отображение окна достижений и таблиц результатов
        if (mAchievementsClicked) {
            onShowAchievementsRequested();
            // isSignedIn is true here, so the call opens the screen instead of reconnecting.
            mAchievementsClicked = false;
        }
        if (mLeaderboardsClicked) {
            onShowLeaderboardsRequested();
            mLeaderboardsClicked = false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended(): attempting to connect");
        // onConnected runs again after reconnecting and pushes any pending items.
        mGoogleApiClient.connect();
    }

    //*****  Сохранение достижений / лидеров
    void loadAchievements(){
        SharedPreferences sharedPref = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        for (int i=0;i<NUM_ACHIEVEMENTS;i++){
            // Missing keys read as 0, so a fresh install starts with no achievements.
            achievement[i] = sharedPref.getInt("achievement"+i, 0);
        }
    }

    void loadLeaderboards(){
        SharedPreferences sharedPref = getSharedPreferences(PREF_NAME,Context.MODE_PRIVATE);
        writeEasyLeaderboardScope = sharedPref.getBoolean("writeEasyLeaderboardScope", false);
        writeMediumLeaderboardScope = sharedPref.getBoolean("writeMediumLeaderboardScope", false);
        writeHurdLeaderboardScope = sharedPref.getBoolean("writeHurdLeaderboardScope", false);

        easyLeaderboardScope = sharedPref.getLong ("easyLeaderboardScope", 0);
        mediumLeaderboardScope = sharedPref.getLong ("mediumLeaderboardScope", 0);
        hurdLeaderboardScope = sharedPref.getLong ("hurdLeaderboardScope", 0);
    }

    void saveAchievements(){
        SharedPreferences sharedPref =  getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear() removes every key in this shared file, the leaderboard entries included, before
        // the achievements are rewritten.
        editor.clear();
        for (int i=0;i<NUM_ACHIEVEMENTS;i++){
            editor.putInt("achievement"+i, achievement[i]);
        }
        // commit() writes synchronously before returning.
        editor.commit();
    }

    void saveAchievement (String str, int state){
        SharedPreferences sharedPref =  getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Changes one key and leaves the rest of the file intact.
        editor.putInt(str, state);
        editor.commit();
    }
    void saveLeaderboardState(int level, long score){
        SharedPreferences sharedPref =  getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Levels 2, 3 and 4 select easy, medium and hard, and any other level commits an empty
        // edit. The new score replaces the stored one without comparison, so saving 500 after 900
        // leaves 500 pending.
        switch (level){
            case 2:
                writeEasyLeaderboardScope = true;
                easyLeaderboardScope = score;
                editor.putBoolean("writeEasyLeaderboardScope", writeEasyLeaderboardScope);
                editor.putLong("easyLeaderboardScope", easyLeaderboardScope);
                break;
            case 3:
                writeMediumLeaderboardScope = true;
                mediumLeaderboardScope = score;
                editor.putBoolean("writeMediumLeaderboardScope", writeMediumLeaderboardScope);
                editor.putLong("mediumLeaderboardScope", mediumLeaderboardScope);
                break;
            case 4:
                writeHurdLeaderboardScope = true;
                hurdLeaderboardScope = score;
                editor.putBoolean("writeHurdLeaderboardScope", writeHurdLeaderboardScope);
                editor.putLong("hurdLeaderboardScope", hurdLeaderboardScope);
                break;
        }
        editor.commit();
    }

    /**
     * pushLeaderboards uses this to clear a pending flag in storage after submitting.
     */
    void saveLeaderboardFlag (String str, boolean state){
        SharedPreferences sharedPref =  getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(str, state);
        editor.commit();
    }

    //***** Проверка состояния достижений
    void checkForAchievements(int num){
        // Only the six values 256 to 8192 map to achievements 0 to 5. An entry already at 1 or 2
        // is left unchanged, so reaching the same value twice records it once.
        switch (num){
            case 256:
                if (achievement[0] == 0) {
                    achievement[0] = 1;
                    saveAchievement("achievement0", 1);
                }
                break;
            case 512:
                if (achievement[1] == 0) {
                    achievement[1] = 1;
                    saveAchievement("achievement1", 1);
                }
                break;
            case 1024 :
                if (achievement[2] == 0) {
                    achievement[2] = 1;
                    saveAchievement("achievement2", 1);
                }
                break;
            case 2048 :
                if (achievement[3] == 0) {
                    achievement[3] = 1;
                    saveAchievement("achievement3", 1);
                }
                break;
            case 4096 :
                if (achievement[4] == 0) {
                    achievement[4] = 1;
                    saveAchievement("achievement4", 1);
                }
                break;
            case 8192 :
                if (achievement[5] == 0) {
                    achievement[5] = 1;
                    saveAchievement("achievement5", 1);
                }
                break;
        }
    }

    void pushAchievements(){
        // While signed out nothing is sent, and entries stay at 1 for the next onConnected.
        if (isSignedIn()){
            if (achievement[0] == 1) {
                // unlock does not wait for the server, and the entry moves to 2 immediately.
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_256));
                achievement[0] = 2;
                saveAchievement("achievement0", 2);
            }
            if (achievement[1] == 1) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_512));
                achievement[1] = 2;
                saveAchievement("achievement1", 2);
            }
            if (achievement[2] == 1) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_1024));
                achievement[2] = 2;
                saveAchievement("achievement2", 2);
            }
            if (achievement[3] == 1) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_2048));
                achievement[3] = 2;
                saveAchievement("achievement3", 2);
            }
            if (achievement[4] == 1) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_4096));
                achievement[4] = 2;
                saveAchievement("achievement4", 2);
            }
            if (achievement[5] == 1) {
                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_8192));
                achievement[5] = 2;
                saveAchievement("achievement5", 2);
            }
        }
    }

    void pushLeaderboards(){

        // While signed out the flags stay set, so scores wait for the next connection.
        if (isSignedIn()) {
            if (writeEasyLeaderboardScope) {
                Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_easy), easyLeaderboardScope);
                // Only the stored flag is cleared. The in-memory flag stays true until
                // loadLeaderboards runs on the next onResume, so another onConnected before then
                // submits the score again.
                saveLeaderboardFlag("writeEasyLeaderboardScope", false);
            }
            if (writeMediumLeaderboardScope) {
                Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_medium), mediumLeaderboardScope);
                saveLeaderboardFlag("writeMediumLeaderboardScope", false);
            }
            if (writeHurdLeaderboardScope) {
                Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_hurd), hurdLeaderboardScope);
                saveLeaderboardFlag("writeHurdLeaderboardScope", false);
            }
        }
    }
}
