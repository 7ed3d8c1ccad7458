package com.yixia.videoedit.VMediacodec;

/**
 * Handed to native code through YXVideoEditInterface.getAvcDecInstance(); nothing else is called on it.
 */
public class YXAvcDecoder {
}
