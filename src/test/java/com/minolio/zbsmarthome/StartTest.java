/*
 * Checks what launch and restart leave. The app opens on the first dimmer page with seeded tables,
 * 9 switch rows and 3 dimmer rows, and with scanning on. The page buttons switch pages, and the
 * last page shown returns after a restart. A restart adds no Timer thread.
 */
package com.minolio.zbsmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void opensOnFirstDimmerPageWithSeededDatabase() {
        start();
        for (String text : new String[] {"客厅调光", "主卧调光", "次卧调光", "其它开关", "全关", "客厅调光开", "客厅调光关"}) {
            button(text);
        }
        assertTrue(texts().contains("控制中..."));
        assertEquals(9, count("SWITCH_TABLE"));
        assertEquals(3, count("SWITCH_DIMMER_TABLE"));
        assertEquals("开关1", row("SWITCH_TABLE", 1)[0]);
        // Seeded rows hold the string "null" as their address until paired.
        assertEquals("null", row("SWITCH_TABLE", 1)[1]);
        // Scanning is already on right after launch.
        assertTrue((boolean) field("mScanning"));
    }

    @Test
    public void pageButtonsSwitchPagesAndTheLastPageComesBack() {
        start();
        button("主卧调光").performClick();
        button("主卧调光开");
        button("其它开关").performClick();
        idle(0.5);
        assertTrue(mainSlot(0).isShown());
        // With nothing paired, slot 0 shows the unpaired icon.
        assertEquals("button_bulb_unpaired_selector", background(mainSlot(0)));
        // After each restart, the page shown before it must come back.
        restart();
        assertTrue(mainSlot(0).isShown());
        button("次卧调光").performClick();
        restart();
        button("次卧调光开");
    }

    @Test
    public void aRestartLeavesOneTimerRunning() throws InterruptedException {
        start();
        long timers = timerThreads();
        restart();
        // One second of real time lets a cancelled Timer's thread end before the recount.
        Thread.sleep(1000);
        assertEquals(timers, timerThreads());
    }

    /**
     * Counts threads with a frame from a class ending in "$TimerThread", the java.util.Timer
     * worker, so timers anywhere in the JVM are included.
     */
    private static long timerThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> java.util.Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("$TimerThread")))
                .count();
    }
}
