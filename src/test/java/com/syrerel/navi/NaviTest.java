package com.syrerel.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.poisearch.PoiSearch;
import com.syrerel.ProgramStart;
import com.syrerel.R;
import com.syrerel.VoiceSession;
import com.syrerel.setting.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Navigation by voice, from the wake word 导航 through destination, route and guidance to the arrival. */
@RunWith(RobolectricTestRunner.class)
public class NaviTest {
    @Rule
    public final VoiceSession s = new VoiceSession();

    /**
     * The drive mode chosen in the settings, the device's location and the place the Geocoder finds for
     * the spoken destination (the exact title among two) make the route; the drive screen guides to arrival.
     */
    @Test
    public void routeFromLocationToSpokenPlaceIsGuidedToArrival() throws Exception {
        Routes routes = routes();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.naviDefaultText).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        modes.getAdapter().getView(4, null, modes).performClick();
        settings.finish();
        places(place("天安门广场", 39.9055, 116.3976), place("天安门", 39.9087, 116.3975));
        locate(39.9096, 116.3975);

        startNavi();
        s.say("cn.asr.rec", heard("天安门"));
        Intent[] started = new Intent[1];
        s.await("drive screen started", () -> (started[0] = driveScreen()) != null);
        assertEquals("39.9096,116.3975", routes.from.get(0).toString());
        assertEquals("39.9087,116.3975", routes.to.get(0).toString());
        assertEquals(AMapNavi.DrivingFastestTime, routes.strategy);
        Activity drive = ProgramStart.follow(started[0]);
        assertEquals(NaviEmulatorActivity.class, drive.getClass());
        s.await("guidance", () -> s.spoken("导航到天安门, 全程"));
        s.await("arrival", () -> s.spoken("到达目的地"));
        s.await("drive screen closed, session ended", () -> drive.isFinishing() && !s.flowState().equals("STATE_INTERACTING"));
    }

    /** No fix within 10 s: the location error is spoken and the session ends. */
    @Test
    public void noLocationSpeaksItsError() {
        routes();
        places(place("天安门", 39.9087, 116.3975));
        startNavi();
        s.say("cn.asr.rec", heard("天安门"));
        s.await("location error", () -> s.spoken("不能定位您的位置"));
        s.await("session ended", () -> !s.flowState().equals("STATE_INTERACTING"));
    }

    /**
     * A destination the Geocoder doesn't know is asked again; places apart are offered to choose from;
     * 退出 ends the session.
     */
    @Test
    public void unknownDestinationIsAskedAgainAndExitEnds() {
        routes();
        places();
        locate(39.9096, 116.3975);
        startNavi();
        s.say("cn.asr.rec", heard("火星"));
        s.await("asked again", () -> s.spoken("请重说终点"));
        places(place("北京协和医院", 39.9125, 116.4140), place("北京大学人民医院", 39.9352, 116.3541));
        s.say("cn.asr.rec", heard("医院"));
        s.await("choice offered", () -> s.spoken("找到多个终点") && s.spoken("北京协和医院") && s.spoken("北京大学人民医院"));
        s.say("cn.asr.rec", heard("退出"));
        s.await("session ended", () -> !s.flowState().equals("STATE_INTERACTING"));
        assertNull(driveScreen());
    }

    /** A route that can't be calculated is spoken, and the session ends. */
    @Test
    public void failedRouteIsSpoken() {
        routes().reject = true;
        places(place("天安门", 39.9087, 116.3975));
        locate(39.9096, 116.3975);
        startNavi();
        s.say("cn.asr.rec", heard("天安门"));
        s.await("route failure", () -> s.spoken("路径计算失败"));
        s.await("session ended", () -> !s.flowState().equals("STATE_INTERACTING"));
        assertNull(driveScreen());
    }

    private void startNavi() {
        s.addContact("张三", "13800138000");
        s.longPress();
        s.awaitListening();
        s.wake("导航", null, null);
        s.await("destination asked", () -> s.spoken("请说终点"));
    }

    /** The drive screen's intent, if the app started it (other activities started are passed over). */
    private Intent driveScreen() {
        for (Intent i; (i = shadowOf(s.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(NaviEmulatorActivity.class.getName())) return i;
        }
        return null;
    }

    private static String heard(String rec) {
        return "{\"eof\":1,\"result\":{\"rec\":\"" + rec + "\",\"conf\":0.8}}";
    }

    private void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) s.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** What the Geocoder finds (for any name, and for the fix's city). */
    private void places(Address... found) {
        shadowOf(PoiSearch.getGeocoder(s.app)).setFromLocation(Arrays.asList(found));
    }

    private static Address place(String name, double lat, double lon) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setLocality("北京市");
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** The app's AMapNavi, keeping the last route asked of it; a rejected one is asked without its end. */
    static class Routes extends AMapNavi {
        List<NaviLatLng> from;
        List<NaviLatLng> to;
        int strategy = -1;
        boolean reject;

        @Override
        public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
            this.from = from;
            this.to = to;
            this.strategy = strategy;
            return super.calculateDriveRoute(from, reject ? new ArrayList<>() : to, wayPoints, strategy);
        }
    }

    /** Put in AMapNavi's place before the first session: AMapNaviModule keeps the AMapNavi it first gets. */
    private static Routes routes() {
        try {
            Field instance = AMapNavi.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (!(instance.get(null) instanceof Routes)) instance.set(null, new Routes());
            Routes routes = (Routes) instance.get(null);
            routes.reject = false;
            return routes;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
