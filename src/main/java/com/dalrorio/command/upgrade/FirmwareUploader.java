/*
 * Starts a firmware update through a shared instance. startUpdate picks the firmware file, builds
 * a WifiUpdateProcess that reports to the main-thread handler, attaches the drone's url resolver
 * and asks it to switch mode with the process. The handler turns the process's messages into
 * listener calls, and the messages that end the update detach the resolver first through finish.
 * The listener field can be replaced or cleared while an update runs.
 */
package com.dalrorio.command.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.drone.update.FirmwareVersionChecker;
import com.dalrorio.firmware.WifiUpdateProcess;

import java.io.File;

/**
 * Updates the drone's firmware: puts the drone in file mode, uploads the firmware with a
 * WifiUpdateProcess and turns the process's messages into the listener's calls.
 */
public class FirmwareUploader {
    public interface UploadListener {
        void onUploadProgress(int progress);

        void onUploadFailed();

        void onUpdateWaiting(int progress);

        void onUpdateFailed();

        void onUpdateFinished();
    }

    private static FirmwareUploader instance;
    private UploadListener listener;
    private RecorderSet.UrlResolver client;

    /**
     * Runs on the main thread, so listener calls arrive there. Each call checks listener for null
     * because the screen may have cleared it, and codes not listed are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 42:
                    // arg1 of 1 only reports the upload at 100; any other arg1 ends the update as
                    // an upload failure.
                    if (msg.arg1 == 1) {
                        if (listener != null) listener.onUploadProgress(100);
                    } else {
                        finish();
                        if (listener != null) listener.onUploadFailed();
                    }
                    break;
                case 46:
                    if (listener != null) listener.onUpdateWaiting(0);
                    break;
                case 47:
                    if (listener != null) listener.onUpdateWaiting(100);
                    break;
                case 43:
                    finish();
                    if (listener != null) listener.onUpdateFinished();
                    break;
                case 41:
                case 45:
                    finish();
                    if (listener != null) listener.onUpdateFailed();
                    break;
                default:
                    break;
            }
        }
    };

    public static synchronized FirmwareUploader getInstance() {
        if (instance == null) {
            instance = new FirmwareUploader();
        }
        return instance;
    }

    /** null when the screen is gone; the process still finishes. */
    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    /** Starts the update to the version; the phone's copy of it wins over the shipped one. */
    public WifiUpdateProcess startUpdate(Context context, String versionName) {
        // For version "1.2" the phone's copy is "firmware_1.2.bin" in the phone folder; when no
        // such file exists the shipped asset is used.
        File file = new File(FirmwareVersionChecker.getPhoneFolder(), "firmware_" + versionName + ".bin");
        WifiUpdateProcess process;
        if (file.isFile()) {
            process = new WifiUpdateProcess(context, handler, file.getName(), true);
            process.setUploadSource(null, -1, file, true);
        } else {
            String asset = FirmwareVersionChecker.getShippedAsset(context);
            process = new WifiUpdateProcess(context, handler, new File(asset).getName(), true);
            process.setUploadSource(asset, -1, null, true);
        }
        // Detaches any resolver left from an earlier update before a new one is attached.
        finish();
        client = DeviceInfo.getInstance(context).getUrlResolver();
        client.attach(context);
        listener.onUploadProgress(0);
        // The mode reply starts the upload; the drone's later notices reach the process too.
        client.switchMode(process, 2);
        // Returned so the caller can hold the running process.
        return process;
    }

    private void finish() {
        if (client != null) {
            client.detach();
            client = null;
        }
    }
}
