/*
 * Builds wakeup-engine adapters that put two engine classes behind one start/stop/release
 * interface. creator picks the implementation and network resource for a LocalWakeupEngineType and
 * tags the adapter with a short resource name. Both implementations create and configure their
 * engine on the first start() and reuse it until it is destroyed. They differ in stop(): the plain
 * wakeup adapter destroys its engine so the next start() builds a new one, while the local-ASR
 * adapter only stops it and keeps it until release().
 */
package com.syrerel.wakeup;

import android.content.Context;

import com.syrerel.GlobalProperty;
import com.syrerel.util.Constant;
import com.quavador.export.engines.AILocalWakeupEngine;
import com.quavador.export.engines.AILocalWakeupLocalASREngine;

public class LocalWakeupEngineFactory {
    /**
     * Two types share the plain wakeup implementation and differ only in network resource and
     * short name, while the local-ASR type gets the combined engine. A null type makes the switch
     * throw NullPointerException before the default branch is reached.
     */
    public static LocalWakeupEngineAdapter creator(Context context,
                                                   WakeupEngine.WakeupListenerImpl wakeupListnerImpl,
                                                   LocalWakeupEngineType which) {
        LocalWakeupEngineAdapter adapter;
        switch (which) {
            case AI_LOCAL_WAKEUP:
                adapter = new LocalWakeupEngineAdapterImpl(context, wakeupListnerImpl, Constant.WAKEUP_SMS_NET);
                adapter.setResShortName("sms");
                break;
            case AI_LOCAL_WAKEUP_LOCAL_ASR:
                adapter = new LocalWakeupLocalASREngineAdapterImpl(context, wakeupListnerImpl, Constant.WAKEUP_ENTRY_NET);
                adapter.setResShortName("entry");
                break;
            case AI_LOCAL_WAKEUP_TUTORIAL:
                adapter = new LocalWakeupEngineAdapterImpl(context, wakeupListnerImpl, Constant.WAKEUP_TUTORIAL_NET);
                adapter.setResShortName("tutorial");
                break;
            // Reached only by an enum constant that has no case here.
            default:
                throw new RuntimeException("Invalid Type " + which);
        }
        return adapter;
    }

    public enum LocalWakeupEngineType {
        AI_LOCAL_WAKEUP,
        AI_LOCAL_WAKEUP_LOCAL_ASR,
        AI_LOCAL_WAKEUP_TUTORIAL
    }

    /**
     * The short name is kept only on the adapter; no engine call in this file reads it.
     */
    public abstract static class LocalWakeupEngineAdapter {
        private String mResShortName;

        public abstract void start();

        public abstract void stop();

        public abstract void release();

        public void setResShortName(String name) {
            this.mResShortName = name;
        }

        public String getResShortName() {
            return mResShortName;
        }
    }

    /**
     * Wraps AILocalWakeupEngine; mEngine is null until the first start() and again after stop() or
     * release().
     */
    private static class LocalWakeupEngineAdapterImpl extends LocalWakeupEngineAdapter {
        private Context mContext;
        private WakeupEngine.WakeupListenerImpl mWakeupListenerImpl;
        private AILocalWakeupEngine mEngine = null;
        private String mNetBinRes;

        public LocalWakeupEngineAdapterImpl(Context context,
                                            WakeupEngine.WakeupListenerImpl wakeupListnerImpl,
                                            String netBinRes) {
            this.mContext = context;
            this.mWakeupListenerImpl = wakeupListnerImpl;
            this.mNetBinRes = netBinRes;
        }

        /**
         * Runs on a fresh instance each time, because stop() discards the old one;
         * setStopOnWakeupSuccess is the only option applied after init().
         */
        private void initWakeupEngine() {
            mEngine = AILocalWakeupEngine.createInstance();
            mEngine.setNetBin(mNetBinRes);
            mEngine.setResBin(Constant.WAKEUP_RES_NAME);
            mEngine.setWakeupRetMode(1);
            mEngine.setSampleRate(Constant.WAKEUP_SAMPLE_RATE);
            mEngine.init(mContext, mWakeupListenerImpl, Constant.APPKEY, Constant.SECRETKEY);
            mEngine.setStopOnWakeupSuccess(true);
        }

        @Override
        public void start() {
            // Because creation is lazy, calling start() after stop() or release() rebuilds the
            // engine from scratch.
            if (mEngine == null) {
                initWakeupEngine();
            }

            mEngine.start();
        }

        @Override
        public void stop() {
            // Stopping also destroys the engine, so this adapter holds no engine between sessions,
            // and a second stop() does nothing.
            if (mEngine != null) {
                mEngine.stop();
                mEngine.destroy();
                mEngine = null;
            }
        }

        @Override
        public void release() {
            // After stop() this does nothing, since stop() has already cleared mEngine.
            if (mEngine != null) {
                mEngine.destroy();
                mEngine = null;
            }
        }
    }

    /**
     * Wraps AILocalWakeupLocalASREngine, which adds a local ASR network ("local.contact.net.bin"),
     * a grammar resource and a VAD resource to the wakeup network; unlike the plain adapter, it
     * keeps its engine across stop().
     */
    private static class LocalWakeupLocalASREngineAdapterImpl extends LocalWakeupEngineAdapter {
        private static final String TAG = "LocalWakeupLocalASREngineAdapterImpl";

        private Context mContext;
        private WakeupEngine.WakeupListenerImpl mWakeupListenerImpl;
        private AILocalWakeupLocalASREngine mEngine = null;
        private String mNetBinRes;

        public LocalWakeupLocalASREngineAdapterImpl(Context context,
                                                    WakeupEngine.WakeupListenerImpl wakeupListnerImpl,
                                                    String netBinRes) {
            this.mContext = context;
            this.mWakeupListenerImpl = wakeupListnerImpl;
            this.mNetBinRes = netBinRes;
        }

        private void initWakeupEngine() {
            mEngine = AILocalWakeupLocalASREngine.createInstance();
            mEngine.setWakeupNetBin(mNetBinRes);
            mEngine.setWakeupResBin(Constant.WAKEUP_RES_NAME);
            mEngine.setASRNetBin("local.contact.net.bin", true);
            mEngine.setASRResBin(Constant.EBNFR_NAME);
            mEngine.setUseConf(true);
            mEngine.setSampleRate(Constant.WAKEUP_SAMPLE_RATE);
            mEngine.setUseIndividualThread(true);
            mEngine.setVadResource(Constant.VAD_RESOURCE);
            mEngine.setCoverWakeup(true);
            // Reads GlobalProperty.CONFIG_PINYIN_ENABLED only when the engine is created, so a
            // later change takes effect only after release() and a new start().
            mEngine.setUsePinyin(GlobalProperty.CONFIG_PINYIN_ENABLED);
            mEngine.setPauseTime(200);
            mEngine.init(mContext, mWakeupListenerImpl, Constant.APPKEY, Constant.SECRETKEY);
        }

        @Override
        public void start() {
            if (mEngine == null) {
                initWakeupEngine();
            }

            mEngine.start();
        }

        @Override
        public void stop() {
            // The engine is kept, so the next start() restarts the same configured instance
            // without running init again; only release() frees it.
            if (mEngine != null) {
                mEngine.stop();
            }
        }

        @Override
        public void release() {
            // After release() mEngine is null, so a later start() builds and initialises a new
            // engine.
            if (mEngine != null) {
                mEngine.destroy();
                mEngine = null;
            }
        }
    }
}
