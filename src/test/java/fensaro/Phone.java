package fensaro;

import static org.junit.Assert.fail;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.SoundManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game in MicroEmulator, in this JVM and without a window: keys go in the way the host sends
 * them (to the display, which hands them to the canvas on its own thread), and what the game shows
 * is read from its widgets and Clock.memory. Each test class runs in a JVM of its own.
 */
final class Phone {
  /**
   * Raw codes the display gets for the soft keys. The game maps them to bits 0x200000 and
   * 0x400000.
   */
  static final int LEFT_SOFT = -1;
  static final int RIGHT_SOFT = -4;

  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Headless.main runs once per JVM. Later calls only wait for the game.
   */
  private static boolean started;

  /** Starts the MIDlet as the host does and waits for its first screen. */
  static void start() {
    if (!started) {
      started = true;
      // The game is loaded by this JVM's loader, so its classes and statics are the ones these
      // tests read.
      Headless.main(new String[] { "--usesystemclassloader", SouthParkVodafone.class.getName() });
    }
    waitFor("the first screen", () -> controller() != null);
  }

  /** Starts the game and chooses the language at the given place in the list. */
  static void toMainMenu(int language) {
    start();
    // Screen 3 is the language list; "Select" shows that it has been painted.
    waitFor("the language list", () -> screen() == 3 && shows("Select"));
    choose(language);
    // text(82) is read in the chosen language, so this waits for the menu in that language.
    waitFor("the main menu", () -> screen() == 4 && shows(text(82)));
  }

  /** From the main menu: the single event (0) or the tournament (1) for one player named "a". */
  static void onePlayer(int entry) {
    choose(entry);
    waitFor("the number of players", () -> screen() == 7 && shows("4"));
    press('5');
    waitFor("the name editor", () -> screen() == 8);
    // One tap of 2 types "a", the name's only letter.
    press('2');
    waitFor("the name", () -> shows("OK"));
    press(LEFT_SOFT);
  }

  /** From the main menu: a single event for one player named "a", up to its ready screen. */
  static void toReady(int index) {
    onePlayer(0);
    waitFor("the event list", () -> screen() == 10 && shows("Gates"));
    choose(index);
    waitFor("the instructions", () -> screen() == 11);
    press(LEFT_SOFT);
    waitFor("the ready screen", () -> screen() == 12 && shows(text(85)));
  }

  /** Up to the event's first frame; the gauge's stage spinner is left at 50. */
  static BaseScreen toEvent(int index) {
    toReady(index);
    press(LEFT_SOFT);
    if (index == 2) {
      // Only the gauge has a stage spinner, screen 13, before it starts.
      waitFor("the stage spinner", () -> screen() == 13 && shows("50"));
      press(LEFT_SOFT);
    }
    waitFor("the event", () -> event() != null);
    return event();
  }

  /** Pauses the running event and answers yes to quitting it. */
  static void quitEvent() {
    BaseScreen event = event();
    press(LEFT_SOFT);
    waitFor("the pause", () -> event.paused);
    press(RIGHT_SOFT);
    waitFor("the quit question", () -> shows(text(126)));
    press(LEFT_SOFT);
    waitFor("the menus", () -> event() == null);
  }

  /** Moves down the list on screen with '8' to the entry at index and selects it with '5'. */
  static void choose(int index) {
    // Each step waits for the selection to move, so no press is lost while the game's thread
    // catches up.
    while (selected() != index) {
      int before = selected();
      press('8');
      waitFor("the list to move", () -> selected() != before);
    }
    press('5');
  }

  static int selected() {
    return ((Widget) get(controller(), "menu")).getSelected();
  }

  /** Confirms the main menu's exit and waits for the MIDlet to end. */
  static void exit() {
    MIDlet midlet = DataUtil.getApp();
    choose(5);
    waitFor("the exit question", () -> screen() == 2 && shows(text(76)));
    press(LEFT_SOFT);
    // Once the MIDlet has ended, the bridge's current MIDlet is some other one or none.
    waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  /**
   * Stops the frame loop, as a phone does when something else takes the screen, so that a test
   * can drive the game's parts by hand without the loop running them at the same time.
   */
  static void halt() throws Exception {
    Display.getDisplay(DataUtil.getApp()).setCurrent(new Form(""));
    long[] last = { -1 };
    waitFor("the frames to stop", () -> {
      // The frames have stopped once lastFrameTime is unchanged across a 200 ms wait.
      boolean still = last[0] == Clock.lastFrameTime;
      last[0] = Clock.lastFrameTime;
      Thread.sleep(200);
      return still;
    });
  }

  /**
   * Starts the suite again as the phone's launcher does. A phone loads the classes anew; here they
   * stay loaded, so the statics that a run changes and start-up reads get their first values back.
   */
  static void restart() throws Exception {
    Object before = controller();
    // With gameCanvas null, controller() gives null until the new canvas exists.
    SouthParkVodafone.gameCanvas = null;
    Clock.memory = null;
    SoundManager.enabled = true;
    set(SoundManager.class, null, "index", -1);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    waitFor("the restarted game", () -> controller() != null && controller() != before);
  }

  static void press(int... keys) {
    for (int key : keys) {
      // Each key is pressed and released at once, so the game sees a tap.
      MIDletBridge.getMIDletAccess(DataUtil.getApp()).getDisplayAccess().keyPressed(key);
      MIDletBridge.getMIDletAccess(DataUtil.getApp()).getDisplayAccess().keyReleased(key);
    }
  }

  /** Presses each key of the text in turn; letters are typed by multi-tap elsewhere. */
  static void type(String keys) {
    for (int i = 0; i < keys.length(); i++)
      press(keys.charAt(i));
  }

  static void waitFor(String what, Condition condition) {
    // 60 s is far longer than any screen change takes, so a failure means it never came.
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      try {
        if (condition.holds())
          return;
      } catch (Exception e) {
        // the game thread was changing what the condition reads: look again
      }
      if (System.currentTimeMillis() > end)
        fail("no " + what + " after 60 s; screen " + screen() + " shows " + shown());
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  static int state() {
    return ((Integer) get(event(), "state")).intValue();
  }

  static int number(Object owner, String name) {
    return ((Integer) get(owner, name)).intValue();
  }

  static int at(Object owner, String name, int index) {
    return ((int[]) get(owner, name))[index];
  }

  /**
   * Plays the running event to its result screen as a good player does: the keys its rules ask
   * for, read off what the screen shows (the note, gate or level), several presses a frame.
   */
  static void play() throws Exception {
    BaseScreen event = event();
    if (state() == 0) {
      press('5');
      waitFor("the start", () -> state() == 3);
    }
    // The gauge passes state 4 between rounds, so it is played until state 5.
    while (state() < 4 || event instanceof GameScreen && state() != 5) {
      if (event instanceof MenuState) {
        press('1', '1', '1', '1');
      } else if (event instanceof QuestionState) {
        int note = number(event, "prevIndex");
        // Presses only when the nearest note is still waiting and within 8 of the middle. A note's
        // type is its key.
        if (note >= 0 && note < 79 && at(event, "noteStates", note) == 0 && number(event, "prevNearest") < 8)
          press('0' + at(event, "noteTypes", note));
      } else if (event instanceof GameScreen) {
        // Level 0 takes key 1, so the key is the level but never below 1.
        press('0' + Math.max(number(event, "level"), 1));
      } else {
        int gate = number(event, "nearestIndex");
        if (gate >= 0 && at(event, "boostState", gate) == 0 && at(event, "trackLevels", gate) != 10)
          press('0' + at(event, "trackLevels", gate));
      }
      Thread.sleep(5);
    }
    waitFor("the end of the event", () -> state() == 5);
    // Key 5 leaves the result screen.
    press('5');
    // screen != 12 waits until the game is past the ready screen and on the results.
    waitFor("the results", () -> event() == null && screen() != 12);
    settle();
  }

  /**
   * Waits for the frame that builds a screen to end and for its "Saving..." banner to go: until
   * then GameController lets no key through.
   */
  static void settle() {
    // Two frame changes make sure one whole frame ran after the screen was built.
    for (int i = 0; i < 2; i++) {
      long frame = Clock.lastFrameTime;
      waitFor("a frame", () -> Clock.lastFrameTime != frame);
    }
    waitFor("the save", () -> number(controller(), "pendingTransition") == 0 && number(controller(), "transition") == 0);
  }

  static GameController controller() {
    return SouthParkVodafone.gameCanvas == null ? null : (GameController) get(SouthParkVodafone.gameCanvas, "scene");
  }

  static int screen() {
    return controller() == null ? -1 : ((Integer) get(controller(), "screenMode")).intValue();
  }

  /** The running event, or null in the menus. */
  static BaseScreen event() {
    return controller() == null ? null : (BaseScreen) get(controller(), "state");
  }

  /** The texts on screen now, in the order they are painted, joined by " | ". */
  static String shown() {
    Vector texts = new Vector();
    GameController game = controller();
    if (game == null)
      return "nothing";
    BaseScreen event = event();
    if (event != null) {
      collect(get(event, "messages"), texts);
      // While paused, the quit question replaces the pause menu.
      if (((Boolean) get(event, "paused")).booleanValue())
        collect(get(event, ((Boolean) get(event, "askingQuit")).booleanValue() ? "quitQuestion" : "pauseMenu"), texts);
      collect(get(event, "leftButton"), texts);
      collect(get(event, "rightButton"), texts);
    } else {
      collect(get(game, "screen"), texts);
      if (((Boolean) get(game, "overlayShown")).booleanValue())
        collect(get(game, "overlay"), texts);
      // GameController.paint draws these buttons on screens 0, 1, 3 and 8 only.
      int screen = screen();
      if (screen == 3 || screen == 8)
        collect(get(game, "popup"), texts);
      if (screen <= 1 || screen == 3)
        collect(get(game, "popup2"), texts);
    }
    StringBuffer all = new StringBuffer();
    for (Enumeration e = texts.elements(); e.hasMoreElements();)
      all.append(all.length() == 0 ? "" : " | ").append(e.nextElement());
    return all.toString();
  }

  /** Waits until the screen shows exactly these texts. */
  static void see(String texts) {
    waitFor("\"" + texts + "\"", () -> shown().equals(texts));
  }

  static boolean shows(String text) {
    // The separators make only whole texts match: "4" does not match inside "14".
    return (" | " + shown() + " | ").indexOf(" | " + text + " | ") != -1;
  }

  private static void collect(Object widget, Vector texts) {
    if (widget == null)
      return;
    // Arrays and Vectors are walked in order, so texts keep their paint order.
    if (widget instanceof Object[] || widget instanceof Vector) {
      Vector items = widget instanceof Vector ? (Vector) widget : new Vector(java.util.Arrays.asList((Object[]) widget));
      for (Enumeration e = items.elements(); e.hasMoreElements();)
        collect(e.nextElement(), texts);
      return;
    }
    int offset = ((Integer) get(widget, "textOffset")).intValue();
    switch (((Integer) get(widget, "mode")).intValue()) {
      case 1:
      case 2:
      case 8:
        collect(get(widget, "children"), texts);
        break;
      case 5:
      case 6:
        // A text offset of -1 means the widget has no text.
        if (offset != -1)
          add(texts, string(Clock.memory, offset));
        break;
      case 7:
        // Mode 7 holds zero-terminated texts back to back, up to endOffset.
        int end = ((Integer) get(widget, "endOffset")).intValue();
        do {
          add(texts, string(Clock.memory, offset));
          offset += DataUtil.stringLength(Clock.memory, offset) + 1;
        } while (offset < end);
        break;
      case 9:
      case 11:
        add(texts, string((byte[]) get(widget, "data"), ((Integer) get(widget, "dataOffset")).intValue()));
        // the name editor's hint, painted under a name that is not empty
        if (((Integer) get(widget, "mode")).intValue() == 9 && ((Integer) get(widget, "cursor")).intValue() != 0)
          add(texts, text(124));
    }
  }

  private static void add(Vector texts, String text) {
    texts.addElement(text);
  }

  static String string(byte[] bytes, int offset) {
    try {
      // Game text is one byte per character, so ISO-8859-1 reads it unchanged.
      return new String(bytes, offset, DataUtil.stringLength(bytes, offset), "ISO-8859-1");
    } catch (java.io.UnsupportedEncodingException e) {
      // Every JVM supports ISO-8859-1, so this is never reached.
      throw new RuntimeException(e);
    }
  }

  /** The text of an id in the chosen language. */
  static String text(int id) {
    return string(Clock.memory, GameController.readOffset(id));
  }

  /** The one record the game saves, as the phone keeps it. */
  static byte[] saved() throws Exception {
    // Opens the first store without creating one.
    RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    try {
      // Record ids start at 1.
      return store.getRecord(1);
    } finally {
      store.closeRecordStore();
    }
  }

  static Object get(Object owner, String name) {
    try {
      return field(owner.getClass(), name).get(owner);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static int staticInt(Class type, String name) throws Exception {
    return ((Integer) field(type, name).get(null)).intValue();
  }

  static void set(Object owner, String name, Object value) throws Exception {
    set(owner.getClass(), owner, name, value);
  }

  static void set(Class type, Object owner, String name, Object value) throws Exception {
    field(type, name).set(owner, value);
  }

  private static Field field(Class type, String name) throws NoSuchFieldException {
    // Walks up the superclasses, so a field declared in BaseScreen is found from any event.
    for (Class c = type; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // declared further up
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Calls a method of the game that the keys reach only through a whole event. */
  static Object call(Object owner, String name, Object... args) throws Exception {
    // Matches by name and argument count only. invoke unboxes Integer arguments for int
    // parameters.
    for (Method method : owner.getClass().getDeclaredMethods())
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(owner, args);
      }
    throw new NoSuchMethodException(name);
  }
}
