/*
 * Fetches the PDF at the constructor's URL with an HTTP GET and streams the response body into a
 * fixed file named cache.pdf in the app cache directory. It then checks the file's first five
 * bytes for the PDF signature. startDownload returns that file's absolute path on success. It
 * returns an empty string on any I/O error or a failed signature check, so callers test for an
 * empty result rather than catching exceptions. Each call overwrites the same file.
 */
package com.dranovio.attendee.pdfview;

import android.util.Log;

import com.dranovio.attendee.AttendeeApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a remote PDF document into the app cache directory.
 */
public class DownloadHelper {
    /**
     * URL text given at construction; it is parsed only when startDownload runs.
     */
    private String downloadString;
    public DownloadHelper(String urlToDownload){
        downloadString = urlToDownload;
    }
    public String startDownload(){
        String fullLocalPath = "";
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so the outer
            // catch logs it and the still-empty path is returned.
            URL u = new URL(downloadString);
            try {
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.connect();

                File pathCacheDir = AttendeeApp.getContext().getCacheDir();
                String cacheFileName = "cache.pdf";
                File newCacheFile = new File(pathCacheDir, cacheFileName);
                Log.d("URLDOWNLOAD", newCacheFile.getAbsolutePath());
                newCacheFile.createNewFile();

                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    fos = new FileOutputStream(newCacheFile);
                    is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    // The nested finally blocks close the output file, then the input stream, then
                    // disconnect, so each step still runs if the one before it throws.
                    try {
                        if (fos != null) fos.close();
                    } finally {
                        try {
                            if (is != null) is.close();
                        } finally {
                            c.disconnect();
                        }
                    }
                }

                // Only accept the file if it starts with the PDF signature "%PDF-"
                byte[] headerBuffer = new byte[5];
                InputStream randomAccessFile = new FileInputStream(newCacheFile);
                int red = randomAccessFile.read(headerBuffer, 0,5);
                randomAccessFile.close();
                // Fewer than five bytes read, for example from a three-byte body, cannot hold the
                // signature, so the download is rejected.
                if(red<5){
                    return  "";
                }
                if(!(headerBuffer[0] == '%' && headerBuffer[1] == 'P' && headerBuffer[2] == 'D' && headerBuffer[3] == 'F' && headerBuffer[4] == '-')){
                    return  "";
                }

                fullLocalPath = newCacheFile.getAbsolutePath();

            } catch (IOException e) {
                Log.d("log_tag", "Error: " + e);
                return  "";
            }
        } catch (IOException e) {
            Log.d("log_tag", "Error: " + e);
        }
        Log.d("log_tag", "full path : " + fullLocalPath);
        return fullLocalPath;
    }
}
