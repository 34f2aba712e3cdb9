/*
 * Exists only to host a BugReportTipDialog. The dismiss listener finishes the activity, so the
 * activity closes as soon as the dialog goes away.
 */
package com.syrerel.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.syrerel.ui.view.BugReportTipDialog;

public class BugReportTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugReportTipDialog mBugReportDialog = new BugReportTipDialog(this);
        mBugReportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BugReportTipActivity.this.finish();
            }
        });
        mBugReportDialog.show();
    }

}
