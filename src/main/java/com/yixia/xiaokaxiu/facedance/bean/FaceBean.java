/*
 * Mutable holder for one game item: a type, flags for being the final item and for having timed
 * out, a count, and two durations. runTime defaults to 4800 (2 × 2400) and recognizeTime to 1200;
 * the setters replace them without checks. type is public, so it can also be changed without its
 * setter.
 */
package com.yixia.xiaokaxiu.facedance.bean;

/**
 * ClassName: FaceBean.<br/>
 * Description: FaceBean<br/>
 */

public class FaceBean {

    public int type;

    private boolean isFinalItem;// 是否为最后一个节点，判定后游戏结束

    private boolean isOutTime;// 判断超时没做

    private int count;

    private int runTime = 2 * 2400;

    private int recognizeTime = 1200;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFinalItem() {
        return isFinalItem;
    }

    public void setFinalItem(boolean finalItem) {
        isFinalItem = finalItem;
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
