package com.quavador.synthesis;

import java.io.File;

/**
 * 以缓存文件为音频来源的 {@link FeedRequest}。分句为 null 时表示全部输入结束。
 */
public final class SynthFeed extends FeedRequest {
    final File file;

    public SynthFeed(SynthEngine segment, File file) {
        super(segment, null);
        this.file = file;
    }
}
