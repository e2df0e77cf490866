/*
 * checkUpdate and downloadPackage each do their network work on a new named thread and post the
 * result through a main-looper Handler, so the callbacks they trigger run on the main thread. The
 * expected order is checkUpdate, then downloadPackage once an update is reported, then update
 * after downloadCompleted reports success, because update opens the same file in the app's files
 * directory that the download wrote. open and fetchText share the five-second connect and read
 * timeouts and reject any status other than 200.
 */
package com.minolio.zbsmarthome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the update server for a newer version, downloads the new APK into the app's
 * own files and hands it to the installer. Results go to the UpdateCallback on the main thread.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    /**
     * Used as both the connect and the read timeout of every connection.
     */
    private static final int TIMEOUT_MS = 5000;
    private static final String APK_NAME = "update.apk";

    // 更新服务器地址（测试时指向 127.0.0.1）
    public static String UPDATE_URL = "https://downloads.example/app/";

    public interface UpdateCallback {
        void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

        void downloadProgressChanged(int progress);

        void downloadCompleted(Boolean sucess, CharSequence errorMsg);

        void downloadCanceled();
    }

    private final Context context;
    private final UpdateCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * version.txt: first line the newest versionCode, the rest the description.
     * Any failure reports no update.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasUpdate = false;
                String info = null;
                try {
                    String text = fetchText(UPDATE_URL + "version.txt");
                    // With "12\nFixes" the first line is "12". If the installed versionCode is 11,
                    // hasUpdate is true and info is "Fixes". With just "12", info is the empty
                    // string.
                    int nl = text.indexOf('\n');
                    // trim also removes spaces or a carriage return around the number, so "12\r"
                    // still parses.
                    String first = nl < 0 ? text : text.substring(0, nl);
                    int newest = Integer.parseInt(first.trim());
                    int current = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                    hasUpdate = newest > current;
                    if (hasUpdate) {
                        // The description is only kept when there is an update; otherwise info
                        // stays null.
                        info = nl < 0 ? "" : text.substring(nl + 1);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "checkUpdate failed: " + e);
                    hasUpdate = false;
                }
                final boolean result = hasUpdate;
                final String desc = info;
                // Posted after both success and failure, so each call gives exactly one
                // checkUpdateCompleted.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.checkUpdateCompleted(result, desc);
                    }
                });
            }
        }, "UpdateCheck").start();
    }

    /** 下载 update.apk 到 getFilesDir() */
    public void downloadPackage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                HttpURLConnection conn = null;
                // The file name is fixed, so each download overwrites the previous APK.
                File file = getApkFile();
                try {
                    conn = open(UPDATE_URL + APK_NAME);
                    // -1 when the server sends no length; that only turns off the progress
                    // reports, not the download.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long done = 0;
                        int lastPercent = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            if (total > 0) {
                                // done is a long, so done * 100 cannot overflow for large files;
                                // 4096 of 8192 bytes gives 50.
                                int percent = (int) (done * 100 / total);
                                // Only changed values are posted, so each percent step is reported
                                // once rather than once per buffer.
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    postProgress(percent);
                                }
                            }
                        }
                    } finally {
                        // Both streams are closed even when a read or write throws, before the
                        // outer catch runs.
                        out.close();
                        in.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "downloadPackage failed: " + e);
                    // Falls back to toString when the exception has no message, so errorMsg is
                    // non-null on failure and null on success.
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                    // The partial file is removed so that update does not find a truncated APK.
                    file.delete();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final boolean ok = error == null;
                final String msg = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.downloadCompleted(ok, msg);
                    }
                });
            }
        }, "UpdateDownload").start();
    }

    /** 交给系统安装器 */
    public void update() {
        File file = getApkFile();
        // ACTION_VIEW with the package-archive MIME type routes the file to the system installer;
        // NEW_TASK is needed because context need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private File getApkFile() {
        return new File(context.getFilesDir(), APK_NAME);
    }

    private void postProgress(final int percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.downloadProgressChanged(percent);
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request, so the status is known before any body is read; a
        // non-200 status disconnects and throws with the code and the URL in the message.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn;
    }

    private static String fetchText(String url) throws IOException {
        // Reads the whole body into memory and decodes it as UTF-8; the connection is disconnected
        // in finally even when reading fails.
        HttpURLConnection conn = open(url);
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
