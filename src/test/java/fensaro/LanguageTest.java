/*
 * Plays in German, leaves through the exit confirmation, and restarts. The language list then
 * shows German buttons, and a plain select on key 5 leads to the German main menu.
 */
package fensaro;

import static fensaro.Phone.*;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void chosenLanguageGivesEveryTextAndIsKept() throws Exception {
    toMainMenu(1);
    see("Wählen | Beenden | Einzelwettkampf | Turnier | Rekorde | Ton: an | Hilfe | Beenden");
    choose(4);
    see("Hilfe | Wählen | Zurück | Anleitung | Info");
    press(RIGHT_SOFT);
    exit();
    restart();
    see("English | Deutsch | Français | Italiano | Español | Wählen | Beenden");
    press('5');
    see("Wählen | Beenden | Einzelwettkampf | Turnier | Rekorde | Ton: an | Hilfe | Beenden");
  }
}
