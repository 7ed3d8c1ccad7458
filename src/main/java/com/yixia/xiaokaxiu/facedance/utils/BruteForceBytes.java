package com.yixia.xiaokaxiu.facedance.utils;

/**
 * Holds the face tracker's licence payload. The payload is hidden and no key is kept here, so
 * nothing is recovered: the tracker gets an empty payload and refuses set-up.
 */
public class BruteForceBytes {

    public static byte[] recoverPayload() {
        return new byte[0];
    }
}
