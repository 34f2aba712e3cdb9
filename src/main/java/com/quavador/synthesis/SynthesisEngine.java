package com.quavador.synthesis;

/**
 * 端内合成引擎：提供播放合成音频的会话，本地与云端合成都按 PCM 播放送入的音频
 */
public abstract class SynthesisEngine {
    public SpeechControl createSession() {
        return new SpeechControlImpl();
    }
}
