/*
 * Checks that the event stops while the phone pauses the MIDlet and runs on after startApp. It
 * then checks that frames stop while another screen is shown, and that the first key after the
 * game returns only closes the "Press any key" overlay.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class InterruptionTest {
  @Test
  public void hiddenOrPausedTheGameWaitsAndGoesOnAfter() throws Exception {
    toMainMenu(0);
    BaseScreen run = toEvent(0);
    press('5');
    waitFor("the run", () -> state() == 3);
    // pauseApp and startApp are called through MicroEmulator's bridge, as the host calls them.
    MIDletBridge.getMIDletAccess(DataUtil.getApp()).pauseApp();
    int ticks = run.stateTicks;
    Thread.sleep(300);
    assertEquals("paused by the phone, no frame updates", ticks, run.stateTicks);
    MIDletBridge.getMIDletAccess(DataUtil.getApp()).startApp();
    waitFor("the run going on", () -> run.stateTicks > ticks);
    quitEvent();
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");

    halt();
    long frame = Clock.lastFrameTime;
    Thread.sleep(300);
    assertEquals("hidden, no frames", frame, Clock.lastFrameTime);
    // While hidden, the canvas state reads 0x42; it goes back to 1 once the canvas is shown again.
    assertEquals("hidden, updates suspended", 0x42, number(SouthParkVodafone.gameCanvas, "state"));
    Display.getDisplay(DataUtil.getApp()).setCurrent(SouthParkVodafone.gameCanvas);
    waitFor("updates again", () -> number(SouthParkVodafone.gameCanvas, "state") == 1);
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit | Press any key");
    press('8');
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
    assertEquals("the key only closed the overlay", 0, selected());
    press('8');
    waitFor("the menu going on", () -> selected() == 1);
  }
}
