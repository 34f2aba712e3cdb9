package com.syrerel.help;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.MyApplication;
import com.syrerel.R;
import com.syrerel.activity.BaseActivity;
import com.syrerel.bean.AppInfo;
import com.syrerel.grant.PermissionApplyHelper;
import com.syrerel.ui.adapter.GrantListAdapter;
import com.syrerel.ui.adapter.HelpListAdapter;
import com.syrerel.ui.view.CustomScrollView;
import com.syrerel.ui.view.HelpListView;
import com.syrerel.ui.view.TipDialogView;
import com.syrerel.util.XMLParser;

import java.io.IOException;
import java.util.List;

public class HelpActivity extends BaseActivity {

    private HelpListView mListView,mGrantListView;

    public static final String SCROLL_TO_END = "scroll_to_end";
    private boolean mScrollToEnd;

    private String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        // When set, the first security app entry is expanded and the page scrolled to the bottom.
        mScrollToEnd = getIntent().getBooleanExtra(SCROLL_TO_END, false);

        initBaseHelp();
        initPairHelp();
        initGrantHelper();

        // The dialog is shown only when a current usage tip exists. The tip text itself is not
        // passed to the dialog here.
        String usageTip = MyApplication.getApplication().getUIEventHanler().getUIContext().getCurrentUsageTip(false);
        if (usageTip != null) {
            showTipDialog();
        }
    }

    private void showTipDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(HelpActivity.this
                , AlertDialog.THEME_HOLO_LIGHT).create();
        TipDialogView dialogView = (TipDialogView) View.inflate(HelpActivity.this, R.layout.tip_dialog, null);
        dialogView.setDialog(dialog);
        dialog.setView(dialogView);
        dialog.show();
    }

    private void initBaseHelp() {
        mListView = (HelpListView) findViewById(R.id.list);
        mListView.setIsChangeMeasure(true);
        mGrantListView = (HelpListView) findViewById(R.id.grantList);
        mGrantListView.setIsChangeMeasure(true);
        // If the FAQ asset cannot be read, the list is left without an adapter and the page still
        // opens.
        try {
            mListView.setAdapter(new HelpListAdapter(this, XMLParser.getHelperRows(getResources().getAssets().open("help_fqa.xml"))));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Keeps at most one FAQ group open: expanding a group collapses all the others.
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                ExpandableListAdapter adapter = mListView.getExpandableListAdapter();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        if (mListView.isGroupExpanded(groupPosition)) {
                            mListView.collapseGroup(i);
                        }
                    }
                }
            }
        });
    }

    private void initPairHelp() {
        final View headsetPairGroup = findViewById(R.id.headsetPairGroup);

        TextView title = (TextView) headsetPairGroup.findViewById(R.id.title);
        final ImageView icon = (ImageView) headsetPairGroup.findViewById(R.id.icon);
        final ImageView arrow = (ImageView) headsetPairGroup.findViewById(R.id.arrow);
        final View divider = headsetPairGroup.findViewById(R.id.divider);
        TextView subTitle = (TextView) headsetPairGroup.findViewById(R.id.summary);
        icon.setVisibility(View.GONE);
        subTitle.setVisibility(View.GONE);
        title.setText(R.string.headset_pair_failed);
        // The tag holds the action for the next click, not the current state. Starting at true
        // means the first click expands.
        headsetPairGroup.setTag(true);

        final View headsetPairChild = findViewById(R.id.headsetPairChild);
        TextView connectHeadsetTip = (TextView) headsetPairChild.findViewById(R.id.connectHeadsetTip);
        connectHeadsetTip.setText(Html.fromHtml(getString(R.string.headsetpair_failed_tips)));

        headsetPairGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tag true shows the child and up arrow, then stores false, so the next
                // click collapses.
                boolean isExpanded = (Boolean) headsetPairGroup.getTag();
                if (isExpanded) {
                    arrow.setImageResource(R.drawable.arrow_up);
                    divider.setVisibility(View.GONE);
                    headsetPairChild.setVisibility(View.VISIBLE);
                } else {
                    arrow.setImageResource(R.drawable.arrow_down);
                    divider.setVisibility(View.VISIBLE);
                    headsetPairChild.setVisibility(View.GONE);
                }
                headsetPairGroup.setTag(!isExpanded);
            }
        });
    }

    private void initGrantHelper() {

        final View grantContainer = findViewById(R.id.grantContainer);
        final CustomScrollView customScrollView = (CustomScrollView) findViewById(R.id.scrollView);

        List<AppInfo> securityApps = PermissionApplyHelper.getInstance(this).getSecurityApps();
        // An empty list hides the whole grant section, matching permissionGrant, which skips its
        // probes in the same case.
        if (securityApps.size() > 0) {
            mGrantListView.setAdapter(new GrantListAdapter(this, securityApps));

            mGrantListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                public void onGroupExpand(int groupPosition) {
                    ExpandableListAdapter adapter = mGrantListView.getExpandableListAdapter();
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (i != groupPosition) {
                            if (mGrantListView.isGroupExpanded(groupPosition)) {
                                mGrantListView.collapseGroup(i);
                            }
                        }
                    }
                }
            });

            if (mScrollToEnd) {
                // Runs on the UI thread after 100 ms. expandGroup(0) is valid because this branch
                // only runs with at least one security app.
                customScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mGrantListView.expandGroup(0);
                        customScrollView.smoothScrollTo(0, customScrollView.getBottom());
                    }
                }, 100);
            }
        }else {
            grantContainer.setVisibility(View.GONE);
        }
    }
}
