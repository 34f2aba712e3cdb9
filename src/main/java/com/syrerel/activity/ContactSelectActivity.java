/*
 * Shows a list of contacts passed in the intent and reports the user's choice to the application's
 * DialogHandler. Picking a contact with a number sends MSG_SELECT_CONTACT with the row position.
 * Back, an empty number, or 10 seconds with no choice sends the timeout message instead. Each of
 * these paths finishes the activity and removes the pending timeout. The wake lock taken in
 * onCreate is held until onDestroy.
 */
package com.syrerel.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrerel.DialogHandler;
import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.UIMessageHelper;
import com.syrerel.bean.TTSContentInfo;
import com.syrerel.util.WakeLockHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectActivity extends BaseActivity {
    /**
     * The intent extra holding the contacts as a Parcelable ArrayList.
     */
    public static final String KEY_CONTACT_ARRAY = "contact_array";
    /**
     * Replaced in onCreate by the intent's list, which is the list the adapter reads.
     */
    private List<TTSContentInfo.ContactBean> mContactArray = new ArrayList<TTSContentInfo.ContactBean>();

    private TextView mTextTitle;
    private ListView mContactChoiceList;

    private MyApplication app;

    private PowerManager.WakeLock wakeLock;

    /**
     * Fires once if the user makes no choice, reporting a timeout and closing the screen.
     */
    private Handler mTimerOutHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONTACT_LIST_NOCHOICE_TIMEOUT:
                    cancelAndResetState();
                    finish();
                    break;
            }
        }

    };
    /**
     * This is a compile-time constant, which is why it can be used as a case label in the handler
     * above.
     */
    private final int MSG_CONTACT_LIST_NOCHOICE_TIMEOUT = 1;
    /**
     * 10 * 1000 = 10000 ms, so the timeout fires 10 seconds after onCreate.
     */
    private final int CONTACT_LIST_NOCHOICE_DELAY = 10 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactselect_activity);
        setFinishOnTouchOutside(false);

        WakeLockHelper.setUnlocked(ContactSelectActivity.this);
        wakeLock = WakeLockHelper.acquireBrightWakeLock(this);

        app = (MyApplication) getApplication();
        mContactArray = getIntent().getParcelableArrayListExtra(KEY_CONTACT_ARRAY);
        mTextTitle = (TextView) findViewById(R.id.title);
        mContactChoiceList = (ListView) findViewById(R.id.contactChoiceList);
        mTextTitle.setText("请选择联系人");
        ContactAdapter contactAdapter = new ContactAdapter(ContactSelectActivity.this);
        mContactChoiceList.setAdapter(contactAdapter);
        mContactChoiceList.setOnItemClickListener(contactAdapter);
        // Starts the no-choice countdown; every exit path removes this message.
        mTimerOutHandler.sendEmptyMessageDelayed(MSG_CONTACT_LIST_NOCHOICE_TIMEOUT, CONTACT_LIST_NOCHOICE_DELAY);
    }

    @Override
    public void onBackPressed() {
        // The timer is removed first so the cancel is not reported a second time by the timeout.
        mTimerOutHandler.removeMessages(MSG_CONTACT_LIST_NOCHOICE_TIMEOUT);
        cancelAndResetState();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The message is removed so the handler cannot fire after the activity is gone.
        mTimerOutHandler.removeMessages(MSG_CONTACT_LIST_NOCHOICE_TIMEOUT);
        if (wakeLock != null) {
            WakeLockHelper.releaseWakeLock(wakeLock);
            wakeLock = null;
        }
        super.onDestroy();
    }

    private void cancelAndResetState() {
        UIMessageHelper.getInstance().sendInfoToDebugView(this, "\ntimeout:contactSelect [超时/取消]");
        // 80: contact selection timed out or cancelled
        Message.obtain(app.getDialogHandler(), DialogHandler.MSG_INCORRECT_OPERATE_TIMEOUT).sendToTarget();
    }

    class ContactAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context mContext;

        public ContactAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mContactArray.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mContactArray.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            if (view == null) {
                view = View.inflate(mContext, R.layout.contactselect_listitem, null);
            }

            TextView nameText = (TextView) view.findViewById(R.id.nameText);
            TextView numberText = (TextView) view.findViewById(R.id.numberText);

            TTSContentInfo.ContactBean mb = mContactArray.get(position);
            nameText.setText(mb.name);
            numberText.setText(mb.num);

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // The timer is stopped first so a late timeout cannot follow a real choice.
            mTimerOutHandler.removeMessages(MSG_CONTACT_LIST_NOCHOICE_TIMEOUT);

            TTSContentInfo.ContactBean obj = mContactArray.get(position);
            String num = obj.num;
            // The position refers to the list as received from the intent. For example, tapping
            // the third row sends 2. A contact with no number is reported as a timeout instead.
            if (!TextUtils.isEmpty(num)) {
                // 55: contact selected, position as payload
                Message.obtain(app.getDialogHandler(), DialogHandler.MSG_SELECT_CONTACT, Integer.valueOf(position)).sendToTarget();
            } else {
                cancelAndResetState();
            }
            finish();
        }

    }
}
