/* Stand-in for Baidu's app update SDK (com.baidu.autoupdatesdk), which no registry serves. */
package com.baidu.autoupdatesdk;

/** Main thread. */
public interface CPUpdateDownloadCallback {
    void onStart();

    void onPercent(int percent, long totalSize, long speed);

    void onDownloadComplete(String apkPath);

    void onFail(Throwable error, String content);

    void onStop();
}
