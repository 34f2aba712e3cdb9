/*
 * Describes a launchable app entry by package, activity, resolve info, enabled state and icon,
 * with its label held in BaseInfo.
 */
package com.syrerel.bean;

import android.content.pm.ResolveInfo;

public class AppInfo extends BaseInfo {

	private String pkgName;

	private String activityName;

	private ResolveInfo resolveInfo;

	private boolean enable;

	/**
	 * Stays -1 until setIconResource is called.
	 */
	private int iconResource = -1;

    private String TAG = "AppInfo";

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	public void setResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	@Override
	public String toString() {
		// Prints enable as 1 or 0 and prints the label through getName.
		StringBuilder sb = new StringBuilder("");
		sb.append("AppInfo [")
				.append("pkgName=")
				.append(pkgName)
				.append(", ")
				.append("activityName=")
				.append(activityName)
				.append(", ")
				.append("label=")
				.append(getName())
				.append(", ")
                .append("isEnable=")
                .append(enable?1:0)
                .append("]");
		return sb.toString();
	}

    /**
     * Equality and hashCode depend on pkgName alone. Two entries for different activities of one
     * package are therefore equal and collapse into one key in hash collections.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object!=null) {
            if (this == object) {
                result = true;
            } else if (object instanceof  AppInfo) {
                AppInfo info = (AppInfo)object;
                if (info.pkgName.equals(this.pkgName)) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null pkgName hashes to 0.
        return pkgName == null ? 0 : pkgName.hashCode();
    }


}
