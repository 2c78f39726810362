/*
 * Plays a whole Rhythm round and checks that the score is above the default record and is shown as
 * a new record.
 */
package fensaro;

import static fensaro.Phone.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RhythmTest {
  @Test
  public void theNotesKeysScoreAndTheScoreIsTheResult() throws Exception {
    toMainMenu(0);
    BaseScreen rhythm = toEvent(1);
    play();
    int score = rhythm.getResult();
    // The default Rhythm record is 3200, so only a higher score can bring up "New record!".
    assertTrue("hits and streaks score " + score, score > 3200);
    see("Next | Menu | Congratulations! | New record! | a | " + score);
  }
}
