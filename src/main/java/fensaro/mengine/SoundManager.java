/*
 * Keeps a fixed-size static table of named MIDI sounds and plays them one at a time through a
 * single shared Player. init sizes the table once, add fills the next slot, and play stops the
 * current sound before starting the chosen one; all playback exceptions are swallowed.
 */
package fensaro.mengine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
  private static int capacity  = -1;
  public static boolean enabled = true;

  private static String[] names      = null;
  private static int[] loops         = null;
  private static int[] priorities    = null;
  private static boolean[] flags    = null;
  static int index                  = -1;

  private static Player player       = null;

  public static final void init(int size) {
    // Later calls return at once, so the first size stays fixed.
    if(capacity != -1)
      return;

    capacity    = size;
    names       = new String[capacity];
    loops       = new int[capacity];
    priorities  = new int[capacity];
    flags       = new boolean[capacity];
  }

  public static final int add(String name, int priority, int loopCount,
      boolean flag) {
    // Slots are handed out in order from 0; more adds than the init size make the array write
    // throw.
    int slot = ++index;
    if(index == -1)
      return slot;

    names[index]      = name;
    priorities[index] = priority;
    loops[index]      = loopCount;
    flags[index]      = flag;
    
    return slot; 
  }

  /**
  * @param index Index of the sound, as returned by add.
  * @param queue If 1 and a sound is already playing, don't restart it.
  **/
  public static final void play(int index, int queue) {
    if(!enabled)
      return;
    try {
      // 400 is Player.STARTED; with no player yet the call throws, and the catch lets playback go
      // ahead.
      if(player.getState() == 400) {
        if(queue == 1)
          return;
      }
    } catch(Exception e) {}
    try {
      stop(index);
      player = Manager.createPlayer(names[index] + ".mid");
      player.setLoopCount(loops[index]);
      player.realize();
      player.prefetch();
      player.start();
    } catch(Exception e) {}
  }

  public static final void stop(int index) {
    // The index is not used: the one shared player is stopped, released and cleared.
    try {
      player.stop();
      player.deallocate();
      player.close();
      player = null;
    } catch(Exception e) {}
  }

}
