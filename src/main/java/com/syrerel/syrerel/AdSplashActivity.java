/*
 * Shows a welcome picture from the file that FileUtils returns, as the background of the ad image
 * view, then closes itself after 3000 ms. When no picture file is found, it finishes at once
 * without showing anything.
 */
package com.syrerel.syrerel;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.syrerel.activity.BaseActivity;
import com.syrerel.util.FileUtils;

import java.io.File;

/**
 * Activity function: show the welcome picture
 */
public class AdSplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_splash);
        File picFile = FileUtils.getWelcomePicture(this);
        ImageView welcomePage = null;
        if(picFile != null) {
            welcomePage = (ImageView)findViewById(R.id.adImage);
            Drawable ad = new BitmapDrawable(getResources(), picFile.getAbsolutePath());
            welcomePage.setBackgroundDrawable(ad);

            // The Handler is created on the main thread during onCreate, so finish runs there 3000
            // ms after onCreate returns.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
        }else{
            finish();
        }
    }
}
