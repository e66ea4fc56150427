/* Stand-in for Baidu's app update SDK (com.baidu.autoupdatesdk), which no registry serves. */
package com.baidu.autoupdatesdk;

/** A newer package of the app, not downloaded yet. */
public class AppUpdateInfo {
    final int versionCode;
    final String url;

    AppUpdateInfo(int versionCode, String url) {
        this.versionCode = versionCode;
        this.url = url;
    }
}
