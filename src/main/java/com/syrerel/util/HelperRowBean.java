/*
 * Plain data holder for one displayed row. It holds an optional icon, a title and its color, a
 * subtitle, a description, and a list of sub-rows. Each sub-row is a list of SubBean text pieces,
 * each flagged for right alignment. Every field starts null except the sub-row list, which starts
 * empty and grows only through addSubRaw.
 */
package com.syrerel.util;

import java.util.ArrayList;

public class HelperRowBean {
	
	/**
	 * Boxed types, so null marks an icon or color that was never set.
	 */
	private Integer mIcon = null;
	private String mTitle = null;
    private Integer mTitleColor = null;
	private String mSubTitle = null;
	private String mDescription = null;
	private ArrayList<ArrayList<SubBean>> mSubRaws = new ArrayList<>();

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

    public void setTitleColor(Integer titleColor) {
        this.mTitleColor = titleColor;
    }

    public Integer getTitleColor() {
        return mTitleColor;
    }

	public String getSubTitle() {
		return mSubTitle;
	}

	public void setSubTitle(String subTitle) {
		this.mSubTitle = subTitle;
	}

	
	
	
	public  void setDescription(String des) {
		this.mDescription = des;
	}

	
	public  String getDescription() {
		return mDescription;
	}

	
	/**
	 * @param line
	 *            0 base
	 */
	public ArrayList<SubBean> getSubRaw(int line) {
		// Returns null for an index at or beyond the count. A negative index reaches ArrayList.get
		// and throws.
		return mSubRaws.size() > line ? mSubRaws.get(line) : null;
	}

	public int getSubRawCount() {
		return mSubRaws.size();
	}

	public void addSubRaw(ArrayList<SubBean> subRaws) {
		this.mSubRaws.add(subRaws);
	}

	public Integer getIcon() {
		return mIcon;
	}

	public void setIcon(Integer drawable) {
		this.mIcon = drawable;
	}

	public String toString() {
		// Description and title color are left out of this text.
		return "Icon=" + mIcon + ", Title=" + mTitle + ", SubTitle=" + mSubTitle + ", SubRaws=" + mSubRaws;
	}

	public static class SubBean {
		private String mText;
		private boolean mIsRightAlign;

		public SubBean(String mText, boolean mIsRightAlign) {

			this.mText = mText;
			this.mIsRightAlign = mIsRightAlign;

		}

		public String getText() {
			return mText;
		}

		public boolean isRightAlign() {
			return mIsRightAlign;
		}

		public String toString() {
			return "[SubBean, text=" + mText + ", rightAlign=" + mIsRightAlign + "]";
		}
	}

}
