/*
 * Fills a usage-tip dialog body from the shared UI context and acts on its two buttons. The
 * constructor takes the UI context from the application object, and onFinishInflate sets the
 * message and the action label from the current tip. onClick either just dismisses, or runs the
 * tip's action, clears the current tip and then dismisses. setDialog must be called before any
 * button is clicked, since both paths dismiss mDialog.
 */
package com.syrerel.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIEventHandler;
import com.syrerel.activity.HeadsetClickDetectActivity;
import com.syrerel.setting.SettingActivity;

/**
 * View that manages the states and actions of the usage tips dialogs like headset click detection tip,
 * floating window permissions and app notifications permission.
 */
public class TipDialogView extends LinearLayout implements View.OnClickListener {

    private String      TAG                 = "TipDialogView";

    private Context     mContext;
    private UIEventHandler.UIContext   mUIContext;

    TextView mTitleView;
    TextView mMessageView;
    TextView mButtonCancel;
    TextView mButtonAction;
    private Dialog      mDialog;

    public TipDialogView(Context context) {
        this(context,null);
    }

    public TipDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Taken once at construction; the current tip and its index are read through this object
        // both when inflating and when clicking.
        mUIContext = MyApplication.getApplication().getUIEventHanler().getUIContext();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = (TextView) findViewById(R.id.alertTitle);
        mMessageView = (TextView) findViewById(R.id.message);
        // Asked with false here; the tip itself is cleared only from the action button.
        mMessageView.setText(mUIContext.getCurrentUsageTip(false));
        mButtonAction = (TextView) findViewById(R.id.buttonAction);
        // Tip index 2 gets the acknowledge label instead of the action label and has no case in
        // onClick, so pressing the button only clears the tip and dismisses.
        if(mUIContext.getCurrentUsageTipIndex() == 2){
            mButtonAction.setText(R.string.usage_tip_dialog_known);
        } else{
            mButtonAction.setText(R.string.usage_tip_dialog_action);
        }
        mButtonAction.setClickable(true);
        mButtonAction.setOnClickListener(this);
        mButtonCancel = (TextView) findViewById(R.id.buttonCancel);
        mButtonCancel.setClickable(true);
        mButtonCancel.setOnClickListener(this);
    }

    public void setDialog(Dialog dialog) {
        this.mDialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Cancel does not call clearCurrentUsageTip, unlike the action button.
        if(viewId == R.id.buttonCancel){
            mDialog.dismiss();
        }else if(viewId == R.id.buttonAction){
            switch (mUIContext.getCurrentUsageTipIndex()){
                case 0: //headset click detection
                    Intent intent  = new Intent(mContext, HeadsetClickDetectActivity.class);
                    mContext.startActivity(intent);
                    break;
                case 1: //floating window permission
                    SettingActivity.goToOpenFloatWindowPermission(mContext);
                    break;
                case 3: //app notification permission
                    SettingActivity.goToOpenAppNotificationPermission(mContext);
                    break;
                default:
                    break;
            }
            // Runs after every action press, including index 2 and any unknown index that launches
            // nothing.
            mUIContext.clearCurrentUsageTip();
            mDialog.dismiss();
        }
    }

}
