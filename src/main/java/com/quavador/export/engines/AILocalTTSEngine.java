/*
 * Synthesizes text with a local model through SpeechSynthesizer and can replay earlier syntheses
 * from cached audio files. init resolves the model path, builds the synthesizer and, when caching
 * is on, a SpeechControlImpl fed through a FeedSink plus a cache table restored from
 * SharedPreferences. speak builds a key from the text and synthesis settings: a hit plays the
 * stored file through the cache player, while a miss saves new audio under a hashed name and
 * records that path. TTSCallback relays both players' events to the AITTSListener, and destory
 * writes the table back. Model, cache and sample-rate settings must precede init.
 */
package com.quavador.export.engines;

import a.a.a.a.b.c;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.quavador.AIError;
import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.audio.ProgressListener;
import com.quavador.common.HashUtil;
import com.quavador.common.Logger;
import com.quavador.common.Util;
import com.quavador.config.SentSynConfig;
import com.quavador.export.listeners.AITTSListener;
import com.quavador.params.LocalTTSParams;
import com.quavador.synthesis.FeedSink;
import com.quavador.synthesis.SpeechControl;
import com.quavador.synthesis.SpeechControlImpl;
import com.quavador.synthesis.SpeechSynthesizer;
import com.quavador.synthesis.SynthEngine;
import com.quavador.synthesis.SynthFeed;
import com.quavador.synthesis.SynthListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * 本地tts合成引擎，支持缓存模式，用户可以通过调用该类提供的接口进行对象获取，{@link
 * AILocalTTSEngine#createInstance()} <br>
 * 引擎设置参数 <br>
 * 是否使用缓存,以及缓存大小 {@link AILocalTTSEngine#setUseCahce(boolean, int)} <br>
 * 业务参数{@link LocalTTSParams}<br>
 */
@TargetApi(8)
public class AILocalTTSEngine {
    private static String TAG = AILocalTTSEngine.class.getName();
    private SpeechSynthesizer ttsEngine;
    /**
     * Plays cached audio files. It is created in init only when caching stays on and is null
     * otherwise, which the checks in pause, resume, stop and speak rely on.
     */
    private SpeechControl cacheEngine;
    /**
     * Queue the cache player reads from; speak puts the cached file's feed into it.
     */
    private FeedSink cacheListener;

    private AsrServerConfig engineCore;
    private LocalTTSParams ttsParams;
    private SentSynConfig ttsConfig;
    AITTSListener listener;
    private String resName;
    /**
     * Either a path with a parent directory, used as is, or a bare file name that init resolves
     * against Util.getResourceDir; it is also part of the cache key in speak.
     */
    private String modelPath;
    private String dbable;
    /**
     * Turned on by setUseCahce and forced off in init when cacheSize is not positive.
     */
    private boolean useCache = false;
    /**
     * Maps each cache key built in speak to its saved audio path. It is assigned only through
     * restoreCacheFromPrefs during init, so it stays null when caching is off.
     */
    private c<String, String> lruCache;
    /**
     * Zero until setUseCahce is called, so caching is off by default.
     */
    private int cacheSize;
    private SharedPreferences prefs;
    /**
     * Defaults to 16 kHz. It configures the cache player once in init, so a later change reaches
     * synthesis params but not cached playback.
     */
    private AISampleRate sampleRate = AISampleRate.SAMPLE_RATE_16K;

    private AILocalTTSEngine() {
        engineCore = new AsrServerConfig(null, false);
        engineCore.setTag("AILocalTTSEngine");
        ttsConfig = new SentSynConfig();
        ttsParams = new LocalTTSParams();
    }

    /**
     * 获取本地语音合成引擎实例
     *
     * @return 新的引擎实例
     */
    public static AILocalTTSEngine createInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * 获取本地语音合成引擎实例
     *
     * @return 新的引擎实例
     * @deprecated 请使用createInstance()方法
     */
    @Deprecated
    public static AILocalTTSEngine getInstance() {
        return new AILocalTTSEngine();
    }

    /**
     * @Title: destory
     * @Description: 释放引擎资源，使用缓存时将缓存表写入SharedPreferences
     */
    public void destory() {
        if (ttsEngine != null) {
            ttsEngine.release();
        }
        if (cacheEngine != null) {
            cacheEngine.release();
        }
        // Serializes the cache table with Java object serialization and stores it Base64-encoded
        // under "lrc_map" for restoreCacheFromPrefs to rebuild on the next init. prefs is only
        // assigned by init, so this branch expects init to have run.
        if (useCache) {
            Logger.debug(TAG, "write lru map to sp");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            ObjectOutputStream oos;
            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(lruCache);
                String mapBase64 = new String(Base64.encode(
                        baos.toByteArray(), Base64.DEFAULT));
                SharedPreferences.Editor editor = this.prefs
                        .edit();
                editor.putString("lrc_map", mapBase64).commit();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With both cleared, a following init needs setResource or setModelPath again.
        resName = null;
        modelPath = null;
    }

    /**
     * @param context
     * @Description: 初始化引擎；模型路径不含父目录时从资源目录中加载
     */
    public void init(Context context, AITTSListener listener, String key,
                     String secret) {
        this.listener = listener;
        TTSCallback ttsCallback = new TTSCallback();
        engineCore.setContext(context);
        engineCore.setAppKey(key);
        engineCore.setSecretKey(secret);

        engineCore.setDbable(dbable);
        String modelPath = null;
        // A path with a parent directory, such as /sdcard/tts/model.bin, is used directly if the
        // file exists; otherwise the local modelPath stays null, and null goes to setResBinPath. A
        // bare name like model.bin instead registers resName as an asset resource and resolves to
        // resourceDir/model.bin.
        if (new File(this.modelPath).getParent() != null) {
            if (!new File(this.modelPath).exists()) {
                Logger.error(TAG,
                        "Model file :" + this.modelPath + " not found !!");
            } else {
                modelPath = this.modelPath;
            }
        } else {
            if (TextUtils.isEmpty(resName)) {
                Logger.error("QuavaDor Error", "tts zip file name not set!");
            }
            engineCore
                    .setAssetsResNames(new String[]{resName});
            modelPath = Util.getResourceDir(context) + File.separator
                    + this.modelPath;
        }

        ttsConfig.setResBinPath(modelPath);
        engineCore.setResConfig(ttsConfig);
        ttsEngine = new SpeechSynthesizer(ttsCallback, engineCore);

        // Fetched on every init, although destory needs it only when useCache is set.
        prefs = context.getSharedPreferences("lruCache",
                Context.MODE_PRIVATE);
        // Turns caching off when setUseCahce was never called, or when the free-space cap in
        // setUseCahce brought cacheSize down to zero.
        if (cacheSize <= 0) {
            useCache = false;
        }

        if (useCache) {
            // The same TTSCallback serves both players, so the listener receives the same calls
            // whether audio comes from synthesis or from a cached file.
            cacheEngine = new SpeechControlImpl();
            cacheListener = new FeedSink();
            // Cached files are played back at the rate given to setSampleRate (16 kHz by default).
            cacheEngine.configure(context, 1, sampleRate.getValue());
            cacheEngine.setOptions(cacheListener);
            cacheEngine.setCallback(ttsCallback);
            // Runs last because it needs prefs, cacheSize and the context set above to rebuild or
            // replace the cache table.
            restoreCacheFromPrefs();
        }
    }

    /**
     * @Title: pause
     * @Description: 暂停当前播放
     */
    public void pause() {
        // Both players are paused because either one may be playing; resume and stop likewise act
        // on both.
        if (ttsEngine != null) {
            ttsEngine.pause();
        }
        if (cacheEngine != null) {
            cacheEngine.pause();
        }

    }

    /**
     * @Title: resume
     * @Description: 恢复播放
     */
    public void resume() {
        if (ttsEngine != null) {
            ttsEngine.resume();
        }
        if (cacheEngine != null) {
            cacheEngine.resume();
        }

    }

    /**
     * @param dbable
     * @Description: 设置dbable参数
     */
    public void setDBable(String dbable) {
        this.dbable = dbable;
    }

    /**
     * @param language
     * @Description: 设置语言，<br>
     * <li>0 中文
     * <li>1 英文
     * <li>其它值按中文处理
     */
    public void setLanguage(int language) {
        switch (language) {
            case 0:
                ttsConfig.setName("cn.sent.syn");
                break;
            case 1:
                ttsConfig.setName("en.syn");
                break;
            default:
                ttsConfig.setName("cn.sent.syn");
                break;
        }
        // The raw value is passed on even when the default branch chose the Chinese name, so 5
        // gives the Chinese config name but language 5 in the params.
        ttsParams.setLanguage(language);
    }

    /**
     * 设置realBack参数，true 对应 0，false 对应 1
     *
     * @param isRealBack
     */
    public void setRealBack(boolean isRealBack) {
        ttsParams.setRealBack(isRealBack ? 0 : 1);
    }

    /**
     * @param leftMargin
     * @Description: 设置左边界
     */
    public void setLeftMargin(int leftMargin) {
        ttsParams.setLeftMargin(leftMargin);
    }

    /**
     * @param resName
     * @Description: 设置lua资源文件名称
     */
    public void setLuaResName(String resName) {
        engineCore.setLuaResName(resName);
    }

    /**
     * @param modelPath
     * @Description: 设置模型路径
     */
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    /**
     * @param resName
     * @param modelPath
     * @Description: 设置资源名称和模型路径，需要在初始化之前进行设置
     */
    public void setResource(String resName, String modelPath) {
        // Both values are read only by init. Calling this after init changes the modelPath part of
        // the cache key in speak but not the model loaded.
        this.resName = resName;
        this.modelPath = modelPath;
    }

    /**
     * @param rightMargin
     * @Description: 设置右边界
     */
    public void setRightMargin(int rightMargin) {
        ttsParams.setRightMargin(rightMargin);
    }

    /**
     * @param sampleRate
     * @Description: 设置合成音频的采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // Kept in two places: the field configures the cache player in init, and the params carry
        // it to synthesis.
        this.sampleRate = sampleRate;
        ttsParams.setSampleRate(sampleRate);
    }

    /**
     * @param filePath
     * @Description: 设置存储合成音频的文件路径
     */
    public void setSavePath(String filePath) {
        ttsParams.setSavePath(filePath);
    }

    /**
     * @param speed
     * @Description: 设置合成语速
     */
    public void setSpeechRate(float speed) {
        ttsParams.setSpeechRate(speed);
    }

    /**
     * @param volumn
     * @Description: 设置声音大小
     */
    public void setSpeechVolume(int volumn) {
        ttsParams.setSpeechVolume(volumn);
    }

    /**
     * @param streamType
     * @Description: 合成流类型
     */
    public void setStreamType(int streamType) {
        ttsParams.setStreamType(streamType);
    }

    /**
     * @param useCahce      是否使用cache功能
     * @param maxCacheSize  缓存条目上限
     * @Description: 设置是否使用缓存以及缓存条目上限，上限不超过外部存储可用空间所能容纳的条目数
     */
    public void setUseCahce(boolean useCahce, int maxCacheSize) {
        this.useCache = useCahce;
        this.cacheSize = maxCacheSize;
        // Caps the entry count at the value from Util.getAvailableExternalMemorySize divided by
        // 640000 (320 * 1000 * 2). For example, a reported 64,000,000 allows at most 100 entries,
        // so a request for 500 becomes 100. Integer division makes the cap 0 below 640000, which
        // init then treats as caching off.
        int availableMemSize = (int) (Util.getAvailableExternalMemorySize() / (320 * 1000 * 2));
        if (cacheSize > availableMemSize) {
            cacheSize = availableMemSize;
        }
        Logger.debug(TAG, "current available size is: " + availableMemSize + " , set: " + cacheSize);
    }

    /**
     * @param useIndividualThread
     * @Description: 设置是否使用独立线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        engineCore.setUseIndividualThread(useIndividualThread);
    }

    /**
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        ttsParams.setUserId(userId);
    }

    /**
     * @param text
     * @Description: 播放此文本，命中缓存时直接播放缓存文件
     */
    public void speak(String text) {
        ttsParams.setText(text);
        // The cache key is a plain concatenation of text, modelPath, speech rate and both margins,
        // and onError rebuilds it the same way, so the two must stay identical. Volume, sample
        // rate and other settings are not part of it, so changing only those still hits the
        // earlier file.
        String key = text + modelPath
                + ttsParams.getSpeechRate()
                + ttsParams.getLeftMargin()
                + ttsParams.getRightMargin();
        // All three exist only after an init with caching on; otherwise speak goes straight to
        // synthesis without touching the cache.
        if (useCache && lruCache != null && cacheEngine != null) {
            if (lruCache.containsKey(key)) {
                String cachePath = lruCache.get(key);
                File cache = new File(cachePath);
                // A key whose file no longer exists falls through to the miss path, where its
                // entry is overwritten and the text is synthesized again.
                if (cache.exists()) {
                    cacheEngine.setMode(ttsParams.getPlayMode());

                    // The hit path queues the cached file followed by a feed with no engine or
                    // file, enables the cache player, and returns before ttsEngine.start, so no
                    // new synthesis is made.
                    SynthEngine engine = new SynthEngine(text);
                    cacheListener.put(new SynthFeed(engine, cache));
                    cacheListener.put(new SynthFeed(null, null));

                    cacheEngine.setEnabled(true);
                    cacheEngine.start();
                    Logger.debug(TAG, "use cache file: " + cache.getAbsolutePath());
                    return;
                }
            }

            // When h() reports true, the entry for the key returned by g() is removed and its
            // audio file deleted before the new key is added.
            if (lruCache.h()) {
                Logger.warn(TAG, "cache is full , cache size is :" + lruCache.size() + ", cache max size is :" + lruCache.i());
                // remove old
                String oldPath = lruCache.remove(lruCache.g());
                File cache = new File(oldPath);
                if (cache.exists()) {
                    cache.delete();
                    Logger.info(TAG, "delete cache file: " + cache.getAbsolutePath());
                }
            }
            // The file name comes from HashUtil.hash of the key and sits in a ttsCache folder of
            // the app's external cache directory.
            String path = HashUtil.hash(key, "");
            path = engineCore.getContext().getExternalCacheDir()
                    + File.separator + "ttsCache" + File.separator + path;
            // Routes this synthesis's saved audio to the cache path. The entry is recorded now,
            // before synthesis finishes, so a later speak with the same key looks for this file.
            setSavePath(path);
            lruCache.put(key, path);
        }
        if (ttsEngine != null) {
            ttsEngine.start(ttsParams);
        }
    }

    /**
     * @Title: stop
     * @Description: 停止当前合成
     */
    public void stop() {
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
        if (cacheEngine != null) {
            cacheEngine.stop();
        }
    }

    /**
     * @Description: 将合成和缓存播放的回调转发给 {@link AITTSListener}
     */
    final class TTSCallback implements ProgressListener, SynthListener {

        /**
         * onStart and onSpeakReady both become onReady, and onCompleted and onEnd both become
         * onCompletion, so the listener gets the same calls from either player.
         */
        @Override
        public void onStart() {
            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onCompleted() {
            if (listener != null) {
                listener.onCompletion();
            }
        }

        @Override
        public void onSpeakReady() {
            if (listener != null) {
                listener.onReady();
            }
        }

        @Override
        public void onEnd() {
            if (listener != null) {
                listener.onCompletion();
            }
        }

        @Override
        public void onProgress(int beginIndex, int endIndex, boolean isPlaying) {
            if (listener != null) {
                listener.onProgress(beginIndex, endIndex, isPlaying);
            }
        }

        @Override
        public void onSpeakProgress(int beginIndex, int endIndex, boolean isPlaying) {
            if (listener != null) {
                listener.onProgress(beginIndex, endIndex, isPlaying);
            }
        }

        @Override
        public void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public void onError(AIError error) {
            // invalid cache file: drop the entry for the current text and synthesize it again
            if (error.getErrId() == 72604) {
                // Rebuilt with the same concatenation as speak, using the text currently in
                // ttsParams.
                String key = ttsParams.getText() + modelPath
                        + ttsParams.getSpeechRate()
                        + ttsParams.getLeftMargin()
                        + ttsParams.getRightMargin();
                // The failing entry is removed, its file deleted, a new hashed path recorded and
                // synthesis restarted. The listener still receives the original error afterwards.
                if (useCache && lruCache != null) {
                    String invalidPath = lruCache.remove(key);
                    File cache = new File(invalidPath);
                    if (cache.exists()) {
                        cache.delete();
                        Logger.info(TAG, "delete invalid cache file: " + cache.getAbsolutePath());
                    }
                    String path = HashUtil.hash(key, "");
                    path = engineCore.getContext().getExternalCacheDir()
                            + File.separator + "ttsCache" + File.separator + path;
                    setSavePath(path);
                    lruCache.put(key, path);
                    ttsParams.setText(ttsParams.getText());
                    if (ttsEngine != null) {
                        ttsEngine.start(ttsParams);
                    }
                }
            }
            if (listener != null) {
                listener.onError(error);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreCacheFromPrefs() {
        Logger.debug(TAG, "read from sharedPerference");
        // Reverses destory: reads the "lrc_map" string, Base64-decodes it and deserializes the
        // table.
        String mapBase64String = prefs.getString("lrc_map", null);
        if (!TextUtils.isEmpty(mapBase64String)) {
            ByteArrayInputStream bais = new ByteArrayInputStream(
                    Base64.decode(mapBase64String, Base64.DEFAULT));
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bais);
                lruCache = (c<String, String>) ois
                        .readObject();
                // A saved table is reused only when its i() does not exceed the current cacheSize;
                // otherwise every file in ttsCache is deleted and a new table is built. For
                // example, a table whose i() is 100, restored when cacheSize is now 50, is
                // discarded together with its files.
                if (lruCache == null
                        || lruCache.i() > cacheSize) {
                    File cacheRoot = new File(engineCore.getContext()
                            .getExternalCacheDir()
                            + File.separator
                            + "ttsCache");
                    if (cacheRoot.exists() && cacheRoot.isDirectory()) {
                        File[] files = cacheRoot.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    }
                } else {
                    // Returning here keeps the restored table. Every other path, including a
                    // deserialization failure (which leaves the files in place), ends with a new
                    // table sized by cacheSize.
                    return;
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "not found in sp, create new lrc cache");
        lruCache = new c<String, String>(cacheSize);
    }

}
