package com.quavador;

import android.content.Context;

import com.quavador.common.Util;
import com.quavador.config.ResourceConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * 引擎创建配置：context、线程、授权、资源、VAD 与云端服务等；toString 为交给 AIEngine.create 的 JSON。
 */
public final class AsrServerConfig {
    private Context context;
    private boolean useIndividualThread;
    private String tag = "AIEngine";
    private String[] resourceNames;
    private String luaResName;
    private ResourceConfig engineConfig;
    private String appKey;
    private boolean vadEnabled;
    private String server;
    private int serverTimeout = 10;
    private final VadConfig vadConfig = new VadConfig();
    /**
     * 其余只进入 JSON 的设置
     */
    private final JSONObject json = new JSONObject();

    /**
     * @param context    应用 context，也可稍后 setContext
     * @param vadEnabled 是否启用端点检测
     */
    public AsrServerConfig(Context context, boolean vadEnabled) {
        this.context = context;
        this.vadEnabled = vadEnabled;
    }

    /**
     * 端点检测资源：prepareResource 把 assets 中的 VAD 资源放到资源目录
     */
    public final class VadConfig {
        private String resource;

        /**
         * 未指定资源时引擎用自带的端点检测
         *
         * @return 0 资源就位，-1 失败
         */
        public int prepareResource(Context context) {
            if (resource == null) {
                return 0;
            }
            if (Util.copyResource(context, resource) != 0) {
                return -1;
            }
            JsonUtil.put(json, "vadResBinPath", Util.getResourceDir(context) + File.separator + resource);
            return 0;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 为 true 时引擎使用单独的消息线程，否则用共用线程
     */
    public void setUseIndividualThread(boolean useIndividualThread) {
        this.useIndividualThread = useIndividualThread;
    }

    public boolean isOwnThread() {
        return useIndividualThread;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getThreadName() {
        return tag;
    }

    /**
     * 需从 assets 拷贝到资源目录的资源文件名
     */
    public void setResourceNames(String[] names) {
        this.resourceNames = names;
    }

    public void setAssetsResNames(String[] names) {
        this.resourceNames = names;
    }

    public String[] getResourceFiles() {
        return resourceNames;
    }

    public void setLuaResName(String luaResName) {
        this.luaResName = luaResName;
        JsonUtil.put(json, "luaResName", luaResName);
    }

    public String getMainResourceFile() {
        return luaResName;
    }

    public void setEngineConfig(ResourceConfig engineConfig) {
        this.engineConfig = engineConfig;
    }

    public void setResConfig(ResourceConfig resConfig) {
        this.engineConfig = resConfig;
    }

    public ResourceConfig getEngineConfig() {
        return engineConfig;
    }

    public void setApiKey(String apiKey) {
        setAppKey(apiKey);
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        JsonUtil.put(json, "appKey", appKey);
    }

    public void setProfileId(String profileId) {
        setSecretKey(profileId);
    }

    public void setSecretKey(String secretKey) {
        JsonUtil.put(json, "secretKey", secretKey);
    }

    public String getApplicationId() {
        return appKey;
    }

    public void setDBable(String dbable) {
        JsonUtil.put(json, "dbable", dbable);
    }

    public void setDbable(String dbable) {
        setDBable(dbable);
    }

    public void setNativeLibPath(String nativeLibPath) {
        JsonUtil.put(json, "nativeLibPath", nativeLibPath);
    }

    public void setVadEnable(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    public boolean isVadEnabled() {
        return vadEnabled;
    }

    public void setVadResource(String vadResource) {
        vadConfig.resource = vadResource;
    }

    public VadConfig getVadConfig() {
        return vadConfig;
    }

    /**
     * @param pauseTime 判定说话结束的静音时长，毫秒
     */
    public void setPauseTime(int pauseTime) {
        JsonUtil.put(json, "pauseTime", pauseTime);
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    /**
     * @param serverTimeout 云端服务超时，秒
     */
    public void setServerTimeout(int serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    public int getServerTimeout() {
        return serverTimeout;
    }

    public int getConnectTimeout() {
        return serverTimeout;
    }

    public int getSendTimeout() {
        return serverTimeout;
    }

    public int getRecvTimeout() {
        return serverTimeout;
    }

    public void setTmpDir(String tmpDir) {
        JsonUtil.put(json, "tmpDir", tmpDir);
    }

    public void setTmpDirMaxSize(int maxSize) {
        JsonUtil.put(json, "tmpDirMaxSize", maxSize);
    }

    public void setUploadEnable(boolean uploadEnable) {
        JsonUtil.put(json, "uploadEnable", uploadEnable ? 1 : 0);
    }

    public void setUploadInterval(int uploadInterval) {
        JsonUtil.put(json, "uploadInterval", uploadInterval);
    }

    public void setUploadServer(String uploadServer) {
        JsonUtil.put(json, "uploadServer", uploadServer);
    }

    @Override
    public String toString() {
        JsonUtil.put(json, "vadEnable", vadEnabled ? 1 : 0);
        if (server != null) {
            JSONObject cloud = new JSONObject();
            JsonUtil.put(cloud, "server", server);
            JsonUtil.put(cloud, "serverTimeout", serverTimeout);
            JsonUtil.put(json, "cloud", cloud);
        }
        if (engineConfig != null) {
            JSONObject res = engineConfig.toJson();
            for (Iterator<String> it = res.keys(); it.hasNext(); ) {
                String key = it.next();
                JsonUtil.put(json, key, res.opt(key));
            }
        }
        return json.toString();
    }
}
