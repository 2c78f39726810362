/*
 * Opens Help, scrolls the instructions one line down with key 8 and back up with key 2, returns
 * with the right soft key, and checks the About text.
 */
package fensaro;

import static fensaro.Phone.*;

import org.junit.Test;

public class HelpTest {
  @Test
  public void instructionsScrollAndAbout() {
    toMainMenu(0);
    choose(4);
    see("Help | Select | Back | Instructions | About");
    choose(0);
    see("Instructions | Back | Four events for one | to four players. | Left soft key: pause. |  | RUN AND JUMP"
        + " | Press 5 to start. | Press 2 to jump over | each coin. Press 1 | to run faster. | Fastest time wins. |  | RHYTHM"
        + " | Press the number on | each note as it | passes the middle. | Hits in a row earn | a bonus. |  | GAUGE"
        + " | Press the key of the | level you are on to | fill the gauge before | it drains. Three | rounds, each harder."
        + " |  | GATES | At each gate press | its number, 1 to 3, | to speed up. A wrong | key slows you down.");
    // The instructions widget is the last child of the help screen. Its scrollOffset counts the
    // lines scrolled, which the waits below read.
    Object text = ((java.util.Vector) get(get(controller(), "screen"), "children")).lastElement();
    press('8');
    waitFor("a line down", () -> number(text, "scrollOffset") == 1);
    press('2');
    waitFor("a line up", () -> number(text, "scrollOffset") == 0);
    press(RIGHT_SOFT);
    see("Help | Select | Back | Instructions | About");
    choose(1);
    see("About | Back | fensaro | version 1.0.0 |  | four small events | and a tournament |  | made by the | fensaro developers");
  }
}
