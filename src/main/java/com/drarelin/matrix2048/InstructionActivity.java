package com.drarelin.matrix2048;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows how to play; Back returns to the menu.
 */
public class InstructionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
    }
}
