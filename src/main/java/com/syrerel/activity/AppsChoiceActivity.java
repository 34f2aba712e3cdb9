/*
 * Lists the launchable apps so the user can tick which ones are enabled, backed by AppDBHelper.
 * onCreate shows a progress bar and runs queryAPP on a pool thread. queryAPP syncs the database
 * with the installed apps and then posts the new list and a sort to the UI thread. onCreate's own
 * post then hides the progress bar and refreshes the list. Both posts go to the main looper in
 * that order, so sorting happens before the refresh. Ticking a row writes to the database,
 * re-sorts and redraws.
 */
package com.syrerel.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.bean.AppInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.ThreadPoolManager;
import com.syrerel.datastorage.AppDBHelper;
import com.syrerel.model.AppsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppsChoiceActivity extends BaseActivity {

	private String TAG = AppsChoiceActivity.class.getName();

	/**
	 * Read by the adapter and replaced only on the UI thread, so the list never changes under the
	 * ListView mid-draw.
	 */
	private List<AppInfo> appInfos = new ArrayList<AppInfo>();

	private ProgressBar mProgressBar;
	private MyAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_appschoice);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		ListView applist = (ListView) findViewById(R.id.applist);

		mAdapter = new MyAdapter(AppsChoiceActivity.this);
		applist.setAdapter(mAdapter);

		ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
			@Override
			public void run() {
				queryAPP();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	/**
	 * 查询app
	 */
	private void queryAPP() {

		// The second argument is passed through to AppsData unchanged; its meaning is not visible
		// here.
		final List<AppInfo> apps = AppsData.getInstance().getApps(this, true);
		// Works on a copy so removeAll does not shrink apps, which is still needed for the
		// uninstall step and for display.
		List<AppInfo> currentAllAppInfos = new ArrayList<AppInfo>(apps);
		AILog.d(TAG, "current Apps-----" + currentAllAppInfos);
		List<AppInfo> dbApps = AppDBHelper.getInstance(AppsChoiceActivity.this).queryApps();
		AILog.d(TAG, "db Apps-----" + dbApps);
		// Apps that are installed but not yet in the database are added as new rows. This relies
		// on AppInfo equality.
		currentAllAppInfos.removeAll(dbApps);
		AppDBHelper.getInstance(AppsChoiceActivity.this).installApps(currentAllAppInfos);
		AILog.d(TAG, "install Apps-----" + currentAllAppInfos);
		// Rows that are in the database but whose app is no longer installed are passed to
		// uninstallApps.
		dbApps.removeAll(apps);
		AppDBHelper.getInstance(AppsChoiceActivity.this).uninstallApps(dbApps);
		AILog.d(TAG, "uninstall Apps-----" + dbApps);
		// The swap and the sort run on the UI thread because the adapter reads appInfos there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				appInfos = apps;
				sort();
			}
		});
	}

	private void sort() {
		// Enable flags come from the database by package name, so a freshly installed app starts
		// unticked unless the database says otherwise.
		List<String> queryEnabledApps = AppDBHelper.getInstance(AppsChoiceActivity.this).queryEnableApps();
		for (AppInfo appInfo : appInfos) {
			appInfo.setEnable(queryEnabledApps.contains(appInfo.getPkgName()));
		}
		// Enabled apps come first, then names in case-insensitive order. For example, enabled "b"
		// sorts before disabled "A", and "apple" sorts before "Banana" within the same group.
		Collections.sort(appInfos, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				int flag = lhs.getName().toUpperCase(Locale.US).compareTo(rhs.getName().toUpperCase(Locale.US));
				if (lhs.isEnable() && rhs.isEnable()) {
					return flag;
				} else if (lhs.isEnable()) {
					return -1;
				} else if (rhs.isEnable()) {
					return 1;
				}
				return flag;
			}
		});
	}

	class MyAdapter extends BaseAdapter {
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return appInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return appInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every widget below is rebound for each position.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.appselect_listitem, null);
			}

			// 获取控件
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			final CheckBox check = (CheckBox) convertView.findViewById(R.id.check);

			final AppInfo info = appInfos.get(position);

			nameText.setText(info.getName());

			icon.setImageDrawable(info.getResolveInfo().loadIcon(getPackageManager()));

			// The state is set before the click listener, and a click listener fires only on user
			// taps, so rebinding never writes to the database.
			check.setChecked(info.isEnable());
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final boolean isChecked = check.isChecked();
					AILog.d(TAG, "isChecked=" + isChecked);
					// The model changes and the list re-sorts only if the database update reports
					// success.
					boolean enable = AppDBHelper.getInstance(context).update(info.getPkgName(), isChecked);
					if (enable) {
						info.setEnable(isChecked);
						AILog.d(TAG, appInfos.toString());
						sort();
						notifyDataSetChanged();
					}
				}
			});

			return convertView;
		}

	}

}
