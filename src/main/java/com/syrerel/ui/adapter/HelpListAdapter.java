/*
 * Feeds an expandable help list in which each group row shows an icon, a title, an optional
 * subtitle and an arrow, and each group has exactly one child. That child shows an optional HTML
 * description plus a ViewPager whose pages are lists of conversation bubbles taken from the
 * group's sub-raw lists. The constructor builds one ChildPagerInfo per group, and the pager
 * adapter of each child view reads from that list through its group index. Because child views are
 * recycled, the pager adapter travels in the view's tag and is pointed at the current group on
 * every bind. A group title set through setActiveGroupItem leaves that row at full opacity and
 * dims all the others.
 */
package com.syrerel.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.ui.view.HelpConversationItemView;
import com.syrerel.util.HelperRowBean;

import java.util.ArrayList;
import java.util.List;

public class HelpListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "HelpListAdapter";
	private Context mContext;
	private List<HelperRowBean> mHelperRows = null;

	private String mActiveItemTitle;

	/**
	 * Holds one entry per group, at the same index as mHelperRows; it is filled only in the
	 * constructor, so both lists must stay in step.
	 */
	private ArrayList<ChildPagerInfo> mChildPagerInfos = new ArrayList<ChildPagerInfo>();

	/**
	 * Holds the page data for one group: its page count equals the group's sub-raw count, and each
	 * page is built on demand from one sub-raw list.
	 */
	public static class ChildPagerInfo {

		private final HelperRowBean mHelperItem;

		private int mPagerCount;
		/**
		 * Starts at 1, so the value is at least 1 even for a group with no pages or only empty
		 * pages; for sub-raw sizes 2, 4 and 3 it ends at 4.
		 */
		private int mMaxSubItemNum = 1;
		private Context mContext;

		public ChildPagerInfo(Context context, HelperRowBean helperItem) {
			mContext = context;
			mHelperItem = helperItem;
			mPagerCount = mHelperItem.getSubRawCount();
			for (int i = 0; i < mPagerCount; i++) {
				ArrayList<HelperRowBean.SubBean> subItems = helperItem.getSubRaw(i);
				if (subItems.size() > mMaxSubItemNum) {
					mMaxSubItemNum = subItems.size();
				}
			}

		}

		public int getCount() {
			return mPagerCount;
		}

		public int getMaxSubItemNum() {
			return mMaxSubItemNum;
		}

		public View getView(int index) {
			// Only the upper bound is checked here; a negative index goes straight to getSubRaw.
			if (index >= mPagerCount) {
				throw new RuntimeException("Invalid paramter, index=" + index);
			}
			return generatePagerView(mHelperItem.getSubRaw(index));
		}

		/**
		 * Each page is a vertical stack of conversation items inside a ScrollView, so a page with
		 * many lines scrolls instead of being clipped.
		 */
		private View generatePagerView(ArrayList<HelperRowBean.SubBean> subItems) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			LinearLayout pageLayout = new LinearLayout(mContext);
			pageLayout.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < subItems.size(); i++) {
				HelpConversationItemView itemView = (HelpConversationItemView) inflater
						.inflate(R.layout.help_conversation_item, null);
				String contactName = PrefHelper.getFirstGrammarContactsName(mContext);
				// The contact name is the only format argument, so a text with a %s placeholder
				// gets the name inserted, while any other format specifier in the text makes
				// String.format throw.
				String foramtText = String.format(subItems.get(i).getText(), contactName);
				itemView.setAttributes(foramtText, subItems.get(i).isRightAlign());
				pageLayout.addView(itemView);
			}
			ScrollView scrollView = new ScrollView(mContext);
			// The 20 px right padding together with the outside-overlay scrollbar style keeps the
			// scrollbar clear of the bubbles.
			scrollView.setPadding(0, 0, 20, 0);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			scrollView.addView(pageLayout);
			return scrollView;
		}

	}

	/**
	 * Inner class, so it reads the outer mChildPagerInfos; mHelpItemIndex selects which group's
	 * pages it serves and is changed when a recycled child view is bound to another group.
	 */
	class HelpPagerAdapter extends PagerAdapter {

		private int mHelpItemIndex = 0;

		public HelpPagerAdapter() {
		}

		public void setHelpItemIndex(int helpItemIndex) {
			mHelpItemIndex = helpItemIndex;
		}

		public int getHelpItemIndex() {
			return mHelpItemIndex;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Page objects returned by instantiateItem are the page views themselves, so an
			// identity check is enough.
			if (arg0 == arg1) {
				return true;
			}
			return false;
		}

		@Override
		public int getCount() {
			return mChildPagerInfos.get(mHelpItemIndex).getCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
				AILog.i(TAG, "destroyItem(" + position + ")");
			container.removeView((View) object);

		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			AILog.i(TAG,"instantiateItem(" + position + "), container=" + container.toString());
			// A new page view is built on every call; nothing is cached between instantiateItem
			// and destroyItem.
			View pageView = mChildPagerInfos.get(mHelpItemIndex).getView(
					position);
			container.addView(pageView);

			return pageView;
		}

	}

	public HelpListAdapter(Context context, List<HelperRowBean> helperRows) {
		mContext = context;
		mHelperRows = helperRows;
		// getGroupCount reads mHelperRows, so the field has to be assigned before this loop runs.
		for (int i = 0; i < getGroupCount(); i++) {
			mChildPagerInfos.add(new ChildPagerInfo(context,
					mHelperRows.get(i)));
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// No child data object is provided; the single child of each group is built from the
		// group's own data in getChildView.
		throw new RuntimeException("getChild(" + groupPosition + ", "
				+ childPosition + ") not implement!");
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With one child per group, the child id is always 0.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	/**
	 * @param groupPosition
	 * @param childPosition
	 *            childPosition(subchild position) is useless because the
	 *            current UI design just contain a single child.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// The pager adapter is created only when a view is first inflated and stored in its tag; a
		// recycled view reuses that adapter and has it pointed at the new group further down.
		if (null == convertView) {
			convertView = View.inflate(mContext, R.layout.help_list_item_detail,
					null);
			HelpPagerAdapter pagerAdapter = new HelpPagerAdapter();
			pagerAdapter.setHelpItemIndex(groupPosition);
			convertView.setTag(pagerAdapter);
		}

		TextView description = (TextView) convertView
				.findViewById(R.id.description);
		ViewPager pager = (ViewPager) convertView.findViewById(R.id.pager);
		final LinearLayout pagerIndicator = (LinearLayout) convertView
				.findViewById(R.id.pager_indicator);
		View dividerView = convertView.findViewById(R.id.divider);

		final HelperRowBean helperItem = getGroup(groupPosition);

		// The description is parsed as HTML, and LinkMovementMethod makes any links in it
		// clickable.
		if (helperItem.getDescription() != null) {
			String context = helperItem.getDescription();
			description.setText(Html.fromHtml(context));
			description.setVisibility(View.VISIBLE);
			description.setClickable(true);
	        description.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			description.setVisibility(View.GONE);
		}

		// Groups without sub-raw lists hide both the pager and its dots.
		if (helperItem.getSubRawCount() > 0) {
			HelpPagerAdapter pagerAdapter = (HelpPagerAdapter) convertView
					.getTag();
			// Needed for recycled views, whose tagged adapter may still point at the group they
			// showed before.
			pagerAdapter.setHelpItemIndex(groupPosition);
			preparePagerData(groupPosition, pager, pagerAdapter, pagerIndicator);
			pager.setVisibility(View.VISIBLE);
		} else {
			pager.setVisibility(View.GONE);
			pagerIndicator.setVisibility(View.GONE);
		}

		// With one child per group, isLastChild is true for every expanded child, so its divider
		// is shown.
		if (isLastChild) {
			dividerView.setVisibility(View.VISIBLE);
		} else {
			dividerView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Binds the pager to the group's adapter and rebuilds the dot indicator so that dot i stands
	 * for page i.
	 */
	private void preparePagerData(final int adapterId, final ViewPager pager,
			final HelpPagerAdapter pagerAdapter,
			final LinearLayout pagerIndicator) {

		// Setting the adapter on every bind makes the pager query the adapter again after its
		// group index has changed.
		pager.setAdapter(pagerAdapter);

		int paddingValue = mContext.getResources().getDimensionPixelSize(
				R.dimen.scen_indicator_padding);

		// For example, 3 pages give 3 dots with only the first highlighted; a single page shows no
		// dots.
		int count = mChildPagerInfos.get(adapterId).getCount();
		if (count > 1) {
			// The row view is recycled, so dots left from an earlier bind are cleared before new
			// ones are added.
			pagerIndicator.removeAllViews();
			pagerIndicator.setVisibility(View.VISIBLE);
			for (int i = 0; i < count; i++) {
				ImageView imageView = new ImageView(mContext);
				
				imageView.setPadding(paddingValue, paddingValue, paddingValue,
						paddingValue);
				if (i == 0) {
					imageView.setImageResource(R.drawable.ic_page_indicator);
				} else {
					imageView
							.setImageResource(R.drawable.ic_page_indicator_bg);
				}
				pagerIndicator.addView(imageView);
			}
			pagerIndicator.setVisibility(View.VISIBLE);
		} else {
			pagerIndicator.setVisibility(View.GONE);
		}
		// The listener is replaced on every bind; it repaints every dot so that only the dot at
		// the selected position is highlighted.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				for (int i = 0; i < pagerIndicator.getChildCount(); i++) {
					ImageView imageView = (ImageView) pagerIndicator
							.getChildAt(i);
					if (i == position) {// highlight the dot of the selected page
						imageView.setImageResource(R.drawable.ic_page_indicator);
					} else {
						imageView
								.setImageResource(R.drawable.ic_page_indicator_bg);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
	}

	@Override
	public HelperRowBean getGroup(int groupPosition) {
		return mHelperRows.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mHelperRows.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * Takes effect the next time group views are bound; null leaves every row at full opacity.
	 */
	public void setActiveGroupItem(String title){
		mActiveItemTitle = title;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.help_list_item, null);
			TextView newTitleView = (TextView) convertView.findViewById(R.id.title);
			// Keeps the layout's default title colors in the tag so that a recycled row can go
			// back to them after a group with a custom title color has used it.
			newTitleView.setTag(newTitleView.getTextColors());
		}

		ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		TextView subTitleView = (TextView) convertView
				.findViewById(R.id.summary);
		ImageView orderView = (ImageView) convertView.findViewById(R.id.arrow);
		View dividerView = convertView.findViewById(R.id.divider);

		HelperRowBean dataInfo = getGroup(groupPosition);
		if (dataInfo.getIcon() != null) {
			iconView.setImageResource(dataInfo.getIcon());
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
		titleView.setText(dataInfo.getTitle());
		if(dataInfo.getTitleColor()!=null){
			titleView.setTextColor(dataInfo.getTitleColor());
		} else {
			titleView.setTextColor((ColorStateList) titleView.getTag());
		}

		if (dataInfo.getSubTitle() != null) {
			subTitleView.setText(dataInfo.getSubTitle());
			subTitleView.setVisibility(View.VISIBLE);
		} else {
			subTitleView.setVisibility(View.GONE);
		}
		
		// dim every item except the active one
		if(mActiveItemTitle!=null&& !(mActiveItemTitle.compareTo(dataInfo.getTitle())==0)){
			convertView.setAlpha(0.3f);
		}else{
			convertView.setAlpha(1.0f);
		}
		
		// An expanded group shows the up arrow and hides its own divider, since its child view
		// supplies one below.
		if (isExpanded) {
			orderView.setImageResource(R.drawable.arrow_up);
			dividerView.setVisibility(View.GONE);// the group active item doesn't
													// need the margin
		} else {
			dividerView.setVisibility(View.VISIBLE);
			orderView.setImageResource(R.drawable.arrow_down);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Group and child ids are taken from positions, which are treated as stable here.
		return true;
	}

	

}
