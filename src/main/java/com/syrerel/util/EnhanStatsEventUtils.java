/*
 * Records user-behaviour events as (category, action, value) rows in BehavorDB, where each wrapper
 * fixes the category and action and passes the caller's value through. upload later reads every
 * stored row as a JSON string, sends it with HttpReqAPI, and then clears the table. Every method
 * is static synchronized, so recording calls and upload serialize on the class object and cannot
 * interleave with each other.
 */
package com.syrerel.util;

import android.content.Context;

import com.syrerel.common.util.AILog;

public class EnhanStatsEventUtils {

    private static final String TAG = "EnhanStatsEventUtils";
    
    public static synchronized void byeBye(Context ctx) {
    }
   
    public static synchronized void appDoubleClickExit(Context ctx) {
    }
    

    public static synchronized void appNotificationCloseButtonClickExit(Context ctx) {
    }
    
    public static synchronized void buttCall(Context ctx) {
    }
    
    /**
     * The caller's routine string is stored as the event value.
     */
    public static synchronized void enterApp(Context ctx, String routine) {
        BehavorDB.getInstance(ctx).addBehavr("app_launch", "enter", routine);
    }
    
    /**
     * Records the exit row before commit is called, so the exit event is in the table when commit
     * runs.
     */
    public static synchronized void exitApp(Context ctx) {
        BehavorDB.getInstance(ctx).addBehavr("app_launch", "exit", null);
        commit(ctx);
    }
    
    public static synchronized void wakeupStart(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("wakeup", "start", ret);
    }
    
    public static synchronized void wakeupStop(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("wakeup", "stop", ret);
    }
    
    public static synchronized void wakeupSuccess(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("wakeup", "wakeup", ret);
    }
    
    public static synchronized void wakeupVad(Context ctx) {
        BehavorDB.getInstance(ctx).addBehavr("wakeup", "vad_start", null);
    }
    
    /**
     * Under the "res_info" category, the caller's key becomes the action.
     */
    public static synchronized void resError(Context ctx, String key, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("res_info", key, ret);
    }
    
    public static synchronized void callFun(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("fun", "call", ret);
    }
    
    public static synchronized void sndSMSFun(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("fun", "snd_sms", ret);
    }
    
    public static synchronized void sndWechatFun(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("fun", "snd_wechat", ret);
    }
    
    public static synchronized void naviFun(Context ctx, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("fun", "navi", ret);
    }
    
    /**
     * Generic form of the "fun" events above, with the caller choosing the action name.
     */
    public static synchronized void expFun(Context ctx, String fun, String ret) {
        BehavorDB.getInstance(ctx).addBehavr("fun", fun, ret);
    }
    
    /**
     * Here the page name is used as the category itself.
     */
    public static synchronized void pageBehavor(Context ctx, String page, String button, String ret) {
        BehavorDB.getInstance(ctx).addBehavr(page, button, ret);
    }
    
    /**
     * Only obtains the BehavorDB instance, so it is created now rather than on the first recorded
     * event.
     */
    public static synchronized void init(Context ctx) {
               
        BehavorDB.getInstance(ctx);
    }
    
    public static synchronized void commit(Context ctx) {
    }
    
    /**
     * The query, upload and clean run under the class lock, so no event from this class can be
     * added between reading the rows and clearing them. cleanBehavr runs as soon as uploadBehavr
     * returns, and no result is checked here; an exception from the upload skips the clean and
     * keeps the rows.
     */
    public static synchronized void upload(Context ctx, String... params) {
        
        BehavorDB bsrv = BehavorDB.getInstance(ctx);
        
        String uploadString = bsrv.queryBehavrJson();
        AILog.d(TAG, "upload string:" + uploadString);
        HttpReqAPI.uploadBehavr(uploadString, params);
        bsrv.cleanBehavr();
    }

}
