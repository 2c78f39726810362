/*
 * Starts the app and checks the sequence: the splash for more than two seconds, the title, then
 * the language menu on screen 3.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.Clock;
import org.junit.Test;

public class StartTest {
  @Test
  public void splashThenTitleThenLanguages() {
    start();
    // pressStartTime stays -1 until the splash timer has started.
    waitFor("the splash", () -> screen() == 0 && shows("fensaro") && ((Long) get(controller(), "pressStartTime")).longValue() != -1);
    long splash = ((Long) get(controller(), "pressStartTime")).longValue();
    waitFor("the title", () -> screen() == 1);
    // Frame time at the title minus the splash start time must exceed 2000 ms.
    assertTrue("the splash stays 2 s", Clock.lastFrameTime - splash > 2000);
    see("Four events. One champion. | Press 5 | Exit");
    see("English | Deutsch | Français | Italiano | Español | Select | Exit");
    assertEquals(3, screen());
  }
}
