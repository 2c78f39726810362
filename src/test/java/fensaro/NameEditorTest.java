/*
 * Drives a name editor widget directly, with the loop halted, to test multi-tap entry, acceptance
 * of a letter after a pause or on another key, deletion with star, and the width limit.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.DataUtil;
import org.junit.BeforeClass;
import org.junit.Test;

public class NameEditorTest {
  private final byte[] name = new byte[11];
  private final Widget editor = new Widget();

  @BeforeClass
  public static void game() throws Exception {
    toMainMenu(0);
    halt();
  }

  private void keys(int... keys) {
    for (int key : keys)
      assertTrue(editor.handleKey(key));
  }

  private void aSecondLater() throws Exception {
    // Moves lastTime more than a second back, so that update accepts the pending letter. It is
    // left alone while lastTime is 0.
    if (((Long) get(editor, "lastTime")).longValue() != 0)
      set(editor, "lastTime", System.currentTimeMillis() - 1001);
    editor.update();
  }

  @Test
  public void multiTapCyclesAcceptsAfterASecondOrAnotherKeyAndStarDeletes() throws Exception {
    // as the game's name screen sets it up
    editor.initCursorEdit(3, name, 0, 10, 52, 3, 42, -1, -1);
    // Three taps of key 2 cycle a, b, c; a fourth gives the digit 2 and a fifth wraps to a.
    keys(64, 64, 64);
    assertEquals("c", string(name, 0));
    keys(64);
    assertEquals("2", string(name, 0));
    keys(64);
    assertEquals("the set wraps", "a", string(name, 0));
    aSecondLater();
    keys(64);
    assertEquals("aa", string(name, 0));
    // Key 5 accepts the pending a; its two taps make k.
    keys(512, 512);
    assertEquals("another key accepts the pending letter", "aak", string(name, 0));
    // Star (16384) deletes the last letter each time, and the cursor goes back to 0 once the name
    // is empty.
    keys(16384);
    assertEquals("aa", string(name, 0));
    keys(16384, 16384, 16384);
    assertEquals("", string(name, 0));
    assertEquals(0, number(editor, "cursor"));
  }

  @Test
  public void aLetterThatMakesTheNameTooWideIsDropped() throws Exception {
    editor.initCursorEdit(3, name, 0, 10, 52, 3, 42, -1, -1);
    for (int i = 0; i < 10; i++) {
      // Key 9 is pressed once a second, so each press adds a letter until one would make the name
      // wider than 42 pixels in font 3.
      keys(8192);
      aSecondLater();
    }
    int letters = DataUtil.stringLength(name, 0);
    assertTrue(letters + " w", letters > 2 && letters < 10);
    DataUtil.setFont(3);
    assertTrue(DataUtil.stringWidth(name, 0) <= 42);
    assertEquals(letters, number(editor, "cursor"));
  }
}
