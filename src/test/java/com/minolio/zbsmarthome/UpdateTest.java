/*
 * Tests the update flow against a local UpdateServer. A newer version shows a dialog whose confirm
 * button opens the download address. An equal version shows no dialog. A download saves update.apk
 * in the files directory, drives a progress dialog to 100 and opens the installer. A failed
 * download offers a retry that downloads again. Update work runs on threads named UpdateCheck and
 * UpdateDownload, so each test waits for them through waitForUpdateThreads before checking what
 * they posted to the main looper. The server is stopped after every test.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTestBase {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * The served package body; tests fill it with seeded random bytes so the saved file can be
     * compared byte for byte.
     */
    private final byte[] apk = new byte[200_000];
    private UpdateServer server;

    @After
    public void stopServer() {
        // Null when a test never created a server.
        if (server != null) server.stop();
    }

    @Test
    public void newerVersionOffersUpdateThatOpensTheDownloadAddress() throws Exception {
        // Version 2 here, against 1 in the next test, decides whether the update dialog appears.
        start(server = new UpdateServer(2, "修复问题", apk));
        waitForUpdateThreads();
        AlertDialog dialog = latestAlert();
        assertEquals(activity.getText(R.string.dialog_update_title), shadowOf(dialog).getTitle());
        assertEquals("发现新版本：修复问题，是否更新？", dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://downloads.example/app/update.apk"), opened.getData());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        start(server = new UpdateServer(1, "修复问题", apk));
        waitForUpdateThreads();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("update dialog shown", d instanceof AlertDialog
                    && activity.getText(R.string.dialog_update_title).equals(shadowOf((AlertDialog) d).getTitle()));
        }
    }

    @Test
    public void downloadStoresTheApkReportsProgressAndOpensTheInstaller() throws Exception {
        // A fixed seed gives the same bytes on every run, so a mismatch reproduces.
        new Random(7).nextBytes(apk);
        start(server = new UpdateServer(1, "", apk));
        // downloadPackage is called directly here, so the test makes the horizontal progress
        // dialog and sets it into the activity's private field for the download to report into.
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
        ReflectionHelpers.setField(activity, "updateProgressDialog", progress);
        UpdateManager updateMan = ReflectionHelpers.getField(activity, "updateMan");
        updateMan.downloadPackage();
        waitForUpdateThreads();
        assertEquals(100, progress.getProgress());
        // On success, progress ends at 100 and the dialog is dismissed.
        assertFalse(progress.isShowing());
        assertInstallerOpened();
    }

    @Test
    public void failedDownloadOffersRetryThatDownloadsAgain() throws Exception {
        new Random(8).nextBytes(apk);
        start(server = new UpdateServer(1, "", apk));
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the download's connection fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // UPDATE_URL is static, so the activity's UpdateManager uses this dead address on its next
        // download.
        UpdateManager.UPDATE_URL = "http://127.0.0.1:" + closedPort + "/";
        UpdateManager updateMan = ReflectionHelpers.getField(activity, "updateMan");
        updateMan.downloadPackage();
        waitForUpdateThreads();
        // A failed download starts no installer and leaves no partial file.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getFilesDir(), "update.apk").exists());
        AlertDialog retry = latestAlert();
        assertEquals(activity.getText(R.string.dialog_error_title), shadowOf(retry).getTitle());
        assertEquals(activity.getString(R.string.dialog_downfailed_msg), dialogMessage());
        // Set before the click, so the retry reads the working address when it starts downloading.
        UpdateManager.UPDATE_URL = server.url();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForUpdateThreads();
        assertInstallerOpened();
    }

    /**
     * Expects the next started activity to be an ACTION_VIEW with the package MIME type, pointing
     * at files/update.apk, and the file to match the served bytes.
     */
    private void assertInstallerOpened() throws Exception {
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertNotNull("installer not started", installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(APK_TYPE, installer.getType());
        File file = new File(installer.getData().getPath());
        assertEquals(new File(activity.getFilesDir(), "update.apk"), file);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /** Runs what is queued (a click starts its thread from there), lets the update threads end, runs what they posted. */
    private static void waitForUpdateThreads() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each join is capped at ten seconds, so a hung thread fails a later assertion instead
            // of hanging the run; threads started after this snapshot are not awaited.
            if (t.getName().equals("UpdateCheck") || t.getName().equals("UpdateDownload")) t.join(10_000);
        }
        ShadowLooper.idleMainLooper();
    }
}
