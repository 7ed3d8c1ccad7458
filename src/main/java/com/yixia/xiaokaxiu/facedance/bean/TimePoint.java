/*
 * Holds one scheduled point: init_time is fixed by the constructor, while msg_delay_time, runTime
 * and recognizeTime stay zero until TimePointContainer.getTimePointAtIndex computes and sets them.
 */
package com.yixia.xiaokaxiu.facedance.bean;

/**
 * ClassName: TimePoint.<br/>
 * Description: TimePoint<br/>
 */

public class TimePoint {

    public TimePoint(int init_time) {
        this.init_time = init_time;
    }

    private int init_time;

    private int msg_delay_time;

    private int runTime;

    private int recognizeTime;

    public int getInit_time() {
        return init_time;
    }

    public int getMsg_delay_time() {
        return msg_delay_time;
    }

    public void setMsg_delay_time(int msg_delay_time) {
        this.msg_delay_time = msg_delay_time;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public void setRecognizeTime(int recognizeTime) {
        this.recognizeTime = recognizeTime;
    }

    public int getRecognizeTime() {
        return recognizeTime;

    }

    public int getRunTime() {
        return runTime;
    }
}
