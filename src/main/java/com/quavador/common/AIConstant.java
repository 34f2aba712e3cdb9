package com.quavador.common;

/**
 * 常量类， 定义了SDK中需要用到的常量值，及开发者使用相关功能时需要了解的相关常量。
 * 
 */
public class AIConstant {

	/**
	 * SDK版本号
	 */
	public static final String SDK_VERSION = "1.9.5";

	public static final String RES_KEY_COMM = "comm";

	public static final String APK_NICK_NAME = "quavador_aiservice.imy";
	
	public static final String ACTION_VOICE_INPUT = "com.quavador.action.voiceinput";

	/**
	 * QuavaDor bs aiservice package name
	 */
	public static final String AISERVER_PACKAGE = "com.quavador.aiserver";

	/**
	 * 操作成功，开发者不需处理
	 */
	public static final int OPT_SUCCESS = 0;

	/**
	 * 操作失败
	 */
	public static final int OPT_FAILED = -1;

	/**
	 * 语音识别request code，开发者不需处理
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	// 控制识别时的语音结束
	public static final float ASR_ATH = 0.3f;
	public static final float ASR_RTH = 0.1f;
	public static final int DEFAULT_NBEST_VALUE = 1;
	public static final int MAX_NBEST_VALUE = 10;

	/**
	 * The mode groups below reuse small integers starting at 0 or 1, so a value only means
	 * something for the setting it belongs to.
	 */
	public static final int WAKEUP_RET_MODE_1 = 1;
	public static final int WAKEUP_RET_MODE_2 = 2;

	/**
	 * 声纹训练模式<br>
	 * 登记用户，生产声纹信息
	 */
	public static final int SV_MODE_TRAIN = 0;
	/**
	 * 声纹生成文件模式<br>
	 * 分测试数据和bg数据，生产score文件
	 */
	public static final int SV_MODE_GENERATE = 1;
	/**
	 * 声纹检测模式<br>
	 * 实时处理，进行声纹验证和确认
	 */
	public static final int SV_MODE_DETECT = 2;

	/** 暗色 */
	public static final int STYLE_DARK = 0;

	/** 亮色 */
	public static final int STYLE_LIGHT = 1;

	/** 中文合成 */
	public static final int CN_TTS = 0;

	/** 英文合成 */
	public static final int EN_TTS = 1;
	
	/** real time mode -- off */
	public static final int RT_MODE_OFF = 0;
	/** real time mode -- frame mode */
	public static final int RT_MODE_FRAME = 1;
	/** real time mode -- vad mode */
	public static final int RT_MODE_VAD = 2;
	
	/** custom asr mode - generate id  */
	public static final int CUSTOMASR_MODE_GENERATE = 0;
	/** custom asr mode - asr  */
	public static final int CUSTOMASR_MODE_ASR= 1;

	public static final String SV_FLODER = "quavador_sv";

	/**
	 * Not final, unlike the other constants, so these can be reassigned at runtime and are not
	 * compile-time constants.
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON = 0x01;
	public static int AIENGINE_MESSAGE_TYPE_BIN = 0x02;
}
