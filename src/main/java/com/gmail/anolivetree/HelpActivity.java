package com.gmail.anolivetree;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help page whose layout id comes in the int extra "layout" (R.layout.help1 or help2).
 */
public class HelpActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra("layout", R.layout.help1));
    }
}
