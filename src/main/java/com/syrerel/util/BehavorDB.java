/*
 * Keeps a local SQLite log of user actions. Each row holds a category, an operation, a result and
 * a millisecond timestamp as text. getInstance hands out one shared helper, whose writable handle
 * is opened lazily by init. addBehavr inserts a row. queryBehavrJson and queryBehavrInfo read
 * every row back, as a JSON array string or as BehaviourInfo objects, and cleanBehavr deletes all
 * rows. The nested classes only hold the strings callers pass as catg, oprt and result. commit
 * closes the handle, and the next call reopens it through init.
 */
package com.syrerel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerel.common.util.AILog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 操作行为的数据库
 * 本地缓存
 *
 */
public class BehavorDB extends SQLiteOpenHelper {

    private static final String TAG = "BehavorDB";
    /**
     * Opened by init() and set to null by commit(). Methods that use it call init() first, so it
     * is reopened when needed.
     */
    private SQLiteDatabase mDb;

    private static final String DB_NAME = "behaviour.db";
    private static final String TABLE_NAME = "behaviour";
    /**
     * The autoincrement key is selected by the queries but never copied into their results.
     */
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CATG = "catg";
    private static final String COLUMN_OPRT = "oprt";
    private static final String COLUMN_RESULT = "result";
    private static final String COLUMN_TIME = "time";
    /**
     * Passed to SQLiteOpenHelper. onUpgrade is empty, so raising this alone changes no table.
     */
    private static final int VERSION = 1;

    /**
     * 本应用主要操作类别(catg)
     */
    public class Wakeup {
        /**
         * Written into the catg column for wakeup rows. The RESULT_ and OPRT_ strings below fill
         * the result and oprt columns.
         */
        public static final String CATG = "wakeup";
        public static final String RESULT_SUC = "suc"; //唤醒成功
        public static final String RESULT_FAIL = "fail";//唤醒错误

        public static final String OPRT_START = "start"; //唤醒启动
        public static final String OPRT_STOP = "stop"; //唤醒停止
        public static final String OPRT_VAD_START = "vad_start";//启动vad检测
        public static final String OPRT_WAKRUP = "wakeup"; //唤醒
    }

    public class Fun {
        public static final String CATG = "fun";
        /**
         * The RET_ values go into the result column of rows whose catg is Fun.CATG.
         */
        public static final String RET_SUC = "suc";
        public static final String RET_FAIL = "fail";
        public static final String RET_ENTER = "enter";

        public static final String OPRT_SND_SMS = "snd_sms";//发送短信
        public static final String OPRT_SND_WECHAT = "snd_wechat";//发送微信
        public static final String OPRT_FIND_DEV = "find_dev";
        public static final String OPRT_PLAY_MUSIC = "play_music";//播放音乐
        public static final String OPRT_TELL_TIME = "tell_time";//播报时间
        public static final String OPRT_CALL = "call";//打电话
        public static final String OPRT_NAVI = "navi";//导航
    }

    public class ResInfo {
        /**
         * This category defines only operation values, so its rows carry whatever result the
         * caller passes.
         */
        public static final String CATG = "res_info";
        public static final String OPRT_AUDIO_BT_CHAN_OK = "sco_ok";
        public static final String OPRT_AUDIO_CHAN_ERR = "audio_chan_err";
        public static final String OPRT_CONTACT_EMPTY = "contact_empty";
    }


    /**
     * 行为信息
     */
    public class BehaviourInfo {
        /**
         * The fields mirror the table columns except _id. time holds the epoch-millisecond string
         * written by addBehavr.
         */
        private String catg;
        private String oprt;
        private String result;
        private String time;

        public String getCatg() {
            return catg;
        }

        public void setCatg(String catg) {
            this.catg = catg;
        }

        public String getOprt() {
            return oprt;
        }

        public void setOprt(String oprt) {
            this.oprt = oprt;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    /**
     * App启动相关
     */
    public class AppLaunch {
        public static final String CATG = "app_launch";
        public static final String OPRT_FIRST_ENTER = "first_enter";
        public static final String OPRT_ENTER = "enter";
        public static final String OPRT_EXIT = "exit";
    }


    /**
     * 页面切换相关
     */
    public class Page {
        public static final String CATG = "page";
        public static final String OPRT_ENTER = "enter";
        public static final String OPRT_EXIT = "exit";
    }


    /**
     * 授权页面相关
     */
    public class AuthPage extends Page {
        /**
         * Hides Page.CATG with its own value, while OPRT_ENTER and OPRT_EXIT are inherited from
         * Page.
         */
        public static final String CATG = "auth_page";
        public static final String OPRT_GRANT = "grant";
    }

    /**
     * Like the other Page subclasses, it redeclares CATG and inherits the enter and exit
     * operations.
     */
    public class HeadsetPage extends Page {
        public static final String CATG = "headset_page";
        public static final String OPRT_CONNTED = "bt_connted";
    }

    /**
     * 主页面信息相关
     */
    public class MainPage extends Page {
        public static final String CATG = "main_page";
    }

    /**
     * 教程页面相关
     */
    public class TutorialPage extends Page {
        public static final String CATG = "tutorial_page";
        public static final String OPRT_COMPT = "compt";
    }

    /**
     * Created on the first getInstance call, and guarded by that method being synchronized.
     */
    private static BehavorDB mDBHelper;

    private BehavorDB(Context context) {
        super(context, DB_NAME, null, VERSION);
        // Opening here means the first getInstance call creates the database file and runs
        // onCreate if the file is absent.
        init();
    }

    /**
     * Reopens only when mDb is null. Every data method calls this first, so it recovers after
     * commit.
     */
    private void init() {
        if (mDb == null) {
            mDb = this.getWritableDatabase();
        }
    }

    /**
     * 单例模式
     */
    public synchronized static BehavorDB getInstance(Context context) {
        // Only the first caller's Context builds the helper. Later Context arguments are ignored.
        if (mDBHelper == null) {
            mDBHelper = new BehavorDB(context);
        }
        return mDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated run harmless. Every data column, including time, is TEXT.
        String peopleTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                COLUMN_CATG + " TEXT," +
                COLUMN_OPRT + " TEXT," +
                COLUMN_RESULT + " TEXT," +
                COLUMN_TIME + " TEXT" +
                ")";
        db.execSQL(peopleTable);
    }

    /**
     * Empty, so existing rows stay as they are across a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Accepts null, so the finally blocks can call it even when the query threw before a cursor
     * was assigned.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    /**
     * Closes the shared handle and nulls it, so the next addBehavr, query or cleanBehavr opens a
     * fresh one through init.
     */
    public void commit() {
        if (mDb != null) {
            try {
                mDb.close();
                mDb = null;
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * 添加操作行为
     */
    public boolean addBehavr(String catg, String oprt, String result) {
        boolean ret = false;

        // A row needs a category and an operation. result is not checked and may be null.
        if (catg == null || oprt == null) {
            return ret;
        }

        DatabaseUtils.InsertHelper ih = null;
        try {
            // init runs inside the try, so a failure to open the database makes this method return
            // false instead of throwing.
            init();
            ih =
                    new DatabaseUtils.InsertHelper(mDb, TABLE_NAME);
            // Column indexes are looked up by name, so the bind calls do not depend on the
            // schema's column order.
            final int nameColumn = ih.getColumnIndex(COLUMN_CATG);
            final int contentColumn = ih.getColumnIndex(COLUMN_OPRT);
            final int resultColumn = ih.getColumnIndex(COLUMN_RESULT);
            final int timeColumn = ih.getColumnIndex(COLUMN_TIME);

            Date date = new Date();
            ih.prepareForInsert();
            ih.bind(nameColumn, catg);
            ih.bind(contentColumn, oprt);
            ih.bind(resultColumn, result);
            // Stores epoch milliseconds as decimal text; for example, 1234 ms becomes "1234".
            ih.bind(timeColumn, date.getTime() + "");
            ih.execute();
            // Set only after execute returns without an exception.
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ih != null) {
                // The InsertHelper is closed whether the insert worked or not. The shared database
                // handle stays open.
                ih.close();
            }
        }

        // Logged even when the insert failed.
        AILog.d(TAG, "catg:" + catg + " oprt:" + oprt + " result:" + result);
        return ret;
    }


    /**
     * Each row becomes an object with the keys catg, oprt, result and time. An empty table gives
     * "[]", and an exception midway returns the entries built so far.
     */
    public String queryBehavrJson() {
        Cursor cursor = null;
        JSONArray jsonList = new JSONArray();
        try {
            init();
            // No selection or ordering is given, so every row comes back in whatever order SQLite
            // yields.
            cursor = mDb.query(TABLE_NAME,
                    new String[]{COLUMN_ID, COLUMN_CATG, COLUMN_OPRT, COLUMN_RESULT,
                            COLUMN_TIME},
                    null, null, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return jsonList.toString();
            }

            // Starts before the first row, so the first moveToNext lands on row 0.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String catg = cursor.getString(cursor.getColumnIndex(COLUMN_CATG));
                String oprt = cursor.getString(cursor.getColumnIndex(COLUMN_OPRT));
                String result = cursor.getString(cursor.getColumnIndex(COLUMN_RESULT));
                String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));

                JSONObject info = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null column leaves that
                // key out of the object.
                info.put(COLUMN_CATG, catg);
                info.put(COLUMN_OPRT, oprt);
                info.put(COLUMN_RESULT, result);
                info.put(COLUMN_TIME, time);

                jsonList.put(info);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }

        return jsonList.toString();
    }

    /**
     * 清除记录
     */
    public void cleanBehavr() {
        // Unlike in addBehavr, init runs outside the try, so a failure to open the database
        // reaches the caller.
        init();
        try {
            // Removes every row. AUTOINCREMENT keeps its counter, so new _id values continue from
            // the old maximum.
            mDb.execSQL("delete from " + TABLE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 查询所有行为记录
     */
    public List<BehaviourInfo> queryBehavrInfo() {
        List<BehaviourInfo> dbBehaviours = new ArrayList<BehaviourInfo>();
        Cursor cursor = null;
        // Also runs outside the try, so an open failure is thrown to the caller instead of giving
        // an empty list.
        init();

        try {
            cursor = mDb.query(TABLE_NAME,
                    new String[]{COLUMN_ID, COLUMN_CATG, COLUMN_OPRT, COLUMN_RESULT, COLUMN_TIME},
                    null, null, null, null, null);

            if (cursor == null || cursor.getCount() <= 0) {
                return dbBehaviours;
            }

            BehaviourInfo info;

            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                String catg = cursor.getString(cursor.getColumnIndex(COLUMN_CATG));
                String oprt = cursor.getString(cursor.getColumnIndex(COLUMN_OPRT));
                String result = cursor.getString(cursor.getColumnIndex(COLUMN_RESULT));
                String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));


                // BehaviourInfo is an inner class, so each instance is tied to this BehavorDB
                // object.
                info = new BehaviourInfo();
                info.setCatg(catg);
                info.setOprt(oprt);
                info.setResult(result);
                info.setTime(time);
                dbBehaviours.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        // May be partial if reading a row threw midway.
        return dbBehaviours;
    }


}
