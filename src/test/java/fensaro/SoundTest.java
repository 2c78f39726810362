/*
 * Toggles sound off from the main menu and checks that the setting survives a restart. It then
 * toggles sound back on and checks that playing a sound closes the player already running. A
 * reflective proxy stands in for that player.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.SoundManager;
import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
  @Test
  public void soundOffFlipsTheEntryAndIsKeptAfterARestart() throws Exception {
    toMainMenu(0);
    // Menu entry 3 flips the sound setting, and its label follows SoundManager.enabled.
    choose(3);
    see("Select | Exit | Single event | Tournament | Records | Sound: off | Help | Exit");
    assertFalse(SoundManager.enabled);
    exit();
    // After the restart and language choice, sound must still be off, so the setting came back
    // from storage.
    restart();
    see("English | Deutsch | Français | Italiano | Español | Select | Exit");
    press('5');
    see("Select | Exit | Single event | Tournament | Records | Sound: off | Help | Exit");
    assertFalse(SoundManager.enabled);
    choose(3);
    see("Select | Exit | Single event | Tournament | Records | Sound: on | Help | Exit");
    Vector calls = new Vector();
    // Logs each Player call and reports STARTED from getState, so SoundManager sees a sound still
    // playing.
    Object playing = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
        (player, method, args) -> {
          calls.addElement(method.getName());
          return method.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
        });
    set(SoundManager.class, null, "player", playing);
    SoundManager.play(GameController.happySound, 0);
    // Playing a new sound must call close on the player that is still playing.
    assertTrue("the sound playing is closed for the next: " + calls, calls.contains("close"));
  }
}
