/*
 * An image button that plays one raw audio resource on demand; the resource comes from the first
 * styleable attribute or from setAudioResourceId. Each play creates a fresh MediaPlayer and
 * releases the previous one. Completion, an explicit stop and detaching from the window all
 * release the player and clear the field. Completion and stop also notify the
 * OnAudioCompletionListener last given to a play that started.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.syrerel.R;
import com.syrerel.common.util.AILog;

public class MediaPlayerButton extends ImageButton {
    private static final String TAG = "MediaPlayerButton";
    
    private int mAudioRawId = 0;
    private MediaPlayer mMediaPlayer;
    private OnAudioCompletionListener mAudioListener;
    
    public MediaPlayerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
                
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaPlayerButton);
        // Index 0 is the first attribute in the MediaPlayerButton styleable; 0 means no sound,
        // which playAudioEffect treats as nothing to play.
        mAudioRawId = a.getResourceId(0, 0);
        a.recycle();
    }

    public MediaPlayerButton(Context context) {
        this(context, null);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        AILog.d(TAG, "onDetachedFromWindow()");
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
    public void setAudioResourceId(int resId) {
        AILog.d(TAG, "setAudioResourceId(" + resId + ")");
        mAudioRawId = resId;
    }
    
    public boolean playAudioEffect() {
        AILog.d(TAG, "playAudioEffect() mAudioRawId=" + mAudioRawId);
        boolean bStart = false;
        if (mAudioRawId != 0) {            
            // Releasing first means a repeated tap restarts the sound instead of running two
            // players at once.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(getContext(), mAudioRawId);
            mMediaPlayer.setOnCompletionListener(mListener);
            mMediaPlayer.start();
            bStart = true;
        } 
        
        return bStart;
    }
    
    public boolean playAudioEffect(OnAudioCompletionListener listener) {
        // The listener is stored only after playback starts, so a button with no sound keeps its
        // previous listener.
        boolean bStart = playAudioEffect();
        if (bStart) {
            mAudioListener = listener;
        }
        
        return bStart; 
    }
    
    public void stopAudioEffect() {
        AILog.d(TAG, "stopAudioEffect()");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            if (mAudioListener != null) {
                mAudioListener.onCompletion();
            }
        }
    }
    
    private MediaPlayer.OnCompletionListener mListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            AILog.d(TAG, "OnCompletionListener, onCompletion()");
            // Checking the field prevents a second release or a second notification when stop or
            // detach has already cleared it.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                if (mAudioListener != null) {
                    mAudioListener.onCompletion();
                }
            }
        }
    };
    
    public interface OnAudioCompletionListener {        
        void onCompletion();
    }
}
