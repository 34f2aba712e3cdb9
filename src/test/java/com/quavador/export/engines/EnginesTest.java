package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.export.listeners.AILocalGrammarListener;
import com.quavador.export.listeners.AILocalWakeupASRListener;
import com.quavador.export.listeners.AITTSListener;
import com.syrerel.GlobalProperty;
import com.syrerel.service.ResUpdateService;
import com.syrerel.util.AIErrorConverter;
import com.syrerel.util.Constant;
import com.syrerel.util.GrammarHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's engines set up with the app's own calls (TTSModule, DialogHandler, LocalWakeupEngineFactory,
 * ResUpdateService), through SpeechEngine2/SpeechEngine and the AIEngine stand-in; AIEngine.queue holds
 * what is heard.
 */
@RunWith(RobolectricTestRunner.class)
public class EnginesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Every listener call: {method name, args...}. */
    private final List<Object[]> calls = new ArrayList<>();
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AITTSListener.class, AIASRListener.class, AIDialogListener.class,
                    AILocalGrammarListener.class, AILocalWakeupASRListener.class},
            (proxy, method, args) -> {
                List<Object> call = new ArrayList<>();
                call.add(method.getName());
                if (args != null) call.addAll(Arrays.asList(args));
                synchronized (calls) {
                    calls.add(call.toArray());
                }
                return null;
            });
    private Runnable release;

    @After
    public void tearDown() {
        if (release != null) release.run();
    }

    @Test
    public void ttsSpeaksTextToTheEnd() {
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        AILocalTTSEngine tts = AILocalTTSEngine.createInstance();
        release = tts::destory;
        tts.setSampleRate(AISampleRate.SAMPLE_RATE_16K);
        tts.setResource("tts.imy", "voices_zhilingf_female_5M_0.2.8.bin2");
        tts.setUseCahce(true, 300);
        tts.init(context, (AITTSListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        tts.setLeftMargin(100);
        assertEquals(0, await("onInit")[1]);
        tts.setStreamType(3);
        tts.setRightMargin(25);
        tts.setSpeechRate(1.0f);
        tts.speak("现在是十点整");
        await("onCompletion");
        // 6 字 × 200 ms × 16 kHz × 2 字节
        assertEquals(6 * 200 * 32, played.get());
    }

    @Test
    public void localAsrReturnsQueuedRecognition() throws Exception {
        AIEngine.queue("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"打电话给张三\",\"conf\":0.8}}");
        localAsr().start();
        assertEquals("打电话给张三", parsed(await("onResults")).getRec());
    }

    @Test
    public void localAsrWithNothingHeardEndsInNoSpeechError() throws Exception {
        localAsr().start();
        AIError error = (AIError) await("onError")[1];
        assertEquals("你说什么？我没听清", AIErrorConverter.convertAIError(error.getErrId()));
    }

    @Test
    public void wakeupLocalAsrReportsWakeWordThenCommand() throws Exception {
        AIEngine.queue("cn.wakeuprec", "{\"eof\":0,\"result\":{\"wakeupWord\":\"打电话\",\"wakeupValue\":5}}");
        AIEngine.queue("cn.wakeuprec", "{\"eof\":1,\"result\":{\"rec\":\"打电话给张三\",\"conf\":0.7}}");
        AILocalWakeupLocalASREngine engine = AILocalWakeupLocalASREngine.createInstance();
        release = engine::destroy;
        engine.setWakeupNetBin(Constant.WAKEUP_ENTRY_NET);
        engine.setWakeupResBin(Constant.WAKEUP_RES_NAME);
        engine.setASRNetBin("local.contact.net.bin", true);
        engine.setASRResBin(Constant.EBNFR_NAME);
        engine.setUseConf(true);
        engine.setSampleRate(Constant.WAKEUP_SAMPLE_RATE);
        engine.setUseIndividualThread(true);
        engine.setVadResource(Constant.VAD_RESOURCE);
        engine.setCoverWakeup(true);
        engine.setUsePinyin(GlobalProperty.CONFIG_PINYIN_ENABLED);
        engine.setPauseTime(200);
        engine.init(context, (AILocalWakeupASRListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        engine.start();
        Object[] wakeup = await("onWakeup");
        assertEquals("打电话", wakeup[3]);
        assertEquals(5, wakeup[2]);
        Object[] asr = await("onAsrResult");
        assertTrue(indexOf("onWakeup") < indexOf("onAsrResult"));
        assertEquals("打电话给张三", parsed(asr).getRec());
    }

    @Test
    public void grammarWritesOutputFile() throws Exception {
        AILocalGrammarEngine grammar = AILocalGrammarEngine.createInstance();
        release = grammar::destroy;
        grammar.setResFileName(Constant.EBNFC_NAME);
        grammar.init(context, (AILocalGrammarListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        assertEquals(0, await("onInit")[1]);
        File out = new File(Util.getResourceDir(context), "local.call.net.bin");
        grammar.setEbnf(GrammarHelper.getInstance().generateEbnfFile(context, "北京", "张三", null, ResUpdateService.GRAM_FILE_CALL));
        grammar.setOutputPath(out.getPath());
        grammar.update();
        assertEquals(out.getPath(), await("onUpdateCompleted")[2]);
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("张三"));
    }

    @Test
    public void dialogReturnsQueuedResult() throws Exception {
        AIEngine.queue("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"call\",\"output\":\"打给张三\","
                + "\"contacts\":[{\"name\":\"张三\",\"num\":\"13800138000\"}]}}");
        AILocalDialogEngine dialog = AILocalDialogEngine.createInstance();
        release = dialog::destory;
        dialog.init(context, (AIDialogListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        assertEquals(0, await("onInit")[1]);
        dialog.start(new JSONObject("{\"rec\":\"打电话给张三\",\"conf\":0.8}"));
        JSONObject result = parsed(await("onResults")).getResultJSON();
        assertEquals("call", result.getString("operation"));
        assertEquals("13800138000", result.getJSONArray("contacts").getJSONObject(0).getString("num"));
    }

    @Test
    public void mixAsrDeliversFusedResult() throws Exception {
        AIEngine.queue("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"导航到公司\",\"conf\":0.9,"
                + "\"nbest\":[\"导航到公司\"],\"nbest_conf\":[0.9],\"post\":{\"nbest_sem\":[{\"domain\":\"navi\"}]}}}");
        AIEngine.queue("cn.dlg.ita", "{\"eof\":1,\"result\":{\"input\":\"导航到公司\",\"conf\":0.8,"
                + "\"semantics\":{\"domain\":\"navi\"}}}");
        mixAsr().start();
        JSONObject result = parsed(await("onResults")).getResultJSON();
        assertEquals(result.toString(), "native+cloud", result.getString("source"));
        assertEquals("native", result.getJSONArray("fuse").getJSONObject(0).getString("source"));
        assertEquals("导航到公司", result.getJSONArray("fuse").getJSONObject(1).getString("input"));
    }

    @Test
    public void mixAsrOnFedAudioWithoutCloudAnswerDeliversTheLocalResult() throws Exception {
        AIEngine.queue("cn.asr.rec", "{\"eof\":1,\"result\":{\"rec\":\"导航到公司\",\"conf\":0.9,"
                + "\"nbest\":[\"导航到公司\"],\"nbest_conf\":[0.9],\"post\":{\"nbest_sem\":[{\"domain\":\"navi\"}]}}}");
        AIMixASREngine mix = mixAsr();
        mix.setUseCustomFeed(true);
        mix.start();
        mix.feedData(new byte[3200]);
        mix.stopRecording();
        JSONObject result = parsed(await("onResults")).getResultJSON();
        assertEquals("native-cloud", result.getString("source"));
        assertEquals("导航到公司", result.getJSONArray("fuse").getJSONObject(0).getString("input"));
    }

    @Test
    public void wakeupCloudAsrDeliversResult() throws Exception {
        AIEngine.queue("cn.wakeuprec", "{\"eof\":0,\"result\":{\"wakeupWord\":\"发微信\",\"wakeupValue\":5}}");
        AIEngine.queue("cn.wakeuprec", "{\"eof\":0,\"result\":{\"rec\":\"发微信给\",\"conf\":0.5}}");
        AIEngine.queue("cn.wakeuprec", "{\"eof\":1,\"result\":{\"rec\":\"发微信给李四\",\"conf\":0.7}}");
        AILocalWakeupCloudASREngine engine = AILocalWakeupCloudASREngine.createInstance();
        release = engine::destory;
        engine.setWakeupNetBin(Constant.WAKEUP_ENTRY_NET);
        engine.setWakeupResBin(Constant.WAKEUP_RES_NAME);
        engine.setSampleRate(Constant.WAKEUP_SAMPLE_RATE);
        engine.init(context, (AILocalWakeupASRListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        engine.start();
        assertEquals("发微信", await("onWakeup")[3]);
        assertEquals("发微信给", parsed(await("onAsrResult")).getRec());
        // A partial command result leaves the session running, so the final one still arrives.
        await("the final onAsrResult", () -> {
            synchronized (calls) {
                return calls.stream().anyMatch(c -> c[0].equals("onAsrResult") && "发微信给李四".equals(parsed(c).getRec()));
            }
        });
    }

    /** AILocalASREngine as DialogHandler.initAsrEngine sets it up, initialised. */
    private AILocalASREngine localAsr() {
        AILocalASREngine asr = AILocalASREngine.createInstance();
        release = asr::destroy;
        asr.setResBin(Constant.EBNFR_NAME);
        asr.setNetBin("local.call.net.bin", true);
        asr.setUseConf(true);
        asr.setConfirmScore(30f);
        asr.setCancelScore(40f);
        asr.setSampleRate(Constant.ASR_SAMPLE_RATE);
        asr.setVadEnable(true);
        asr.setUploadEnable(true);
        asr.setUsePinyin(GlobalProperty.CONFIG_PINYIN_ENABLED);
        asr.setVadResource(Constant.VAD_RESOURCE);
        asr.setUploadInterval(1000);
        asr.setNoSpeechTimeOut(8000);
        asr.init(context, (AIASRListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        assertEquals(0, await("onInit")[1]);
        return asr;
    }

    /** AIMixASREngine with cloud, initialised. */
    private AIMixASREngine mixAsr() {
        AIMixASREngine mix = AIMixASREngine.createInstance();
        release = mix::destroy;
        mix.setResBin(Constant.EBNFR_NAME);
        mix.setNetBin("local.call.net.bin", true);
        mix.setVadEnable(true);
        mix.setVadResource(Constant.VAD_RESOURCE);
        mix.setUseCloud(true);
        mix.init(context, (AIASRListener) listener, Constant.APPKEY, Constant.SECRETKEY);
        assertEquals(0, await("onInit")[1]);
        mix.setSampleRate(Constant.ASR_SAMPLE_RATE); // after init, as its comment asks
        return mix;
    }

    private static JSONResultParser parsed(Object[] resultCall) {
        return new JSONResultParser(((AIResult) resultCall[1]).getResultObject().toString());
    }

    private int indexOf(String name) {
        synchronized (calls) {
            for (int i = 0; i < calls.size(); i++) if (calls.get(i)[0].equals(name)) return i;
        }
        return -1;
    }

    /** Waits up to 20 s, idling the main looper, for the first listener call of that name. */
    private Object[] await(String name) {
        await(name, () -> indexOf(name) >= 0);
        synchronized (calls) {
            return calls.get(indexOf(name));
        }
    }

    private void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        synchronized (calls) {
            StringBuilder seen = new StringBuilder();
            for (Object[] c : calls) seen.append(' ').append(Arrays.toString(c));
            throw new AssertionError("no " + what + " within 20 s; calls:" + seen);
        }
    }
}
