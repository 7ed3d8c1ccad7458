package com.yixia.xiaokaxiu.facedance.bean;

/**
 * ClassName: FaceBean.<br/>
 * Description: FaceBean<br/>
 */

public class FaceBean {

    public int type;

    private boolean ispendingFinish;// 判断是否提前做对了

    private boolean isOutTime;// 判断超时没做

    private int count;

    /**
     * Defaults: runTime is 4800 (2 × 2400) and recognizeTime is 1200.
     */
    private int runTime = 2 * 2400;

    private int recognizeTime = 1200;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean ispendingFinish() {
        return ispendingFinish;
    }

    public void setIspendingFinish(boolean ispendingFinish) {
        this.ispendingFinish = ispendingFinish;
    }

    public boolean isOutTime() {
        return isOutTime;
    }

    public void setOutTime(boolean outTime) {
        isOutTime = outTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getRunTime() {
        return runTime;
    }

    public int getRecognizeTime() {

        return recognizeTime;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public void setRecognizeTime(int recognizeTime) {
        this.recognizeTime = recognizeTime;
    }

}
