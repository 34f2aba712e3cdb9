package com.quavador.synthesis;

/**
 * 本地合成：合成结果为 PCM，由 {@link SpeechControlImpl} 播放
 */
public final class NativeEngine extends SynthesisEngine {
    @Override
    public SpeechControl createSession() {
        return new SpeechControlImpl();
    }
}
