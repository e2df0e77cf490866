/*
 * Base class for the Robolectric app tests. Before each test StartRunner.phone supplies the
 * Bluetooth adapter, and start launches MainActivity against an UpdateServer, then lets the main
 * looper run for one second. The helpers find shown views, inspect dialogs and query the SQLite
 * database the way a person would check the screen and the stored data. Time moves only through
 * idle, which advances the main looper's clock, so every wait in a test is explicit.
 * MainActivity's static fields are read by reflection, so the tests depend on those field names.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as StartRunner does and gives the tests a person's view of it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected BluetoothAdapter adapter;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpPhone() {
        adapter = StartRunner.phone();
    }

    protected MainActivity start() {
        // Tests that do not care about updates use this default server.
        return start(new UpdateServer(1, "", new byte[0]));
    }

    protected MainActivity start(UpdateServer server) {
        controller = StartRunner.launch(server);
        activity = controller.get();
        // One second of idle lets the startup posts and timers run before the test looks at the
        // screen.
        idle(1);
        return activity;
    }

    protected void restart() {
        // Destroys the old activity before launching a new one, so anything the second run shows
        // must come from stored data.
        controller.pause().stop().destroy();
        start();
    }

    protected static void idle(double seconds) {
        // idle(0.4) advances 400 ms; anything below a millisecond is cut off by the long cast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** The shown button whose text is the given one. */
    protected View button(String text) {
        // Fails unless exactly one shown Button carries the text, so every lookup also asserts
        // that the caption is visible and unique.
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        assertEquals("buttons showing " + text, 1, found.size());
        return found.get(0);
    }

    /** Every text on the screen. */
    protected List<String> texts() {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), null, found);
        List<String> texts = new ArrayList<>();
        // The cast holds because, with a null text, collect only adds TextViews.
        for (View view : found) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private static void collect(View view, String text, List<View> found) {
        // isShown is false for a view whose ancestor is hidden, so a hidden branch is cut off here
        // with all its children.
        if (!view.isShown()) return;
        // With a null text every TextView matches, Buttons included; with a text, only a Button
        // whose caption equals it matches.
        if (view instanceof TextView && (text == null
                || view instanceof android.widget.Button && text.equals(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    /** The first-commit fields the screen is built from, read as a person reads the screen. */
    protected static <T> T field(String name) {
        // The generic return type lets callers assign straight to View, Object[] or boolean; a
        // wrong name or type fails only at run time.
        return ReflectionHelpers.getStaticField(MainActivity.class, name);
    }

    protected static View mainSlot(int index) {
        Object[] groups = field("switchGroup");
        // Goes through the first entry of switchGroup and then its BleSwitch array to reach the
        // button of the given slot.
        Object[] switches = ReflectionHelpers.getField(groups[0], "BleSwitch");
        return ReflectionHelpers.getField(switches[index], "btn");
    }

    protected static View dimmerButton(int index) {
        Object[] dimmers = field("switchDimmer");
        return ReflectionHelpers.getField(dimmers[index], "btn");
    }

    protected static String background(View view) {
        // Reads View's private background resource id and returns its entry name, or an empty
        // string when no resource was set.
        int id = ReflectionHelpers.getField(view, "mBackgroundResource");
        return id == 0 ? "" : view.getResources().getResourceEntryName(id);
    }

    /** Long-press a slot and choose an item of its menu: 1 配对, 2 命名, 3 删除配对. */
    protected void menu(View slot, int item) {
        // The long click registers the context menu; the chosen item is then delivered straight to
        // onContextItemSelected as a menu item whose id is item.
        slot.performLongClick();
        activity.onContextItemSelected(new RoboMenuItem(item));
        idle(0.1);
    }

    protected void pair(View slot, StandInDevice device) {
        menu(slot, 1);
        // Five seconds covers the scan and the link. The success message must show, and two more
        // seconds let the screen settle after it is closed.
        idle(5);
        assertEquals("配对成功", dialogMessage());
        dismissDialogs();
        idle(2);
    }

    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one has been closed.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** One row of the app's database, read with parameters. */
    protected String[] row(String table, int id) {
        // Flags 0 opens the file read-write; the database is closed again after each query.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("SwitchDataBase.db").getPath(), null, 0);
        // Only the id is bound as a parameter; the table name comes from the test itself.
        try (Cursor c = db.rawQuery("SELECT name, bleDeviceAddress, bleDeviceName FROM " + table + " WHERE ID = ?",
                new String[] {Integer.toString(id)})) {
            // Assumes the row exists; the columns come back in the order name, address, device
            // name.
            c.moveToFirst();
            return new String[] {c.getString(0), c.getString(1), c.getString(2)};
        } finally {
            db.close();
        }
    }

    protected int count(String table) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("SwitchDataBase.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
