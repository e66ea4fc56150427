/*
 * Drives an update over Wi-Fi as a DroneEvents listener, turning command results into
 * integer-coded messages on the caller's Handler. setUploadSource must run first to prepare an
 * UploadRunnable. When command 6 succeeds, that runnable runs on a new thread, POSTs an asset, a
 * raw resource or a file to RecorderSet's host, and posts message 42. Commands 29 and 30 start a
 * waiting phase with a two-minute timeout message 41, which finishUpdate and reportError cancel.
 * The waiting flag mirrors that phase for isWaiting.
 */
package com.dalrorio.firmware;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrorio.drone.DroneEvents;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.rc.AppResources;

import java.io.File;
import java.io.IOException;

public class WifiUpdateProcess implements DroneEvents.Listener {

    private static final String UPDATE_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/dalrorio/update/";
    /**
     * Stage values that sendWaitingMessage compares against to choose its text.
     */
    public static int STAGE_FLIGHT_CONTROLLER = 1;
    public static int STAGE_CAMERA = 0;
    private Context context;
    /**
     * True from sendWaitingMessage until finishUpdate or reportError runs.
     */
    private boolean waiting;
    private Handler handler;
    /**
     * Null until setUploadSource runs; if command 6 succeeds while it is still null, the started
     * thread does nothing.
     */
    private UploadRunnable uploadTask;
    private boolean isFirmwareUpdate;
    private String fileName;

    /**
     * handler gets the process's messages: 42 upload result (arg1 1 = uploaded, arg2 1 = last
     * part), 46 waiting (obj: text), 43 done, 45 error (arg1: 8 camera, 9 flight controller), 41
     * timeout, 47 power-off text.
     */
    public WifiUpdateProcess(Context context, Handler handler, String fileName, boolean isFirmwareUpdate) {
        this.context = context;
        this.handler = handler;
        this.fileName = fileName;
        this.isFirmwareUpdate = isFirmwareUpdate;
    }

    /**
     * What the camera-mode reply starts uploading: an asset, a raw resource (resourceId, -1 when
     * unused) or a file. isFinal marks the update's last part.
     */
    public void setUploadSource(String assetName, int resourceId, File file, boolean isFinal) {
        // Each call replaces the runnable, while one already started keeps its own fields.
        uploadTask = new UploadRunnable();
        uploadTask.owner = this;
        uploadTask.assetName = assetName;
        uploadTask.resourceId = resourceId;
        uploadTask.file = file;
        uploadTask.isFinal = isFinal;
    }

    /**
     * Removes the pending timeout before posting 45, so the handler gets the error without a later
     * timeout for the same wait.
     */
    private void reportError(int errorCode) {
        this.waiting = false;
        this.handler.removeMessages(41);
        Message msg = new Message();
        msg.what = 45;
        msg.arg1 = errorCode;
        this.handler.sendMessage(msg);
    }

    private void sendWaitingMessage(int mode) {
        String message = "";
        this.waiting = true;
        // Queues timeout 41 for 120000 ms (two minutes) later. Repeated calls queue more, and
        // removeMessages(41) clears them all.
        this.handler.sendEmptyMessageDelayed(41, 120000);
        // A firmware update shows the firmware text for both stages, while other updates get
        // separate camera and flight-controller texts. A mode matching neither stage sends an
        // empty string.
        if (mode == STAGE_CAMERA) {
            if (!isFirmwareUpdate) {
                message = context.getString(AppResources.StringRes.upd_cam_waiting);
            } else {
                message = context.getString(AppResources.StringRes.upd_fw_waiting);
            }
        } else if (mode == STAGE_FLIGHT_CONTROLLER) {
            if (!isFirmwareUpdate) {
                message = context.getString(AppResources.StringRes.upd_fc_op_waiting);
            } else {
                message = context.getString(AppResources.StringRes.upd_fw_waiting);
            }
        }
        Message msg = this.handler.obtainMessage(46, message);
        this.handler.sendMessage(msg);
    }

    /**
     * A result of 0 posts 43, and any other value becomes arg1 of message 45; for example, 9 posts
     * 45 with arg1 9.
     */
    public void finishUpdate(int result) {
        this.waiting = false;
        this.handler.removeMessages(41);
        switch (result) {
            case 0:
                this.handler.sendEmptyMessage(43);
                return;
            default:
                reportError(result);
                return;
        }
    }

    @Override
    public void onCommandResult(int command_code, int result_code, Object extra_info) {
        Log.d("WifiUpdateProcess", " @@@@ command_code = " + command_code + ", result_code = " + result_code + ", extra_info = " + extra_info);
        // Command 6 starts the upload on success. Commands 29 and 30 enter the camera and
        // flight-controller waits, and 31 posts power-off text whether it succeeds or fails.
        // Failures of 6 and 29 report 8, failures of 30 report 9, and other codes are ignored.
        switch (command_code) {
            case 6:
                if (result_code == DroneEvents.RESULT_OK) {
                    // The upload does network I/O, so it runs off the calling thread and reports
                    // back only through message 42.
                    new Thread(this.uploadTask).start();
                    return;
                }
                reportError(8);
                return;
            case 30:
                if (result_code == DroneEvents.RESULT_OK) {
                    sendWaitingMessage(STAGE_FLIGHT_CONTROLLER);
                    return;
                }
                reportError(9);
                return;
            case 29:
                if (result_code == DroneEvents.RESULT_OK) {
                    sendWaitingMessage(STAGE_CAMERA);
                    return;
                }
                reportError(8);
                return;
            case 31:
                if (result_code == DroneEvents.RESULT_OK) {
                    this.handler.sendMessage(this.handler.obtainMessage(47, this.context.getString(AppResources.StringRes.upd_power_off_drone)));
                    return;
                } else {
                    this.handler.sendMessage(this.handler.obtainMessage(47, this.context.getString(AppResources.StringRes.upd_power_off_drone_failed)));
                    return;
                }
            default:
                return;
        }
    }

    public boolean isWaiting() {
        return this.waiting;
    }

    /**
     * Picks its source in order: the asset name, then a resourceId other than -1, then the file.
     * When none is set, run posts no message.
     */
    class UploadRunnable implements Runnable {
        String assetName;
        WifiUpdateProcess owner;
        File file;
        int resourceId;
        boolean isFinal;

        @Override
        public void run() {
            boolean fileOpened;
            boolean uploaded;
            if (this.assetName != null) {
                // params only names the type; url, fileHeader, submitUrl and stream are static and
                // set through the class, and uploadStream reads them from there.
                Uploader.UploadParams params = new Uploader.UploadParams();
                // The device is reached by plain HTTP at the root path of RecorderSet.getHost().
                Uploader.UploadParams.url = "http://" + RecorderSet.getHost() + "/";
                Uploader.UploadParams.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + this.owner.fileName + "\"";
                Uploader.UploadParams.submitUrl = "";
                fileOpened = false;
                try {
                    // A missing asset throws IOException and leaves fileOpened false, so the
                    // handler gets arg1 0 without a connection being attempted.
                    Uploader.UploadParams.stream = this.owner.context.getAssets().open(this.assetName);
                    fileOpened = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fileOpened) {
                    uploaded = Uploader.uploadStream(params);
                } else {
                    uploaded = false;
                }
                Message msg = new Message();
                msg.what = 42;
                msg.arg1 = uploaded ? 1 : 0;
                // arg2 tells the handler whether this was the update's last part.
                msg.arg2 = this.isFinal ? 1 : 0;
                this.owner.handler.sendMessage(msg);
            } else if (this.resourceId != -1) {
                Uploader.UploadParams params = new Uploader.UploadParams();
                Uploader.UploadParams.url = "http://" + RecorderSet.getHost() + "/";
                Uploader.UploadParams.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + this.owner.fileName + "\"";
                Uploader.UploadParams.submitUrl = "";
                fileOpened = false;
                try {
                    // A missing raw resource is signalled by Resources.NotFoundException instead
                    // of IOException.
                    Uploader.UploadParams.stream = this.owner.context.getResources().openRawResource(this.resourceId);
                    fileOpened = true;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                if (fileOpened) {
                    uploaded = Uploader.uploadStream(params);
                } else {
                    uploaded = false;
                }
                Message msg = new Message();
                msg.what = 42;
                msg.arg1 = uploaded ? 1 : 0;
                msg.arg2 = this.isFinal ? 1 : 0;
                this.owner.handler.sendMessage(msg);
            } else if (this.file != null) {
                Uploader.UploadParams params = new Uploader.UploadParams();
                Uploader.UploadParams.url = "http://" + RecorderSet.getHost() + "/";
                Uploader.UploadParams.fileHeader = "Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + this.owner.fileName + "\"";
                Uploader.UploadParams.submitUrl = "";
                // uploadFile opens the file itself and returns FAILURE when the file is missing.
                if (Uploader.uploadFile(this.file, params).booleanValue()) {
                    uploaded = true;
                } else {
                    uploaded = false;
                }
                Message msg = new Message();
                msg.what = 42;
                msg.arg1 = uploaded ? 1 : 0;
                msg.arg2 = this.isFinal ? 1 : 0;
                this.owner.handler.sendMessage(msg);
            }
        }
    }
}
