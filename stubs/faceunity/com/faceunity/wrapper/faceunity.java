package com.faceunity.wrapper;

/**
 * Stand-in for the FaceUnity native face tracker and renderer (com.faceunity.wrapper.faceunity),
 * which can't be had here. Like the real tracker without a valid licence, it refuses set-up: it
 * tracks no face (fuIsTracking is 0), leaves face info untouched and passes the camera texture
 * through unchanged.
 */
public class faceunity {

    /** Refuses: this stand-in can verify no licence, so the tracker is never set up. */
    public static int fuSetup(byte[] data, byte[] ardata, byte[] authData) {
        return 0;
    }

    /** No item can be created without set-up; 0 is the empty handle. */
    public static int fuCreateItemFromPackage(byte[] data) {
        return 0;
    }

    public static void fuDestroyItem(int item) {
    }

    public static void fuOnDeviceLost() {
    }

    public static void fuOnCameraChange() {
    }

    public static int fuIsTracking() {
        return 0;
    }

    public static int fuItemSetParam(int item, String name, double value) {
        return 0;
    }

    public static int fuItemSetParam(int item, String name, String value) {
        return 0;
    }

    /** No face is tracked, so ret is left as it was handed in. */
    public static int fuGetFaceInfo(int faceId, String name, float[] ret) {
        return 0;
    }

    /** Nothing is drawn over the frame: the camera texture is handed back as the output. */
    public static int fuDualInputToTexture(byte[] img, int texId, int flags, int w, int h, int frameId, int[] items) {
        return texId;
    }
}
