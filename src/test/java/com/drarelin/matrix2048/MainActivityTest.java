/*
 * Starts MainActivity under Robolectric and checks its title texts, its button sizing and the
 * Intent each button starts, popping each Intent from the shadow queue right after the click that
 * made it.
 */
package com.drarelin.matrix2048;

import static com.drarelin.matrix2048.GameActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity comes up with its title and buttons, and each button opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuComesUpSizedFromTheScreen() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Matrix", text(menu, R.id.titleMatrix));
        assertEquals("2048", text(menu, R.id.title2048));
        // The Leaderboards button height is the screen height less the status bar, divided by 16
        // with integer division; a 1600 px usable height gives 100.
        int screenHeight = menu.getResources().getDisplayMetrics().heightPixels - menu.getStatusBarHeight();
        assertEquals(screenHeight / 16, menu.findViewById(R.id.btnLeaderboards).getLayoutParams().height);
    }

    @Test
    public void difficultyButtonsStartGames() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        int[] buttons = {R.id.btnEasy, R.id.btnMedium, R.id.btnHard};
        // The buttons run Easy, Medium and Hard, and each sends maxPower i + 2, that is 2, 3 and
        // 4, with a 750 ms delay. Each click's Intent is popped before the next click.
        for (int i = 0; i < 3; i++) {
            menu.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(750, intent.getLongExtra("handlerDelay", 0));
            assertEquals(i + 2, intent.getIntExtra("maxPower", 0));
        }
        menu.findViewById(R.id.btnContinue).performClick();
        assertTrue(shadowOf(menu).getNextStartedActivity().getBooleanExtra("continueGame", false));
    }

    @Test
    public void instructionButtonShowsHowToPlay() {
        MainActivity menu = Robolectric.setupActivity(MainActivity.class);
        menu.findViewById(R.id.btnInstruction).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // Built from the Intent the menu started, so the instructions are checked as the app opens
        // them.
        InstructionActivity instructions = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
        String text = text(instructions, R.id.instruction_text);
        assertTrue(text.contains("Swipe right or left"));
    }
}
