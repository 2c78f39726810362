/*
 * Plays a two-player single event: both players enter names with the keypad, player one sets a
 * record, and player two quits mid-run. The records screen then still shows player one's time.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SingleEventTest {
  @Test
  public void twoPlayersNamedPlayInTurnAndTheBestKeepsTheRecord() throws Exception {
    toMainMenu(0);
    choose(0);
    see("Players | Select | Back | 1 | 2 | 3 | 4");
    choose(1);
    see("Name | Back | Player 1 | ");
    press(LEFT_SOFT);
    // Screen 8 is name entry; an empty name keeps the game there.
    assertEquals("an empty name is refused", 8, screen());
    // Multi-tap keypad entry: three presses of 4 give "i", and two presses of 6 give "n".
    type("444");
    see("Name | Back | Player 1 | i | * deletes | OK");
    press(LEFT_SOFT);
    see("Name | Back | Player 2 | ");
    type("66");
    press(LEFT_SOFT);
    see("Choose event | Next | Back | Run and jump | Rhythm | Gauge | Gates");
    choose(0);
    see("Run and jump | Next | Back | Press 5 to start. | Press 2 to jump over | each coin. Press 1 | to run faster. | Fastest time wins.");
    press(LEFT_SOFT);
    // Before any run, the record shown is the default 0:53.0.
    see("Next | Back | Run and jump | Pass the phone | --- | 0:53.0 | Record | i");
    press(LEFT_SOFT);
    waitFor("the event", () -> event() instanceof MenuState);
    play();
    String time = text(27);
    see("Next | Menu | Congratulations! | New record! | i | " + time);
    press(LEFT_SOFT);
    see("Results | Next | Back | i | 1 | " + time);
    press(LEFT_SOFT);
    // Player one's new time is now the record shown on player two's turn.
    see("Next | Back | Run and jump | Pass the phone | i | " + time + " | Record | n");
    press(LEFT_SOFT);
    waitFor("the second player's turn", () -> event() instanceof MenuState);
    press('5');
    // State 3 is the running phase; quitting there drops player two's result.
    waitFor("the run", () -> state() == 3);
    quitEvent();
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
    choose(2);
    waitFor("the records", () -> screen() == 5 && shows("i") && shows(time));
  }
}
