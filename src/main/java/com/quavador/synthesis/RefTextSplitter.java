/*
 * Breaks a reference text into a queue of SynthEngine objects, one per segment, in text order.
 * split puts the text into the shared remainingText buffer and calls nextSegment repeatedly. Each
 * call cuts the next piece off the front of that buffer into segmentBuffer, and an empty result
 * ends the loop. A segment ends just after the first break punctuation or is capped at
 * maxSegmentLength characters, and pieces that are only punctuation are dropped.
 */
package com.quavador.synthesis;

import android.text.TextUtils;

import com.quavador.common.Logger;

import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RefTextSplitter {
    // 分句标点
    private Pattern sentenceBreakPattern = Pattern.compile("([，。！？：；!?;]|([…]{1,2})|([\\.]{3,6}))");
    // 每次分句的最大文本长度
    private int maxSegmentLength = 50;
    // 当前分句
    private StringBuilder segmentBuffer = new StringBuilder();
    // 待分句文本
    private StringBuilder remainingText = new StringBuilder();

    // 获取待评判分句(按标点)
    private StringBuilder nextSegment() {
        segmentBuffer.delete(0, segmentBuffer.length());
        if (remainingText.length() > 0) {
            // 文本中含有标点符号
            Matcher match = sentenceBreakPattern.matcher(remainingText);
            if (match.find()) {
                int index = remainingText.indexOf(match.group());
                Logger.d("RefTextSplitter", "match.group = " +
                        match.group() + " index = " + index);

                String text;
                // Keeps the text through the first character of the match, so "你好，世界。" gives "你好，"
                // (index 2, three characters). A break farther in than the limit gives a plain cut
                // of the first maxSegmentLength characters instead.
                if (index <= maxSegmentLength) {
                    text = remainingText.substring(0, index + 1);
                } else {
                    text = remainingText.substring(0, maxSegmentLength);
                }
                segmentBuffer.append(text);
                remainingText.delete(0, text.length());
            } else {
                String text;
                if (remainingText.length() < maxSegmentLength) {
                    text = remainingText.toString();
                } else {
                    text = remainingText.substring(0, maxSegmentLength);
                }
                remainingText.delete(0, text.length());
                segmentBuffer.append(text);
            }
        }
        if (segmentBuffer.length() > 0) {
            String temp = segmentBuffer.toString();
            // Strips punctuation and newlines only to test whether anything else is left; the
            // returned segment keeps its punctuation.
            temp = temp.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？\n]", "");
            // 只含标点的分句跳过，取下一句
            if (TextUtils.isEmpty(temp)) {
                // The recursive call reuses the same buffer and continues until a segment with
                // content appears or the text runs out.
                segmentBuffer = nextSegment();
            }
        }
        return segmentBuffer;
    }

    /**
     * 根据标点，文本分句
     *
     * @param text       待评测文本
     * @param engineMode 引擎模式
     * @return 分句列表
     */
    public final Queue<SynthEngine> split(String text, String engineMode) {
        if ("native".equals(engineMode)) {
            maxSegmentLength = 50;
        } else if ("cloud".equals(engineMode)) {
            maxSegmentLength = 50;
        }

        remainingText.append(text);
        String refText = null;
        int fromIndex = 0;
        int refTextStartIndex = 0;
        Queue<SynthEngine> sentenceQueue = new LinkedList<SynthEngine>();
        // Each segment is enqueued one iteration late, when the next one is found; the loop stops
        // on the empty segment returned once remainingText is used up.
        do {
            String segment = nextSegment().toString();
            if (TextUtils.isEmpty(segment)) {
                break;
            }
            // 上一分句入队
            if (!TextUtils.isEmpty(refText)) {
                fromIndex = text.indexOf(segment, refText.length() + refTextStartIndex);
                sentenceQueue.add(new SynthEngine(refText));
            }

            refTextStartIndex = fromIndex;
            refText = segment;
        } while (true);
        // Enqueues the final segment, which the loop holds back.
        if (!TextUtils.isEmpty(refText)) {
            text.length();
            sentenceQueue.add(new SynthEngine(refText));
        }
        return sentenceQueue;
    }
}
