/*
 * Sets the screen's title text from the KEY_TITLE intent extra once the base class has created the
 * view. The update is skipped when either the extra or the title view is missing.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp.R;

public abstract class SpExerciseActivityBase extends SpUiActivityBase {

    public static final String KEY_TITLE = "com.velbetec.speechtrainer.sp.KEY_TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView titleView = (TextView) findViewById(R.id.title);
        String title = getIntent().getStringExtra(KEY_TITLE);
        if(title != null && titleView != null){
            titleView.setText(title);
        }
    }
}
