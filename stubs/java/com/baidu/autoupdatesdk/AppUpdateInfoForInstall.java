/* Stand-in for Baidu's app update SDK (com.baidu.autoupdatesdk), which no registry serves. */
package com.baidu.autoupdatesdk;

/** A newer package of the app, downloaded and ready to install. */
public class AppUpdateInfoForInstall {
    private final String installPath;

    AppUpdateInfoForInstall(String installPath) {
        this.installPath = installPath;
    }

    public String getInstallPath() {
        return installPath;
    }
}
