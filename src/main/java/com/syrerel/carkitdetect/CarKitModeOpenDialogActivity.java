/*
 * Shows a title-less dialog asking whether to switch to car mode after a car kit is detected,
 * alongside the spoken question from DetectConnCarKit. The checkbox stores the remember preference
 * on each toggle. Confirming turns a remembered choice into auto-start and launches car mode.
 * Either button ends the question in DetectConnCarKit and closes the activity.
 */
package com.syrerel.carkitdetect;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.syrerel.R;
import com.syrerel.activity.BaseActivity;
import com.syrerel.datastorage.PrefHelper;

/**
 * 检测手机连接车机之后判断是否需要自动打开车载模式对话框
 */

public class CarKitModeOpenDialogActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{


    private Context mContext;
    private CheckBox rememberCheckBox;
    private Button confirmButton, cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_carkit_detectconnbt_layout);
        // Touching outside does not close it; the buttons are how the answer reaches
        // DetectConnCarKit.
        setFinishOnTouchOutside(false);
        rememberCheckBox = findViewById(R.id.rememberCheckBox);
        confirmButton = findViewById(R.id.confirmButton);
        cancelButton = findViewById(R.id.cancelButton);
        rememberCheckBox.setOnCheckedChangeListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v==confirmButton){
            // With remember checked, confirm sets auto-start, so the next background detection in
            // DetectConnCarKit.start launches car mode without asking. With remember checked,
            // cancel leaves auto-start off, and later detections in start then return without
            // showing anything.
            if(PrefHelper.isRememberAutoStartUpCarKitModeWhenDetectEnv(mContext)){//记住选择是的话，下次检测手机连接车机就自动打开车载模式
                PrefHelper.setAutoStartUpCarKitModeWhenDetectEnv(mContext, true);
            }
            DetectConnCarKit.getInstance().confirmed();//同意启动车载模式语音提示
            // The question is answered, so the voice dialog asking it is dismissed too.
            DetectConnCarKit.getInstance().interrupt();
        } else if(v==cancelButton){
            DetectConnCarKit.getInstance().interrupt();
        }
        finish();
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefHelper.setRememberAutoStartUpCarKitModeWhenDetectEnv(mContext, isChecked);
    }
}
