/*
 * An activity whose only behaviour is calling through to the base onCreate; it sets no layout and
 * starts nothing.
 */
package com.welrator.rattle;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

    private static final String TAG = "ExitActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
