/*
 * Runs a three-round tapping minigame on top of BaseScreen's state machine: during play (state 3)
 * each press of the expected key adds to a 0-10000 gauge that drains every frame at a speed set by
 * the stage value and the level reached. updateGameplay turns the gauge into levels 1-5 and ends
 * the round as a success when the gauge is full, or as a failure when it drops below the current
 * level's threshold. updateResult then moves on to the next stage value or to the final state 5.
 * paint draws a background, a character whose arms rise with the gauge over a stack of body
 * segments sized by the stage, and a vertical meter. createMessages fills the text rows for states
 * 2, 4 and 5, and getResult reports the last stage value completed.
 */
package fensaro;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.Sprite;

/**
 * States run 2 (round intro) to 3 (tapping) to 4 (round result), then back to 2 for the next round
 * or on to 5 (final screen, where any key finishes). The constructor starts at 2, so BaseScreen's
 * states 0 and 1 are never entered here.
 */
public final class GameScreen extends BaseScreen
{

    // ==========================================
    // 1. CONSTANTS & CONFIGURATION
    // ==========================================

    // Stage values of the first two rounds
    public static final int[] stageIds = { 15, 37 };

    // How many visual levels are on the meter (Levels 1-5)
    private static int meterSegments = 5;

    // VISUALS: Y-Offsets for character parts relative to the button
    private static byte hatOffsetY;
    private static byte faceOffsetY;
    private static byte mouthOffsetY;
    private static byte handOffsetY;
    private static byte handOffsetX;

    // VISUALS: How far the arms rise with a full gauge
    private static byte bodyGap;

    // VISUALS: Vertical spacing between body segments
    private static byte rowSpacing;

    // VISUALS: Y offset of the level label
    private static byte labelOffsetY;
    
    static
    {
        @SuppressWarnings("unused")
		int[] table = { 38, 38, 25, 14, 4, -4, -12 };
    }


    // ==========================================
    // 2. CONFIGURATION
    // ==========================================

    protected final void initConfig()
    {
        // initConfig runs inside BaseScreen's constructor, before this class's own field
        // initializers run, so it may only set inherited fields.
        helpId = 148;
        super.helpEndId = 149;

        // States 2 and 4 each last this many ticks before BaseScreen.update or updateResult moves
        // on.
        stateDuration = 2500;

        // Places the message rows at one fifth of the screen height. For example, a screen 320 px
        // tall puts row 1 at y=64 and row 0 one font height above it, plus 4.
        super.layoutNum = 1;
        super.layoutDen = 5;
    }


    // ==========================================
    // 3. ASSETS
    // ==========================================

    private Sprite scorePanel;
    /**
     * Each sprite comes from GameController.createSprite in the constructor. levelLabel has one
     * frame per level and is drawn beside the meter.
     */
    private Sprite timerSprite;
    private Sprite buttonSprite;
    private Sprite hatSprite;
    private Sprite faceSprite;
    private Sprite mouthSprite;
    private Sprite leftHandSprite;
    private Sprite rightHandSprite;
    private Sprite tailSprite;
    private Sprite bodySprite;
    private Sprite levelLabel;
    // ==========================================


    // ==========================================
    // 4. GAME STATE VARIABLES
    // ==========================================

    // Arrays
    private int[] stages = new int[3]; // Stage values of the 3 rounds
    /**
     * Holds 40 offsets, two per body row: the right column reads even indices and the left column
     * odd ones. Since rows = stage/3 - 1, this is enough for stage values up to 65.
     */
    private int[] wobble; // Random X-offsets for body segments

    // Animation Indices
    private int altFrameStart; // Start of alternate animation
    /**
     * Offsets into Clock.memory where the arm-motion byte sequences begin. altFrameStart is only
     * ever picked in the third round.
     */
    private int frameStart; // Start of normal animation
    /**
     * Each index is the arm's current read position in its sequence, or -1 while that arm is idle.
     * leftDir and rightDir (1 or -1) mirror the sequence's offsets.
     */
    private int leftFrameIndex;
    private int leftDir;
    private int rightFrameIndex;
    private int rightDir;
    /**
     * The System.currentTimeMillis time at which each arm next steps one pair. It stays -1 until
     * packFrames first schedules it.
     */
    private long leftBlinkTime;
    private long rightBlinkTime;
    /**
     * Stored when a round fails, so the scattered segments are drawn in the same places every
     * frame.
     */
    private long randomSeed;

    // Gameplay Logic
    private int stage; // Current Target ID
    private int gauge = 0; // Power Meter (0 - 10000)
    private int speed; // Drain speed (Stage difficulty * Level difficulty)
    /**
     * Only rises during a round, and drops to 0 on failure or when a new round starts.
     */
    private int level = 0; // Discrete level (0 - 6)
    private boolean succeeded; // Was the gauge filled?
    /**
     * Set by the first accepted call of a round and cleared when the next round starts.
     */
    private int firstKey = 0; // First key pressed in this round
    /**
     * The gauge value after the last accepted tap, or 0 once the gauge has emptied.
     */
    private int prevGauge; // To detect direction change
    private boolean falling; // Is the gauge dropping?
    /**
     * 0 means no tap has been accepted since the gauge last emptied.
     */
    private long lastTapTime; // Time of the last accepted key

    /**
     * prevSpeed is the speed at level 1 of the first stage value, and targetSpeed the speed at
     * level 5 of the second. paintPlayers compares the current speed with them to choose
     * expressions.
     */
    private int prevSpeed; // Used for animations
    private int targetSpeed; // Used for animations

    // ==========================================

    static
    {
        // Pixel offsets used by paintPlayers. The head sits 18 px above the floor button; the face
        // is 12 px and the mouth 27 px below the head top. Hands sit 16 px below the button top
        // and 26 px either side of centre, rising up to 23 px. Rows are 5 px apart, and the label
        // is raised 2 px.
        hatOffsetY = (byte)0x12;
        faceOffsetY = (byte)0xc;
        mouthOffsetY = (byte)0x1b;
        handOffsetY = (byte)0x10;
        handOffsetX = (byte)0x1a;
        bodyGap = (byte)0x17;
        rowSpacing = (byte)5;
        labelOffsetY = (byte)-2;
    }

    // Constructor
    public GameScreen(int level)
    {
        // Borrows level, stage and updateSpeed to precompute the two reference speeds. Stage 15 at
        // level 1 gives 600*5/10 = 300, and stage 37 at level 5 gives 1333*9/10 = 1199.
        this.level = 1;
        stage = stageIds[0];
        updateSpeed();
        prevSpeed = speed;

        this.level = meterSegments;
        stage = stageIds[1];
        updateSpeed();
        targetSpeed = speed;

        // The parameter named level shadows the field, so this.level is the field and the bare
        // level below is the third round's stage value.
        this.level = 0;
        stages[0] = stageIds[0];
        stages[1] = stageIds[1];
        stages[2] = level; // Stage value of the last round
        stage = stages[0];
        // Round one starts at level 0, which gives 600*4/10 = 240 as the drain speed.
        updateSpeed();

        scorePanel = GameController.createSprite(5);
        timerSprite = GameController.createSprite(30);
        buttonSprite = GameController.createSprite(31);
        hatSprite = GameController.createSprite(32);
        faceSprite = GameController.createSprite(33);
        mouthSprite = GameController.createSprite(34);
        leftHandSprite = GameController.createSprite(35);
        rightHandSprite = GameController.createSprite(36);
        tailSprite = GameController.createSprite(37);
        bodySprite = GameController.createSprite(38);
        levelLabel = GameController.createSprite(43);

        // Setup wobbly body
        wobble = new int[40];
        // The bottom row has no wobble. Each later entry is either 0 or nextInt()%5 - 2, which
        // lies in -6..2 because Java's % keeps the sign of a negative dividend.
        wobble[0] = 0;
        wobble[1] = 0;
        for(int i = 2; i < 40; i++)
        {
            if(DataUtil.random.nextInt() % 2 == 0)
                wobble[i] = DataUtil.random.nextInt() % 5 - 2;
            else
                wobble[i] = 0;
        }

        // Load Animation Frames
        altFrameStart = DataUtil.findOffset(Clock.memory, 1106, 0);
        // Both starts index into Clock.memory; each frame is an (x, y) byte pair and a 127 ends
        // the sequence (see packFrames).
        frameStart = DataUtil.findOffset(Clock.memory, 1106, 1);
        // -1 marks both arms as idle and their timers as unscheduled, so packFrames starts fresh.
        leftFrameIndex = -1;
        leftBlinkTime = -1L;
        rightFrameIndex = -1;
        rightBlinkTime = -1L;
        // Enters the round intro directly; BaseScreen.update moves from state 2 to 3 after
        // stateDuration ticks.
        setState(2);
    }

    // --- Pause Logic ---
    protected final void onPause()
    {
    }
    // --- Render Loop ---

    // Main Draw Loop
    protected final void paint(javax.microedition.lcdui.Graphics g)
    {
        // The character and meter are drawn only while not paused; BaseScreen.render then draws
        // the pause menu over the background.
        paintBackground(g);
        if(!paused)
        {
            paintPlayers(g);
            paintPowerMeter(g);
        }
    }
    // --- Layout & Drawing ---

    private void paintBackground(javax.microedition.lcdui.Graphics g)
    {
        // Fill background areas
        int splitX = screenWidth * 5 / 8;
        // Draws four bands: a left wall up to 5/8 of the width, a 10 px divider, a right wall, and
        // a floor from 5/6 of the height. For example, 240x320 gives splitX 150 and floorY 266.
        int floorY = screenHeight * 5 / 6;
        g.setColor(101, 49, 124);
        g.fillRect(0, 0, splitX, floorY);
        g.setColor(127, 74, 66);
        g.fillRect(splitX + 10, 0, screenWidth, floorY);
        g.setColor(81, 71, 72);
        g.fillRect(splitX, 0, 10, floorY);
        g.setColor(89, 49, 37);
        g.fillRect(0, floorY, screenWidth, screenHeight);

        // Paint bottom gui panel.
        scorePanel.setPosition(0, floorY + 10 - scorePanel.height);
        // The panel's bottom edge lands 10 px below the floor line.
        scorePanel.draw(g);

        timerSprite.setPosition(screenWidth - timerSprite.width, 0);
        timerSprite.draw(g);
    }

    // Renders the character
    private void paintPlayers(javax.microedition.lcdui.Graphics g)
    {
        // Determine Animation Frame
        int bodyFrame = level > 2 ? 1 : 0; // Face frame
        int mouthFrame = 4;
        // speedDelta is how far the speed is above 300. With targetSpeed 1199, a rise of 400 or
        // more reaches the first band, 800 or more sets face frame 2, and more than 1199 also sets
        // mouth frame 3. For example, stage 37 at level 5 runs at 1199 (delta 899), giving face
        // frame 2 while the mouth stays at 4.
        int speedDelta = speed - prevSpeed;

        // On the result and final screens the expression depends only on the outcome and the
        // round. A success in the third round uses mouth 1 and face 1.
        if(state == 4 || state == 5)
        { // Result Screen
            if(succeeded)
            {
                if(stage == stages[0])
                {
                    mouthFrame = 0;
                } else if(stage == stages[1])
                {
                    mouthFrame = 0;
                } else if(stage == stages[2])
                {
                    mouthFrame = 1;
                    bodyFrame = 1;
                }
            } else
            {
                mouthFrame = 2;
                bodyFrame = 0;
            }
        } else
        if(!falling || level == 0)
        {
            // Dynamic Expressions
            if(speedDelta * 3 >= targetSpeed && level != 0)
            {
                if(speedDelta * 3 >= targetSpeed * 2)
                {
                    if(speedDelta <= targetSpeed)
                        bodyFrame = 2;
                    else
                    {
                        bodyFrame = 2;
                        mouthFrame = 3;
                    }
                }
            } else
				mouthFrame = 0;
        }
        int centerX = screenWidth / 2 - 8;
        int bottomY = (screenHeight - buttonSprite.height) - 12;

        // 1. Draw Floor Square
        buttonSprite.setPosition(centerX - buttonSprite.width / 2, bottomY);
        buttonSprite.draw(g);

        // 2. Draw Head
        int headX = centerX + 0;
        // The head top is hatOffsetY (18 px) above the button top, and the face and mouth hang
        // from it.
        int headY = bottomY + -hatOffsetY + 0;
        hatSprite.setPosition(headX - hatSprite.width / 2, headY);
        hatSprite.draw(g);

        // 3. Draw Face
        int faceY = headY + faceOffsetY;
        faceSprite.setCurrentFrame(bodyFrame);
        faceSprite.setPosition(headX - faceSprite.width / 2, faceY);
        faceSprite.draw(g);

        // 4. Draw Mouth
        int mouthY = headY + mouthOffsetY;
        mouthSprite.setCurrentFrame(mouthFrame);
        mouthSprite.setPosition(headX - mouthSprite.width / 2, mouthY);
        mouthSprite.draw(g);

        // 5. Calculate Hand Offsets (one byte per offset, packed in an int)
        int armXA = 0;
        int armXB = 0;
        int armXC = 0;
        int armXD = 0;
        // Arms only sway during play and after a success; a failed round keeps all four offsets at
        // 0.
        if((state != 4 && state != 5) || succeeded)
        {
            // The two low bytes (the right arm's pair) are scaled by rightDir and the two high
            // bytes (the left arm's pair) by leftDir. Only armXA and armXC move the hands, while
            // all four shift body rows.
            int packed = packFrames();
            armXA = (byte)packed * rightDir;
            armXB = (byte)(packed >> 8) * rightDir;
            armXC = (byte)(packed >> 16) * leftDir;
            armXD = (byte)(packed >> 24) * leftDir;
        }

        // 6. Calculate Arm Y-Position based on Power Gauge height
        int gaugeOffsetY = (gauge * (int)bodyGap) / 10000; // Lifts arms up
        int armBaseY = bottomY + (int)handOffsetY;
        int finalArmY = armBaseY - gaugeOffsetY;

        // 7. Draw Arms
        rightHandSprite.setPosition(centerX + handOffsetX - rightHandSprite.width / 2 + armXA, finalArmY);
        leftHandSprite.setPosition(centerX - handOffsetX - leftHandSprite.width / 2 + armXC, finalArmY);
        rightHandSprite.draw(g);
        leftHandSprite.draw(g);

        // 8. Draw Body Stack (Stage + Level)
        if((state == 4 || state == 5) && !succeeded)
        {
            // Failure - body segments scattered on the floor
            int segments = 2 * (stage / 3 - 1);
            int segHeight = bodySprite.height / 2;
            int maxScatter = bodySprite.width / 4;
            int scatterY = segHeight / 2;
            int minRand = 0;
            int maxRand = screenWidth;
            int spawnY = screenHeight - bodySprite.height / 2;
            int spawnX = 0;
            int i = 0;
            // Reseeding with the value stored at failure makes DataUtil.random repeat the same
            // numbers each frame, so the pile does not jitter. Later users of the shared generator
            // continue from that same sequence.
            DataUtil.random.setSeed(randomSeed);
            do
            {
                if(i >= segments)
                    break;

                int segmentY = spawnY + DataUtil.random.nextInt() % scatterY - bodySprite.height / 2;
                // minRand and maxRand track the covered horizontal span. Once it reaches a full
                // sprite width past both screen edges, a new row starts half a segment higher near
                // the centre, and the span collapses to the screen middle.
                if(minRand <= -bodySprite.width && maxRand >= screenWidth + bodySprite.width)
                {
                    spawnX = (screenWidth - bodySprite.width) / 2 + DataUtil.random.nextInt() % maxScatter;
                    spawnY -= segHeight;
                    segmentY -= segHeight;
                    minRand = maxRand = screenWidth / 2;
                } else
                if(i % 2 == 1 && minRand > -bodySprite.width)
                {
                    spawnX = (minRand - bodySprite.width) - DataUtil.random.nextInt() % maxScatter;
                } else
                if(i % 2 == 0 && maxRand < screenWidth + bodySprite.width)
                {
                    spawnX = maxRand + DataUtil.random.nextInt() % maxScatter;
                } else
                if(minRand >= 0)
                {
                    spawnX = (minRand - bodySprite.width) - DataUtil.random.nextInt() % maxScatter;
                } else
                if(maxRand <= screenWidth)
                    spawnX = maxRand + DataUtil.random.nextInt() % maxScatter;
                // Widens the covered span to include the segment just placed.
                if(minRand > spawnX)
                    minRand = spawnX;
                if(maxRand < spawnX + bodySprite.width)
                    maxRand = spawnX + bodySprite.width;
                bodySprite.setPosition(spawnX, segmentY);
                bodySprite.draw(g);
                i++;
            } while(true);
        } else
        {
            // Normal / success stack
            int rowTopY = (finalArmY + bodySprite.height) - 16;
            int spacingY = 0;
            // For example, stage 15 gives 4 rows and stage 37 gives 11.
            int trunkSegments = stage / 3 - 1;
            
            int tailWaveX = bodySprite.width / 2;
            int wobbleLeft = armXD;
            int wobbleRight = armXB;
            for(int i = 0; i < trunkSegments; i++)
            {
                // The lower half of the rows follows armXC/armXA and the upper half follows
                // armXD/armXB, so each column bends in two parts.
                if(i < trunkSegments / 2)
                {
                    wobbleLeft = armXC;
                    wobbleRight = armXA;
                } else
                {
                    wobbleLeft = armXD;
                    wobbleRight = armXB;
                }
                bodySprite.setPosition((centerX + handOffsetX + spacingY) - tailWaveX + wobble[i * 2] + wobbleRight, rowTopY);
                bodySprite.draw(g);
                bodySprite.setPosition((centerX - handOffsetX - spacingY) - tailWaveX + wobble[i * 2 + 1] + wobbleLeft, rowTopY);
                bodySprite.draw(g);
                rowTopY -= rowSpacing;
            }

            // The tail caps each column one row above the last segment. It always ends up using
            // armXD/armXB, because the last row falls in the upper half.
            tailWaveX = tailSprite.width / 2;
            tailSprite.setPosition((centerX + handOffsetX + spacingY) - tailWaveX + wobbleRight, rowTopY);
            tailSprite.draw(g);
            tailSprite.setPosition((centerX - handOffsetX - spacingY) - tailWaveX + wobbleLeft, rowTopY);
            tailSprite.draw(g);
        }
    }

    // Draw the vertical bar on the right
    private void paintPowerMeter(javax.microedition.lcdui.Graphics g)
    {
        // Vertical Meter
        // Draw Border
        int meterBuffer = 0;
        // The meter is 65 px tall inside a 1 px border, with its top 2 px above the screen's
        // vertical middle and its fill 14 px from the right edge.
        int meterTop = Clock.getScreenHeight() / 2;
        g.setColor(128, 128, 128);
        g.fillRect((screenWidth - 16 + 2) - 1, (meterTop - 2) - 1, 4, 67);
        g.setColor(92, 92, 92);
        g.fillRect(screenWidth - 16 + 2, meterTop - 2, 2, 65);

        // Draw Fill
        int fillHeight = (gauge * 65) / 10000;
        g.setColor(255, 128, 0);
        g.fillRect(Clock.getScreenWidth() - 16 + 2, (meterTop - 2 + 65) - fillHeight, 2, fillHeight);
		
        // Draw Required Mark
        int reqHeight;
        // The red mark shows the fail threshold; for example, level 3 gives 3200, drawn 20 px up.
        // Levels 0 and 1 return -1 and show no mark, and the mark is hidden once the gauge is
        // full.
        int reqLevel = levelThreshold();
        reqHeight = (reqLevel * 65) / 10000;
        if(reqLevel != -1 && gauge != 10000)
        {
            g.setColor(200, 0, 0);
            g.fillRect(Clock.getScreenWidth() - 16 + 2, (meterTop - 2 + 65) - reqHeight, 2, 2);
        }

        // Draw Level Label
        if(state == 3)
        {
        
            // Shows at least level 1, centred in that level's 13 px (65/5) segment counted from
            // the meter's bottom, using the level as the frame index.
            int cLevel = level > 0 ? level : 1;
            int segH = 65 / meterSegments;
            int lx = Clock.getScreenWidth() - 16 - levelLabel.width;
            int ly = (meterTop - 2 + 65) - (segH * cLevel + (segH - levelLabel.height) / 2);
            levelLabel.setCurrentFrame(cLevel);
            levelLabel.setPosition(lx, ly + labelOffsetY);
            levelLabel.draw(g);
        }
    }
    // Text Messages

    protected final void createMessages()
    {
        // Both rows are cleared first, so state 3 shows no text.
        messages[0] = null;
        messages[1] = null;
        int msgId = -1;
        if(state == 2)
        {
            if(stage == stages[0])
                msgId = 136;
            else
            if(stage == stages[1])
                msgId = 137;
            else
                msgId = 138;

            // Writes the stage value as ASCII digits into resource 140's buffer in Clock.memory
            // before the widget reads it. For example, 7 becomes '7' and a space, and 37 becomes
            // '3','7'; only the last two digits are kept.
            int bufOff = GameController.readOffset(140);
            if(stage < 10)
            {
                Clock.memory[bufOff] = (byte)(48 + stage % 10);
                Clock.memory[bufOff + 1] = 32;
            } else
            {
                Clock.memory[bufOff] = (byte)(48 + (stage % 100) / 10);
                Clock.memory[bufOff + 1] = (byte)(48 + stage % 10);
            }
            messages[1] = new Widget();
            messages[1].initTextRes(140, 0, -1, -1, screenWidth, false);
        } else
        if(state == 4)
        {
            if(succeeded)
                msgId = 134;
            else
                msgId = 135;
        } else
        if(state == 5)
            msgId = 127;
        if(msgId != -1)
        {
            messages[0] = new Widget();
            messages[0].initTextRes(msgId, 0, -1, -1, screenWidth, false);
        }
    }

    protected final void updateMessages()
    {
    }

    // INPUT LOGIC

    protected final void onKey(int keyCode)
    {
        if(firstKey == 0)
            firstKey = keyCode;
        int nextLevelKey;
        // The expected key is the level's entry in levelKeys, so the required key changes as
        // the level rises.
        if(level > 0)
            nextLevelKey = levelKeys[level];
        else
            nextLevelKey = levelKeys[1];

        // The previous level's key also counts, but only from level 2 up. Below that, 0 is used,
        // which never matches because BaseScreen.handleKeys stops at the first 0 key.
        int prevLevelKey;
        if(level > 1)
            prevLevelKey = levelKeys[level - 1];
        else
            prevLevelKey = 0;

        if(keyCode == nextLevelKey || keyCode == prevLevelKey)
        {
            int gainAmount;
            if(keyCode == nextLevelKey)
            {
                // The current key always adds 240, so 42 presses fill an empty gauge if nothing
                // drains it.
                gainAmount = 240;
            } else
            {
                // The previous key adds half of 240, scaled by the gap to full modulo 2000, giving
                // 0..119. For example, at gauge 3500 the gap is 6500, 6500 % 2000 = 500,
                // 240*500/2000 = 60, halved to 30.
                int gapAmount = 10000 - gauge;
                gainAmount = (240 * (gapAmount % 2000)) / 2000;
                gainAmount /= 2;
            }

            gauge += gainAmount;
            if(gauge > 10000)
                gauge = 10000;
            long rightNow = System.currentTimeMillis();
            if(lastTapTime == 0L)
                lastTapTime = rightNow;

            // A tap that still leaves the gauge below its value at the last tap counts as falling.
            falling = prevGauge > gauge;
            prevGauge = gauge;
            lastTapTime = rightNow;
        }
    }


    protected final void updateGameplay()
    {
        if(gauge < 10000)
        {
            // Drains speed units per 1000 units of Clock.frameDelta; for example, speed 240 with a
            // delta of 50 removes 12. A full gauge is not drained.
            gauge -= (speed * Clock.frameDelta) / 1000;
            if(gauge < 0)
                gauge = 0;
        }
        int targetLevel;
        // An empty gauge clears the last tap so the falling test restarts, and asks for level 0,
        // which never lowers the current level.
        if(gauge == 0)
        {
            prevGauge = gauge;
            lastTapTime = 0L;
            targetLevel = 0;
        } else
        if(gauge >= 10000)
        {
            succeeded = true;
            targetLevel = 6;
            setState(4);
        } else
        {
            // The level is the gauge's fifth plus one: 0-1999 gives 1, 2000-3999 gives 2, and so
            // on up to 8000-9999, which gives 5.
            targetLevel = (gauge * meterSegments) / 10000 + 1;
            // If no tap has come within 500 ms, falling compares the gauge with its value at the
            // last tap.
            if(lastTapTime + 500L < System.currentTimeMillis())
                falling = prevGauge > gauge;
        }
        // Levels only rise here. Reaching 2 to 5 plays pos1Sound, reaching 6 plays happySound, and
        // reaching 1 is silent.
        if(targetLevel > level)
        {
            if(targetLevel > 1 && targetLevel != 6)
                GameController.playSound(GameController.pos1Sound);
            else
            if(targetLevel == 6)
                GameController.playSound(GameController.happySound);
            level = targetLevel;
            updateSpeed();
        }
        // A round fails when the gauge drops 800 below the level's lower edge: level 2 fails under
        // 1200 and level 5 under 7200, while levels 0 and 1 give -1 and never fail. After a
        // success, level 6 gives 9200, which the full gauge stays above.
        if(gauge < levelThreshold())
        {
            level = 0; // Reset level
            gauge = 0; // Reset gauge
            updateSpeed();
            succeeded = false;
            setState(4);
            randomSeed = System.currentTimeMillis();
            GameController.playSound(GameController.sadSound);
        }
    }

    protected final void updateResult()
    {
        // After stateDuration ticks on the result screen, a failure or a third success goes to the
        // final state. A success in the first two rounds resets the round data and replays the
        // intro with the next stage value.
        if(stateTicks > stateDuration)
        {
            if(!succeeded)
            {
                setState(5);
            } else
            if(stage == stages[0])
            {
                stage = stages[1];
                level = 0;
                gauge = 0;
                firstKey = 0;
                updateSpeed();
                setState(2);
            } else
            if(stage == stages[1])
            {
                stage = stages[2];
                level = 0;
                gauge = 0;
                firstKey = 0;
                updateSpeed();
                setState(2);
            } else
            {
                setState(5);
            }
        }
    }


    // --- Helpers ---

    private int packFrames()
    {
        // The first round has no arm motion and returns before touching the timers.
        if(stage == stages[0])
            return 0;
        long curTime = System.currentTimeMillis();
        int isLMove = 0;
        if(leftBlinkTime == -1L)
        {
            // The first call only schedules the left arm's next step, 500 ms plus a random
            // -749..749 ms away. Later calls step the arm once that time passes and reschedule it.
            leftBlinkTime = (curTime + 500L) + (long)(DataUtil.random.nextInt() % 750);
        } else
        if(curTime > leftBlinkTime)
        {
            leftBlinkTime = (curTime + 500L) + (long)(DataUtil.random.nextInt() % 750);
            isLMove = 1;
        }
        int isRMove = 0;
        if(rightBlinkTime == -1L)
        {
            // The right arm uses its own schedule of 750 ms plus a random -499..499 ms, so the two
            // arms drift apart.
            rightBlinkTime = (curTime + 750L) + (long)(DataUtil.random.nextInt() % 500);
        } else
        if(curTime > rightBlinkTime)
        {
            rightBlinkTime = (curTime + 750L) + (long)(DataUtil.random.nextInt() % 500);
            isRMove = 1;
        }
        byte xLA = 0;
        byte yLA = 0;
        byte xRA = 0;
        byte yRA = 0;
        // An idle arm starts a sequence when nextInt()%3 is non-zero, with a random direction. In
        // the third round, a further nextInt()%4 == 0 check selects the alternate sequence.
        if(leftFrameIndex == -1 && DataUtil.random.nextInt() % 3 != 0)
        {
            leftDir = DataUtil.random.nextInt() % 2 != 0 ? 1 : -1;
            if(stage == stages[2] && DataUtil.random.nextInt() % 4 == 0)
                leftFrameIndex = altFrameStart;
            else
                leftFrameIndex = frameStart;
        }
        if(leftFrameIndex != -1)
        {
            // The index moves one (x, y) pair only when the arm steps; otherwise the same pair is
            // read again.
            if(isLMove != 0)
                leftFrameIndex += 2;
            xLA = Clock.memory[leftFrameIndex];
            yLA = Clock.memory[leftFrameIndex + 1];
            // A 127 in either byte ends the sequence: the arm goes idle and its offsets are 0 for
            // this call.
            if(xLA == 127 || yLA == 127)
            {
                leftFrameIndex = -1;
                xLA = 0;
                yLA = 0;
            }
        }
        if(rightFrameIndex == -1 && DataUtil.random.nextInt() % 3 != 0)
        {
            rightDir = DataUtil.random.nextInt() % 2 != 0 ? 1 : -1;
            if(stage == stages[2] && DataUtil.random.nextInt() % 4 == 0)
                rightFrameIndex = altFrameStart;
            else
                rightFrameIndex = frameStart;
        }
        if(rightFrameIndex != -1)
        {
            if(isRMove != 0)
                rightFrameIndex += 2;
            xRA = Clock.memory[rightFrameIndex];
            yRA = Clock.memory[rightFrameIndex + 1];
            if(xRA == 127 || yRA == 127)
            {
                rightFrameIndex = -1;
                xRA = 0;
                yRA = 0;
            }
        }
        // Packs left x, left y, right x and right y from the high byte to the low. Masking with
        // 0xff stops negative bytes from filling the upper bits, and the callers' (byte) casts
        // restore the signs; for example, yRA = -3 is stored as 0xFD.
        return ((xLA << 24 | (yLA & 0xff) << 16) | ((xRA & 0xff) << 8)) | (yRA & 0xff);
    }

    private int levelThreshold()
    {
        // For example, level 3 gives 2*10000/5 - 800 = 3200. Level 1 gives -800 and level 0 gives
        // -2800, and both become -1, meaning no threshold.
        int thresh = ((level - 1) * 10000) / meterSegments - 800;
        if(thresh < 0)
            thresh = -1;
        return thresh;
    }

    // Speed Calculation
    private void updateSpeed()
    {
        // The base drain rises from 600 at stage value 15 by 1500 per 45 steps; for example, stage
        // 37 gives 600 + 33000/45 = 1333. The level then scales it by (level+4)/10, from 0.4 at
        // level 0 to 1.0 at level 6.
        int currentStageIndex = stage - 15;
        int baseSpeed = 600 + (currentStageIndex * 1500) / 45;
        speed = baseSpeed * (level + 4) / 10;
    }

    // Returns the last stage reached
    public final int getResult()
    {
        int stageToReturn;
        // A success reports the stage value just played. A failure reports the previous round's
        // value, or 0 if the first round failed; for example, failing the second round returns 15.
        if(succeeded)
            stageToReturn = stage;
        else
        if(stage == stages[0])
            stageToReturn = 0;
        else
        if(stage == stages[1])
            stageToReturn = stages[0];
        else
        if(stage == stages[2])
            stageToReturn = stages[1];
        else
            stageToReturn = 0;
        return stageToReturn;
    }

}
