package com.quavador.synthesis;

/**
 * 送入 {@link FeedSink} 的一段合成音频（16bit 单声道 PCM）。分句为 null 的请求表示全部输入结束。
 */
public class FeedRequest {
    final SynthEngine segment;
    final byte[] data;

    public FeedRequest(SynthEngine segment, byte[] data) {
        this.segment = segment;
        this.data = data;
    }
}
