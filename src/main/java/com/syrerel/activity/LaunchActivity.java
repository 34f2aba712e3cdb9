/*
 * Entry screen that opens the guide UI on the first start after an upgrade or when the
 * permission-grant screen has not yet been shown first, and the main UI otherwise. Both routes
 * start the target by an action string and finish this activity, so it never stays behind them.
 */
package com.syrerel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.syrerel.R;
import com.syrerel.datastorage.PrefHelper;

public class LaunchActivity extends BaseActivity {
    private final static String TAG = "LaunchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefHelper.isFirstStartedAfterUpgrade(this)
                || PrefHelper.isFirstStartedPermissionGrantActivity(this)) {
            goToGuide();
        } else {
            goToMain();
        }
    }

    private void goToGuide() {
        Intent intent = new Intent(getString(R.string.action_guide_ui));
        startActivity(intent);
        finish();
    }

    private void goToMain() {
        Intent intent = new Intent(getString(R.string.action_main_ui));
        startActivity(intent);
        finish();
    }
}
