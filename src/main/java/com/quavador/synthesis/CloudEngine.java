package com.quavador.synthesis;

/**
 * 云端合成
 */
public final class CloudEngine extends SynthesisEngine {
}
