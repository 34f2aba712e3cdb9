package com.syrerel.navi;

import android.os.Bundle;

import com.amap.api.navi.AMapNavi;
import com.syrerel.R;
import com.syrerel.activity.BaseActivity;

/**
 * Shows the emulated drive to the destination AMapNaviModule has chosen. It is started once the
 * route is calculated and starts the emulated guidance, which speaks through AMapNaviModule;
 * AMapNaviModule finishes it when the session ends, and leaving it stops the guidance.
 */
public class NaviEmulatorActivity extends BaseActivity {

    public static NaviEmulatorActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_navistander);
        AMapNavi.getInstance(this).startNavi(AMapNavi.EmulatorNaviMode);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            AMapNavi.getInstance(this).stopNavi();
        }
        super.onDestroy();
    }
}
