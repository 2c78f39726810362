/*
 * Plays a one-player tournament through all four events, first leaving to the main menu and
 * resuming from the save. It records the order of heats, finals and medal screens seen along the
 * way. At the end it checks the final standing, the medal record of four golds stored under the
 * player's name, and that the tournament can no longer be continued.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import fensaro.mengine.Clock;
import org.junit.Test;

public class TournamentTest {
  @Test
  public void fourEventsHeatsFinalsMedalsAndStandingsFromTheSave() throws Exception {
    toMainMenu(0);
    onePlayer(1);
    waitFor("the first event", () -> screen() == 11 && shows("Run and jump"));
    // leaving to the main menu and coming back continues from the save
    settle();
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> screen() == 4 && shows("Help"));
    choose(1);
    see("Tournament | Select | Back | Continue | New tournament");
    press('5');
    waitFor("the first event again", () -> screen() == 11 && shows("Run and jump"));

    StringBuffer seen = new StringBuffer();
    // Screen 21 is the end-of-tournament screen; each pass advances one screen or plays one event.
    while (screen() != 21) {
      settle();
      int before = screen();
      // Screen 12 announces a round, tagged heats or final by its text.
      if (before == 12)
        seen.append(shown().indexOf("Heats") != -1 ? "heats " : "final ");
      // On screen 13, ten presses of '2' must bring up "60" before moving on.
      if (before == 13)
        press('2', '2', '2', '2', '2', '2', '2', '2', '2', '2');
      if (before == 13)
        waitFor("the last stage 60", () -> shows("60"));
      press(LEFT_SOFT);
      // Either an event starts or the screen changes; play() then runs the event to the end.
      waitFor("the next screen", () -> event() != null || screen() != before);
      if (event() != null) {
        play();
      } else if (screen() == 17) {
        seen.append("medals ");
      }
    }
    // Events one, two and four have heats then a final, event three has only a final, and a medal
    // screen follows each.
    assertEquals("heats final medals heats final medals final medals heats final medals ", seen.toString());
    see("Next | Back | Congratulations! | You finished | first | in the | tournament. | Well played! | a | first");
    // Four golds pack as 4 << 16, with zero silver and bronze, in the medal record.
    assertEquals("four golds", 4 << 16, readInt39());
    // The holder's name follows the 4-byte medal record.
    assertEquals("a", string(Clock.memory, GameController.readOffset(39) + 4));
    press(LEFT_SOFT);
    waitFor("the main menu", () -> screen() == 4 && shows("Help"));
    choose(1);
    // A finished tournament replaces "Continue" with "Tournament over".
    see("Tournament | Select | Back | Tournament over | New tournament");
  }

  /**
   * Joins the two shorts at readOffset(39) into one value, high short first.
   */
  private static int readInt39() {
    int offset = GameController.readOffset(39);
    return fensaro.mengine.DataUtil.readShort(Clock.memory, offset) << 16 | fensaro.mengine.DataUtil.readShort(Clock.memory, offset + 2);
  }
}
