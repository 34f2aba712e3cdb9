/*
 * Holds one phone number with its caller city, carrier, type and tag, and serializes them to JSON.
 * setNumber normalizes the number. setCallerlocAndOperator then looks up the carrier from the
 * number's first three digits in OPERATOR_MAP, so it must follow setNumber.
 */
package com.syrerel.bean;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneInfo {
    /**
     * Matches a leading +86 or a single bracket or whitespace character, and replaceAll removes
     * every match; for example, "+86 138 0000 0000" becomes "13800000000".
     */
    public static final String PHONE_REGEX = "(^(\\+86)|[\\(\\)-[\\s]])";
    private static final String provinces = "(山东|江苏|安徽|浙江|福建|上海|广东|广西|海南|湖北|湖南|河南|江西|北京|天津|河北|山西|内蒙古|宁夏|新疆|青海|陕西|甘肃|四川|云南|贵州|西藏|重庆|辽宁|吉林|黑龙江)";
    /**
     * All string fields start empty rather than null, so toString and toJson print empty values
     * for unset fields.
     */
    private String num = "";
	private String callerCity ="";
    private String operator = "";
    private String num_type = "";
    private String num_flag = "";

    /**
     * Maps a three-digit number prefix to a carrier name; a prefix that is not listed yields null.
     */
    Map<String, String> OPERATOR_MAP = new HashMap<String, String>() {{ put("130", "联通");
        put("131", "联通");
        put("132", "联通");
        put("133", "电信");
        put("134", "电信");
        put("134", "移动");
        put("135", "移动");
        put("136", "移动");
        put("137", "移动");
        put("138", "移动");
        put("139", "移动");
        put("145", "联通");
        put("147", "移动");
        put("150", "移动");
        put("151", "移动");
        put("152", "移动");
        put("153", "电信");
        put("155", "联通");
        put("156", "联通");
        put("157", "移动");
        put("158", "移动");
        put("159", "移动");
        put("180", "电信");
        put("181", "电信");
        put("182", "移动");
        put("183", "移动");
        put("185", "联通");
        put("186", "联通");
        put("187", "移动");
        put("188", "移动");
        put("189", "电信");
    } };


	public String getNumber() {
		return num;
	}

	public void setNumber(String number) {
        // A null or empty number leaves the previous value, initially empty, in place.
        if (!TextUtils.isEmpty(number)) {
		this.num = number.replaceAll(PHONE_REGEX, "");
        }
	}

	public String getCallerCity() {
		return callerCity;
	}

	public void setCallerCity(String callerCity) {
		this.callerCity = callerCity;
	}
	
	public String  getOperator() {
        return operator;
    }

    public String getType() {
		return num_type;
	}

	public void setType(String type) {
        this.num_type = type;
    }

	public String getFlag() {
		return num_flag;
	}

    public void setFlag(String flag) {
        this.num_flag = flag;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setCallerlocAndOperator(String area) {
        // An empty area keeps the existing city, but the carrier is always replaced and becomes
        // null for an unlisted prefix. substring(0, 3) needs at least three characters in num, so
        // setNumber must have stored them first.
        if (!TextUtils.isEmpty(area)) {
            callerCity = area;
        }
		this.operator = OPERATOR_MAP.get(this.num.substring(0, 3));
	}

    public void setTypeAndTagByTypeId(int typeId) {
        /**
         * type_id: 联系人类型. 1.家庭; 2.手机; 3.工作; 10.其他单位; 12.其他手机; 17.工作手机;
         */
        switch (typeId) {
            case 1:
                this.num_flag = "家庭";
                break;
            case 2:
            case 12:
                this.num_type="手机";
                break;
            case 10:
            case 3:
                this.num_flag = "工作";
                break;
            case 17:
                this.num_type = "手机";
                this.num_flag = "工作";
                break;
        }
    }
	

    @Override
    public String toString() {
        return "number: " + num + " callerloc: " + callerCity + " operator: " + operator
                + " num_type: " + num_type + " num_flag: " + num_flag;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("num", this.num);
        jsonObj.put("callerloc", this.callerCity);
        jsonObj.put("operator", this.operator);
        jsonObj.put("num_type", this.num_type);
        jsonObj.put("num_flag", this.num_flag);
        return jsonObj;
    }
}
