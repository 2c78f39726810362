package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertFalse;

import fensaro.mengine.SoundManager;
import org.junit.Test;

public class SoundTest {
  @Test
  public void soundOffFlipsTheEntryAndIsKeptAfterARestart() throws Exception {
    toMainMenu(0);
    choose(3);
    see("Select | Exit | Single event | Tournament | Records | Sound: off | Help | Exit");
    assertFalse(SoundManager.enabled);
    exit();
    restart();
    see("English | Deutsch | Français | Italiano | Español | Select | Exit");
    press('5');
    see("Select | Exit | Single event | Tournament | Records | Sound: off | Help | Exit");
    assertFalse(SoundManager.enabled);
    choose(3);
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
  }
}
