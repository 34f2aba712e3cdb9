package com.quavador.synthesis;

/**
 * 本地合成
 */
public final class NativeEngine extends SynthesisEngine {
}
