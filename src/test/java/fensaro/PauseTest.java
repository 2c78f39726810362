/*
 * Pauses the gates event, checks that the pause shows its instructions and that the event stands
 * still, declines quitting, resumes, and then quits to the main menu.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
  @Test
  public void pauseShowsTheInstructionsResumesAndQuits() throws Exception {
    toMainMenu(0);
    BaseScreen gates = toEvent(3);
    press('5');
    waitFor("the run", () -> state() == 3);
    // The left soft key pauses; the pause shows the event's instructions with Resume and Exit.
    press(LEFT_SOFT);
    see("Go! | Pause | At each gate press | its number, 1 to 3, | to speed up. A wrong | key slows you down. | Resume | Exit");
    int ticks = gates.stateTicks;
    Thread.sleep(300);
    assertEquals("paused, the event stands still", ticks, gates.stateTicks);
    // The right soft key asks whether to quit, and a second right soft key returns to the pause.
    press(RIGHT_SOFT);
    see("Go! | Quit this event? | Yes | No");
    press(RIGHT_SOFT);
    see("Go! | Pause | At each gate press | its number, 1 to 3, | to speed up. A wrong | key slows you down. | Resume | Exit");
    press(LEFT_SOFT);
    waitFor("the event going on", () -> gates.stateTicks > ticks);
    quitEvent();
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
  }
}
