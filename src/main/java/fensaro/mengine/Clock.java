/*
 * Runs the game loop on a full-screen canvas and turns key events into per-frame input. Each paint
 * queues run through callSerially, and run switches to a pending scene, measures frameDelta, feeds
 * keys to the input scene, updates the scene and repaints, so run and paint alternate. keyPressed
 * and keyReleased only set bits in held, pressed, released and pending and append to keyBuffer,
 * and updateKeys consumes them once per frame. The static memory array holds the frame data that
 * Sprite reads.
 */
package fensaro.mengine;

import fensaro.GameController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Clock extends Canvas implements Runnable {
  /**
   * Bits 0 and 1 of the key masks are vertical and bits 2 and 3 are horizontal; mainMask selects
   * the digit keys 2, 4, 6 and 8 (bits 6, 8, 10 and 12), which updateKeys folds into those
   * direction bits.
   */
  public int actionMask = ACTION_MASK;
  public int mainMask   = MAIN_MASK;
  /**
   * Holds up to 16 key bits in press order, each followed by a 0 that ends the list; the
   * seventeenth slot leaves room for that 0 after the sixteenth key.
   */
  private static int[] keyBuffer;
  private static short keyCount;
  private GameController inputScene;
  private int held;
  private int pending;
  private int pressed;
  private int released;
  private static int screenWidth;
  private static int screenHeight;
  private GameController scene;
  private GameController nextScene;
  /**
   * 0 before initialize, 1 while scenes update, 2 with 0x20 or 0x40 while suspended, and 4 after
   * exit; while bit 0x10 is set, a pending scene switch waits.
   */
  private int state;
  public static byte[] memory;
  public static int frameDelta;
  public static long lastFrameTime;
  
  public Clock(){
    this.state = 0;
    setFullScreenMode(true);
    initialize();
  }
  
  private void initialize(){
    initKeyBuffer();
    state = 1;
    init();
    DataUtil.setCanvas(this);
  }
  
  public static final void init(){
    screenWidth  = 132;
    screenHeight = 176;
  }
  
  protected final void showNotify(){
    if( scene != null ){
      scene.showNotify();
    }
  }
  
  protected final void hideNotify(){
    if( scene != null ){
      scene.hideNotify();
    }
  }
  
  public final void setSuspended(boolean suspend, boolean isFullScreen){
    if(suspend){
      if((state & 2) == 0){
        state = 2;
      }
      // When suspended from outside state 2, state is replaced by 2 first. Then 0x40 is set
      // for full screen, 0x20 otherwise.
      state |= isFullScreen ? 0x40 : 0x20;
    }else{
      if((state & 2) != 0){
        // Resuming clears the matching bit; when neither 0x20 nor 0x40 remains, state returns
        // to 1.
        state &= ~(isFullScreen ? 0x40 : 0x20);
        if((state & 0x60) == 0){
          state = 1;
        }
      }
    }
  }
  
  protected final void keyPressed(int key){
    pressKey(key, 0);
  }
  
  protected final void keyReleased(int key){
    releaseKey(key, 0);
  }
  
  public final void setNextScene(GameController gameController){
    nextScene = gameController;
  }
  
  public final void run(){
    try{
      Thread.sleep(10L);
    }catch(Exception e){
    }
    if(scene != nextScene && (state & 0x10) == 0){
      // The old scene reference is dropped before System.gc so it can be collected; the new scene
      // also becomes the target of input callbacks.
      if(scene != null){
        scene = null;
      }
      System.gc();
      scene = nextScene;
      setInputScene(scene);
    }
    long time = lastFrameTime;
    lastFrameTime = System.currentTimeMillis();
    // On the first frame lastFrameTime is 0, and any negative difference is clamped, so frameDelta
    // is never below 0.
    frameDelta = Math.max((int)(lastFrameTime - time), 0);
    updateKeys();
    resetKeyBuffer();
    boolean running = true;
    // Input is still processed while suspended, but the update needs state to be exactly 1, so a
    // value such as 0x22 skips it and only repaints.
    if(state == 1){
      running = scene.update();
    }
    if(!running){
      state = 4;
      DataUtil.getApp().notifyDestroyed();
    }
    repaint();
  }
  
  protected final synchronized void paint(Graphics graphics){
    try{
      graphics.setClip(0, 0, screenWidth + 20, screenHeight + 20);
      graphics.setColor(0x555555);
      graphics.fillRect(0, 0, screenWidth + 20, screenHeight + 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      DataUtil.setClip(graphics, 0, 0, screenWidth, screenHeight);
      if(scene == null)
        return;
      scene.paint(graphics);
    }catch(Exception exception){
    }finally{
      // Queuing run from finally keeps the loop going even when no scene is set yet or painting
      // throws.
      Display.getDisplay(DataUtil.getApp()).callSerially(this);
    }
  }
  
  public static final int getScreenWidth(){
    return screenWidth;
  }
  
  public static final int getScreenHeight(){
    return screenHeight;
  }
 

  public static final void allocateMemory(int capacity){
    memory = new byte[capacity];
    System.gc();
  }
  
  public static final byte[] getMemory(){
    return memory;
  }
  
  
  public final void initKeyBuffer(){
    keyBuffer = new int[17];
    keyBuffer[0] = 0;
    keyCount = 0;
  }
  
  public final void resetKeyBuffer(){
    // Only the first slot is zeroed, and stale entries stay behind it, so the list is read up to
    // its first 0.
    keyBuffer[0] = 0;
    keyCount = 0;
  }
  
  public static final void clearKeyBuffer(){
    for(int i = 0; i < 17; i++){
      keyBuffer[i] = 0;
    }
    keyCount = 0;
  }
  
  public final void setInputScene(GameController inputScene){
    this.inputScene = inputScene;
  }
  
  public final void pressKey(int key, int index){
    int number = keyToBit(0, key);
    if(keyCount < 16){
      keyBuffer[keyCount] = number;
      keyBuffer[keyCount + 1] = 0;
      keyCount++;
    }
    held |= number;
    pressed |= number;
    pending |= number;
  }
  
  public final void releaseKey(int key, int flags){
    int number = keyToBit(0, key);
    held &= ~number;
    released |= number;
    pending |= number;
  }
  
  public final void updateKeys(){
    inputScene.handleInput(keyBuffer);
    int press = pending & mainMask;
    if(press != 0){
      // Map the number keys 2, 4, 6 and 8 onto the direction bits
      for(int i = 0; press != 0; i++){
        int button = 1 << i;
        if((button & press) != 0){
          // For key 6 (bit 10), number is 6, the vertical term is skipped, and the horizontal term
          // is 1 << (2 + 5 % 3 / 2) = 8; in the same way key 2 gives bit 0, key 8 gives bit 1 and
          // key 4 gives bit 2.
          int number = i - NUMBER_KEY_OFFSET;
          int tempCombo = 0;
          if(number != 2 && number != 8){
            tempCombo |= 1 << HORIZONTAL_SHIFT + (number - 1) % 3 / 2;
          }
          if(number != 4 && number != 6){
            tempCombo |= 1 << (number - 1) / 6;
          }
          // A digit pressed and released in the same frame moves into pressed only. Because
          // clearMask is then 0, its bit stays in released and pending, and the release is
          // converted on the next call.
          int pressedNow = button & pressed;
          int releasedNow = button & released;
          
          if(pressedNow != 0){
            pressed |= tempCombo;
            pressed &= ~button;
          }else{
            released |= tempCombo;
            released &= ~button;
          }
          
          int clearMask = button & ~(pressedNow & releasedNow);
          pending |= tempCombo;
          pending &= ~clearMask;
          press &= ~button;
        }
      }
    }
    
    int actions = pending & actionMask;
    if(actions != 0){
      int tempPressed = pressed & actionMask;
      int tempReleased = released & actionMask;
      int horizontal = (tempPressed >> HORIZONTAL_SHIFT) & 3;
      int vertical = tempPressed & 3;
      // Each axis becomes -1, 0 or +1: value 1 gives -1, value 2 gives +1, and none or both give
      // 0. Key 6 sets bit 3, so horizontal is 2 and becomes 2*2-3 = 1.
      horizontal = horizontal % 3 == 0 ? 0 : horizontal * 2 - 3;
      vertical = vertical % 3 == 0 ? 0 : vertical * 2 - 3;
      int tempMask = ~(tempPressed & tempReleased) & actionMask;
      inputScene.handleEvent(horizontal, vertical);
      // pressed is emptied every frame, so a held key is reported only in the frame it went down.
      // Bits both pressed and released stay in released and pending for one more frame and are
      // cleared there.
      pressed &= ~actionMask;
      released &= ~tempMask;
      pending &= ~tempMask;
    }
    // Bits outside both masks, such as * and # and the other digits, are cleared here until none
    // is pending, so they reach the scene only through keyBuffer.
    int tempPressed2 = pressed & ~(actionMask | mainMask);
    int tempReleased2 = released & ~(actionMask | mainMask);
    for(int i = 0; i < 32; i++){
      int remaining = pending & ~(actionMask | mainMask);
      if(remaining == 0){
        break;
      }
      int button = 1 << i;
      if((tempPressed2 & button) != 0){
        pressed &= ~button;
      }
      if((tempReleased2 & button) != 0){
        released &= ~button;
      }
      pending &= ~(button & ~(actionMask | mainMask));
    }
  }
  
  /**
   * Digits 0 to 9 map to bits 4 to 13, * to bit 14 and # to bit 15. The listed negative codes map
   * to bits 0 to 3, 16, 21 or 22, and any other code gives 0.
   */
  private final int keyToBit(int interrupt, int number){
    if(number >= 48 && number <= 57){
      return 1 << number - 48 + NUMBER_KEY_OFFSET;
    }
    if(number == 42){
      return 16384;
    }
    if(number == 35){
      return 32768;
    }
    switch(number){
      case -62:
        return 8;

      case -61:
        return 4;

      case -60:
        return 2;

      case -59:
        return 1;

      case -4:
        return 4194304;

      case -1:
        return 2097152;

      case -26:
        return 65536;
    }
    return 0;
  }

  public static final int HORIZONTAL_SHIFT      = 2;
  
  public static final int ACTION_MASK           = 15;
  public static final int MAIN_MASK             = 5440;
  public static final int NUMBER_KEY_OFFSET     = 4;
}
