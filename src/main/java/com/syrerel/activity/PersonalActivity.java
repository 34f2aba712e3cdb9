/*
 * Shows a profile screen without a title bar, with the stored user id, usage totals read from
 * UsageStorage and the device id from Util.getDid, plus a back image that closes the screen. All
 * values are read once in onCreate and are not refreshed while the screen stays open.
 */
package com.syrerel.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.util.UsageStorage;
import com.quavador.common.Util;

public class PersonalActivity extends BaseActivity {
    private ImageView mBackImageView;
    private TextView mUIDText;
    private TextView mStaticRecordText;
    private TextView mStaticCallText;
    private TextView mDeviceTokenText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, because Android rejects
        // window features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_personal_info);

        mBackImageView = (ImageView) findViewById(R.id.backImage);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUIDText = (TextView) findViewById(R.id.userIdText);
        mStaticRecordText = (TextView) findViewById(R.id.statisticRecordNum);
        mStaticCallText = (TextView) findViewById(R.id.statisticCallNum);

        UsageStorage usage = UsageStorage.instance(this);
        // Counts are filled in only when a uid is stored; otherwise the id and count fields keep
        // the text from the layout.
        if (usage.getUid() != null) {
            mUIDText.setText(usage.getUid() == null ? "匿名" : usage.getUid());
            // 使用计数 = 服务器记录数 + 客户端记录数
            mStaticRecordText.setText(Integer.toString(usage.getValue("server_record_cnt") + usage.getValue("record_cnt")));
            // Each total adds the server counter to the local one, e.g. 12 server calls plus 3
            // local calls shows "15".
            mStaticCallText.setText(Integer.toString(usage.getValue("server_call_cnt") + usage.getValue("call_cnt")));
        }

        mDeviceTokenText = (TextView) findViewById(R.id.deviceTokenText);
        String did = Util.getDid(this);
        // A null or empty device id leaves the token field at its layout text rather than showing
        // the label alone.
        if (!TextUtils.isEmpty(did)) {
            mDeviceTokenText.setText("手机标识码: " + did);
        }
    }
}
