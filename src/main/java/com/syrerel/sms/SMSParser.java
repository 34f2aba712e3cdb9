/*
 * Turns an SMS sender and body into a display name, a verification-code phrase or a reading-time
 * estimate. parserName first looks the number up in a table read lazily from the phoneExtra.txt
 * asset, after stripping +86 and separators and cutting service prefixes to key length. If there
 * is no entry, operator, business and bank numbers fall back to a bracketed tag at the start or
 * end of the body, and anything else returns the number itself. getInstance opens the asset and
 * the first lookup reads and closes it, so the table is built once.
 */
package com.syrerel.sms;

import android.content.Context;
import android.text.TextUtils;

import com.syrerel.common.util.NumberFormatCNUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>@description: SMSParser
 *  按号码或短信内容中的【】标签解析发送方名称，并提取验证码
 */
public class SMSParser {

    /**
     * Filled in by String.format with a numeric prefix: 100 gives ^100\d+, which under matches()
     * needs the prefix plus at least one more digit, so 1008 matches but 100 alone does not.
     */
    private final String REGEX_START_NUM_FORMAT = "^%s\\d+";
    private final String REGEX = "[\\[【][^【】\\[\\]]+[】\\]]";
    /**
     * A tag in 【】 or [] with no brackets inside, anchored to the start; REGEX_END anchors the same
     * tag to the end, and the bracket styles may be mixed, as in [abc】.
     */
    private final String REGEX_START = "^[\\[【][^【】\\[\\]]+[】\\]]";
    private final String REGEX_END = "[\\[【][^【】\\[\\]]+[】\\]]$";
    private static SMSParser mSMSParser;
    private static final String PHONE_EXTRA = "phoneExtra.txt";
    /**
     * find() returns the leftmost match, so a body with both a leading and a trailing tag yields
     * the leading one.
     */
    private Pattern contentPattern = Pattern.compile(REGEX_START + "|" + REGEX_END);
    private final String REGEX_VERIFY_CODE = "验证码[是为]?[:：]?([\\d]+)";
    private Pattern verifyPattern = Pattern.compile(REGEX_VERIFY_CODE);

    private InputStream inputStream;

    private HashMap<String, String> phoneMap;

    public static void main(String str[]) {
        long subTime = System.currentTimeMillis();
    }

    private SMSParser() {

    }

    /**
     * Only the first call's Context is used. If the asset fails to open, the stream stays null,
     * the Scanner in queryNumber fails inside its try, and the table stays empty, so every number
     * lookup returns null.
     */
    public static SMSParser getInstance(Context cxt) {

        if (mSMSParser == null) {
            mSMSParser = new SMSParser();
            try {
                mSMSParser.inputStream = cxt.getAssets().open(PHONE_EXTRA);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return mSMSParser;
    }

    public String parserName(String number, String content) {
        String numberName = queryNumber(number);
        if (numberName != null) {
            return numberName;
        } else if (PHONENUMBER_TYPE.TYPE_NORMAL != getNumberType(number)) {
            String contentName = queryContent(content);
            if (contentName != null) {
                return contentName;
            }
        }
        return number;
    }

    /*
     * 号码（+86	-)按前缀查询对应名称
     */
    private String queryNumber(String number) {
        // Reads whitespace-separated token pairs, an all-digit key and then the next token as its
        // name; a non-digit key throws and ends loading with the pairs read so far. The stream is
        // closed either way and phoneMap is already non-null, so loading is never retried.
        if (phoneMap == null) {
            phoneMap = new HashMap<String, String>();
            Scanner scanner = null;
            try {
                scanner = new Scanner(inputStream);
                while (scanner.hasNext()) {
                    String key = scanner.next("(\\d+)");
                    String val = scanner.next("(.*)\\r*\\n*");
                    phoneMap.put(key, val);
                }
                System.out.println(phoneMap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    inputStream = null;
                }
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        //去掉前缀
        if (!TextUtils.isEmpty(number)) {
            number = number.replaceAll("(^(\\+86)|[\\(\\)-[\\s]])", "");
        }
        // number must be non-null here. Prefixes are cut to key length: 1001234 becomes 10012,
        // 1101 becomes 110 and 12345 becomes 123, while numbers starting with 9 are looked up
        // whole.
        if (number.matches(String.format(REGEX_START_NUM_FORMAT, 100))) {
            if (number.length() >= 5) {
                number = number.substring(0, 5);
            }
        } else if (number.matches(String.format(REGEX_START_NUM_FORMAT, 11))) {
            if (number.length() >= 3) {
                number = number.substring(0, 3);
            }
        } else if (number.matches(String.format(REGEX_START_NUM_FORMAT, 123))) {
            if (number.length() >= 3) {
                number = number.substring(0, 3);
            }
        } else if (number.matches(String.format(REGEX_START_NUM_FORMAT, 9))) {

        }
        return phoneMap.get(number);
    }

    public enum PHONENUMBER_TYPE {
        TYPE_NORMAL,
        TYPE_BUSINESS,
        TYPE_MOBILEOPERATOR,
        TYPE_BANK
    }

    /**
     * Checks prefixes in order after the same cleanup, so 1001234 is an operator number, 1069012 a
     * business number, 95123 a bank number, and anything else, such as a mobile number, is normal.
     */
    public PHONENUMBER_TYPE getNumberType(String number) {

        //去掉前缀
        if (!TextUtils.isEmpty(number)) {
            number = number.replaceAll("(^(\\+86)|[\\(\\)-[\\s]])", "");
        }
        if (number.matches(String.format(REGEX_START_NUM_FORMAT, 100))) {
            return PHONENUMBER_TYPE.TYPE_MOBILEOPERATOR;
        } else if (number.matches(String.format(REGEX_START_NUM_FORMAT, 106))) {
            return PHONENUMBER_TYPE.TYPE_BUSINESS;

        } else if (number.matches(String.format(REGEX_START_NUM_FORMAT, 9))) {
            return PHONENUMBER_TYPE.TYPE_BANK;

        }

        return PHONENUMBER_TYPE.TYPE_NORMAL;
    }

    private String queryContent(String smscontent) {
        Matcher m = contentPattern.matcher(smscontent);
        if (m.find()) {
            return m.group();
        }
        return null;
    }

    /**
     * Spaces are removed first, so 验证码 是 1234 still matches; group() returns the whole match with
     * its prefix, here 验证码是1234, and a body with no match comes back unchanged, spaces included.
     */
    public String queryVerifyFromContent(String smscontent) {
        if (smscontent == null) {
            return null;
        }
        String bakContent = smscontent.replaceAll(" ", "");
        Matcher m = verifyPattern.matcher(bakContent);
        if (m.find()) {
            return m.group();
        }
        return smscontent;
    }

    /**
     * Assumes 35 seconds per 150 characters, truncated to whole seconds: 300 characters give 70 s,
     * reported only by its largest unit as the minute phrase for 1, while under 5 characters give
     * 0 and the unknown-duration text.
     */
    public String caculateTimer(String content) {

        int lengthValue = content.length();

        int time = (int) (lengthValue * 35 / 150f);
        int s = time % 60;//秒
        int m = time / 60 % 60;//分钟
        int h = time / 60 / 60;//小时

        if (h > 0) {
            return "至少" + NumberFormatCNUtils.numberProcess(h) + "个小时";
        } else if (m > 0) {
            return "至少" + NumberFormatCNUtils.numberProcess(m) + "分钟";
        } else if (s > 0) {
            return NumberFormatCNUtils.numberProcess(s) + "秒";
        } else {
            return "时长不详";
        }
    }
}
