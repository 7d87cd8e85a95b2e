package com.belnonex.iflow.filelistener;

/**
 * What DirectoryHandler knows of one file it watches: its size when last seen changed, and since
 * when, and whether it has gone to the handler.
 */
class FileWatchInfo
{
    String fileName;
    long fileSize;
    long lastSizeRecordedTime;
    boolean dispatchedForProcessing;
}
