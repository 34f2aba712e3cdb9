/*
 * Collects data from one voice interaction and turns it into JSON upload records posted through
 * the upload engine: a grammar id kept in SharedPreferences, a grammar text, a context id, a
 * dialog result and its request. One process-wide instance holds this data. Callers fill the
 * fields through the setters and generateContextId, then call uploadGrammar or uploadDialogResult,
 * which read those fields when they run. Both records share one envelope: source, user id from
 * Util.getDid, record id, application key and time, plus a params object with app and request
 * sections.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavador.common.Util;
import com.quavador.speech.AIUploadEngine;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录当前语音交互中产生的各种数据，用以上传的工具
 */
public class LogUploadHelper {

	private static final String KEY_GRAMMAR_ID = "grammar_id";

	public static final String TAG = "LogUploadHelper";

	/**
	 * Created once by getInstance; the SharedPreferences passed on any later call are ignored.
	 */
	static LogUploadHelper mInstance;

	SharedPreferences mSp;

	String grammarId;

	String contextId;

	String ebnf;

	/**
	 * Set through setDlgResult; uploadDialogResult reads its recordId and result members.
	 */
	JSONObject dlgResult;

	/**
	 * Held only for getDeviceInfo; neither upload method reads it.
	 */
	JSONObject deviceInfo;

	/**
	 * Sent as refText in the dialog upload's request section.
	 */
	JSONObject dlgRecRequest;

	private LogUploadHelper(SharedPreferences sp) {
		mSp = sp;
	}

	/**
	 * Synchronized so two threads cannot both see null and each build an instance.
	 */
	public synchronized static LogUploadHelper getInstance(
			SharedPreferences sp) {
		if (mInstance == null) {
			mInstance = new LogUploadHelper(sp);
		}
		return mInstance;
	}

	/**
	 * Checks the memory copy first. Only when it is null or empty is the stored value read, and an
	 * absent key gives "", so calls keep going to preferences until a non-empty id is set.
	 */
	public String getGrammarId() {
		if (TextUtils.isEmpty(grammarId)) {
			grammarId = mSp.getString(KEY_GRAMMAR_ID, "");
		}
		return grammarId;
	}

	public void setGrammarId(String gId) {
		grammarId = gId;
		// commit writes synchronously, so the id survives a restart and getGrammarId can reload it
		// from preferences.
		mSp.edit().putString(KEY_GRAMMAR_ID, grammarId).commit();
	}

	public String getEbnf() {
		return ebnf;
	}

	public void setEbnf(String ebnf) {
		this.ebnf = ebnf;
	}

	public void setDlgResult(JSONObject dlgResult) {
		this.dlgResult = dlgResult;
	}

	public String getContextId() {
		return contextId;
	}

	/**
	 * 生成一个contextId
	 */
	public String generateContextId() {
		// Replaces the previous id; uploadDialogResult sends whichever id this produced last.
		contextId = UUID.randomUUID().toString();
		return contextId;
	}

	public void setDeviceInfo(JSONObject deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void uploadGrammar(Context context) {

		JSONObject retJson = new JSONObject();

		try {
			retJson.put("source", "ADAPT_AIENGINE");
			retJson.put("userId", Util.getDid(context));
			// Reads the field rather than getGrammarId, so it sends whatever setGrammarId or an
			// earlier getGrammarId left in memory.
			retJson.put("recordId", grammarId);
			retJson.put("applicationId", Constant.APPKEY);
			retJson.put("time", Util.getCurrentTimeStamp());

			JSONObject paramObj = new JSONObject();
			JSONObject appObj = new JSONObject();
			appObj.put("userId", Util.getDid(context));
			appObj.put("applicationId", Constant.APPKEY);

			JSONObject requestObj = new JSONObject();
			requestObj.put("recordId", grammarId);
			requestObj.put("coreType", "cn.grammar");
			requestObj.put("ebnf", ebnf);

			paramObj.put("app", appObj);
			paramObj.put("request", requestObj);

			retJson.put("params", paramObj);

			AIUploadEngine.getInstance(context).postJSON(retJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void uploadDialogResult(Context context) {
		JSONObject retJson = new JSONObject();

		try {
			// setDlgResult must have been called first. optString yields "" when recordId is
			// missing, and a missing result member comes back as null.
			String recordId = dlgResult.optString("recordId");
			JSONObject resultJson = dlgResult.optJSONObject("result");

			retJson.put("source", "ADAPT_AIENGINE");
			retJson.put("userId", Util.getDid(context));
			retJson.put("recordId", recordId);
			retJson.put("applicationId", Constant.APPKEY);
			retJson.put("time", Util.getCurrentTimeStamp());

			JSONObject paramObj = new JSONObject();
			JSONObject appObj = new JSONObject();
			appObj.put("userId", Util.getDid(context));
			appObj.put("applicationId", Constant.APPKEY);

			JSONObject requestObj = new JSONObject();
			requestObj.put("contextId", contextId);
			requestObj.put("recordId", recordId);
			requestObj.put("coreType", "cn.sds");
			requestObj.put("refText", dlgRecRequest);

			paramObj.put("app", appObj);
			paramObj.put("request", requestObj);

			retJson.put("params", paramObj);
			// org.json's put removes the key when the value is null, so a dialog result without a
			// result member is uploaded with no "result" field.
			retJson.put("result", resultJson);

			AIUploadEngine.getInstance(context).postJSON(retJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public JSONObject getDeviceInfo() {
		return deviceInfo;
	}

	public void setNetWorkState(String type) {
		AIUploadEngine.getInstance(null).setNetWorkState(type);
	}

	public void setDlgRecResult(JSONObject dlgRec) {
		this.dlgRecRequest = dlgRec;
	}

}
