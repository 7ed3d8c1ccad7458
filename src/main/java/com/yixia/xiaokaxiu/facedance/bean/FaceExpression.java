/*
 * Holds fifteen facial expression flags, each 0 or 1. recognizeResult builds a set of flags from a
 * float array by comparing fixed indices against thresholds. judge compares two sets and matches
 * when any single flag is 1 in both. recognizeResult never sets the two head-rotation flags, so
 * they stay 0 unless their setters are called. FaceJoint reads these flags to choose its eye and
 * mouth names.
 */
package com.yixia.xiaokaxiu.facedance.bean;

import java.io.Serializable;

/**
 * <p/>
 * 面部表情对象
 */
public class FaceExpression implements Serializable {

    private int blinkLeftEye;// 左眼眨眼

    private int blinkRightEye;// 右眼眨眼

    private int raiseBrow;// 眉毛上扬

    private int smile;// 微笑

    private int raiseLeftMouth;// 左侧微笑

    private int raiseRightMouth;// 右侧微笑

    private int sorrow;// 悲伤

    private int chuckle;// 窃笑

    private int mouthA;// mouthA

    private int mouthO;// mouthO

    private int pout;// 撅嘴

    private int anger;// 生气

    private int mouthGuqi;// 鼓气

    private int headRotateLeft;// 头部左转

    private int headeRotateRight;//头部右转

    /**
     * All fifteen flags are checked, and one shared 1 is enough; the other flags need not agree.
     * For example, fe1 with smile and mouthA set and fe2 with only smile set gives true, while two
     * objects with every flag 0 give false. Neither argument is null-checked, so a null argument
     * throws NullPointerException.
     */
    public static boolean judge(FaceExpression fe1, FaceExpression fe2) {

        boolean matched = false;
        if (fe1.blinkLeftEye == 1 && fe2.blinkLeftEye == 1) {

            matched = true;
        }

        if (fe1.blinkRightEye == 1 && fe2.blinkRightEye == 1) {

            matched = true;
        }

        if (fe1.raiseBrow == 1 && fe2.raiseBrow == 1) {

            matched = true;
        }

        if (fe1.smile == 1 && fe2.smile == 1) {

            matched = true;
        }

        if (fe1.raiseLeftMouth == 1 && fe2.raiseLeftMouth == 1) {

            matched = true;
        }

        if (fe1.raiseRightMouth == 1 && fe2.raiseRightMouth == 1) {

            matched = true;
        }

        if (fe1.sorrow == 1 && fe2.sorrow == 1) {

            matched = true;
        }

        if (fe1.chuckle == 1 && fe2.chuckle == 1) {

            matched = true;
        }

        if (fe1.mouthA == 1 && fe2.mouthA == 1) {

            matched = true;
        }

        if (fe1.mouthO == 1 && fe2.mouthO == 1) {

            matched = true;
        }

        if (fe1.pout == 1 && fe2.pout == 1) {

            matched = true;
        }

        if (fe1.anger == 1 && fe2.anger == 1) {

            matched = true;
        }

        if (fe1.mouthGuqi == 1 && fe2.mouthGuqi == 1) {

            matched = true;
        }

        if (fe1.headRotateLeft == 1 && fe2.headRotateLeft == 1) {

            matched = true;
        }

        if (fe1.headeRotateRight == 1 && fe2.headeRotateRight == 1) {

            matched = true;
        }

        return matched;
    }

    /**
     * data must hold at least 44 values, because index 43 is read; a shorter array throws
     * ArrayIndexOutOfBoundsException. Each flag starts at 0 and becomes 1 only when its own test
     * passes, so one call can set several flags.
     */
    public static FaceExpression recognizeResult(float[] data) {
        FaceExpression fExpression = new FaceExpression();

        // This test is strict while the next one uses >=, so with 0.5 at both index 0 and index 1
        // only the right-eye flag is set.
        if (data[1] > 0.5) {
            fExpression.setBlinkLeftEye(1);// 左眼眨眼
        }

        if (data[0] >= 0.5) {
            fExpression.setBlinkRightEye(1); // 右眼眨眼
        }

        // Any one of indices 16 to 18 reaching 0.4 is enough.
        if (data[16] >= 0.4 || data[17] >= 0.4 || data[18] >= 0.4) {
            fExpression.setRaiseBrow(1);// 眉毛上扬
        }

        // Indices 27 and 28 feed three flags: smile needs both, while each mouth-corner flag needs
        // either one. With 0.5 at both, smile, raiseLeftMouth and raiseRightMouth are all set;
        // with 0.5 only at 27, just raiseRightMouth is set.
        if (data[27] >= 0.4 && data[28] >= 0.4) { // 微笑
            fExpression.setSmile(1);
        }

        if (data[24] >= 0.4 || data[28] >= 0.4) {
            fExpression.setRaiseLeftMouth(1);// 左嘴角上扬
        }

        if ((data[23] >= 0.4 || data[27] >= 0.4)) {
            fExpression.setRaiseRightMouth(1); //右嘴角上扬
        }

        // Sorrow reads its own indices, so it can be set in the same call as smile or any other
        // flag.
        if (data[25] >= 0.4 || data[26] >= 0.4) {
            fExpression.setSorrow(1); //悲伤
        }

        if (data[33] >= 0.5 || data[34] >= 0.5) {
            fExpression.setChuckle(1);
        }

        // mouthA uses the lowest threshold, 0.3, and mouthGuqi below uses the highest, 0.7.
        if (data[21] >= 0.3) {
            fExpression.setMouthA(1); //mouthA
        }

        if (data[38] >= 0.4) {
            fExpression.setMouthO(1); //mouthO
        }
        if (data[39] >= 0.5) {
            fExpression.setPout(1); //撅嘴
        }

        if (data[42] >= 0.5) {
            fExpression.setAnger(1); //生气
        }

        if (data[43] >= 0.7) {
            fExpression.setMouthGuqi(1); //鼓气
        }

        return fExpression;
    }

    public int getAnger() {
        return anger;
    }

    public int getBlinkLeftEye() {
        return blinkLeftEye;
    }

    public int getBlinkRightEye() {
        return blinkRightEye;
    }

    public int getChuckle() {
        return chuckle;
    }

    public int getHeadRotateLeft() {
        return headRotateLeft;
    }

    public int getHeadeRotateRight() {
        return headeRotateRight;
    }

    public int getMouthA() {
        return mouthA;
    }

    public int getMouthGuqi() {
        return mouthGuqi;
    }

    public int getMouthO() {
        return mouthO;
    }

    public int getPout() {
        return pout;
    }

    public int getRaiseBrow() {
        return raiseBrow;
    }

    public int getRaiseLeftMouth() {
        return raiseLeftMouth;
    }

    public int getRaiseRightMouth() {
        return raiseRightMouth;
    }

    public int getSmile() {
        return smile;
    }

    public int getSorrow() {
        return sorrow;
    }

    public void setAnger(int anger) {
        this.anger = anger;
    }

    public void setBlinkLeftEye(int blinkLeftEye) {
        this.blinkLeftEye = blinkLeftEye;
    }

    public void setBlinkRightEye(int blinkRightEye) {
        this.blinkRightEye = blinkRightEye;
    }

    public void setChuckle(int chuckle) {
        this.chuckle = chuckle;
    }

    public void setHeadRotateLeft(int headRotateLeft) {
        this.headRotateLeft = headRotateLeft;
    }

    public void setHeadeRotateRight(int headeRotateRight) {
        this.headeRotateRight = headeRotateRight;
    }

    public void setMouthA(int mouthA) {
        this.mouthA = mouthA;
    }

    public void setMouthGuqi(int mouthGuqi) {
        this.mouthGuqi = mouthGuqi;
    }

    public void setMouthO(int mouthO) {
        this.mouthO = mouthO;
    }

    public void setPout(int pout) {
        this.pout = pout;
    }

    public void setRaiseBrow(int raiseBrow) {
        this.raiseBrow = raiseBrow;
    }

    public void setRaiseLeftMouth(int raiseLeftMouth) {
        this.raiseLeftMouth = raiseLeftMouth;
    }

    public void setRaiseRightMouth(int raiseRightMouth) {
        this.raiseRightMouth = raiseRightMouth;
    }

    public void setSmile(int smile) {
        this.smile = smile;
    }

    public void setSorrow(int sorrow) {
        this.sorrow = sorrow;
    }

    @Override
    public String toString() {
        return "FaceExpression{" +
                "blinkLeftEye=" + blinkLeftEye +
                ", blinkRightEye=" + blinkRightEye +
                ", raiseBrow=" + raiseBrow +
                ", smile=" + smile +
                ", raiseLeftMouth=" + raiseLeftMouth +
                ", raiseRightMouth=" + raiseRightMouth +
                ", sorrow=" + sorrow +
                ", chuckle=" + chuckle +
                ", mouthA=" + mouthA +
                ", mouthO=" + mouthO +
                ", pout=" + pout +
                ", anger=" + anger +
                ", mouthGuqi=" + mouthGuqi +
                "}";
    }
}
