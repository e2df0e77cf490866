/*
 * Checks the main activity's two menu actions under Robolectric. Help starts HelpActivity for a
 * result, and that activity loads the bundled help page. Exit finishes the activity and calls
 * System.exit with status 0. The exit test installs a SecurityManager that records the exit code
 * and throws, so the test JVM keeps running; the previous manager is put back in finally so later
 * tests run without it.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MenuTest extends AppTestBase {

    @Test
    public void helpOpensHelpActivityShowingTheBundledPage() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), started.intent.getComponent().getClassName());
        // The activity must use request code 2 when it starts help for a result.
        assertEquals(2, started.requestCode);

        // Built from the captured intent, so HelpActivity starts the way the menu launched it.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started.intent).setup().get();
        WebView webView = help.findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.html")) {
            // The asset is read directly because the shadow WebView only records the URL and
            // renders nothing.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("配对"));
        }
    }

    @Test
    public void exitFinishesAndEndsTheProcessWithStatusZero() {
        start();
        SecurityManager previous = System.getSecurityManager();
        // One-element array so the anonymous manager can write the code; it stays -1 if exit is
        // never reached.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other permission means only exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops System.exit from ending the JVM and carries control out of
                // clickMenuItem into the catch.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            shadowOf(activity).clickMenuItem(R.id.action_exit);
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            // System.exit reached
        } finally {
            System.setSecurityManager(previous);
        }
        // finish() must run before System.exit, because the exception ends the click handler at
        // the exit call.
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }
}
