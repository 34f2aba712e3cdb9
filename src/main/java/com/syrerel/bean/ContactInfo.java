/*
 * Holds one contact's id, name, normalized names, photo URI and phone numbers, plus a pinyin form
 * of the name, and serializes them to JSON. GlobalProperty.CONFIG_PINYIN_ENABLED picks which
 * pinyin field setName fills and which one toString and toJson read.
 */
package com.syrerel.bean;

import com.syrerel.GlobalProperty;
import com.syrerel.util.PinYinUtils;
import com.syrerel.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo  extends BaseInfo {

    private Long contactId;
    private String[] nameNorm;

	/**
	 * Final and created empty, so the list is never null. addPhoneInfo appends without checking
	 * for duplicates.
	 */
	private final List<PhoneInfo> phoneInfos = new ArrayList<PhoneInfo>();
    private String photoThumbUri;
    private String mPinyin;
    private ArrayList<ArrayList<String>> mPinyinSS;

    @Override
    public void setName(String name) {
        // Only one pinyin field is filled per call, and it is built from the raw name before
        // BaseInfo trims it. The other field keeps its previous value.
        if (GlobalProperty.CONFIG_PINYIN_ENABLED) {
            mPinyinSS = PinYinUtils.convertToPinyins(name);
        } else {
            mPinyin = Tools.getPingYinFillBlank(name);
        }
        super.setName(name);
    }

    public String[] getNameNorm() {
        return nameNorm;
    }

    public void setNameNorm(String[] nameNorm) {
        this.nameNorm = nameNorm;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this contact.
     */
    public List<PhoneInfo> getPhoneInfos() {
		return phoneInfos;
	}

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public void setPhotoThumbUri(String photoThumbUri) {
        this.photoThumbUri = photoThumbUri;
    }

    public void addPhoneInfo(PhoneInfo phoneInfo) {
		this.phoneInfos.add(phoneInfo);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < phoneInfos.size(); i++) {
			sb.append("[");
			sb.append(phoneInfos.get(i).toString());
			sb.append("]" + "\t");
		}

        // pinyin stays null when pinyin mode is on and setName has not been called.
        String pinyin = null;
        if (GlobalProperty.CONFIG_PINYIN_ENABLED) {
            if (mPinyinSS!=null)
                pinyin = mPinyinSS.toString();
        } else {
            pinyin = mPinyin;
        }
        return "{contactId: " + contactId + " name: " + super.toString() + " nameNorm: " + nameNorm + " pinyin: " + pinyin
                + " photoThumbUri: " + photoThumbUri + " phoneInfo: " + sb.toString() + " }";
	}

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        // The JSON holds the processed name, not the raw one.
        jsonObj.put("name", super.getProccessedName());
        if (GlobalProperty.CONFIG_PINYIN_ENABLED) {
            jsonObj.put("pinyin", PinYinUtils.combinationOf(mPinyinSS));
        } else {
            jsonObj.put("pinyin", mPinyin);
        }
        JSONArray phoneInfoArray = new JSONArray();
        Iterator<PhoneInfo> it = phoneInfos.iterator();
        while (it.hasNext()) {
            phoneInfoArray.put(it.next().toJson());
        }

        JSONArray nameNormArray = new JSONArray();
        // nameNorm must be set before toJson, because the for-each loop dereferences the array.
        for (String s : nameNorm) {
            nameNormArray.put(s);
        }
        jsonObj.put("name_norm", nameNormArray);
        jsonObj.put("phone_info", phoneInfoArray);
        return jsonObj;
    }

}
