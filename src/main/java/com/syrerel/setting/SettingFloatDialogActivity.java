/*
 * Shows a full-screen permission tip chosen by the KEY_DIALOG_TYPE int extra, which
 * SettingActivity's static helpers set. Tapping the root view closes it.
 */
package com.syrerel.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.activity.BaseActivity;

public class SettingFloatDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Senders and this screen share these keys and values. Any change must be made on both sides.
     */
    public final static String KEY_DIALOG_TYPE = "dialogType";
    public final static int APP_NOTIFICATION_PERMISSION = 1;
    public final static int MIUI_OPEN_FLOAT_PERMISSION = 2;

    private View root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This replaces the default transition with a fade, so the tip appears over the settings
        // page without a slide.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settingfloatdialog);
        root = findViewById(R.id.root);
        root.setOnClickListener(this);

        // A missing extra falls back to the float-window tip. An unknown value such as 3 matches
        // neither branch, so the layout's own icon and text stay as they are.
        int type = getIntent().getIntExtra(KEY_DIALOG_TYPE, MIUI_OPEN_FLOAT_PERMISSION);
        TextView settingPermissionOpenTipsTextView = (TextView) root.findViewById(R.id.settingPermissionOpenTipsTextView);
        if (MIUI_OPEN_FLOAT_PERMISSION == type) {
            root.findViewById(R.id.icon).setVisibility(View.VISIBLE);
            // The tip string is passed through Html.fromHtml, so the resource can carry inline
            // markup.
            settingPermissionOpenTipsTextView.setText(Html.fromHtml(getResources().getString(R.string.setting_open_floatwindow_permission_tips)));
        } else if (APP_NOTIFICATION_PERMISSION == type) {
            // INVISIBLE rather than GONE keeps the icon's space, so the text sits in the same
            // place for both tip types.
            root.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
            settingPermissionOpenTipsTextView.setText(Html.fromHtml(getResources().getString(R.string.setting_open_appnotification_permission_tips)));
        }
    }

    @Override
    public void onClick(View v) {
        // Any tap on the root view closes the tip. No other view has a listener here.
        if (v == root) {
            finish();
        }
    }
}
