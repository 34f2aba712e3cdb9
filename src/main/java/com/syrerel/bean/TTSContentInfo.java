/*
 * Holds the state of one spoken exchange: the domain, operation and text to be spoken, an
 * interactive state, an SMS body, a sequence number and a list of candidate contacts. Contacts are
 * appended through chained addContacts overloads, each building on the shorter one, and
 * selectContacts narrows the list to the chosen entry. reset prepares the object for the next
 * exchange. ContactBean is Parcelable so a single contact can be passed between Android
 * components. Its equality follows dlgContactId when both sides have one, and the name otherwise.
 */
package com.syrerel.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * TTS语音对应的命令文本信息
 */
public class TTSContentInfo {

    private String domain; // 对应的领域
    private String operation; // 操作指令
    private String output; // TTS播报文字

    /**
     * Created in both constructors, so it is never null. reset and selectContacts empty or shrink
     * this same list in place rather than replacing it.
     */
    private ArrayList<ContactBean> mContactLists; // 满足联系的列表

    /**
     * Null until set. reset does not clear it, so it carries over from one exchange to the next.
     */
    private String mSMSContent = null; // 需要发送的短信内容

    /**
     * Starts at STATE_TTS_NORMAL. Like the SMS body, reset leaves it as it is.
     */
    private TTSIntractiveState mTTSState = TTSIntractiveState.STATE_TTS_NORMAL;

    /**
     * Each constant carries a fixed int that getValue returns. That int is independent of the
     * ordinal, so reordering the constants does not change it.
     */
    public enum TTSIntractiveState {
        STATE_TTS_NORMAL(7),
        STATE_TTS_GOODBYE(11),
        STATE_TTS_HELLO(14),
        STATE_TTS_UI_INPUT(15),
        STATE_TTS_NOSIM(16),
        STATE_TTS_ON_ERROR(21),
        STATE_TTS_CALL(30),
        STATE_TTS_SMS(31),
        STATE_TTS_SMS_SNT(32);

        private int value;

        private TTSIntractiveState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 0 by default and set back to 0 by reset.
     */
    private int seq_inv;

    public TTSContentInfo() {
        mContactLists = new ArrayList<>();
    }

    public TTSContentInfo(String domain, String operation, String output) {
        mContactLists = new ArrayList<>();
        this.domain = domain;
        this.operation = operation;
        this.output = output;
    }

    public ArrayList<ContactBean> getContactLists() {
        return mContactLists;
    }

    /**
     * Builds a contact from the four fields and appends it without checking for duplicates. It
     * returns the contact so the longer overloads can fill more fields on the same object.
     */
    public ContactBean addContacts(String name, String num, String photoThumbUrl, String callerloc) {
        ContactBean contacts = new ContactBean();
        contacts.name = name;
        contacts.num = num;
        contacts.photoThumbUrl = photoThumbUrl;
        contacts.callerloc = callerloc;
        mContactLists.add(contacts);
        return contacts;
    }

    /**
     * Goes through the four-field overload, so the contact is already in the list when operator is
     * set.
     */
    public ContactBean addContacts(String name, String num, String photoThumbUrl, String callerloc,String operator) {
        ContactBean contacts = addContacts(name, num, photoThumbUrl, callerloc);
        contacts.operator = operator;
        return contacts;
    }

    public ContactBean addContacts(String name, String num, String photoThumbUrl, String callerloc,String operator, String dlgContactId) {
        ContactBean contacts = addContacts(name, num, photoThumbUrl, callerloc, operator);
        contacts.dlgContactId = dlgContactId;
        return contacts;
    }

    /**
     * Keeps only the contact at index. For example, picking 1 from [A, B, C] leaves [B] and
     * returns B. An out-of-range index throws from get before clear runs, so the list is then left
     * unchanged.
     */
    public ContactBean selectContacts(int index) {
        ContactBean contacts = mContactLists.get(index);
        mContactLists.clear();
        mContactLists.add(contacts);
        return contacts;
    }

    public String getmSMSContent() {
        return mSMSContent;
    }

    public void setmSMSContent(String mSMSContent) {
        this.mSMSContent = mSMSContent;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setTTSState(TTSIntractiveState state) {
        this.mTTSState = state;
    }

    /**
     * Sets the state first and the text second, so both are set together by a single call.
     */
    public void setOutput(String value, TTSIntractiveState state) {
        setTTSState(state);
        setOutput(value);
    }

    public TTSIntractiveState getTTSState() {
        return mTTSState;
    }

    public int getSeq_inv() {
        return seq_inv;
    }

    public void setSeq_inv(int seq_inv) {
        this.seq_inv = seq_inv;
    }

    @Override
    public String toString() {
        // The contact list prints through ArrayList.toString, which uses ContactBean.toString for
        // each entry.
        String tmp = "[domain:" + domain + " ," + "operation:" + operation + " ," + "output:" + output + " ,"
                + mContactLists + "]";
        return tmp;
    }

    /**
     * 重置信息
     */
    public void reset() {
        // domain, mSMSContent and mTTSState are not touched here.
        operation = null;
        output = null;
        seq_inv = 0;
        mContactLists.clear();
    }

    public static class ContactBean implements Parcelable {

        public String name;// 联系人名字
        public String num; // 联系人电话
        public String photoThumbUrl; // 联系人头像路径
        public String callerloc; // 联系人手机号位置
        public String operator;  // 联系人运营商
        public String dlgContactId; // 联系人ID，非空时用于比较联系人

        /**
         * Reads the six strings in the same order writeToParcel writes them. Adding a field means
         * changing both methods in step.
         */
        public static final Creator<ContactBean> CREATOR = new Creator<ContactBean>() {

            @Override
            public ContactBean[] newArray(int size) {
                return new ContactBean[size];
            }

            @Override
            public ContactBean createFromParcel(Parcel source) {
                ContactBean mContactBean = new ContactBean();
                mContactBean.name = source.readString();
                mContactBean.num = source.readString();
                mContactBean.photoThumbUrl = source.readString();
                mContactBean.callerloc = source.readString();
                mContactBean.operator = source.readString();
                mContactBean.dlgContactId = source.readString();
                return mContactBean;
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(num);
            dest.writeString(photoThumbUrl);
            dest.writeString(callerloc);
            dest.writeString(operator);
            dest.writeString(dlgContactId);
        }

        @Override
        public String toString() {
            return "ContactBean [name=" + name + ", num=" + num + ", photoThumbUrl=" + photoThumbUrl + ", callerloc=" + callerloc + ", operator=" + operator + ", dlgContactId=" + dlgContactId + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o instanceof ContactBean) {
                ContactBean cb = (ContactBean) o;
                String id1 = this.dlgContactId;
                String id2 = cb.dlgContactId;
                if (id1 != null && id2 != null) {
                    return id1.equals(id2);
                } else {
                    return this.name.equals(cb.name);
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // equals() may match on the id or on the name, so only a constant hash stays consistent with it
            return 0;
        }
    }
}
