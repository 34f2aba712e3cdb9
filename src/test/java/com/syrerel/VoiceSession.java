package com.syrerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.KeyEvent;

import com.quavador.AIEngine;
import com.syrerel.receiver.MediaButtonReceiver;
import com.syrerel.service.SyreRelMonitorService;
import com.syrerel.util.BeepPlayerHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a voice session of the real application (created by Robolectric from the manifest) the way
 * a device and its user do, for the job tests. A JUnit rule: after each test it shuts the session down.
 * <pre>
 *   &#64;Rule public final VoiceSession s = new VoiceSession();   // contacts and call-log providers
 *   s.addContact("张三", "13800138000");           // before or during the session
 *   s.longPress();                                 // headset long press starts a session
 *   s.awaitListening();                            // FlowHandler listens for the wake word: 10 s, then the end beep
 *                                                  // (longer while the main screen shows or power is connected)
 *   s.wake("打电话", "打电话给张三", "da dian hua gei zhang san");  // what the user says (AIEngine.queue)
 *   s.say("cn.sds", "{\"eof\":1,\"result\":{\"operation\":\"拨号\",\"output\":\"呼叫张三\",...}}");  // dialog answer
 *   s.await("call prompt", () -> s.spoken("呼叫张三"));  // bounded poll; or s.flowState() / s.beeped(R.raw.open)
 * </pre>
 * Every action and poll hands on what the app asked of Android meanwhile: each service it started is
 * created and started (a service that stopped itself is destroyed first), and the main looper runs.
 * Background threads (the app's logical thread, the engine stand-in, the recorder) run for real, and
 * the polls keep Android's clock in step with real time; so wait only through {@link #await} (a
 * SystemClock.sleep in a test would advance Android's clock alone, and its Handler timers would run
 * ahead of the engine).
 */
public class VoiceSession extends ExternalResource {
    /** Upper bound of every wait. */
    public static final long WAIT_MS = 20000;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Table contacts = Robolectric.setupContentProvider(Table.class, ContactsContract.AUTHORITY);
    private final Table calls = Robolectric.setupContentProvider(Table.class, CallLog.AUTHORITY);
    private final Table sms = Robolectric.setupContentProvider(Table.class, Telephony.Sms.Inbox.CONTENT_URI.getAuthority());
    /** Real time up to which Android's (Robolectric's) clock has been advanced. */
    private long clock = System.currentTimeMillis();

    public VoiceSession() {
        ShadowLog.clear();
        beeps().clearPlayed();
    }

    /**
     * After the test, the session is shut down as the notification's exit does (FlowHandler back to
     * idle, engines stopped), so that nothing of it listens on into the next test: Robolectric keeps
     * the app's singletons and threads between the tests of one run.
     */
    @Override
    protected void after() {
        app.startService(new Intent(SyreRelMonitorService.ACTION_EXIT_DIALOG).setClass(app, SyreRelMonitorService.class));
        await("session shut down", () -> flowState().equals("STATE_IDLE"));
    }

    /** Adds a contact with one mobile number to the contacts provider (observers are notified). */
    public void addContact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, 1);
        row.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contacts.rows.size() + 1);
        row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY, name);
        row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row);
    }

    /** Adds a call of a CallLog.Calls type to the call log (observers are notified). */
    public void addCall(String number, String name, int type) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.CACHED_NAME, name);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** A message from the number arrives in the SMS inbox now (observers are notified). */
    public void addSms(String number, String body) {
        ContentValues row = new ContentValues();
        row.put(Telephony.Sms.ADDRESS, number);
        row.put(Telephony.Sms.BODY, body);
        row.put(Telephony.Sms.DATE, System.currentTimeMillis());
        row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, row);
    }

    /** The headset button held for 600 ms, delivered to the app's media-button receiver as the system does. */
    public void longPress() {
        long down = SystemClock.uptimeMillis();
        KeyEvent up = new KeyEvent(down, down + 600, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, up));
        pump();
    }

    /** What the next session of the engine core type hears or answers (see AIEngine.queue). */
    public void say(String coreType, String json) {
        AIEngine.queue(coreType, json);
    }

    /**
     * The user says a wake word to the listening session: alone (rec null), or followed by more
     * words, e.g. wake("打电话", "打电话给张三", "da dian hua gei zhang san").
     */
    public void wake(String word, String rec, String pinyin) {
        try {
            JSONObject wakeup = new JSONObject().put("wakeupWord", word).put("wakeupValue", 4);
            say("cn.wakeuprec", new JSONObject().put("eof", rec == null ? 1 : 0).put("result", wakeup).toString());
            if (rec != null) {
                JSONObject asr = new JSONObject().put("rec", rec).put("pinyin", pinyin).put("conf", 0.7);
                say("cn.wakeuprec", new JSONObject().put("eof", 1).put("result", asr).toString());
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The FlowHandler's state, e.g. "STATE_WAITING_WAKEUP". */
    public String flowState() {
        return MyApplication.getApplication().getFlowHandler().getState().name();
    }

    /** The DialogHandler's state, e.g. "STATE_INITILIZED". */
    public String dialogState() {
        return MyApplication.getApplication().getDialogHandler().getState().name();
    }

    /** Whether the beep of a raw resource (R.raw.open start, R.raw.no_input end) was played. */
    public boolean beeped(int rawId) {
        return beeps().wasResourcePlayed(rawId);
    }

    /** Whether the synthesiser was given a text containing the part. */
    public boolean spoken(String part) {
        return logged("SpeechParams:", "\"cn.sent.syn\"", part);
    }

    /** Whether the app logged a line (since this session began) containing all the parts. */
    public boolean logged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            boolean all = item.msg != null;
            for (int i = 0; all && i < parts.length; i++) all = item.msg.contains(parts[i]);
            if (all) return true;
        }
        return false;
    }

    /** Waits until FlowHandler listens for the wake word (start beep played). */
    public void awaitListening() {
        await("FlowHandler listening for the wake word", () -> flowState().equals("STATE_WAITING_WAKEUP"));
    }

    /** Polls the condition for up to WAIT_MS, handing on services and idling the main looper between polls. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (flow " + flowState() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Advances Android's clock (Handler delays on every looper) by the real time passed since the
     * last call, so that it keeps step with the threads that run in real time (engine, recorder,
     * timers); runs the main looper's due tasks; creates and starts each service the app started.
     */
    @SuppressWarnings("unchecked")
    public void pump() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        Intent intent;
        do {
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    services.values().remove(c);
                    c.destroy();
                }
            }
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> c = services.get(name);
                try {
                    if (c == null) {
                        c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                        services.put(name, c);
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                c.withIntent(intent).startCommand(0, 0);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (intent != null);
    }

    private static ShadowSoundPool beeps() {
        return shadowOf((SoundPool) field(BeepPlayerHelper.getInsance(), "mSoundPool"));
    }

    /** A private field of the app's object (for parts the app keeps to itself, e.g. a float window view). */
    public static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A provider of one table: a query gives the asked columns of the rows that match its selection
     * (terms "column=number" or "column>number" joined by "and"), in its order ("date ASC|DESC"); an insert adds a row
     * and notifies.
     */
    public static class Table extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<ContentValues> found = new ArrayList<>();
            for (ContentValues row : rows) {
                if (matches(row, selection)) found.add(row);
            }
            if (order != null) {
                String[] by = order.trim().split("\\s+");
                Comparator<ContentValues> c = Comparator.comparingLong(row -> row.getAsLong(by[0]));
                found.sort(by.length > 1 && by[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
            }
            for (ContentValues row : found) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        private static boolean matches(ContentValues row, String selection) {
            if (selection == null) return true;
            for (String term : selection.trim().split("(?i)\\s+and\\s+")) {
                Matcher m = Pattern.compile("(\\w+)\\s*([=>])\\s*(\\d+)").matcher(term.trim());
                if (!m.matches()) throw new IllegalArgumentException("selection " + selection);
                Long value = row.getAsLong(m.group(1));
                if (value == null) return false;
                int diff = Long.compare(value, Long.parseLong(m.group(3)));
                if (m.group(2).equals("=") ? diff != 0 : diff <= 0) return false;
            }
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            getContext().getContentResolver().notifyChange(uri, null);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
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
}
