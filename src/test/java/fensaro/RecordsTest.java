/*
 * Walks from the main menu to the records screen, checks the default table, and goes back with the
 * right soft key to Help.
 */
package fensaro;

import static fensaro.Phone.*;

import org.junit.Test;

public class RecordsTest {
  @Test
  public void bestValueAndHolderPerEventAndTheMedalRecord() {
    toMainMenu(0);
    choose(2);
    // The tournament row shows the medal record as gold, silver and bronze counts 1, 0, 1, and
    // each event row shows its best value.
    see("Records | Back | Tournament | --- | Run and jump | --- | Rhythm | --- | Gauge | --- | Gates | --- |   | 1 | 0 | 1 |   | 0:53.0 |   | 3200 |   | 48 |   | 0:47.0");
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> screen() == 4 && shows("Help") && selected() == 2);
  }
}
