/*
 * Game-over screen that sizes its buttons and texts from the display height and shows the score
 * passed in the intent. It keeps the difficulty extras so that Restart can start a new
 * GameActivity with the same settings and close this screen. The achievements and leaderboards
 * buttons hand off to the Play Games handling in the base class.
 */
package com.drarelin.matrix2048;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GameOver extends PlayServicesTemplate {

    long handlerDelay;
    int maxPower;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_over);

        resize();

        Intent intent = getIntent();
        // The defaults 1000 and 3 apply only when the launching intent lacks these extras, and the
        // values go back unchanged on restart.
        handlerDelay = intent.getLongExtra("handlerDelay", 1000);
        maxPower = intent.getIntExtra("maxPower", 3);

        TextView score = (TextView)findViewById(R.id.gameOverScore);
        score.setText("Score: "+intent.getLongExtra("score", 0));
    }

    public void btnRestart (View view) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("handlerDelay", handlerDelay);
        intent.putExtra("maxPower", maxPower);
        startActivity(intent);
        finish();
    }

    public void achievements(View view) {
        onShowAchievementsRequested();
    }

    public void leaderboards(View view) {
        onShowLeaderboardsRequested();
    }

    private void resize(){
        int [] buttonArray = new int[]{
                R.id.btn_restart_game_over,
                R.id.btn_achievements_game_over,
                R.id.btn_leaderboards_game_over,
        };
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Subtracting the status bar makes every size a fraction of the usable height. For
        // example, a height of 1920 with a 72 px bar gives 1848, so each button is 115 px tall
        // (1848/16 with integer division), has 57 px text (1848/32) and a 19 px margin.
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
        TextView gameOver = (TextView)findViewById(R.id.gameOverText);
        gameOver.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 10);
        TextView gameOverScore = (TextView)findViewById(R.id.gameOverScore);
        gameOverScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 16);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the system exposes no status_bar_height dimension, so the full height is
        // used.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
