package fensaro.mengine;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shared helpers: the running MIDlet, the data file in memory, the four font slots, byte-string
 * text and the clip.
 */
public final class DataUtil {
  /**
   * Anchor that drawSubstring always uses; drawString takes its own.
   */
  public static final int anchor = Graphics.TOP | Graphics.LEFT;
  public static Random random = new Random();
  private static MIDlet app;
  private static Clock canvas;
  private static Font[] fonts = new Font[4];
  private static Font font;
  
  public static final void init(MIDlet midlet){
    app = midlet;
  }
  
  public static final MIDlet getApp(){
    return app;
  }
  
  public static final void setCanvas(Clock clock){
    canvas = clock;
  }
  
  /**
   * Reads the whole resource into memory from byte 0; a missing resource leaves memory as it is.
   */
  public static final void loadResource(String name, byte[] memory, boolean unused){
    try{
      InputStream in = DataUtil.class.getResourceAsStream(name);
      int pos = 0;
      int read;
      // Stops when memory is full or the stream ends, so a resource longer than memory is cut at
      // memory.length.
      while(pos < memory.length && (read = in.read(memory, pos, memory.length - pos)) > 0){
        pos += read;
      }
      in.close();
    }catch(Exception e){
    }
  }
  
  /**
   * Entry id of the table of 2-byte offsets that starts at byte table.
   */
  public static final short findOffset(byte[] memory, int table, int id){
    // Each entry takes 2 bytes, so id 3 reads bytes table + 6 and table + 7.
    return readShort(memory, table + (id << 1));
  }
  
  // 2-byte values are stored high byte first.
  public static final short readShort(byte[] memory, int offset){
    // The low byte is masked so that a negative byte does not set the high bits: bytes 0x01 and
    // 0xF4 give 500.
    return (short)(memory[offset] << 8 | memory[offset + 1] & 0xFF);
  }
  
  public static final void writeShort(byte[] memory, int offset, short value){
    // Only the low 16 bits are kept, and readShort gives back the same short.
    memory[offset] = (byte)(value >> 8);
    memory[offset + 1] = (byte)value;
  }
  
  public static final int stringLength(byte[] text, int offset){
    int length = 0;
    // Text must end in a 0 byte, and the count leaves it out.
    while(text[offset + length] != 0){
      length++;
    }
    return length;
  }
  
  public static final void loadFont(int face, int style, int size, int unused, int slot){
    // Slots run 0 to 3. Reloading a slot does not change the font in use until setFont is called
    // again.
    fonts[slot] = Font.getFont(face, style, size);
  }
  
  public static final void setFont(int slot){
    font = fonts[slot];
  }
  
  public static final int fontHeight(int slot){
    return fonts[slot].getHeight();
  }
  
  // Text is one byte a character, ISO-8859-1.
  private static char[] chars(byte[] text, int offset, int length){
    char[] chars = new char[length];
    for(int i = 0; i < length; i++){
      // The mask keeps bytes 128 to 255 from turning negative: byte -23 becomes U+00E9.
      chars[i] = (char)(text[offset + i] & 0xFF);
    }
    return chars;
  }
  
  public static final int stringWidth(byte[] text, int offset){
    return substringWidth(text, offset, 0, stringLength(text, offset));
  }
  
  public static final int substringWidth(byte[] text, int offset, int start, int end){
    // start and end count from offset, and end is exclusive. Uses the font last chosen by setFont.
    return font.charsWidth(chars(text, offset + start, end - start), 0, end - start);
  }
  
  public static final int charWidth(byte character){
    return font.charWidth((char)(character & 0xFF));
  }
  
  /**
   * Draws the zero-terminated text; a width above 0 clips it to that many pixels.
   */
  public static final void drawString(Graphics g, byte[] text, int offset, int x, int y, int width,
      int anchor){
    int[] clip = null;
    if(width > 0){
      clip = new int[4];
      // The clip is saved before narrowing so that the caller's clip comes back whole after
      // drawing.
      saveClip(g, clip);
      // The height is the current font's, so the box covers exactly one line.
      setClip(g, x, y, width, font.getHeight());
    }
    draw(g, text, offset, stringLength(text, offset), x, y, anchor);
    if(clip != null){
      restoreClip(g, clip);
    }
  }
  
  public static final void drawSubstring(Graphics g, byte[] text, int offset, int x, int y, int start,
      int end){
    draw(g, text, offset + start, end - start, x, y, anchor);
  }
  
  // White reads on every background the game paints.
  private static void draw(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor){
    g.setColor(0xFFFFFF);
    g.setFont(font);
    g.drawChars(chars(text, offset, length), 0, length, x, y, anchor);
  }
  
  public static final void saveClip(Graphics g, int[] clip){
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
  }
  
  public static final void restoreClip(Graphics g, int[] clip){
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }
  
  // Narrows the current clip; it never widens it.
  public static final void setClip(Graphics g, int x, int y, int width, int height){
    g.clipRect(x, y, width, height);
  }
}
