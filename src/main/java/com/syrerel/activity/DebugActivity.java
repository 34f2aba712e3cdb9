/*
 * Debug screen that prints messages sent from elsewhere in the app. onCreate registers a
 * TestUIHandler with UIMessageHelper. MSG_SHOW_INFO appends the string to the text view, and
 * MSG_SHOW_TOAST shows it in a reused toast. The handler is created on the main thread, so it
 * updates views directly.
 */
package com.syrerel.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.common.util.AILog;

public class DebugActivity extends BaseActivity {
    private static final String TAG = "DebugActivity";
    public static final int MSG_SHOW_INFO = 1;
    public static final int MSG_SHOW_TOAST = 2;

    private TestUIHandler mTestUIHandler;
    private Toast mToast;

    private TextView debugText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested here, after super.onCreate but before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_debug);
        mTestUIHandler = new TestUIHandler();
        UIMessageHelper.getInstance().setDebugUIHandler(mTestUIHandler);
        // A single Toast is reused, so each new message replaces the text on screen rather than
        // queuing another toast.
        mToast = Toast.makeText(DebugActivity.this, "", Toast.LENGTH_SHORT);
        debugText = (TextView) findViewById(R.id.debugText);
    }

    class TestUIHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            String info;
            switch (msg.what) {
                case MSG_SHOW_INFO:
                    // Messages with a null obj are dropped; a non-String obj would throw on the
                    // cast.
                    if (msg.obj != null) {
                        info = (String) msg.obj;
                        show(info);
                    }
                    break;

                case MSG_SHOW_TOAST:
                    if (msg.obj != null) {
                        info = (String) msg.obj;
                        mToast.setText(info);
                        mToast.show();
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Appends s followed by a newline, so each message appears on its own line.
     */
    public void setDebugText(String s) {
        debugText.append(s);
        debugText.append("\n");
    }

    private void show(String s) {
        AILog.i(TAG, "show():" + s);
        setDebugText(s);
    }

}
