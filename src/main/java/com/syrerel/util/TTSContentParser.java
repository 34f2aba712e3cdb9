/*
 * Parses a dialogue result JSON into a shared TTSContentInfo and turns it into call states for a
 * ParserResultCallback. The single instance from getInstance needs setTTSContentInfo before any
 * other call, because every method reads or fills that object. parserJson resets the info and
 * fills operation, output, sequence value and contacts. parse then reads the domain and operation
 * back from the info and, only for the phone-call domain, picks a MakeCallState for
 * makeCallDomain. The incoming-call methods skip parsing and report ringing, answered and hung-up
 * states through incomingCallDomain.
 */
package com.syrerel.util;

import android.text.TextUtils;

import com.syrerel.MyApplication;
import com.syrerel.bean.ContactInfo;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.model.ContactsData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支持解析的domain标签：打电话、发信信息、回复短信、导航
 */
public class TTSContentParser {

    private static final String TAG = "TTSContentParser";

    /**
     *根据不同的动作，应用不同的提示
     */
    public enum MakeCallState{
        STATE_SHOW_TIP,         // 提示信息
        STATE_INTERACTIVE,      // 列表交互
        STATE_ASK,              // 是否需要拨打
        STATE_ASK_MULTIPLE,     // 问题只一个，但是联系人有2个或者以上
        STATE_SELECT,           // 从多个联系人中选择
        STATE_CALL_CANCELABLE,  // 拨号后播报提示可挂断
    }

    /**
     *  进入电话窗口的状态
     */
    public enum IncomingCallState{
        STATE_WAITING,          // 来电等待
        STATE_ANSWERED,         // 接听状态
        STATE_END,              // 挂断状态
    }

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TTSContentParser mTTSContentParser;

    /**
     * Filled by parserJson and read by parse and the incoming-call methods. It must be set through
     * setTTSContentInfo first, or those methods dereference null.
     */
    private TTSContentInfo mTtsContentInfo;
    /**
     * When null, parse and the incoming-call methods return without doing anything.
     */
    private ParserResultCallback mParserResultCB;

    private TTSContentParser() {

    }
    /*
     * 获取单例对象，用于解析json
     */
    public static synchronized TTSContentParser getInstance() {
        // getInstance is synchronized, so calls racing at start-up still share one instance.
        if (mTTSContentParser == null) {
            mTTSContentParser = new TTSContentParser();
        }
        return mTTSContentParser;
    }

    public void setTTSContentInfo(TTSContentInfo ttsContentInfo) {
        mTtsContentInfo = ttsContentInfo;
    }

    /**
     * 解析结果json，填充到TTSContentInfo
     * @param resultJso
     * @param domain
     */
    public void parserJson(JSONObject resultJso, String domain) {
        // Resets first so that values from the previous result do not carry over, since the loop
        // below only appends contacts.
        mTtsContentInfo.reset();
        String operation = resultJso.optString("operation");
        String output = resultJso.optString("output");
        JSONArray resultJsonArray = resultJso.optJSONArray("contacts");
        // optInt gives 0 when "seq_inv" is absent or not numeric, and optString gives an empty
        // string for missing keys.
        int seq_inv = resultJso.optInt("seq_inv");
        mTtsContentInfo.setOperation(operation);
        mTtsContentInfo.setOutput(output);
        mTtsContentInfo.setSeq_inv(seq_inv);


        if (resultJsonArray != null) {
            try {
                for (int i = 0; i < resultJsonArray.length(); i++) {
                    // The cast assumes each array element is a JSON object.
                    JSONObject contactJso = (JSONObject) resultJsonArray.get(i);
                    // name为空时num即为姓名
                    String name = contactJso.optString("name");
                    String num = contactJso.optString("num");
                    String callerloc = contactJso.optString("callerloc");
                    String operator = contactJso.optString("operator");
                    String dlgContactId = contactJso.optString("contact_id");

                    // A contact such as {"name":"","num":"12345"} is stored with name "12345".
                    if (TextUtils.isEmpty(name)) {
                        name = num;
                    }
                    String photoThumbUrl = null;
                    // The domain argument only chooses per-contact enrichment here; parse later
                    // reads the domain stored in the info object. For the phone-call domain, a
                    // local contact lookup by number supplies the photo thumbnail, and other
                    // domains leave it null.
                    if("打电话".equals(domain)) {
                        // 查询本地联系人
                        ContactInfo contactInfo = ContactsData.getInstance().queryContactsByNumber(MyApplication.getContext(),num);
                        photoThumbUrl = contactInfo.getPhotoThumbUri();
                    }else if("发短信".equals(domain) || "回复短信".equals(domain)){
                        // For the two SMS domains the top-level "msg" is copied once per contact,
                        // always the same value. getString throws JSONException when "msg" is
                        // absent, which jumps to the catch and leaves the remaining contacts
                        // unadded.
                        mTtsContentInfo.setmSMSContent(resultJso.getString("msg"));

                    }

                    mTtsContentInfo.addContacts(name, num, photoThumbUrl, callerloc, operator, dlgContactId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public TTSContentInfo getTTSContentInfo() {
        return mTtsContentInfo;
    }

    public void setTTSParserResultCallback(ParserResultCallback parserResultCB) {
        mParserResultCB = parserResultCB;
    }

    /**
     * 解析结果
     */
    public void parse() {
        if(mParserResultCB != null) {
            // The domain comes from the info object, not from the argument given to parserJson.
            String domain = mTtsContentInfo.getDomain();
            String output = mTtsContentInfo.getOutput();
            AILog.d(TAG, "parse():" + mTtsContentInfo);
            if ("打电话".equals(domain)) {  // 电话
                String operation = mTtsContentInfo.getOperation();
                // SHOW_TIP is also the result for any operation string that none of the branches
                // below matches.
                MakeCallState state = MakeCallState.STATE_SHOW_TIP;

                ArrayList<TTSContentInfo.ContactBean> contactLists = mTtsContentInfo.getContactLists();
                int size = contactLists.size();
                // The operation maps to a state. Exit or null gives SHOW_TIP and dial gives
                // CALL_CANCELABLE. Interact depends on contact count, so two contacts give
                // ASK_MULTIPLE. Screen select gives SELECT.
                if(operation == null || "退出".equals(operation)) {
                    // 退出，提示用户功能

                    state = MakeCallState.STATE_SHOW_TIP;
                }else if("拨号".equals(operation)){
                    // 拨号
                    state = MakeCallState.STATE_CALL_CANCELABLE;

                }else if("交互".equals(operation)){
                    // 询问联系人
                    if(size > 1){
                        // 大于一个当成一个一个提问
                        state = MakeCallState.STATE_ASK_MULTIPLE;

                    }
                    else if(size == 1){
                        // Exactly one contact, so the user is asked whether to call it.
                        state = MakeCallState.STATE_ASK;

                    }else{
                        // No contacts, so the flow falls back to list interaction.
                        state = MakeCallState.STATE_INTERACTIVE;
                    }
                }else if("屏幕选择".equals(operation)){
                    // 选择

                    state = MakeCallState.STATE_SELECT;
                }

                // Only the phone-call domain reaches the callback; the other domain branches below
                // are empty, so parse does nothing for them.
                mParserResultCB.makeCallDomain(state,output,contactLists);
            }else if("发短信".equals(domain)){ // 发信息

            }else if("导航".equals(domain)){   // 导航

            }else if("发微信".equals(domain)){  // 发微信
            }else if("几点了".equals(domain)){  // 时钟
            }else if("播放音乐".equals(domain)){   // 播放歌曲

            }else if("查找我的手机".equals(domain)){ // 查找手机
            }
        }
    }
    /**
     * 来电设置
     * @param callInfo
     */
    public void incomingCallReceived(TTSContentInfo.ContactBean callInfo) {
        if(mParserResultCB != null){
            String output = mTtsContentInfo.getOutput();
            // A ringing call is reported as waiting, with the caller's contact and the output text
            // of the last parsed result.
            mParserResultCB.incomingCallDomain(IncomingCallState.STATE_WAITING,output,callInfo);
        }
    }

    /**
     * 接听
     */
    public void incomingCallOffHook() {
        if (mParserResultCB != null) {
            String output = mTtsContentInfo.getOutput();
            // The answered and end states pass a null contact, so receivers must accept null
            // there.
            mParserResultCB.incomingCallDomain(IncomingCallState.STATE_ANSWERED, output, null);
        }
    }

    /**
     * 挂断
     */
    public void incomingCallEnd() {
        if (mParserResultCB != null) {
            String output = mTtsContentInfo.getOutput();
            mParserResultCB.incomingCallDomain(IncomingCallState.STATE_END, output, null);
        }
    }

    /**
     * 解析结果回调
     */
    public interface ParserResultCallback {
        /**
         * Called by parse with the chosen state, the output text to speak and the info object's
         * contact list.
         */
        void makeCallDomain(MakeCallState state, String output, ArrayList<TTSContentInfo.ContactBean> contactLists);
        /**
         * Called by the three incoming-call methods; incomingCallInfo is non-null only for
         * STATE_WAITING.
         */
        void incomingCallDomain(IncomingCallState state, String output,TTSContentInfo.ContactBean incomingCallInfo);
    }
}
