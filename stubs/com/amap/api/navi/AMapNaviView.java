package com.amap.api.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

/**
 * Stand-in for the AMap navigation SDK's map view: it draws the calculated route (north up,
 * scaled to the view) and the emulated car on it, redrawn every second while the drive goes on.
 */
public class AMapNaviView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        AMapNavi navi = AMapNavi.getInstance(getContext());
        List<NaviLatLng> route = navi.route;
        if (route == null) {
            return;
        }
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (NaviLatLng p : route) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        float pad = 40;
        double scale = Math.min((getWidth() - 2 * pad) / Math.max(maxLon - minLon, 1e-6),
                (getHeight() - 2 * pad) / Math.max(maxLat - minLat, 1e-6));
        float[] xy = new float[route.size() * 2];
        for (int i = 0; i < route.size(); i++) {
            xy[2 * i] = (float) (pad + (route.get(i).getLongitude() - minLon) * scale);
            xy[2 * i + 1] = (float) (getHeight() - pad - (route.get(i).getLatitude() - minLat) * scale);
        }
        paint.setStrokeWidth(8);
        paint.setColor(Color.rgb(30, 120, 230));
        for (int i = 2; i < xy.length; i += 2) {
            canvas.drawLine(xy[i - 2], xy[i - 1], xy[i], xy[i + 1], paint);
        }
        paint.setColor(Color.RED);
        canvas.drawCircle(xy[xy.length - 2], xy[xy.length - 1], 14, paint);
        NaviLatLng car = navi.position();
        paint.setColor(Color.rgb(20, 160, 60));
        canvas.drawCircle((float) (pad + (car.getLongitude() - minLon) * scale),
                (float) (getHeight() - pad - (car.getLatitude() - minLat) * scale), 18, paint);
        if (navi.emulating) {
            postInvalidateDelayed(1000);
        }
    }
}
