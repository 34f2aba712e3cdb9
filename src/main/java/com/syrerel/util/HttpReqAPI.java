/*
 * Sends fire-and-forget HTTP posts to a configurable server. One uploads behaviour JSON; the other
 * checks for resource updates, which are downloaded, checked against an md5 header and handed to
 * FileUtils to unpack. The public methods take extra parameters as varargs of alternating key and
 * value, which getArgs turns into a map. Each request runs in its own AsyncTask whose
 * onPostExecute does nothing, so callers get no result or error and failures show only in logs.
 */
package com.syrerel.util;

import android.os.AsyncTask;
import android.util.Log;

import com.syrerel.common.util.AILog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpReqAPI {
    private static final String TAG = "HttpReqAPI";

    /**
     * The host comes from the system property "server.example", with the same text as the
     * fallback. Both endpoint URLs are built on it.
     */
    private static final String SERVER_ADDR = "http://" + System.getProperty("server.example", "server.example");
    private static final String BEHAVOR_URL = SERVER_ADDR + "/v1/data/behaviour/";
    private static final String RESUPDATE_URL = SERVER_ADDR + "/v1/media/check_update/";

    /**
     * Keys for callers to use in the varargs pairs. They reach the server exactly as written.
     */
    public static final String ARG_UID = "uid";
    public static final String ARG_APP_ID = "app_id";
    public static final String ARG_VERSION = "verson";
    public static final String ARG_CHECK_CATG_VAD = "vad";
    public static final String ARG_CHECK_CATG_WELCOME = "welcome";

    private static final String ARG_BEHAVOR_JSON = "behaviour";
    private static final String ARG_RES_DIR = "dir";
    private static final String ARG_RES_FILES = "files";

    /**
     * Pairs alternating arguments, so ("uid","7","app_id","x") gives {uid=7, app_id=x}. A trailing
     * odd key is dropped, and a repeated key keeps its last value. HashMap iteration does not keep
     * the callers' pair order.
     */
    private static HashMap<String, String> getArgs(String... args) {
        HashMap<String, String> hashMap = new HashMap<>();
        int step = 0;
        String key=null;
        for(String arg:args) {
            if(step%2 == 0) {
                key = arg;
            } else {
                hashMap.put(key, arg);
            }
            step++;
        }
        return hashMap;
    }

    /**
     * Executes the POST on an AsyncTask. AsyncTask.execute must be called from the main thread, so
     * this method and its public callers must be too. A 200 body is logged and passed to the empty
     * onPostExecute.
     */
    private static void postHttpReq(final String url, final List<NameValuePair> reqParams) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("User-Agent", "HeadsetClient");
                String ret = null;
                Object data;
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String strResult = EntityUtils.toString(httpResponse.getEntity());
                        Log.e(TAG, strResult);
                        ret = strResult;
                        data = strResult;
                        return data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return, so each task's client is
                    // closed.
                    httpClient.getConnectionManager().shutdown();
                }
                data = ret;
                return data;
            }

            @Override
            protected void onPostExecute(Object strResult) {
            }
        };
        task.execute();
    }

    //{"files":[{"/1.txt":"57e4af1ae6007452ac2bffe6344b1092"}]}
    private static String getFilesJson(String... args) {
        // Builds only the array: ("path","hash") gives [{"path":"hash"}]. The "files" name in the
        // sample comes from the form parameter that checkUpdate puts the array under.
        HashMap<String, String> hashMap = getArgs(args);
        Iterator<Map.Entry<String, String>> iter = hashMap.entrySet().iterator();
        JSONArray fileList = new JSONArray();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String value = entry.getValue();

            JSONObject obj = new JSONObject();
            try {
                obj.put(key, value);
                fileList.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return fileList.toString();
    }

    /**
     * Downloads a resource archive. A 200 response must carry an "md5" header equal to
     * FileUtils.getFileMD5String of the body bytes, and String.equals makes the check
     * case-sensitive. Otherwise nothing is saved. On a match, the bytes go to saveAndXzip under
     * dir.
     */
    private static void httpReqFile(final String url, final String dir, final List<NameValuePair> reqParams) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("User-Agent", "HeadsetClient");
                String ret = null;
                Object data;
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        Header md5Header = httpResponse.getFirstHeader("md5");
                        // Without the header there is nothing to verify against, so the body is
                        // neither read nor saved.
                        if (md5Header == null) {
                            return null;
                        }
                        String md5_src = md5Header.getValue();
                        byte[] bs = null;
                        data = null;
                        HttpEntity httpEntity = httpResponse.getEntity();
                        if (null != httpEntity) {
                            bs = EntityUtils.toByteArray(httpEntity);
                            data = bs;
                        }

                        String md5_dst = FileUtils.getFileMD5String(bs);
                        // This check comes before writing, so a truncated or mismatched body never
                        // reaches disk.
                        if(!md5_src.equals(md5_dst)) {
                            AILog.e(TAG, "download res md5 not the same !!!");
                            return null;
                        }

                        FileUtils fu = new FileUtils();
                        fu.saveAndXzip(dir, bs);

                        return data;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
                data = ret;
                return data;
            }

            @Override
            protected void onPostExecute(Object strResult) {
            }
        };
        task.execute();
    }


    /**
     * Sends each key/value pair from args, plus the JSON under "behaviour". The method returns at
     * once, before the request completes.
     */
    public static void uploadBehavr(String behavor_json, String... args) {
        List<NameValuePair> params = new ArrayList<>();
        HashMap<String, String> hashMap = getArgs(args);
        Iterator<Map.Entry<String, String>> iter = hashMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();

            params.add(new BasicNameValuePair(key, val));
        }
        params.add(new BasicNameValuePair(ARG_BEHAVOR_JSON, behavor_json));
        postHttpReq(BEHAVOR_URL, params);
    }

    /**
     * args alternate a file key and its value, which the getFilesJson sample shows as a path and a
     * hash. They go out as the "files" JSON array, with downloadDir as "dir". The same downloadDir
     * is where a verified response is unpacked.
     */
    public static void checkUpdate(String downloadDir, String... args) {
        List<NameValuePair> params = new ArrayList<>();
        String filesJson = getFilesJson(args);
        params.add(new BasicNameValuePair(ARG_RES_DIR, downloadDir));
        params.add(new BasicNameValuePair(ARG_RES_FILES, filesJson));
        Log.d(TAG, params.toString());

        httpReqFile(RESUPDATE_URL, downloadDir, params);
    }
}
