package com.quavador.synthesis;

/**
 * 云端合成：播放会话与本地合成相同，按 PCM 播放送入的音频
 */
public final class CloudEngine extends SynthesisEngine {
    @Override
    public SpeechControl createSession() {
        return new SpeechControlImpl();
    }
}
