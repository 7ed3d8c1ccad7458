package com.yixia.videoedit.VMediacodec;

/**
 * Handed to native code through YXVideoEditInterface.getEglStateSaver(); nothing else is called on it.
 */
public class EglStateSaver {
}
