package com.quavador;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native speech engine (recogniser, wake-word spotter, dialog manager, grammar
 * compiler, synthesiser). It is not a real engine; it lets the SDK and the app run.
 * <p>
 * One worker thread per engine; every callback comes from it after {@code start} has returned.
 * What can be computed is computed: synthesis gives silent 16-bit mono PCM whose length follows the
 * text, then an empty chunk; a grammar compile writes the given EBNF to {@code outputPath} and
 * answers that path; a dialog-resource build returns the address book it was given. When the start
 * parameters enable VAD (vadEnable 1), fed audio gives volume messages {"volume":dB} from its RMS
 * (also with volumeEnable 1) and speech start/end messages {"vad_status":1|2}.
 * <p>
 * What a user says and what the dialog manager concludes can't be computed: {@link #queue} holds
 * what the next session of a core type hears or answers. A listening session (cn.asr.rec,
 * cn.wakeup, cn.wakeuprec, cn.dlg.ita) takes a queued entry once audio arrives (speech starts);
 * wake-word cores send it at once, recognisers end the speech after a second of audio and send it
 * when stopped (a stopped cn.asr.rec session that heard nothing sends an empty rec). A text session
 * of cn.sds answers its queued entry, or an empty result. After an entry whose eof is 0 the same
 * session goes on with the next entry queued for that core type (at once, or as it arrives while
 * the session listens). With nothing queued nothing is heard.
 */
public class AIEngine {

    /**
     * 引擎回调：type 1 为 JSON 文本，2 为二进制数据
     */
    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static final int TYPE_JSON = 1;
    private static final int TYPE_BIN = 2;
    /**
     * 识别核心在听到语音一秒后报告说话结束
     */
    private static final int SPEECH_MS = 1000;
    /**
     * 合成：每个字 200 毫秒（语速 1.0）
     */
    private static final int MS_PER_CHAR = 200;

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<String, Deque<String>> QUEUED = new HashMap<String, Deque<String>>();

    private long engineId;
    private ExecutorService worker;
    /**
     * 当前会话，只在工作线程上读写
     */
    private Session session;

    /**
     * 下一个该核心类型的会话听到（或回答）的结果 JSON，如
     * queue("cn.wakeup", "{\"result\":{\"wakeupWord\":\"打电话\",\"wakeupValue\":5}}")
     */
    public static void queue(String coreType, String resultJson) {
        synchronized (QUEUED) {
            Deque<String> entries = QUEUED.get(coreType);
            if (entries == null) {
                entries = new ArrayDeque<String>();
                QUEUED.put(coreType, entries);
            }
            entries.add(resultJson);
        }
    }

    private static String take(String coreType) {
        synchronized (QUEUED) {
            Deque<String> entries = QUEUED.get(coreType);
            return entries == null ? null : entries.poll();
        }
    }

    /**
     * @return 非 0 的引擎句柄；配置不是 JSON 时为 0
     */
    public long create(String config, Context context) {
        try {
            new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            return 0;
        }
        engineId = HANDLES.incrementAndGet();
        final String name = "AIEngine-" + engineId;
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return engineId;
    }

    public long getEngineId() {
        return engineId;
    }

    /**
     * 开始一个会话（前一个会话随之结束）
     *
     * @return recordId；参数不是 JSON 或引擎未创建时为 null
     */
    public String start(String params, aiengine_callback callback) {
        final JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        final String recordId = newRecordId();
        final Session s = new Session(recordId, json, callback);
        return post(() -> session = s) ? recordId : null;
    }

    public void feed(final byte[] data) {
        post(() -> {
            if (session != null && !session.stopped) {
                session.feed(data);
            }
        });
    }

    /**
     * 文本输入只取自启动参数（refText 等），不另行喂入
     */
    public void feedText(byte[] text) {
    }

    public void stop() {
        post(() -> {
            if (session != null && !session.stopped) {
                session.stopped = true;
                session.stop();
            }
        });
    }

    public void cancel() {
        post(() -> session = null);
    }

    public void destroy() {
        if (worker != null) {
            post(() -> session = null);
            worker.shutdown();
        }
    }

    /**
     * 不提供可查询的选项
     */
    public String getOption(int key) {
        return null;
    }

    /**
     * opt 4：在 buffer 中写入一个新的 recordId；其他操作（如 5 上传结果）没有服务可用，返回 -1
     */
    public static int aiengine_opt(long engineId, int opt, byte[] buffer, int size) {
        if (opt == 4) {
            byte[] id = newRecordId().getBytes(StandardCharsets.US_ASCII);
            int n = Math.min(id.length, size);
            System.arraycopy(id, 0, buffer, 0, n);
            return n;
        }
        return -1;
    }

    private static String newRecordId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private boolean post(Runnable task) {
        if (worker == null) {
            return false;
        }
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private static boolean isLast(JSONObject entry) {
        JSONObject result = entry.optJSONObject("result");
        int eof = entry.optInt("eof", 1);
        return (result != null ? result.optInt("eof", eof) : eof) != 0;
    }

    /**
     * 一次会话
     */
    private final class Session {
        final String recordId;
        final JSONObject params;
        final aiengine_callback callback;
        final String coreType;
        final int bytesPerMs;
        final boolean vad;
        final boolean volume;
        boolean stopped;
        /**
         * 本会话听到的结果，尚未送出
         */
        String heard;
        /**
         * 已送出最后一个结果（eof 不为 0）
         */
        boolean done;
        boolean speechStarted;
        boolean speechEnded;
        long speechMs;

        Session(String recordId, JSONObject params, aiengine_callback callback) {
            this.recordId = recordId;
            this.params = params;
            this.callback = callback;
            this.coreType = params.optString("coreType");
            JSONObject audio = params.optJSONObject("audio");
            this.bytesPerMs = (audio != null ? audio.optInt("sampleRate", 16000) : 16000) * 2 / 1000;
            this.vad = params.optInt("vadEnable") == 1;
            this.volume = vad || params.optInt("volumeEnable") == 1;
        }

        boolean isWakeup() {
            return coreType.equals("cn.wakeup") || coreType.equals("cn.wakeuprec");
        }

        void feed(byte[] data) {
            if (volume) {
                sendJson(volumeJson(data));
            }
            if (heard == null && !done) {
                heard = take(coreType);
            }
            if (heard == null) {
                return;
            }
            if (!speechStarted) {
                speechStarted = true;
                if (vad) {
                    sendJson("{\"vad_status\":1}");
                }
            }
            if (isWakeup()) {
                answer(heard);
                heard = null;
                return;
            }
            speechMs += data.length / bytesPerMs;
            if (vad && !speechEnded && speechMs >= SPEECH_MS) {
                speechEnded = true;
                sendJson("{\"vad_status\":2}");
            }
        }

        void stop() {
            switch (coreType) {
                case "cn.sent.syn":
                case "en.syn":
                    synthesize();
                    break;
                case "cn.dlgres":
                    JSONObject book = params.optJSONObject("addressBook");
                    sendBin(String.valueOf(book).getBytes(StandardCharsets.UTF_8));
                    sendBin(new byte[0]);
                    break;
                case "cn.grammar":
                    compileGrammar();
                    break;
                case "cn.sds":
                    String answer = take(coreType);
                    answer(answer != null ? answer : "{\"eof\":1,\"result\":{}}");
                    break;
                default:
                    if (heard != null) {
                        answer(heard);
                        heard = null;
                    } else if (coreType.equals("cn.asr.rec")) {
                        // 没有听到语音：空识别结果
                        answer("{\"eof\":1,\"result\":{\"rec\":\"\",\"conf\":0}}");
                    }
                    break;
            }
        }

        /**
         * 送出一条结果；eof 为 0 时接着送出该核心类型排队的下一条
         */
        void answer(String entry) {
            while (entry != null) {
                JSONObject json;
                try {
                    json = new JSONObject(entry);
                } catch (JSONException e) {
                    sendJson(entry);
                    done = true;
                    return;
                }
                sendJson(json.toString());
                done = isLast(json);
                entry = done ? null : take(coreType);
            }
        }

        void synthesize() {
            String text = params.optString("refText");
            double rate = params.optDouble("speechRate", 1.0);
            long ms = (long) (text.length() * MS_PER_CHAR / (rate > 0 ? rate : 1.0));
            long total = ms * bytesPerMs;
            byte[] chunk = new byte[bytesPerMs * 100];
            for (long sent = 0; sent < total && session == this; sent += chunk.length) {
                sendBin(total - sent >= chunk.length ? chunk : new byte[(int) (total - sent)]);
            }
            sendBin(new byte[0]);
        }

        void compileGrammar() {
            String outputPath = params.optString("outputPath");
            File out = new File(outputPath);
            File dir = out.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream os = new FileOutputStream(out)) {
                os.write(params.optString("ebnf").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                JSONObject error = new JSONObject();
                JsonUtil.put(error, "errId", 70911);
                JsonUtil.put(error, "error", "grammar compile failed: " + e.getMessage());
                sendJson(error.toString());
                return;
            }
            JSONObject result = new JSONObject();
            JsonUtil.put(result, "outputPath", outputPath);
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "eof", 1);
            JsonUtil.put(json, "result", result);
            sendJson(json.toString());
        }

        String volumeJson(byte[] data) {
            double sum = 0;
            int samples = data.length / 2;
            for (int i = 0; i + 1 < data.length; i += 2) {
                short v = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                sum += (double) v * v;
            }
            double rms = samples > 0 ? Math.sqrt(sum / samples) : 0;
            double db = rms > 1 ? 20 * Math.log10(rms) : 0;
            return "{\"volume\":" + (float) db + "}";
        }

        void sendJson(String text) {
            if (session != this) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                if (!json.has("recordId")) {
                    json.put("recordId", recordId);
                }
                text = json.toString();
            } catch (JSONException ignored) {
            }
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            callback.run(recordId.getBytes(StandardCharsets.US_ASCII), TYPE_JSON, data, data.length);
        }

        void sendBin(byte[] data) {
            if (session == this) {
                callback.run(recordId.getBytes(StandardCharsets.US_ASCII), TYPE_BIN, data, data.length);
            }
        }
    }
}
