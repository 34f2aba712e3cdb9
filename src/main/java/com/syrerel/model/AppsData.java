/*
 * Builds and caches, in one process-wide instance, the list of activities the launcher would show,
 * wrapping each in an AppInfo with its label, package and activity name. getApps rebuilds that
 * list from the package manager when asked to or when the cache is empty, and otherwise returns
 * the cached list unchanged.
 */
package com.syrerel.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.syrerel.bean.AppInfo;
import com.syrerel.common.util.AILog;

import java.util.ArrayList;
import java.util.List;

public class AppsData {
	private String TAG = AppsData.class.getSimpleName();
	private static AppsData mAppsData = null;
	private ArrayList<AppInfo> mAppInfos;

	public static synchronized AppsData getInstance() {
		if (mAppsData == null) {
			mAppsData = new AppsData();
		}
		return mAppsData;
	}

	private AppsData() {
		mAppInfos = new ArrayList<AppInfo>();
	}

	public List<AppInfo> getApps(Context mContext) {
		return AppsData.this.getApps(mContext, false);
	}

	public synchronized List<AppInfo> getApps(Context context,
			boolean isUpdateAppList) {
		long start = System.currentTimeMillis();
		// An empty cache counts as stale, so a device with no launcher activities is queried again
		// on every call.
		if (isUpdateAppList || mAppInfos.size() == 0) {
			ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>();
			PackageManager pm = context.getPackageManager();
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> list = context.getPackageManager()
					.queryIntentActivities(i, PackageManager.GET_ACTIVITIES);
			for (ResolveInfo info : list) {
				String appLabel = (String) info.loadLabel(pm).toString();
				AppInfo appInfo = new AppInfo();
				appInfo.setResolveInfo(info);
				appInfo.setName(appLabel);
				appInfo.setPkgName(info.activityInfo.packageName);
				appInfo.setActivityName(info.activityInfo.name);
				appInfos.add(appInfo);
			}
			// Clearing before the swap empties the list object that earlier callers received, so
			// any caller still holding it sees it become empty after a refresh.
			mAppInfos.clear();
			mAppInfos = appInfos;
		}
		AILog.d(TAG, "get apps end,spend time:"
				+ (System.currentTimeMillis() - start));
		return mAppInfos;
	}

}
