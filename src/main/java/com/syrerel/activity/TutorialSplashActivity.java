/*
 * Shows the tutorial intro screen. Tapping the goto button opens TutorialActivity and finishes
 * this screen, so pressing Back in the tutorial doesn't return here.
 */
package com.syrerel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;

public class TutorialSplashActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which Android needs for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial_splash);

        TextView gotoBtn = (TextView) findViewById(R.id.gotoBtn);
        gotoBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AILog.w("TAG", "onClicked");
        startActivity(new Intent(this, TutorialActivity.class));
        finish();
    }

}
