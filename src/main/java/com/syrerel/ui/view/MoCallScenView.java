/*
 * Shows a call confirmation card for voice-driven outgoing calls and for incoming calls, filled
 * from the UI context passed to updateUI. Each updateUI call first hides everything through
 * resetUI, then shows only the parts that fit the current MakeCallState; contact photos load on a
 * thread pool and are posted back through the main-thread handler. While attached, the view
 * listens to the shared delayed-call countdown timer and animates a progress wheel with a runnable
 * that keeps reposting itself on mHandler. Button taps and downward flings end in confirm or
 * cancel, which either answer or end a ringing call or send messages to the DialogHandler,
 * depending on the mode set by setType.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.DialogHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIEventHandler;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.common.util.AILog;
import com.syrerel.common.util.ImageUtils;
import com.syrerel.common.util.ThreadPoolManager;
import com.syrerel.datastorage.PrefHelper;
import com.syrerel.phone.util.DelayCallCountDownTimer;
import com.syrerel.util.CallUtils;
import com.syrerel.util.TTSContentParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MoCallScenView extends FrameLayout implements View.OnClickListener {

    private static final String TAG = "MoCallScenView";

    /**
     * The only mType value treated specially; any other value, including the default 0, takes the
     * outgoing-call paths in setType, confirm, cancel and showContactsInfoAndConfirmUI.
     */
    public static final int TYPE_INCOMING_CALL = 0x01;

    private Context mContext;
    private View mRootView;
    private TextView mTtsWordsView;
    private TextView mCountDownNumberText;
    private ViewGroup mContactInfoContainer;
    private ViewGroup mButtonContainer;
    private ImageView mContactPhotoView;
    private TextView mContactNameView;
    private ViewGroup mMultiPhoneNumbersInfoContainer;
    private ViewGroup mMultiContactsInfoContainer;
    private ViewGroup mConfirmedContainer;
    private TextView mCallTipsTextView;
    private TextView mCallCancelTextView;
    private GestureDetector mGestureDetector;
    /**
     * Minimum travel, in MotionEvent pixels on either axis, for onFling to count a swipe.
     */
    private final int FILING_DISTANCE = 75;

    private ProgressWheel mProgressWheel;

    private DelayCallCountDownTimer.CountDownTickListener mCountDownTickListener;
    private Handler mHandler;
    private ImageView mSliderImage;
    private TextView mOKLabel;
    private TextView mCancelLabel;
    private int mType;
    /**
     * Read from PrefHelper in changeThemeStyle; showContactsInfoAndConfirmUI reads it again to
     * pick the row label color.
     */
    private int mThemeMode;

    public MoCallScenView(Context context) {
        this(context, null);
    }

    public MoCallScenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mType = 0;
        mThemeMode = 0;
        // Drives the progress wheel from countdown events: the first tick starts a self-reposting
        // step chain, and finish or cancel stops it and hides the wheel.
        mCountDownTickListener = new DelayCallCountDownTimer.CountDownTickListener() {

            // Delay in milliseconds between two progress steps once the chain is running.
            private final int N = 100;

            // Value for a full wheel; finish and cancel jump to it before hiding the wheel.
            private final int TOTAL_PROGRESS = 360;

            private Runnable splitRunnable = new Runnable() {
                public void run() {
                    // Adds 7.2 and truncates, so a progress of 14 becomes (int)21.2 = 21; from 0 a
                    // full 360 takes about fifty steps of N ms.
                    int progress = (int)(mProgressWheel.getProgress() + 7.2F);

                    // A positive result reposts this runnable after N ms, so the wheel keeps
                    // advancing until onFinish or onCanceled removes the pending callback.
                    if(progress > 0){
                        split(N);
                    }else{
                        progress = 0;
                    }

                    mProgressWheel.setProgress(progress);
                }
            };

            @Override
            public void onTick(long millisUntilFinished) {
                // Only the first tick after the wheel was hidden starts the chain; later ticks
                // find it visible and leave the running chain alone.
                if (mProgressWheel.getVisibility() != View.VISIBLE) {
                    mProgressWheel.setVisibility(View.VISIBLE);
                    // Drops any pending step first so two chains never post side by side.
                    mHandler.removeCallbacks(splitRunnable);
                 
                    mProgressWheel.setProgress(0);
                    // A zero delay runs the first step on the next pass of the main looper.
                    split(0);
                }
            }

            @Override
            public void onFinish(String number) {
                // Removing the pending step before hiding stops the chain from moving a hidden
                // wheel.
                mHandler.removeCallbacks(splitRunnable);
                mProgressWheel.setProgress(TOTAL_PROGRESS);
                mProgressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onCanceled() {
                mHandler.removeCallbacks(splitRunnable);
                mProgressWheel.setProgress(TOTAL_PROGRESS);
                mProgressWheel.setVisibility(View.GONE);
            }

            // Logs the current progress and schedules the next step on the main-thread handler.
            private void split(int time) {
                AILog.d(TAG, "Progress:" + mProgressWheel.getProgress());
                mHandler.postDelayed(splitRunnable, time);
            }
        };
        // Main-looper handler, so progress steps and the loaded contact photo touch views only on
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());

        mContext = context;
        View view = View.inflate(context, R.layout.carkit_popwd_mo_call, this);
        mRootView =  view.findViewById(R.id.root);
        mTtsWordsView = (TextView) view.findViewById(R.id.txtTtsWords);
        mCountDownNumberText = (TextView) view.findViewById(R.id.countDownNumberText);
        mContactInfoContainer = (ViewGroup) view.findViewById(R.id.contactInfoContainer);
        mButtonContainer = (ViewGroup) view.findViewById(R.id.buttonContainer);
        // INCREASE style with speed 5 configures the wheel's own spin; the countdown listener sets
        // its progress directly.
        mProgressWheel = (ProgressWheel)findViewById(R.id.progress_view);
        mProgressWheel.setSpinStyle(ProgressWheel.SpinStyle.INCREASE);
        mProgressWheel.setSpinSpeed(5);
        mContactPhotoView = (ImageView) view.findViewById(R.id.imgContact);
        mContactNameView = (TextView) view.findViewById(R.id.txtContactName);

        // Mask background plus a placeholder image until updateUI supplies a contact photo.
        mContactPhotoView.setBackgroundResource(R.drawable.contact_mask);
        mContactPhotoView.setImageResource(R.drawable.contact);


        mMultiPhoneNumbersInfoContainer = (ViewGroup) view.findViewById(R.id.multiPhoneNumbersInfoContainer);
        mMultiContactsInfoContainer = (ViewGroup) view.findViewById(R.id.multiContactsInfoContainer);
        mConfirmedContainer = (ViewGroup) view.findViewById(R.id.confirmedContainer);
        mCallTipsTextView = (TextView) mConfirmedContainer.findViewById(R.id.callTipsTextView);
        mCallCancelTextView = (TextView) mConfirmedContainer.findViewById(R.id.callCancelTextView);

        // GestureListener.onDown returns true, which keeps the rest of the gesture coming to the
        // detector so onFling can fire.
        mGestureDetector = new GestureDetector(new GestureListener());
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // Starts with every section hidden; nothing shows until updateUI runs.
        resetUI();

        mSliderImage =(ImageView) view.findViewById(R.id.sliderImage);
        mOKLabel = (TextView) view.findViewById(R.id.askOKLabel);
        mCancelLabel = (TextView) view.findViewById(R.id.askCancelLabel);

        // The slider, the cancel label and the cancel text all lead to cancel; only the OK label
        // confirms.
        mSliderImage.setOnClickListener( this);
        mOKLabel.setOnClickListener( this);
        mCancelLabel.setOnClickListener( this);
        mCallCancelTextView.setOnClickListener( this);

        // Default outgoing icons; setType replaces the OK and cancel icons for incoming calls.
        setCompoundDrawable( mOKLabel , 0, R.drawable.sure, 0, 0 );
        setCompoundDrawable( mCancelLabel , 0, R.drawable.cancel, 0, 0 );
        setCompoundDrawable( mCallCancelTextView , R.drawable.cancel, 0, 0, 0 );
        setCompoundDrawable( mCallTipsTextView , R.drawable.other_name, 0, 0, 0 );
        setCompoundDrawable( mContactNameView , R.drawable.ic_start_call, 0, 0, 0 );
        changeThemeStyle(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AILog.d(TAG, "onAttachedToWindow");
        // Ticks reach the listener only while the view is attached; detaching unregisters it
        // again.
        MyApplication.getApplication().getDialogHandler().getDelayCallCountDownTimer().registerCountDownTickListener(mCountDownTickListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AILog.d(TAG, "onDetachedFromWindow");
        MyApplication.getApplication().getDialogHandler().getDelayCallCountDownTimer().unregisterCountDownTickListener(mCountDownTickListener);
        // Stops the progress chain and hides the wheel, so the first tick after reattaching starts it again.
        mCountDownTickListener.onCanceled();
    }

    public void changeThemeStyle(View view){
        // Rereads the stored theme on each call, so calling this again restyles the view after a
        // theme change.
        mThemeMode = PrefHelper.getThemeMode(getContext());
        int resId = R.anim.slider_anim;
        // Night mode only swaps the background; day mode also switches the slider animation and
        // darkens the text colors.
        if(mThemeMode == PrefHelper.ThemeStyle.NightTheme.getValue()){
            mRootView.setBackgroundResource(R.drawable.night_bg);
        }else if(mThemeMode == PrefHelper.ThemeStyle.DayTheme.getValue()){
            mRootView.setBackgroundResource(R.drawable.day_bg);
            resId = R.anim.day_slider_anim;

            int blackcolor = getResources().getColor(R.color.app_text_color);
            mContactNameView.setTextColor(blackcolor);
            mTtsWordsView.setTextColor(blackcolor);
            mCallTipsTextView.setTextColor(blackcolor);
            mCallCancelTextView.setTextColor(blackcolor);

            int baseselectorcolor = getResources().getColor(R.color.base_text_selector);
            mOKLabel.setTextColor(baseselectorcolor);
            mCancelLabel.setTextColor(baseselectorcolor);
        }

        // Night and any other mode keep slider_anim; the frames start running as soon as the
        // drawable is set.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(resId);
        ImageView sliderImage =(ImageView) view.findViewById(R.id.sliderImage);
        sliderImage.setImageDrawable(animationDrawable);
        animationDrawable.start();

    }

    /**
     * Call after construction to switch icons; an incoming call gets the call_sure and call_cancel
     * icons, any other type the defaults.
     */
    public void setType(int type){
        mType = type;
        int okIcon = R.drawable.sure;
        int cancelIcon = R.drawable.cancel;
        if(mType == TYPE_INCOMING_CALL){
            okIcon = R.drawable.call_sure;
            cancelIcon = R.drawable.call_cancel;
        }
        setCompoundDrawable( mOKLabel , 0, okIcon, 0, 0 );
        setCompoundDrawable( mCancelLabel , 0, cancelIcon, 0, 0 );
    }

    /**
     * Sets left, top, right and bottom drawables from resource ids, where 0 means no drawable on
     * that side.
     */
    private void setCompoundDrawable( TextView view ,
                                      int l , int t , int r , int b )
    {
        Drawable drawableleft = null;
        if ( l != 0 )
        {
            try
            {
                drawableleft = mContext.getResources().getDrawable( l );
                // setCompoundDrawables draws nothing without bounds, so each drawable is sized to
                // its minimum width and height.
                drawableleft.setBounds( 0 , 0 , drawableleft.getMinimumWidth() ,
                        drawableleft.getMinimumHeight() );
            }
            catch ( Exception e )
            {
                // A failed lookup leaves this side null while the other sides still apply.
                e.printStackTrace();
            }
        }

        Drawable drawableTop = null;
        if ( t != 0 )
        {
            try
            {
                drawableTop = mContext.getResources().getDrawable( t );
                drawableTop.setBounds( 0 , 0 , drawableTop.getMinimumWidth() ,
                        drawableTop.getMinimumHeight() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        Drawable drawableRight = null;
        if ( r != 0 )
        {
            try
            {
                drawableRight = mContext.getResources().getDrawable( r );
                drawableRight.setBounds( 0 , 0 , drawableRight.getMinimumWidth() ,
                        drawableRight.getMinimumHeight() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        Drawable drawableBottom = null;
        if ( b != 0 )
        {
            try
            {
                drawableBottom = mContext.getResources().getDrawable( b );
                drawableBottom.setBounds( 0 , 0 , drawableBottom.getMinimumWidth() ,
                        drawableBottom.getMinimumHeight() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        view.setCompoundDrawables( drawableleft , drawableTop , drawableRight ,
                drawableBottom );
    }

    @Override
    public void onClick(View view) {
        AILog.d(TAG, "onClick(), view : " + view);
        if ( view == mOKLabel )
        {
            confirm();
        }
        else if ( view == mCancelLabel )
        {
            cancel();
        }else if(view == mSliderImage){
            cancel();
        } else if(view == mCallCancelTextView){
            cancel();
        }
    }

    private void confirm(){
        // Incoming mode answers the ringing call; outgoing mode asks the dialog handler to call
        // the first listed contact.
        if(mType == TYPE_INCOMING_CALL){
            AILog.d(TAG, "confirm: answerRingingCall");
            CallUtils.answerRingingCall(mContext);
        }else {

            DialogHandler handler = MyApplication.getApplication().getDialogHandler();
            UIEventHandler.UIContext context = MyApplication.getApplication().getUIEventHanler().getUIContext();
            // Assumes a non-empty call list; with no contacts get(0) throws
            // IndexOutOfBoundsException.
            TTSContentInfo.ContactBean contactBean = context.getCallProcessInfo().get(0);
            String callNumber = contactBean.num;
            // The number travels as the message object, so the handler receives the string and not
            // the contact bean.
            Message.obtain(handler, DialogHandler.MSG_CALL_CANCELABLE, callNumber).sendToTarget();
        }
    }

    private void cancel(){
        if(mType == TYPE_INCOMING_CALL){
            // Incoming mode rejects the ringing call; outgoing mode asks the dialog handler to
            // close the dialog.
            CallUtils.endCall(mContext);
        }else{
            AILog.d(TAG, "cancel");
            Message.obtain(MyApplication.getApplication().getDialogHandler(), DialogHandler.MSG_DLG_EXIT).sendToTarget();
        }
    }

    /**
     * Handles swipes on the whole card; only onDown and onFling have behavior.
     */
    class GestureListener implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture, which GestureDetector needs before it can report
            // a fling.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal travel is checked first, so a diagonal swipe with dx 80 and dy 200 is
            // consumed without cancelling; only a downward swipe of more than 75, say y from 100
            // to 200, calls cancel.
            boolean detected = false;
            AILog.d(TAG, "distance:" + (e2.getY() - e1.getY()));
            if((e2.getX() - e1.getX() > FILING_DISTANCE)|| (e2.getX() - e1.getX() < -FILING_DISTANCE)){
                detected = true;
            }else if(e2.getY() - e1.getY() < -FILING_DISTANCE){
                detected = true;
            }else if(e2.getY() - e1.getY() > FILING_DISTANCE){
                detected = true;
                cancel();
            }
            return detected;
        }

    }

    /**
     * Returns the card to its empty state so updateUI can rebuild only the sections that fit the
     * current state.
     */
    private void resetUI(){
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.setProgress(0);
        mCountDownNumberText.setVisibility(View.GONE);
        mTtsWordsView.setVisibility(View.GONE);
        mContactInfoContainer.setVisibility(View.GONE);
        mButtonContainer.setVisibility(View.GONE);
        mConfirmedContainer.setVisibility(View.GONE);
        mCallCancelTextView.setVisibility(View.GONE);
        mCallTipsTextView.setVisibility(View.GONE);
        // Clearing the dynamic rows stops earlier contact lists from piling up on the next update.
        mMultiPhoneNumbersInfoContainer.removeAllViews();
        mMultiPhoneNumbersInfoContainer.setVisibility(View.GONE);
        mMultiContactsInfoContainer.removeAllViews();
        mMultiContactsInfoContainer.setVisibility(View.GONE);
    }

    public void updateUI(UIEventHandler.UIContext uiContext){
        // When TTS is inactive the card is left exactly as the last update drew it.
        if(uiContext.isTTSActive()) {
            TTSContentParser.MakeCallState state = uiContext.getMoCallState();
            AILog.d(TAG, "updateUI(): state=" + state + " , " + uiContext.getCallProcessInfo());
            resetUI();
            // Tip and interactive states show only the tick text; ask and select states show the
            // contact card; the cancelable state adds the confirmed section; any other state
            // leaves everything hidden.
            if (state == TTSContentParser.MakeCallState.STATE_SHOW_TIP || state == TTSContentParser.MakeCallState.STATE_INTERACTIVE) {
                mTtsWordsView.setText(uiContext.getTickText());
                mTtsWordsView.setVisibility(View.VISIBLE);
            }else
            if (state == TTSContentParser.MakeCallState.STATE_ASK
                    || state == TTSContentParser.MakeCallState.STATE_ASK_MULTIPLE
                    || state == TTSContentParser.MakeCallState.STATE_SELECT) {
                ArrayList<TTSContentInfo.ContactBean> contactInfoLists = uiContext.getCallProcessInfo();
                showContactsInfoAndConfirmUI(contactInfoLists);
            }else
            if (state == TTSContentParser.MakeCallState.STATE_CALL_CANCELABLE) {
                // Same contact display as the ask states, plus the tips text and the cancel button
                // of the confirmed section.
                ArrayList<TTSContentInfo.ContactBean> contactInfoLists = uiContext.getCallProcessInfo();
                showContactsInfoAndConfirmUI(contactInfoLists);
                mCallTipsTextView.setVisibility(View.VISIBLE);
                mConfirmedContainer.setVisibility(View.VISIBLE);
                mCallCancelTextView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 展示通讯录条目内容及是TTS混杂类型或确认类型UI
     */
    public void showContactsInfoAndConfirmUI(final ArrayList<TTSContentInfo.ContactBean> contactInfoLists) {
            // Uses the first entry for the name and photo; more than one entry adds a row per
            // entry, either of names or of numbers.
            int len = contactInfoLists.size();
            TTSContentInfo.ContactBean callInfo = null;
            // An empty list only prints a stack trace and shows nothing further.
            if (len == 0) {
                try {
                    throw new Exception("contactInfo list is empty，please check MakeCallState 。");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                callInfo = contactInfoLists.get(0);
                boolean isConfirmContactConversion = false;
                // A single number shows the answer and reject buttons only for incoming calls;
                // outgoing mode shows just the contact card.
                if (len == 1) {//单个号码类型
                    if(mType == TYPE_INCOMING_CALL){
                        mButtonContainer.setVisibility(View.VISIBLE);
                    }
                } else if (len > 1) {//多个号码类型，分两类：多联系人，单联系人
                    // Picks the name list when the entries are different contacts, otherwise the
                    // number list for one contact.
                    isConfirmContactConversion = isMultiContacts(contactInfoLists);
                    ViewGroup viewGroup;
                    if (isConfirmContactConversion) {
                        viewGroup = mMultiContactsInfoContainer;
                    } else {
                        viewGroup = mMultiPhoneNumbersInfoContainer;
                    }

                    viewGroup.setVisibility(View.VISIBLE);
                    // White by default and in night mode, black in day mode; it colors only the
                    // ordinal labels below.
                    int colorResId = getResources().getColor(R.color.white);
                    if(mThemeMode == PrefHelper.ThemeStyle.NightTheme.getValue()){
                    }else if(mThemeMode == PrefHelper.ThemeStyle.DayTheme.getValue()){
                        colorResId = getResources().getColor(R.color.black);
                    }

                    // The TTS interaction state decides the row subtitle: an ordinal for on-screen
                    // input, location or carrier for voice input.
                    TTSContentInfo.TTSIntractiveState interactiveType = TTSContentParser.getInstance().getTTSContentInfo().getTTSState();
                    for (int i = 0; i < len; i++) {
                        TTSContentInfo.ContactBean contactInfo = contactInfoLists.get(i);
                        View item = View.inflate(mContext, R.layout.carkit_multi_phonenum_item, null);

                        TextView txtPhoneNum = (TextView) item.findViewById(R.id.phoneNumTextView);
                        if (isConfirmContactConversion) {
                            txtPhoneNum.setText(contactInfo.name);
                        } else {
                            txtPhoneNum.setText(contactInfo.num);
                        }

                        //号码归属
                        TextView txt_phone_info = (TextView) item.findViewById(R.id.phoneInfoTextView);

                       /*
                        * UI交互上显示1, 2, 3...
                        */
                        if (interactiveType == TTSContentInfo.TTSIntractiveState.STATE_TTS_UI_INPUT) {
                            // The label reads 第1个, 第2个 and so on, counting from one so that the
                            // user can pick by position.
                            txt_phone_info.setText("第" + (i + 1) + "个");
                            txt_phone_info.setTextColor(colorResId);
                        } else {//语音交互上显示归属地和运营商信息
                            String phoneInfo = "";
                            // The caller location wins over the operator whenever it is non-null,
                            // even if it is empty.
                            if (contactInfo.callerloc == null) {
                                phoneInfo = contactInfo.operator;
                            } else {
                                phoneInfo = contactInfo.callerloc;
                            }

                            if (!TextUtils.isEmpty(phoneInfo)) {
                                txt_phone_info.setText(phoneInfo);
                            } else {
                                // INVISIBLE keeps the row height the same when there is nothing to
                                // show.
                                txt_phone_info.setVisibility(View.INVISIBLE);
                            }

                        }

                        viewGroup.addView(item);
                    }

                }

                // The photo card shows for single entries and for one contact with several
                // numbers, but not for a list of different contacts.
                if(!isConfirmContactConversion){
                    mContactInfoContainer.setVisibility(View.VISIBLE);
                    mContactPhotoView.setVisibility(View.VISIBLE);
                    if (null == callInfo.photoThumbUrl) {
                        mContactPhotoView.setImageResource(R.drawable.contact);
                    } else {
                        final TTSContentInfo.ContactBean condition = callInfo;
                        // Decoding runs off the main thread; the rounded result is posted back
                        // through mHandler to set the image.
                        ThreadPoolManager.getInstance().addAsyncTask(new Runnable() {
                            @Override
                            public void run() {
                                Uri uri = Uri.parse(condition.photoThumbUrl);
                                try {
                                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
                                    if (bitmap != null) {
                                        final Bitmap roundBitmap = ImageUtils.getRoundBitmap(bitmap);
                                        // The source bitmap is recycled once the rounded copy
                                        // exists, so only roundBitmap reaches the view.
                                        bitmap.recycle();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mContactPhotoView.setImageBitmap(roundBitmap);
                                            }
                                        });
                                    }
                                } catch (FileNotFoundException e) {
                                    // A missing or unreadable photo keeps the placeholder set in
                                    // the constructor.
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                // The name is always taken from the first entry, whichever container is shown.
                mContactNameView.setText(callInfo.name);
            }
    }


    /**
     * Compares each later entry with the first using ContactBean.equals; any match returns false,
     * and true only if none matches, so [A, A', B] with A' equal to A returns false.
     */
    private boolean isMultiContacts(ArrayList<TTSContentInfo.ContactBean> contactInfoLists) {
        TTSContentInfo.ContactBean main = null;
        for (TTSContentInfo.ContactBean obj : contactInfoLists) {
            if (main == null) {
                main = obj;
                continue;
            }

            boolean isEqual = main.equals(obj);
            if (isEqual) {
                return false;
            }
        }

        return true;

    }
}
