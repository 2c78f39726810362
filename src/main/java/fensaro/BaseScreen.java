package fensaro;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.SoundManager;
import javax.microedition.lcdui.Graphics;

/**
 * Shared screen state machine: 0 waiting for start, 1 intro, 2 round intro, 3 gameplay, 4 round
 * result, 5 game over. Subclasses supply the drawing, input and per-state logic.
 */
public abstract class BaseScreen
{
    // ==========================================
    // CONSTANTS & CONFIG
    // ==========================================

    // Key codes matched per level (powers of two).
    protected static final int[] levelKeys = { 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192 };

    // ==========================================
    // ASSETS & UI ELEMENTS
    // ==========================================
    protected int state = -1;
    /**
     * Milliseconds spent in the current state, reset by setState.
     */
    protected int stateTicks = 0;
    protected int screenHeight;
    protected int screenWidth;

    protected boolean paused = false;
    protected boolean askingQuit = false;
    protected boolean finished = false;
    protected boolean aborted = false;

    protected Widget[] messages;

    protected Widget pauseMenu;
    protected Widget quitQuestion;
    protected Widget leftButton;
    protected Widget rightButton;

    // --- Configuration Flags (Overridable) ---
    protected int helpId;
    protected int helpEndId;
    protected int stateDuration = 1500;

    // Layout Configuration
    protected boolean showBottomBar = false;
    protected int layoutNum = 1;
    protected int layoutDen = 4;

    // Sounds config
    protected int startSound = -1;
    protected int roundSound = -1;
    protected int gameplaySound = -1;
    protected boolean replayGameplaySound = false;

    // ==========================================
    // CONSTRUCTOR & LIFECYCLE
    // ==========================================

    abstract protected void initConfig();

    public BaseScreen()
    {
        // Called before the subclass constructor body runs, so subclass fields set here may be
        // overwritten by their own initializers.
        initConfig();

        // Initialize Core systems immediately (needed for dimensions)
        Clock.init();
        this.screenHeight = Clock.getScreenHeight();
        this.screenWidth = Clock.getScreenWidth();

        // Initialize Common Menus

        // Soft key buttons
        leftButton = new Widget();
        leftButton.initButton(true, 125);
        rightButton = new Widget();
        rightButton.initButton(false, -1);
        // The right button stays null until a pause creates it again.
        rightButton = null;

        // Pause Menu
        pauseMenu = GameController.buildPauseMenu(helpId, helpEndId);

        // Quit question
        quitQuestion = GameController.buildQuitQuestion();

        // Message Container
        messages = new Widget[2];
    }

    // Entry point called by the main thread/loop
    public final void render(Graphics g)
    {
        paint(g);
        paintMessages(g);
        if(this.paused == true)
        {
            paintPause(g);
        }
        // The soft key buttons are hidden on the game-over screen.
        if(this.state != 5 && leftButton != null)
        {
            leftButton.paint(g);
        }
        if(this.state != 5 && rightButton != null)
        {
            rightButton.paint(g);
        }
    }

    abstract protected void paint(Graphics g);

    // ==========================================
    // COMMON LOGIC (Messages & Pause)
    // ==========================================

    protected final void paintMessages(Graphics g)
    {
        if(paused) return;

        // Allow subclass to update text
        updateMessages();

        if(messages[0] != null)
        {
            // Only the first message auto-hides, and only during gameplay.
            if(state == 3 && stateTicks > stateDuration)
                messages[0] = null; // Auto-hide messages after duration
        }

        // Draw both Messages (if active)
        for(int i = 0; i < 2; i++)
        {
            if(messages[i] != null)
            {
                int displayY;
                int yScreenPercent = screenHeight * layoutNum / layoutDen;
                if(i == 0)
                {
                    // The first message sits one text row above the split line, moved down 4 px;
                    // the second sits on it.
                    displayY = yScreenPercent - DataUtil.fontHeight(0);
                    displayY += 4;
                } else
                {
                    displayY = yScreenPercent;
                }
                // Draw Row background (Black strip)
                if(showBottomBar)
                {
                    g.setColor(0);
                    g.fillRect(0, displayY, screenWidth, DataUtil.fontHeight(0));
                }
                // Draw the text
                messages[i].setPosition(-1, displayY);
                messages[i].centerX(0, screenWidth);
                messages[i].paint(g);
            }
        }
    }

    // Subclasses can override this to update dynamic text
    protected abstract void updateMessages();

    protected final void paintPause(Graphics g)
    {
        if(paused)
        {
            if(askingQuit)
            {
                // Display the quit question
                quitQuestion.paint(g);
            } else
            {
                // Display the main pause menu
                pauseMenu.paint(g);
            }
        }
    }

    // --- Input Handling ---

    public final void handleKeys(int[] keys)
    {
        // The key list is terminated by a 0 entry; an array without one would run past its end.
        for(int i = 0; keys[i] != 0; i++)
        {
            // Case 1: Game is Paused (Menu Navigation), only the first key is handled
            if(paused)
            {
                pauseMenu.handleKey(keys[i]);

                // Sub-case: Asking whether to quit
                if(askingQuit)
                {
                    // Here these keys return to the pause menu; 0x200000 instead ends the game
                    // as an abort.
                    if(keys[i] == 0x400000 || keys[i] == 0x1000000 || keys[i] == 0x800000)
                    {
                        askingQuit = false;
                        leftButton.initButton(true, 58);
                        // rightButton is always non-null here because pause() created it.
                        rightButton.initButton(false, 75);
                        return;
                    }
                    if(keys[i] == 0x200000)
                    {
                        finish(true);
                        return; // Exit
                    }
                }
                // Sub-case: Main Pause Menu
                else
                {
                    // Resume Game
                    if(keys[i] == 0x200000 || keys[i] == 0x1000000 || keys[i] == 0x800000)
                    {
                        paused = false;
                        leftButton.initButton(true, 125);
                        rightButton.initButton(false, -1);
                        rightButton = null;
                        
                        // Gameplay sound is replayed on resume only if configured and gameplay is
                        // active.
                        if(gameplaySound != -1 && replayGameplaySound && state == 3)
                        {
                            GameController.playSound(gameplaySound);
                        }
                        return;
                    }
                    // Ask whether to quit
                    else if(keys[i] == 0x400000)
                    {
                        askingQuit = true;
                        rightButton.initButton(false, 61);
                        leftButton.initButton(true, 60);
                    }
                }
                // While paused only the first key of the batch is handled.
                return;
            }

            // Case 2: Game is Running (Gameplay Input)
            else
            {
                // Trigger Pause
                if((keys[i] == 0x200000 || keys[i] == 0x1000000 || keys[i] == 0x800000) && state != 5)
                {
                    pause();
                }

                // Start Game (from Initial State)
                else if(state == 0 && keys[i] == 0x200)
                {
                    setState(1);
                    if(startSound != -1) GameController.playSound(startSound);
                }

                // Gameplay State: Delegate to subclass
                else if(state == 3)
                {
                    onKey(keys[i]);
                }

                // Result State: Exit
                else if(state == 5)
                {
                    finish(false);
                }
            }
        }
    }
    
    // Abstract method for subclasses to handle specific game input
    protected abstract void onKey(int key);

    // ==========================================
    // MAIN GAME LOOP
    // ==========================================

    protected final void setState(int i)
    {
        // Resets the timer before createMessages, so message logic sees the new state.
        state = i;
        stateTicks = 0;
        // Called when transitioning to a new state.
        createMessages();
    }
    
    // Abstract method for subclasses to define text messages for the current state
    protected abstract void createMessages();

    // Updates logic and animations. Returns true if continuing, false if game over.
    public final boolean update()
    {
        // Nothing advances while paused; only the finished flag is reported.
        if(paused)
        {
            // If game is over but we are in pause menu (e.g., viewing result)
            if(finished)
                return false;
            else
                return true;
        }
        // Update timers
        stateTicks += Clock.frameDelta;

        // Update active messages (for animation)
        if(messages[0] != null) messages[0].update();
        if(messages[1] != null) messages[1].update();
        // State Machine Switch
        if(state == 1)
        { // Intro Transition
            if(stateTicks > stateDuration)
            {
                setState(2); // Go to Level Start
                if(roundSound != -1) GameController.playSound(roundSound);
            }
        } else if(state == 2)
        { // Level Start Transition
            if(stateTicks > stateDuration)
            {
                setState(3); // Start Gameplay
                // This plays gameplaySound when gameplay starts.
                if(gameplaySound != -1) GameController.playSound(gameplaySound);
            }
        } else if(state == 3)
        { // Gameplay Active
            updateGameplay();
        } else if(state == 4)
        { // Level Result
            updateResult();
        }

        if(!finished)
            return true;
        else
            return false;
    }

    // Abstract methods for subclass logic
    protected abstract void updateGameplay(); 
    
    protected abstract void updateResult();

    // ==========================================
    // ACCESSORS / HELPERS
    // ==========================================

    public final boolean isAborted()
    {
        return aborted;
    }

    protected final void finish(boolean abort)
    {
        finished = true;
        aborted = abort;

        // Disable popups
        if(leftButton != null) leftButton.initButton(true, -1);
        if(rightButton != null) rightButton.initButton(false, -1);
    }

    abstract public int getResult();
    
    public final void pause()
    {
    	// The game-over screen cannot be paused.
    	if(state == 5)
    		return;
        // Enters the pause state
        if(!paused)
        {
            // Entering Pause
            paused = true;
            // Update Hint Message
            if(leftButton == null) leftButton = new Widget();
            leftButton.initButton(true, 58);
            if(rightButton == null) rightButton = new Widget();
            rightButton.initButton(false, 75);

            // Stops the sound through SoundManager directly; resuming plays it again.
            if(gameplaySound != -1) SoundManager.stop(gameplaySound);
            
            onPause();
        } 
    }
    
    protected abstract void onPause();
}
