/*
 * Checks the record test, the medal counters and the ranking sort of GameController through
 * reflection. Times are beaten by a lower value and points by a higher one. Records are kept as
 * unsigned shorts with the holder's name beside them. The medal record is compared by weight, and
 * ranking puts the missing score last. All tests share one halted controller and its live scores
 * and medals arrays.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoringTest {
  private static GameController game;
  /**
   * These arrays belong to the controller, so writing into them changes what checkRecord and
   * addMedal read.
   */
  private static int[] scores;
  private static int[] medals;

  @BeforeClass
  public static void game() throws Exception {
    toMainMenu(0);
    halt();
    game = controller();
    scores = (int[]) get(game, "scores");
    medals = (int[]) get(game, "medals");
    set(GameController.class, null, "count", 1);
    // The first name byte becomes "z", so a new record stores "z" as its holder.
    Clock.memory[GameController.readOffset(13)] = 'z';
  }

  /**
   * Treats value as the first player's result in event choice and returns whether checkRecord(0,
   * false) calls it a new record.
   */
  private static boolean record(int choice, int value) throws Exception {
    set(game, "choice", choice);
    scores[0] = value;
    return ((Boolean) call(game, "checkRecord", 0, false)).booleanValue();
  }

  private static int stored(int choice) {
    // Reads a record as an unsigned 16-bit value at readOffset(40 + choice).
    return DataUtil.readShort(Clock.memory, GameController.readOffset(40 + choice)) & 0xFFFF;
  }

  @Test
  public void aRecordIsBeatenLowerForTimesInTenthsAndHigherForPoints() throws Exception {
    // The Run and jump record is 0:53.0 = 53000 ms; an equal time does not beat it.
    assertFalse(record(0, 53000));
    assertFalse("no score is no record", record(0, Integer.MIN_VALUE));
    // 52960 ms is faster and is stored in tenths: 52960 / 10 = 5296.
    assertTrue(record(0, 52960));
    assertEquals(5296, stored(0));
    assertEquals("z", Phone.string(Clock.memory, GameController.readOffset(40) + 2));
    // Gates is timed too, with a record of 47000 ms, so 48000 loses; Rhythm needs more than 3200
    // and Gauge more than 48.
    assertFalse(record(3, 48000));
    assertFalse(record(1, 3200));
    assertTrue(record(1, 3201));
    assertEquals(3201, stored(1));
    assertTrue(record(2, 49));
    assertEquals(49, stored(2));
  }

  @Test
  public void medalsCountRankAndTheMedalRecord() throws Exception {
    // Gold weighs 3, silver 2 and bronze 1: 1*3 + 2*2 + 3*1 = 10 = 0x0A goes in the top byte.
    assertEquals(0x0A010203, call(game, "packScore", 0x010203));
    medals[0] = 0x010203;
    call(game, "addMedal", 0, 1);
    assertEquals(0x010303, medals[0]);
    // Bronze is the low byte, so 255 + 1 carries into the silver byte.
    medals[0] = 0x0000FF;
    call(game, "addMedal", 0, 2);
    assertEquals("bronze 255 carries", 0x000100, medals[0]);
    call(game, "addMedal", 0, 0);
    assertEquals(0x010100, medals[0]);

    // the medal record, 1 gold and 1 bronze, weighs 4: 1 gold and 1 silver weigh 5
    medals[0] = 0x010000;
    // The stored record weighs 4, so a lone gold (weight 3) does not beat it, while gold and
    // silver (weight 5) do.
    assertFalse((Boolean) call(game, "checkRecord", 0, true));
    medals[0] = 0x010100;
    assertTrue((Boolean) call(game, "checkRecord", 0, true));
    // The medal record is stored as two shorts, high then low, at readOffset(39).
    assertEquals(0x010100, DataUtil.readShort(Clock.memory, GameController.readOffset(39)) << 16 | DataUtil.readShort(Clock.memory, GameController.readOffset(39) + 2));
  }

  @Test
  public void rankingLowerFirstForTimesOnTheResultsHigherElsewhere() throws Exception {
    // Integer.MIN_VALUE stands for a missing score.
    int[] values = { 300, Integer.MIN_VALUE, 100, 200, 100, 0, 0, 0 };
    int[] order = { 0, 1, 2, 3, 4, 5, 6, 7 };
    set(game, "screenMode", 15);
    set(game, "choice", 3);
    // On the results screen (15) with a timed event (choice 3), ranking is lowest first: 0, 0, 0,
    // 100, 100, 200, 300, and the missing score is last.
    call(game, "sortByValue", order, values);
    assertEquals(1, order[7]);
    assertEquals(300, values[order[6]]);
    assertEquals(100, values[order[3]]);
    assertEquals(0, values[order[0]]);
    set(game, "choice", 1);
    // With a points event (choice 1) the order is highest first, and the missing score still sorts
    // last.
    call(game, "sortByValue", order, values);
    assertArrayEquals(new int[] { 300, 200, 100, 100 }, new int[] { values[order[0]], values[order[1]], values[order[2]], values[order[3]] });
    assertEquals(1, order[7]);
  }
}
