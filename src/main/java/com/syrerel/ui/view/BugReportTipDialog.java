/*
 * A modal dialog that asks for a bug description before a report starts. Pressing OK with empty
 * text shows an inline error on the field. Otherwise it logs the text, asks the application's bug
 * reporter to track bug info, starts DataProvideService with a report action and closes; Cancel
 * just closes.
 */
package com.syrerel.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.service.DataProvideService;

public class BugReportTipDialog extends Dialog implements View.OnClickListener, 
                                                          View.OnFocusChangeListener {
	private Button mCancelBtn;
	private Button mOKBtn;
	private EditText mDescriptionText;
	
	public BugReportTipDialog(Context context) {
		super(context, R.style.AppTheme_Dailog);		
		setContentView(R.layout.report_bug_tip_dialog);
		
		mCancelBtn = (Button) findViewById(R.id.cancel_btn);
		mOKBtn = (Button) findViewById(R.id.ok_btn);		
		mDescriptionText = (EditText) findViewById(R.id.description);
		
		mCancelBtn.setOnClickListener(this);
		mOKBtn.setOnClickListener(this);
		mDescriptionText.setOnFocusChangeListener(this);
		
		// Neither an outside touch nor the back key closes the dialog, so only the two buttons can
		// end it.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		if (v == mOKBtn) {
			if (TextUtils.isEmpty(mDescriptionText.getText().toString())) {
				mDescriptionText.setError(getContext().getString(R.string.bug_report_not_add_description));
			} else {	
				AILog.e("Description", mDescriptionText.getText().toString());
				
				// Track description data									
				MyApplication.getApplication().getBugReporter().trackBugInfo();
				
				// Prepare posting files							
				getContext().startService(new Intent("com.syrerel.syrerel.report_bug").setClass(getContext(), DataProvideService.class));
				
				dismiss();
			}			
		} else if (v == mCancelBtn){
			dismiss();
		}		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The empty-description error is cleared when the user returns to the field to type.
		if (hasFocus) {
			mDescriptionText.setError(null);
		}			
	}
}
