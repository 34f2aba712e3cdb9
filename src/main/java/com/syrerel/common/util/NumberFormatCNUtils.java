/*
 * Spells an int in Chinese numerals with place units. A first pass interleaves digits with their
 * units from the ones end, giving a raw form such as 一千零百零十五. A second pass then collapses each
 * run of zero digits, with their units, into one 零, writes any 万 or 亿 unit the run would swallow,
 * and drops a trailing 零.
 */
package com.syrerel.common.util;

public class NumberFormatCNUtils {

    public static String numberProcess(int number) {
        String inputProcess = String.valueOf(number);
        StringBuilder input = new StringBuilder(inputProcess);
        // Reversing puts the ones digit first, so position i+1 is the digit's place: 1 ones, 2
        // tens, 5 万, 9 亿.
        input.reverse();
        StringBuilder outTemp = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Each unit is appended before its digit so the later reverse puts it after; positions
            // past 10 fall to default and are dropped.
            switch (i + 1) {
                case 1:
                    outTemp.append(dealWithChar(c));
                    break;
                case 2:
                    outTemp.append('十');
                    outTemp.append(dealWithChar(c));
                    break;
                case 3:
                    outTemp.append('百');
                    outTemp.append(dealWithChar(c));
                    break;
                case 4:
                    outTemp.append('千');
                    outTemp.append(dealWithChar(c));
                    break;
                case 5:
                    outTemp.append('万');
                    outTemp.append(dealWithChar(c));
                    break;
                case 6:
                    outTemp.append('十');
                    outTemp.append(dealWithChar(c));
                    break;
                case 7:
                    outTemp.append('百');
                    outTemp.append(dealWithChar(c));
                    break;
                case 8:
                    outTemp.append('千');
                    outTemp.append(dealWithChar(c));
                    break;
                case 9:
                    outTemp.append('亿');
                    outTemp.append(dealWithChar(c));
                    break;
                case 10:
                    outTemp.append('十');
                    outTemp.append(dealWithChar(c));
                    break;
                default:
                    break;
            }
        }

        // After reversing, digits sit at even indexes and units at odd ones, e.g. 1005 becomes
        // 一千零百零十五.
        outTemp = outTemp.reverse();

        int i;
        StringBuilder output = new StringBuilder();
        // The last char, always the ones digit, is left to the check after the loop.
        for (i = 0; i < outTemp.length() - 1; i++) {
            int j = i;
            char ch = outTemp.charAt(i);
            // len counts from the end: 1 is the ones digit, 3 the tens digit, 17 the 亿 digit.
            int len = outTemp.length() - i;
            // len 9 is the 万 digit. If a zero run starting below the 千万 digit reaches it, its unit
            // would be skipped with the zero run, so 万 is written first.
            if (len >= 9 && len < 15 && ch == '零') {
                int k = i;
                // k steps over digit slots only, stopping at a nonzero digit or at the 万 digit's
                // index, length minus 9.
                while (k < outTemp.length() - 9 && outTemp.charAt(k) == '零') {
                    k = k + 2;
                }
                if (outTemp.charAt(k) == '零') {
                    output.append("万");
                }
            }
            // Only a 10-digit number has a zero at len 17; 1000000000 writes 一十, then 亿 here
            // before the zero run, giving 一十亿.
            if (len >= 17 && ch == '零') {
                if (len == 17) {
                    output.append("亿");
                }
            }

            if (ch != '零') {
                output.append(ch);
            } else {
                char chs = outTemp.charAt(j);
                // j jumps by 2 over zero digits and the units after them, stopping at the next
                // nonzero digit or the last index; i = j - 1 lets the loop's i++ resume on j, so
                // for 1005 the run 零百零十 becomes one 零.
                while (chs == '零' && j < outTemp.length() - 1) {
                    j = j + 2;
                    chs = outTemp.charAt(j);
                }
                output.append('零');
                i = j - 1;
            }
        }
        // A trailing 零 is dropped, and so is a 零 the zero run above wrote before it.
        char cha = outTemp.charAt(outTemp.length() - 1);
        if (cha != '零') {
            output.append(cha);
        } else if (output.charAt(output.length() - 1) == '零') {
            output.deleteCharAt(output.length() - 1);
        }
        return String.valueOf(output);
    }

    /**
     * Maps an ASCII digit to its Chinese numeral; any other char, such as a minus sign, becomes a
     * space.
     */
    private static char dealWithChar(char c) {
        int i;
        switch (c) {
            case '1':
                i = '一';
                break;
            case '2':
                i = '二';
                break;
            case '3':
                i = '三';
                break;
            case '4':
                i = '四';
                break;
            case '5':
                i = '五';
                break;
            case '6':
                i = '六';
                break;
            case '7':
                i = '七';
                break;
            case '8':
                i = '八';
                break;
            case '9':
                i = '九';
                break;
            case '0':
                i = '零';
                break;
            default:
                i = ' ';
                break;
        }
        return (char) i;
    }
}
