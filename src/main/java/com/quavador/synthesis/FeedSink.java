package com.quavador.synthesis;

import java.util.LinkedList;

/**
 * 待播放音频队列：合成端放入，{@link SpeechControlImpl} 的播放线程取出
 */
public final class FeedSink {
    private final LinkedList<FeedRequest> items = new LinkedList<FeedRequest>();

    public synchronized void submit(FeedRequest request) {
        items.add(request);
        notifyAll();
    }

    public void put(SynthFeed feed) {
        submit(feed);
    }

    /**
     * 取出下一项，队列为空时最多等待 timeoutMs 毫秒，仍为空返回 null
     */
    synchronized FeedRequest take(long timeoutMs) throws InterruptedException {
        if (items.isEmpty()) {
            wait(timeoutMs);
        }
        return items.poll();
    }

    synchronized void clear() {
        items.clear();
    }
}
