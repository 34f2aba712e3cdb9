/*
 * Draws one scenario screen. setScenario looks up the child views and picks the background colours
 * for the chosen scenario. setState then updates the message text and swaps which single indicator
 * is visible: the ASR image, the TTS image or the tip button. It also shows the help indicator
 * only in the home scenario while ready. setScenario must run before setState, resetState or
 * setBackgroudAlpha, because the child view fields are assigned only there. In the tips scenario
 * setState picks a tip type from the UI context and stores it as the tip button's tag, and onClick
 * reads that tag back to decide which activity to open.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.UIEventHandler;
import com.syrerel.activity.HeadsetDiscoveryActivity;
import com.syrerel.common.util.AILog;
import com.syrerel.help.HelpActivity;

//Main screen view of the customized screen view, rendering the screens of different scenarios
public class ScenarioView extends FrameLayout implements ScenarioSwitcher.onReleaseCallback, View.OnClickListener {

    private static final String  TAG                    = "ScenarioView";

    /**
     * Default scenario and state, returned as they are by getScenario and getState until
     * setScenario or setState replaces them.
     */
    private Scenario    mScen   =   Scenario.SCEN_HOME;
    private State       mState  =   State.STATE_NOT_READY;
    /**
     * Last message passed to setState, compared with the next one for the same state to decide
     * whether a redraw is needed.
     */
    private String      mMessage;
    /**
     * Overlay filled with the scenario's transition colour; its alpha is what setBackgroudAlpha
     * and resetState change.
     */
    private View        mAnimatorView;
    private TextView    mMessageView;
    private ImageView   mImageASR;
    private ImageView   mImageTTS;
    private ScenarioTipButton mTipButton;
    private View        mScenRootView;
    private View        mHelpIndicator;
    RandomKeywordsView  mRandomKeywordsView;

    /**
     * Scenario numbers run from 0 to 5 in declaration order and are exposed through getValue.
     */
    public enum Scenario {
        SCEN_HOME(0),
        SCEN_MAKE_CALL(1),
        SCEN_WRITE_MESSAGE(2),
        SCEN_NAVI(3),
        SCEN_WECHAT(4),
        SCEN_TIPS(5)
        ;

        private int mValue;

        Scenario(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum State {
        STATE_NOT_READY,
        STATE_READY,
        STATE_ASR,
        STATE_TTS
    }

    public ScenarioView(Context context) {
        this(context, null);
    }

    public ScenarioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the child views again on every call, so the children with these ids must already
     * exist; if the tip button is missing, the setOnClickListener line fails.
     */
    public void setScenario(Scenario s) {
        mScen = s;

        mAnimatorView = findViewById(R.id.scen_animator);
        mScenRootView = findViewById(R.id.scen_bg);
        mTipButton = (ScenarioTipButton) findViewById(R.id.tip_button);
        mImageASR = (ImageView) findViewById(R.id.image_asr);
        mImageTTS = (ImageView) findViewById(R.id.image_tts);
        mMessageView = (TextView) findViewById(R.id.message);
        mHelpIndicator = findViewById(R.id.image_help_indicator);

        mTipButton.setOnClickListener(this);

        // SCEN_HOME and SCEN_TIPS share the home colours; only SCEN_TIPS also makes the tip button
        // the visible indicator, while other scenarios leave indicator visibility as it was.
        switch (s) {
            case SCEN_HOME:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_home));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_home_transition));
                break;
            case SCEN_TIPS:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_home));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_home_transition));
                setWorkEngineIconVisible(mTipButton);
                break;
            case SCEN_MAKE_CALL:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_call));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_call_transition));
                break;
            case SCEN_WRITE_MESSAGE:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_sms));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_sms_transition));
                break;
            case SCEN_NAVI:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_navi));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_navi_transition));
                break;
            case SCEN_WECHAT:
                mScenRootView.setBackgroundColor(getResources().getColor(R.color.scen_wechat));
                mAnimatorView.setBackgroundColor(getResources().getColor(R.color.scen_wechat_transition));
                break;
            default:
                throw new RuntimeException("Invalid scen " + s);
        }
    }

    /**
     * Keeps exactly one of the three indicators visible by comparing identity, and throws for any
     * other view, including null. Hidden indicators use GONE, so they take no layout space.
     */
    private void setWorkEngineIconVisible(ImageView icon) {
        if (icon == mImageASR) {
            mImageASR.setVisibility(View.VISIBLE);
            mImageTTS.setVisibility(View.GONE);
            mTipButton.setVisibility(View.GONE);
        } else if (icon == mImageTTS) {
            mImageASR.setVisibility(View.GONE);
            mImageTTS.setVisibility(View.VISIBLE);
            mTipButton.setVisibility(View.GONE);
        } else if (icon == mTipButton){
            mImageASR.setVisibility(View.GONE);
            mImageTTS.setVisibility(View.GONE);
            mTipButton.setVisibility(View.VISIBLE);
        } else {
            throw new RuntimeException("Invalid ImageView instance: " + icon);
        }
    }
    private void setHelpIndicator() {
        //only handled in the home scenario
        if (mScen != Scenario.SCEN_HOME) {
            return;
        }
        //visible only when ready
        if (mState == State.STATE_READY) {
            mHelpIndicator.setVisibility(View.VISIBLE);
        } else {
            mHelpIndicator.setVisibility(View.INVISIBLE);
        }
    }
    public Scenario getScenario() {
        return mScen;
    }

    public State getState() {
        return mState;
    }

    /**
     * Restores full overlay opacity and hides the tip button, without touching mState, mMessage or
     * the ASR and TTS images.
     */
    public void resetState() {
        setBackgroudAlpha(1.0f);
        mTipButton.setVisibility(View.GONE);
    }

    public void setState(UIEventHandler.UIContext ctx, State state, String message) {
        // Starts true, so a state change, or a null old or new message, always leads to a redraw.
        boolean invalidate = true;

        // Icons are swapped only when the state changes: moving to STATE_TTS shows the TTS image,
        // and any other new state, including STATE_NOT_READY and STATE_READY, shows the ASR image.
        if (mState != state) {
            if (state == State.STATE_TTS)
                setWorkEngineIconVisible(mImageTTS);
            else //STT, or others
                setWorkEngineIconVisible(mImageASR);
        } else {
            // For an unchanged state a redraw is skipped only when both messages are non-null and
            // equal; for example, old "A" and new "A" give false, while old "A" and new "B" give
            // true.
            if (message != null && mMessage != null)
                invalidate = (message.compareTo(mMessage) != 0);
        }

        mState = state;
        mMessage = message;

        // The text is set even when no redraw follows, and the tips branch below may replace it
        // with a tip string.
        mMessageView.setText(message);
        setHelpIndicator();

        //tip
        if (mScen == Scenario.SCEN_TIPS) {
            ScenarioTipButton.TipType tipType = ScenarioTipButton.TipType.TIP_NONE;
            if (ctx.getTask() == UIEventHandler.UITask.TASK_ERROR) {
                if (ctx.getError() == UIEventHandler.ErrType.ERR_CONTACTS_EMPTY) {
                    tipType = ScenarioTipButton.TipType.TIP_CONTACTS_EMPTY;
                    mTipButton.setTipType(tipType);
                    mMessageView.setText(getResources().getString(R.string.scen_tip_contacts_empty));
                    mTipButton.setClickable(true);
                } else {
                    tipType = ScenarioTipButton.TipType.TIP_ERROR;
                    mTipButton.setTipType(tipType);
                    mTipButton.setClickable(false);
                }
            } else if (ctx.getHeadsetState() == UIEventHandler.HeadsetState.HEADSET_DISCONNECTED) {
                tipType = ScenarioTipButton.TipType.TIP_HEADSET_DISCONNECT;
                mTipButton.setTipType(tipType);
                mTipButton.setClickable(true);
                mMessageView.setText(getResources().getString(R.string.scen_tip_headset_disconnected));
            } else {
                tipType = ScenarioTipButton.TipType.TIP_ERROR;
                mTipButton.setTipType(tipType);
                mTipButton.setClickable(false);
            }
            // This tag is what onClick reads; TIP_ERROR is stored here as well but leads to no
            // action.
            mTipButton.setTag(tipType);
            setWorkEngineIconVisible(mTipButton);
            invalidate = true;
        }

        if (invalidate)
            invalidate();
    }

    public void setBackgroudAlpha(float alpha) {
        mAnimatorView.setAlpha(alpha);
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onClick(View v) {
        // Only the tip button is handled. A null tag means setState never ran in the tips
        // scenario, and TIP_ERROR or TIP_NONE fall through with no action.
        if (v == mTipButton) {
            AILog.i(TAG, "onHeadsetBtnClicked()");
            ScenarioTipButton.TipType type = (ScenarioTipButton.TipType) v.getTag();
            if (type == null) {
                AILog.e(TAG, "onHeadsetBtnClicked() -- tipType none");
            } else if (type == ScenarioTipButton.TipType.TIP_HEADSET_DISCONNECT) {
                Intent intent = new Intent(getContext(), HeadsetDiscoveryActivity.class);
                getContext().startActivity(intent);
            } else if (type == ScenarioTipButton.TipType.TIP_CONTACTS_EMPTY) {
                Intent intent = new Intent(getContext(), HelpActivity.class);
                intent.putExtra("scroll_to_end", true);
                getContext().startActivity(intent);
            }
        }
    }
}
