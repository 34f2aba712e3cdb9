package com.syrerel.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.bean.AppInfo;

import java.util.List;

/**
 * One group per security app found on the phone (icon and name). Its single child tells how to
 * grant the app's permissions there and has a button that opens that app.
 */
public class GrantListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private List<AppInfo> mApps;

	public GrantListAdapter(Context context, List<AppInfo> apps) {
		mContext = context;
		mApps = apps;
	}

	@Override
	public int getGroupCount() {
		return mApps.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public AppInfo getGroup(int groupPosition) {
		return mApps.get(groupPosition);
	}

	@Override
	public AppInfo getChild(int groupPosition, int childPosition) {
		return mApps.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.help_list_item, null);
		}
		AppInfo app = getGroup(groupPosition);
		ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
		if (app.getIconResource() != -1) {
			iconView.setImageResource(app.getIconResource());
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(app.getName());
		convertView.findViewById(R.id.summary).setVisibility(View.GONE);
		((ImageView) convertView.findViewById(R.id.arrow))
				.setImageResource(isExpanded ? R.drawable.arrow_up : R.drawable.arrow_down);
		convertView.findViewById(R.id.divider).setVisibility(isExpanded ? View.GONE : View.VISIBLE);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.grant_list_sub_item, null);
		}
		final AppInfo app = getGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.grantEnterAppTipsTextView))
				.setText(mContext.getString(R.string.grant_enter_app_tips, app.getName()));
		convertView.findViewById(R.id.openAppButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(app.getPkgName(), app.getActivityName());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
