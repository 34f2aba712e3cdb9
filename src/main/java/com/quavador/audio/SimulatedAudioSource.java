/*
 * Replays a fixed byte array of PCM audio as if it were live recording. The params copied at
 * construction choose how it is fed. start2 fires onStart and then starts a background thread.
 * That thread skips any WAV header and passes the data to the listener through onData, either as
 * one block or as chunks paced to real time. The caller and the thread share the volatile running
 * flag and the listener, so set the listener before start2.
 */
package com.quavador.audio;

import android.os.Process;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Logger;
import com.quavador.speech.SpeechParams;

/**
 * 仿真源
 *
 */

public class SimulatedAudioSource implements AudioSource {

    private static String TAG = SimulatedAudioSource.class.getCanonicalName();
    private static int sampleSize = 2;
    private static int channelCount = 1;
    private byte[] audioData;
    private AISampleRate sampleRate;
    private FeedListener listener;
    private boolean loop = true; // 是否循环，默认true
    private int feedMs = 100; // 发送音频，每次100ms
    /**
     * Written by start2 and stop on the caller's thread and read by the feeding thread once per
     * chunk; volatile makes a stop visible to that thread.
     */
    private volatile boolean running = false;

    /**
     * The constructor is private, so create is the only way in; loop, data, rate and chunk length
     * all come from the params and cannot change afterwards.
     */
    private SimulatedAudioSource(SpeechParams params) {
        this.loop = params.isLoop();
        this.audioData = params.getAudioData();
        this.sampleRate = params.getSampleRate();
        this.feedMs = params.getFeedMs();
    }

    public static AudioSource create(SpeechParams params) {
        return new SimulatedAudioSource(params);
    }

    @Override
    public final AISampleRate getSampleRate() {
        return sampleRate;
    }

    @Override
    public final void setListener(FeedListener listener) {
        this.listener = listener;
    }

    @Override
    public final int getChannelCount() {
        return channelCount;
    }

    @Override
    public final int getSampleSize() {
        return sampleSize;
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final synchronized void start2() {
        try {
            // onStart runs synchronously on the thread that calls start2, before any data is fed.
            if (this.listener != null) {
                listener.onStart();
            }
            final SimulatedAudioSource source = this;
            // Set before the thread starts, so its first check already sees a running source.
            this.running = true;
            new Thread() { // 录音线程
                @Override
                public final void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    assert source.audioData != null : "data is null";
                    // 每毫秒音频的字节数
                    int sampleLength = source.sampleRate.getValue() * channelCount * sampleSize / 1000;
                    int sampleLengthPerLoop = sampleLength;
                    // Bytes per paced chunk; for example 32 bytes/ms × 100 ms = 3200 bytes.
                    int sendDataSizeLimit = sampleLength * feedMs;
                    int headLength = 0;

                    // One buffer is reused for every onData call. In chunked mode it holds one
                    // chunk; otherwise it holds the whole array so a single copy fits.
                    byte[] buff = new byte[source.loop ? sendDataSizeLimit : source.audioData.length];

                    int curPos = 0;
                    int fromPos = 0;
                    int totalFeedSize = 0;
                    long endTime = 0;
                    // 跳过WAV文件头
                    if (source.audioData != null && source.audioData.length >= 4
                            && source.audioData[0] == 0x52 && source.audioData[1] == 0x49 && source.audioData[2] == 0x46 && source.audioData[3] == 0x46) {
                        headLength = 44;
                        fromPos = headLength;
                        curPos = headLength;
                    }
                    int size;
                    long beginTime = System.currentTimeMillis();
                    try {
                        while (true) {
                            // In chunked mode, a full chunk is sent while more than one chunk
                            // remains after it. Otherwise everything from fromPos to the end goes
                            // out, which is the remainder or, when not chunked, the whole payload.
                            if ((curPos + sendDataSizeLimit < source.audioData.length) && source.loop) {
                                curPos += sendDataSizeLimit;
                                size = sendDataSizeLimit;
                            } else {
                                curPos = source.audioData.length;
                                size = source.audioData.length - fromPos;
                            }
                            System.arraycopy(source.audioData, fromPos, buff, 0, size);
                            totalFeedSize += size;
                            // Stop is checked after the copy but before delivery, so the pending
                            // chunk is dropped. The loop still falls through to onStop and
                            // onComplete.
                            if (!source.running) {
                                endTime = 0;
                                break;
                            }
                            if (source.listener != null) {
                                source.listener.onData(buff, size);
                            }
                            fromPos = curPos;
                            long end = System.currentTimeMillis();
                            // A short final chunk or non-chunked mode ends feeding after this
                            // delivery.
                            if ((size != sendDataSizeLimit) || !source.loop) {
                                endTime = System.currentTimeMillis();
                                break;
                            }
                            // Pacing keeps the feed close to real time. After 9600 bytes at 32
                            // bytes/ms, 300 ms of audio has been sent; if 120 ms have elapsed, the
                            // thread sleeps 180 ms.
                            long sleep = totalFeedSize / sampleLengthPerLoop - (end - beginTime);
                            if (sleep > 0) {
                                Thread.sleep(sleep);
                            }
                        }
                        Logger.d(TAG, "tital cost time:" + (endTime - beginTime) + ", totalFeedSize = " + totalFeedSize + " , dataSize = " + source.audioData.length);
                        if (source.listener != null) {
                            source.listener.onStop();
                        }
                        source.running = false;
                        if (source.listener != null) {
                            source.listener.onComplete();
                        }
                    } catch (Exception e) {
                        source.listener.onError(new AIError(70903, "模拟录音异常停止"));
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }

    @Override
    public final void stop() {
        this.running = false;
    }
}
