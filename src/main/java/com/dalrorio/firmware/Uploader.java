/*
 * Sends one stream to an HTTP URL as a multipart/form-data POST, optionally followed by a
 * submit-url text field. uploadFile opens a file into UploadParams.stream and hands off to
 * uploadStream, which reads all its inputs from UploadParams. Those fields are static, so every
 * instance and every thread share one set of values, and callers must set them before calling. The
 * result is SUCCESS only for a 2xx response, and a bad URL, an I/O error or a null stream all
 * yield FAILURE.
 */
package com.dalrorio.firmware;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class Uploader {
    public static final Boolean SUCCESS = Boolean.valueOf(true);
    public static final Boolean FAILURE = Boolean.valueOf(false);

    /**
     * All fields are static, so a value set through any reference, or through the class, is what
     * the next uploadStream call reads.
     */
    public static class UploadParams {
        public static InputStream stream; // which stream to push
        public static String url; // destination URL
        public static String fileHeader; // content disposition
        public static String submitUrl; // submit disposition
    };

    public static Boolean uploadStream(UploadParams params) {
        String BOUNDARY = UUID.randomUUID().toString();
        try {
            URL url = new URL(params.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: 100000000 ms is about 27.8 hours.
            connection.setReadTimeout(100000000);
            connection.setConnectTimeout(100000000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST"); // Post method
            connection.setRequestProperty("Accept",
                    "application/x-ms-application, image/jpeg, application/xaml+xml, image/gif, image/pjpeg, application/x-ms-xbap, */*");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // With no stream set, nothing is written and the method falls through to FAILURE.
            if (params.stream != null) {
                OutputStream dos = connection.getOutputStream();
                DataOutputStream dos1 = new DataOutputStream(dos);
                StringBuffer sb = new StringBuffer();
                // The part header is the delimiter line, then the caller's Content-Disposition
                // line from fileHeader, then a Content-Type line and a blank line before the raw
                // bytes.
                sb.append("--").append(BOUNDARY).append("\r\n");
                sb.append(params.fileHeader).append("\r\n");
                sb.append("Content-Type: application/octet-stream").append("\r\n").append("\r\n");
                dos1.write(sb.toString().getBytes());
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = params.stream.read(bytes)) != -1) {
                    dos1.write(bytes, 0, len);
                }
                params.stream.close();

                dos1.write("\r\n".getBytes());
                // An empty submitUrl skips the extra field. A null submitUrl throws
                // NullPointerException, which neither catch here handles.
                if (!params.submitUrl.isEmpty()) {
                    dos1.write(("--" + BOUNDARY + "\r\n").getBytes());
                    dos1.write("Content-Disposition: form-data; name=\"submit-url\"".getBytes());
                    dos1.write("\r\n".getBytes()); /* crlf */
                    dos1.write("\r\n".getBytes()); /* crlf */
                    dos1.write(params.submitUrl.getBytes());
                    dos1.write("\r\n".getBytes()); /* crlf */
                }
                dos1.write(("--" + BOUNDARY + "--\r\n").getBytes());
                dos1.flush();
                // getResponseCode sends the buffered request if needed and blocks until the status
                // arrives.
                int res = connection.getResponseCode();
                Log.e("uploadFile", "response code:" + res);
                dos1.close();
                // Integer division accepts 200 to 299: 204/100 is 2 and succeeds, while 302/100 is
                // 3 and returns FAILURE.
                if (res / 100 == 2) {
                    return SUCCESS;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

    /**
     * The file's stream is stored in the shared static field that uploadStream reads. A null file,
     * or a missing one, returns FAILURE without connecting.
     */
    public static Boolean uploadFile(File file, UploadParams params) {
        try {
            if (file != null) {
                params.stream = new FileInputStream(file);
                return uploadStream(params);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

}
