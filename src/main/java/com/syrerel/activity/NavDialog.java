/*
 * Single-choice dialog for three stored settings: drive mode, speech speed and theme mode.
 * show(context, datas) loads the stored index for the dialog's type, binds one radio row per
 * string and displays the dialog. Clicking a different row stores that row's position, sends a
 * broadcast for the theme type and refreshes the list. Any click dismisses the dialog.
 */
package com.syrerel.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;
import com.syrerel.datastorage.PrefHelper;

public class NavDialog extends Dialog {

    private String TAG = "NavDialog";

    /**
     * Row position that matches the stored setting; if the stored value falls outside datas, no
     * row is checked.
     */
    private int mSelectedIndex;
    private TYPE mType;
    private ListView list;

    public static enum TYPE {
        TYPE_NAVI, TYPE_TTS_SPEED, TYPE_THEME_MODE,
    }

    public NavDialog(Context context, TYPE type) {
        this(context, R.style.AppTheme_Dailog, type);
    }

    /**
     * The layout is inflated without a parent and set as the dialog content; list is bound later
     * in show.
     */
    public NavDialog(Context context, int theme, TYPE type) {
        super(context, theme);
        mType = type;
        View v = View.inflate(context, R.layout.navdialog_layout, null);
        list = (ListView) v.findViewById(R.id.list);
        setContentView(v);
    }

    /**
     * Callers must use this overload rather than plain show, since it loads the selection and sets
     * the adapter. The order of datas must match the stored index values.
     */
    public void show(final Context context, final String[] datas) {
        if (mType == TYPE.TYPE_NAVI) {
            mSelectedIndex = PrefHelper.getAMapDriveMode(context);
        } else if (mType == TYPE.TYPE_TTS_SPEED) {
            mSelectedIndex = PrefHelper.getTTSSpeedMode(context);
        } else if (mType == TYPE.TYPE_THEME_MODE) {
            mSelectedIndex = PrefHelper.getThemeMode(context);
        }
        list.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return datas.length;
            }

            @Override
            public Object getItem(int position) {
                return datas[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so the check state, visibility and click listener are reset
                // on every bind for the current position.
                if (convertView == null) {
                    convertView = View.inflate(context, R.layout.singlechoice_listitem, null);
                }
                TextView text = (TextView) convertView.findViewById(R.id.content);
                final RadioButton radio = (RadioButton) convertView.findViewById(
                        R.id.radioButton);
                text.setText(datas[position]);
                radio.setChecked(position == mSelectedIndex);

                // Only the selected row shows its radio button; the others are hidden but keep
                // their space.
                if (position == mSelectedIndex) {
                    radio.setVisibility(View.VISIBLE);
                } else {
                    radio.setVisibility(View.INVISIBLE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clicking the selected row only dismisses; a new row saves the position
                        // under the preference for mType.
                        if (mSelectedIndex != position) {
                            AILog.d(TAG, "SelectIndex:" + position);
                            mSelectedIndex = position;

                            if (mType == TYPE.TYPE_NAVI) {
                                PrefHelper.setAMapDriveMode(context, position);
                            } else if (mType == TYPE.TYPE_TTS_SPEED) {
                                PrefHelper.setTTSSpeedMode(context, position);
                            } else if (mType == TYPE.TYPE_THEME_MODE) {
                                PrefHelper.setThemeMode(context, position);
                                context.sendBroadcast(new Intent(
                                        "com.syrerel.action.theme_mode_changed"));
                            }
                            // Refreshes the rows so the new selection is drawn before the dialog
                            // closes.
                            notifyDataSetChanged();
                        }
                        dismiss();
                    }
                });
                return convertView;
            }
        });
        show();
    }

}
