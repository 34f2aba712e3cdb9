/*
 * Loads the device's phone contacts into a process-wide cache keyed by contact id, each contact
 * holding a cleaned name and a de-duplicated list of numbers with type and caller-area data. A
 * refresh runs in a fixed order: read the contacts provider, collect the distinct caller cities,
 * attach normalized names, build the grammar string from the cache, then store that string's hash
 * in the default shared preferences. The cache, grammar string and city list are shared state that
 * the getters and number lookup read, and getCachedContacts triggers a refresh only while the
 * cache is empty.
 */
package com.syrerel.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.PhoneInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.LocationDBHelper;
import com.syrerel.util.ContactNameNormUtils;
import com.syrerel.util.GrammarHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsData {

    /**
     * Removes whitespace runs not touching a Latin letter, brackets, hyphens, full-width brackets,
     * exclamation marks, dots and a trailing space-plus-digits suffix; e.g. "Tom 2" becomes "Tom"
     * and "(Ann)" becomes "Ann", while the space in "Li Lei" stays because it sits between
     * letters.
     */
    public static final String CONTACT_REGEX =
            "((?<![a-zA-Z])[\\s]+(?![a-zA-Z])|[\\(\\)\\-（）!！.]|" +
                    "([\\s]+[\\d]+$))";

    private String TAG = ContactsData.class.getSimpleName();

    private static ContactsData mContactsData = null;

    /**
     * Read by every method here; each refresh replaces it with a newly built array rather than
     * editing it in place.
     */
    private LongSparseArray<ContactInfo> mContactInfosCombo;
    private String mContactGram;
    private String mCityList;

    public synchronized static ContactsData getInstance() {
        if (mContactsData == null) {
            mContactsData = new ContactsData();
        }
        return mContactsData;
    }

    private ContactsData() {
        mContactInfosCombo = new LongSparseArray<ContactInfo>();
    }

    /**
     * An empty cache counts as not loaded, so a device without phone contacts re-reads the
     * provider on every call. This method is synchronized, but getUpdatedContacts on its own is
     * not.
     */
    public synchronized LongSparseArray<ContactInfo> getCachedContacts(Context context) {
        if (mContactInfosCombo.size() == 0) {
            mContactInfosCombo = getUpdatedContacts(context);
        }
        return mContactInfosCombo;
    }

    public String getCityList() {
        return mCityList;
    }

    public String getContactGram() {
        return mContactGram;
    }

    /**
     * Uses the map keys as a set of distinct cities, drops empty names and joins the rest with
     * "|"; e.g. cities A, B, A and an empty one give "A|B" or "B|A", since HashMap order is
     * unspecified. A null argument leaves the previous city list unchanged.
     */
    private void updateCityList(LongSparseArray<ContactInfo> contactInfoCombo) {
        StringBuffer locCity = new StringBuffer();
        Map<String, Integer> ret = new HashMap<String, Integer>();
        if (contactInfoCombo != null) {
            for (int index = 0; index < contactInfoCombo.size(); index++) {
                ContactInfo contactInfo = contactInfoCombo.valueAt(index);
                List<PhoneInfo> list = contactInfo.getPhoneInfos();
                for (PhoneInfo phoneInfo : list) {
                    ret.put(phoneInfo.getCallerCity(), 0);
                }
            }

            Set<String> setCallerCitys = ret.keySet();
            for (Iterator<String> iterCallerCity = setCallerCitys.iterator(); iterCallerCity.hasNext(); ) {
                String city = iterCallerCity.next();
                if (city.length() > 0) {
                    locCity.append(city);
                    locCity.append("|");
                }
            }

            // Deletes the separator appended after the last city; with no cities the buffer is
            // empty and nothing is deleted.
            int lastLoc = locCity.length() - 1;
            if (lastLoc >= 0) {
                locCity.deleteCharAt(lastLoc);
            }
            mCityList = locCity.toString();

        }
    }

    /**
     * fillNameNorm reads the cache assigned on the line before it, and
     * writeHashCodeToSharedPerference hashes the grammar built just ahead of it, so these steps
     * must run in this order or they read stale or null values.
     */
    public LongSparseArray<ContactInfo> getUpdatedContacts(Context context) {
        mContactInfosCombo = updatedContacts(context);
        fillNameNorm(context);
        mContactGram = GrammarHelper.getInstance().formatConatcts(mContactInfosCombo);
        writeHashCodeToSharedPerference(context);
        return mContactInfosCombo;
    }

    /**
     * Strips a leading +86 and bracket and whitespace characters, e.g. "+86 (10) 1234" becomes
     * "101234", then compares exactly with each cached number and returns the first contact
     * holding it. With no match it returns a new contact whose name and single number are the
     * cleaned input; a null input skips the cleaning and ends in that fallback with a null name.
     */
    public ContactInfo queryContactsByNumber(Context context, String number) {
        if (!TextUtils.isEmpty(number)) {
            number = number.replaceAll("(^(\\+86)|[\\(\\)-[\\s]])", "");
        }

        LongSparseArray<ContactInfo> contactInfoCombo = getCachedContacts(context);

        for (int i = 0; i < contactInfoCombo.size(); i++) {
            ContactInfo contactInfo = contactInfoCombo.valueAt(i);
            List<PhoneInfo> list = contactInfo.getPhoneInfos();

            for (PhoneInfo phoneInfo : list) {
                if (phoneInfo.getNumber().equals(number)) {
                    return contactInfo;
                }
            }
        }

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setName(number);
        PhoneInfo phoneInfo = new PhoneInfo();
        phoneInfo.setNumber(number);
        contactInfo.addPhoneInfo(phoneInfo);
        return contactInfo;
    }

    /**
     * Stores the hash of the current grammar string under contacts_hashcode; getContactsHashCode
     * returns -1 when nothing has been stored yet.
     */
    private void writeHashCodeToSharedPerference(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();

        if (mContactInfosCombo != null) {
            editor.putInt("contacts_hashcode", mContactGram.hashCode());
        } else {
            editor.putInt("contacts_hashcode", -1);
        }

        editor.commit();
    }

    public int getContactsHashCode(Context context) {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getInt("contacts_hashcode", -1);
    }

    /**
     * Reads one row per phone number and groups rows by contact id, using only rows flagged as
     * having a phone number. A contact's first row sets its name and photo, and later rows only
     * add numbers. An exception stops the loop, yet the contacts read so far are still returned,
     * with the city list built from them.
     */
    private LongSparseArray<ContactInfo> updatedContacts(Context context) {
        LongSparseArray<ContactInfo> contactInfosCombo = new LongSparseArray<>();
        Cursor cursor = null;
        long findPhoneAreaTimeTotal = 0L;
        long startTimestamp = System.currentTimeMillis();
        long pinyinTimeTotal = 0L;
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, null, null,
                    null);

            // This early return still rebuilds the city list, which is then an empty string.
            if ((cursor == null) || (cursor.getCount() == 0)) {
                updateCityList(contactInfosCombo);
                return contactInfosCombo;
            }

            int colHasPhoneNumber = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);

            int colId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

            int colName = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY);

            int colPhoneNumber = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            int colPhoneType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

            int colPhotoThumbUri = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);

            while (cursor.moveToNext()) {
                if (cursor.getInt(colHasPhoneNumber) > 0) {
                    long contactId = cursor.getLong(colId);
                    String contactName = cursor.getString(colName);
                    //过滤联系人名字中的空白、括号等部分字符及数字后缀
                    contactName = contactName.replaceAll(CONTACT_REGEX, "");

                    String phoneNumber = cursor.getString(colPhoneNumber);
                    int phoneType = cursor.getInt(colPhoneType);
                    String photoThumbUri = cursor.getString(colPhotoThumbUri);

                    ContactInfo contactInfo = contactInfosCombo.get(contactId);
                    PhoneInfo phoneInfo;
                    if (contactInfo == null) {
                        contactInfo = new ContactInfo();
                        contactInfo.setContactId(contactId);
                        contactInfo.setPhotoThumbUri(photoThumbUri);
                        //字符串转化为拼音
                        long beforeTime = System.currentTimeMillis();
                        contactInfo.setName(contactName);
                        long afterTime = System.currentTimeMillis();
                        pinyinTimeTotal = pinyinTimeTotal + (afterTime - beforeTime);

                        contactInfosCombo.put(contactId, contactInfo);
                    }

                    phoneInfo = new PhoneInfo();
                    phoneInfo.setNumber(phoneNumber);
                    //号码去重
                    boolean flag = false;
                    // Numbers are compared as exact strings, so identical text is added once while
                    // differently formatted copies of one number are both kept.
                    if (contactInfo.getPhoneInfos().size() > 0) {
                        List<PhoneInfo> list = contactInfo.getPhoneInfos();
                        Iterator<PhoneInfo> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            PhoneInfo phone = iterator.next();
                            if (phone.getNumber().equals(phoneInfo.getNumber())) {
                                flag = true;
                            }
                        }
                    }
                    // Type and caller-area lookup run only for numbers actually added, and the
                    // lookup durations are summed for the log line below.
                    if (flag != true) {
                        phoneInfo.setTypeAndTagByTypeId(phoneType);
                        //手机号补充归属地信息
                        long afterTimestamp = System.currentTimeMillis();
                        LocationDBHelper.getInstance(context).findPhoneAreaByNumber(phoneInfo);
                        long beforeTimestamp = System.currentTimeMillis();
                        findPhoneAreaTimeTotal = findPhoneAreaTimeTotal + (beforeTimestamp - afterTimestamp);

                        contactInfo.addPhoneInfo(phoneInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long endTimestamp = System.currentTimeMillis();

        AILog.d(TAG, "get contacts time cost:" + (endTimestamp - startTimestamp)
                + " ,find phone area time cost:" + findPhoneAreaTimeTotal + " ,convert to pinyin time cost:" + pinyinTimeTotal);

        updateCityList(contactInfosCombo);

        long endTimestamp2 = System.currentTimeMillis();
        AILog.d(TAG, "get city list time cost:" + (endTimestamp2 - endTimestamp));

        return contactInfosCombo;
    }

    /**
     * Serializes whatever the cache holds without loading it, so it returns an empty array until
     * contacts have been loaded.
     */
    public JSONArray getJsonArray(Context ctx) throws JSONException {
        long st = System.currentTimeMillis();
        JSONArray contactsJsonArray = new JSONArray();
        int size = mContactInfosCombo.size();

        for (int i = 0; i < size; i++) {
            ContactInfo contactInfo = mContactInfosCombo.valueAt(i);
            contactsJsonArray.put(contactInfo.toJson());
        }
        long et = System.currentTimeMillis();
        AILog.d(TAG, "convert contacts to json time cost:" + (et - st));
        return contactsJsonArray;
    }

    private ContactNameNormUtils mContactNameNormUtils;

    /**
     * Asks the normalizer once for the whole set of distinct names, then gives each contact the
     * comma-separated result for its name as an array, e.g. "a,b" becomes [a, b]; a contact
     * without a result gets a one-element array holding the empty string. The normalizer is
     * created on first use and kept for later refreshes.
     */
    private void fillNameNorm(Context ctx) {
        Set<String> contactsNameSet = getNameSet();

        if (mContactNameNormUtils == null) {
            mContactNameNormUtils = new ContactNameNormUtils(ctx);
        }

        Map<String, String> addNormMap = null;

        long ts = System.currentTimeMillis();
        addNormMap = mContactNameNormUtils.getNameNormResult(contactsNameSet);

        ts = System.currentTimeMillis() - ts;
        AILog.d(TAG, "Name Norm cost time: " + ts);

        ts = System.currentTimeMillis();
        //将联系人的别名填充到集合里面
        for (int i = 0; i < mContactInfosCombo.size(); i++) {
            ContactInfo contact = mContactInfosCombo.valueAt(i);
            String key = contact.getName();
            String normStr = addNormMap.get(key);
            if (!TextUtils.isEmpty(normStr)) {
                contact.setNameNorm(normStr.split(","));
            } else {
                contact.setNameNorm(new String[]{""});
            }
        }

        ts = System.currentTimeMillis() - ts;
        AILog.d(TAG, "Normed Name fill cost: " + ts);
    }

    //获取所有联系人名字的集合
    private Set<String> getNameSet() {
        // Contacts sharing a name collapse into one entry, so the normalizer sees each name once.
        Set<String> nameSet = new HashSet<String>();
        for (int i = 0; i < mContactInfosCombo.size(); i++) {
            ContactInfo contact = mContactInfosCombo.valueAt(i);
            nameSet.add(contact.getName());
        }
        return nameSet;
    }

    /**
     * Collects every display name and every normalized name; since contacts without normalized
     * names carry a single empty string, the set also holds "" whenever such a contact exists.
     */
    public Set<String> getNormNameSet() {
        Set<String> normNameSet = new HashSet<String>();
        for (int i = 0; i < mContactInfosCombo.size(); i++) {
            ContactInfo contact = mContactInfosCombo.valueAt(i);
            normNameSet.add(contact.getName());
            for (String normName : contact.getNameNorm()) {
                normNameSet.add(normName);
            }
        }
        return normNameSet;
    }
}
