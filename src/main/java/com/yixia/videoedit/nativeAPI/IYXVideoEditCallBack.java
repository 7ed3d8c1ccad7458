package com.yixia.videoedit.nativeAPI;

/**
 * Receives the file-write events of a compile: progress in percent, then completion.
 */
public interface IYXVideoEditCallBack {
    void FileWriteComplete();

    void FileWriteProgress(int progress);
}
