package com.syrerel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.quavador.common.Util;
import com.syrerel.Device;
import com.syrerel.server.LocalServer;
import com.syrerel.service.ResUpdateService;
import com.syrerel.syrerel.UIActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The grammar built from the contacts is logged to the log server through the upload engine. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadHelperTest {
    /** The phone's address book: one contact. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { Phone.HAS_PHONE_NUMBER, Phone.CONTACT_ID,
                    Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER, Phone.TYPE, Phone.PHOTO_THUMBNAIL_URI });
            if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                cursor.addRow(new Object[] { 1, 1L, "张三", "13800138000", Phone.TYPE_MOBILE, null });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void grammarLogReachesTheLogServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        shadowOf(Looper.getMainLooper()).idle();
        LocalServer server = LocalServer.start();
        server.logs.clear();

        ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class).setup();
        Device.runStartedServices(ResUpdateService.class, null);
        Device.waitFor("grammar log", () -> !server.logs.isEmpty());
        JSONObject log = server.logs.get(0);
        assertEquals(Util.getDid(app), log.getString("userId"));
        JSONObject request = log.getJSONObject("params").getJSONObject("request");
        assertEquals("cn.grammar", request.getString("coreType"));
        assertEquals(log.getString("recordId"), request.getString("recordId"));
        assertFalse(request.getString("ebnf").isEmpty());
        main.destroy();
    }
}
