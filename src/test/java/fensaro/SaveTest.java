/*
 * Checks that saveGame and loadSave round-trip the controller state. Each test fills every saved
 * field with values built from one number, saves, overwrites the fields with other values, then
 * loads and compares. The second test saves twice with different flags and checks which fields
 * each save kept. Both tests share one halted controller set up once.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.Clock;
import fensaro.mengine.SoundManager;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
  /**
   * Halted controller shared by both tests; halt() keeps the game loop from changing fields
   * between writes and checks.
   */
  private static GameController game;

  @BeforeClass
  public static void game() throws Exception {
    toMainMenu(0);
    halt();
    game = controller();
  }

  /**
   * Fills scores, medals, mask, counters, two 11-byte names and the record bytes from value and
   * flag, so two calls with different values differ in each field.
   */
  private static void state(int language, int value, boolean flag) throws Exception {
    GameController.language = language;
    SoundManager.enabled = flag;
    set(game, "inGame", flag);
    set(game, "hasNext", flag);
    set(game, "screenMode", 15);
    for (int i = 0; i < 8; i++) {
      ((int[]) get(game, "scores"))[i] = value + i;
      ((int[]) get(game, "medals"))[i] = value * 3 + i;
    }
    set(GameController.class, null, "mask", value | 1);
    set(game, "lastMask", value);
    set(GameController.class, null, "count", 2);
    set(GameController.class, null, "cursor", 1);
    set(game, "choice", 3);
    set(GameController.class, null, "phase", 2);
    // The name buffer is 22 bytes from readOffset(13); value 1000 starts it at 'a' + 1000 % 26 =
    // 'm'.
    for (int i = 0; i < 22; i++)
      Clock.memory[GameController.readOffset(13) + i] = (byte) ('a' + (value + i) % 26);
    // Record bytes at readOffset(40) hold value + i truncated to a byte.
    for (int i = 0; i < 12; i++)
      Clock.memory[GameController.readOffset(40) + i] = (byte) (value + i);
  }

  /**
   * Returns a copy, so a later state() call cannot change the snapshot being compared.
   */
  private static int[] scores() {
    return ((int[]) get(game, "scores")).clone();
  }

  @Test
  public void whatSaveGameWritesLoadSaveReadsBack() throws Exception {
    state(3, 1000, false);
    int[] scores = scores();
    byte[] names = new byte[22];
    System.arraycopy(Clock.memory, GameController.readOffset(13), names, 0, 22);
    call(game, "saveGame", true, false);
    // Overwrites everything with different values, so each assertion after loadSave can only pass
    // if the value came from the save.
    state(0, 7, true);
    assertTrue(((Boolean) call(game, "loadSave", true)).booleanValue());
    assertEquals(3, GameController.language);
    assertFalse(SoundManager.enabled);
    assertFalse((Boolean) get(game, "inGame"));
    assertEquals(15, screen());
    assertArrayEquals(scores, scores());
    // state(3, 1000, ...) set mask to 1000 | 1 = 1001.
    assertEquals(1001, staticInt(GameController.class, "mask"));
    assertEquals(2, staticInt(GameController.class, "count"));
    byte[] loaded = new byte[22];
    System.arraycopy(Clock.memory, GameController.readOffset(13), loaded, 0, 22);
    // Bytes 10 and 21, the last of each 11-byte name, are not compared.
    for (int i = 0; i < 22; i++)
      if (i % 11 != 10)
        assertEquals("name byte " + i, names[i], loaded[i]);
    // The first record byte was (byte) 1000, whose low byte 0xE8 reads as -24.
    assertEquals((byte) 1000, Clock.memory[GameController.readOffset(40)]);
  }

  @Test
  public void onlyTheLanguageAndRecordsWhenTheRestIsLeftOut() throws Exception {
    state(1, 500, true);
    int[] scores = scores();
    // First save with the second flag false; its scores are the ones expected after the load.
    call(game, "saveGame", false, false);
    state(4, 9, false);
    // The second save, with the second flag true, wins for the language (4) and the record bytes
    // (9), while the scores stay those of the first save.
    call(game, "saveGame", false, true);
    state(0, 0, true);
    call(game, "loadSave", false);
    assertEquals(4, GameController.language);
    assertEquals((byte) 9, Clock.memory[GameController.readOffset(40)]);
    assertArrayEquals("the rest from the save before", scores, scores());
  }
}
