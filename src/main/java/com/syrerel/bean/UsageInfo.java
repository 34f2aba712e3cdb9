/*
 * Holds a uid with two counters, record_cnt and call_cnt, set in the constructor and changeable
 * through setters. It only carries values and does no counting itself.
 */
package com.syrerel.bean;

public class UsageInfo {

    public UsageInfo(String uid, int record_cnt, int call_cnt) {
        this.uid = uid;
        this.record_cnt = record_cnt;
        this.call_cnt = call_cnt;
    }

    private String uid;
    private int record_cnt;
    private int call_cnt;

    public int getRecord_cnt() {
        return record_cnt;
    }

    public void setRecord_cnt(int record_cnt) {
        this.record_cnt = record_cnt;
    }

    public int getCall_cnt() {
        return call_cnt;
    }

    public void setCall_cnt(int call_cnt) {
        this.call_cnt = call_cnt;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
