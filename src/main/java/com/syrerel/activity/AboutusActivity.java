/*
 * Shows the app's own version name on an about screen. The base class sets up the theme and
 * receivers first. Then onCreate inflates the layout, calls Util.getDid, reads the PackageInfo for
 * this app's own package and writes its versionName into the text view.
 */
package com.syrerel.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.syrerel.R;
import com.quavador.common.Util;

public class AboutusActivity extends BaseActivity {
	private final String TAG = "AboutusActivity";

	private TextView versionText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aboutus);

		versionText = (TextView) findViewById(R.id.versionText);
		Util.getDid(AboutusActivity.this);
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versioname = pi.versionName;
			versionText.setText(versioname);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
