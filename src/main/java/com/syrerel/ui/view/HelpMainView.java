/*
 * A help screen that lists the topics read from the help.xml asset and can swap that list for a
 * paged detail view of one topic. The constructor parses the rows and builds one ChildPagerInfo
 * per row, and onFinishInflate then inflates one fixed-height item per row into the list
 * container. Tapping a row's arrow fills a ViewPager and a dot indicator from that row's pager
 * info, hides the list and scroll views, and reports the change through OnItemExtendedListener.
 * The detail's back control reverses all of this.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.ui.adapter.HelpListAdapter;
import com.syrerel.util.HelperRowBean;
import com.syrerel.util.XMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HelpMainView extends LinearLayout {	    
    
    private static final String TAG = "HelpMainView";

	/**
	 * Parsed help rows. The methods below assume that their indices match both mChildPagerInfos
	 * and the children of mViewList.
	 */
	private List <HelperRowBean> mHelperRowBean = null;
	private ViewGroup mViewList;
	
	private OnItemExtendedListener mListener;
	private View mScrollView, mItemDetailView;
	private ArrayList<HelpListAdapter.ChildPagerInfo> mChildPagerInfos = new ArrayList<HelpListAdapter.ChildPagerInfo>();
	
	private boolean mHasNavigationBar;
	
	public HelpMainView(Context context) {
		this(context, null);
	}

	public HelpMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHasNavigationBar = AppUtils.hasNavigationBar(context);
		// The rows must load here, because every later method reads mHelperRowBean without a null
		// check.
		try {
            mHelperRowBean = XMLParser.getHelperRows(getResources().getAssets().open("help.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
		
		for (int i=0; i<getGroupCount(); i++) {
			mChildPagerInfos.add(new HelpListAdapter.ChildPagerInfo(context, mHelperRowBean.get(i)));
		}				
	}		
	
	private int getGroupCount() {
		return mHelperRowBean.size();
	}	
	
	/**
	 * Binds a row position to a list item. refreshItemData also calls it to rebind existing items,
	 * so it has to be safe to repeat; each call replaces the tag and the click listener.
	 */
	private View setViewAttributes(View v, int position) {
		HelperRowBean rowData = mHelperRowBean.get(position);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
	    iconView.setImageResource(rowData.getIcon());	    
	    
	    TextView textView = (TextView) v.findViewById(R.id.title);
	    textView.setText(rowData.getTitle());
	    
	    TextView summaryView = (TextView) v.findViewById(R.id.summary);
	    String firstContactsName = PrefHelper.getFirstGrammarContactsName(getContext());
	    // The subtitle is a format string whose placeholder receives the first grammar contact
	    // name saved in preferences.
	    String summary = String.format(rowData.getSubTitle(), firstContactsName);
	    summaryView.setText(summary);
	    
	    final ImageView arrowView = (ImageView) v.findViewById(R.id.arrow);	    
	    // The pager info rides on the arrow's tag, so the click handler needs no captured
	    // position.
	    arrowView.setTag(mChildPagerInfos.get(position));
	    arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof HelpListAdapter.ChildPagerInfo) {
                    openItemDetail((HelpListAdapter.ChildPagerInfo) obj);
                } else {
                    try {
                        throw new Exception("ERROR:arrowView tag data is empty," + obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }                
            }
        });
	    	   			
		return v;
	}
	
	private void openItemDetail(HelpListAdapter.ChildPagerInfo pagerInfo) {
	    ViewPager pager = (ViewPager) mItemDetailView.findViewById(R.id.pager);
	    LinearLayout pagerIndicator = (LinearLayout) mItemDetailView.findViewById(R.id.pager_indicator);

	    View prevArrowView = mItemDetailView.findViewById(R.id.pager_back);
	    // This listener is set on every open, and setting it again just replaces the previous one.
	    prevArrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeItemDetail();
            }
        });	    
	    
	    preparePagerData(pagerInfo, pager, pagerIndicator);
        
        // Both the scroll view and the list are hidden, and isItemExtended reads the list's
        // visibility to tell that a detail is open.
        mScrollView.setVisibility(View.GONE);
        mViewList.setVisibility(View.GONE);
        mItemDetailView.setVisibility(View.VISIBLE);
                   	    	        
        if (mListener != null) {
            mListener.onChanged(true);
        }
	}
	
	private void closeItemDetail() {
	    mItemDetailView.setVisibility(View.GONE);
	    mScrollView.setVisibility(View.VISIBLE);
	    mViewList.setVisibility(View.VISIBLE);
	    if (mListener != null) {
            mListener.onChanged(false);
        }	    
	}
	
	/**
	 * Each open gets a new adapter that builds its pages from pagerInfo on demand; the indicator
	 * dots are rebuilt only when there is more than one page.
	 */
	private void preparePagerData(HelpListAdapter.ChildPagerInfo pagerInfo, ViewPager pager, LinearLayout pagerIndicator) {
        final HelpPagerAdapter adapter = new HelpPagerAdapter(pagerInfo);
        // Manually pair up views
        pager.setAdapter(adapter);         
        
        int paddingValue = getResources().getDimensionPixelSize(R.dimen.scen_indicator_padding);
        int count = pagerInfo.getCount();
        // With a count of 3, three dots are added and dot 0 gets the active image, matching the
        // pager's starting page.
        if (count > 1) {
            pagerIndicator.removeAllViews();
            pagerIndicator.setVisibility(View.VISIBLE);
            for (int i=0; i<count; i++) {
                ImageView iv = new ImageView(getContext());
                iv.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
                if (i == 0) {
                    iv.setImageResource(R.drawable.ic_page_indicator);
                } else {
                    iv.setImageResource(R.drawable.ic_page_indicator_bg);
                }
                pagerIndicator.addView(iv);
            }
            pagerIndicator.setVisibility(View.VISIBLE);
        } else {
            pagerIndicator.setVisibility(View.GONE);            
        }
                
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {                  
                // Only the dot at the selected index gets the active image, so selecting page 2 of
                // 3 lights the third dot.
                for (int i=0; i<pagerIndicator.getChildCount(); i++) {
                    ImageView iv = (ImageView) pagerIndicator.getChildAt(i);
                    if (i == position) {
                        iv.setImageResource(R.drawable.ic_page_indicator);
                    } else {
                        iv.setImageResource(R.drawable.ic_page_indicator_bg);
                    }
                }
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            
            @Override
            public void onPageScrollStateChanged(int state) {                
            }
        });
	}

	/**
	 * An adapter whose pages come straight from ChildPagerInfo. instantiateItem returns the page
	 * view itself as the key, which is why isViewFromObject compares by identity.
	 */
	class HelpPagerAdapter extends PagerAdapter {
		
		private HelpListAdapter.ChildPagerInfo mPagerInfo;	
							
		public HelpPagerAdapter(HelpListAdapter.ChildPagerInfo pagerInfo) {
			mPagerInfo = pagerInfo;
		}
						
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			
			return arg0 == arg1;
		}

		@Override
		public int getCount() {			
			return mPagerInfo.getCount();
		}		
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
            AILog.d(TAG, "destroyItem(" + position + ")");
		    container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {		    
			AILog.d(TAG, "instantiateItem(" + position + "), container=" + container.toString());
			// Adding the page here and removing it in destroyItem keep the container in step with
			// the pages the pager currently holds.
			View view = mPagerInfo.getView(position);			    
			container.addView(view);
			return view;
		}
		
	}
	
	/**
	 * Looks up the list, scroll and detail containers, then fills the list once the layout's
	 * children exist; these fields stay null until this runs.
	 */
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	    
	    mScrollView = findViewById(R.id.help_list_scroll);
		
		mViewList = (ViewGroup) findViewById(R.id.help_list);
		mItemDetailView = findViewById(R.id.help_main_item_detail);			
        
	    int itemHeight = getResources().getDimensionPixelOffset(R.dimen.help_item_height_shrink);
		
	    LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i=0; i<getGroupCount(); i++) {	
			View itemView = inflater.inflate(R.layout.help_main_item, null);
            // Every item gets the shrunk height resource, so the row count fixes the list's total
            // height.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , itemHeight);			
			mViewList.addView(setViewAttributes(itemView, i), itemLp);
		}		
	}													
	
	/**
	 * True while an item detail is open, which is whenever the list is hidden.
	 */
	public boolean isItemExtended() {
	    return mViewList.getVisibility() != View.VISIBLE;
	}
	
	/**
	 * Rebinds each existing item, for example after the saved first contact name changes, so that
	 * the subtitles pick up the new value.
	 */
	public void refreshItemData() {
	    int count = mViewList.getChildCount();
	    AILog.i(TAG, "refreshItemData(), childCount=" + count);
	    for (int i=0; i<count; i++) {	            
            setViewAttributes(mViewList.getChildAt(i), i);
        }
	}
	
	/**
	 * Dims every row to 30% opacity except those whose title equals entryName; if nothing matches,
	 * all rows stay dimmed.
	 */
	public void setActiveEntry(String entryName) {        
	    AILog.i(TAG, "setActiveEntry(), title=" + entryName);	    
	    for (int i=0; i<getGroupCount(); i++) {
            if (mHelperRowBean.get(i).getTitle().equals(entryName)) {
                mViewList.getChildAt(i).setAlpha(1.0f);
            } else {
                mViewList.getChildAt(i).setAlpha(0.3f);
            }
        }
	}
	
	public void resetActiveEntry() {
	    // The null check covers calls made before onFinishInflate has run.
	    if (mViewList == null) {
	        AILog.e(TAG, "resetActiveEntry(), mViewList is null!");
	    } else {
	        for (int i=0; i<getGroupCount(); i++) {
	            mViewList.getChildAt(i).setAlpha(1.0f);
	        }
	    }
	}
	
	/**
	 * Receives true when a topic's detail opens and false when it closes.
	 */
	public interface OnItemExtendedListener {
	    void onChanged(boolean extended);
	}
	
	public void setItemExtendedListener(OnItemExtendedListener l) {
	    mListener = l;
	}
}
