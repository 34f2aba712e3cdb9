// Stand-in for Umeng social's share image (com.umeng.socialize.media.UMImage), made from a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
