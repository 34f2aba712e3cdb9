package com.syrerel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

/** * Umeng自动更新SDK */
public class UmengUpdate
{
    protected static final String TAG = "UmengUpdate";
    // 上下文
    private Context mContext;

    /**
     * The context is kept until destroy; it is used for analytics, feedback, the update check and
     * the update dialog.
     */
    public UmengUpdate(Context context)
    {
        mContext = context;
    }

    public void destroy(){
        // After this, the public methods throw RuntimeException, and an update result arriving
        // later skips its dialog.
        mContext = null;
    }

    public void checkUpdate()
    {
        if(mContext == null){
            throw new RuntimeException("UmengUpdate has been destroyed");
        }
        // Order: refresh the online config, set debug mode from Constant, then start the version
        // check.
        MobclickAgent.updateOnlineConfig(mContext);

        MobclickAgent.setDebugMode(Constant.UMENG_DEBUG_MODE);
        checkVersion();
    }

    /**
     * 检查用户反馈
     * @param feedBackListener
     */
    public void checkFeedBack(final FeedBackListener feedBackListener)
    {
        if(mContext == null){
            throw new RuntimeException("UmengUpdate has been destroyed");
        }
        // A new feedback agent is made on every call; it syncs, then its default conversation
        // syncs with the listener below.
        final FeedbackAgent agent = new FeedbackAgent(mContext);
        agent.sync();
        agent.getDefaultConversation().sync(new Conversation.SyncListener() {

            @Override
            public void onSendUserReply(List<Reply> list) {
                if (list != null) {
                    AILog.d(TAG, "onSendUserReply:" + list.size());
                }
            }

            @Override
            public void onReceiveDevReply(List<DevReply> list) {
                if (list != null) {
                    AILog.d(TAG, "onReceiveDevReply:" + list.size());

                    if(feedBackListener != null){
                        // Passes the number of developer replies received in this sync, which may
                        // be 0; a null listener or null list skips the call.
                        feedBackListener.onDevFeedBack(list.size());
                    }
                }
            }
        });

    }

    private void checkVersion()
    {
        if(mContext == null){
            throw new RuntimeException("UmengUpdate has been destroyed");
        }

        // 监听友盟更新器的消息,获取回调信息
        UmengUpdateAgent
                .setUpdateListener(new UmengUpdateListener() {

                    @Override
                    public void onUpdateReturned(int updateStatus,
                                                 UpdateResponse updateInfo) {
                        AILog.d(TAG, "checkVersion: " + updateStatus + " , " + updateInfo);
                        // Status 0 with a non-null response means an update exists; any other
                        // result is only logged.
                        if (updateStatus == 0 && updateInfo != null) { // 有更新
                            AILog.d(TAG, "checkVersion: " + updateStatus + " , " + updateInfo.path + " , " + updateInfo.updateLog);
                            showUpdateDialog(updateInfo);
                        }
                    }
                });

        UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wi-Fi环境下也检查更新
        // Auto popup is off, so the only prompt the user sees is showUpdateDialog.
        UmengUpdateAgent.setUpdateAutoPopup(false);

        UmengUpdateAgent.setUpdateCheckConfig(false);
        // Starts the check; its result comes back later through the listener set above, which is a
        // static setting, so each call replaces the previous listener.
        UmengUpdateAgent.update(mContext);
    }

    private void showUpdateDialog(final UpdateResponse updateInfo)
    {
        // The result arrives asynchronously after destroy may have run, so this returns quietly
        // instead of throwing.
        if(mContext == null){
            AILog.w(TAG, "showUpdateDialog(), activity has been destroyed");
            return;
        }
        final String message = updateInfo.updateLog;
        // mContext must be able to host a window, such as an Activity, for show() to succeed.
        AlertDialog.Builder updateAlertDialog = new AlertDialog.Builder(mContext);
        updateAlertDialog.setIcon(R.drawable.ic_launcher);
        updateAlertDialog.setTitle("检查到更新");
        updateAlertDialog.setMessage(message);

        // The negative button starts the download and the positive button only dismisses the
        // dialog.
        updateAlertDialog.setNegativeButton("立即更新",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // 执行更新操作
                        try
                        {
                            UmengUpdateAgent.startDownload(mContext, updateInfo);
                        }
                        catch (Exception e)
                        {
                            // A failed download start is only printed.
                            e.printStackTrace();
                        }
                    }
                }).setPositiveButton("取消",
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                });

        updateAlertDialog.show();
    }

    public interface FeedBackListener{
        /**
         * Receives the number of developer replies from the last feedback sync.
         */
        public void onDevFeedBack(int messageCount);
    }
}
