/*
 * Draws one rectangular frame of an animation cut from one or more images, clipped to the sprite's
 * bounds and skipped when outside the view. setFrames records each image's width and running frame
 * count, and draw maps the current frame to an image and a source rectangle, then draws the image
 * shifted so only that rectangle shows. When dataOffset is not -1, the layout comes from Clock's
 * shared memory array instead. A frameTable of times and frames drives timed changes through
 * advance.
 */
package fensaro.mengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  public int posX;
  public int posY;
  public int width;
  public int height;
  public boolean visible;

  protected static int[] scratch = new int[4];

  private int flags;
  private int elapsed;

  protected Image[] frames;
  /**
   * Two ints per image: its width, then the running frame total up to and including it, or -1 when
   * the memory descriptor turns off grid counting.
   */
  protected int[] frameLayout;
  protected int currentFrame;
  protected int frameCount;
  protected int dataOffset;

  private int[] frameTable;
  private int frameIndex;

  public Sprite(Image image, int width, int height) {
    this.width  = width;
    this.height = height;
    this.visible = true;
    initFrames(new Image[] { image }, -1, false);
  }

  public final void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  private void initFrames(Image[] images, int offset, boolean deferred) {
    dataOffset = offset;
    if(images != null && !deferred)
      setFrames(images);

    flags = 1;
  }

  public final void setCurrentFrame(int frame) {
    currentFrame = frame;
  }
  public final void resetAnimation() {
    elapsed = 0;
    frameIndex = 0;
  }
  /**
   * frameTable holds pairs of time and frame, and elapsed is not reset between pairs, so each time
   * counts from the start. With {100, 0, 250, 1}, frame 0 shows until elapsed reaches 100, and the
   * next call moves to frame 1; after 250 the last pair stays, or restarts when flag 0x2 is set.
   * The check runs before delta is added, so each change lags one call.
   */
  public final void advance(int delta) {
    int maxTime = frameTable[frameIndex];
    if(elapsed >= maxTime) {
      if(frameTable.length - frameIndex == 2) {
        if((flags & 0x2) != 0) {
          resetAnimation();
        }
        return;
      }
      frameIndex = frameIndex + 2;
    }
    elapsed = elapsed + delta;
  }

  public final void setFrames(Image[] f) {
    int length = f.length;
    frameLayout = new int[length << 1];
    int cc = 1;
    int cs = 0;
    if(dataOffset != -1) {
      byte[] mem = Clock.getMemory();
      byte flags = mem[dataOffset + 4];
      boolean flag = (flags & 0x1) != 0;
      cs = ((flags & 0x4) != 0 ? 1 : 0);
      cc = (flag ? 1 : 0);
    }
    frameCount = 0;
    for(int i = 0; i < length; i++) {
      Image img = f[i];
      int width = img.getWidth();
      int height = img.getHeight();
      // A 64×32 image with 16×16 frames adds 4×2 = 8 frames and gives {64, 8}; a second 32×16
      // image then gives {32, 10}.
      if(cc != 0 && cs == 0) {
        int newCols = width / this.width;
        int newRows = height / this.height;
        frameCount += newCols * newRows;
        frameLayout[(i << 1) + 1] = frameCount;
      } else {
        frameLayout[(i << 1) + 1] = -1;
      }
      frameLayout[(i << 1) + 0] = width;
    }
    if(cs != 0) {
      frameCount = Clock.getMemory()[dataOffset + 3];
    }
    frames = f;
  }

  public final void draw(Graphics g) {
    if(this.visible) {
      // Visibility Check
      int clipX = -g.getTranslateX();
      int clipY = -g.getTranslateY();
      int screenWidth = Clock.getScreenWidth();
      int screenHeight = Clock.getScreenHeight();
      if(this.posX + this.width < clipX) {
        return;
      }
      if(this.posY + this.height < clipY) {
        return;
      }
      if(this.posX >= clipX + screenWidth) {
        return;
      }
      if(this.posY >= clipY + screenHeight) {
        return;
      }
      if(frames != null) {
        int cf;
        if(frameTable != null) {
          currentFrame = frameTable[frameIndex + 1];
          if((flags & 0x80) != 0) {
            advance(Clock.frameDelta);
          }
        }
        cf = currentFrame;

        int imgSeq;
        int frameIndex;
        boolean cf3 = true;
        byte[] mem2;
        int cc;
        if(dataOffset != -1) {
          mem2 = Clock.getMemory();
          cc = mem2[dataOffset + 2];
          byte flags = mem2[dataOffset + 4];
          boolean flag = (flags & 0x1) != 0;
          cf3 = flag;
          if(cf3) {
            imgSeq = 0;
            frameIndex = mem2[dataOffset + 5 + (cf << 1)];
          } else {
            int fSeq = mem2[dataOffset + 5 + ( 7 * cc) + (cf << 1)];
            imgSeq = mem2[dataOffset + 5 + (7 * fSeq)];
            frameIndex = fSeq;
          }
        } else {
          imgSeq = 0;
          int total = 0;
          // With the layout above, frame 9 passes image 0 (total 8) and stops at image 1 as local
          // frame 1; currentFrame must stay below frameCount or the scan runs past the array.
          while(cf >= frameLayout[(imgSeq << 1) + 1]) {
            total = frameLayout[(imgSeq << 1) + 1];
            imgSeq++;
          }
          frameIndex = cf;
          frameIndex -= total;
        }
        DataUtil.saveClip(g, scratch);
        DataUtil.setClip(g, this.posX, this.posY, this.width, this.height);

        int vx;
        int vy;
        int vw;
        int vh;
        int px;
        int py;

        int imageWidth = frameLayout[(imgSeq << 1) + 0];
        if(cf3) {
          // Frames run left to right, then down: local frame 5 in a 64-pixel-wide image gives 80,
          // so vx is 16 and vy is 16.
          vx = (frameIndex * this.width) % imageWidth;
          vy = ((frameIndex * this.width) / imageWidth) * this.height;
          vw = this.width;
          vh = this.height;
          px = 0;
          py = 0;
        } else {
          mem2 = Clock.getMemory();
          // Each 7-byte record holds the image index, then unsigned source x, y, width and height,
          // and a drawing offset x and y.
          int tIndex = dataOffset + 5 + ( 7 * frameIndex);
          vx = (mem2[tIndex + 1] & 0xff);
          vy = (mem2[tIndex + 2] & 0xff);
          vw = (mem2[tIndex + 3] & 0xff);
          vh = (mem2[tIndex + 4] & 0xff);
          px = (mem2[tIndex + 5] & 0xff);
          py = (mem2[tIndex + 6] & 0xff);
        }
        DataUtil.setClip(g, this.posX + px, this.posY + py, vw, vh);
        DataUtil.setClip(g, clipX, clipY, screenWidth, screenHeight);

        // Shifting by -vx and -vy puts the chosen source rectangle at the sprite position plus the
        // offset; 20 is TOP | LEFT.
        g.drawImage(frames[imgSeq], (this.posX - vx) + px, (this.posY - vy) + py, 20);
      }
      DataUtil.restoreClip(g, scratch);
    }
  }
}
