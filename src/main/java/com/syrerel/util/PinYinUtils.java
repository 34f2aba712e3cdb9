/*
 * Converts names that mix Chinese and Latin text into searchable keys: pinyin readings per
 * character via pinyin4j (lowercase, no tones, ü written as v), phone-keypad digits for those
 * readings, and every combination of the alternatives. Input is first stripped of punctuation and
 * whitespace by replaceString. convertToPinyins or convertToT9Numbers then return one inner list
 * of alternatives per position. combinationOf expands those lists into a comma-separated string or
 * a JSONArray, while getFirstLetter and the small predicates serve indexing and matching checks.
 */
package com.syrerel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;

public class PinYinUtils {

    /**
     * The String combinationOf appends this after every combination, the last one included, so its
     * results end with a comma.
     */
    public static final String COMBINATION_SEPERATOR = ",";

    public static final String PINYIN_CONNECTOR = ".";

    /**
     * Same character class that replaceString uses inline.
     */
    public static final String replaceRegEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s]";

    static final String TAG = PinYinUtils.class.getName();

    /**
     * Hyphens and spaces are dropped only from text, not from numText, so "138-0013 8000" contains
     * "1380013". Null text gives false.
     */
    public static boolean numberMatch(String text, String numText) {
        if(text != null) {
            return text.replace("-", "").replace(" ","").contains(numText);
        } else {
            return false;
        }
    }

    /**
     * The star allows zero digits, so an empty string counts as numeric; any sign, decimal point
     * or space makes the result false.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Maps 'a'..'z' to 'A'..'Z' by subtracting 32, the distance between the two ASCII cases; every
     * other character is returned unchanged.
     */
    public static char LOWERCASE(char ch) {
        if(ch <= 'z' && ch >= 'a'){
            ch  = (char) (ch - 32);
        }
        return ch;
    }

	/**
	 * Maps each character on its own, so a pinyin string keeps its length: "kuai" becomes "5824".
	 */
	private static String convertEnToT9Number(String en) {
        char[] enChars = en.toCharArray();
        StringBuffer sbf = new StringBuffer();
        for(char c : enChars) {
            sbf.append(getT9NumFromEnglishChar(c));
        }
		return sbf.toString();
	}
	/**
	 * Standard keypad layout, with 7 and 9 holding four letters each. Digits and all other
	 * characters fall through the default unchanged, so '5' stays '5'.
	 */
	private static char getT9NumFromEnglishChar(char c) {
		switch (c) {
		case 'a':  case 'b':  case 'c': case 'A': case 'B': case 'C':
				c = '2';  
		            break;  
		    case 'd':  case 'e':  case 'f': case 'D': case 'E': case 'F':
		    	c = '3';  
		            break;  
		    case 'g':  case 'h':  case 'i': case 'G': case 'H': case 'I':
		    	c = '4';  
		        break;  
		    case 'j':  case 'k':  case 'l': case 'J': case 'K': case 'L':
		    	c = '5';  
		    	break;  
		    case 'm':  case 'n':  case 'o': case 'M': case 'N': case 'O':
		    	c = '6';  
		            break;  
		    case 'p':  case 'q':  case 'r':  case 's': case 'P': case 'Q': case 'R': case 'S':
		    	c = '7';  
		            break;  
		    case 't':  case 'u':  case 'v': case 'T': case 'U': case 'V':
		    	c = '8';  
		            break;  
		    case 'w':  case 'x':  case 'y':  case 'z': case 'W': case 'X': case 'Y': case 'Z':
		    	c = '9';  
		            break;  
		    default:  
		        break;  
		}  
		return c;  
	}  

	/**
	 * 去除字符串中的标点符号与空白字符
	 */
	public static String replaceString(String str){
		String regex = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）+|{}【】‘；：”“’。，、？\\-\\s]";
		return str.replaceAll(regex,"");
	}

	/**
	 * 返回第一或第二个字符为汉字时的拼音首字母，否则返回 '#'
	 */
	public static String getFirstLetter(String params){
		String tmp = replaceString(params);
		String convert = "";
		char[] nameChar = tmp.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		// The > 128 test treats any non-ASCII character as Chinese. When the first character is
		// non-ASCII but has no reading, convert stays empty and the result falls back to "#"
		// without trying the second character.
		if(nameChar.length > 0 && nameChar[0] > 128){
			try{
				String[] pys = PinyinHelper.toHanyuPinyinStringArray(nameChar[0], defaultFormat);
				if (pys != null ) {
					// Only the first reading is used, so a character with several readings gives
					// the initial of whichever one pinyin4j lists first.
					char nchar = pys[0].charAt(0);
					convert += nchar;
				}
			}catch (BadHanyuPinyinOutputFormatCombination e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(nameChar.length > 1 && nameChar[1] > 128){
			try{
				String[] pys;
				pys = PinyinHelper.toHanyuPinyinStringArray(nameChar[1], defaultFormat);
				if (pys != null ) {
					char nchar = pys[0].charAt(0);
					convert += nchar;
				}
			}catch (BadHanyuPinyinOutputFormatCombination e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			convert +="#";
		}
		// Covers a null reading array and a caught exception alike, e.g. a full-width letter such
		// as "Ａ", which is non-ASCII but has no pinyin.
		if(convert.length() == 0){
			convert = "#";
		}
		return convert;
	}

    public static ArrayList<ArrayList<String>> convertToT9Numbers(
            String params) {
        String tmp = replaceString(params);
        if (tmp == null)
            return null;
        char[] nameChar = tmp.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

        // The size given here is only a capacity. Positions whose character yields no readings are
        // skipped, so the result can be shorter than the input.
        ArrayList<ArrayList<String>> t9Numbers = new ArrayList<ArrayList<String>>(nameChar.length);

        for (int i = 0; i < nameChar.length; i++) {
            // Non-ASCII characters go to pinyin4j. Every other character becomes a single-entry
            // list, with letters mapped to keypad digits and digits kept as they are.
            if (nameChar[i] > 128) {//中文
                try {
                    String[] pys = PinyinHelper.toHanyuPinyinStringArray(
                            nameChar[i], defaultFormat);
                    if (pys != null && pys.length > 0) {
                        ArrayList<String> t9ForSingleChar = new ArrayList<String>(pys.length);
                        t9Numbers.add(t9ForSingleChar);
                        for (String py : pys) {
                            // Tones are stripped, so readings can repeat, and different readings
                            // can share digits; duplicates are dropped. Readings de and di give
                            // "33" and "34", while two identical toneless readings collapse to one
                            // entry.
                            String t9 = convertEnToT9Number(py);
                            if(!t9ForSingleChar.contains(t9)) {
                                t9ForSingleChar.add(t9);
                            }
                        }
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {//英文
                ArrayList<String> t9ForSingleChar = new ArrayList<String>(1);
                t9ForSingleChar.add(convertEnToT9Number(String.valueOf(nameChar[i])));
                t9Numbers.add(t9ForSingleChar);
            }
        }
        return t9Numbers;
    }

    public static ArrayList<ArrayList<String>> convertPinyinToT9Numbers(
            ArrayList<ArrayList<String>> pinyinList) {
        // Applies the same per-position dedup as convertToT9Numbers, but starts from pinyin lists
        // already computed. An empty inner list stays empty, which later makes combinationOf
        // produce nothing.
        ArrayList<ArrayList<String>> t9Numbers = new ArrayList<ArrayList<String>>(pinyinList.size());

        for (ArrayList<String> pinyins : pinyinList) {
            {
                {
                    ArrayList<String> t9ForSingleChar = new ArrayList<String>(pinyins.size());
                    for(String pinyin:pinyins){
                        String t9 = convertEnToT9Number(pinyin);
                        if(!t9ForSingleChar.contains(t9)) {
                            t9ForSingleChar.add(t9);
                        }
                    }
                    t9Numbers.add(t9ForSingleChar);
                }
            }
        }
        return t9Numbers;
    }

    public static ArrayList<ArrayList<String>> convertToPinyins(String params) {
        String tmp = replaceString(params);
        if (tmp == null) {
            return null;
        }
        char[] nameChar = tmp.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);

        ArrayList<ArrayList<String>> pinyinList = new ArrayList<ArrayList<String>>(
                nameChar.length);

        // Records whether the last handled character was Chinese, so a run of Latin letters and
        // digits is merged into one string rather than split into one entry per character.
        boolean prevIsChinese = false;
        for (int i = 0; i < nameChar.length; i++) {
            if (nameChar[i] > 128) {// 中文
                prevIsChinese = true;
                try {
                    String[] pys = PinyinHelper.toHanyuPinyinStringArray(
                            nameChar[i], defaultFormat);
                    if (pys != null && pys.length > 0) {
                        ArrayList<String> pinyinForSingleChar = new ArrayList<String>(
                                pys.length);
                        pinyinList.add(pinyinForSingleChar);
                        for (String py : pys) {
                            if (!pinyinForSingleChar.contains(py)) {
                                pinyinForSingleChar.add(py);
                            }
                        }
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (nameChar[i] >= '0' && nameChar[i] <= 'z') { // 数字与字母
                ArrayList<String> pinyinForSingleChar = null;
                // Example "ab快c": 'a' opens ["a"], 'b' extends it to ["ab"], 快 adds its readings,
                // and 'c' opens a new ["c"] because the previous character was Chinese.
                if (!prevIsChinese && !pinyinList.isEmpty()) {
                    pinyinForSingleChar = pinyinList.get(pinyinList.size() - 1);
                } else {
                    pinyinForSingleChar = new ArrayList<String>(1);
                    pinyinList.add(pinyinForSingleChar);
                }
				if (pinyinForSingleChar.isEmpty()) {
					pinyinForSingleChar.add(String.valueOf(nameChar[i]));
				} else {
					// A merged list holds a single string, so removing index 0 and adding it back
					// rebuilds that string with the new character appended.
					String pinyin = pinyinForSingleChar.remove(0);
					pinyin += nameChar[i];
					pinyinForSingleChar.add(pinyin);
				}

                prevIsChinese = false;
            }
        }
        return pinyinList;
    }

    /**
     * 列出所有组合，每项后接 connector，组合之间以逗号分隔
     */
	public static String combinationOf(List<ArrayList<String>> listOfList, String connector){
		StringBuilder result = new StringBuilder();
	    int listCount = listOfList.size();

	    // The number of combinations is the product of the list sizes. An empty inner list makes
	    // it 0 and the result empty; an empty outer list gives one empty combination, i.e. just
	    // ",".
	    int combinationCount = 1;
	    int[] listSizes = new int[listCount];
	    for (int i = 0; i < listCount; i++) {
	    	List<String> list = listOfList.get(i);
	    	listSizes[i] = list.size();
	    	combinationCount *= listSizes[i];
	    }

	    // indexes works like an odometer over the lists, with position 0 turning fastest.
	    int[] indexes = new int[listCount];
	    for (int i = 0; i < combinationCount; i++) {
	        for (int n = 0; n < listCount; n++) {
	        	List<String> list = listOfList.get(n);
	            result.append(list.get(indexes[n]));
	            if(connector != null) {
	            	result.append(connector);
	            }
	        }
            result.append(COMBINATION_SEPERATOR);
	        // Finds the first position that can still advance, advances it and resets all lower
	        // positions to 0; after the last combination no position advances and the outer loop
	        // ends. Trace [["a","b"],["c"]] with ".": indexes 0,0 give "a.c.", then position 0
	        // moves to 1 giving "b.c.", so the result is "a.c.,b.c.,".
	        for (int n = 0; n < listCount; n++) {
	            if (indexes[n] + 1 < listSizes[n]) {
                    indexes[n]++;
                    for (int headColumn = 0; headColumn < n; headColumn++) {
                        indexes[headColumn] = 0;
                    }
                    break;
                }
	        }
	    }
		return result.toString();
	}

    /**
     * 列出所有组合，每个组合中各项后接空格
     */
    public static JSONArray combinationOf(List<ArrayList<String>> listOfList){
        JSONArray resultJson = new JSONArray();
        // Uses the same odometer as the String version, but each item is followed by a space and
        // each combination is stored at index i of the array. So [["a","b"],["c"]] yields ["a c
        // ","b c "], and an empty outer list yields [""].
        char connector = ' ';
        int listCount = listOfList.size();

        int combinationCount = 1;
        int[] listSizes = new int[listCount];
        for (int i = 0; i < listCount; i++) {
            List<String> list = listOfList.get(i);
            listSizes[i] = list.size();
            combinationCount *= listSizes[i];
        }

        int[] indexes = new int[listCount];
        for (int i = 0; i < combinationCount; i++) {
            StringBuffer sb = new StringBuffer();
            for (int n = 0; n < listCount; n++) {
                List<String> list = listOfList.get(n);
                sb.append(list.get(indexes[n]));
                sb.append(connector);
            }
            try {
                resultJson.put(i, sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int n = 0; n < listCount; n++) {
                if (indexes[n] + 1 < listSizes[n]) {
                    indexes[n]++;
                    for (int headColumn = 0; headColumn < n; headColumn++) {
                        indexes[headColumn] = 0;
                    }
                    break;
                }
            }
        }
        return resultJson;
    }

    public static String getT9NumberCombination(
            ArrayList<ArrayList<String>> listOfT9) {
        // A null connector joins digits directly: [["5824"],["33","34"]] gives "582433,582434,".
        return combinationOf(listOfT9, null);
    }

    public static String getFirstT9NumberCombination(ArrayList<ArrayList<String>> listOfT9) {
        ArrayList<ArrayList<String>> listOfFirstT9 = new ArrayList<ArrayList<String>>(listOfT9.size());
        for(ArrayList<String> t9List:listOfT9){
            ArrayList<String> firstCharT9List = new ArrayList<String>(t9List.size());
            listOfFirstT9.add(firstCharT9List);
            for(String s:t9List){
                // Keeps the first keypad digit of each alternative, without repeats, so "33" and
                // "34" both reduce to "3" and the example above becomes "53,".
                String firstCharT9 = s.substring(0, 1);
                if(!firstCharT9List.contains(firstCharT9)) {
                    firstCharT9List.add(firstCharT9);
                }
            }
        }
        return combinationOf(listOfFirstT9, null);
    }

	public static boolean isEng(String str){
		if(str==null||str.length()<=0){
			return false;
		}else{
			// Tests only the first character, against the range 0..255, so "a中" is true and "中a"
			// is false; null or empty gives false.
			if((int)str.charAt(0)>=0&&(int)str.charAt(0)<=255){
				return true;
			}else{
				return false;
			}
		}
	}

    public static void main(String[] args) {
        // Prints the T9 and pinyin expansions of a two-character sample for manual checking.
        ArrayList<ArrayList<String>> t9Numbers = convertToT9Numbers("快的");
        System.out.println(getT9NumberCombination(t9Numbers));
        System.out.println(getFirstT9NumberCombination(t9Numbers));

        ArrayList<ArrayList<String>> list = convertToPinyins("快的");
        System.out.println(combinationOf(list, "."));
    }


}
