/*
 * Checks how the canvas turns key codes into the game's key bits, how held digits set
 * Widget.keyState, and how a key released while another is held is handled. The game keeps running
 * so that keys pass through the display thread.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class KeysTest {
  @BeforeClass
  public static void game() {
    toMainMenu(0);
  }

  @Test
  public void keyCodesBecomeTheGamesBits() throws Exception {
    Object clock = SouthParkVodafone.gameCanvas;
    // Digit d maps to 16 << d, star to 16384 and hash to 32768. -26 maps to 65536, and -7 maps to
    // no bit.
    for (int digit = 0; digit <= 9; digit++)
      assertEquals(16 << digit, call(clock, "keyToBit", 0, '0' + digit));
    assertEquals(16384, call(clock, "keyToBit", 0, (int) '*'));
    assertEquals(32768, call(clock, "keyToBit", 0, (int) '#'));
    assertEquals(0x200000, call(clock, "keyToBit", 0, LEFT_SOFT));
    assertEquals(0x400000, call(clock, "keyToBit", 0, RIGHT_SOFT));
    assertEquals(65536, call(clock, "keyToBit", 0, -26));
    assertEquals(0, call(clock, "keyToBit", 0, -7));
  }

  @Test
  public void heldDigits2468AreTheDirections() throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess(DataUtil.getApp()).getDisplayAccess();
    // Each row is a digit and the direction bit it sets in Widget.keyState while held; releasing
    // the digit clears it.
    int[][] digitAndDirection = { { '2', 1 }, { '8', 2 }, { '4', 4 }, { '6', 8 } };
    for (int[] pair : digitAndDirection) {
      display.keyPressed(pair[0]);
      waitFor("direction " + pair[1] + " held", () -> staticInt(Widget.class, "keyState") == pair[1]);
      display.keyReleased(pair[0]);
      waitFor("direction " + pair[1] + " let go", () -> staticInt(Widget.class, "keyState") == 0);
    }
  }

  @Test
  public void aDigitTappedWhileStarIsHeldIsLetGoToo() throws Exception {
    Clock clock = SouthParkVodafone.gameCanvas;
    // callSerially runs the calls on the display thread, where real key events arrive. Releasing 2
    // while star is held leaves only star's bit in held and clears direction 1.
    Display.getDisplay(DataUtil.getApp()).callSerially(() -> {
      clock.pressKey('*', 0);
      clock.pressKey('2', 0);
      clock.releaseKey('2', 0);
    });
    waitFor("the release of 2", () -> number(clock, "held") == 16384 && number(clock, "released") == 0);
    assertEquals("direction 1 let go", 0, staticInt(Widget.class, "keyState"));
    // Star is released so that later tests do not start with it held.
    Display.getDisplay(DataUtil.getApp()).callSerially(() -> clock.releaseKey('*', 0));
  }
}
