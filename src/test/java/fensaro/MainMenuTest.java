/*
 * Checks that key 2 on the first of the six entries wraps to the last, that key 8 on the last
 * wraps back to the first, and that key 5 opens the player count.
 */
package fensaro;

import static fensaro.Phone.*;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void sixEntriesThatWrapAround() {
    toMainMenu(0);
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
    press('2');
    waitFor("the last entry", () -> selected() == 5);
    press('8');
    waitFor("the first entry again", () -> selected() == 0);
    press('5');
    see("Players | Select | Back | 1 | 2 | 3 | 4");
  }
}
