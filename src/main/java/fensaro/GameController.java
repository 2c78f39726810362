/*
 * Runs the front end as a state machine over screenMode. Each show method rebuilds the Widget tree
 * in screen through showScreen. handleInput passes keys the tree does not consume to
 * handleMenuKey, whose switch moves between menus, name entry, instructions, results, records and
 * medal screens. Starting an event goes through transition 1, where paint draws a banner and frees
 * resources, then 2, where update builds the BaseScreen picked by choice and runs it every frame
 * until it reports a result; that result lands in scores and drives the results and new-record
 * screens. Scores, medals, names and records sit in tables of the shared Clock.memory found
 * through readOffset, and saveGame and loadSave move them with the session fields through a
 * 238-byte buffer kept as one RecordStore record. Static helpers also serve sprites from an
 * id-indexed image cache and build two overlay trees.
 */
package fensaro;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.SoundManager;
import fensaro.mengine.Sprite;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameController
{
  /**
   * Drawn centred while screenMode is 0; stays null if loading failed.
   */
  private static Image logoImage = null;

  /**
   * Drawn centred while screenMode is 1.
   */
  private static Image titleImage = null;

  /**
   * Cache indexed by sprite id, so createSprite ids must stay below 50; clearAll swaps in an empty
   * array.
   */
  private static Image[] imageCache = new Image[50];
  private Widget screen;
  private Widget menu;
  /**
   * Id of the screen last built by showScreen; paint, handleMenuKey and sortByValue branch on it.
   * loadSave overwrites it with the saved value, so callers that need the current screen set it
   * again afterwards.
   */
  private int screenMode;
  /**
   * Index of the chosen language, 0 to 4 from the language list; readOffset shifts ids above 52 by
   * 100 per step, and it is the first int in the save buffer.
   */
  public static int language;
  /**
   * Frame time at which the splash or title screen started, or -1 until update records it; update
   * leaves those screens once 2000 ms have passed.
   */
  private long pressStartTime = -1L;
  /**
   * True while medals are being collected over events 0 to 3 in turn; otherwise a single chosen
   * event is played.
   */
  private static boolean tournament;
  /**
   * One result per entrant, 8 slots: indices below count are players, the rest are filled by
   * shuffleScores. Integer.MIN_VALUE marks an entrant with no result, which buildScoreBoard leaves
   * out.
   */
  private int[] scores;
  /**
   * Per-entrant medal word with three 8-bit counters: rank 0 in bits 16 to 23, rank 1 in 8 to 15
   * and rank 2 in 0 to 7, as addMedal writes them.
   */
  private int[] medals;
  /**
   * The argument of the last showNewRecord call, passed on to showResults when that screen is
   * confirmed.
   */
  private boolean pendingFlag;
  /**
   * Bit i set means entrant i still takes part in the current event. showReady builds it,
   * buildScoreBoard clears ranks 4 and up on the last turn, and shuffleScores and the cursor
   * helpers read it.
   */
  private static int mask = 0;
  /**
   * Copy of mask taken as results are shown; cancel keys restore it before stepping back, so bits
   * cleared by buildScoreBoard come back.
   */
  private int lastMask;
  /**
   * Number of human players, 1 to 4 from the player-count list; a loaded count of 0 is taken as no
   * tournament in progress.
   */
  private static int count = 0;

  /**
   * Index of the player whose turn it is; advance sets it to -1 when no player with a mask bit
   * remains.
   */
  private static int cursor = 0;
  /**
   * Start of the name being edited in Clock.memory, set by showNameEditor and read by
   * hasEnteredName.
   */
  private int nameOffset;
  private Widget popup = null;
  private Widget popup2 = null;
  private Widget overlay;
  /**
   * Event index 0 to 3. It picks the BaseScreen in update, the record table 40 + choice, the score
   * format and the text ids; nextEvent yields -1 past the last event.
   */
  private int choice;
  /**
   * Set once an event has finished and cleared when the last name is entered; cancel on the event
   * list and on instructions uses it to choose between the main menu or medal table and going back
   * into name entry.
   */
  private boolean hasNext;
  /**
   * Round counter of the current event: showReady starts it at 1 or 2, advance raises it each time
   * the cursor wraps, and 3 means the event is over.
   */
  private static int phase = 0;

  private Random random = null;
  /**
   * Phase value the event started with. shuffleScores adds its min term once phase is past it, and
   * cancel on the ready screen at the first turn of that phase goes back to instructions.
   */
  private int phaseMax;
  private static int screenHeight = 0;

  private static int screenWidth = 0;
  /**
   * Serialised save data; with 4 player names saveGame writes 201 bytes, and all 238 bytes are
   * stored as one record.
   */
  private byte[] saveBuffer;
  private int bufferPos;
  /**
   * Set by showNewRecord; cleared when an event finishes or a tournament event is aborted. It
   * chooses the results screen's right button and cancel target, and it is saved.
   */
  private boolean inGame = false;

  /**
   * Player who beat the stored medal record on the last turn of phase 2, or -1; confirming results
   * then shows showMedals before the medal table.
   */
  private int medalRecordHolder;
  /**
   * When true, showNewRecord and showResults start no auto-save banner.
   */
  private boolean needsRedraw = false;
  /**
   * Set when an aborted event returns, on resume and when tournament names are done; cleared as an
   * event starts and by showResults(true). It picks button labels and cancel targets on the
   * tournament screens.
   */
  private boolean resultShown = false;
  /**
   * Screen to rebuild when the exit question is cancelled; set by the start, language and main
   * menus.
   */
  private int menuBeforeExit;
  /**
   * Set by showNotify when no event runs; paint then draws the overlay, and the next key only
   * clears it.
   */
  private boolean overlayShown = false;
  /**
   * Event start stage: 0 idle, 1 when paint should draw the banner and release resources, 2 when
   * update should build the event screen. handleInput ignores keys while it is not 0.
   */
  private int transition;
  /**
   * Auto-save stage of the same shape: 1 makes paint draw the banner and move to 2, and 2 makes
   * update write the save and return to 0.
   */
  private int pendingTransition;
  /**
   * Stage number read from the spinner for event 2 and passed to GameScreen.
   */
  private int startStage;
  /**
   * Sound ids returned by SoundManager.add in loadSoundIds, kept public so other screens can play
   * them.
   */
  public static int themeSound;
  public static int danceSound;
  public static int happySound;
  public static int sadSound;
  public static int pos1Sound;
  public static int neg1Sound;
  public static int readySound;
  public static int goSound;
  /**
   * Running event screen, or null while menus are shown; update drops it once its update returns
   * false.
   */
  private BaseScreen state;
  /**
   * Set by confirming the exit question; the next update saves and returns false.
   */
  private boolean exitRequested = false;
  /**
   * Y just below the title bar built by showScreen, or 0 without a title.
   */
  private int topY;
  /**
   * Lower edge of the content area, derived in showScreen for screens other than 0 and 1.
   */
  private int bottomY;
  /**
   * Number of sound slots given to SoundManager.init; loadSoundIds adds exactly 8 sounds.
   */
  private static int maxItems = 8;

  public GameController()
  {
    init();
  }

  /**
   * Sets up shared memory, fonts, sounds and defaults, then shows the splash screen. loadImages
   * must come last because it builds the first screen from screenWidth and screenHeight.
   */
  private void init() {
    // Clock.memory is allocated and filled only once; later instances keep the loaded tables and
    // any changes made in them.
    if (Clock.memory == null) {
      Clock.allocateMemory(11623);
      DataUtil.loadResource("/menu.bin", Clock.memory, true);
    }

    clearAll();

    DataUtil.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0, 0);
    DataUtil.loadFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL, 0, 3);
    loadSoundIds();
    count = 0;
    random = new Random(System.currentTimeMillis());
    scores = new int[8];
    medals = new int[8];
    transition = 0;
    language = 0;
    pendingTransition = 0;
    screenHeight = Clock.getScreenHeight();
    screenWidth = Clock.getScreenWidth();
    inGame = false;
    // Seeds each record table with a default value before anything is loaded; loadSave later
    // copies saved tables over them. The medal record starts as the two shorts 1 and 1.
    int medalRecord = readOffset(39);
    int runRecord = readOffset(40);
    int gaugeRecord = readOffset(42);
    int rhythmRecord = readOffset(41);
    int gatesRecord = readOffset(43);
    DataUtil.writeShort(Clock.memory, medalRecord, (short)1);
    DataUtil.writeShort(Clock.memory, medalRecord + 2, (short)1);
    DataUtil.writeShort(Clock.memory, runRecord, (short)5300);
    DataUtil.writeShort(Clock.memory, gaugeRecord, (short)48);
    DataUtil.writeShort(Clock.memory, rhythmRecord, (short)3200);
    DataUtil.writeShort(Clock.memory, gatesRecord, (short)4700);
    saveBuffer = new byte[238];
    loadImages();
  }

  /**
   * Registers the eight sounds in a fixed order and keeps their ids; SoundManager.init must run
   * first so add has slots. The dance sound passes 10 as third argument where the others pass 1.
   */
  private void loadSoundIds()
  {
    SoundManager.init(maxItems);
    String str1 = new String("/Theme");
    String str2 = new String("/German_Dance");
    String str3 = new String("/Happy");
    String str4 = new String("/Sad");
    String str5 = new String("/Pos1");
    String str6 = new String("/Neg1");
    String str7 = new String("/Ready_set");
    String str8 = new String("/Go");
    themeSound = SoundManager.add(str1, 0, 1, true);
    danceSound = SoundManager.add(str2, 0, 10, true);
    happySound = SoundManager.add(str3, 0, 1, true);
    sadSound = SoundManager.add(str4, 0, 1, true);
    pos1Sound = SoundManager.add(str5, 0, 1, true);
    neg1Sound = SoundManager.add(str6, 0, 1, true);
    readySound = SoundManager.add(str7, 0, 1, true);
    goSound = SoundManager.add(str8, 0, 1, true);
  }

  public final boolean update()
  {
    // The event screen is created one update after paint has drawn the banner and released the
    // menu resources, so its loading starts with those gone. Choice 0 maps to MenuState, 1 to
    // QuestionState, 2 to GameScreen with startStage and 3 to GameScene.
    if (transition == 2) {
      switch (choice) {
      case 0:
        state = new MenuState();
        break;
      case 1:
        state = new QuestionState();
        break;
      case 2:
        state = new GameScreen(startStage);
        break;
      case 3:
        state = new GameScene();
        break;
      }
      resultShown = false;
      medalRecordHolder = -1;
      transition = 0;
    }
    boolean aborted = false;
    int result = -1;
    boolean finished = false;

    // While an event runs, only it is updated; when it returns false, its abort flag and result
    // are read before the reference is dropped.
    if (state != null)
    {
      if (!state.update()) {
        finished = true;
        aborted = state.isAborted();
        result = state.getResult();
        state = null;
      }
    }
    else if ((transition == 0) && (pendingTransition == 0))
    {
      screen.update();

      if (overlay != null)
        overlay.update();

      // On the first title frame the stored record is read; saveGame(false, false) then rebuilds
      // the buffer from the fields, so later loadSave(false) calls find a full layout even when no
      // record existed and loadSave returned early. screenMode is reset because loadSave replaced
      // it.
      if ((screenMode == 1) && (pressStartTime == -1L)) {
        loadSave(true);
        saveGame(false, false);
        screenMode = 1;
      }

      // The first frame of a screen records the time; splash and title then move on after 2000 ms
      // without a key.
      if (pressStartTime == -1L)
      {
        pressStartTime = Clock.lastFrameTime;
      }
      else if ((screenMode == 0) && (Clock.lastFrameTime - pressStartTime > 2000L)) {
        showStartMenu();
      } else if ((screenMode == 1) && (Clock.lastFrameTime - pressStartTime > 2000L))
      {
        showLanguageMenu();
        this.menu.scrollTo(language);
      }
    }

    // Second auto-save stage: outside a tournament only language and records are written, since
    // deleteFlag skips the session part.
    if (pendingTransition == 2) {
      saveGame(true, tournament == false);
      needsRedraw = true;
      pendingTransition = 0;
    }

    if (finished == true) {
      SoundManager.play(themeSound, 1);
      // An aborted event returns to the main menu with the single-event or tournament row
      // highlighted.
      if (aborted) {
        resultShown = true;
        if (tournament == true) inGame = false;
        clearAll();
        showMainMenu();
        menu.scrollTo(tournament ? 1 : 0);
      } else {
        hasNext = true;
        inGame = false;
        // The player's result goes into their slot before computer results are drawn and records
        // are checked.
        scores[cursor] = result;
        fillComputerScores();
        // Each successful checkRecord overwrites the stored record, so later entrants are compared
        // with the new value. j ends as 1 only when the last entrant to beat a record, in index
        // order, is a player, and then the new-record screen comes first.
        int j = 0;
        for (int k = 0; k < 8; k++) {
          if (checkRecord(k, false))
            j = k < count ? 1 : 0;
        }
        needsRedraw = false;
        clearAll();
        if (j != 0) {
          showNewRecord(true);
        } else {
          showResults(true);
        }
      }
    }
    // loadSave(false) refreshes the fields from the buffer before the store is rewritten, so the
    // saved session is the one last put into the buffer, not the live fields. update returns false
    // only here.
    if (exitRequested) {
      loadSave(false);
      saveGame(true, false);
      SoundManager.stop(themeSound);

      return false;
    }

    return true;
  }

  /**
   * Draws the event screen alone while one runs. Otherwise it draws the menu tree and, on top, the
   * transition banner, the resume overlay and the buttons that depend on screenMode. paint also
   * advances both transitions, so each banner is drawn once before update acts on stage 2.
   */
  public final void paint(Graphics g)
  {
    if (state != null) {
      state.render(g);

      return;
    }

    // During stage 2 nothing is drawn; update replaces the screen or saves on its next call.
    if ((transition == 2) || (pendingTransition == 2))
    {
      return;
    }
    screen.paint(g);

    if ((transition == 1) || (pendingTransition == 1)) {
      Widget widget1 = new Widget();
      if (transition == 1)
        widget1.initTextSimple(113, 0, 0, 0);
      else {
        widget1.initTextSimple(114, 0, 0, 0);
      }
      widget1.centerX(0, screenWidth);
      widget1.centerY(0, screenHeight);

      Widget widget2 = new Widget();
      // The banner is a strip one pixel wider than the screen on each side and two pixels taller
      // than the text above and below, a second strip one pixel inside it, then the text.
      widget2.initFilled(-1, widget1.getY() - 2, screenWidth + 2, widget1.getHeight() + 4, 0, 0, 0);

      widget2.paint(g);

      Widget widget3 = new Widget();
      widget3.initFilled(0, widget1.getY() - 1, screenWidth, widget1.getHeight() + 2, 62, 180, 254);

      widget3.paint(g);

      widget1.paint(g);

      // The banner has been drawn once, so the menu tree and cached images are released now and
      // update builds the event on its next call.
      if (transition == 1) {
        releaseResources();
        SoundManager.stop(themeSound);
        transition = 2;
      }
      else {
        pendingTransition = 2;
      }
    }
    // The resume overlay is built once and cached in overlay until a key clears it.
    if (overlayShown == true) {
      if (overlay == null)
      {
        overlay = new Widget();
        overlay.initMenu();
        Widget widget1 = new Widget();
        widget1.initTextRes(127, 0, 0, 0, screenWidth, false);
        widget1.centerX(0, screenWidth);
        widget1.centerY(0, screenHeight);
        Widget widget2 = new Widget();
        widget2.initFilled(-1, widget1.getY() - 2, screenWidth + 2, widget1.getHeight() + 4, 0, 0, 0);

        Widget widget3 = new Widget();
        widget3.initFilled(0, widget1.getY() - 1, screenWidth, widget1.getHeight() + 2, 62, 180, 254);

        overlay.addChild(widget2);
        overlay.addChild(widget3);
        overlay.addChild(widget1);
      }
      overlay.paint(g);
    }
    // On the language list the two buttons are rebuilt whenever handleInput has cleared them, and
    // language is taken from the highlighted row at that moment.
    if (screenMode == 3) {
      if (popup == null) {
        language = menu.getSelected();
        popup = new Widget();
        popup2 = new Widget();
        popup.initButton(true, 55);
        popup2.initButton(false, 75);
      }

      popup.paintButton(g);
      popup2.paintButton(g);
    } else if ((screenMode == 0) || (screenMode == 1)) {
      if (screenMode == 0)
      {
        g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, 3);
      }
      else {
        g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, 3);
      }

      if (popup2 == null) {
        popup2 = new Widget();
        popup2.initButton(false, 75);
      }

      popup2.paintButton(g);
    } else if (screenMode == 8) {
      // The name editor shows this button only while the name holds a non-space byte; otherwise
      // the button is reset with -1 and dropped, so it is rebuilt when text returns.
      if (hasEnteredName()) {
        if (popup == null) {
          popup = new Widget();
          popup.initButton(true, 59);
        }

        popup.paintButton(g);
      }
      else {
        if (popup != null) {
          popup.initButton(true, -1);
        }

        popup = null;
      }
    }
  }

  /**
   * Returns true when the edited name is non-empty and holds a byte other than 32; for example, a
   * name of three spaces gives false. It is false on any screen but 8.
   */
  private boolean hasEnteredName()
  {
    int i = 0;
    if (screenMode == 8) {
      i = DataUtil.stringLength(Clock.memory, nameOffset);

      if (i < 1) return false;
      for (int j = 0; j < i; j++) {
        if (Clock.memory[(nameOffset + j)] != 32) {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Suspends the game canvas and lets a running event pause itself.
   */
  public final void hideNotify()
  {
    SouthParkVodafone.gameCanvas.setSuspended(true, true);

    if (state != null)
    {
      state.onPause();
    }
  }

  public final void showNotify()
  {
    SouthParkVodafone.gameCanvas.setSuspended(false, true);

    if (state != null)
    {
      state.onPause();
    }
    else {
      // Without an event, resuming shows the overlay and stops the theme until the next key.
      overlayShown = true;

      SoundManager.stop(themeSound);
    }
  }

  /**
   * Key state goes to Widget only once a screen tree exists.
   */
  public final void handleEvent(int horizontal, int vertical)
  {
    if (screen != null) {
      Widget.setKeyState(horizontal, vertical);
    }
  }

  public final void handleInput(int[] input)
  {
    // Keys are dropped while an event or auto-save transition is between stages.
    if ((transition != 0) || (pendingTransition != 0))
    {
      return;
    }

    if (state != null) {
      state.handleKeys(input);

      return;
    }

    // input is read up to the first 0 entry or its end.
    for (int i = 0; (i < input.length) && (input[i] != 0); i++) {
      // The resume overlay takes one key and is discarded.
      if (overlayShown == true) {
        overlayShown = false;
        overlay = null;
      }
      else if ((screen != null) && !screen.handleKey(input[i]))
      {
        // Keys the tree does not consume go to the screen switch.
        handleMenuKey(input[i]);
      }
      else if ((screenMode == 3) && ((input[i] == 1) || (input[i] == 2)))
      {
        // A consumed key 1 or 2 on the language list drops the buttons, so paint rebuilds them and
        // rereads the highlighted language.
        popup = null;
        popup2 = null;
      }
    }
  }

  // Handles a key that the current screen did not consume.
  private void handleMenuKey(int key)
  {
    // A key confirms when it is one of the listed codes; cancel is tested only when it does not
    // confirm, and keys matching neither can still act on screen 3.
    boolean confirm = (key == 65536) || (key == 512) || (key == 2097152) || (key == 2097152);

    boolean cancel = false;

    if (!confirm) {
      cancel = (key == 4194304) || (key == 16777216) || (key == 8388608) || (key == 4194304);
    }

    // Each case is a screenMode set by showScreen. Most confirms go forward and cancels go back,
    // and several branches use scrollTo to restore the row the player left.
    switch (screenMode) {
    case 0:
      if (confirm)
        showStartMenu();
      else if (cancel) {
        showExitQuestion();
      }
      break;
    case 1:
      // Clearing popup makes paint build both language buttons afresh; cancel here counts only
      // once the title timer has started.
      if (confirm) {
        popup = null;
        showLanguageMenu();
        menu.scrollTo(language);
      } else if (cancel && (pressStartTime != -1L)) {
        showExitQuestion();
      }
      break;
    case 2:
      if (confirm) {
        exitRequested = true;
      } else if (cancel) {
        // The exit question builds no list, so menu still holds the list from the screen behind it
        // and its selected row can be kept.
        switch (menuBeforeExit) {
        case 0:
          showStartMenu();
          break;
        case 1:
          popup = null;
          showLanguageMenu();
          menu.scrollTo(language);
          break;
        case 3: {
          int selected = menu.getSelected();
          showLanguageMenu();
          menu.scrollTo(selected);
          break;
        }
        case 4: {
          int selected = menu.getSelected();
          showMainMenu();
          menu.scrollTo(selected);
          break;
        }
        }
      }
      break;
    case 3:
      // Confirm puts the language and records into the buffer without the session part and starts
      // the theme; the store itself is written later.
      if (confirm) {
        language = menu.getSelected();
        saveGame(false, true);
        showMainMenu();
        SoundManager.play(themeSound, 0);
      } else if (cancel) {
        language = menu.getSelected();
        showExitQuestion();
      } else if ((key == 2) || (key == 4096) || (key == 1) || (key == 64))
      {
        // The other listed key codes only update the language.
        language = menu.getSelected();
      }
      break;
    case 4:
      if (confirm) {
        // Rows follow the order built in showMainMenu.
        switch (menu.getSelected()) {
        case 0:
          tournament = false;
          showPlayerCount();
          break;
        case 1:
          tournament = true;
          // The tournament row reloads the buffer; a saved count of 0 means none is in progress,
          // so medals are reset and the player count is asked.
          loadSave(false);
          if (count == 0) {
            clearMedals();
            showPlayerCount();
          } else {
            showTournamentMenu();
          }
          break;
        case 2:
          showRecords();
          break;
        case 3: {
          // The new flag is computed before loadSave(false), which reloads it from the buffer; it
          // is then set again and written back into the buffer. The list is rebuilt so the row
          // text changes, keeping the old first visible row and an indent derived from the old
          // indent and half the change in width.
          boolean soundOn = !SoundManager.enabled;
          loadSave(false);
          SoundManager.enabled = soundOn;
          saveGame(false, false);

          if (!SoundManager.enabled) SoundManager.stop(themeSound);

          int firstVisible = menu.firstVisible;
          int indent = menu.getIndent();
          int width = menu.getWidth();
          showMainMenu();
          menu.scrollTo(3);
          menu.firstVisible = firstVisible;
          menu.setIndent(indent - menu.getIndent() + (width - menu.getWidth()) / 2);
          break;
        }
        case 4:
          showHelpMenu();
          break;
        case 5:
          showExitQuestion();
        }
      }
      else if (cancel) {
        showExitQuestion();
      }
      break;
    case 5:
      if (cancel) {
        showMainMenu();
        menu.scrollTo(2);
      }
      break;
    case 6:
      if (confirm) {
        // loadSave(false) replaced screenMode with the saved screen, so this switch resumes there:
        // 11 shows instructions, 14 the new-record screen, and 15 takes the same step as
        // confirming results.
        loadSave(false);
        if (menu.getSelected() == 0) {
          switch (screenMode) {
          case 11:
            resultShown = true;
            showInstructions();
            break;
          case 14:
            showNewRecord(true);
            break;
          case 15:
            resultShown = true;
            advance(true);
            if (phase == 3) {
              choice = nextEvent(true);
              if (choice != -1) {
                phase = 0;
                cursor = 0;
                showInstructions();
              } else {
                showMedalTable();
              }
            }
            else if (cursor != -1) {
              showReady();
            } else {
              clearScores();
              fillComputerScores();
              showResults(true);
            }
            break;
          }
        }
        else {
          // Row 1 starts a new tournament.
          clearMedals();
          showPlayerCount();
        }
      }
      else if (cancel) {
        showMainMenu();
        menu.scrollTo(1);
      }

      break;

    case 7:
      if (confirm) {
        // List rows 0 to 3 give 1 to 4 players.
        count = menu.getSelected() + 1;
        cursor = 0;
        showNameEditor();
      } else if (cancel) {
        if (tournament == true) {
          loadSave(false);
          if (count == 0) {
            showMainMenu();
            menu.scrollTo(1);
          } else {
            showTournamentMenu();
          }
        } else {
          showMainMenu();
          menu.scrollTo(0);
        }
      }
      break;
    case 8:
      if (confirm) {
        if (hasEnteredName()) {
          // Each player names in turn. Once cursor reaches count, a tournament goes to the first
          // event's instructions and starts an auto-save, while single play lists the events.
          cursor += 1;
          if (cursor == count) {
            hasNext = false;

            if (tournament == true) {
              cursor = 0;
              phase = 0;
              choice = 0;
              resultShown = true;
              showInstructions();
              pendingTransition = 1;
            } else {
              showEventList();
            }
          } else {
            showNameEditor();
          }
        }
      }
      else if (cancel) {
        popup = null;

        if (cursor == 0) {
          showPlayerCount();
        }
        else {
          cursor -= 1;
          showNameEditor();
        }
      }

      break;
    case 10:
      if (confirm) {
        // Single play starts the chosen event with cleared medals and the first player.
        choice = menu.getSelected();

        clearMedals();
        cursor = 0;
        phase = 0;
        showInstructions();
        popup = null;
      } else if (cancel) {
        if (hasNext == true) {
          showMainMenu();
        }
        else {
          cursor -= 1;
          showNameEditor();
          popup = null;
        }
      }
      break;
    case 11:
      if (confirm) {
        showReady();
      } else if (cancel) {
        // In a tournament, cancel goes to the medal table after a finished event, to the main menu
        // on resume, or back into the last player's name.
        if (tournament == true) {
          if (hasNext == true) {
            choice = nextEvent(false);
            phase = 3;
            showMedalTable();
          } else if (resultShown == true) {
            showMainMenu();
            menu.scrollTo(1);
          } else {
            cursor = (count - 1);
            showNameEditor();
          }
        } else {
          cursor = count;
          showEventList();
          menu.scrollTo(choice);
        }
      }
      break;
    case 12:
      if (confirm) {
        // Event 2 first asks for a stage; the others start the event banner.
        if (choice == 2) {
          showStageSpinner();
        } else {
          transition = 1;
        }
      }
      else if (cancel) {
        // Going back restores mask as it was before the last results, so the previous player is
        // found again.
        mask = lastMask;
        if ((phase != phaseMax) || (cursor != 0))
        {
          advance(false);

          showResults(false);
        }
        else {
          phase = 0;
          showInstructions();
        }
      }

      break;
    case 13:
      if (confirm) {
        // getNumber gives the spinner value.
        startStage = menu.getNumber();
        transition = 1;
      } else if (cancel) {
        showReady();
      }

      break;
    case 14:
      if (confirm) {
        // With pendingFlag false, needsRedraw becomes true, so showResults starts no auto-save.
        needsRedraw = (pendingFlag == false);
        showResults(pendingFlag);
      } else if (cancel) {
        showMainMenu();
        menu.scrollTo(tournament ? 1 : 0);
      }

      break;
    case 15:
      if (confirm) {
        // Confirm moves to the next active player. Phase 3 ends the event, and cursor -1 means no
        // player has a mask bit left, so only computer results are drawn before the board is
        // shown.
        advance(true);
        if (phase == 3) {
          if (tournament == true) {
            if (medalRecordHolder != -1) {
              showMedals();
            } else {
              showMedalTable();
            }
          } else {
            cursor = count;
            showEventList();
            menu.scrollTo(choice);
          }
        }
        else if (cursor != -1) {
          showReady();
        } else {
          clearScores();
          fillComputerScores();
          showResults(true);
        }

      }
      else if (cancel) {
        // Cancel returns to the new-record screen when one was shown for this result.
        if (inGame && ((resultShown == false) || (tournament == false))) {
          showNewRecord(false);
        }
        else {
          showMainMenu();
          menu.scrollTo(tournament ? 1 : 0);
        }
      }

      break;
    case 16:
      if (confirm) {
        showMedalTable();
      } else if (cancel) {
        mask = lastMask;
        advance(false);
        showResults(false);
      }

      break;
    case 17:
      if (confirm) {
        // Confirm moves to the next tournament event, or to the standings after the last.
        choice = nextEvent(true);
        if (choice != -1) {
          phase = 0;
          cursor = 0;
          showInstructions();
        } else {
          showStandings();
        }
      } else if (cancel) {
        if (resultShown == true) {
          showMainMenu();
          menu.scrollTo(1);
        }
        else {
          if (medalRecordHolder != -1)
            showMedals();
          else {
            mask = lastMask;
            advance(false);
            showResults(false);
          }
        }
      }

      break;
    case 18:
      if (confirm) {
        switch (menu.getSelected()) {
        case 0:
          showHelpText();
          break;
        case 1:
          showAbout();
        }
      }
      else if (cancel) {
        showMainMenu();
        menu.scrollTo(4);
      }

      break;
    case 19:
      if (cancel) {
        showHelpMenu();
        menu.scrollTo(0);
      }
      break;
    case 20:
      if (cancel) {
        showHelpMenu();
        menu.scrollTo(1);
      }
      break;
    case 21:
      if (confirm) {
        showMainMenu();
        menu.scrollTo(1);
      } else if (cancel) {
        // Cancel on the standings returns to the medal table with choice set to the last event.
        choice = 3;
        showMedalTable();
      }

      break;
    default:
      break;
    }
  }

  private void loadImages()
  {
    // Image load errors are ignored, leaving the fields null; the splash screen is then built with
    // its timer reset.
    try
    {
      logoImage = Image.createImage("/thq.png");
      titleImage = Image.createImage("/southpark.png");
    }
    catch (Exception exception)
    {
    }
    popup = null;
    pressStartTime = -1L;
    showScreen(0, -1, -1, -1);
    menuBeforeExit = 0;
    Widget widget = new Widget();
    widget.initTextSimple(44, 3, -1, -1);
    widget.centerX(0, screenWidth);
    widget.centerY(0, screenHeight);
    screen.addChild(widget);
  }

  /**
   * Title screen with a two-line text and a label three font heights lower; the timer reset lets
   * update move to the language list after 2000 ms.
   */
  private void showStartMenu()
  {
    popup = null;
    pressStartTime = -1L;
    showScreen(1, -1, -1, -1);
    menuBeforeExit = 1;
    Widget textWidget = new Widget();
    Widget widget1 = new Widget();
    widget1.initTextSimple(49, 3, 0, 0);
    DataUtil.setFont(0);
    textWidget.initTextWrap(45, 0, -1, -1, screenWidth, DataUtil.fontHeight(0) * 2, true);

    textWidget.centerY(0, screenHeight);
    textWidget.centerX(0, screenWidth);

    screen.addChild(textWidget);

    Widget widget2 = widget1;
    widget2.centerY(DataUtil.fontHeight(0) * 3, screenHeight);
    widget2.centerX(0, screenWidth);

    screen.addChild(widget2);
  }

  private void showExitQuestion()
  {
    // menuBeforeExit is left as the caller set it, so cancel returns there.
    showScreen(2, -1, 60, 61);

    Widget widget1 = new Widget();
    widget1.initTextWrap(76, 0, -1, -1, screenWidth, screenHeight, true);
    widget1.centerX(0, screenWidth);
    widget1.centerY(0, bottomY);
    screen.addChild(widget1);
  }

  /**
   * One row per language value with text ids 0 to 4, so the highlighted row index is the language.
   */
  private void showLanguageMenu()
  {
    showScreen(3, -1, -1, -1);
    menuBeforeExit = 3;
    int i = 5;
    int j = 0;
    Vector items = new Vector(i);
    for (j = 0; j < i; j++) {
      Widget widget = new Widget();

      widget.initTextSimple(j, 3, 0, 0);

      items.addElement(widget);
    }
    menu = new Widget();
    menu.initList(items, screenWidth / 4, i, 16, screenHeight - i - 11, true);

    screen.addChild(menu);
  }

  /**
   * Row order matters: handleMenuKey case 4 acts on indices 0 to 5, and the sound row's text
   * follows SoundManager.enabled.
   */
  private void showMainMenu()
  {
    medalRecordHolder = -1;
    popup = null;
    popup2 = null;
    showScreen(4, -1, 55, 75);
    menuBeforeExit = 4;

    Vector items = new Vector(6);

    Widget widget1 = new Widget();
    widget1.initTextSimple(78, 3, 0, 0);
    items.addElement(widget1);

    widget1 = new Widget();
    widget1.initTextSimple(79, 3, 0, 0);
    items.addElement(widget1);

    widget1 = new Widget();
    widget1.initTextSimple(86, 3, 0, 0);
    items.addElement(widget1);

    widget1 = new Widget();
    if (SoundManager.enabled)
      widget1.initTextSimple(80, 3, 0, 0);
    else {
      widget1.initTextSimple(81, 3, 0, 0);
    }
    items.addElement(widget1);

    widget1 = new Widget();
    widget1.initTextSimple(82, 3, 0, 0);
    items.addElement(widget1);

    widget1 = new Widget();
    widget1.initTextSimple(75, 3, 0, 0);
    items.addElement(widget1);

    menu = new Widget();
    menu.initList(items, screenWidth / 4, 5, 16, screenHeight - 5 - 11 + 5, true);

    screen.addChild(menu);
  }

  /**
   * Table 39 holds two shorts and a name at byte 4; event tables hold one short and a name at byte
   * 2. To format event values, this overwrites scores[0..3] and choice with each record in turn
   * and calls scoreLabel.
   */
  private void showRecords()
  {
    showScreen(5, 86, -1, 54);

    Widget spacer = new Widget();
    spacer.initTextSimple(47, 3, 0, 0);
    int medalRecord = readOffset(39);
    int runRecord = readOffset(40);
    int rhythmRecord = readOffset(41);
    int gaugeRecord = readOffset(42);
    int gatesRecord = readOffset(43);
    Widget panel = new Widget();

    // Panel height is the space below the title and above the buttons, capped at 96, less 11.
    int height = Math.min(96, screenHeight - topY - 11);
    height -= 11;
    panel.initBar(0, topY, screenWidth, height, 27);

    Vector row = new Vector(10);

    Widget widget3 = new Widget();
    widget3.initTextSimple(79, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initBytes(Clock.memory, medalRecord + 4, 3, 0, 0);

    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initTextSimple(71, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initBytes(Clock.memory, runRecord + 2, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initTextSimple(72, 3, 0, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initBytes(Clock.memory, rhythmRecord + 2, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initTextSimple(73, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initBytes(Clock.memory, gaugeRecord + 2, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initTextSimple(74, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    widget3 = new Widget();
    widget3.initBytes(Clock.memory, gatesRecord + 2, 3, 0, 0);
    widget3.addOffset(15, 0);
    row.addElement(widget3);

    panel.addRow(row, 0, true);
    row = new Vector(10);
    row.addElement(spacer);

    int bestOffset = readOffset(39);
    // Packs the two shorts of record 39 into one int that has the same layout as a medals word.
    int best = DataUtil.readShort(Clock.memory, bestOffset) << 16 | DataUtil.readShort(Clock.memory, bestOffset + 2) & 0xFFFF;

    Widget widget4 = new Widget();
    widget4.initBar(-1, -1, screenWidth, 44, 16);

    for (int i6 = 0; i6 < 3; i6++)
    {
      Vector medalRow = new Vector(2);
      widget3 = new Widget();
      widget3.initSprite(43, i6 + 1, 0, 0);

      medalRow.addElement(widget3);
      widget3 = new Widget();

      // (2 - i6) << 3 gives shifts 16, 8 and 0, so row 0 shows the rank-0 counter; the digits go
      // into 3-byte slots of table 26.
      String str = Integer.toString(best >> (2 - i6 << 3) & 0xFF);

      String text = new String(str);

      int i9 = readOffset(26) + 3 * i6;
      Clock.memory[(i9 + text.length())] = 0;
      for (int i10 = text.length() - 1; i10 >= 0; i10--) {
        Clock.memory[(i9 + i10)] = (byte)text.charAt(i10);
      }

      widget3.initBytes(Clock.memory, i9, 3, 0, 0);

      medalRow.addElement(widget3);
      widget4.addRow(medalRow, i6 * 12 + 35 + 11, true);
    }
    row.addElement(widget4);
    row.addElement(spacer);

    // Events 0 and 3 are stored in tenths, so they are scaled by 10 before formatting, as
    // checkRecord does.
    scores[0] = ((DataUtil.readShort(Clock.memory, runRecord) & 0xFFFF) * 10);
    choice = 0;
    widget3 = scoreLabel(0);

    widget3.addOffset(28, 0);
    row.addElement(widget3);
    row.addElement(spacer);
    scores[1] = (DataUtil.readShort(Clock.memory, rhythmRecord) & 0xFFFF);
    choice = 1;
    widget3 = scoreLabel(1);
    widget3.addOffset(28, 0);
    row.addElement(widget3);
    row.addElement(spacer);
    scores[2] = DataUtil.readShort(Clock.memory, gaugeRecord);
    choice = 2;
    widget3 = scoreLabel(2);
    widget3.addOffset(28, 0);
    row.addElement(widget3);
    row.addElement(spacer);
    scores[3] = (DataUtil.readShort(Clock.memory, gatesRecord) * 10);
    choice = 3;
    widget3 = scoreLabel(3);

    widget3.addOffset(28, 0);
    row.addElement(widget3);
    panel.addRow(row, 40, true);

    panel.centerX(0, screenWidth);
    panel.centerY(topY, screenHeight - 11);

    screen.addChild(panel);
  }

  private void showTournamentMenu()
  {
    showScreen(6, 79, 55, 54);
    Vector items = new Vector(1);
    for (int i = 0; i < 2; i++) {
      Widget widget = new Widget();
      int textId;

      if (i == 0) {
        // Row 0 gets text 90 when the saved tournament has no event left and 88 otherwise.
        // loadSave restores the session, screenMode is set again, and advance plus nextEvent test
        // for the end; case 6 reloads cursor and phase before acting on them.
        loadSave(false);
        screenMode = 6;
        advance(true);
        choice = nextEvent(true);

        if ((phase == 3) && (choice == -1))
          textId = 90;
        else
          textId = 88;
      }
      else {
        textId = 89;
      }
      widget.initTextSimple(textId, 3, 0, 0);
      items.addElement(widget);
    }
    menu = new Widget();
    menu.initList(items, screenWidth * 2 / 5, -1, 16, bottomY - topY, true);
    menu.centerY(topY, bottomY);

    screen.addChild(menu);
  }

  private void showPlayerCount()
  {
    showScreen(7, 92, 55, 54);
    int i = 0;
    Vector items = new Vector(4);
    for (i = 0; i < 4; i++) {
      Widget widget = new Widget();
      widget.initTextSimple(numberId(i), 3, 0, 0);
      items.addElement(widget);
    }
    menu = new Widget();
    menu.initList(items, screenWidth / 3, -1, 16, bottomY - topY, true);
    menu.centerY(topY, bottomY);
    // Preselects the previous count.
    if (count != 0) {
      menu.scrollTo(count - 1);
    }
    screen.addChild(menu);
  }

  /**
   * The name slot at id 13 + cursor is edited in place, 10 bytes as saveGame stores them; a
   * leading byte 124 is cleared to 0 so the editor opens empty. Label and editor sit one font
   * height above and below the centre.
   */
  private void showNameEditor()
  {
    showScreen(8, 93, -1, 54);

    nameOffset = readOffset(nameId(cursor, true));

    if (Clock.memory[nameOffset] == 124)
    {
      Clock.memory[nameOffset] = 0;
    }
    Widget widget = new Widget();
    widget.initTextSimple(nameId(cursor, false), 3, -1, -1);
    widget.centerY(topY, bottomY);
    widget.setPosition(screenWidth / 4, widget.getY() - DataUtil.fontHeight(3));
    Widget editor = new Widget();
    editor.initCursorEdit(3, Clock.memory, nameOffset, 10, 52, 3, 42, -1, -1);

    editor.centerY(topY, bottomY);
    editor.setPosition(screenWidth / 4, editor.getY() + DataUtil.fontHeight(3));
    screen.addChild(widget);
    screen.addChild(editor);
  }

  private void showEventList() {
    int j = 54;

    if (hasNext == true) j = 57;
    showScreen(10, 100, 56, j);
    int i = 4;
    Vector items = new Vector(i);

    Widget widget = null;
    for (int k = 0; k < i; k++) {
      widget = new Widget();
      widget.initTextSimple(eventNameId(k), 3, 0, 0);
      items.addElement(widget);
    }
    menu = new Widget();

    // Row height comes from the last entry built.
    menu.initList(items, screenWidth / 5 - 8, -1, widget.getHeight() + 1, bottomY - topY, false);

    menu.centerY(topY, bottomY);

    screen.addChild(menu);
  }

  private void showInstructions() {
    // Each event has its own text pair; the right button becomes 57 in a tournament after resume.
    showScreen(11, eventNameId(choice), 56, (resultShown == true) && (tournament == true) ? 57 : 54);

    Widget widget = new Widget();
    int i = -1;
    int j = -1;
    int k = screenHeight - topY - 11;
    switch (choice) {
    case 0:
      i = 142; j = 143; break;
    case 1:
      i = 145; j = 146; break;
    case 2:
      i = 148; j = 149; break;
    case 3:
      i = 151; j = 152;
    }

    widget.initLabelText(i, 3, 1, topY + 5, screenWidth - 2, k, true, false, j);

    widget.centerY(topY, screenHeight - 11);

    screen.addChild(widget);
  }

  private void showReady()
  {
    int bottom = screenHeight - 11;

    // On the first player of round 0, mask and phase are set up. A tournament enables all 8
    // entrants (255); single play enables only the players, so count 3 gives 7. A single-player
    // tournament event other than 2 starts at phase 1 and runs two rounds before phase 3; the
    // others start at 2 and run one.
    if ((phase == 0) && (cursor == 0)) {
      if (tournament == true) mask = 255; else {
        mask = 0;
        for (int left = count; left > 0; left--) {
          mask <<= 1;
          mask |= 1;
        }
      }

      if ((choice != 2) && (tournament == true) && (count <= 1))
        phase = 1;
      else {
        phase = 2;
      }
      phaseMax = phase;
    }

    showScreen(12, -1, 56, 54);

    Widget widget = new Widget();
    DataUtil.setFont(0);
    widget.initTextWrap(eventNameId(choice), 0, 0, 5, screenWidth, DataUtil.fontHeight(0) * 2, true);

    screen.addChild(widget);
    int k = 5 + widget.getHeight();

    widget = new Widget();

    if (tournament == true) {
      switch (phase) {
      case 1:
        widget.initTextSimple(101, 0, 0, 0);
        break;
      case 2:
        widget.initTextSimple(102, 0, 0, 0);
        break;
      }
    }
    else {
      if (count > 1) {
        widget.initTextSimple(115, 0, 0, 0);
      }
      else {
        widget.initTextSimple(78, 0, 0, 0);
      }
    }

    widget.setPosition(-1, k);

    widget.centerX(0, screenWidth);
    screen.addChild(widget);
    k += widget.getHeight();

    int m = screenWidth;
    Widget scoreRowWidget = new Widget();
    scoreRowWidget.initBar(0, 0, screenWidth, 16, 16);

    Vector nameRow = new Vector(1);
    widget = new Widget();
    // The bottom row shows the name and value stored with the record. scores[0] is borrowed for
    // scoreLabel and restored, with events 0 and 3 scaled from tenths.
    int offset = readOffset(40 + choice);

    widget.initBytes(Clock.memory, offset + 2, 3, 0, 0);

    nameRow.addElement(widget);
    int j = widget.getWidth();

    int i2 = m - j;

    Vector valueRow = new Vector(1);
    int i3 = scores[0];
    scores[0] = (DataUtil.readShort(Clock.memory, offset) & 0xFFFF);

    if ((choice == 0) || (choice == 3)) {
      scores[0] *= 10;
    }
    widget = scoreLabel(0);
    scores[0] = i3;
    valueRow.addElement(widget);
    int i4 = widget.getWidth();

    i2 -= i4;
    // The width left after both cells, i2, is split in thirds to place them around the centre.
    scoreRowWidget.addRow(nameRow, -screenWidth / 2 + i2 / 3 + j / 2, true);

    scoreRowWidget.addRow(valueRow, screenWidth / 2 - i2 / 3 - i4 / 2, true);

    scoreRowWidget.centerX(0, screenWidth);
    bottom -= scoreRowWidget.getHeight();
    scoreRowWidget.setPosition(-1, bottom);

    screen.addChild(scoreRowWidget);

    widget = new Widget();
    widget.initTextSimple(85, 0, 0, 0);

    widget.centerX(0, screenWidth);
    bottom -= widget.getHeight();
    widget.setPosition(-1, bottom);
    screen.addChild(widget);

    widget = new Widget();

    widget.initTextSimple(nameId(cursor, true), 3, 0, 0);

    widget.centerX(0, screenWidth);

    // The current player's name is centred between the header lines and the label above the record
    // row.
    widget.centerY(k, bottom);

    screen.addChild(widget);
  }

  private void showStageSpinner()
  {
    showScreen(13, 133, 56, 54);

    Widget widget = new Widget();
    Vector row = new Vector(1);

    menu = new Widget();
    // Number editor over table 46; its value becomes startStage on confirm.
    menu.initNumber(3, Clock.memory, readOffset(46), -1, -1, 50, 38, 60, 1);

    row.addElement(menu);
    widget.initBar(-1, -1, screenWidth, menu.getHeight(), menu.getHeight());

    widget.addRow(row, 0, true);
    row = new Vector(1);
    Widget label = new Widget();
    label.initTextSimple(139, 3, -1, -1);
    row.addElement(label);
    widget.addRow(row, menu.getWidth() / 2 + 8, false);

    widget.centerX(0, screenWidth);
    widget.centerY(topY, bottomY);
    screen.addChild(widget);
  }

  /**
   * Shows the entrant at cursor with their result; inGame marks that this screen was seen. With
   * pending true and needsRedraw false, an auto-save starts.
   */
  private void showNewRecord(boolean pending)
  {
    pendingFlag = pending;
    inGame = true;
    showScreen(14, -1, 56, 57);

    Widget panel = new Widget();
    panel.initBar(-1, -1, screenWidth, 48, 16);
    Vector lines = new Vector(3);
    Widget widget = new Widget();
    widget.initTextSimple(105, 0, 0, 0);

    lines.addElement(widget);

    // Language 3 gets an extra text line.
    if (language == 3) {
      widget = new Widget();
      widget.initTextSimple(106, 0, 0, 0);
      lines.addElement(widget);
    }

    widget = new Widget();
    widget.initTextSimple(87, 0, 0, 0);
    lines.addElement(widget);
    widget = new Widget();
    widget.initBar(-1, -1, screenWidth, 16, 16);
    Vector nameRow = new Vector(1);
    nameRow.addElement(nameLabel(cursor));

    Vector valueRow = new Vector(1);
    valueRow.addElement(scoreLabel(cursor));

    widget.addRow(nameRow, 0, true);
    widget.addRow(valueRow, 40, true);

    lines.addElement(widget);

    panel.addRow(lines, 0, true);
    panel.centerX(0, screenWidth);
    panel.centerY(12, screenHeight - 11);

    screen.addChild(panel);

    if ((pending == true) && (needsRedraw == false)) {
      pendingTransition = 1;
    }
  }

  /**
   * With first true, resultShown is reset and buildScoreBoard may award medals; calls with false,
   * when stepping back, only rebuild the board.
   */
  private void showResults(boolean first)
  {
    if (first == true) {
      resultShown = false;
    }
    int i = 57;
    if (inGame && ((resultShown == false) || (tournament == false))) i = 54;
    showScreen(15, 103, 56, i);

    // Saved before buildScoreBoard clears bits, so a cancel can restore them.
    lastMask = mask;

    Widget board = buildScoreBoard(first, topY + 3);

    screen.addChild(board);

    // On the last turn of phase 2, each player is checked against the medal record; checkRecord
    // rewrites it on success, and the last player to beat it is kept.
    if ((first == true) && (phase == 2) && (nextCursor(true) == -1))
    {
      for (i = 0; i < count; i++) {
        if (checkRecord(i, true) == true) {
          medalRecordHolder = i;
        }
      }
    }
    if ((tournament == true) && (needsRedraw == false))
    {
      pendingTransition = 1;
    }
  }

  /**
   * Shows medalRecordHolder's name and its three medal counts, written as digits into that
   * entrant's slot.
   */
  private void showMedals()
  {
    showScreen(16, -1, 56, 54);

    Widget panel = new Widget();
    panel.initBar(-1, -1, screenWidth, 48, 16);

    Vector row = new Vector(3);
    Widget header = new Widget();
    header.initTextSimple(87, 0, 0, 0);

    row.addElement(header);

    Widget spacer = new Widget();
    spacer.initTextSimple(47, 3, 0, 0);

    row.addElement(spacer);
    row.addElement(spacer);

    panel.addRow(row, 0, false);
    row = new Vector(3);
    row.addElement(spacer);
    row.addElement(spacer);
    Widget widget = new Widget();
    widget.initTextSimple(nameId(medalRecordHolder, true), 3, 0, 0);

    row.addElement(widget);
    panel.addRow(row, 50, true);

    for (int i3 = 0; i3 < 3; i3++) {
      row = new Vector(3);
      widget = new Widget();
      widget.initSprite(43, i3 + 1, 0, 0);

      row.addElement(spacer);
      row.addElement(widget);
      widget = new Widget();

      // Picks the medal counter for rank i3 out of this player's medals.
      int i4 = medals[this.medalRecordHolder] >> 16 - (i3 << 3) & 0xFF;
      int i6 = readOffset(digitsId(this.medalRecordHolder)) + i3 * 3;
      String str1 = new String(Integer.toString(i4));
      Clock.memory[(i6 + str1.length())] = 0;
      for (int i7 = str1.length() - 1; i7 >= 0; i7--) {
        Clock.memory[(i6 + i7)] = (byte)str1.charAt(i7);
      }
      widget.initBytes(Clock.memory, i6, 3, 0, 0);

      row.addElement(widget);
      panel.addRow(row, 85 + i3 * 12, true);
    }

    panel.centerX(0, screenWidth);
    panel.centerY(topY, bottomY);
    header.centerX(0, screenWidth);
    screen.addChild(panel);
  }

  /**
   * Three medal sprites head the columns, then rows of names and counts for all 8 entrants in
   * medalOrder.
   */
  private void showMedalTable()
  {
    showScreen(17, 104, 56, this.resultShown ? 57 : 54);
    int i = topY;

    int[] order = medalOrder();

    Widget medal = null;
    for (int i2 = 0; i2 < 3; i2++) {
      medal = new Widget();
      medal.initSprite(43, i2 + 1, -1, -1);

      // x = 85 + 12 * column + 19 less half the sprite width, which centres each sprite on its
      // column.
      medal.setPosition(85 + 12 * i2 + 6 + 13 - medal.getWidth() / 2, i);

      screen.addChild(medal);
    }
    i += medal.getHeight();

    Widget table = new Widget();
    table.initBar(6, i, screenWidth, screenHeight - i - 11, 16);

    table.arrowOffset = -3;
    Vector row = new Vector(8);
    for (int i5 = 0; i5 < 8; i5++) {
      int i4 = order[i5];
      Widget widget = new Widget();
      widget.initTextSimple(nameId(i4, true), 3, 0, 0);
      row.addElement(widget);
    }
    table.addRow(row, 50, true);

    for (int i5 = 0; i5 < 3; i5++) {
      row = new Vector(8);
      for (int i6 = 0; i6 < 8; i6++) {
        int i4 = order[i6];
        Widget widget = new Widget();
        int i7 = medals[i4] >> 16 - (i5 << 3) & 0xFF;
        int i8 = readOffset(digitsId(i4)) + i5 * 3;
        String str = new String(Integer.toString(i7));
        Clock.memory[(i8 + str.length())] = 0;
        for (int i9 = str.length() - 1; i9 >= 0; i9--) {
          Clock.memory[(i8 + i9)] = (byte)str.charAt(i9);
        }

        widget.initBytes(Clock.memory, i8, 3, 0, 0);

        row.addElement(widget);
      }
      table.addRow(row, 98 + i5 * 12, true);
    }

    table.setIndent(0);

    screen.addChild(table);
  }

  private void showStandings() {
    int n = 0;

    showScreen(21, -1, 56, 54);

    int[] order = medalOrder();

    // first place held by one of the players
    int place;
    // place is the first position in medal order held by a player; with one player, it is that
    // player's place, shown as text 116 + place.
    for (place = 0; (place < 8) && (order[place] >= count); place++) {
    }

    Vector lines = new Vector(5);
    if ((place < 3) || (count > 1)) {
      Widget widget = new Widget();
      widget.initTextSimple(105, 0, 0, 0);

      lines.addElement(widget);

      n++;

      if (language == 3) {
        widget = new Widget();
        widget.initTextSimple(106, 0, 0, 0);
        lines.addElement(widget);
        n++;
      }
    }

    if (count > 1) {
      Widget widget = new Widget();
      widget.initTextSimple(111, 0, 0, 0);
      lines.addElement(widget);
      n++;

      widget = new Widget();
      widget.initTextSimple(112, 0, 0, 0);

      lines.addElement(widget);
      n++;
    } else {
      Widget rankLine = new Widget();
      rankLine.initTextSimple(116 + place, 0, 0, 0);

      Widget widget = new Widget();
      widget.initTextSimple(106, 0, 0, 0);

      lines.addElement(widget);

      n++;

      // Where the rank line goes depends on language: after 106 for 0 to 2, after 107 for 3 and
      // last for 4.
      if ((language == 0) || (language == 1) || (language == 2))
      {
        lines.addElement(rankLine);
        n++;
      }

      widget = new Widget();
      widget.initTextSimple(107, 0, 0, 0);
      lines.addElement(widget);
      n++;

      if (language == 3) {
        lines.addElement(rankLine);
        n++;
      }

      widget = new Widget();
      widget.initTextSimple(108, 0, 0, 0);

      lines.addElement(widget);
      n++;

      widget = new Widget();
      widget.initTextSimple(109, 0, 0, 0);
      lines.addElement(widget);
      n++;

      if ((language == 1) || (language == 3) || (language == 2))
      {
        widget = new Widget();
        widget.initTextSimple(110, 0, 0, 0);
        lines.addElement(widget);
        n++;
      }
      if (language == 4) {
        lines.addElement(rankLine);
        n++;
      }
    }

    // Walks medal order and lists each player with rank text 116 + position, skipping computer
    // entrants; with order 5, 0, … and count 1, player 0 gets text 117.
    int remaining = count;
    int i = 0;
    while (remaining-- > 0)
    {
      while (order[i] >= count) {
        i++;
      }

      int k = order[i];

      Widget rowWidget = new Widget();
      rowWidget.initBar(0, 0, screenWidth, 16, 16);

      Vector rankRow = new Vector(1);
      Vector nameRow = new Vector(1);
      Widget cell = new Widget();
      cell.initTextSimple(nameId(k, true), 3, 0, 0);

      nameRow.addElement(cell);

      cell = new Widget();
      cell.initTextSimple(116 + i, 3, 0, 0);
      rankRow.addElement(cell);

      rowWidget.addRow(nameRow, 0, true);
      rowWidget.addRow(rankRow, 40, true);

      lines.addElement(rowWidget);
      n++;
      i++;
    }

    Widget list = new Widget();
    // Rows are 14 pixels in the height left after 16; a height of 160 gives at most 10.
    int visible = Math.min((screenHeight - 5 - 11) / 14, n);

    list.initBar(-1, -1, screenWidth, 14 * visible + 2, 14);

    list.addRow(lines, 0, true);

    list.centerX(0, screenWidth);

    list.centerY(5, screenHeight - 11);

    screen.addChild(list);
  }

  /**
   * Two rows; handleMenuKey case 18 opens help text for row 0 and the about text for row 1.
   */
  private void showHelpMenu()
  {
    showScreen(18, 82, 55, 54);
    int i = 2;

    Vector items = new Vector(i);
    for (int k = 0; k < i; k++) {
      Widget widget = new Widget();
      widget.initTextSimple(k == 0 ? 83 : 84, 3, 0, 0);
      items.addElement(widget);
    }
    menu = new Widget();
    menu.initList(items, screenWidth / 4, -1, 16, bottomY - topY, true);
    menu.centerY(topY, bottomY);

    screen.addChild(menu);
  }

  private void showHelpText()
  {
    showScreen(19, 83, -1, 54);
    Widget widget = new Widget();
    widget.initLabelText(141, 3, 1, topY + 5 + 5, screenWidth - 2, screenHeight - topY - 5 - 11 - 12, false, false, 152);

    screen.addChild(widget);
  }

  private void showAbout()
  {
    showScreen(20, 84, -1, 54);
    Widget widget = new Widget();
    widget.initLabelText(50, 3, 1, topY + 5 + 5, screenWidth - 2, screenHeight - topY - 5 - 11 - 12, false, false, 51);

    screen.addChild(widget);
  }

  /**
   * Every screen starts here: buffered keys are cleared, screenMode is set, and a fresh root gets
   * the background, an optional title and two buttons. topY and bottomY are set for the show
   * methods.
   */
  private void showScreen(int screenId, int title, int horizontal, int vertical) {
    Clock.clearKeyBuffer();

    screenMode = screenId;

    screen = new Widget();
    screen.initMenu();

    if (screenId == 0) {
      Widget widget = new Widget();
      widget.initFill(0, 0, 0);
      screen.addChild(widget);
    } else if (screenId == 1) {
      Widget widget = new Widget();
      widget.initFill(0, 0, 0);
      screen.addChild(widget);
    } else {
      Widget widget1 = new Widget();
      Widget widget2 = new Widget();
      Widget widget3 = new Widget();
      Widget widget4 = new Widget();
      Widget widget5 = new Widget();
      Widget widget6 = new Widget();
      // The background splits at 5/8 of the width and 5/6 of the height; 128 by 160 gives a
      // 10-pixel divider at x 80 and a floor from y 133.
      int i = screenWidth * 5 / 8;
      int j = screenHeight * 5 / 6;
      widget1.initFilled(0, 0, i, j, 101, 49, 124);
      widget2.initFilled(i + 10, 0, screenWidth, j, 127, 74, 66);
      widget3.initFilled(i, 0, 10, j, 81, 71, 72);

      widget4.initFilled(0, j, screenWidth, screenHeight, 89, 49, 37);

      widget5.initSprite(5, 0, -1, -1);
      widget5.setPosition(7, j + 10 - widget5.getHeight());

      // bottomY is the y of widget6 placed at j + 14 less its height, plus 3.
      widget6.setPosition(7, j + 14 - widget6.getHeight());
      this.bottomY = (widget6.getY() + 3);

      screen.addChild(widget1);
      screen.addChild(widget2);
      screen.addChild(widget3);
      screen.addChild(widget4);
      screen.addChild(widget5);
    }

    if (title != -1) {
      Widget border = new Widget();
      Widget background = new Widget();
      Widget titleWidget = new Widget();
      // The title bar is one font height plus 3 tall, and content starts 2 pixels below it.
      int j = DataUtil.fontHeight(0) + 3;
      border.initFilled(-2, 0, screenWidth + 1 + 1, j + 1, 239, 204, 62);

      background.initFilled(0, 0, screenWidth + 1 - 1, j - 1, 62, 180, 254);

      titleWidget.initTextRes(title, 0, 2, -1, screenWidth + 1 - 3, true);

      screen.addChild(border);
      screen.addChild(background);
      screen.addChild(titleWidget);

      this.topY = (j + 2);
    }
    else {
      this.topY = 0;
    }
    // horizontal goes to the button built with true and vertical to the one built with false; -1
    // is passed on unchanged.
    Widget leftButton = new Widget();
    Widget rightButton = new Widget();
    leftButton.initButton(true, horizontal);
    rightButton.initButton(false, vertical);
    screen.addChild(leftButton);
    screen.addChild(rightButton);
  }

  /**
   * Builds the ranking table from scores. Entrants tied on value share a rank, and entries holding
   * Integer.MIN_VALUE are left out. On the final pass (phase 2, with a save and no next player),
   * ranks 0 to 2 get medal sprites and, if award is true, are counted into medals. A tie at the
   * last medal rank may push the medal count past 3. Ranks 4 and up are dropped from mask there.
   */
  private Widget buildScoreBoard(boolean award, int top)
  {
    int[] order = new int[8];
    int[] values = new int[8];
    for (int i9 = 7; i9 >= 0; i9--) {
      values[i9] = scores[i9];
      order[i9] = i9;
    }
    // Orders entrants by value; on screen 15 with events 0 or 3, the lowest value comes first.
    sortByValue(order, values);

    Widget board = new Widget();

    int i1 = screenHeight - top - 11;

    i1 -= 2;
    board.initBar(screenWidth / 2, -1, screenWidth, i1, 16);

    board.centerY(top, screenHeight - 11);

    Vector rankColumn = new Vector(8);
    Vector nameColumn = new Vector(8);
    Vector valueColumn = new Vector(8);
    int rank = 0;
    int awarded = 0;
    int lastMedal = 0;
    for (int i4 = 0; i4 < 8; i4++)
    {
      int player = order[i4];

      // Rank rises only when the value differs from the previous one, so 90, 90, 70 give ranks 0,
      // 0, 1.
      if ((i4 != 0) &&
        (scores[order[i4]] != scores[order[(i4 - 1)]])) {
        rank++;
      }

      if (scores[player] != -2147483648) {
        if ((rank >= 4) && (nextCursor(true) == -1)) {
          mask &= ~(1 << player);
        }

        Widget rankWidget = new Widget();

        // Medals go out only on the last turn of phase 2 in a tournament. awarded counts medal
        // rows, and a row tied with the last medal rank also gets one.
        if ((rank >= 0) && (rank < 3) && (nextCursor(true) == -1) && (phase == 2) && (tournament == true) && ((awarded < 3) || (rank == lastMedal)))
        {
          if (award == true) addMedal(player, rank);
          lastMedal = rank;
          awarded++;
          rankWidget.initSprite(43, rank + 1, 0, 0);
        } else {
          rankWidget.initTextSimple(numberId(rank), 3, 0, 0);
        }

        rankColumn.addElement(rankWidget);
        nameColumn.addElement(nameLabel(player));
        valueColumn.addElement(scoreLabel(player));
      }
    }

    board.addRow(nameColumn, -47, false);
    board.addRow(rankColumn, -55, true);
    board.addRow(valueColumn, 45, true);

    board.setIndent(1);
    return board;
  }

  private Widget nameLabel(int index)
  {
    Widget widget = new Widget();
    widget.initTextSimple(nameId(index, true), 3, 0, 0);

    return widget;
  }

  /**
   * Events 1 and 2 become decimal digits in the entrant's digit slot; events 0 and 3 go through
   * formatTime into its time slot. The slot is rewritten on each call.
   */
  private Widget scoreLabel(int index)
  {
    Widget widget = new Widget();
    int textId = 0;
    int value = scores[index];

    if ((choice != 0) && (choice != 3))
    {
      String str1 = new String(Integer.toString(value));

      int offset = readOffset(digitsId(index));
      Clock.memory[(offset + str1.length())] = 0;
      for (int i7 = str1.length() - 1; i7 >= 0; i7--) {
        Clock.memory[(offset + i7)] = (byte)str1.charAt(i7);
      }

      textId = digitsId(index);
    }
    else {
      textId = timeId(index);
      formatTime(Clock.memory, readOffset(textId), value);
    }
    widget.initTextSimple(textId, 3, 0, 0);

    return widget;
  }

  /**
   * Entrant indices sorted by packScore of their medals, best first; its callers run on screens 17
   * and 21, so sortByValue takes the descending branch.
   */
  private int[] medalOrder()
  {
    int[] order = new int[8];
    int[] values = new int[8];
    for (int i7 = 7; i7 >= 0; i7--) {
      values[i7] = packScore(medals[i7]);
      order[i7] = i7;
    }
    sortByValue(order, values);
    return order;
  }

  /**
   * Writes four digits into a fixed template and leaves bytes 1 and 4 as they are. The first digit
   * counts 60000 and wraps above 9, the two-digit field counts 1000 up to 59, and the last counts
   * 100; 83450 gives 1, 23 and 4.
   */
  public static final void formatTime(byte[] memory, int offset, int value)
  {
    int h = value / 60000 % 10;
    int m = value % 60000 / 1000;
    int s = value % 1000 / 100;

    memory[(offset + 0)] = (byte)(48 + h);
    memory[(offset + 2)] = (byte)(48 + m / 10);
    memory[(offset + 3)] = (byte)(48 + m % 10);
    memory[(offset + 5)] = (byte)(48 + s);
  }

  /**
   * Checks entrant index against the stored record and overwrites it when beaten. If medalRecord is
   * true, the medal record under id 39 is compared using packScore. Otherwise the record for the
   * current choice is compared: lower is better for choice 0 and 3, with the record kept in
   * tenths, and higher is better for the others. On success the entrant's 10 name bytes are copied
   * in after the value.
   */
  private boolean checkRecord(int index, boolean medalRecord)
  {
    boolean beaten = false;
    short a1 = -1;
    short a2 = -1;

    int offset = 0;
    int k = 0;

    int l = 0;

    if (medalRecord == true) {
      offset = readOffset(39);
      k = 4;

      int i = DataUtil.readShort(Clock.memory, offset);
      i <<= 16;
      i |= DataUtil.readShort(Clock.memory, offset + 2) & 0xFFFF;
      i = packScore(i);

      int j = medals[index];
      j = packScore(j);
      if (j > i) {
        beaten = true;
        a1 = (short)(medals[index] >>> 16);
        a2 = (short)(medals[index] & 0xFFFF);
      }
    } else {
      offset = readOffset(40 + choice);
      k = 2;

      int j = DataUtil.readShort(Clock.memory, offset) & 0xFFFF;

      // l marks the lower-is-better events 0 and 3. Their record is in tenths, so a result must be
      // below ten times it; a record of 5300 against 52000 is beaten, and 5200 is stored.
      if ((choice == 0) || (choice == 3)) {
        l = 1;
      } else {
        l = 0;
      }

      if (l != 0) {
        beaten = (scores[index] < j * 10) && (scores[index] != -2147483648);
      }
      else {
        beaten = scores[index] > j;
      }

      if ((beaten == true) && (l != 0)) {
        a1 = (short)(scores[index] / 10);
      } else {
        a1 = (short)scores[index];
      }
    }
    if (beaten == true) {
      DataUtil.writeShort(Clock.memory, offset, a1);

      // a2 stays -1 for event records, so only one short is written there.
      if (a2 != -1) {
        DataUtil.writeShort(Clock.memory, offset + 2, a2);
      }

      // The name copy starts k bytes after the value.
      int i1 = readOffset(nameId(index, true));
      for (int i2 = 0; i2 < 10; i2++) {
        Clock.memory[(offset + i2 + k)] = Clock.memory[(i1 + i2)];
      }
    }

    return beaten;
  }

  /**
   * Folds the three medal counts of a medals word into a weight of 3 per gold, 2 per silver and 1
   * per bronze, and puts it in the top byte so ranking by value sorts on weight first. Example:
   * value 0x010203 gives 1*3 + 2*2 + 3 = 10, so 0x0A010203 is returned. Counts are taken as 8 bits
   * each, and a weight above 127 makes the result negative.
   */
  private int packScore(int value)
  {
    int a1 = 0;
    int a2 = 0;

    a1 = (value >> 16 & 0xFF) * 3 + (value >> 7 & 0xFE) + (value & 0xFF);
    a1 <<= 24;

    a2 = a1 | value;
    return a2;
  }

  /**
   * Exchange sort over order: each earlier slot a1 is swapped with the later slot a2 when a2's
   * value should come first, leaving the best first. On screen 15 for events 0 and 3 lower values
   * win and Integer.MIN_VALUE sinks to the end; otherwise higher values win.
   */
  private void sortByValue(int[] order, int[] values)
  {
    for (int a2 = order.length - 1; a2 > 0; a2--) {
      for (int a1 = a2 - 1; a1 >= 0; a1--)
      {
        int a4 = 0;
        if ((screenMode == 15) && ((choice == 0) || (choice == 3))) {
          a4 = (((values[order[a2]] < values[order[a1]]) && (values[order[a2]] != -2147483648)) || (values[order[a1]] == -2147483648))
            ? 1 : 0;
        }
        else {
          a4 = values[order[a2]] > values[order[a1]] ? 1 : 0;
        }

        if (a4 == 0) continue; int a3 = order[a2];
        order[a2] = order[a1];
        order[a1] = a3;
      }
    }
  }

  /**
   * Adds one to the 8-bit medal counter for the given rank inside medals[index]. Rank 0 sits in
   * bits 16..23, rank 1 in 8..15 and rank 2 in 0..7. A counter at 255 carries into the next field
   * up.
   */
  private void addMedal(int index, int shift)
  {
    int a1 = medals[index];
    int a2 = 16 - (shift << 3);
    // -16711681 shifted right by 0, 8 or 16 with sign fill gives a mask that clears only the
    // counter being replaced; the counter plus one is then ORed back.
    medals[index] = ((a1 >> a2 & 0xFF) + 1 << a2 | a1 & -16711681 >> 16 - a2);
  }

  private void clearMedals() {
    int i = 0;
    for (i = 0; i < 8; i++)
    {
      medals[i] = 0;
    }
  }

  /**
   * Ids above 52 are offset by language*100, so each of those resource tables exists once per
   * language value. Ids 52 and below are shared.
   */
  public static final int readOffset(int id)
  {
    if (id > 52) {
      id += language * 100;
    }
    return DataUtil.findOffset(Clock.memory, 0, id);
  }

  /**
   * Rank text ids 5 + index, also used for the player-count list.
   */
  private int numberId(int index)
  {
    return 5 + index;
  }

  /**
   * Index of the string for an entrant. Players below count use 13+ (nameSlot) or 94+, and other
   * entrants use 62+ in both cases.
   */
  private int nameId(int index, boolean nameSlot)
  {
    if (index < count) {
      if (nameSlot == true) {
        return 13 + index;
      }
      return 94 + index;
    }

    return 62 + index;
  }

  private int timeId(int index)
  {
    return 28 + index;
  }

  private int digitsId(int index)
  {
    return 19 + index;
  }

  /**
   * Event title ids 71 to 74; showRecords uses the same ids.
   */
  private int eventNameId(int index)
  {
    return 71 + index;
  }

  /**
   * Per-event min, max and range for the computer results.
   */
  private void fillComputerScores()
  {
    switch (choice)
    {
    case 0:
      shuffleScores(-8000, 65000, 5000);
      break;
    case 1:
      shuffleScores(300, 1650, 250);
      break;
    case 2:
      shuffleScores(0, 47, 10);
      break;
    case 3:
      shuffleScores(-10000, 62000, 8000);
      break;
    }
  }

  private void shuffleScores(int min, int max, int range) {
    int i = 0;

    if (range == 0) {
      range = 1;
    }

    // When no mask bit lies below cursor, the current player is the first active one, so every
    // other result is cleared for a new round; mask 0b1110 with cursor 1 survives the shifts
    // unchanged.
    if (mask >>> cursor << cursor == mask)
    {
      for (int j = 0; j < 8; j++)
        if (j != cursor) {
          scores[j] = -2147483648;
        }
    }

    i = mask;
    int k = 0;
    int l = 0;
    int j = 0;

    // l counts all mask bits, and k those among the first count entrants.
    for (j = 0; j < 8; j++)
    {
      l += (i & 1);
      i >>>= 1;
      if (j + 1 == count) k = l;
    }
    // Quota of computer results due by this turn. With mask 255 and count 2, cursor 0 gives 1 * 8
    // / 2 - 1 = 3, and cursor 1 gives 6, so 3 more are filled because filled slots are skipped.
    // Cursor -1 asks for all l.
    if (cursor != -1) {
      i = (cursor + 1) * l / k - (cursor + 1);
    } else {
      i = l;
    }
    // Entrants outside mask met before the quota runs out are set to Integer.MIN_VALUE.
    for (j = 0; (j < 8) && (i > 0); j++)
      if ((mask >> j & 0x1) != 0)
      {
        if ((scores[j] == -2147483648) && (j >= count)) {
          // Value is max plus random % range, which can be negative, so it lies within range - 1
          // of max; min is added once phase passes phaseMax, and negatives become 0. Event 1's
          // first round gives 1650 ± 249.
          int m = min * (phase - phaseMax) + max + random
            .nextInt() % range;

          if (m < 0) {
            m = 0;
          }
          scores[j] = m;
          i--;
        }
      }
      else scores[j] = -2147483648;
  }

  /**
   * Clears results of active entrants before only computer results are drawn.
   */
  private void clearScores() {
    int i = 0;
    for (i = 0; i < 8; i++)
      if ((mask >> i & 0x1) != 0)
      {
        scores[i] = -2147483648;
      }
  }

  /**
   * When no further player is found, the cursor wraps to the first (or last) active player and
   * phase moves by one; -1 or anything above 3 becomes 3. A cursor already at -1 stays -1.
   */
  private void advance(boolean next)
  {
    boolean isValid = cursor != -1;

    cursor = nextCursor(next);

    if (cursor == -1) {
      if (isValid) {
        cursor = firstCursor(next);
      }
      phase += (next ? 1 : -1);

      if ((phase == -1) || (phase > 3))
        phase = 3;
    }
  }

  /**
   * Searches only players, below count, for the next set mask bit after or before cursor; -1 when
   * none exists or cursor is -1.
   */
  private int nextCursor(boolean valid)
  {
    int a1 = 0;

    if (cursor == -1) {
      return -1;
    }
    if (valid) {
      for (a1 = cursor + 1; a1 < count; a1++) {
        if ((mask >>> a1 & 0x1) != 0) {
          return a1;
        }
      }

      a1 = -1;
    } else if (!valid) {
      for (a1 = cursor - 1; a1 >= 0; a1--) {
        if ((mask >>> a1 & 0x1) != 0) {
          return a1;
        }
      }

      a1 = -1;
    }

    return a1;
  }

  /**
   * First player with a mask bit, or the last one when first is false; -1 when none.
   */
  private int firstCursor(boolean first)
  {
    int i = -1;
    int j = 0;

    if (first) {
      for (j = 0; j < count; j++) {
        if ((mask >>> j & 0x1) != 0) {
          i = j;
          break;
        }
      }

      if (j == count) {
        return -1;
      }

      return i;
    } else {
      for (j = count - 1; j >= 0; j--) {
        if ((mask >>> j & 0x1) != 0) {
          i = j;
          break;
        }
      }

      if (j < 0) {
        return -1;
      }

      return i; }
  }

  /**
   * Next or previous event in a tournament; -1 outside one or past 0 to 3.
   */
  private int nextEvent(boolean next)
  {
    int n = -1;

    if ((choice == -1) || (tournament == false))
    {
      return -1;
    }

    if (next) n = choice + 1; else {
      n = choice - 1;
    }

    if ((n < 0) || (n >= 4)) {
      return -1;
    }
    return n;
  }

  /**
   * The old array is dropped and gc requested before the new one is made, so cached images can be
   * collected before new ones load.
   */
  public static final void clearAll()
  {
    imageCache = null;
    System.gc();
    imageCache = new Image[50];
  }

  private void releaseResources()
  {
    screen = null;
    menu = null;
    clearAll();
  }

  /**
   * Maps a sprite id to an image file and two size arguments for Sprite. Images are cached by
   * sprite id, so 24 and 25 load the same file into two slots; an unknown id returns null.
   */
  public static final Sprite createSprite(int spriteId)
  {
    Sprite sprite = null;

    switch (spriteId) {
    case 43:
      sprite = new Sprite(loadImage(spriteId, "/O28.png"), 8, 16);
      break;
    case 21:
      sprite = new Sprite(loadImage(spriteId, "/O14.png"), 39, 29);
      break;
    case 10:
      sprite = new Sprite(loadImage(spriteId, "/O31.png"), 49, 25);
      break;
    case 12:
      sprite = new Sprite(loadImage(spriteId, "/O5.png"), 22, 47);
      break;
    case 18:
      sprite = new Sprite(loadImage(spriteId, "/O9.png"), 6, 5);
      break;
    case 29:
      sprite = new Sprite(loadImage(spriteId, "/O10.png"), 62, 102);
      break;
    case 16:
      sprite = new Sprite(loadImage(spriteId, "/O1.png"), 17, 17);
      break;
    case 24:
      sprite = new Sprite(loadImage(spriteId, "/O16.png"), 27, 30);
      break;
    case 42:
      sprite = new Sprite(loadImage(spriteId, "/O36.png"), 11, 11);
      break;
    case 35:
      sprite = new Sprite(loadImage(spriteId, "/O11.png"), 33, 14);
      break;
    case 15:
      sprite = new Sprite(loadImage(spriteId, "/O43.png"), 15, 15);
      break;
    case 17:
      sprite = new Sprite(loadImage(spriteId, "/O7.png"), 3, 3);
      break;
    case 7:
      sprite = new Sprite(loadImage(spriteId, "/M7.png"), 12, 7);
      break;
    case 5:
      sprite = new Sprite(loadImage(spriteId, "/M8.png"), 62, 83);
      break;
    case 11:
      sprite = new Sprite(loadImage(spriteId, "/S1.png"), 72, 57);
      break;
    case 23:
      sprite = new Sprite(loadImage(spriteId, "/S6.png"), 40, 52);
      break;
    case 34:
      sprite = new Sprite(loadImage(spriteId, "/O22.png"), 14, 6);
      break;
    case 32:
      sprite = new Sprite(loadImage(spriteId, "/O21.png"), 42, 34);
      break;
    case 22:
      sprite = new Sprite(loadImage(spriteId, "/O25.png"), 26, 46);
      break;
    case 31:
      sprite = new Sprite(loadImage(spriteId, "/O27.png"), 53, 31);
      break;
    case 30:
      sprite = new Sprite(loadImage(spriteId, "/O24.png"), 28, 17);
      break;
    case 25:
      sprite = new Sprite(loadImage(spriteId, "/O16.png"), 27, 30);
      break;
    case 28:
      sprite = new Sprite(loadImage(spriteId, "/S4.png"), 15, 16);
      break;
    case 33:
      sprite = new Sprite(loadImage(spriteId, "/O33.png"), 25, 16);
      break;
    case 19:
      sprite = new Sprite(loadImage(spriteId, "/O35.png"), 46, 46);
      break;
    case 20:
      sprite = new Sprite(loadImage(spriteId, "/O18.png"), 39, 55);
      break;
    case 36:
      sprite = new Sprite(loadImage(spriteId, "/O34.png"), 35, 13);
      break;
    case 37:
      sprite = new Sprite(loadImage(spriteId, "/O12.png"), 32, 15);
      break;
    case 39:
      sprite = new Sprite(loadImage(spriteId, "/S2.png"), 51, 64);
      break;
    case 38:
      sprite = new Sprite(loadImage(spriteId, "/O8.png"), 35, 10);
      break;
    case 40:
      sprite = new Sprite(loadImage(spriteId, "/O19.png"), 50, 36);
      break;
    case 44:
      sprite = new Sprite(loadImage(spriteId, "/S3.png"), 13, 8);
      break;
    case 27:
      sprite = new Sprite(loadImage(spriteId, "/O20.png"), 61, 24);
      break;
    case 45:
      sprite = new Sprite(loadImage(spriteId, "/S5.png"), 10, 11);
      break;
    case 41:
      sprite = new Sprite(loadImage(spriteId, "/O26.png"), 128, 41);
      break;
    case 26:
      sprite = new Sprite(loadImage(spriteId, "/O17.png"), 26, 33);
      break;
    case 14:
      sprite = new Sprite(loadImage(spriteId, "/O13.png"), 128, 21);
      break;
    }
    return sprite;
  }

  /**
   * Loads once per id; an IOException leaves the slot null, so the next call tries again.
   */
  public static final Image loadImage(int imgId, String fileName)
  {
    if (imageCache[imgId] == null) {
      try {
        imageCache[imgId] = Image.createImage(fileName);
      }
      catch (IOException exception)
      {
      }
    }

    return imageCache[imgId];
  }

  /**
   * Fills saveBuffer in the order loadSave reads it and, if allFlag, replaces the store with it.
   * deleteFlag true writes only the language and the records.
   */
  private void saveGame(boolean allFlag, boolean deleteFlag)
  {
    int i;
    bufferPos = 0;
    writeInt(language);

    for (i = 0; i < 14; i++) {
      saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(39) + i)];
    }
    // The four event tables are interleaved byte by byte in the order 40, 42, 41, 43, as loadSave
    // reads them.
    for (i = 0; i < 12; i++) {
      saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(40) + i)];
      saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(42) + i)];
      saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(41) + i)];
      saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(43) + i)];
    }
    if (deleteFlag == false) {
      saveBuffer[(bufferPos++)] = (byte)(inGame ? 1 : 0);

      saveBuffer[(bufferPos++)] = (byte)(SoundManager.enabled ? 1 : 0);

      writeInt(screenMode);
      for (i = 0; i < 8; i++) {
        writeInt(scores[i]);
        writeInt(medals[i]);
      }
      writeInt(mask);
      writeInt(lastMask);
      writeInt(count);
      // count names of 10 bytes each, at an 11-byte stride from table 13.
      for (i = 0; i < count; i++) {
        for (int j = 0; j < 10; j++) {
          saveBuffer[(bufferPos++)] = Clock.memory[(readOffset(13) + 11 * i + j)];
        }
      }
      writeInt(cursor);
      writeInt(choice);
      writeInt(phase);
      saveBuffer[(bufferPos++)] = (byte)(hasNext ? 1 : 0);
    }

    // The store is deleted and recreated, so its single record gets id 1, which loadSave reads;
    // all errors are ignored.
    if (allFlag) {
      try {
        RecordStore.deleteRecordStore("SouthParkVodaphone");
      } catch (RecordStoreNotFoundException notFound) {
      }
      catch (Exception exception) {
      }
      RecordStore store = null;
      try {
        store = RecordStore.openRecordStore("SouthParkVodaphone", true);
        store.addRecord(saveBuffer, 0, 238);
      } catch (RecordStoreFullException full) {
      } catch (RecordStoreException storeException) {
      } catch (Exception exception) {
      }
      finally {
        try {
          if (store != null)
            store.closeRecordStore();
        }
        catch (RecordStoreException storeException) {
        } catch (Exception exception) {
        }
      }
    }
  }

  /**
   * Little-endian: 300 gives 44, 1, 0, 0.
   */
  private void writeInt(int value)
  {
    saveBuffer[(bufferPos++)] = (byte)(value & 0xFF);
    saveBuffer[(bufferPos++)] = (byte)(value >> 8 & 0xFF);
    saveBuffer[(bufferPos++)] = (byte)(value >> 16 & 0xFF);
    saveBuffer[(bufferPos++)] = (byte)(value >> 24 & 0xFF);
  }

  /**
   * firstFlag reads record 1 into the buffer; fields are then parsed from the buffer in saveGame's
   * order. A missing store returns false with nothing changed; other errors delete the store and
   * parse the buffer as it stands. It returns true whenever it parses.
   */
  private boolean loadSave(boolean firstFlag)
  {
    int i;
    if (firstFlag) {
      RecordStore store = null;
      try {
        try {
          store = RecordStore.openRecordStore("SouthParkVodaphone", false);
          store.getRecord(1, saveBuffer, 0);
        } finally {
          if (store != null)
            store.closeRecordStore();
        }
      } catch (RecordStoreNotFoundException notFound) {
        return false;
      }
      catch (RecordStoreFullException full) {
      } catch (Exception exception) {
        try {
          RecordStore.deleteRecordStore("SouthParkVodaphone");
        } catch (RecordStoreException storeException) {
        }
      }
    }
    bufferPos = 0;
    language = readInt();

    for (i = 0; i < 14; i++) {
      Clock.memory[(readOffset(39) + i)] = saveBuffer[(bufferPos++)];
    }
    for (i = 0; i < 12; i++) {
      Clock.memory[(readOffset(40) + i)] = saveBuffer[(bufferPos++)];
      Clock.memory[(readOffset(42) + i)] = saveBuffer[(bufferPos++)];
      Clock.memory[(readOffset(41) + i)] = saveBuffer[(bufferPos++)];
      Clock.memory[(readOffset(43) + i)] = saveBuffer[(bufferPos++)];
    }
    inGame = (saveBuffer[(bufferPos++)] == 1);
    SoundManager.enabled = (saveBuffer[(bufferPos++)] == 1);

    screenMode = readInt();
    for (i = 0; i < 8; i++) {
      scores[i] = readInt();
      medals[i] = readInt();
    }
    mask = readInt();
    lastMask = readInt();
    count = readInt();
    for (i = 0; i < count; i++) {
      for (int j = 0; j < 10; j++) {
        Clock.memory[(readOffset(13) + 11 * i + j)] = saveBuffer[(bufferPos++)];
      }
    }
    cursor = readInt();
    choice = readInt();
    phase = readInt();
    hasNext = (saveBuffer[(bufferPos++)] == 1);

    return true;
  }

  /**
   * Reverse of writeInt, low byte first.
   */
  private int readInt()
  {
    int value = 0;

    value = saveBuffer[(bufferPos + 3)] & 0xFF; value <<= 8;
    value |= saveBuffer[(bufferPos + 2)] & 0xFF; value <<= 8;
    value |= saveBuffer[(bufferPos + 1)] & 0xFF; value <<= 8;
    value |= saveBuffer[bufferPos] & 0xFF;

    bufferPos += 4;

    return value;
  }

  /**
   * Builds text 125 at one fifth of the height and a body text in a band starting at two fifths.
   */
  public static final Widget buildPauseMenu(int textId, int moreTextId)
  {
    Widget hud = new Widget();
    hud.initMenu();

    Widget header = new Widget();
    DataUtil.setFont(3);
    header.initTextSimple(125, 0, -1, screenHeight / 5 - DataUtil.fontHeight(3) / 2 - 4);

    header.centerX(0, screenWidth);
    hud.addChild(header);

    Widget body = new Widget();
    body.initLabelText(textId, 3, 5, screenHeight * 2 / 5 + 4, screenWidth - 10, screenHeight * 2 / 5 - 8, true, false, moreTextId);

    hud.addChild(body);

    return hud;
  }

  /**
   * Centred text 126 on an empty root.
   */
  public static final Widget buildQuitQuestion()
  {
    Widget blank = new Widget();
    blank.initMenu();

    Widget label = new Widget();
    DataUtil.setFont(0);
    label.initTextSimple(126, 0, -1, -1);

    label.centerX(0, screenWidth);
    label.centerY(0, screenHeight);
    blank.addChild(label);

    return blank;
  }

  public static final void playSound(int soundId)
  {
    SoundManager.play(soundId, 0);
  }
}
