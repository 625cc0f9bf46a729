/*
 * Win screen that shows the final score, sizes its controls from the screen height, and offers
 * continue, exit, Play Games achievements and leaderboards, and a store rating prompt. The rating
 * text and button are hidden once the rated flag is stored in this activity's own preferences.
 */
package com.drarelin.matrix2048;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WinGame extends PlayServicesTemplate {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_game);

        resize();

        Intent intent = getIntent();
        TextView score = (TextView)findViewById(R.id.game_win_score);
        score.setText("Score: "+intent.getLongExtra("score", 0));

        // getPreferences reads a file private to this activity, separate from the PLAY_SERVICES
        // file of the base class.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        boolean rated = sharedPref.getBoolean("rated", false);

        TextView pleaseRate = (TextView)findViewById(R.id.PleaseRate);
        Button btnRate  = (Button)findViewById(R.id.btn_rate);

        if (rated){
            // INVISIBLE keeps the space these views take, so the layout does not shift.
            pleaseRate.setVisibility(View.INVISIBLE);
            btnRate.setVisibility(View.INVISIBLE);
        }

    }

    public void continueGame(View view){
        // Closes only this screen and returns to the activity below it.
        finish();
    }

    public void exitGame(View view){
        // GameActivity.fa is finished before this screen, so both close.
        GameActivity.fa.finish();
        finish();
    }

    public void rateMe(View view){

        SharedPreferences sharedPref =  getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear() empties this activity's preference file, where rated is the only key written.
        editor.clear();
        editor.putBoolean("rated", true);
        editor.commit();

        // The store page address is built from this app's package name.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app handles the link, the exception is caught and nothing happens, but rated
            // is already saved, so the prompt stays hidden next time.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Нет приложения для открытия ссылки на магазин
        }
    }

    public void achievements(View view) {
        onShowAchievementsRequested();
    }

    public void leaderboards(View view) {
        onShowLeaderboardsRequested();
    }

    private void resize(){
        int [] buttonArray = new int[]{
                R.id.btn_continue_win_game,
                R.id.btn_exit_win_game,
                R.id.btn_achievements_win_game,
                R.id.btn_leaderboards_win_game,
                R.id.btn_rate,
        };
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels - getStatusBarHeight();
        int screenWidth = metrics.widthPixels;

        for (int id : buttonArray){
            Button btn  = (Button)findViewById(id);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)btn.getLayoutParams();
            param.height = screenHeight / 16;
            param.width = screenWidth / 2;
            param.topMargin = screenHeight / 96;
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 32);
        }
        TextView youWin = (TextView)findViewById(R.id.text_win_game);
        youWin.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 10);
        TextView gameWinScore = (TextView)findViewById(R.id.game_win_score);
        gameWinScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 16);
        TextView rateMe = (TextView)findViewById(R.id.PleaseRate);
        // The rating text uses the button text size, height/32.
        rateMe.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 32);

    }

    public int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the status bar dimension is absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
