/*
 * Creates, removes and detects home-screen shortcuts. Adding and removing send launcher broadcasts
 * and get no reply. Detection gathers every installed provider guarded by the launcher
 * WRITE_SETTINGS permission and queries each one's favorites table for a row whose title matches.
 */
package com.syrerel.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ShortcutUtil {
	
	/*
	 * 新增快捷方式
	 */
	public static void addShortcut(Context cx, Intent intent,String name,Parcelable iconResource) {
		// intent is what the shortcut starts when tapped; sendBroadcast returns without any
		// result.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,name);
		// 不允许重复创建
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
		cx.sendBroadcast(shortcut);
	}
	/*
	 * 删除快捷方式
	 */
	public static void delShortcut(Context cx,String name){
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");//设置Action
		
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

		// Removal sends this app's own launch intent rather than a caller-supplied one;
		// getLaunchIntentForPackage returns null when the package has no launcher activity.
		Intent shortcutIntent = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		cx.sendBroadcast(shortcut);
	}
	/*
	 * 判断桌面是否存在指定的快捷图标
	 */
	public static boolean hasShortcut(Context cx,String appName) {
		boolean result = false;

		List<Uri> uriList = getAuthorityFromPermission(cx,"com.android.launcher.permission.WRITE_SETTINGS");
		// With no matching provider, false is returned without any query.
		if (uriList != null && !uriList.isEmpty()){
		     String[] selectionArgs = { appName };
			int numUri = uriList.size();
			for(int i=0; i<numUri; i++) {
				Cursor localCursor = null;
				try {
					// The title must equal appName exactly; the first cursor with a row ends the
					// search, and a failing query is only printed so the next URI is still tried.
					localCursor = cx.getContentResolver().query(uriList.get(i), null, "title=?", selectionArgs, null);
					if ((localCursor != null) && (localCursor.getCount() > 0)) {
						result = true;
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(localCursor != null && !localCursor.isClosed()){
						localCursor.close();
					}
				}
			}
		}

		return result;
	}
	/**
	 * Scans each installed package's providers and builds a favorites URI for each whose read or
	 * write permission equals permission; returns null for an empty permission and an empty list
	 * when none match.
	 */
	private static List<Uri> getAuthorityFromPermission(Context context, String permission) {
		List<Uri> uriList = null;

		if (TextUtils.isEmpty(permission)) {
			return uriList;
		}

		// 从系统中获取已安装应用列表
		List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);

		if (packInfos != null) {
			uriList = new ArrayList<>();
			for (PackageInfo info : packInfos) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						// 通过权限来判断是不是
						if (permission.equals(provider.readPermission) || permission.equals(provider.writePermission)) {
							AILog.i("shortcut","uri----> in shortcutUtils:    "+Uri.parse(provider.authority).toString());
							uriList.add(Uri.parse("content://" + provider.authority + "/favorites?notify=true"));
						}
					}
				}
			}
		}

		return uriList;
	}

}
