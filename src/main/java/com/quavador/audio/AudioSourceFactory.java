package com.quavador.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.common.Logger;

/**
 * 麦克风录音源：AudioRecord 16 位 PCM。
 * 录音开始后 onStart，每块数据 onData，停止或出错后 onStop，最后总是 onComplete。
 */
public final class AudioSourceFactory {

    private AudioSourceFactory() {
    }

    public static AudioSource create(int audioSourceType, AISampleRate sampleRate, int channels) {
        return new MicAudioSource(audioSourceType, sampleRate, channels);
    }

    private static final class MicAudioSource implements AudioSource, Runnable {
        private static final String TAG = "MicAudioSource";
        /**
         * 每次读取 100 毫秒的音频
         */
        private static final int READ_MS = 100;

        private final int audioSourceType;
        private final AISampleRate sampleRate;
        private final int channels;
        private FeedListener listener;
        private volatile boolean running;
        private Thread thread;

        MicAudioSource(int audioSourceType, AISampleRate sampleRate, int channels) {
            this.audioSourceType = audioSourceType;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        @Override
        public AISampleRate getSampleRate() {
            return sampleRate;
        }

        @Override
        public void setListener(FeedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getChannelCount() {
            return channels;
        }

        @Override
        public int getSampleSize() {
            return 2;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public synchronized void start2() {
            if (running) {
                return;
            }
            // A stopped round's thread ends, with its onStop and onComplete, before the next starts.
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            running = true;
            thread = new Thread(this, "AudioSource");
            thread.start();
        }

        @Override
        public void stop() {
            running = false;
        }

        @Override
        public void run() {
            int rate = sampleRate.getValue();
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bytesPerMs = rate * channels * 2 / 1000;
            int chunk = bytesPerMs * READ_MS;
            AudioRecord record = null;
            try {
                int minSize = AudioRecord.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(audioSourceType, rate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, chunk * 2));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    fail(new AIError(70901, "录音机未就绪"));
                    return;
                }
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    fail(new AIError(70901, "录音机未就绪"));
                    return;
                }
                if (listener != null) {
                    listener.onStart();
                }
                byte[] buffer = new byte[chunk];
                long begin = System.nanoTime();
                long total = 0;
                while (running) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        fail(new AIError(70903, "录音异常停止"));
                        return;
                    }
                    if (n > 0 && running && listener != null) {
                        listener.onData(buffer, n);
                    }
                    // 保持实时速度：读取返回得比音频时长快时补足等待
                    total += n;
                    long ahead = total / bytesPerMs - (System.nanoTime() - begin) / 1000000;
                    if (ahead > 0) {
                        Thread.sleep(ahead);
                    }
                }
                if (listener != null) {
                    listener.onStop();
                }
            } catch (Exception e) {
                Logger.warn(TAG, "record failed: " + e);
                fail(new AIError(70903, "录音异常停止"));
            } finally {
                running = false;
                if (record != null) {
                    try {
                        record.stop();
                    } catch (IllegalStateException ignored) {
                    }
                    record.release();
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }

        private void fail(AIError error) {
            running = false;
            if (listener != null) {
                listener.onError(error);
            }
        }
    }
}
