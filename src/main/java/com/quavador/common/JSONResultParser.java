/*
 * Parses one JSON result string in the constructor, copying top-level ids and the fields under
 * result, including its post and semantics.request.param objects, into fields. The other getters
 * return these fields as they were stored. Every field is first set to a default, so keys that are
 * absent, or that are reached after a parse failure, keep that default; a JSONException is
 * printed, not thrown. getNBestRec is the one getter that computes: it removes duplicate
 * candidates or falls back to rec.
 */
package com.quavador.common;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultParser {
	private JSONObject json;
	private JSONObject result;

	private JSONObject sem;
	private JSONObject semantics;

	private JSONArray nbestSem;
	private String[] nbest;

	private String rec = null;
	private String variant = null;
	private String rawRec = null;
	


	/**
	 * Stays -1.0 when result is absent or has no conf.
	 */
	private double conf;
	private double[] nbestConf;

	private String version = "", asrVersion = "";
	private String applicationId = "";
	private String audioUrl = "";
	/**
	 * Defaults to 1; a top-level eof is read first, and result.eof overrides it when present.
	 */
	private int eof;
	private String recordId = "";
	private String sessionId = "";
	private String userId = "";
	private String error = "", info = "";
	private int errId = -1;

	private int forceout;
	/**
	 * optDouble yields NaN when result exists but lacks RTF, replacing the -1.0 default.
	 */
	private double rtf;
	private int viteVad;
	private String sex = "";
	private String emotion = "";
	/**
	 * wavTime and sysTime stay -1 only when there is no result object; once result exists, optInt
	 * turns a missing wavtime or systime into 0.
	 */
	private int wavTime;
	private int sysTime;
	private String input = "";

	private String appName = "";
	private String pinyin = "";

	public JSONResultParser(String json) {
		rec = null;
		variant = null;
		rawRec = null;

		version = "";
		asrVersion = "";
		userId = "";
		applicationId = "";
		sessionId = "";
		recordId = "";
		audioUrl = "";

		error = "";
		info = "";

		sex = "";
		emotion = "";

		sem = null;
		input = "";

		appName = "";
		pinyin = "";

		nbest = null;
		nbestSem = null;
		result = null;

		semantics = null;

		conf = -1.0;
		rtf = -1.0;
		nbestConf = null;

		wavTime = -1;
		sysTime = -1;

		errId = -1;

		eof = 1;
		forceout = 0;
		viteVad = 0;

		try {
			// A string that is not a JSON object throws here, leaving json null and every field at
			// its default.
			this.json = new JSONObject(json);

			version = this.json.optString("version");
			applicationId = this.json.optString("applicationId");
			userId = this.json.optString("userId");
			sessionId = this.json.optString("sessionId");
			recordId = this.json.optString("recordId");
			audioUrl = this.json.optString("audioUrl");

			eof = this.json.optInt("eof", 1);

			if (this.json.has("result")) {
				// getJSONObject throws if result is not an object, which ends parsing with only
				// the top-level fields filled.
				result = this.json.getJSONObject("result");
				if (result != null) {
					if (result.has("rec")) {
						rawRec = result.optString("rec", null);
						if (rawRec != null) {
							// rec is rawRec with every space removed, so "ni hao" becomes "nihao";
							// it stays null when result has no rec.
							rec = rawRec.replaceAll(" ", "");
						}

					}

					pinyin = result.optString("pinyin");

					if (result.has("var")) {
						// variant stays null unless result has var, unlike the string fields that
						// default to an empty string.
						variant = result.optString("var");
					}

					if (result.has("eof")) {
						eof = result.optInt("eof", 1);
					}

					JSONArray nbests = result.optJSONArray("nbest");
					// An empty nbest array is treated as missing, which leaves nbest null so
					// getNBestRec falls back to rec.
					if (nbests != null && nbests.length() > 0) {
						nbest = new String[nbests.length()];
						for (int i = 0; i < nbests.length(); i++) {
							nbest[i] = nbests.getString(i);
						}
					}

					JSONArray nbestsconf = result.optJSONArray("nbest_conf");
					if (nbestsconf != null && nbestsconf.length() > 0) {
						nbestConf = new double[nbestsconf.length()];
						for (int i = 0; i < nbestsconf.length(); i++) {
							nbestConf[i] = nbestsconf.getDouble(i);
						}
					}

					conf = result.optDouble("conf", -1.0);

					asrVersion = result.optString("version");

					sysTime = result.optInt("systime");

					wavTime = result.optInt("wavtime");

					forceout = result.optInt("forceout");

					rtf = result.optDouble("RTF");

					viteVad = result.optInt("vite_vad");

					JSONObject post = result.optJSONObject("post");
					if (post != null) {
						// These four stay at their defaults, null or empty, unless result has a
						// post object.
						nbestSem = post.optJSONArray("nbest_sem");
						sem = post.optJSONObject("sem");
						emotion = post.optString("emotion");
						sex = post.optString("sex");
					}

					semantics = result.optJSONObject("semantics");
					if (semantics != null) {
						JSONObject request = semantics.optJSONObject("request");
						if (request != null) {
							JSONObject param = request.optJSONObject("param");
							if (param != null) {
								appName = param.optString("应用名");
							}
						}
					}

					input = result.optString("input");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

	}

	public String getAppName() {
		return appName;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getAsr_version() {
		return asrVersion;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public double getConf() {
		return conf;
	}

	public String getEmotion() {
		return emotion;
	}

	public int getEof() {
		return eof;
	}

	public int getErrId() {
		return errId;
	}

	public String getError() {
		return error;
	}

	public int getForceout() {
		return forceout;
	}

	public String getInfo() {
		return info;
	}

	public String getInput() {
		return input;
	}

	public JSONObject getJSON() {
		return json;
	}

	/**
	 * Keeps the first occurrence of each candidate in its order, so [a, b, a] gives [a, b]; with
	 * no nbest the result is a one-element array holding rec, which may be null.
	 */
	public String[] getNBestRec() {
		String[] tmpNBest;
		if (nbest != null && nbest.length > 0) {
			String[] temp = nbest;

			// 防止出现多候选词重复
			List tempList = new LinkedList();
			for (int i = 0; i < temp.length; i++) {
				if (!tempList.contains(temp[i])) {
					tempList.add(temp[i]);
				}
			}

			tmpNBest = (String[]) tempList.toArray(new String[tempList.size()]);

		} else {
			tmpNBest = new String[] { rec };
		}
		return tmpNBest;

	}

	public JSONArray getNbestSem() {
		return nbestSem;
	}

	public double[] getNbestconf() {
		return nbestConf;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getRawRec() {
		return rawRec;
	}

	public String getRec() {
		return rec;
	}

	public String getRecordId() {
		return recordId;
	}

	public JSONObject getResult() {
		return result;
	}

	public JSONObject getResultJSON() {
		// Returns the same object as getResult.
		return result;
	}

	public double getRtf() {
		return rtf;
	}

	/**
	 * 返回post中的sem语义
	 */
	public JSONObject getSem() {
		return sem;
	}

	public JSONObject getSemantics() {
		return semantics;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getSex() {
		return sex;
	}

	public int getSystime() {
		return sysTime;
	}

	public String getUserId() {
		return userId;
	}

	public String getVar() {
		return variant;
	}

	public String getVersion() {
		return version;
	}

	public int getViteVad() {
		return viteVad;
	}

	public int getWavtime() {
		return wavTime;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
