/*
 * Shows a PDF manual whose url arrives as the intent data. It first looks for a copy in FileCache.
 * If there is none, it downloads the file while the circular bar shows progress, then renders it
 * when the download completes. When offline, it shows a dialog and closes.
 */
package com.dalrorio.tutorials;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.download.DownloadTask;
import com.dalrorio.device.download.FileCache;
import com.dalrorio.efly.R;
import com.dalrorio.widget.NumberCircleProgressBar;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;

public class TutorialManualActivity extends Activity {
    private PDFView pdfView;
    private NumberCircleProgressBar progressBar;

    /**
     * Returns true only when FileCache already holds a file for the url, and renders that file
     * with annotations and a scroll handle. A false result tells the caller a download is needed.
     */
    private boolean loadPdf(String url) {
        FileCache fc = FileCache.getInstance(this);
        File file = fc.getCachedFile(url);
        if (file != null) {
            pdfView.fromFile(file)

                    .enableAnnotationRendering(true)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .load();
            return true;
        }

        return false;
    }

    private DownloadTask.DownloadTaskListener downloadListener = new DownloadTask.DownloadTaskListener() {
        @Override
        public void onProgress(DownloadTask.DownloadProgressEvent event) {
            // The event's progress value is cast to int before it reaches the bar.
            progressBar.setProgress((int) event.progress);
        }

        @Override
        public void onComplete(DownloadTask.DownloadCompleteEvent event) {
            progressBar.setVisibility(View.INVISIBLE);
            Uri uri = getIntent().getData();
            // Reads the file through the same cache lookup as onCreate, keyed by the intent's url.
            loadPdf(uri.toString());
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_manual);

        Uri uri = getIntent().getData();
        // Without a url there is nothing to show, so the activity closes before any view is looked
        // up.
        if (uri == null) {
            Log.e("TutorialManualActivity", "no pdf specify");
            finish();
            return;
        }
        DeviceUtils.configure(this);

        progressBar = (NumberCircleProgressBar) findViewById(R.id.circle_progressbar);
        pdfView = (PDFView) findViewById(R.id.pdfView);

        FileCache fc = FileCache.getInstance(this);
        if (!loadPdf(uri.toString())) {
            // Only reached when nothing is cached for the url. With a network the bar starts at 0
            // and a download begins; without one, the dialog below is shown.
            if (DeviceUtils.isNetworkAvailable(TutorialManualActivity.this)) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                fc.downloadWithProgress(uri.toString(), downloadListener);
            } else {
                // Both OK and cancel (back, or a touch outside the dialog) dismiss it and finish,
                // so the activity never stays open on an empty viewer.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage(R.string.hint_no_internet);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.create().show();
            }
        }

    }
}
