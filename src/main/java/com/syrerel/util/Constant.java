/*
 * Holds the app's fixed tuning values and a few mutable static fields that
 * readMetaDataFromManifest fills in at run time. The fixed values are delays, timeouts, confidence
 * thresholds, start-method codes, wakeup words, and names of asset and engine resource files.
 * Fields such as APPKEY, SECRETKEY and the weixin ids stay null until readMetaDataFromManifest has
 * run, so code reading them must run after it. That call can also switch CHANNEL_NAME,
 * DEBUG_SETTING and UMENG_DEBUG_MODE to their debug values.
 */
package com.syrerel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.syrerel.R;
import com.quavador.AISampleRate;

public final class Constant {
    
    //
    //* DO NOT MODIFY the following options unless you known what you're doing.
    //* 以下选项不要修改，仅用于产品debug
    //
    
    public static boolean DEBUG_SETTING = false;
    /**
     * Being static final false, these are compile-time constants, so any branch guarded by them is
     * left out of the build until the value is changed here.
     */
    public static final boolean DEBUG_INTERRUPT_TTS_WHEN_HAS_DLG_RESULT = false;
    public static final boolean DEBUG_INTERRUPT_TTS_WHEN_BEGINING_OF_SPEECH = false;
    
    /**
     * Two distinct codes for the UI visibility state; code comparing against them relies on the
     * values differing.
     */
    public static final int UI_SHOWING = 0;
    public static final int UI_HIDDEN = 1;
    
    //
    //* 写死的参数，不需要手动设置
    //
    //各种控制
    public static final int CONF_OPERATION_NUM = 5;
    public static final int SCO_MIN_RETRY_INTERVAL = 500;
    public static final int CALL_CANCELABLE_DELAY = 5000;
    //语义置信度的值，低于这个部分不触发
    public static final float CONF_THRESHHOLD = 0.4f;
    /**
     * Per-kind variants of CONF_THRESHHOLD, picked by name suffix: 0.5 for numbers, 0.4 for
     * yes/no, and a stricter 0.65 for redial.
     */
    public static final float CONF_THRESHHOLD_NUM = 0.5f;
    public static final float CONF_THRESHHOLD_YESNO = 0.4f;
    public static final float CONF_THRESHHOLD_REDIAL = 0.65f;

    
    //SCO连接超时时间
    public static final int SCO_TIMEOUT_VALUE = 10000;
    // SCO连接失败后，重连的间隔
    public static final int SCO_RECONNECT_DELAY_VALUE = 600;
    //SCO连接后，延迟startvoicerecognition的时间
    public static final int SCO_CONN_DELAY_TIME = 2000;
    //如果进行顺序切换而不考虑是否成功，延迟的时间
    public static final int SCO_NOTIFY_DELAY_TIME = 800;
    /**
     * SCO retry tuning: a step of 200 and at most 6 retries, used together with
     * SCO_MIN_RETRY_INTERVAL above.
     */
    public static final int SCO_RETRY_INTERVAL_STEP = 200;
    public static final int SCO_MAX_RETRY_COUNT = 6;
    public static final int TTS_TIMEOUT_VALUE = 10000;
    //发送短信超时时间
    public static final int SND_SMS_TIMEOUT_VALUE = 10000;
    public static final int ASR_RETRY_TIMEOUT_VALUE = 3000;
    public static final int DIALOG_ASR_DELAY = 30000;
    
    public static final int WAKEUP_START_FAILED_RETRY_COUNT = 2;
    
    public static final int BT_CLOSE_TIMEOUT_VALUE = 600000;
   
    
    public static final int DEFAULT_TTS_RIGHT_MARGIN = 25;

    //是否真实打电话
    public static final boolean CONFIG_REALLY_CALL = true;
    
    public static final int HTTP_TRANSFER_TIMEOUT = 10;
    
    /**
     * Codes for how a session was started, numbered 0 to 5; they must stay distinct because
     * callers compare by value.
     */
    public static final int START_METHOD_BUTTON_CLICK = 0;
    public static final int START_METHOD_UI_SHOW = 1;
    public static final int START_METHOD_MESSAGE = 2;
    public static final int START_METHOD_IMCOMING_CALL = 3;
    public static final int START_METHOD_POWER_CONN = 4;
    public static final int START_METHOD_AUTODETECTENV_CONN = 5;
    
    /**
     * Volume fraction of 0.6, written as a double literal cast to float.
     */
    public static final float SUGGEST_VOLUME_PERCENT = (float) 0.6;
    public static final String ASSETS_HELP_FQA_XML = "help_fqa.xml";
    public static final String ASSETS_HELP_XML = "help.xml";
    
    public static final String INTENT_EXTRA_AUDIO_TIP_ENABLED = "extra_audio_tip_enabled";
    
    public static final int CLOUD_ASR_VAD_PAUSE_TIME = 1500;
    
    public static final String DOMAIN_INCOMING_CALL = "来电";
    public static final String TTS_RES = "voices_zhilingf_female_5M_0.2.8.bin2";
    
    /**
     * How early recognition starts before speech output ends: 500 with a headset, 0 when using the
     * phone itself.
     */
    public static final int STARTASR_BEFORE_TTSEND_SEC_HEADSET = 500;
    public static final int STARTASR_BEFORE_TTSEND_SEC_PHONE = 0;
    
    public static final String WEB_URL = "http://m.jd.com/ware/search.action?keyword=qcy";
    
    /**
     * Null until readMetaDataFromManifest copies the "quavador_appkey" meta-data value in, or the
     * debug key when debug is enabled.
     */
    public static String APPKEY = null;
    
    public static String SECRETKEY = null;
    
    public static String WEIXIN_APP_ID = null;
    
    public static String WEIXIN_APP_SECRECT = null;
    
    
    /**
     * Non-final, unlike most values here, so it can be reassigned at run time; the same holds for
     * the resource names below.
     */
    public static String WAKEUP_RES_VERSION = "20141024v2";
  
  //
  //* 多环境可配置的
  //
  //wakeup engine
  //聪明多耳机的配置
    public static String EBNFR_NAME = "ebnfr.syreRel.0.0.8.bin";
    public static String EBNFC_NAME = "ebnfc.syreRel.0.0.8.bin";
    
    /**
     * Recognition and wakeup both use the 8K rate; changing one without the other makes them
     * differ.
     */
    public static AISampleRate ASR_SAMPLE_RATE = AISampleRate.SAMPLE_RATE_8K;
    public static AISampleRate WAKEUP_SAMPLE_RATE = AISampleRate.SAMPLE_RATE_8K;
    public static String WAKEUP_RES_NAME = "wakeup.res.bin";
    public static String WAKEUP_ENTRY_NET = "wakeup.entry.net.bin";
    public static String WAKEUP_TUTORIAL_NET = "wakeup.tutorial.net.bin";
    public static String WAKEUP_SMS_NET = "wakeup.sms.net.bin";
  
  //vad
    public static String VAD_RESOURCE = "vad.syreRel.0.0.6.bin";
  //dlg
    public static String DLG_RES = "simple.dlg.res.20141013.bin";
  //tts
    public static final String TTS_ZIP_RES = "tts.imy";
  //聪明多耳机配置wakeup识别词
    public static final String WAKEUP_WORD_UNEXPECTED = "异常唤醒";
    public static final String WAKEUP_WORD_TELL_TIME = "几点了";
    public static final String WAKEUP_WORD_MAKE_CALL = "打电话";
    public static final String WAKEUP_WORD_PLAY_MUSIC = "播放音乐";
    public static final String WAKEUP_WORD_STOP_MUSIC = "停止播放";
    public static final String WAKEUP_WORD_WECHAT = "发微信";
    public static final String WAKEUP_WORD_SEND_SMS = "发短信";
    public static final String WAKEUP_WORD_NAVI = "导航";
    public static final String WAKEUP_WORD_FIND_DEVICE = "查找我的手机";
  
    public static final long WAKEUP_ENTRY_TICK_INTERVAL = 10000L;
    /**
     * Evaluates to 1000; the cast to long applies to 1 before the multiplication.
     */
    public static final long TUTORAIL_GOTO_MAIN_DELAY = (long) 1 * 1000;
  //唤醒超过这个时间，没有识别到开始说话，则关闭唤醒，重新启动
    public static final int NO_SPEECH_TIMEOUT = 8000;
    /**
     * Same value as NO_SPEECH_TIMEOUT (8000), kept as a separate constant for the wakeup path.
     */
    public static final int WAKEUP_NO_SPEECH_TIMEOUT = 8000;
    public static final int WAKEUP_TIMEOUT_VALUE = 1500;
    public static final int WAKEUP_NO_AUDIO_DATA_TIMEOUT = 160000;
    /**
     * 2 * 4 * 1000 = 8000, computed in int arithmetic and then widened to long.
     */
    public static final long WAKEUP_SMS_TICK_INTERVAL = 2 * 4 * 1000;
  //切换asr engine的时间间隔
    public static final int WAKEUP_ENGINE_SWITCH_DELAY = 1 * 1000;

    //声音开启倒数计时
    public static final int VIBRATOR_TIMEOUT = 10000;
    
    public static final String GRAM_NET_CALL = "local.call.net.bin";
    public static final String GRAM_NET_CONTACT = "local.contact.net.bin";
    
    public static final long TTS_MOD_MAX_PLAYTIME = 15000L;
    
    public static final String CONTACTS_HASH_CODE = "contacts_hashcode";
    
    
    
    /**
     * Evaluated once, at class initialisation, by a case-insensitive match on Build.MANUFACTURER;
     * calling equalsIgnoreCase on the literal gives false instead of throwing if the manufacturer
     * is null.
     */
    public static final boolean IS_MIUI = "Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    public static final boolean IS_COOLPAD = "YuLong".equalsIgnoreCase(android.os.Build.MANUFACTURER);
    
    public static String CHANNEL_NAME = "quavador";
    
    /**
     * Each meta-data key read here must be present in the manifest, because toString is called
     * directly on the value that get returns. A NameNotFoundException is only printed, which
     * leaves every field at its previous value.
     */
    public static void readMetaDataFromManifest(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            APPKEY = info.metaData.get("quavador_appkey").toString();
            SECRETKEY = info.metaData.get("quavador_secretkey").toString();
            WEIXIN_APP_ID = info.metaData.get("weixin_app_id").toString();
            WEIXIN_APP_SECRECT = info.metaData.get("weixin_app_secret").toString();
            // The debug switch comes from a boolean resource, not from the manifest meta-data.
            boolean bDebugEnabled = context.getResources().getBoolean(R.bool.config_debug_enabled);
            if (bDebugEnabled) {
                CHANNEL_NAME = "debug";
                // Debug mode overwrites only APPKEY and SECRETKEY; the weixin id and secret keep
                // their release values.
                APPKEY = info.metaData.get("debug_quavador_appkey").toString();
                SECRETKEY = info.metaData.get("debug_quavador_secretkey").toString();
                DEBUG_SETTING = true;
                // Safe to assign even though the field is declared below, because static
                // initialisers run in textual order at class load, before this method can be
                // called.
                UMENG_DEBUG_MODE = true;
            }
                   
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
    
    //UMENG DEBUG JUGE SETTING
    public static boolean UMENG_DEBUG_MODE = false;
    
    /**
     * Separate from DEBUG_SETTING and never changed by readMetaDataFromManifest.
     */
    public static boolean ISDEBUG = true;


}
