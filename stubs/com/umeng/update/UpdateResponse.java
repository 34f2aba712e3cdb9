// Stand-in for Umeng update's answer (com.umeng.update.UpdateResponse): where a new version is and what changed.
package com.umeng.update;

public class UpdateResponse {
    public String path;
    public String updateLog;
}
