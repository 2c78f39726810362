/*
 * Chooses French, checks the exit question, goes back to the main menu with the right soft key,
 * then confirms exit and checks that the saved record's first byte is the language index 2.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
  @Test
  public void backReturnsAndConfirmSavesAndEnds() throws Exception {
    toMainMenu(2);
    choose(5);
    see("Oui | Non | Voulez-vous vraiment quitter ?");
    press(RIGHT_SOFT);
    waitFor("the main menu", () -> screen() == 4 && selected() == 5);
    exit();
    assertEquals("the language saved", 2, saved()[0]);
  }
}
