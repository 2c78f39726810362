/*
 * Runs a rhythm round: 80 notes of random types 1-9, ending in a type-10 marker, scroll past
 * screen centre at 55 units per second. Pressing the key mapped to the note at centre scores it by
 * timing. paintNotes finds that nearest note each frame and keeps the previous frame's index and
 * distance, which onKey judges, so scoring relies on paint running between updates. Consecutive
 * hits build a bonus that moves to bonusScore when a note is missed or play ends, and paintScore
 * folds it into score later. updateResult slows the scroll to a stop over 4 seconds before state
 * 5.
 */
package fensaro;

import fensaro.mengine.Clock;
import fensaro.mengine.DataUtil;
import fensaro.mengine.Sprite;
import javax.microedition.lcdui.Graphics;

public final class QuestionState extends BaseScreen {

	// Sine of 0..90 degrees in 3 degree steps, scaled by 10000
	private static final int noteFrequencies[] = {
	    0, 523, 1045, 1564, 2079, 2588, 3090, 3584, 4067, 4540, 5000, 5446, 5878, 6293, 6691, 7071, 7431, 7771, 8090, 8387, 8660, 8910, 9135, 9336, 9511, 9659, 9781, 9877, 9945, 9986, 10000
	};
	
    /**
     * Note i crosses screen centre at scrollX 45 + 45*i; prevScrollX keeps the last update's
     * value.
     */
    private int scrollX = 0, scrollSpeed = 55, prevScrollX = 0;

    private Sprite playerSprite, hitSprite, idleSprite, staffSprite, comboSprite, noteSprite, missSprite;
    
    private int[] noteTypes = new int[80];
    private int[] noteStates = new int[80]; // 0 - pending, 1 - missed, 2 - hit
    private int staffY, playerState = 0, prevIndex, currentIndex;
    /**
     * combo drives the player's power level; streak counts consecutive hits; pendingScore holds
     * their unpaid bonus.
     */
    private int score, combo, pendingScore, streak, nearestDistance, prevNearest;
    private long startTime;
    
    /**
     * bonusScore is the committed bonus, shown under the score until currentIndex passes
     * bonusIndex + 1.
     */
    private int bonusScore, bonusIndex;

	private int scrollRemainder = 0;

    protected final void initConfig() {
    	
		helpId = 145;
		helpEndId = 146;
		gameplaySound = GameController.danceSound;
		replayGameplaySound = true;
    }
    
    public QuestionState() {

    	playerSprite = GameController.createSprite(39);
    	hitSprite = GameController.createSprite(45);
    	idleSprite = GameController.createSprite(44);
    	staffSprite = GameController.createSprite(40);
    	comboSprite = GameController.createSprite(42);
    	noteSprite = GameController.createSprite(43);
    	missSprite = GameController.createSprite(15);
    	
    	staffY = screenHeight*78/208;
    	
		playerState = 0;
		int lastPos1 = 0;
		
		for( int i=0; i<noteTypes.length; i++ ) {
			
			// Types 1-9 index levelKeys in onKey and pick noteSprite frames.
			noteTypes[i] = Math.abs( DataUtil.random.nextInt() % 9 ) + 1;
		    noteStates[i] = 0;
		}
		
		// The type-10 marker is never drawn or scored; its centre crossing at 3600 lies beyond the
		// 3578 stop.
		noteTypes[noteTypes.length - 1] = 10;
	
		setState(0);
    }

    protected final void onPause() {}
    
    public final void paint(Graphics g) {

    	paintBackground(g);    	
		
		if( !paused ) {
			paintPlayer(g);
			paintNotes(g);
			paintHud(g);
		}

		paintScore(g);
    }
    
    private void paintBackground(Graphics g) {
    	
    	// A 41-pixel bar at the bottom with three nested arcs; above it the background has two
    	// strips at 12/14 and 13/14 of its height.
    	int belowSpace = screenHeight - 41;
    	int centerX = screenWidth/2;
    	
    	// Draw bar
		g.setColor(152, 52, 25);
		g.fillRect(0, belowSpace, screenWidth, 41);
		
		g.setColor(116, 116, 140);
		g.fillArc(centerX - 10, belowSpace, screenWidth, 40, 80, 200);

		g.setColor(31, 50, 85);
		g.fillArc(centerX + 5, belowSpace + 2, screenWidth - 15, 36, 80, 200);

		g.setColor(116, 116, 140);
		g.fillArc(centerX + 15, belowSpace + 7, screenWidth - 19, 26, 80, 200);
		
		// Draw bg.
    	g.setColor(8, 63, 8);
		g.fillRect(0, 0, screenWidth, belowSpace);
		
		g.setColor(57, 103, 57);
		g.fillRect(0, belowSpace*12/14 - 1, screenWidth, belowSpace/14 + 1);
		
		g.setColor(54, 17, 1);
		g.fillRect(0, belowSpace*13/14, screenWidth, belowSpace/14);
    		
		staffSprite.setPosition(0, 0);
		staffSprite.draw(g);
    }
    
    private void paintPlayer( Graphics g ) {
    	
		// Power level is combo/5: combo 5 gives 1, 15 gives 3, 20 gives 4.
		int powerLevel = combo*4/20;
		
		int frame = 0, hand1 = -1, hand2 = -1, bodyLight = 0;
		// In play the frame is playerState (0, or 1/2 by the parity of the last hit note); after
		// play it alternates 1 and 2 with currentIndex.
		if( state == 3 && currentIndex >= 0 ) {
			
			frame = playerState;
		}
		else if( state == 4 || state == 5 ) {
			if( playerState == 0 ) frame = 0;
			else frame = ((playerState%2) + currentIndex)%2 + 1;
		}

		// Power above 0 shows hit frames 2 and 3, above 2 one of them becomes 0 or 1 by frame
		// parity, and above 3 the body light cycles through 5 frames.
		if( powerLevel > 0 ) {

			if( frame % 2 == 0 ) {
				hand1 = 2; hand2 = 3;
				if( powerLevel > 2 ) hand1 = 0;
			} else {
				hand1 = 2; hand2 = 3;
				if( powerLevel > 2 ) hand2 = 1;
			}
		}
		
		if( powerLevel > 3 ) bodyLight = currentIndex % 5;

		playerSprite.setCurrentFrame(frame);
		playerSprite.setPosition((screenWidth - playerSprite.width)/2, screenHeight*11/26);
		playerSprite.draw(g);
		
		if( hand1 != -1 ) {
			// findOffset locates a table in Clock.memory with a signed x, y byte pair per player
			// frame, added to the player sprite's position.
			short offset = DataUtil.findOffset(Clock.memory, 1110, 1);
			byte posx = Clock.memory[offset + frame*2];
			byte posy = Clock.memory[offset + frame*2 + 1];

			hitSprite.setCurrentFrame(hand1);
			hitSprite.setPosition(posx + playerSprite.posX, posy + playerSprite.posY);
			hitSprite.draw(g);
		}
		
		if( hand2 != -1 ) {
			short offset = DataUtil.findOffset(Clock.memory, 1110, 2);
			byte posx = Clock.memory[offset + frame*2];
			byte posy = Clock.memory[offset + frame*2 + 1];

			hitSprite.setCurrentFrame(hand2);
			hitSprite.setPosition(posx + playerSprite.posX, posy + playerSprite.posY);
			hitSprite.draw(g);
		}

		short offset = DataUtil.findOffset(Clock.memory, 1110, 0);
		byte posx = Clock.memory[offset + frame*2];
		byte posy = Clock.memory[offset + frame*2 + 1];

		idleSprite.setCurrentFrame(bodyLight);
		idleSprite.setPosition(posx + playerSprite.posX, posy + playerSprite.posY);
		idleSprite.draw(g);
    }
    
    private void paintNotes(Graphics g) {
		
		// Visible note range; note i's screen x is screenWidth/2 + 45 + 45*i - scrollX.
		int startIndex = (scrollX - screenWidth/2 - 45)/45;
		int endIndex = (scrollX - screenWidth/2 - 45 + screenWidth)/45 + 1;
		
		if( endIndex >= noteTypes.length )
		    endIndex = noteTypes.length - 1;
		
		int diff = 0;
		// onKey judges against these saved values, not the ones computed below.
		prevIndex = currentIndex;
		prevNearest = nearestDistance;
		nearestDistance = 200;
		currentIndex = startIndex;
	
		int currentPos = 0;

		// Actual Notes
		currentPos = -((scrollX - screenWidth/2 - 45) % 45);
		for( int i=startIndex; i<=endIndex; i++ ) {
	
			// Distance from centre is corrected by the scroll since the last update; starting at
			// 200, currentIndex stays startIndex if nothing is nearer.
			diff = Math.abs(screenWidth/2 - scrollX + prevScrollX - currentPos);
			if( nearestDistance > diff ) {
			    nearestDistance = diff;
			    currentIndex = i;
			}

		    if( i < 0 ) {
				currentPos += 45;
				continue;
		    }

		    // Hit notes are drawn with missSprite; pending and missed notes with their type's
		    // frame, except the type-10 marker.
		    if( noteStates[i] >= 2 ) {
			
				int leftX = currentPos - missSprite.width/2;
		
				missSprite.setPosition(leftX, staffY - missSprite.height/2);
				missSprite.draw(g);
		    } else {
		
				if( noteTypes[i] < 10 ) {
				    int leftX = currentPos - noteSprite.width/2;
			
				    noteSprite.setPosition(leftX, staffY - noteSprite.height/2);
				    noteSprite.setCurrentFrame(noteTypes[i]);
				    noteSprite.draw(g);
				}
		    }

		    currentPos += 45;
		}
    }
    
    private void paintHud( Graphics g ) {
    	
		if( state == 5 || state == 4 )
	    	return;
	
		// ((scrollX+24)%45)*4 - 90 gives -90..86, folded to 0..90 degrees and read in 3-degree
		// steps for a lift of up to 20 pixels; as a note reaches centre the angle is 6, so the
		// lift is 1045*20/10000 = 2.
		int freqNoteTime = ((scrollX + 22 + 2)%45)*180/45 - 90;
		if( freqNoteTime < 0 ) freqNoteTime = -freqNoteTime;
		
		int comboY = staffY - noteSprite.height/2 - comboSprite.height/2;
		int freqPos = (freqNoteTime + 1)/3;
		comboY -= ((noteFrequencies[freqPos])*20)/10000;
		
		comboSprite.setPosition((screenWidth-comboSprite.width)/2, comboY - comboSprite.height/2);
		comboSprite.draw(g);
    }
    
    private void paintScore( Graphics g ) {

		if( state == 3 || state == 4 || state == 5 ) {
		
			int memPos = GameController.readOffset(37);
			int bonusMemPos = GameController.readOffset(38);
		    // Four digits go into the template at readOffset(37).
		    int thousands = score/1000;
		    int hundreds = (score%1000)/100;
		    int tens = (score%100)/10;
		    int units = score%10;

		    Clock.memory[memPos + 0] = (byte) ('0' + thousands);
		    Clock.memory[memPos + 1] = (byte) ('0' + hundreds);
		    Clock.memory[memPos + 2] = (byte) ('0' + tens);
		    Clock.memory[memPos + 3] = (byte) ('0' + units);
			
			DataUtil.setFont(0);
		    int scoreWidth = DataUtil.stringWidth(Clock.memory, memPos);
		    int scoreHeight = DataUtil.fontHeight(0);

			DataUtil.drawString(g, Clock.memory, memPos, screenWidth - 5 - scoreWidth, 1, 0, 20);
			if( bonusIndex != 0 && bonusScore != 0 ) {

				// The bonus joins score once play passes bonusIndex + 1 or in state 5; until then
				// it is drawn below in font 3 as '+' and four digits, leading ones blanked, ended
				// by a 0 at index 5.
				if( currentIndex > bonusIndex + 1 || state == 5 ) {

					score += bonusScore;
					bonusScore = 0;
				} else {
				
					DataUtil.setFont(3);
					
					Clock.memory[bonusMemPos + 0] = (byte) '+';

					if( bonusScore >= 1000 )
						Clock.memory[bonusMemPos + 1] = (byte) ('0' + (bonusScore%10000)/1000);
					else
						Clock.memory[bonusMemPos + 1] = ' ';
					
					if( bonusScore >= 100 )
						Clock.memory[bonusMemPos + 2] = (byte) ('0' + (bonusScore%1000)/100);
					else
						Clock.memory[bonusMemPos + 2] = ' ';
					
					Clock.memory[bonusMemPos + 3] = (byte) ('0' + (bonusScore%100)/10);
					Clock.memory[bonusMemPos + 4] = (byte) ('0' + bonusScore%10);
					Clock.memory[bonusMemPos + 5] = 0;

				    scoreWidth = DataUtil.stringWidth(Clock.memory, bonusMemPos);
					DataUtil.drawString(g, Clock.memory, bonusMemPos, screenWidth - 5 - scoreWidth, 1 + scoreHeight , 0, 20);
				}
			}
		}
    }
    
    /**
     * Maps the state to a banner; state 3 shows it only while stateTicks is below stateDuration.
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
    	
		// Each note is judged once; the type-10 marker never is.
		if( prevIndex >= 0 && prevIndex < noteTypes.length && noteTypes[prevIndex] != 10 ) {
	
			if( noteStates[prevIndex] == 0 ) {
	
			    if( gameKey == levelKeys[noteTypes[prevIndex]] && noteStates[prevIndex] == 0 ) {

					// prevNearest 0 gives noteTime 0, gain 10000 and 10 points; prevNearest 15
					// gives noteTime 20, table index 10 (5000) and 5 points.
					int noteTime = prevNearest*30*2/45;
					int gain = noteFrequencies[30 - noteTime];
					
					score += gain*10/10000;
					// The bonus grows by the streak before its increment, so n hits in a row add
					// 0+1+...+(n-1): five hits give 10.
					pendingScore += streak;
					streak++;
					combo++;
	
					noteStates[prevIndex] = 2; // Hit
					playerState = (prevIndex % 2) + 1;
			    } else if( gameKey != 4194304 && gameKey != 16777216 && gameKey != 8388608 ) {
	
					// Any other key, except three ignored key codes, misses the note, pays out the
					// bonus and halves combo.
					playerState = 0;
					noteStates[prevIndex] = 1; // Pass
					commitPending();
					combo = combo/2;
			    }
			}
		}
    }
    
    /**
     * With nothing pending only the streak resets; otherwise the bonus is tagged with currentIndex
     * for paintScore.
     */
    private void commitPending() {

		if( pendingScore != 0 ) {
			bonusScore = pendingScore;
			bonusIndex = currentIndex;
			pendingScore = 0;
		}
		
		streak = 0;
    }
    
    protected final void updateGameplay() {
    	
		prevScrollX = scrollX;
		
		// Fixed-point step: frameDelta 50 gives 2750, so 2 units move now and 750 carry.
		scrollX += (scrollSpeed * Clock.frameDelta + scrollRemainder) / 1000;
		scrollRemainder = (scrollSpeed * Clock.frameDelta + scrollRemainder) % 1000;

		// Stops at 3578 and ends play, paying out any pending bonus.
		if( scrollX > 3578 ) {
		    scrollX = 3578;
			
			setState(4);
			commitPending();
		}

		// A still-pending note behind the current one was not pressed in time: it becomes missed
		// and ends the streak, but combo is kept.
		if( currentIndex - 1 >= 0 && noteStates[currentIndex - 1] == 0  ) {
		    noteStates[currentIndex - 1] = 1; //Pass
		    commitPending();
		}
    }
    
    protected final void updateResult() {
    	
    	long currentTime = System.currentTimeMillis();

		// The 4000 ms count from the first result update.
		if( startTime == 0 ) {
		    startTime = currentTime;
		}

		int totalTime = 4000;
		int timeElapsed = (int) (currentTime - startTime);
		// Effective speed is speed/4000: 55 at the start, 27 after 2000 ms, sharing the scroll
		// carry.
		int speed = scrollSpeed * (totalTime - timeElapsed);

		if( timeElapsed >= totalTime ) {
			setState(5);
		} else {
		    scrollX += ((speed/totalTime) * Clock.frameDelta + scrollRemainder) / 1000;
		    scrollRemainder = ((speed/totalTime) * Clock.frameDelta + scrollRemainder) % 1000;
		}
    }
    
    public final int getResult() {
    	return score;
    }
}
