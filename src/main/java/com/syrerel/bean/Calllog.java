package com.syrerel.bean;

/**
 * Call-log summary of one number: type and time of the last call, and the number of calls.
 */
public class Calllog {
    private String num;
    private String type;
    private String time;
    private int count;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
