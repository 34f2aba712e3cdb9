/*
 * Builds a settings row from a shared layout and sets its label, text style, leading icon and
 * trailing arrow from the MoreItemView styleable attributes. Attributes are read by index 0 to 3,
 * and a missing icon or arrow resource hides that image. The TypedArray is recycled after all
 * reads.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.R;
import com.syrerel.common.util.AILog;

public class MoreItemView extends FrameLayout{

    private static final String TAG = "MoreItemView";
    private ImageView iconImage;
    public TextView contentText;
    public ImageView nImage;
    public ImageView arrowImage;

    public MoreItemView(Context context) {
        this(context, null);
    }

    public MoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = View.inflate(context, R.layout.common_text_line, this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoreItemView);
        // Index 0 is the label text; a missing attribute gives null, which setText shows as empty.
        String text = typedArray.getString(0);
        AILog.d(TAG, "text:" + text);
        contentText = (TextView) view.findViewById(R.id.content);
        contentText.setText(text);

        // A zero style id keeps the layout's own text appearance.
        int styleId = typedArray.getResourceId(1, 0);
        if (styleId != 0) {
            contentText.setTextAppearance(getContext(), styleId);
        }

        iconImage = (ImageView) view.findViewById(R.id.icon);
        int iconResId = typedArray.getResourceId(2, 0);
        // GONE rather than INVISIBLE, so a row without an icon gives its space to the text.
        if (iconResId == 0) {
            iconImage.setVisibility(View.GONE);
        } else {
            iconImage.setVisibility(View.VISIBLE);
            iconImage.setImageResource(iconResId);
        }

        nImage = (ImageView) view.findViewById(R.id.nImage);
        arrowImage = (ImageView) view.findViewById(R.id.arrowImage);
        iconResId = typedArray.getResourceId(3, 0);
        if (iconResId == 0) {
            arrowImage.setVisibility(View.GONE);
        } else {
            arrowImage.setVisibility(View.VISIBLE);
            arrowImage.setImageResource(iconResId);
        }

        // Recycled only after every index is read; reading from it afterwards is not allowed.
        typedArray.recycle();
    }

}
