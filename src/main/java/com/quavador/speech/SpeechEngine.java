/*
 * Coordinates a local recognizer with an optional cloud recognizer and merges their results, all
 * through one message thread that acts as a state machine over EngineState. Most public methods
 * and the recorder and timer callbacks only post EngineMessage codes to engineHandler. Its switch
 * creates the engines, feeds audio to both, gathers a local and a cloud AIResult and merges them,
 * with buildMergedResult or a supplied IMergeRule. Listener events go back through callbackHandler
 * on the main looper. The expected order is init (which queues MSG_NEW), then start, then stop or
 * cancel per round, and release at the end. Native results arrive through run, which tells local
 * from cloud by looking up the record id in requestTypes.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.AsrServerConfig;
import com.quavador.IMergeRule;
import com.quavador.JsonUtil;
import com.quavador.audio.AudioSource;
import com.quavador.audio.AudioSourceFactory;
import com.quavador.audio.FeedListener;
import com.quavador.audio.SimulatedAudioSource;
import com.quavador.common.AIConstant;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Logger;
import com.quavador.common.SharedHandlerThread;
import com.quavador.common.Util;
import com.quavador.postprocess.PostProcessListener;
import com.quavador.postprocess.ResultFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpeechEngine 负责本地与云端识别引擎的调度和结果融合
 *
 */
public class SpeechEngine implements AIEngine.aiengine_callback, FeedListener, PostProcessListener {
	final static String TAG = SpeechEngine.class.getSimpleName();

	/**
	 * Stays null unless cloudEnabled is true when MSG_NEW runs; every use checks for null.
	 */
	AIEngine cloudEngine = null;
	AsrServerConfig cloudConfig = null;
	/**
	 * Set by start on the caller's thread and read on the engine thread; may be null, and
	 * startEngine then skips the cloud engine.
	 */
	SpeechParams cloudParams = null;

	AIEngine localEngine = null;
	AsrServerConfig localConfig = null;
	SpeechParams localParams = null;

	/**
	 * Created at MSG_START unless custom feed is used; stopRecorder sets it back to null.
	 */
	AudioSource recorder = null;

	// 后处理
	private ResultFilter resultFilter = null;
	// 错误判断
	private JsonUtil errorChecker = null;

	RecognizerListener listener = null;
	Context context = null;
	/**
	 * Also used as the monitor that stopRecorder waits on and onComplete notifies.
	 */
	Handler engineHandler = null;
	Handler callbackHandler = null;
	/**
	 * sendMessage drops every message while this is null, which is the case before init and after
	 * release of an engine that owns its thread.
	 */
	Looper looper;
	// 融合策略
	private IMergeRule mergeRule = null;

	/**
	 * MSG_NEW reads this on the engine thread to decide whether to create the cloud engine, so it
	 * has to be set before init.
	 */
	boolean cloudEnabled = false;
	/**
	 * Reset at MSG_START. Once set, audio stops going to the cloud engine and a local result is
	 * merged without waiting for the cloud.
	 */
	boolean cloudFailed = false;
	boolean earlyMerge = false;
	/**
	 * cloudResult and localResult hold one round's results until both are present, the cloud
	 * fails, or early merge applies; a merge clears them.
	 */
	AIResult cloudResult = null;
	AIResult localResult = null;
	/**
	 * Used by early merge and by the default merge, which drops all native n-best entries whose
	 * top confidence is below it.
	 */
	float confidenceThreshold = 0.3f;
	// nbest置信度间隔
	private float nbestGap = 0.1f;

	/**
	 * Delay before CloudTimeoutTask fires, in milliseconds, given that 1000 is the stated 1-second
	 * default.
	 */
	long cloudTimeout = 1000;

	/**
	 * 记录引擎id与recordId之间的映射，访问时需加锁
	 */
	Map<Long, String> requestTypes = new HashMap<Long, String>();

	// 状态机
	public enum EngineState {
		/**
		 * IDLE moves to NEWED when the engines are created. NEWED moves to RUNNING on start.
		 * RUNNING moves to STOPPED when the recorder stops, a cloud result arrives or a
		 * custom-feed stop happens. A merge, a cancel or a non-cloud error returns to NEWED, and
		 * release returns to IDLE.
		 */
		STATE_IDLE, STATE_NEWED, STATE_RUNNING, STATE_STOPPED, STATE_ERROR
	}

	EngineState state = EngineState.STATE_IDLE;

	/**
	 * 超时定时器
	 */
	NoSpeechTimeoutTask noSpeechTimer = null;
	CloudTimeoutTask cloudTimer = null;

	/**
	 * 引擎消息，可以分为client发送的消息和engine自己内部的消息
	 *
	 */
	public enum EngineMessage {
		// client 发出的消息
		MSG_NEW(1, 1),
		MSG_START(2, 1),
		MSG_CANCEL(3, 1),
		MSG_STOP(4, 1),
		MSG_RELEASE(5, 1),

		// engine 内部消息
		MSG_RECORDER_STOPPED(6, -1), 		// 录音结束
		MSG_RECORDER_RELEASED(7, -1),		// 录音机释放
		MSG_VAD_START(9, -1), 				// 开始说话
		MSG_VAD_END(10, -1), 				// 说话结束
		MSG_VOLUME_CHANGED(11, -1), 		// 音量变化
		MSG_ERROR(12, -1), 					// 发生错误
		MSG_LOCAL_RESULT(13, -1),			// 获取本地识别结果
		MSG_RECORD_START(14, -1), 			// 开始录音，仅代表录音机，并不代表录音数据
		MSG_RECORD_RECEIVE_DATA(15, -1), 	// 用来喂数据给 aiengine
		MSG_CLOUD_FAILED(16, -1),			// 出现任意云端错误（含超时）
		MSG_CLOUD_RESULT(17, -1),			// 获取云端识别结果
		MSG_MERGE_RESULT(18, -1);			// 获取最终融合结果

		private int code;
		/**
		 * Category 1 marks messages sent by the client and -1 marks internal ones.
		 * clearPendingMessages removes only the -1 messages, so a queued start, stop, cancel or
		 * release survives.
		 */
		private int category;

		private EngineMessage(int code, int category) {
			this.code = code;
			this.category = category;
		}

		/**
		 * Linear scan of the constants; returns null when no constant has the code.
		 */
		public static EngineMessage fromCode(int code) {
			for (EngineMessage msg : EngineMessage.values()) {
				if (code == msg.code)
					return msg;
			}
			return null;
		}

		public int getCode() {
			return code;
		}

		public int getCategory() {
			return category;
		}
	}

	/**
	 * 回调消息类别，主要是为了提供给调用程序的消息类型
	 *
	 */
	public enum CallbackMessage {
		MSG_INIT(1),
		MSG_BEGINNING_OF_SPEECH(2),
		MSG_END_OF_SPEECH(3),
		MSG_BUFFER_RECEIVED(4),
		MSG_RECORED_RELEASED(5),
		MSG_ERROR(6),
		MSG_READY_FOR_SPEECH(7),
		MSG_RESULTS(8),
		MSG_RMS_CHANGED(9);

		/**
		 * This value is the Message.what used on callbackHandler.
		 */
		private int value;

		private CallbackMessage(int value) {
			this.value = value;
		}

		/**
		 * Returns null when no constant has the value.
		 */
		public static CallbackMessage fromValue(int value) {
			for (CallbackMessage msg : CallbackMessage.values()) {
				if (value == msg.value)
					return msg;
			}
			return null;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * 创建engine
	 */
	private int createEngines(AsrServerConfig[] configs, AIEngine[] engines) {
		// The configs and engines are paired by index, and a pair with a null entry is skipped,
		// such as the cloud slot when the cloud is off. Returns 0 on success. Returns -1 if VAD
		// resource preparation fails, which stops at once, or if any engine.create returns 0. If
		// the array lengths differ or are empty, nothing is done and 0 is returned.
		int ret = 0;
		if (configs.length == engines.length && configs.length > 0) {
			for (int i = 0; i < configs.length; ++i) {
				AsrServerConfig config = configs[i];
				AIEngine engine = engines[i];
				if (config != null && engine != null) {
					String[] apkResources = config.getResourceFiles();
					if (apkResources != null && apkResources.length > 0) {
						for (String res : apkResources) {
							Util.copyResource(context, res);
						}
					}

					Util.copyResource(context, config.getMainResourceFile());

					// Set on the config before toString, so the create string carries the library
					// path.
					config.setNativeLibPath(Util.getResourceDir(context) + File.separator + "lib");

					// 如果启用了vad，需要准备vad资源
					if (config.isVadEnabled()) {
						// The error is posted while the state is still IDLE, and MSG_ERROR ignores
						// it there. The caller learns of the failure only through onInit(-1),
						// which MSG_NEW posts after this returns.
						if (config.getVadConfig().prepareResource(context) == -1) {
							Message.obtain(
									engineHandler,
									EngineMessage.MSG_ERROR.getCode(),
									new AIError(
											70912,
											"VAD资源准备失败，请检查是否存放在assets目录下"))
									.sendToTarget();
							return -1;
						}
					}

					String floatConfigStr;
					if (config == null)
						floatConfigStr = null;
					else
						floatConfigStr = config.toString();

					Logger.verbose(TAG, "config" + floatConfigStr);

					// 执行aiengine create
					long ret2 = engine.create(floatConfigStr, context);
					Logger.debug(TAG, "AIEngine create return " + ret2 + ".");
					// A zero handle counts as failure, but the loop still creates the remaining
					// engines.
					if (ret2 == 0) {
						ret = -1;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Silently does nothing when looper is null, such as before init or after an own-thread
	 * release.
	 */
	private void sendMessage(EngineMessage msg, Object obj) {
		if (looper != null)
			Message.obtain(engineHandler, msg.getCode(), obj).sendToTarget();
	}

	private void postCallback(CallbackMessage msg, Object obj) {
		Message.obtain(callbackHandler, msg.getValue(), obj).sendToTarget();
	}

	private void logInvalidState(EngineMessage msg) {
		Logger.warn(TAG, "Invalid State：" + state.name() + " when MSG: " + msg.name());
	}

	/**
	 * Starts one engine for the current round and records its record id. A null params object or
	 * engine makes it return at once, which is how a disabled cloud is skipped.
	 */
	private void startEngine(SpeechParams engineParams, AIEngine engine) {
		if (engineParams == null || engine == null)
			return;
		// engineType and userId must be non-null. An empty userId is replaced by the device id,
		// which changes the caller's params object.
		boolean isNative = engineParams.getEngineType().equals("native");

		if (engineParams.getUserId().equals(""))
			engineParams.setUserId(Util.getDid(context));

		// Network quality is attached only for non-native engines with post-processing on.
		if (!isNative && engineParams.isPostProcessEnabled()) {
			engineParams.setNetworkQuality(Util.getNetworkQuality(context));
		}

		String jsonParams = engineParams.toString();
		Logger.debug(TAG, "SpeechParams:\t" + jsonParams);

		// The lock is held across engine.start. If run is invoked from another thread meanwhile,
		// its containsValue check waits until the record id is stored, instead of treating the
		// result as unknown.
		synchronized (requestTypes) {
			String recordId = engine.start(jsonParams, this);
			if (recordId == null) {
				// 启动服务失败
				sendMessage(EngineMessage.MSG_ERROR, new AIError(70902, "无法启动引擎!"));
			} else {
				// Maps engine id to record id; run uses this to send a result to MSG_LOCAL_RESULT
				// or MSG_CLOUD_RESULT.
				requestTypes.put(engine.getEngineId(), recordId);
			}
		}
	}

	/**
	 * Keeps the per-buffer data and volume messages out of the debug log.
	 */
	private boolean shouldLog(EngineMessage msg) {
		return (msg != EngineMessage.MSG_RECORD_RECEIVE_DATA && msg != EngineMessage.MSG_VOLUME_CHANGED);
	}

	/**
	 * Sample rate, channels and source type all come from localParams, so the cloud engine gets
	 * the same audio format.
	 */
	private AudioSource createRecorder() {

		// create recorder
		AudioSource recorder = null;
		AISampleRate sampleRateType = localParams.getSampleRate();
		if (localParams.isUseSimulatedAudio()) {
			recorder = SimulatedAudioSource.create(localParams);
		} else {
			recorder = AudioSourceFactory.create(localParams.getAudioSourceType(), sampleRateType, localParams.getChannels());
		}

		// start recorder here
		recorder.setListener(this);
		recorder.start2();

		return recorder;
	}

	/**
	 * 开始识别：新建recorder并录音，或直接启动引擎
	 */
	public final void start(SpeechParams localParams, SpeechParams cloudParams) {
		this.localParams = localParams;
		this.cloudParams = cloudParams;
		sendMessage(EngineMessage.MSG_START, null);
	}

	/**
	 * 客户端主动调用stop，表示我们不继续录音了
	 */
	public final void stop() {
		sendMessage(EngineMessage.MSG_STOP, null);
	}

	/**
	 * 客户端主动调用cancel，表示我们取消引擎，录音，并且不进行识别！
	 */
	public final void cancel() {
		sendMessage(EngineMessage.MSG_CANCEL, null);
	}

	/**
	 * 把文本直接送入本地引擎
	 *
	 * @param text 文本
	 */
	public final void feedText(String text) {
		// Runs on the caller's thread and bypasses the message queue and the state checks. A null
		// or empty text is ignored.
		if (localEngine != null && !TextUtils.isEmpty(text)) {
			localEngine.feedText(text.getBytes());
		}
	}

	/**
	 * 外部喂入音频数据
	 *
	 * @param data 音频数据
	 */
	public final void feedData(byte[] data) {
		// Queued like recorder data and accepted only in STATE_RUNNING. The custom-feed path in
		// MSG_START starts the engines without a recorder for this use.
		sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, data);
	}

	/**
	 * 初始化识别引擎<br>
	 * 用来注册识别到各种事件、错误、结果的监听器，可以参见接口： RecognizerListener<br>
	 */
	public final void init(RecognizerListener l, AsrServerConfig localConfig, AsrServerConfig cloudConfig) {
		listener = l;
		this.localConfig = localConfig;
		this.cloudConfig = cloudConfig;

		// A null context is only logged; init carries on.
		context = localConfig.getContext();
		if (context == null) {
			Logger.error("QuavaDor Error", "context equaling null is not allowed !!!!");
		}
		resultFilter = new ResultFilter(this);
		errorChecker = new JsonUtil();

		// 创建处理线程；单独线程或公共线程
		if (localConfig.isOwnThread()) {
			HandlerThread thread = new HandlerThread(localConfig.getThreadName() + " msg handle th");
			thread.start();
			looper = thread.getLooper();
		} else {
			looper = SharedHandlerThread.getInstance().getLooper();
		}

		// 引擎处理线程
		engineHandler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				EngineMessage message = EngineMessage.fromCode(msg.what);
				if (shouldLog(message)) {
					Logger.debug(TAG, "***Event: " + message.name());
					Logger.debug(TAG, "Current:" + state.name());
				}

				switch (message) {
					case MSG_NEW:
						if (state == EngineState.STATE_IDLE) {
							// Cloud is placed first in the arrays, so its resources are prepared
							// and its engine created before the local one.
							if (cloudEnabled)
								cloudEngine = new AIEngine();
							localEngine = new AIEngine();
							int ret = createEngines(
									new AsrServerConfig[]{cloudConfig, localConfig},
									new AIEngine[]{cloudEngine, localEngine});
							// CREATE 引擎
							if (ret == 0) {
								state = EngineState.STATE_NEWED;
							}
							// The listener receives ret, 0 or -1. On -1 the state stays IDLE, so
							// start is rejected as an invalid state.
							postCallback(CallbackMessage.MSG_INIT, ret);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_START:
						if (state == EngineState.STATE_NEWED) {
							state = EngineState.STATE_RUNNING;
							// Custom feed starts both engines at once, with no READY_FOR_SPEECH
							// callback and no no-speech timer.
							cloudFailed = false;

							// 是否上传自定义音频，绕过录音机
							if (localParams.isUseCustomFeed()) {
								startEngine(localParams, localEngine);
								startEngine(cloudParams, cloudEngine);
							} else {
								// 创建录音机开始录音
								recorder = createRecorder();
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_RECORD_START:
						// STOPPED is also accepted here. Results from any earlier round are
						// cleared before the engines start again.
						if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
							localResult = null;
							cloudResult = null;
							startEngine(localParams, localEngine);
							startEngine(cloudParams, cloudEngine);

							// 启动no speech定时器
							if (localParams.isNoSpeechTimeoutEnabled())
								startNoSpeechTimer();

							postCallback(CallbackMessage.MSG_READY_FOR_SPEECH, null);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_RECORD_RECEIVE_DATA:
						if (state == EngineState.STATE_RUNNING) {
							// The same array object is passed to both engines and then to the
							// listener.
							if (!cloudFailed) {
								Logger.verbose(TAG, "feed cloud:");
								if (cloudEngine != null)
									cloudEngine.feed((byte[]) msg.obj);
							}
							Logger.verbose(TAG, "feed local:");
							if (localEngine != null)
								localEngine.feed((byte[]) msg.obj);

							postCallback(CallbackMessage.MSG_BUFFER_RECEIVED, msg.obj);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_VAD_START:
						// Hearing speech cancels the no-speech timer, so its error is not raised.
						if (state == EngineState.STATE_RUNNING) {
							if (noSpeechTimer != null)
								noSpeechTimer.cancel();
							postCallback(CallbackMessage.MSG_BEGINNING_OF_SPEECH, null);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_VAD_END:
						if (state == EngineState.STATE_RUNNING) {
							// Only with VAD enabled in localParams does end of speech stop the
							// recorder. That stop leads to MSG_RECORDER_STOPPED, which stops the
							// engines.
							if (localParams.isVadEnabled()) {
								stopRecorder();
							}
							postCallback(CallbackMessage.MSG_END_OF_SPEECH, null);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_VOLUME_CHANGED:
						if (state == EngineState.STATE_RUNNING) {
							postCallback(CallbackMessage.MSG_RMS_CHANGED, msg.obj);
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_STOP:
						if (state == EngineState.STATE_RUNNING) {
							stopRecorder();
							// In custom-feed mode there is no recorder and so no
							// MSG_RECORDER_STOPPED. The engines are stopped and the cloud timer
							// started here instead. With a recorder, its onStop does both later.
							if (localParams.isUseCustomFeed()) {
								state = EngineState.STATE_STOPPED;
								if (localEngine != null)
									localEngine.stop();
								if (cloudEngine != null)
									cloudEngine.stop();
								if (cloudEnabled)
									startCloudTimer();
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_LOCAL_RESULT:
						// For example, with earlyMerge on, confidenceThreshold 0.3 and no cloud
						// result yet, a local confidence of 0.45 cancels the cloud timer and
						// engine and merges now. A confidence of 0.2 waits for the cloud result, a
						// cloud error or the cloud timeout.
						if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
							stopRecorder();
							AIResult rest = (AIResult) msg.obj;
							localResult = rest;

							if (cloudEnabled && !cloudFailed) {
								if (cloudResult != null) {
									// 获取到云端结果，则进行融合
									SpeechEngine.this.sendMessage(EngineMessage.MSG_MERGE_RESULT, null);
								} else if (earlyMerge) {
									JSONResultParser localParser = new JSONResultParser(rest.getResultObject()
											.toString());

									// 高置信度情况下进行提前融合
									if (localParser.getConf() >= confidenceThreshold) {
										if (cloudTimer != null)
											cloudTimer.cancel();
										if (cloudEngine != null)
											cloudEngine.cancel();
										SpeechEngine.this.sendMessage(EngineMessage.MSG_MERGE_RESULT, null);
									}
								}
							} else {
								// 云端未启用或失败，则进行融合
								SpeechEngine.this.sendMessage(EngineMessage.MSG_MERGE_RESULT, null);
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_CLOUD_RESULT:
						// The merge happens here only if the local result is already in; otherwise
						// the later MSG_LOCAL_RESULT triggers it.
						if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
							state = EngineState.STATE_STOPPED;

							if (cloudTimer != null)
								cloudTimer.cancel();
							AIResult rest = (AIResult) msg.obj;
							cloudResult = rest;

							// 本地结果返回则进行融合
							if (localResult != null) {
								SpeechEngine.this.sendMessage(EngineMessage.MSG_MERGE_RESULT, null);
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_MERGE_RESULT:
						// The state goes back to NEWED even for a result not marked last, but the
						// listener gets only a last result. The default merge always marks its
						// result last.
						if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
							AIResult result = buildMergedResult();
							localResult = null;
							cloudResult = null;
							if (result.isLast()) {
								postCallback(CallbackMessage.MSG_RESULTS, result);

								stopRecorder();
								clearPendingMessages();
							}
							state = EngineState.STATE_NEWED;
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_CANCEL:
						// The mapping is cleared, so late native callbacks for these record ids
						// fall into run's unknown-id branch. Pending internal messages are
						// dropped, and the round ends in NEWED.
						if (state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED || state == EngineState.STATE_NEWED) {
							if (cloudEngine != null)
								cloudEngine.cancel();
							if (localEngine != null)
								localEngine.cancel();

							if (cloudTimer != null)
								cloudTimer.cancel();
							requestTypes.clear();

							stopRecorder();
							clearPendingMessages();
							state = EngineState.STATE_NEWED;
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_ERROR:

						AIError error = (AIError) msg.obj;
						Logger.warn(TAG, error.toString());
						// An error that arrives in IDLE, such as the VAD preparation failure, is
						// only logged.
						if (state == EngineState.STATE_IDLE) {
							break;
						} else if (state == EngineState.STATE_RUNNING
								| state == EngineState.STATE_STOPPED) {
							// Errors with ids 70200, 500 or 400 count as cloud failures, and the
							// round continues on the local result. Any other id, including the
							// no-speech timeout's 70904, is reported to the listener and ends the
							// round.
							if (error.getErrId() == 70200 || error.getErrId() == 500 || error.getErrId() == 400) {
								cloudFailed = true;
								// false tells MSG_CLOUD_FAILED that the timer did not fire, so it
								// cancels the timer rather than the cloud engine.
								SpeechEngine.this.sendMessage(EngineMessage.MSG_CLOUD_FAILED, false);
							} else {
								postCallback(CallbackMessage.MSG_ERROR, msg.obj);

								if (cloudEngine != null)
									cloudEngine.cancel();
								if (localEngine != null)
									localEngine.cancel();

								requestTypes.clear();

								stopRecorder();
								clearPendingMessages();
								state = EngineState.STATE_NEWED;
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_RELEASE:
						// Only from STATE_RUNNING is the recorder stopped first. The no-speech
						// timer is cancelled, but the cloud timer is not touched here.
						if (state != EngineState.STATE_IDLE) {
							if (state == EngineState.STATE_RUNNING)
								stopRecorder();

							if (noSpeechTimer != null)
								noSpeechTimer.cancel();

							if (cloudEngine != null)
								cloudEngine.destroy();
							if (localEngine != null)
								localEngine.destroy();
							state = EngineState.STATE_IDLE;

							// 应该在engine destroy之后
							if (localConfig.isOwnThread()) {
								// getLooper is this Handler's own looper. With looper set to null,
								// later client calls are dropped by sendMessage.
								Looper old = getLooper();
								old.quit();
								looper = null;
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_CLOUD_FAILED:
						// NEWED is accepted so that a timeout arriving after a merge is harmless;
						// the cloudFailed flag it sets is reset by the next MSG_START.
						if (state == EngineState.STATE_NEWED || state == EngineState.STATE_RUNNING || state == EngineState.STATE_STOPPED) {
							// true comes from CloudTimeoutTask, so the cloud engine is cancelled.
							// false comes from a cloud error, so only the pending timer is
							// cancelled.
							if (((Boolean) msg.obj)) {
								Logger.debug("", "before cancel");
								if (cloudEngine != null)
									cloudEngine.cancel();
								Logger.debug("", "after cancel");
							} else {
								if (cloudTimer != null)
									cloudTimer.cancel();
							}
							cloudFailed = true;

							// 本地结果已回则进行融合
							if (localResult != null) {
								SpeechEngine.this.sendMessage(EngineMessage.MSG_MERGE_RESULT, null);
							}
						} else {
							logInvalidState(message);
						}
						break;
					case MSG_RECORDER_STOPPED:
						// The cloud engine is stopped only if it has not already failed. Starting
						// the cloud timer bounds the wait for the cloud result by cloudTimeout.
						if (state == EngineState.STATE_RUNNING) {
							state = EngineState.STATE_STOPPED;

							if (!cloudFailed) {
								if (cloudEngine != null)
									cloudEngine.stop();
							}
							if (localEngine != null)
								localEngine.stop();

							if (cloudEnabled)
								startCloudTimer();
						} else {
							logInvalidState(message);
						}
						break;
					// Handled in any state, since the recorder may finish after a cancel or an
					// error.
					case MSG_RECORDER_RELEASED:
						if (noSpeechTimer != null)
							noSpeechTimer.cancel();
						postCallback(CallbackMessage.MSG_RECORED_RELEASED, null);
						break;
				}

				if (shouldLog(message))
					Logger.debug(TAG, "Next:\t" + state.name());
			}
		};

		// 回调处理线程，可以接入ui线程looper
		callbackHandler = new Handler(mainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CallbackMessage message = CallbackMessage.fromValue(msg.what);
				switch (message) {
					case MSG_INIT:
						listener.onInit(((Integer) msg.obj).intValue());
						break;
					case MSG_BUFFER_RECEIVED:
						byte[] buffer = (byte[]) msg.obj;
						listener.onBufferReceived(buffer);
						break;
					case MSG_BEGINNING_OF_SPEECH:
						listener.onBeginningOfSpeech();
						break;
					case MSG_END_OF_SPEECH:
						listener.onEndOfSpeech();
						break;
					case MSG_ERROR:
						listener.onError((AIError) msg.obj);
						break;
					case MSG_READY_FOR_SPEECH:
						listener.onReadyForSpeech();
						break;
					case MSG_RESULTS:
						listener.onResults((AIResult) msg.obj);
						break;
					case MSG_RMS_CHANGED:
						listener.onRmsChanged(((Float) msg.obj).floatValue());
						break;
					case MSG_RECORED_RELEASED:
						listener.onRecorderReleased();
						break;
				}
			}
		};

		// 准备相关资源，如 如果需要混合模式，VAD资源等等, 并创建引擎
		sendMessage(EngineMessage.MSG_NEW, null);
	}

	/**
	 * A new HandlerThread is made on each call while unit testing, so tests don't depend on the
	 * main looper.
	 */
	private Looper mainLooper() {
		Looper looper = context.getMainLooper();
		if (Util.isUnitTesting()) {
			HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
			handlerThread.start();
			looper = handlerThread.getLooper();
		}
		return looper;
	}

	public final void setCloudEnabled(boolean cloudEnabled) {
		this.cloudEnabled = cloudEnabled;
	}

	/**
	 * A non-null rule replaces the whole built-in merge in buildMergedResult.
	 */
	public final void setMergeRule(IMergeRule mergeRule) {
		this.mergeRule = mergeRule;
	}

	/**
	 * 设置是否提前融合<br>
	 * 开启提前融合，则本地结果置信度大于阈值，融合则不等待超时
	 *
	 * @param earlyMerge boolean
	 */
	public final void setEarlyMerge(boolean earlyMerge) {
		this.earlyMerge = earlyMerge;
	}

	/**
	 * 设置置信度阈值，用于本地结果提前融合及n-best过滤
	 *
	 * @param threshold float
	 */
	public final void setConfidenceThreshold(float threshold) {
		this.confidenceThreshold = threshold;
	}

	/**
	 * 设置云端结果等待超时时间<br>
	 * 默认为1秒
	 *
	 * @param cloudTimeout long
	 */
	public final void setCloudTimeout(long cloudTimeout) {
		this.cloudTimeout = cloudTimeout;
	}

	/**
	 * 设置n-best门限值, 取最优得分值 - gap 作为阈值
	 *
	 * @param gap /
	 */
	public final void setNbestGap(final float gap) {
		nbestGap = gap;
	}

	/**
	 * Default merge: builds a JSON record that holds both raw results plus a "fuse" array of
	 * candidate texts. It sends that record to the local engine and wraps it as a last AIResult.
	 * localResult must be set, since its JSON is read unconditionally.
	 */
	final AIResult buildMergedResult() {
		if (mergeRule != null) {
			return mergeRule.mergeResult(localResult, cloudResult);
		} else {
			// The native option call fills a 64-byte buffer; trim removes the padding bytes, all
			// of which are at or below a space.
			byte[] uid = new byte[64];
			int ret = AIEngine.aiengine_opt(0, 4, uid, uid.length);
			String recordId = new String(uid).trim();
			Logger.debug(TAG, "recordId: " + recordId + ",  ret: " + ret);
			JSONObject mergeResult = new JSONObject();
			try {
				mergeResult.put("source", "ADAPT_AIENGINE");
				mergeResult.put("userId", localParams.getUserId());
				mergeResult.put("recordId", recordId);
				mergeResult.put("applicationId", localConfig.getApplicationId());
				mergeResult.put("time", Util.getCurrentTimeStamp());

				JSONObject params = new JSONObject();
				JSONObject app = new JSONObject();
				app.put("userId", localParams.getUserId());
				app.put("applicationId", localConfig.getApplicationId());

				JSONObject request = new JSONObject();
				request.put("recordId", recordId);
				request.put("coreType", "fuse.cover");

				JSONObject nativeParams = new JSONObject(localResult.getResultObject().toString());
				request.put("native", nativeParams);

				// The cloud section is, in order of preference, the cloud result JSON, then the
				// record id of the still-pending cloud request, then an empty string when the
				// cloud is off.
				Object cloudParams;
				if (cloudResult != null) {
					cloudParams = new JSONObject(cloudResult.getResultObject().toString());
				} else if (cloudEnabled) {
					cloudParams = new JSONObject().put("recordId",
							requestTypes.get(cloudEngine.getEngineId()));
				} else {
					cloudParams = "";
				}
				request.put("cloud", cloudParams);

				params.put("app", app);
				params.put("request", request);
				mergeResult.put("params", params);

				JSONObject result = new JSONObject();
				result.put("version", "0.0.2");

				// "native-cloud" means the cloud was enabled but gave no result in time.
				String source = "";
				if (!cloudEnabled)
					source = "native";
				else if (cloudResult == null)
					source = "native-cloud";
				else
					source = "native+cloud";

				result.put("source", source);

				JSONResultParser localResultParser = new JSONResultParser(localResult
						.getResultObject().toString());
				String rec = localResultParser.getRec();
				double conf = localResultParser.getConf();
				JSONObject semantics = localResultParser.getSem();
				String[] nbestrec = localResultParser.getNBestRec();
				double[] nbestconf = localResultParser.getNbestconf();
				JSONArray nbestSem = localResultParser.getNbestSem();

				// If the parser gave no n-best, or its top entry differs from the 1-best both in
				// text and by at least 0.01 in confidence, the list is rebuilt from the 1-best
				// alone, provided rec is non-empty. For example, rec "a" at 0.8 against nbest[0]
				// "b" at 0.6 becomes ["a"] with [0.8].
				if ((nbestrec == null ||
						(!TextUtils.equals(nbestrec[0], rec) && !(Math.abs(nbestconf[0] - conf) < 0.01))) &&
								!TextUtils.isEmpty(rec)) {
					nbestrec = new String[]{rec};
					nbestconf = new double[]{conf};
					nbestSem = new JSONArray();
					nbestSem.put(semantics);
				}
				// Keeps the top entry plus everything down to the last entry within nbestGap of
				// it; if the second entry is already further than the gap below the top, only the
				// top is kept. With gap 0.1, [0.9, 0.85, 0.7, 0.5] keeps 2 entries and [0.9, 0.6,
				// 0.55] keeps 1. nbestSem is not shortened; the fuse loop reads it only up to
				// nbestrec.length.
				if (nbestrec.length > 2) {
					int v = nbestrec.length - 1;
					int count = -1;
					while (v > 0) {
						if ((nbestconf[0] - nbestconf[v]) <= nbestGap || v == 1) {
							if ((nbestconf[0] - nbestconf[1]) > nbestGap) {
								v = 0;
							}

							count = v + 1;
							break;
						} else {
							v--;
						}
					}

					String[] recog = new String[count];
					System.arraycopy(nbestrec, 0, recog, 0, count);
					nbestrec = recog;

					double[] conf2 = new double[count];
					System.arraycopy(nbestconf, 0, conf2, 0, count);
					nbestconf = conf2;

				}

				JSONArray fuse = new JSONArray();
				// When the top native confidence is below the threshold, every native candidate is
				// dropped. For example, 0.25 with a threshold of 0.3 leaves only the cloud entry,
				// if there is one.
				if (nbestconf != null && nbestconf[0] < confidenceThreshold) {
					nbestrec = null;
					nbestconf = null;
				}

				if (nbestrec != null && nbestconf != null && nbestSem != null) {
					for (int i = 0; i < nbestrec.length; ++i) {
						JSONObject fuseObj = new JSONObject();
						fuseObj.put("input", nbestrec[i]);
						fuseObj.put("semantics", nbestSem.get(i));
						fuseObj.put("conf", nbestconf[i]);
						fuseObj.put("source", "native");
						fuse.put(fuseObj);
					}
				}

				if (cloudResult != null) {
					JSONResultParser cloudResultParser = new JSONResultParser(
							cloudResult.getResultObject().toString());

					JSONObject fuseObj = new JSONObject();
					fuseObj.put("input", cloudResultParser.getInput());
					fuseObj.put("semantics", cloudResultParser.getSemantics());
					fuseObj.put("conf", cloudResultParser.getConf());
					fuseObj.put("source", "cloud");
					fuse.put(fuseObj);
				}

				// An empty fuse list is written as an empty string rather than an empty array.
				if (fuse.length() == 0)
					result.put("fuse", "");
				else
					result.put("fuse", fuse);

				mergeResult.put("result", result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			byte[] resultStr = mergeResult.toString().getBytes();

			// The merged record goes back to the local engine through a native option call; a -1
			// result is only logged, and the merge still returns.
			ret = AIEngine.aiengine_opt(localEngine.getEngineId(), 5,
					resultStr, resultStr.length);
			if (ret == -1) {
				Logger.warn(TAG, "upload merge result failed");
			}
			AIResult result = new AIResult();
			result.setLast(true);
			result.setRecordId(recordId);
			result.setTimestamp(System.currentTimeMillis());
			result.setResultObject(mergeResult);
			result.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);

			// Also cleared by the MSG_MERGE_RESULT handler; clearing here covers direct callers of
			// this package-private method.
			localResult = null;
			cloudResult = null;

			return result;
		}
	}

	/**
	 * 释放相关资源，销毁engine
	 */
	public final void release() {
		sendMessage(EngineMessage.MSG_RELEASE, null);
	}

	// 停止recorder
	private void stopRecorder() {
		if (recorder != null && recorder.isRunning()) {
			Logger.debug(TAG, "detect recording , stop recorder!");
			// Blocks the engine thread for up to 10 seconds until onComplete calls notifyAll on
			// engineHandler. The recorder is stopped with the lock held, so onComplete cannot
			// notify before the wait. recorder is nulled first, so a later stopRecorder call in
			// the same round returns at once.
			synchronized (engineHandler) {
				recorder.stop();
				recorder = null;
				long t1 = System.currentTimeMillis();
				synchronized (engineHandler) {
					try {
						engineHandler.wait(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				long t2 = System.currentTimeMillis();
				if (t2 - t1 >= 10000)
					Logger.warn(TAG, "wait recorder release timeout !");
			}
		}
	}

	// 清除引擎message队列
	private void clearPendingMessages() {
		// Only internal (category -1) codes are removed, so stale recorder, result and timer
		// messages from the finished round cannot act on the next one.
		for (EngineMessage msg : EngineMessage.values()) {
			if (msg.getCategory() == -1 && engineHandler.hasMessages(msg.code)) {
				engineHandler.removeMessages(msg.code);
				Logger.debug(TAG, "clear message: " + msg.name());
			}
		}
	}

	/**
	 * A new task is created each time, because a TimerTask cannot be scheduled again once it has
	 * been cancelled. A timeout of 0 or less leaves the timer unscheduled, and an
	 * IllegalStateException from scheduling is only printed.
	 */
	private void startNoSpeechTimer() {
		if (noSpeechTimer != null)
			noSpeechTimer.cancel();

		noSpeechTimer = new NoSpeechTimeoutTask();
		try {
			if (localParams.getNoSpeechTimeout() > 0)
				AITimer.getInstance().schedule(noSpeechTimer, localParams.getNoSpeechTimeout());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any pending cloud timer, so only the latest round's timeout can fire.
	 */
	private void startCloudTimer() {
		if (cloudTimer != null)
			cloudTimer.cancel();

		cloudTimer = new CloudTimeoutTask();
		try {
			AITimer.getInstance().schedule(cloudTimer, cloudTimeout);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 超时没有检测到语音
	 *
	 */
	final class NoSpeechTimeoutTask extends TimerTask {
		private SpeechEngine owner = SpeechEngine.this;

		@Override
		public void run() {
			owner.sendMessage(EngineMessage.MSG_ERROR, new AIError(
					70904, "没有检测到语音"));
			Logger.warn(TAG, "no speech timeout!");
		}
	}

	/**
	 * 云端结果超时
	 *
	 */
	final class CloudTimeoutTask extends TimerTask {
		private SpeechEngine owner = SpeechEngine.this;

		@Override
		public void run() {
			owner.sendMessage(EngineMessage.MSG_CLOUD_FAILED, true);
			Logger.warn(TAG, "wait cloud result timeout!");
		}
	}

	/**
	 * Callback function from recorder
	 *
	 * @param buffer
	 * @param bufferReadResult
	 */
	@Override
	public final void onData(byte[] buffer, int bufferReadResult) {
		// The queued message holds its own array of exactly bufferReadResult bytes, not the
		// recorder's buffer.
		byte[] data = new byte[bufferReadResult];
		System.arraycopy(buffer, 0, data, 0, bufferReadResult);
		sendMessage(EngineMessage.MSG_RECORD_RECEIVE_DATA, data);
	}

	/**
	 * recorder音量变化
	 *
	 * @param v
	 */
	@Override
	public final void onVolumeChanged(float v) {
		// Boxed to a Float here and unboxed by the callback handler for onRmsChanged.
		sendMessage(EngineMessage.MSG_VOLUME_CHANGED, v);
	}

	/**
	 * Callback function from recorder
	 *
	 */
	@Override
	public final void onVadStart() {
		sendMessage(EngineMessage.MSG_VAD_START, null);
	}

	/**
	 * Callback function from recorder
	 *
	 */
	@Override
	public final void onVadEnd() {
		sendMessage(EngineMessage.MSG_VAD_END, null);
	}

	/**
	 * Callback function from recorder
	 *
	 */
	@Override
	public final void onStart() {
		sendMessage(EngineMessage.MSG_RECORD_START, null);
	}

	/**
	 * Callback function from recorder
	 *
	 */
	@Override
	public final void onComplete() {
		// 唤醒等待录音机释放的线程
		synchronized (engineHandler) {
			engineHandler.notifyAll();
		}

		sendMessage(EngineMessage.MSG_RECORDER_RELEASED, null);
	}

	/**
	 * Callback function from recorder
	 *
	 */
	@Override
	public final void onStop() {
		// Leads to MSG_RECORDER_STOPPED, which stops the engines and starts the cloud timer.
		sendMessage(EngineMessage.MSG_RECORDER_STOPPED, null);
	}

	@Override
	public final void onError(AIError error) {
		sendMessage(EngineMessage.MSG_ERROR, error);
	}

	/**
	 * 查询本地引擎的参数值
	 */
	public final String getLocalOption(int option) {
		// Calls the local engine directly on the caller's thread; valid only after MSG_NEW has
		// created it.
		return localEngine.getOption(option);
	}

	/**
	 * Native result callback. It copies length bytes, rejects record ids it does not know, passes
	 * JSON through the optional post-process filter and the error check, and sets the last flag.
	 * It then posts the result as a local or cloud message. It returns 0 once the result is
	 * handled and -1 when it is dropped or turned into an error.
	 */
	@Override
	public int run(byte[] id, int type, byte[] data, int length) {
		String recordId = new String(id).trim();
		byte[] resultData = new byte[length];
		System.arraycopy(data, 0, resultData, 0, length);

		synchronized (requestTypes) {
			// An unknown id is, for example, one whose mapping was cleared by cancel or an error.
			// Such a callback is dropped, except that JSON error messages are still forwarded as
			// MSG_ERROR.
			if (!requestTypes.containsValue(recordId)) {
				Logger.warn(TAG, "recordid not found in recordId-queryType map, unknown type!");
				if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
					// 错误消息透出
					String jsonString = Util.newUTF8String(resultData);
					if (JsonUtil.isError(jsonString)) {
						AIError error = new AIError(Util.newUTF8String(resultData), recordId);
						sendMessage(EngineMessage.MSG_ERROR, error);
						return -1;
					}
				}

				return -1;
			}
		}

		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			// 返回结果类型为json
			Logger.debug(TAG, "callback:" + new String(resultData).trim());
			// 如果结果被过滤， 则return
			if (localParams.isPostProcessEnabled()
					&& resultFilter.filter(new String(resultData))) {
				return -1;
			}

			boolean isError = JsonUtil.isError(new String(resultData));
			if (isError) {
				AIError error = new AIError(Util.newUTF8String(resultData), recordId);
				sendMessage(EngineMessage.MSG_ERROR, error);
				return -1;
			}
		}

		AIResult mResult = AIResult.bundleResults(type, recordId, resultData);
		if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
			JSONResultParser resultParser = new JSONResultParser(
					mResult.getResultObject().toString());
			// A JSON result is last when its eof field equals 1; a binary result is last when it
			// carries zero bytes, and any other type is dropped.
			mResult.setLast(resultParser.getEof() == 1);
		} else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
			mResult.setLast(length == 0);
		} else {
			return -1;
		}

		// The record id picks the target: a match with the local engine's id gives
		// MSG_LOCAL_RESULT, and a match with the cloud's gives MSG_CLOUD_RESULT.
		if (TextUtils.equals(recordId, requestTypes.get(localEngine.getEngineId()))) {
			sendMessage(EngineMessage.MSG_LOCAL_RESULT, mResult);
		} else if (cloudEngine != null
				&& TextUtils.equals(recordId, requestTypes.get(cloudEngine.getEngineId()))) {
			sendMessage(EngineMessage.MSG_CLOUD_RESULT, mResult);
		}
		Logger.verbose(TAG, mResult.getResultObject().toString());
		return 0;
	}
}
