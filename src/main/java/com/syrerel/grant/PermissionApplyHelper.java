package com.syrerel.grant;

import android.content.Context;
import android.media.MediaRecorder;
import android.support.v4.util.LongSparseArray;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.bean.AppInfo;
import com.syrerel.bean.ContactInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AppUtils;
import com.syrerel.model.AppsData;
import com.syrerel.model.CallLogsData;
import com.syrerel.model.ContactsData;
import com.syrerel.sms.SMSReceivedModule;
import com.syrerel.util.CallUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton. The security-app list is built once, from the Context given to the first
 * getInstance call.
 */
public class PermissionApplyHelper {
    private static final String TAG = "PermissionApplyHelper";
    private static PermissionApplyHelper mPermissionApplyHelper;
    /**
     * Every hasGrant flag starts true, so allGrant reports granted until a probe proves otherwise.
     */
    private AtomicBoolean hasGrantRecorder = new AtomicBoolean(true);
    private AtomicBoolean hasGrantReadContacts = new AtomicBoolean(true);
    private AtomicBoolean hasGrantReadCallLog = new AtomicBoolean(true);
    private AtomicBoolean hasGrantReadSMS = new AtomicBoolean(true);
    /**
     * The finish flags are only ever set to true, never cleared, so a later permissionGrant call
     * starts with them already set.
     */
    private AtomicBoolean grantRecorderFinish = new AtomicBoolean(false);
    private AtomicBoolean grantReadContactsFinish = new AtomicBoolean(false);
    private AtomicBoolean grantReadCallLogFinish = new AtomicBoolean(false);
    private AtomicBoolean grantReadSMSFinish = new AtomicBoolean(false);
    private AtomicBoolean grantCallFinish = new AtomicBoolean(false);
    private List<AppInfo> sercurityAppInfoLists = new ArrayList<>();

    private PermissionApplyHelper(Context context) {
        querySecurityApp(context);
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances with two separate lists.
     */
    public static synchronized PermissionApplyHelper getInstance(Context context) {
        if (mPermissionApplyHelper == null) {
            mPermissionApplyHelper = new PermissionApplyHelper(context);
        }
        return mPermissionApplyHelper;
    }

    /**
     * Appends matches to the existing list without clearing it. An installed app is added once for
     * each table entry it matches.
     */
    public void querySecurityApp(Context context) {
        ArrayList<SecurityApp> securityApps = new ArrayList<>();
        SecurityApp app = new SecurityApp(false, true, "com.android.settings",
                "com.miui.securitycenter.Main", R.drawable.ic_grant_miuisecurity);
        securityApps.add(app);
        SecurityApp app1 = new SecurityApp(true, false, "com.lbe.security", null, R.drawable.ic_grant_lbe);
        securityApps.add(app1);
        SecurityApp app2 = new SecurityApp(true, false, "com.ijinshan.mguard", null, R.drawable.ic_grant_jinshan);
        securityApps.add(app2);
        SecurityApp app3 = new SecurityApp(true, false, "com.qihoo360.mobilesafe", null, R.drawable.ic_grant_360);
        securityApps.add(app3);
        SecurityApp app4 = new SecurityApp(true, false, "cn.opda.a.phonoalbumshoushou", null, R.drawable.ic_grant_baidu);
        securityApps.add(app4);
        SecurityApp app5 = new SecurityApp(true, false, "com.yulong.android.seccenter", null, R.drawable.ic_grant_kuguanjia);
        securityApps.add(app5);
        SecurityApp app6 = new SecurityApp(true, false, "com.kingroot.master", null, R.drawable.ic_grant_tencent_chaojiguanli);
        securityApps.add(app6);
        List<AppInfo> appLists = AppsData.getInstance().getApps(context);
        for (AppInfo tmpApp : appLists) {
            for (SecurityApp securityApp : securityApps) {
                // usePkgName is checked first. The clsName of an entry is only consulted when
                // usePkgName is false.
                if (securityApp.usePkgName) {
                    String tmpPkgName = tmpApp.getPkgName();
                    if (securityApp.pkgName.equals(tmpPkgName)) {
                        tmpApp.setIconResource(securityApp.iconResouece);
                        sercurityAppInfoLists.add(tmpApp);
                    }
                } else if (securityApp.useClsName) {
                    String tmpClsName = tmpApp.getActivityName();
                    if (securityApp.clsName.equals(tmpClsName)) {
                        tmpApp.setIconResource(securityApp.iconResouece);
                        sercurityAppInfoLists.add(tmpApp);
                    }
                }
            }
        }

        // On EMUI the permission manager entry is added whether or not a matching activity was
        // found among the installed apps.
        if (AppUtils.isEmotionUI()) {
            SecurityApp huaweiEmotionSecurityApp = new SecurityApp(false, true,"com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity", R.drawable.ic_grant_huawei);
            AppInfo huaweiEmotionActivity = new AppInfo();
            huaweiEmotionActivity.setActivityName(huaweiEmotionSecurityApp.clsName);
            huaweiEmotionActivity.setPkgName(huaweiEmotionSecurityApp.pkgName);
            huaweiEmotionActivity.setIconResource(huaweiEmotionSecurityApp.iconResouece);
            huaweiEmotionActivity.setName("权限管理");
            sercurityAppInfoLists.add(huaweiEmotionActivity);
        }

    }

    /**
     * Covers recorder, contacts, SMS and call-log results. The call probe has no result flag.
     */
    public boolean allGrant() {
        return hasGrantRecorder.get() && hasGrantReadContacts.get() && hasGrantReadSMS.get() && hasGrantReadCallLog.get();
    }

    /**
     * With no security apps found, no probe runs and onFinish is called at once on the caller's
     * thread. Otherwise it is called from whichever worker thread completes the last tracked
     * probe.
     */
    public void permissionGrant(final Context context, final MyApplication app, final GrantListener grantListener) {

        if (sercurityAppInfoLists.size() == 0) {
            if (grantListener != null) {
                grantListener.onFinish();
            }
        } else {
            Thread recorderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Records briefly from the mic. Any exception from setup, start or stop marks
                    // recording as not granted.
                    try {
                        File file = new File(context.getCacheDir().getAbsolutePath() + "/grantTest.amr");
                        MediaRecorder recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setOutputFile(file.getAbsolutePath());
                        recorder.prepare();
                        recorder.start();
                        // Lets the recorder capture some data before stop(). MediaRecorder.stop()
                        // throws if nothing was recorded.
                        Thread.sleep(100);
                        recorder.stop();
                        recorder.release();
                        if (file.exists()) {
                            file.delete();
                        }
                        hasGrantRecorder.set(true);
                        AILog.d(TAG, recorder.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasGrantRecorder.set(false);
                    } finally {
                        grantRecorderFinish.set(true);
                        checkGrant(grantListener);
                    }
                }
            });
            recorderThread.start();

            Thread readContactThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LongSparseArray<ContactInfo> contactInfosCombo = ContactsData.getInstance().getCachedContacts(context);
                    if (contactInfosCombo.size() == 0) {
                        hasGrantReadContacts.set(false);
                    } else {
                        hasGrantReadContacts.set(true);
                    }
                    // This thread does not call checkGrant, and checkGrant does not wait for
                    // grantReadContactsFinish.
                    grantReadContactsFinish.set(true);
                }
            });
            readContactThread.start();

            Thread readCallLogThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean permissionGrant = CallLogsData.checkPermissionGrant(context);
                    if (permissionGrant) {
                        hasGrantReadCallLog.set(true);
                    } else {
                        hasGrantReadCallLog.set(false);
                    }
                    grantReadCallLogFinish.set(true);
                    checkGrant(grantListener);
                }
            });
            readCallLogThread.start();

            Thread readSMSThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean grantReadSMS = SMSReceivedModule.getInstance(context, app.getFlowHandler()).checkPermissionGrant();
                    if (grantReadSMS) {
                        hasGrantReadSMS.set(true);
                    } else {
                        hasGrantReadSMS.set(false);
                    }
                    grantReadSMSFinish.set(true);
                    checkGrant(grantListener);
                }
            });
            readSMSThread.start();

            Thread readCallThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only completion is tracked here; no grant result is stored.
                    CallUtils.endCall(context);
                    grantCallFinish.set(true);
                    checkGrant(grantListener);
                }
            });
            readCallThread.start();
        }

    }

    /**
     * Fires once all four tracked flags are set. Each worker calls this after setting its own
     * flag.
     */
    private void checkGrant(GrantListener grantListener) {
        if (grantListener != null && grantRecorderFinish.get() && grantReadCallLogFinish.get()
                && grantReadSMSFinish.get() && grantCallFinish.get()) {
            grantListener.onFinish();
        }
    }


    class SecurityApp {
        boolean usePkgName = false;
        boolean useClsName = false;
        String pkgName;
        String clsName;
        int iconResouece;

        public SecurityApp(boolean usePkgName, boolean useClsName, String pkgName, String clsName, int iconResouece) {
            this.usePkgName = usePkgName;
            this.useClsName = useClsName;
            this.pkgName = pkgName;
            this.clsName = clsName;
            this.iconResouece = iconResouece;
        }
    }

    /**
     * Returns the helper's own list, not a copy.
     */
    public List<AppInfo> getSecurityApps() {
        return sercurityAppInfoLists;
    }

    public interface GrantListener {
        void onFinish();
    }
}
