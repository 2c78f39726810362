/*
 * Starts Run and jump, checks the countdown, and jumps the first coin at the right distance. It
 * then speeds up, finishes the run, and checks that the shown time matches the result in
 * milliseconds.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunAndJumpTest {
  @Test
  public void startJumpSpeedUpAndTheTimeIsTheResult() throws Exception {
    toMainMenu(0);
    BaseScreen run = toEvent(0);
    see("Press 5 to start | Pause");
    press('5');
    see("Ready | Pause");
    see("Set | Pause");
    see("Go! | Pause");
    // the first coin stands at 4 * 57: a jump from 13 to 37 units before it clears it
    waitFor("the run up to the first coin", () -> number(run, "distance") >= 196);
    press('2');
    waitFor("the first coin passed", () -> at(run, "tileStates", 4) != 0);
    // A tile state of 1 marks a coin jumped over; 0 means the runner has not reached it yet.
    assertEquals("jumped over", 1, at(run, "tileStates", 4));
    int speed = number(run, "speed");
    // Each '1' press raises the speed, and the wait below asks for a gain of more than 10.
    press('1', '1', '1');
    waitFor("faster", () -> number(run, "speed") > speed + 10);
    play();
    String time = text(27);
    // Reads the time as m:ss.t, so "0:47.3" gives 0*60000 + 47*1000 + 3*100 = 47300 ms, which must
    // equal getResult().
    assertEquals(run.getResult(), (time.charAt(0) - '0') * 60000 + Integer.parseInt(time.substring(2, 4)) * 1000 + (time.charAt(5) - '0') * 100);
    see("Next | Menu | Congratulations! | New record! | a | " + time);
    assertTrue(at(run, "tileStates", 9) == 2);
  }
}
