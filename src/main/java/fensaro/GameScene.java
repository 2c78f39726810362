/*
 * Runs a scrolling race in which the player's speed grows every frame and rises or falls with key
 * presses at gates along a sloped track. updateGameplay turns speed into distance and into
 * parallax motion for the birds and clouds, and paint draws the diagonal ground, gates, player and
 * timer from that distance. drawObstacles also records nearestIndex, the gate closest to the
 * screen centre. onKey and updateGameplay both act on that gate, so they use the value from the
 * last painted frame. Once distance passes WIN_DISTANCE the state becomes 4. updateResult then
 * slows the scene to a stop over four seconds from its first call and sets state 5, and getResult
 * reports the elapsed time.
 */
package fensaro;

import javax.microedition.lcdui.Graphics;
import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.Sprite;

public final class GameScene extends BaseScreen {

    // Distance reached when the game is won
    private static final int WIN_DISTANCE = 14360;

    /**
     * Starting speed in pixels per second, and also the floor that every speed penalty clamps to.
     */
    private static final int START_SPEED = 60;

    // Offsets of the speed icons drawn over the player
    private static byte coinOffsetX1 = (byte)17;
    private static byte coinOffsetY1 = (byte)10;
    private static byte coinOffsetX2 = (byte)33;
    private static byte coinOffsetY2 = (byte)18;
    private static byte coinOffsetX3 = (byte)48;
    private static byte coinOffsetY3 = (byte)26;
    /**
     * Offsets 1 to 3 place the high-speed icons and 4 to 6 the low-speed icons, each set stepping
     * down and to the right.
     */
    private static byte coinOffsetX4 = (byte)15;
    private static byte coinOffsetY4 = (byte)15;
    private static byte coinOffsetX5 = (byte)30;
    private static byte coinOffsetY5 = (byte)24;
    private static byte coinOffsetX6 = (byte)46;
    private static byte coinOffsetY6 = (byte)32;
    // Distance walked in the current run
    private int distance = 0;

    // Distance walked up to the previous frame
    private int prevDistance = 0;

    // Required key level (1-3) for each gate; 10 marks the end of the track
    private int[] trackLevels = new int[40];

    // State of each gate: 0 = pending, 1 = hit, 2 = missed
    private int[] boostState = new int[40];

    // Current speed
    private int speed = START_SPEED;

    /**
     * Leftover thousandths of a pixel from the last distance step, carried so that slow speeds
     * still advance; e.g. speed 65 over a 50 ms frame gives 3250, so distance gains 3 and 250 is
     * kept.
     */
    private int distanceRemainder = 0;

    // Speed gained per second
    private int acceleration = 5;

    // Fractional remainder of the speed increase
    private int speedRemainder;

    // Ground slope, scaled by 1000
    private int slope;
    /**
     * Screen y of the ground at x = 0; ground y at any x is x * slope / 1000 + horizonY.
     */
    private int horizonY;
    /**
     * Extra rightward shift of the player, grown only in updateResult.
     */
    private int playerOffset;
    /**
     * birdAX and birdBX are two birds drawn with the one flyerSprite; each respawn X is how far
     * off the left edge a bird drifts before it wraps back to the right.
     */
    private int birdAX;
    private int birdARespawnX;
    private int birdBX;
    private int birdBRespawnX;
    /**
     * Sub-pixel remainder shared by both birds' movement.
     */
    private int moveRemainderA;
    private int cloudX;
    private int cloudRespawnX;
    private int cloudRemainder;
    /**
     * Gate closest to the screen centre, set only in drawObstacles; it can be -1 before the first
     * gate nears the centre.
     */
    private int nearestIndex;
    /**
     * Run time in ms, advanced only by updateGameplay.
     */
    private int elapsedMs;
    /**
     * Wall-clock start of the end sequence; 0 until updateResult first runs.
     */
    private long frameStartTime;
    /**
     * Wall-clock time when the car passed the player; 0 means the player is still walking rather
     * than falling.
     */
    private long bumpStartTime;
    private Sprite groundTile;
    private Sprite playerSprite;
    private Sprite countSprite;
    private Sprite horizonSprite;
    private Sprite successMark;
    private Sprite flyerSprite;
    private Sprite cloudSprite;
    private Sprite timerSprite;
    private Sprite lowSpeedIcon;
    private Sprite highSpeedIcon;
    private Sprite carSprite;

    /**
     * Sets the inherited help text ids and sound fields; the ready sound serves for both start and
     * round.
     */
    protected final void initConfig()
    {
        helpId = 151;
        super.helpEndId = 152;
        super.startSound = GameController.readySound;
        super.roundSound = GameController.readySound;
        super.gameplaySound = GameController.goSound;
    }

    /**
     * Loads sprites, derives layout from the screen size, gives each of the first 39 gates a
     * random key level and marks the last gate 10 as the track end, then enters state 0 after all
     * fields are set.
     */
    public GameScene()
    {
        groundTile = GameController.createSprite(10);
        playerSprite= GameController.createSprite(11);
        flyerSprite = GameController.createSprite(12);
        cloudSprite = GameController.createSprite(12);
        successMark = GameController.createSprite(15);
        countSprite = GameController.createSprite(43);
        horizonSprite = GameController.createSprite(14);
        timerSprite = GameController.createSprite(16);
        lowSpeedIcon = GameController.createSprite(17);
        highSpeedIcon = GameController.createSprite(18);
        carSprite = GameController.createSprite(19);
        // Position (-1, -1) marks the car as not yet placed.
        carSprite.setPosition(-1, -1);
        // Ground drops one tile height per tile width, scaled by 1000; e.g. a 40 by 20 tile gives
        // 500, half a pixel down per pixel right.
        slope = groundTile.height * 1000 / groundTile.width;
        horizonY = screenHeight * 2 / 5;
        birdAX = screenWidth / 48;
        // Random respawn point between one sprite width and about half a screen further left, so
        // birds reappear at uneven intervals.
        birdARespawnX = -flyerSprite.width - Math.abs(DataUtil.random.nextInt() % (screenWidth / 2));
        birdBX = -100;
        birdBRespawnX = -100;
        cloudX =screenWidth / 48;
        cloudRespawnX = -cloudSprite.width - Math.abs(DataUtil.random.nextInt() % (screenWidth / 2));
        for (int i = 0; i < trackLevels.length; i++)
        {
            // nextInt() % 3 lies in -2..2, so abs plus one gives a level of 1, 2 or 3.
            trackLevels[i] = Math.abs(DataUtil.random.nextInt() % 3) + 1;
            boostState[i] = 0;
        }
        trackLevels[trackLevels.length - 1] = 10;
        setState(0);
    }

    protected final void onPause()
    {
    }

    /**
     * While paused, only the sky, horizon, ground fill and timer are drawn.
     */
    protected final void paint(Graphics g)
    {
        drawBackground(g);
        if (!paused)
        {
            drawPlayer(g);
            drawObstacles(g);
            drawCloud(g);
        }
        drawTimer(g);
    }

    /**
     * Fills the sky and ground colours, then lays ground tiles from the left edge, each one tile
     * width right and one tile height down from the last, with white fill beneath; near the track
     * end it draws the car and stops.
     */
    private void drawBackground(Graphics g)
    {
        int skyH = screenHeight / 4;
        // Sky
        g.setColor(32, 170, 204);
        g.fillRect(0, 0, screenWidth, skyH);
        horizonSprite.setPosition(0, skyH);
        horizonSprite.draw(g);
        // Ground
        g.setColor(48, 112, 80);
        g.fillRect(0, skyH + horizonSprite.height, screenWidth, screenHeight - skyH - horizonSprite.height);

        if (!paused)
        {
            drawFlyers(g);
            int sy;
            // Offsetting the first tile by distance modulo tile width makes the tiles scroll; e.g.
            // distance 130 with 40-px tiles starts at -10.
            int sx = -distance % groundTile.width;
            sy = sx * slope / 1000 + horizonY;
            while (sx < screenWidth)
            {
                // distance - screenWidth + sx is the track position of this column; past
                // WIN_DISTANCE plus two screens the ground ends, and within the next screen the
                // car appears.
                if ((distance - screenWidth + sx) > (WIN_DISTANCE + screenWidth * 2))
                {
                    if ((distance - screenWidth + sx) < (WIN_DISTANCE + screenWidth * 3))
                    {
                        // The car is dropped onto this column only once; later frames move it left
                        // by the distance walked since the last frame.
                        if(carSprite.posY == -1 && carSprite.posX == -1)
                        {
                            carSprite.setPosition(sx, sy);
                        }else
                        {
                            sx = carSprite.posX - (distance - prevDistance);
                            sy = sx * slope / 1000 + horizonY;
                            carSprite.setPosition(sx, sy);
                            // The fall starts when the car's right edge passes left of the
                            // player's left edge, and bumpStartTime is set only once.
                            if((bumpStartTime == 0)
                                    && ((sx + carSprite.width) < (((screenWidth/2)-playerSprite.width/2))))
                            {
                                bumpStartTime = System.currentTimeMillis();
                            }
                        }
                        carSprite.draw(g);
                        g.setColor(0xffffff);
                        g.fillRect(carSprite.posX, carSprite.posY + carSprite.height, 38, screenHeight);
                    }
                    // Past the end of the track
                    return;
                }
                g.setColor(0xffffff);
                g.fillRect(sx, sy + groundTile.height, groundTile.width, screenHeight - sy - groundTile.height);
                groundTile.setPosition(sx, sy);
                groundTile.draw(g);
                sx += groundTile.width;
                sy += groundTile.height;
            }
        }

    }

    /**
     * Each bird is drawn while any part of it may be on screen, lifted by 8/11 of its height above
     * the ground line. Once it drifts past its respawn point it wraps to the right edge with a new
     * random respawn point, but only while distance is under WIN_DISTANCE plus one screen.
     */
    private void drawFlyers(Graphics g) {

        // Start / place birds

        if (birdAX >= -flyerSprite.width) {
            int sy = birdAX * slope / 1000 + horizonY - flyerSprite.height * 8 / 11;
            flyerSprite.setPosition(birdAX, sy);
            flyerSprite.draw(g);
        } else if (birdAX <= birdARespawnX && distance < WIN_DISTANCE + screenWidth) {
            birdAX = screenWidth;
            birdARespawnX = -flyerSprite.width - Math.abs(DataUtil.random.nextInt() % (screenWidth / 2));
        }
        if (birdBX >= -flyerSprite.width) {
            int sy = birdBX * slope / 1000 + horizonY - flyerSprite.height * 8 / 11;
            flyerSprite.setPosition(birdBX, sy);
            flyerSprite.draw(g);
        } else if (birdBX <= birdBRespawnX && distance < WIN_DISTANCE + screenWidth) {
            birdBX = screenWidth;
            birdBRespawnX = -flyerSprite.width - Math.abs(DataUtil.random.nextInt() % (screenWidth / 2));
        }
    }

    /**
     * Centres the player, shifted by playerOffset, on the slope, then draws up to six speed icons
     * over it.
     */
    private void drawPlayer(Graphics g)
    {
        int sx = (screenWidth - playerSprite.width) / 2 + playerOffset;
        int sy = sx * slope / 1000 + horizonY - playerSprite.height * 17 / 40;
        // Bobbing animation while walking; falling once the car has passed
        int ground;
        if(bumpStartTime == 0)
        {
         // (distance / 20) % 3 cycles 0, 1, 2, giving offsets 0, -1, 0, so the player lifts one
         // pixel for one 20-px step in three.
         ground = sy + (Math.abs((distance / 20) % 3 - 1) - 1);
        }else
        {
            // Hundredths of a second since the bump; the drop 196 * ms * ms / 10000 grows
            // quadratically, e.g. 500 ms gives ms 50 and a 49 px drop.
            int ms= (int) (System.currentTimeMillis()-bumpStartTime) / 10;
            ground = sy + (2 * 98 * ms * ms/10000);

        }

        playerSprite.setPosition(sx, ground);
        playerSprite.draw(g);

        // Speed 60 gives level 0 and no icons, 500 or more gives 6; e.g. speed 280 gives 220 * 6 /
        // 440 = 3.
        int level = (speed - START_SPEED) * 6 / 440;
        if (level > 6)
        {
            level = 6;
        }
        // Cases fall through, so level n draws its own icon and those of every lower level: level
        // 3 draws the three low-speed icons, and level 6 adds the three high-speed ones.
        switch (level)
        {
            case 6:
                highSpeedIcon.setPosition(sx + coinOffsetX1, ground + coinOffsetY1);
                highSpeedIcon.draw(g);
            case 5:

                highSpeedIcon.setPosition(sx + coinOffsetX2, ground + coinOffsetY2);
                highSpeedIcon.draw(g);
            case 4:

                highSpeedIcon.setPosition(sx + coinOffsetX3, ground + coinOffsetY3);
                highSpeedIcon.draw(g);
            case 3:
                lowSpeedIcon.setPosition(sx + coinOffsetX4, ground + coinOffsetY4);
                lowSpeedIcon.draw(g);
            case 2:
                lowSpeedIcon.setPosition(sx + coinOffsetX5, ground + coinOffsetY5);
                lowSpeedIcon.draw(g);

            case 1:
                lowSpeedIcon.setPosition(sx + coinOffsetX6, ground + coinOffsetY6);
                lowSpeedIcon.draw(g);
                break;
        }
    }

    private void drawObstacles(Graphics g)
    {
        int startIdx;
        int endIdx;
        // Gates sit 180 px apart on a scale of half the distance, and x is the track position at
        // screen x 0; e.g. distance 1000 and width 240 give x 260 and gates 1 to 3 at sx -80, 100
        // and 280, so gate 2 is nearest the centre at 120.
        int x = distance / 2 - screenWidth;
        startIdx = x / 180;
        endIdx = (x + screenWidth) / 180 + 1;
        if (endIdx >= trackLevels.length)
        {
            endIdx = trackLevels.length - 1;
        }
        int sx;
        nearestIndex = startIdx;
        // Only a gate within 200 px of the centre can become nearest; otherwise nearestIndex stays
        // startIdx.
        int minEstimationError = 200;
        // At distance 0 on a 240-px screen x is -240, and Java's remainder gives -60, so sx starts
        // at 60 for index -1; negative indices are not drawn but may still be chosen as nearest.
        sx = -(x % 180);
        for (int i = startIdx; i <= endIdx; i++)
        {
            x = Math.abs(screenWidth / 2 - sx);
            if (minEstimationError > x)
            {
                minEstimationError = x;
                nearestIndex = i;
            }
            if (i < 0)
            {
                sx += 180;
                continue;
            }            
            // Hit gates show the success mark, pending and missed gates show their level as the
            // count frame, and the end marker 10 draws nothing.
            if (boostState[i] == 1)
            {
                int markX = sx - successMark.width / 2;
                successMark.setPosition(markX, markX * slope / 1000 + horizonY + successMark.height / 2);
                successMark.draw(g);
            } else if (trackLevels[i] < 10)
            {
                int markX = sx - countSprite.width / 2;
                countSprite.setPosition(markX, markX * slope / 1000 + horizonY + countSprite.height / 2);
                countSprite.setCurrentFrame(trackLevels[i]);
                countSprite.draw(g);
            }
            sx += 180;
        }

    }

    /**
     * Same wrap rule as the birds, but drawn 25 px below the ground line.
     */
    private void drawCloud(Graphics g) {
        // Start / place clouds
        if (cloudX >= -cloudSprite.width) {
            int sy = cloudX * slope / 1000 + horizonY + 25;
            cloudSprite.setPosition(cloudX, sy);
            cloudSprite.draw(g);
        } else if (cloudX <= cloudRespawnX && distance < WIN_DISTANCE + screenWidth) {
            cloudX = screenWidth;
            cloudRespawnX = -cloudSprite.width - Math.abs(DataUtil.random.nextInt() % (screenWidth / 2));
        }
    }
    
    /**
     * In states 3 to 5, writes the elapsed time as digits into the text buffer at
     * GameController.readOffset(27), leaving characters 1 and 4 unchanged, then draws the timer
     * icon at the top right with the text 5 px to its left.
     */
    private void drawTimer(Graphics g)
    {
        if(state == 3 || state == 4 || state == 5)
        {
            int off=GameController.readOffset(27);
            // E.g. 83456 ms gives minute 1, seconds 23 and tenth 4; minutes wrap after 9.
            int min=(elapsedMs/60000)%10;
            int sec=(elapsedMs%60000)/1000;
            int msec=(elapsedMs%1000)/100;
            
            Clock.memory[off+0]=(byte) ('0'+min);
            Clock.memory[off+2]=(byte)('0'+(sec/10));
            Clock.memory[off+3]=(byte)('0'+(sec%10));
            Clock.memory[off+5]=(byte)('0'+msec);
            DataUtil.setFont(0);
            int timeTextW=DataUtil.stringWidth(Clock.memory, off);
            int timeTextH=DataUtil.fontHeight(0);

            // Icon and text are both centred on half the taller of the two heights.
            int h=Math.max(timeTextH, timerSprite.height)/2;
            timerSprite.setPosition(screenWidth - timerSprite.width-1, h-timerSprite.height/2);
            timerSprite.draw(g);
            DataUtil.drawString(g, Clock.memory, off, (timerSprite.posX - timeTextW) - 5, h-timeTextH/2, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Clears both message slots, then picks one text resource by state; state 3 gets none once its
     * duration has run out, and neither does any unlisted state.
     */
    protected final void createMessages()
    {
        int mesId = -1;
        messages[0] = null;
        messages[1] = null;
        if (state == 0)
        {
            mesId = 128;
        } else if (state == 1)
        {
            mesId = 129;
        } else if (state == 2)
        {
            mesId = 130;
        } else if (state == 3 && stateTicks < stateDuration)
        {
            mesId = 131;
        } else if (state == 4)
        {
            mesId = 132;
        } else if (state == 5)
        {
            mesId = 127;
        }
        if (mesId != -1)
        {
            messages[0] = new Widget();
            messages[0].initTextRes(mesId, 0, -1, -1, screenWidth, false);
        }
    }

    protected final void updateMessages()
    {
        // Message layout depends on the current game state.
        if (state == 4)
        {
            // finish line reached
            super.layoutNum = 7;
            super.layoutDen = 12;
            showBottomBar = true;
        } else if (state == 5)
        {
            // run finished
            super.layoutNum = 7;
            super.layoutDen = 12;
            showBottomBar = true;
        } else
        {
            // Set range back to default.
            super.layoutNum = 1;
            super.layoutDen = 6;
            showBottomBar = false;
        }
    }

    /**
     * Acts only on a real, still pending gate at nearestIndex; once a key marks it hit or missed,
     * it never changes again.
     */
    protected final void onKey(int key)
    {
        if ((nearestIndex >= 0 && nearestIndex < trackLevels.length)
                && trackLevels[nearestIndex] != 10
                && boostState[nearestIndex] == 0)
        {
            if (key == BaseScreen.levelKeys[trackLevels[nearestIndex]]
                    && boostState[nearestIndex] == 0)
            {// Correct key for the highlighted gate
                // The boost shrinks as speed grows: at 60 it adds 2400 / 60 + 10 = 50, at 240 only
                // 20.
                speed += (400 * 6 / speed) + 10;
                boostState[nearestIndex] = 1;
                GameController.playSound(GameController.pos1Sound);
            } else if (key == 4194304
                    || key == 16777216
                    || key == 8388608)
            {
                // These three key codes leave the gate pending and the speed unchanged.
                return;
            } else
            {
                // Wrong key: stumble
                boostState[nearestIndex] = 2;
                // A stumble keeps three quarters of the speed, e.g. 200 drops to 150.
                speed = (speed * 6 / 8);
                if (speed < START_SPEED)
                {
                    speed = START_SPEED;
                }
                GameController.playSound(GameController.neg1Sound);
            }
        }

    }

    protected final void updateGameplay()
    {

        // Kept so that drawBackground can move the car by exactly this frame's step.
        prevDistance = distance;
        // Distance walked with current speed (px/s)
        int x = distanceRemainder + speed * Clock.frameDelta;
        distance += x / 1000;
        distanceRemainder = x % 1000;
        // Medium background
        int vx = speed * 50 / 70;
        x = vx * Clock.frameDelta + moveRemainderA;
        int dx = x / 1000;
        moveRemainderA = x % 1000;
        birdAX -= dx;
        birdBX -= dx;

        // clouds
        vx = speed * 170 / 140;

        x = vx * Clock.frameDelta + cloudRemainder;
        dx = x / 1000;
        cloudRemainder = x % 1000;
        cloudX -= dx;
        // Reaching the goal clamps distance and switches to state 4 with the happy sound.
        if (distance > WIN_DISTANCE)
        {
            distance = WIN_DISTANCE;
            setState(4);
            GameController.playSound(GameController.happySound);
        }
        elapsedMs += Clock.frameDelta;

        // Acceleration is per second: 5 over a 50 ms frame adds 250 thousandths, so speed rises by
        // one every four such frames.
        x = speedRemainder + acceleration * Clock.frameDelta;
        speed += x / 1000;
        speedRemainder = x % 1000;
        // Once nearestIndex moves on, the gate just before it, if still pending, is marked missed
        // and costs 30 speed.
        if ((nearestIndex - 1 >= 0)
                && boostState[nearestIndex - 1] == 0)
        {
            boostState[nearestIndex - 1] = 2;
            speed -= 30;
            if (speed < START_SPEED)
            {
                speed = START_SPEED;
            }
        }
    }

    /**
     * Over four seconds from the first call, the scene speed falls linearly from speed to zero
     * while playerOffset grows at the complementary rate, so the player moves ahead; after that,
     * state 5 is set.
     */
    protected final void updateResult()
    {
        long ms = System.currentTimeMillis();
        int dtime = 0;

        if(frameStartTime == 0)
        {
            frameStartTime = ms;
        }
        dtime = (int) (ms-frameStartTime);
        // move / 4000 is the remaining scene speed, e.g. speed 400 at 1000 ms gives 300.
        int move = speed * (4000-dtime);
        if(dtime>=4000)
        {
            setState(5);
            return;
        }

        // The player moves ahead while the scene slows down
        playerOffset += (speed * dtime / 4000 * Clock.frameDelta + distanceRemainder) / 1000;
        prevDistance = distance;
        distance += (move /4000*Clock.frameDelta+distanceRemainder)/1000;
        distanceRemainder = (move /4000*Clock.frameDelta+distanceRemainder)%1000;
        // Medium background
        int vx = move * 50 / 280000;
        int x = vx * Clock.frameDelta + moveRemainderA;

        int dx = x / 1000;
        moveRemainderA = x % 1000;
        birdAX -= dx;
        birdBX -= dx;
        // clouds
        vx = move * 170 / 560000;

        x = vx * Clock.frameDelta + cloudRemainder;
        dx = x / 1000;
        cloudRemainder = x % 1000;
        cloudX -= dx;
    }

    /**
     * Elapsed time truncated to tenths of a second, e.g. 83456 gives 83400.
     */
    public final int getResult() {
        return (elapsedMs/100)*100;
    }
}
