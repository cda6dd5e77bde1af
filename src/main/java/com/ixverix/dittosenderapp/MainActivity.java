/*
 * The entry Activity, which only plugs the activity_main layout into the DittoActivity base
 * through its setContentView hook.
 */
package com.ixverix.dittosenderapp;

import com.ixverix.dittosenderlib.DittoActivity;

public class MainActivity extends DittoActivity {
    private static final String TAG = "DT-MainAct";

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }
}
