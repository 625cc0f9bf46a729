/*
 * Main menu that scales the title and buttons to the screen. It starts GameActivity with
 * difficulty extras or with the continue flag, opens the instructions screen, and opens Play Games
 * achievements and leaderboards through the base class.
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

public class MainActivity extends PlayServicesTemplate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        resize();
    }

    public void easyGame (View view) {
        Intent intent = new Intent(this, GameActivity.class);
        // All three difficulties send the same 750 ms delay and differ only in maxPower (2 easy, 3
        // medium, 4 hard). These are the same numbers saveLeaderboardState accepts as its level.
        intent.putExtra("handlerDelay", (long) 750);
        intent.putExtra("maxPower", 2);
        startActivity(intent);
    }

    public void mediumGame (View view) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("handlerDelay", (long) 750);
        intent.putExtra("maxPower", 3);
        startActivity(intent);
    }

    public void hardGame (View view) {
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra("handlerDelay", (long) 750);
        intent.putExtra("maxPower", 4);
        startActivity(intent);
    }

    public void instructionGame (View view) {
        Intent intent = new Intent(this, InstructionActivity.class);
        startActivity(intent);
    }

    public void continueGame (View view) {
        Intent intent = new Intent(this, GameActivity.class);
        // Only the continueGame flag is sent, with no handlerDelay or maxPower extras.
        intent.putExtra("continueGame", true);
        startActivity(intent);
    }

    public void achievements(View view) {
        onShowAchievementsRequested();
    }

    public void leaderboards(View view) {
        onShowLeaderboardsRequested();
    }

    private void resize(){
        int [] buttonArray = new int[]{
                R.id.btnEasy,
                R.id.btnMedium,
                R.id.btnHard,
                R.id.btnContinue,
                R.id.btnInstruction,
                R.id.btnAchievements,
                R.id.btnLeaderboards
        };
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels - getStatusBarHeight();
        int screenWidth = metrics.widthPixels;

        TextView matrix = (TextView)findViewById(R.id.titleMatrix);
        // Each title line takes an eighth of the usable height, for example 1848/8 = 231 px.
        matrix.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 8);
        TextView title2048 = (TextView)findViewById(R.id.title2048);
        title2048.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 8);

        for (int id : buttonArray){
            Button btn  = (Button)findViewById(id);
            // The cast holds only while each button's parent is a LinearLayout. The params are
            // edited in place during onCreate, before the first layout pass.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)btn.getLayoutParams();
            param.height = screenHeight / 16;
            param.width = screenWidth / 2;
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight / 32);

            // Easy and Continue get four times the top margin of the others (height/24 against
            // height/96), for example 77 px against 19 px at a usable height of 1848.
            if ((id == R.id.btnEasy)||(id == R.id.btnContinue)) {
                param.topMargin = screenHeight / 24;
            } else param.topMargin = screenHeight / 96;
        }
    }

    /**
     * Returns 0 when the status bar dimension is absent.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
