/*
 * Builds EBNF grammar text and normalizes names for it. generateEbnfFile reads a template from the
 * app's assets and splices contact, app and city alternatives into the lines that carry
 * placeholder tokens. formatConatcts produces the contact alternatives by joining the names held
 * by ContactsData with "|". processName cleans a name in two passes: it drops disallowed
 * characters and upper-cases, then inserts spaces where letters, digits and other characters meet.
 * The class is a lazily created singleton and keeps no mutable state.
 */
package com.syrerel.util;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.syrerel.bean.ContactInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.model.ContactsData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GrammarHelper {
    private String en_Empty = " ";
    private String cn_Empty = "\u00A0";

    private static GrammarHelper sGrammarHelper;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized  static GrammarHelper getInstance(){
        if(sGrammarHelper == null){
            sGrammarHelper = new GrammarHelper();
        }
        return sGrammarHelper;
    }

    private GrammarHelper(){
    }


    /**
     * Placeholder tokens looked for in template lines. Once spaces are stripped, each token must
     * be followed directly by ';', otherwise the token text stays in the output.
     */
    private final static String CONTACTS_HOLDER = "#CONTACTS#";
    private final static String APPS_HOLDER = "#APPS#";
    private final static String CITYS_HOLDER = "#LOC_CITYS#";
    private final static String CONTACTS_ONECHAR_HOLDER = "#CONTACTS_ONECHAR#";

    /**
     * Negated class: processNotcnEnNumber deletes each character not listed inside the brackets,
     * so punctuation such as '-' or '.' disappears.
     */
    private final static String REGEX_NOT_CN_EN_NUM_PATTERN = "[^A-Za-z0-9^\u4E00-\u9FA5^\\s]";

    private static final String TAG = "GrammarHelper";

    /**
     * Returns the template with its placeholders filled, or null if the asset cannot be opened or
     * read. Lines are read as UTF-8, and each output line ends with "\n". A placeholder line is
     * rebuilt as its prefix with all spaces removed, then the value, then ";". Example: "$name =
     * #CONTACTS#;" with contacts "A|B" becomes "$name=A|B;". Because of the continue statements,
     * only the first matching placeholder in a line is handled.
     */
    public String generateEbnfFile(Context mContext, String cityList, String contacts, String appName, String filename) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        try {
            br = new BufferedReader(new InputStreamReader(mContext.getAssets().open(filename), Charset.forName("UTF-8")));
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.contains(CONTACTS_HOLDER)) {
                    line = line.replaceAll(" ","");
                    // The pattern is a regex, but neither '#' nor ';' is special, so token and
                    // semicolon match literally.
                    line = line.replaceAll(CONTACTS_HOLDER+";","");
                    sb.append(line).append(contacts).append(";\n");
                    continue;
                }

                if (line.contains(APPS_HOLDER)) {
                    line = line.replaceAll(" ","");
                    line = line.replaceAll(APPS_HOLDER+";","");
                    sb.append(line).append(appName).append(";\n");
                    continue;
                }

                if (line.contains(CITYS_HOLDER)) {
                    line = line.replaceAll(" ","");
                    line = line.replaceAll(CITYS_HOLDER+";","");
                    sb.append(line).append(cityList).append(";\n");
                    continue;
                }

                sb.append(line + "\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
            AILog.e(TAG, "Template file " + filename + " not found, Pls fix this !");
            return null;
        } finally {
            // Closing in finally releases the asset stream on both the success and the failure
            // path.
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return sb.toString();
    }

    /**
     * Joins every name in ContactsData's normalized name set with "|", in the set's iteration
     * order; for example {"LI","WANG"} gives "LI|WANG". An empty set gives "".
     */
    public String formatConatcts(LongSparseArray<ContactInfo> contactInfosCombo){
        StringBuilder sb = new StringBuilder();

        Set<String> contactsGrammarSet = ContactsData.getInstance().getNormNameSet();
        for (Object ss : contactsGrammarSet.toArray()) {

            sb.append(ss).append("|");
        }
        // Drops the trailing separator left by the loop.
        if(sb.length() > 1 )
            return sb.deleteCharAt(sb.length() - 1).toString();

        return sb.toString();
    }
    /**
     * Example: "abc-123张三" loses the '-' and becomes "ABC123张三", then spacing turns it into "ABC
     * 123 张三".
     */
    public String processName(String name) {
        String processName = formatDiffTypeTextFillChar(processNotcnEnNumber(name), en_Empty);
        return processName;
    }

    /**
     * Turns each U+00A0 no-break space into a plain space before trimming, because String.trim
     * only strips characters up to U+0020. Null or empty input gives "".
     */
    public String trimFullWidthSpace(String text) {
        return TextUtils.isEmpty(text) ? "" : text.replaceAll(cn_Empty,en_Empty).trim();
    }

    //不同类型字符串间填充空格
    private String formatDiffTypeTextFillChar(String name, String emptyChar) {
        // Inserts emptyChar before a character whose class differs from the previous one. The
        // classes are the 'A'..'z' range, digits, and everything else. Two "other" characters in a
        // row, such as two ideographs, stay joined. An existing space on either side suppresses
        // the insert, so no double separator appears.
        StringBuffer formatName = new StringBuffer();
        char preC = 0, c;
        for (int i = 0, len = name.length(); i < len; i++) {
            c = name.charAt(i);
            // The first character and every space are copied unchanged.
            if (i > 0 && c != ' ') {
                preC = name.charAt(i - 1);
                if (preC != ' ') {
                    if (c >= 'A' && c <= 'z') {
                        if (!(preC >= 'A' && preC <= 'z')) {
                            formatName.append(emptyChar).append(c);
                            continue;
                        }
                    } else if (c >= '0' && c <= '9') {
                        if (!(preC >= '0' && preC <= '9')) {
                            formatName.append(emptyChar).append(c);
                            continue;
                        }
                    } else if ((preC >= '0' && preC <= '9') || (preC >= 'A' && preC <= 'z')) {
                        formatName.append(emptyChar).append(c);
                        continue;
                    }
                }
            }
            formatName.append(c);
        }
        return formatName.toString();
    }

    private String processNotcnEnNumber(String fromText) {
        Pattern p = Pattern.compile(REGEX_NOT_CN_EN_NUM_PATTERN);
        //返回的字符串
        String records = fromText;
        Matcher matcher = p.matcher(fromText);
        records = matcher.replaceAll("");
        // Upper-cases with Locale.US so the result does not depend on the device locale.
        return records.toUpperCase(Locale.US);
    }
}
