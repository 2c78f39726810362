/*
 * Plays the gates event as a good player does, so that every one of the 39 gates is boosted and
 * the run is faster than at the starting pace.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GatesTest {
  @Test
  public void eachGatesKeySpeedsUpAndTheTimeIsTheResult() throws Exception {
    toMainMenu(0);
    BaseScreen gates = toEvent(3);
    play();
    for (int gate = 0; gate < 39; gate++)
      assertEquals("gate " + gate, 1, at(gates, "boostState", gate));
    assertTrue("sped up: at 60 a second and 5 more each second the run takes 65 s", gates.getResult() < 50000);
    String time = text(27);
    // The time text 27 is read as m:ss.t, and converting it back to milliseconds must give
    // getResult.
    assertEquals(gates.getResult(), (time.charAt(0) - '0') * 60000 + Integer.parseInt(time.substring(2, 4)) * 1000 + (time.charAt(5) - '0') * 100);
    see("Next | Menu | Congratulations! | New record! | a | " + time);
  }
}
