package com.quavador.synthesis;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.quavador.AIError;
import com.quavador.audio.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 用 AudioTrack 播放 {@link FeedSink} 中的 16bit 单声道 PCM。
 * 一个播放线程依次取出音频写入 AudioTrack；每次播报（直到结束标记）使用一个新的 AudioTrack，
 * 流类型取 {@link #setMode(int)} 设置的值。
 */
public final class SpeechControlImpl implements SpeechControl, Runnable {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private FeedSink feedSink;
    private ProgressListener callback;
    private volatile int sampleRate = 16000;
    private volatile int streamType = AudioManager.STREAM_MUSIC;
    private volatile boolean paused;
    private volatile boolean running;
    /** stop/release 时加一，播放线程据此丢弃之前的音频 */
    private volatile int generation;
    private Thread worker;

    // 以下只在播放线程中使用
    private AudioTrack track;
    private int trackGeneration;
    private long framesWritten;
    private long lastProgress;

    @Override
    public void configure(Context context, int format, int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    @Override
    public void setOptions(FeedSink feedSink) {
        this.feedSink = feedSink;
    }

    /**
     * @param mode 播放使用的音频流类型，如 {@link AudioManager#STREAM_MUSIC}
     */
    @Override
    public void setMode(int mode) {
        this.streamType = mode;
    }

    @Override
    public synchronized void start() {
        paused = false;
        if (worker == null) {
            running = true;
            worker = new Thread(this, "SpeechControl");
            worker.start();
        }
        notifyAll();
    }

    @Override
    public synchronized void pause() {
        paused = true;
    }

    @Override
    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    /**
     * 停止当前播放并丢弃未播放的音频，不回调 onEnd
     */
    @Override
    public void stop() {
        synchronized (feedSink) {
            feedSink.clear();
            generation++;
        }
        resume();
    }

    @Override
    public void setText(String refText) {
        // 播放只依赖音频数据，不使用文本
    }

    @Override
    public void setEnabled(boolean e) {
        // 输入是否结束由队列中的结束标记判断
    }

    @Override
    public void release() {
        running = false;
        stop();
    }

    @Override
    public void run() {
        while (running) {
            FeedRequest item;
            int gen;
            try {
                synchronized (feedSink) {
                    item = feedSink.take(PROGRESS_INTERVAL_MS);
                    gen = generation;
                }
            } catch (InterruptedException e) {
                break;
            }
            if (track != null && trackGeneration != gen) {
                closeTrack();
            }
            if (item == null) {
                continue;
            }
            if (item.segment == null) {
                finish(gen);
                continue;
            }
            byte[] pcm = item.data;
            if (item instanceof SynthFeed) {
                pcm = readFile(((SynthFeed) item).file);
                if (pcm == null) {
                    // 丢弃本次播报余下的音频及结束标记
                    closeTrack();
                    stop();
                    callback.onError(new AIError(72604, "无效的缓存文件"));
                    continue;
                }
            }
            write(pcm, gen);
        }
        closeTrack();
    }

    /**
     * 写入一段 PCM；首次写入时创建 AudioTrack 并回调 onStart
     */
    private void write(byte[] pcm, int gen) {
        openTrack(gen);
        int chunk = sampleRate / 10 * 2;
        for (int off = 0; off < pcm.length; ) {
            if (!waitWhilePaused(gen)) {
                return;
            }
            int n = track.write(pcm, off, Math.min(chunk, pcm.length - off));
            if (n <= 0) {
                return;
            }
            off += n;
            framesWritten += n / 2;
            reportProgress(false);
        }
    }

    /**
     * 结束标记：等待已写入的音频播完，回调 onEnd
     */
    private void finish(int gen) {
        openTrack(gen);
        while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                && (track.getPlaybackHeadPosition() & 0xffffffffL) < framesWritten) {
            if (!waitWhilePaused(gen)) {
                return;
            }
            reportProgress(true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        if (gen != generation) {
            return;
        }
        lastProgress = 0;
        reportProgress(true);
        closeTrack();
        callback.onEnd();
    }

    private void openTrack(int gen) {
        if (track != null) {
            return;
        }
        int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, sampleRate / 5 * 2), AudioTrack.MODE_STREAM);
        trackGeneration = gen;
        framesWritten = 0;
        lastProgress = 0;
        track.play();
        callback.onStart();
    }

    private void closeTrack() {
        if (track != null) {
            track.pause();
            track.flush();
            track.release();
            track = null;
        }
    }

    /**
     * 暂停期间挂起 AudioTrack 并等待；当前播报被停止时返回 false
     */
    private boolean waitWhilePaused(int gen) {
        if (paused) {
            track.pause();
            synchronized (this) {
                while (paused && running && gen == generation) {
                    try {
                        wait(PROGRESS_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }
            if (track != null) {
                track.play();
            }
        }
        return running && gen == generation;
    }

    /**
     * 每 100ms 回调一次 onProgress(已播放 ms, 已写入 ms, 是否已写入全部音频)
     */
    private void reportProgress(boolean allWritten) {
        long now = System.currentTimeMillis();
        if (now - lastProgress < PROGRESS_INTERVAL_MS) {
            return;
        }
        lastProgress = now;
        long played = Math.min(track.getPlaybackHeadPosition() & 0xffffffffL, framesWritten);
        callback.onProgress((int) (played * 1000 / sampleRate), (int) (framesWritten * 1000 / sampleRate),
                allWritten);
    }

    /**
     * 读取缓存音频，WAV 文件跳过 44 字节文件头；文件不可读或无音频时返回 null
     */
    private static byte[] readFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    return null;
                }
                off += n;
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        int header = data.length >= 44 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' ? 44 : 0;
        if (data.length - header < 2) {
            return null;
        }
        byte[] pcm = new byte[data.length - header];
        System.arraycopy(data, header, pcm, 0, pcm.length);
        return pcm;
    }
}
