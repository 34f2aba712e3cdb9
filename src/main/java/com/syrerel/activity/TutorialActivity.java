/*
 * Runs a scripted voice tutorial as a fixed list of GuideItemNode steps shown one at a time. Each
 * step appends a list item view and then either speaks its text through TTSModule or starts the
 * wakeup client to listen for an expected word. guideStepByStep renders and starts the node at
 * mNodeIndex. A finished utterance (onCompletion) and a matching wakeup word (onWakeup) both call
 * runNextStep, which moves the index forward and schedules the next step on the UI thread. While
 * the tutorial is open the app flow handler is stopped with MSG_APP_STOP, and onDestroy sends
 * MSG_APP_RESTART and releases TTS and the wakeup client.
 */
package com.syrerel.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrerel.FlowHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.AndroidAPIUtils;
import com.syrerel.module.TTSModule;
import com.syrerel.ui.view.GuideSubItemView;
import com.syrerel.ui.view.TitleBarView;
import com.syrerel.util.EnhanStatsEventUtils;
import com.syrerel.wakeup.LocalWakeupEngineFactory;
import com.syrerel.wakeup.WakeupEngine;
import com.syrerel.wakeup.WakeupManagerContext;
import com.syrerel.wakeup.WakeupModListener;
import com.quavador.AIError;
import com.quavador.export.listeners.AITTSListener;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity implements AITTSListener, WakeupModListener,
        View.OnClickListener {
    public static final String TAG = "TutorialActivity";
    private LinearLayout mLayout;
    // 索引是从0开始的
    private ArrayList<GuideItemNode> mNodes = new ArrayList<GuideItemNode>();
    private int mNodeIndex = 0; // 当前节点的索引
    private WakeupManagerContext.IWakeupClient mWakeupClient;
    private TTSModule mTtsModule;
    private WakeupEngine mWakeupEngine;
    /**
     * True between onResume and onPause; onCompletion uses it to decide whether a finished
     * utterance advances the tutorial.
     */
    private boolean mUIShow;
    private ImageView mBackImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tutorial);
        mLayout = (LinearLayout) findViewById(R.id.parent);
        TitleBarView titlebarView = (TitleBarView) findViewById(R.id.header);
        mBackImage = (ImageView) titlebarView.findViewById(R.id.backImage);
        mBackImage.setOnClickListener(this);

        // 构造播报节点
        inflateArrayList();

        // Init and config TTSModule
        mTtsModule = TTSModule.getInstance(this, ((MyApplication) getApplication()).getFlowHandler().getLooper());
        // The 6 passed here is also passed to speak and destroy in this class.
        mTtsModule.initTTS(6, this);

        // 唤醒客户端初始化
        WakeupManagerContext wakeupManager = MyApplication.getApplication().getWakeupManager();
        // Uses the tutorial's own local wakeup engine type, and the client obtained for it reports
        // to this activity's onWakeup.
        mWakeupEngine = new WakeupEngine(wakeupManager, this,
                LocalWakeupEngineFactory.LocalWakeupEngineType.AI_LOCAL_WAKEUP_TUTORIAL);
        mWakeupClient = wakeupManager.getWakeupClient(mWakeupEngine);
        mWakeupClient.setWakeupListener(this);
        
        ((MyApplication) getApplication()).getFlowHandler().sendEmptyMessage(FlowHandler.MSG_APP_STOP);

        // 步骤序列启动
        guideStepByStep();
    }

    /**
     * Renders and starts the node at mNodeIndex. isDestroyed needs API 17, hence the version test
     * and the annotation; on older versions the step always runs.
     */
    @TargetApi(17)
    private void guideStepByStep() {
        // 检查Activity是否已经退出
        if (AndroidAPIUtils.isAboveAPI17() && isDestroyed()) {
            AILog.w(TAG, "guideStepByStep(), activity has been destroyed!");
            return;
        }

        AILog.d(TAG, "Node Index=" + mNodeIndex + ", this:" + hashCode());

        GuideItemNode curNode = mNodes.get(mNodeIndex);

        GuideSubItemView itemView = createItemView();
        itemView.setAttributes(curNode.getNodeText(), curNode.getLayoutType(), curNode.getDrawableId());
        // Item views are appended rather than replaced, so the screen builds up a running list of
        // all steps reached so far.
        mLayout.addView(itemView);

        int nodeBehavior = curNode.getNodeBehavior();
        // A TTS node advances through onCompletion. A wakeup node advances through onWakeup once
        // the heard command equals its expected word.
        if (nodeBehavior == GuideItemNode.TTS_BEHAVE) {
            mTtsModule.speak(6,
                    curNode.getNodeText(), 30 /* utteranceId */);
        } else if (nodeBehavior == GuideItemNode.WAKEUP_BEHAVE) {
            mWakeupClient.start();
        }

        // When the current node's text is the final "教程结束" string, a completion event for the
        // tutorial page is reported.
        if (curNode.getNodeText() == "教程结束") {
            EnhanStatsEventUtils.pageBehavor(getApplicationContext(),
                    "tutorial_page", "compt", null);
        }
    }

    /**
     * Builds ten steps in order: three rounds of a spoken prompt with layout type 0 and a colored
     * drawable, a wakeup node with layout type 1 for the word to say, and a spoken reply with
     * layout type 2, followed by the final node.
     */
    private void inflateArrayList() {
        // TTS播报打电话
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 0, "请说\"打电话\"", R.drawable.green));

        // 唤醒词打电话
        mNodes.add(new GuideItemNode(GuideItemNode.WAKEUP_BEHAVE, "打电话", 1, "打电话", 0));

        // TTS请说联系人名字
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 2, "请说联系人名字", 0));

        // TTS播报小力
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 0, "试着说\"小力\"", R.drawable.yellow));

        // 唤醒词小力
        mNodes.add(new GuideItemNode(GuideItemNode.WAKEUP_BEHAVE, "小力", 1, "小力", 0));

        // TTS小力，确定还是取消
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 2, "小力，确定还是取消", 0));

        // TTS最后一步了，请说确定
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 0, "最后一步了, 请说\"确定\"",
                R.drawable.red));

        // 唤醒词确定
        mNodes.add(new GuideItemNode(GuideItemNode.WAKEUP_BEHAVE, "确定", 1, "确定", 0));

        // TTS正在拨打小力
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 2, "正在拨打小力", 0));

        // 教程结束
        mNodes.add(new GuideItemNode(GuideItemNode.TTS_BEHAVE, null, 0, "教程结束",
                R.drawable.blue));
    }

    /**
     * One tutorial step. Its fields are set only in the constructor, and expectedWakeupWord is
     * null for TTS nodes.
     */
    class GuideItemNode {
        // 这个Node对应的播放行为，TTS或唤醒
        private int nodeBehavior;
        public static final int TTS_BEHAVE = 0;
        public static final int WAKEUP_BEHAVE = 1;

        // 对于唤醒行为，期待的唤醒词
        private String expectedWakeupWord;

        // 此Node的播放所用的UI Layout类型
        private int layoutType;

        // 节点中的播报文字
        private String nodeText;

        // 节点对应的drawable id
        private int drawableId;

        public GuideItemNode(int nodeBehavior, String expectedWakeupWord, int layoutType,
                String nodeText, int drawableId) {
            this.nodeBehavior = nodeBehavior;
            this.expectedWakeupWord = expectedWakeupWord;
            this.layoutType = layoutType;
            this.nodeText = nodeText;
            this.drawableId = drawableId;
        }

        public int getNodeBehavior() {
            return nodeBehavior;
        }

        public String getExpectedWakeupWord() {
            return expectedWakeupWord;
        }

        public int getLayoutType() {
            return layoutType;
        }

        public String getNodeText() {
            return nodeText;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUIShow = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUIShow = false;
    }

    @Override
    public void onClick(View view) {
        if (view == mBackImage) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release TTS
        if (mTtsModule != null) {
            mTtsModule.destroy(6);
            // The field is set to null after destroy, so a repeated call skips the release.
            mTtsModule = null;
        }

        ((MyApplication) getApplication()).getFlowHandler().sendEmptyMessage(FlowHandler.MSG_APP_RESTART);
        // The wakeup client is released after the flow handler is told to restart, and the field
        // is then cleared.
        mWakeupClient.release();
        mWakeupClient = null;
    }

    private GuideSubItemView createItemView() {
        return (GuideSubItemView) getLayoutInflater().inflate(R.layout.guide_list_item, null);
    }

    @Override
    public void onCompletion() {
        AILog.d(TAG, "onComplete:" + mUIShow);
        // A completion that arrives while the screen isn't in the foreground doesn't advance the
        // tutorial.
        if (mUIShow) {
            runNextStep();
        }
    }

    private void runNextStep() {
        AILog.d(TAG, "runNextStep(), mNodeIndex=" + mNodeIndex
                + ", mNodes.size is " + mNodes.size());
        // 当前节点不是最后一个节点时，转入下一步
        if (mNodeIndex < mNodes.size() - 1) {
            mNodeIndex++;
            // The next step adds views, so it is posted to the UI thread whatever thread delivered
            // the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    guideStepByStep();
                }
            });
        }
    }

    /**
     * The other TTS and wakeup callbacks play no part in stepping and do nothing.
     */
    @Override
    public void onError(AIError error) {
    }

    @Override
    public void onInit(int status) {
    }

    @Override
    public void onProgress(int id, int progress, boolean completed) {
    }

    @Override
    public void onReady() {
    }

    /**
     * Same API 17 guard as guideStepByStep, so a wakeup result that arrives after destruction is
     * ignored.
     */
    @Override
    @TargetApi(17)
    public void onWakeup(int rcode, String command, String keyword, String pinyin, double conf) {
        // 检查Activity是否已经退出
        if (AndroidAPIUtils.isAboveAPI17() && isDestroyed()) {
            AILog.w(TAG, "onWakeup(), activity has been destroyed!");
            return;
        }

        // Results with rcode below 4 are dropped without restarting the wakeup client.
        if (rcode < 4) {
            return;
        }
        GuideItemNode curNode = mNodes.get(mNodeIndex);
        AILog.i(TAG, "current wakeupWord=" + command
                + ", expected wakeupWord=" + curNode.getExpectedWakeupWord());
        // If the word doesn't match, listening restarts for the same node so the user can try
        // again.
        if (TextUtils.equals(command, curNode.getExpectedWakeupWord())) {
            runNextStep(); // 唤醒OK,查找下一步骤
            AILog.d(TAG, "after increase index in OnWakeup=" + mNodeIndex);
        } else {
            mWakeupClient.start();
        }
    }

    @Override
    public void onWakeupStart(int status) {}

    @Override
    public void onWakeupStop() {}

    @Override
    public void onNoVoice() {}

    @Override
    public void onTick() {}
}
