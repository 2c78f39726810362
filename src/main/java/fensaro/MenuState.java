/*
 * Runs a side-scrolling run. The runner's speed rises with key presses and falls over time. The
 * runner jumps over a row of 57-unit tiles where every fifth one holds a coin, and the elapsed
 * time becomes the result once distance passes the finish. updateGameplay advances distance, cars,
 * bubbles and speed, and judges each coin tile against the jump's progress. paint draws sky,
 * parallax cars, ground, player and timer. pressDistance is set in onKey and cleared in
 * paintPlayer. paintPlayer also reads the ground tile position that paintGround sets, so the paint
 * steps must keep their order.
 */
package fensaro;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.Sprite;
import javax.microedition.lcdui.Graphics;

public final class MenuState extends BaseScreen {

    /**
     * Bounds of the per-car divisor applied to the runner's speed; placeCar maps a car's height on
     * screen into this range.
     */
    private int minSpeed = 2, maxSpeed = 20;
    private Sprite groundTile, coinSprite, playerSprite, bushSprite, scoreFrame, bubbleSprite, finishSprite;
    private Sprite[] carSprites;
    private int[][] carStates;
    private int[] drawOrder;
    /**
     * A slot is free while index 1 holds -1000; x values are world positions, turned into screen x
     * by subtracting the canvas start.
     */
    private int[][] bubbleStates; // 0 frame, 1 x, 2 launch speed, 3 start time, 4 start x

    /**
     * distance is world position in the same units as the 57-wide tiles; speed is units per
     * second, with thousandths carried in the remainder fields.
     */
    private int distance = 0, speed = 60;

	private int speedRemainder = 0;
	private int distanceRemainder = 0;
	
	/**
	 * Grows by Clock.frameDelta each gameplay update and is shown as minutes, seconds and tenths.
	 */
	private int elapsedMillis = 0;

    /**
     * Tile kinds: 10 draws a coin, 11 the finish, 1 and 2 nothing extra.
     */
    private int[] tileTypes = new int[100];
    private int[] tileStates = new int[100]; // 0 - nothing, 1 - positive, 2 - negative

	/**
	 * Distance at which the jump key was pressed; 0 means no jump is running.
	 */
	private int pressDistance;
	private int groundY, playerY;

	private boolean firstTile = true;
	
	protected final void initConfig() {

		helpId = 142;
		helpEndId = 143;
		startSound = GameController.readySound;
		roundSound = GameController.readySound;
		gameplaySound = GameController.goSound;
		
    }
    
    public MenuState() {
    	super();
		
    	groundTile = GameController.createSprite(21);
    	coinSprite = GameController.createSprite(20);
    	playerSprite = GameController.createSprite(23);
    	bushSprite = GameController.createSprite(27);
    	scoreFrame = GameController.createSprite(16);
		bubbleSprite = GameController.createSprite(28);
    	finishSprite = GameController.createSprite(22);
    	carSprites = new Sprite[3];
    	carSprites[0] = GameController.createSprite(24);
    	carSprites[1] = GameController.createSprite(25);
    	carSprites[2] = GameController.createSprite(26);
    	
    	int lastPos1 = 0;
    	// Builds the repeating pattern 1,1,1,2,10: four counted tiles, then a coin tile whose
    	// predecessor is rewritten to 2.
    	for( int i=0; i<tileTypes.length; i++ ) {
    		
    		if( lastPos1 < 4 ) {
    			tileTypes[i] = 1;
    			lastPos1++;
    		} else {
    			tileTypes[i] = 10;
    			lastPos1 = 0;
    			tileTypes[i-1] = 2;
    		}

    		tileStates[i] = 0;
    	}
		
		groundY = screenHeight/4;
		playerY = screenHeight * 3/5 + groundTile.height/2;
		
		// Tile 98 would be a 2 and tile 99 a coin; they become a plain tile and the finish at
		// world x 99*57 = 5643, just before the 5700 end check.
		tileTypes[tileTypes.length - 2] = 1;
		tileTypes[tileTypes.length - 1] = 11;
		
		carStates = new int[9][4]; // 0 - x, 1 - y, 2 - speed, 3 - speedRemainder, locations.
		drawOrder = new int[9];
		for( int i=0; i<9; i++ ) {
			drawOrder[i] = i;
			carStates[i][1] = i; // for search
		}
		
		// Car i uses sprite i/3, so cars 0-2, 3-5 and 6-8 share the three car sprites.
		for( int i=0; i<9; i++ )
			placeCar(i, true);
		
		// Four bubble slots, matching the jump phases 0-3 that paintPlayer uses as the slot index.
		bubbleStates = new int[4][5];
		initBubbles();
		
		setState(0);
    }
    
    
    private void initBubbles() {
		
		for( int i=0; i<4; i++ ) {
			// Random frame 0..3; x and start x of -1000 mark the slot as free.
			bubbleStates[i][0] = Math.abs( DataUtil.random.nextInt() % 4 );
			bubbleStates[i][1] = -1000;
			bubbleStates[i][2] = 0;
			bubbleStates[i][3] = 0;
			bubbleStates[i][4] = -1000;
		}
    }

    /**
     * Pausing drops every bubble in flight.
     */
    protected final void onPause() {

    	initBubbles();
    }
    
    /**
     * Gives a car a new x, y and speed divisor, then moves it to its y-sorted slot in drawOrder so
     * paintCars draws cars higher on the screen first.
     */
    private void placeCar( int index, boolean firstTime ) {
    	
    	// Randomize starting pos
    	if( firstTime ) {
    		// First placement spreads cars from one car width off the left edge across the screen;
    		// later ones enter up to a quarter screen beyond the right edge.
    		carStates[index][0] = (Math.abs( DataUtil.random.nextInt() % (screenWidth + carSprites[index/3].width) )) - carSprites[index/3].width;
    	} else {
    		carStates[index][0] = screenWidth + Math.abs( DataUtil.random.nextInt() % (screenWidth/4) );
    	}

    	// Randomize path
    	int upperYBound = (playerY - groundY) * 2/3;
		// upperYBound must be positive or the modulo and division below throw; squaring a 15-bit
		// value stays below 2^31, so randomSquare cannot overflow.
		int lsq15r = Math.abs( DataUtil.random.nextInt() & 0x7FFF );
		int randomSquare = lsq15r * lsq15r;
		int randomYPos = randomSquare % upperYBound;
    	// y is the car's top, chosen so its bottom lands randomYPos + 5 below groundY.
    	carStates[index][1] = randomYPos + groundY - carSprites[index/3].height + 5;

    	// Get speed from pos
		int ratePart = (maxSpeed - minSpeed) * 10000/upperYBound;
    	carStates[index][2] = minSpeed + (ratePart * (upperYBound - randomYPos)) / 10000;
    	
    	// Clear extra speed
    	carStates[index][3] = 0;
    	
    	// Take out the car from drawn cars.
    	int foundPos = -1;
    	// Removing the car shifts later entries left, leaving drawOrder[8] stale, so only slots
    	// 0-7 take part in the search.
    	for( int i=0; i<9; i++ ) {
    		
    		if( drawOrder[i] == index ) {
    			foundPos = i;
    			break;
    		}
    	}

    	for( int i=foundPos; i<8; i++ )
    			drawOrder[i] = drawOrder[i+1];
    	
    	// Find the new pos to be placed in.
    	int insertPos = -1;
    	int yPos = carStates[index][1] + carSprites[index/3].height;
    	
    	// Takes the first adjacent pair whose bottoms bracket the car's bottom, keeping drawOrder
    	// sorted by bottom edge.
    	for( int i=0; i<7; i++ ) {
    		
    		if( carStates[drawOrder[i]][1] + carSprites[drawOrder[i]/3].height <= yPos &&
    			 carStates[drawOrder[i+1]][1] + carSprites[drawOrder[i+1]/3].height >= yPos ) {
    			
    			insertPos = i+1;
    			break;
    		}
    	}

    	// With no bracket, the car goes before the topmost or after the lowest of the eight.
    	if( insertPos == -1 ) {
    		
    		if( carStates[drawOrder[0]][1] + carSprites[drawOrder[0]/3].height >= yPos ) {
    			insertPos = 0;
    		} else if( carStates[drawOrder[7]][1] + carSprites[drawOrder[7]/3].height <= yPos ) {
    			insertPos = 8;
    		}
    	}
    	
    	for( int i=8; i>insertPos; i-- )
			drawOrder[i] = drawOrder[i-1];

    	drawOrder[insertPos] = index;
    }
    
    public final void paint(Graphics g) {

		paintSky(g);
		paintCars(g);
		// Cars come after the sky and before the ground, so the ground strip covers them.
		paintGround(g);

		if( !paused ) {
			paintPlayer(g);	
		}

		paintScore(g);
    }
    
    private void paintSky( Graphics g ) {
    	
		// Draw sky
		g.setColor(68, 176, 238);
		g.fillRect(0, 0, screenWidth, groundY);

		// Draw Ground
		g.setColor(33, 153, 53);
		g.fillRect(0, groundY, screenWidth, screenHeight - groundY);

		// Draw bushes
		int currentPos = - (distance / 100 % bushSprite.width); 

		while( currentPos < screenWidth ) {

		    bushSprite.setPosition(currentPos, groundY - bushSprite.height);
		    bushSprite.draw(g);

		    currentPos += bushSprite.width;
		}
    }
    
    private void paintCars( Graphics g ) {
    	
    	int renderIndex = -1;
		for( int i=0; i<9; i++ ) {
		    renderIndex = drawOrder[i];
		    
		    carSprites[renderIndex /3].setPosition(carStates[renderIndex][0], carStates[renderIndex][1]);
		    carSprites[renderIndex /3].draw(g);
		}
    }
    
    private void paintGround( Graphics g ) {

		int currentPos = - (distance + 18 % groundTile.width);
		while( currentPos < screenWidth ) {

		    // Leaves groundTile at playerY, which coin, finish and player placement read
		    // afterwards.
		    groundTile.setPosition(currentPos, playerY);
		    groundTile.draw(g);

		    currentPos += groundTile.width;
		}
	
		int canvasStartPos = distance - screenWidth/2 - 15;
		
	    // We want to do horizontal scroll
	    int startIndex = canvasStartPos / 57;
	    int endIndex = (canvasStartPos + screenWidth) / 57;
	
	    if( endIndex >= tileTypes.length )
			endIndex = tileTypes.length - 1;
	    
	    // Example with screenWidth 176 and distance 0: canvasStartPos is -103, startIndex -1 and
	    // currentPos 46; tile -1 is skipped and tile 0 is drawn at 103, which is screenWidth/2 +
	    // 15.
	    currentPos = - (canvasStartPos % 57);
	
	    for( int i=startIndex; currentPos < screenWidth && i <= endIndex; i++ ) {
	
			// Negative indices lie before the track and only advance the position.
			if( i < 0 ) {
			    currentPos += 57;
			    continue;
			}
		
			if( tileTypes[i] == 10 ) {
	
			    // Frame 1 marks a missed coin (state 2); pending and cleared coins use frame 0.
			    if( tileStates[i] != 2 ) {
					coinSprite.setCurrentFrame(0);
			    } else {
					coinSprite.setCurrentFrame(1);
			    }
		
			    coinSprite.setPosition(currentPos - coinSprite.width/2, groundTile.posY + groundTile.height - coinSprite.height);
			    coinSprite.draw(g);
			} else if( tileTypes[i] == 11 ) {

				finishSprite.setPosition(currentPos - finishSprite.width/2 + 15, groundTile.posY + (groundTile.height - finishSprite.height)/2);
				finishSprite.draw(g);
			}
			
			currentPos += 57;
	    }

		int bubbleX = 0;
	    for( int i=0; i<4; i++ ) {
		
			// A bubble wholly past the left edge frees its slot.
			if( bubbleStates[i][1] > -1000 ) {

				bubbleX = bubbleStates[i][1] - canvasStartPos;
				if( bubbleX < -bubbleSprite.width ) {
				    bubbleStates[i][1] = -1000;
				    continue;
				}
				
				bubbleSprite.setCurrentFrame(bubbleStates[i][0]);
				bubbleSprite.setPosition(bubbleX,
							playerSprite.posY + playerSprite.height/2);
		
				bubbleSprite.draw(g);
			}
		}
    }
    
    private void paintPlayer( Graphics g ) {

		int frame = 0, tmpDiff = 0;
		// With d = distance - pressDistance, frames run 3..5 (d 0 → 3, 17 → 4, 34 → 5) and slot
		// d*4/50 (0..3) launches a bubble at screen centre with half the current speed if that
		// slot is free.
		if( pressDistance != 0 ) {

			frame = 3 + (((distance - pressDistance)*3) / 50);
			if( (distance - pressDistance) < 50 ) {
	
				tmpDiff = (distance - pressDistance)*4/50;

				if( bubbleStates[tmpDiff][1] <= -1000 ) {
	
				    int canvasStartPos = distance - screenWidth/2 - 15;
				    bubbleStates[tmpDiff][0] = Math.abs( DataUtil.random.nextInt() % 4 );
				    bubbleStates[tmpDiff][1] = canvasStartPos + screenWidth/2 - bubbleSprite.width/2;
				    bubbleStates[tmpDiff][2] = speed/2;
				    bubbleStates[tmpDiff][3] = (int) System.currentTimeMillis();
				    bubbleStates[tmpDiff][4] = bubbleStates[tmpDiff][1];
				}
			} else {
	
			    // The jump ends at 50 units; clearing pressDistance here, during painting, is what
			    // lets onKey start the next jump.
			    frame = 5;
			    pressDistance = 0;
			}
		} else if( state == 0 || state == 1 ) {
			frame = 0;
		} else if( state == 2 ) {
			frame = 1;
		} else if( state == 4 || state == 5 ) {
			frame = 0;
		} else {
			
	    	// Running animation
	 	    frame = (distance % 90) / 30;
	 	    if( frame >= 3 )
	 			frame = 2;
		}
		
		// Bounce
		int footPos = groundTile.posY + groundTile.height/2;
		// (distance/20)%3 of 0, 1, 2 gives offsets 0, -1, 0, lifting the runner one pixel every
		// third 20-unit step.
		int actualPos = footPos - playerSprite.height + (Math.abs(((distance/20) % 3) - 1) -1);
	
		playerSprite.setCurrentFrame(frame);
		playerSprite.setPosition( (screenWidth - playerSprite.width)/2, actualPos );
		playerSprite.draw(g);
    }
    
    private void paintScore( Graphics g ) {
		
		if( state == 3 || state == 4 || state == 5 ) {

			// Digits go into a text template in Clock.memory at positions 0, 2, 3 and 5, and
			// positions 1 and 4 keep the template's characters; 83,450 ms gives 1, 2, 3, 4, and
			// minutes wrap at 10.
			int memPos = GameController.readOffset(27);
		    int minutes = elapsedMillis/60000 % 10;
		    int secs = elapsedMillis % 60000/1000;
		    int millis = elapsedMillis % 1000/100;

		    Clock.memory[memPos + 0] = (byte) ('0' + minutes);
		    Clock.memory[memPos + 2] = (byte) ('0' + secs/10);
		    Clock.memory[memPos + 3] = (byte) ('0' + secs%10);
		    Clock.memory[memPos + 5] = (byte) ('0' + millis);
	
			DataUtil.setFont(0);
		    int scoreWidth = DataUtil.stringWidth(Clock.memory, memPos);
		    int scoreHeight = DataUtil.fontHeight(0);
		    
		    // Frame and text are centred in a band as tall as the larger of the two, with the text
		    // 5 pixels left of the frame.
		    int actualHeight = Math.max(scoreHeight, scoreFrame.height);
		    
		    int centreY = actualHeight/2;
		    
		    scoreFrame.setPosition(screenWidth - scoreFrame.width - 1, centreY - scoreFrame.height/2);
		    scoreFrame.draw(g);
			DataUtil.drawString(g, Clock.memory, memPos, scoreFrame.posX - 5 - scoreWidth, centreY - scoreHeight/2, 0, 20);
		}
    }
    
    /**
     * Maps the state to a banner; state 3 shows it only while stateTicks is below stateDuration,
     * and with no id both slots stay empty.
     */
    protected final void createMessages() {
    	
		int messageId = -1;
		messages[0] = null;
		messages[1] = null;
		if( state == 0 ) {
			messageId = 128;
		}
		else if( state == 1 ) {
			messageId = 129;
		}
		else if( state == 2 ) {
			messageId = 130;
		}
		else if( state == 3 ) {
		    if( stateTicks < stateDuration ) {
		    	messageId = 131;
		    }
		}
		else if( state == 4 ) {
			messageId = 132;
		}
		else if( state == 5 ) {
			messageId = 127;
		}
	
		if( messageId != -1 ) {
			messages[0] = new Widget();
			messages[0].initTextRes(messageId, 0, -1, -1, screenWidth, false);
		}
    }
    
    protected final void updateMessages() {}
    
    protected final void onKey(int gameKey) {

		// A jump starts only when none is running; each levelKeys[1] press adds 6 units per
		// second, which deceleration then wears off.
		if( gameKey == levelKeys[2] && pressDistance == 0 ) {
		    pressDistance = distance;
		}

		if( gameKey == levelKeys[1] ) {
		    speed += 6;
		}
    }
    
    protected final void updateGameplay() {

		// Fixed-point step: speed 60 and frameDelta 40 give 2400, so 2 units move now and 400
		// carry into distanceRemainder.
		distance += (speed * Clock.frameDelta + distanceRemainder) / 1000;
		distanceRemainder = (speed * Clock.frameDelta + distanceRemainder) % 1000;

		for( int i=0; i<9; i++ ) {

		    // Cars move at speed divided by their divisor with the same carry scheme; a car more
		    // than its width off the left is placed again on the right.
		    carStates[i][0] -= ((speed / carStates[i][2]) * Clock.frameDelta + carStates[i][3]) / 1000;
		    carStates[i][3] = ((speed / carStates[i][2]) * Clock.frameDelta + carStates[i][3]) % 1000;
	
		    if( carStates[i][0] < -carSprites[i/3].width ) {
				placeCar(i, false);
		    }
		}

		int elapsedTime = 0;
		for( int i=0; i<4; i++ ) {

			if( bubbleStates[i][1] == -1000 )
			    continue;
		
			// Bubbles follow startX + v*t/2000 - t*t/1000000 with t in milliseconds since launch:
			// v 30 and t 1000 give 15 - 1 = 14 units forward.
			elapsedTime = ((int) System.currentTimeMillis()) - bubbleStates[i][3];

			bubbleStates[i][1] = bubbleStates[i][4] + (((bubbleStates[i][2] * elapsedTime)/2000) - ((elapsedTime * elapsedTime)/1000000));
		}
	
		// Decelerate
		speed += (-25 * Clock.frameDelta + speedRemainder) / 1000;
		speedRemainder = (-25 * Clock.frameDelta + speedRemainder) % 1000;
		if( speed < 50 ) {
		    speed = 50;
		}
	
		elapsedMillis += Clock.frameDelta;
	
		if( distance > 5700 ) {
			
		    setState(4);
		    
		    GameController.playSound(GameController.happySound);
		}

		int targetIndex = -1;
		// (distance+28)/57 rounds to the nearest tile; a coin is judged once, after distance
		// passes its start while its state is still 0.
		if( (targetIndex = (distance+28)/57) < tileTypes.length ) {
	
		    if( tileTypes[targetIndex] == 10 && tileStates[targetIndex] == 0 ) {

		    	if( distance > targetIndex*57 ) {
		    		
		    		if( firstTile ) {
		    			firstTile = false;
		    		}
		    		
		    		// Jump phase at that moment: 1 or 2 (13 to 37 units after the press) clears
		    		// the coin; any other value, including no jump, misses it and costs 30 speed.
		    		int diff = ((distance - pressDistance)*4/50);
	
		    		if( diff >= 1 && diff <= 2 ) {
			
					    tileStates[targetIndex] = 1;
					    GameController.playSound(GameController.pos1Sound);
		    		} else {
			
					    tileStates[targetIndex] = 2;
					    GameController.playSound(GameController.neg1Sound);
			
						speed -= 30;
						if( speed < 50 ) {
						    speed = 50;
						}
		    		}
		    	}
		    }
		}
    }
    
    protected final void updateResult() {

		// Results show for 2000 ticks before state 5.
		if( stateTicks > 2000 ) {
			setState(5);
		}
    }
    
    public final int getResult() {
    	// Rounds down to whole tenths: 83,456 ms gives 83,400.
    	return (elapsedMillis/100)*100;
    }

}
