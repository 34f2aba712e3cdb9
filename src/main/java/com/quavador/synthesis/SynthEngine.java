package com.quavador.synthesis;

/**
 * 一个合成分句：由 {@link RefTextSplitter} 切分得到的文本片段
 */
public final class SynthEngine {
    private final String text;

    public SynthEngine(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
