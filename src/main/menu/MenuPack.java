import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Packs menu.txt, the readable source of /menu.bin, into the binary file that GameController loads
 * into Clock.memory. Run by the build: java MenuPack.java menu.txt menu.bin
 *
 * Layout: byte 0 holds 553 two-byte offsets (ids 0-52, then ids 53-152 once per language, 100
 * apart), byte 1106 two and byte 1110 three more; the texts and buffers follow in the order of
 * menu.txt. Offsets are stored high byte first, as DataUtil.readShort reads them.
 */
public final class MenuPack {
  static final String[] LANGUAGES = { "en", "de", "fr", "it", "es" };
  /**
   * End of the offset tables: 553 * 2 = 1106 bytes, then 2 offsets up to 1110 and 3 up to 1116.
   */
  static final int DATA_START = 1116;
  static final int CAPACITY = 11623;

  public static void main(String[] args) throws IOException {
    byte[] out = new byte[CAPACITY];
    // One flag per table byte; only even indexes are used, one for each offset.
    boolean[] taken = new boolean[DATA_START];
    // Byte DATA_START is the one empty string that every id left out of menu.txt points at.
    for(int slot = 0; slot < DATA_START; slot += 2) {
      putShort(out, slot, DATA_START);
    }
    // Data starts one byte past DATA_START, so the 0 byte there stays the shared empty string.
    int pos = DATA_START + 1;
    int lineNumber = 0;
    for(String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
      lineNumber++;
      if(line.trim().length() == 0 || line.startsWith("#"))
        continue;
      try {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        int[] slots;
        byte[] data;
        int dot = words[0].indexOf('.');
        if(dot != -1) {
          // TABLE.ENTRY followed by signed byte values
          slots = new int[] { Integer.parseInt(words[0].substring(0, dot)) + 2 * Integer.parseInt(words[0].substring(dot + 1)) };
          String[] values = rest.trim().split(" +");
          data = new byte[values.length];
          for(int i = 0; i < values.length; i++)
            data[i] = (byte) Integer.parseInt(values[i]);
        } else {
          int id = Integer.parseInt(words[0]);
          // Ids below 53 are the same in every language and have a single slot.
          if(id < 53) {
            slots = new int[] { 2 * id };
          } else {
            // Language ids name their language, or * for bytes that all five share.
            String[] split = rest.split(" ", 2);
            rest = split.length > 1 ? split[1] : "";
            if(split[0].equals("*")) {
              slots = new int[LANGUAGES.length];
              for(int i = 0; i < LANGUAGES.length; i++)
                slots[i] = 2 * (id + 100 * i);
            } else {
              slots = new int[] { 2 * (id + 100 * language(split[0])) };
            }
          }
          int size = -1;
          if(rest.startsWith("[")) {
            // [N] reserves N bytes for a buffer that the game writes.
            size = Integer.parseInt(rest.substring(1, rest.indexOf(']')));
            rest = rest.substring(rest.indexOf(']') + 1).trim();
          }
          data = text(rest, size);
        }
        for(int i = 0; i < slots.length; i++) {
          // A slot given twice would leave the earlier data with no offset, so the build stops.
          if(taken[slots[i]])
            throw new IllegalArgumentException("offset given twice");
          taken[slots[i]] = true;
          // CAPACITY keeps every offset below 32768, so readShort reads it back as a positive
          // short.
          putShort(out, slots[i], pos);
        }
        // Data that would run past CAPACITY throws here, and the catch names the menu.txt line.
        System.arraycopy(data, 0, out, pos, data.length);
        pos += data.length;
      } catch(RuntimeException e) {
        throw new IllegalArgumentException(args[0] + ":" + lineNumber + ": " + e.getMessage(), e);
      }
    }
    FileOutputStream file = new FileOutputStream(args[1]);
    // Only the used bytes are written.
    file.write(out, 0, pos);
    file.close();
  }

  static int language(String code) {
    for(int i = 0; i < LANGUAGES.length; i++)
      if(LANGUAGES[i].equals(code))
        return i;
    throw new IllegalArgumentException("no language " + code);
  }

  static void putShort(byte[] out, int at, int value) {
    out[at] = (byte) (value >> 8);
    out[at + 1] = (byte) value;
  }

  /**
   * ISO-8859-1 bytes of the text and its terminating 0; \0 ends a line inside the text and \xNN
   * stands for any byte. With a size, the bytes are padded with zeros to it.
   */
  static byte[] text(String source, int size) {
    StringBuilder chars = new StringBuilder();
    for(int i = 0; i < source.length(); i++) {
      char c = source.charAt(i);
      if(c == '\\' && source.charAt(i + 1) == '0') {
        c = 0;
        i++;
      } else if(c == '\\' && source.charAt(i + 1) == 'x') {
        // \xNN takes exactly two hex digits: \x41 is byte 65.
        c = (char) Integer.parseInt(source.substring(i + 2, i + 4), 16);
        i += 3;
      } else if(c > 255) {
        throw new IllegalArgumentException("not ISO-8859-1: " + c);
      }
      chars.append(c);
    }
    // The terminating 0 counts toward size, so [5] holds at most 4 characters.
    chars.append((char) 0);
    // Every char is below 256 by now, so each becomes exactly one byte.
    byte[] bytes = chars.toString().getBytes(StandardCharsets.ISO_8859_1);
    if(size == -1)
      return bytes;
    if(bytes.length > size)
      throw new IllegalArgumentException("text longer than its size");
    byte[] padded = new byte[size];
    System.arraycopy(bytes, 0, padded, 0, bytes.length);
    return padded;
  }
}
