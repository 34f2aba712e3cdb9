package com.quavador.synthesis;

/**
 * 端内合成引擎：提供播放合成音频的会话
 */
public abstract class SynthesisEngine {
    public abstract SpeechControl createSession();
}
