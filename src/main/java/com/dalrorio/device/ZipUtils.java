/*
 * Writes the given files into one zip archive at zipFile, each stored under its bare file name
 * with no folder, copying in 1024-byte chunks. Paths that do not exist are skipped. A read error
 * on one file is logged and the rest are still added. If the archive cannot be created, the error
 * is logged and nothing is written.
 */
package com.dalrorio.device;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * zip util
 */
public class ZipUtils {

    public static void zipFiles(String[] files, String zipFile) {
        ZipOutputStream zos = null;
        try {
            // FileOutputStream replaces any existing file at zipFile, and throws
            // FileNotFoundException if its folder does not exist.
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buffer = new byte[1024];
            for (String path : files) {
                File file = new File(path);
                if (file.exists()) {
                    try {
                        // Two files with the same name from different folders make putNextEntry
                        // throw a ZipException, which is an IOException, so the second file is
                        // logged and left out.
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zos.putNextEntry(zipEntry);
                        // read file
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                        int c;
                        while ((c = bis.read(buffer, 0, buffer.length)) != -1) {
                            zos.write(buffer, 0, c);
                        }
                        bis.close();
                        zos.closeEntry();
                    } catch (IOException e) {
                        Log.e("ZipUtils", "compress file failed:" + e.getMessage() + " file:" + file);
                    }
                }
            }
            // Closing writes the zip's central directory; the second close in finally then has no
            // effect.
            zos.flush();
            zos.close();
        } catch (FileNotFoundException e) {
            Log.e("ZipUtils", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
