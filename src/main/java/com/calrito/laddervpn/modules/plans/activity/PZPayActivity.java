/*
 * Declares an activity whose creation hook is empty, so it sets up no views or state.
 */
package com.calrito.laddervpn.modules.plans.activity;

import android.os.Bundle;

import com.calrito.lib.framework.activity.PuzzActivity;

public class PZPayActivity extends PuzzActivity {


    @Override
    public void onPuzzCreate(Bundle savedInstanceState) {
    }
}
