/*
 * Turns a FaceExpression into an eye name, a mouth name and a blowing flag. recognizeFaceJoint
 * fills these fields; until it runs they are null and false. equals and hashCode use only these
 * derived fields.
 */
package com.yixia.xiaokaxiu.facedance.bean;

import java.io.Serializable;

/**
 * ClassName: FaceJoint.<br/>
 * Description: FaceJoint<br/>
 */

public class FaceJoint implements Serializable {

    public FaceExpression faceExpression;
    public String eye;
    public String mouth;
    public boolean isBlowing;

    public FaceJoint(FaceExpression faceExpression) {
        this.faceExpression = faceExpression;
    }

    /**
     * The first match wins, in the order left blink, right blink, raised brow, anger; if none
     * match, the eyes count as open.
     */
    private void recognizeEye() {
        if (faceExpression.getBlinkLeftEye() == 1) {
            eye = "eye_bink_left";
            return;
        }

        if (faceExpression.getBlinkRightEye() == 1) {
            eye = "eye_blink_right";
            return;
        }

        if (faceExpression.getRaiseBrow() == 1) {

            eye = "eye_brow";
            return;
        }

        if (faceExpression.getAnger() == 1) {

            eye = "eye_anger";
            return;
        }

        eye = "eye_open";
    }

    /**
     * Runs after recognizeMouth, so a set mouthGuqi flag replaces any mouth name with
     * mouth_blowing.
     */
    private void recognizeFace() {

        if (faceExpression.getMouthGuqi() == 1) {

            mouth = "mouth_blowing";
            isBlowing = true;
            return;
        }

        isBlowing = false;
    }

    /**
     * The checks run in priority order, so with smile and mouthA both set the result is
     * mouth_smile.
     */
    private void recognizeMouth() {
        String mouthType = "mouth_";
        if (faceExpression.getSmile() == 1) {

            mouth = mouthType + "smile";

            return;
        }

        if (faceExpression.getRaiseLeftMouth() == 1) {

            mouth = mouthType + "grin_left";

            return;
        }

        if (faceExpression.getRaiseRightMouth() == 1) {

            mouth = mouthType + "grin_right";

            return;
        }

        if (faceExpression.getMouthA() == 1) {

            mouth = mouthType + "a";

            return;
        }

        if (faceExpression.getMouthO() == 1) {

            mouth = mouthType + "o";

            return;
        }

        if (faceExpression.getPout() == 1) {

            mouth = mouthType + "pout";

            return;
        }

        if (faceExpression.getChuckle() == 1) {

            mouth = mouthType + "wen";

            return;
        }

        mouth = mouthType + "no";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FaceJoint faceJoint = (FaceJoint) o;

        // Joints built from different expressions compare equal when they yield the same names and
        // blowing state; hashCode hashes the same three fields, which keeps it consistent with
        // equals.
        if (isBlowing != faceJoint.isBlowing) return false;
        if (eye != null ? !eye.equals(faceJoint.eye) : faceJoint.eye != null) return false;
        return mouth != null ? mouth.equals(faceJoint.mouth) : faceJoint.mouth == null;
    }

    @Override
    public int hashCode() {
        int result = eye != null ? eye.hashCode() : 0;
        result = 31 * result + (mouth != null ? mouth.hashCode() : 0);
        result = 31 * result + (isBlowing ? 1 : 0);
        return result;
    }

    public void recognizeFaceJoint() {
        recognizeMouth();
        recognizeEye();
        recognizeFace();

        // Open eyes with no mouth shape clear both names to null, which marks no expression. A
        // face that is only blowing keeps eye_open with mouth_blowing, because by this point the
        // mouth is no longer mouth_no.
        if ("eye_open".equals(eye) && "mouth_no".equals(mouth)) {
            eye = null;
            mouth = null;
        }


    }
}
