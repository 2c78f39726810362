/*
 * Plays the gauge as a single event with the final stage raised from 50 to 51, and checks that the
 * result and the record both show 51.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaugeTest {
  @Test
  public void threeRoundsUpToTheChosenStage() throws Exception {
    toMainMenu(0);
    toReady(2);
    see("Next | Back | Gauge | Single event | --- | 48 | Record | a");
    press(LEFT_SOFT);
    see("Final stage | Next | Back | 50 | stage");
    // Key 2 raises the stage spinner by one.
    press('2');
    see("Final stage | Next | Back | 51 | stage");
    press(LEFT_SOFT);
    waitFor("the gauge", () -> event() instanceof GameScreen);
    BaseScreen gauge = event();
    see("Round 1 | 15 | Pause");
    play();
    assertEquals(51, gauge.getResult());
    see("Next | Menu | Congratulations! | New record! | a | 51");
  }
}
