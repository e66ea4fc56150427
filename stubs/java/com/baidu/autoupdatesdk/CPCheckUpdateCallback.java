/* Stand-in for Baidu's app update SDK (com.baidu.autoupdatesdk), which no registry serves. */
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {
    /** Both null when the app is the newest; main thread. */
    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
