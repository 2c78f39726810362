/*
 * Tests each event class by calling it directly, after the frame loop is halted, so that only the
 * test changes its fields. Private fields are set and read through Phone's reflection helpers.
 * Keys are the game's bits: digit d is 16 << d, the left soft key is 0x200000 and the right soft
 * key is 0x400000. A run goes through states 3 (playing), 4 (ended) and 5 (result). The tests
 * place an event just before the case under test and then run one key or one frame.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fensaro.mengine.Clock;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each event's scoring and end, and the states and pause they share, driven frame by frame. */
public class EventsTest {
  @BeforeClass
  public static void game() throws Exception {
    // Starting the game fills Clock.memory, which the events read. Halting then stops the loop, so
    // the loop cannot run an event while a test does.
    toMainMenu(0);
    halt();
  }

  /**
   * Stands in for one loop frame: frameDelta is the milliseconds the update uses up; state 3 runs
   * the gameplay update and every other state the result update.
   */
  private static void frame(BaseScreen event, int millis) {
    Clock.frameDelta = millis;
    if (event.state == 3)
      event.updateGameplay();
    else
      event.updateResult();
  }

  @Test
  public void runAndJumpCoinsSpeedAndFinish() throws Exception {
    MenuState run = new MenuState();
    run.setState(3);
    set(run, "distance", 200);
    // 64 is key 2. A second press while the jump is still on leaves pressDistance at 200, where
    // the first jump began.
    run.onKey(64);
    run.onKey(64);
    assertEquals("one jump at a time", 200, number(run, "pressDistance"));
    set(run, "distance", 226);
    // At distance 226, a 50 ms frame carries the runner over the coin at 228 while airborne, so
    // tile 4 is marked 1.
    frame(run, 50);
    assertEquals("the coin at 228 jumped over", 1, at(run, "tileStates", 4));
    set(run, "pressDistance", 0);
    set(run, "distance", 512);
    set(run, "speed", 70);
    // With no jump pending, the coin at 513 is run into: tile 9 is marked 2, and speed 70 drops to
    // the floor of 50.
    frame(run, 50);
    assertEquals("the coin at 513 run into", 2, at(run, "tileStates", 9));
    assertEquals("slowed down, never below 50", 50, number(run, "speed"));
    // Key 1 (32) adds speed: 50 becomes 56.
    run.onKey(32);
    assertEquals(56, number(run, "speed"));
    set(run, "distance", 5699);
    // From 5699, a 100 ms frame passes the finish, so the run ends in state 4.
    frame(run, 100);
    assertEquals(4, run.state);
    // More than 2000 ticks in state 4 move the next frame on to the result.
    run.stateTicks = 2001;
    frame(run, 0);
    assertEquals(5, run.state);
    set(run, "elapsedMillis", 83456);
    // The result is the elapsed time cut to tenths of a second: 83456 ms gives 83400.
    assertEquals(83400, run.getResult());
  }

  @Test
  public void rhythmHitsNearTheMiddleScoreMoreAndAStreakBanksABonus() throws Exception {
    QuestionState rhythm = new QuestionState();
    rhythm.setState(3);
    int[] types = (int[]) get(rhythm, "noteTypes");
    int[] states = (int[]) get(rhythm, "noteStates");
    // Each row is a note index, its type (the digit to press) and prevNearest. A distance of 0
    // from the middle scores 10 and a distance of 15 scores 5, which gives the 25 below.
    int[][] noteNearestKey = { { 5, 3, 0 }, { 6, 4, 15 }, { 7, 1, 0 } };
    for (int[] hit : noteNearestKey) {
      types[hit[0]] = hit[1];
      set(rhythm, "prevIndex", hit[0]);
      set(rhythm, "prevNearest", hit[2]);
      rhythm.onKey(BaseScreen.levelKeys[hit[1]]);
      assertEquals(2, states[hit[0]]);
    }
    assertEquals("10 + 5 + 10", 25, rhythm.getResult());
    types[8] = 9;
    set(rhythm, "prevIndex", 8);
    // The right soft key judges no note, so note 8 stays unplayed at state 0.
    rhythm.onKey(0x400000);
    assertEquals("a soft key is no miss", 0, states[8]);
    // Key 0 (16) on a type-9 note is a miss. It ends the streak of three hits, which banks 0 + 1 +
    // 2 as bonus, and resets the streak to 0.
    rhythm.onKey(16);
    assertEquals(1, states[8]);
    assertEquals("0 + 1 + 2 banked", 3, number(rhythm, "bonusScore"));
    assertEquals(0, number(rhythm, "streak"));
    set(rhythm, "scrollX", 3578);
    // scrollX 3578 is past the last note, so the song ends (state 4); a startTime four seconds
    // back then moves it to the result.
    frame(rhythm, 20);
    assertEquals(4, rhythm.state);
    set(rhythm, "startTime", System.currentTimeMillis() - 4000);
    frame(rhythm, 20);
    assertEquals(5, rhythm.state);
  }

  @Test
  public void gaugeFillsWithTheLevelsKeyDrainsAndLosesBelowTheFloor() throws Exception {
    GameScreen gauge = new GameScreen(40);
    gauge.setState(3);
    // Level 0 accepts only key 1: key 2 (64) adds nothing and key 1 (32) adds 240.
    gauge.onKey(64);
    assertEquals("level 0 takes key 1 only", 0, number(gauge, "gauge"));
    gauge.onKey(32);
    assertEquals(240, number(gauge, "gauge"));
    set(gauge, "level", 2);
    set(gauge, "gauge", 5000);
    // updateSpeed is called by hand after the level is set, so that the drain rate matches level
    // 2.
    call(gauge, "updateSpeed");
    // At level 2, key 2 adds 240 (5000 to 5240). Key 1, for the level below, adds only 45.
    gauge.onKey(64);
    assertEquals(5240, number(gauge, "gauge"));
    gauge.onKey(32);
    assertEquals("the level below gains less", 5285, number(gauge, "gauge"));
    // A drain of 360 a second takes 36 in 100 ms: 5285 - 36 = 5249. The gauge is then high enough
    // for level 3.
    frame(gauge, 100);
    assertEquals("drained 600 * 6 / 10 a second", 5249, number(gauge, "gauge"));
    assertEquals(3, number(gauge, "level"));
    set(gauge, "gauge", 3000);
    // 3000 is under level 3's floor of 3200, so the round is lost and succeeded stays false.
    frame(gauge, 100);
    assertEquals("below 3200, the floor of level 3", 4, gauge.state);
    assertFalse((Boolean) get(gauge, "succeeded"));
    // More than 2500 ticks in state 4 lead to the result, which is 0 for a loss in round 1.
    gauge.stateTicks = 2501;
    frame(gauge, 0);
    assertEquals(5, gauge.state);
    assertEquals(0, gauge.getResult());

    gauge = new GameScreen(40);
    gauge.setState(3);
    set(gauge, "level", 5);
    set(gauge, "gauge", 9990);
    // Key 5 (512) at level 5 tops up a gauge of 9990, so the next frame wins the round.
    gauge.onKey(512);
    frame(gauge, 0);
    assertEquals(4, gauge.state);
    gauge.stateTicks = 2501;
    frame(gauge, 0);
    // After a won round the stage becomes 37 and the event goes back to state 2 for the next
    // round.
    assertEquals("round 2", 37, number(gauge, "stage"));
    assertEquals(2, gauge.state);
    gauge.setState(3);
    set(gauge, "level", 3);
    set(gauge, "gauge", 100);
    // A gauge of 100 at level 3 loses round 2 in one frame, and the result, 15, comes from round
    // 1.
    frame(gauge, 10);
    assertEquals("round 1 won, round 2 lost", 15, gauge.getResult());
  }

  @Test
  public void gaugeArmOffsetsKeepTheirOwnSigns() throws Exception {
    GameScreen gauge = new GameScreen(40);
    set(gauge, "stage", 37);
    set(gauge, "leftFrameIndex", 0);
    set(gauge, "rightFrameIndex", 2);
    byte[] memory = Clock.memory;
    // Four signed bytes stand in for the frame table. packFrames keeps each one in its own byte of
    // the int, so -1 and -2 become 0xFF and 0xFE. The real memory is put back before the assert,
    // for the other tests in this class.
    Clock.memory = new byte[] { 3, -1, -2, 5 };
    int packed = (Integer) call(gauge, "packFrames");
    Clock.memory = memory;
    assertEquals("left x, left y, right x, right y", 0x03FFFE05, packed);
  }

  @Test
  public void gatesRightKeySpeedsUpWrongSlowsMissedCosts() throws Exception {
    GameScene gates = new GameScene();
    gates.setState(3);
    int[] levels = (int[]) get(gates, "trackLevels");
    int[] boost = (int[]) get(gates, "boostState");
    // Gate 2 asks for key 2, and nearestIndex makes it the gate in reach.
    levels[2] = 2;
    set(gates, "nearestIndex", 2);
    // The right key marks the gate 1 and adds 2400 / 60 + 10 to the speed of 60, giving 110.
    gates.onKey(64);
    assertEquals(1, boost[2]);
    assertEquals("60 + 2400 / 60 + 10", 110, number(gates, "speed"));
    gates.onKey(32);
    assertEquals("a gate counts once", 110, number(gates, "speed"));
    levels[3] = 1;
    set(gates, "nearestIndex", 3);
    gates.onKey(0x400000);
    assertEquals("a soft key is no answer", 0, boost[3]);
    // Key 2 on a gate asking for 1 marks it 2 and cuts the speed to three quarters: 110 * 3 / 4 =
    // 82.
    gates.onKey(64);
    assertEquals(2, boost[3]);
    assertEquals("three quarters", 82, number(gates, "speed"));
    levels[4] = 1;
    set(gates, "nearestIndex", 4);
    set(gates, "speed", 70);
    // Three quarters of 70 would be 52, so the floor of 60 applies.
    gates.onKey(64);
    assertEquals("never below 60", 60, number(gates, "speed"));
    set(gates, "speed", 200);
    set(gates, "nearestIndex", 7);
    // Moving nearest to 7 leaves gate 6 unanswered, so it is marked 2 and costs 30 of the 200
    // speed.
    frame(gates, 0);
    assertEquals("gate 6 left behind", 2, boost[6]);
    assertEquals(170, number(gates, "speed"));
    set(gates, "distance", 14359);
    // Passing the end clamps the distance to 14360 and ends the race.
    frame(gates, 100);
    assertEquals(4, gates.state);
    assertEquals(14360, number(gates, "distance"));
    set(gates, "elapsedMs", 33456);
    assertEquals(33400, gates.getResult());
    set(gates, "speed", 140);
    set(gates, "cloudX", 100);
    // Over 1000 ms the clouds move at most 170 from x 100, so they end at -70 or further right.
    frame(gates, 1000);
    assertTrue("clouds slow down from the race's 170 a second", number(gates, "cloudX") >= -70);
  }

  @Test
  public void statesRunFromStartToResultAndPauseHoldsThem() throws Exception {
    MenuState event = new MenuState();
    // Key 5 (512) leaves the start screen for state 1. A frameDelta above 1500 then moves the
    // event to 2, and the next update moves it to 3.
    event.handleKeys(new int[] { 512, 0 });
    assertEquals(1, event.state);
    Clock.frameDelta = 1501;
    event.update();
    assertEquals(2, event.state);
    event.update();
    assertEquals(3, event.state);
    // The left soft key pauses. A paused update still returns true but does not advance
    // stateTicks.
    event.handleKeys(new int[] { 0x200000, 0 });
    assertTrue(event.paused);
    int ticks = event.stateTicks;
    assertTrue(event.update());
    assertEquals("paused, time stands", ticks, event.stateTicks);
    // The right soft key asks whether to quit, and a second right soft key answers no.
    event.handleKeys(new int[] { 0x400000, 0 });
    assertTrue(event.askingQuit);
    event.handleKeys(new int[] { 0x400000, 0 });
    assertFalse("no, back to the pause", event.askingQuit);
    event.handleKeys(new int[] { 0x200000, 0 });
    assertFalse("resumed", event.paused);
    event.handleKeys(new int[] { 0x200000, 0 });
    // While paused, only the first key of a frame is taken, so the second right soft key does not
    // answer the question the first one opened.
    event.handleKeys(new int[] { 0x400000, 0x400000, 0 });
    assertTrue("one key a frame while paused", event.askingQuit);
    // The left soft key answers yes, so update returns false and the event counts as aborted.
    event.handleKeys(new int[] { 0x200000, 0 });
    assertFalse("quit", event.update());
    assertTrue(event.isAborted());

    event = new MenuState();
    // On the result screen the left soft key does not pause. Any key ends the event there, without
    // aborting it.
    event.setState(5);
    event.handleKeys(new int[] { 0x200000, 0 });
    assertFalse("no pause on the result", event.paused);
    assertFalse("any key ends it", event.update());
    assertFalse(event.isAborted());
  }
}
