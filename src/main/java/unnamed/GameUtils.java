/*
 * Bundles static helpers that keep their state in static fields. A single text record lives in an
 * RMS record store and is overwritten on each write. Level layers are found by scanning data for a
 * tag, using a cursor that persists between calls, so data and dataLength must be set first. Two
 * bitmap fonts are sliced from sheet images through ImageLoader, and selectFont makes one active
 * for measureWidth and drawText. A packed archive is read whole into resourceData and then
 * searched entry by entry with readInt.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the game: one saved-text record, rectangle tests, level layers read
 * from a byte buffer, bitmap fonts and a packed resource archive.
 */
public abstract class GameUtils
{
  public static javax.microedition.rms.RecordStore recordStore;

  public static int dataLength = 0;
  public static byte[] data = null;
  /**
   * Cursor into data shared by successive loadLayer calls, so each search resumes where the last
   * one stopped.
   */
  private static int pos = 0;
  private static boolean eof = false;
  public static Class resourceClass = null;

  private static char[] suffixChars = {'B', 'M', 'E'};
  /**
   * Character codes in the order their glyphs appear on the sheets, left to right and row after
   * row; both fonts walk the same sequence from the start.
   */
  private static final int[] charCodes = {97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,224,232,233,236,242,249,48,49,50,51,52,53,54,55,56,57,46,44,58,59,33,63,34,37,38,47,40,41,61,39,43,45,42,92,60,62,64,91,93,36,192,193,194,195,225,226,227,199,231,201,202,234,205,237,210,211,212,213,243,244,245,218,220,250,252,200,203,235,206,207,238,239,219,217,251,376,255,198,338,230,339,209,241,196,228,214,246,223,161,191};
  private static final int[][] glyphWidths = { { 8, 8, 8, 8, 8, 6, 9, 8, 5, 5, 9, 5, 12, 9, 8, 8, 8, 8, 8, 6, 8, 9, 13, 8, 9, 9, 10, 9 },
    { 9, 10, 8, 8, 10, 9, 4, 8, 11, 9, 13, 10, 10, 9, 12, 10, 10, 10, 10, 10, 16, 10, 10 },
    { 11, 8, 8, 8, 5, 8, 8, 9, 7, 9, 9, 10, 9, 9, 9, 9, 9, 4, 4, 4, 4, 4, 8, 7, 12, 9, 9, 6, 6 },
    { 9, 4, 10, 9, 8, 11, 6, 6, 15, 6, 6, 10, 10, 10, 10, 10, 8, 8, 8, 9, 8, 8, 8, 8, 6, 6, 10 },
    { 10, 10, 10, 8, 8, 8, 10, 10, 8, 8, 8, 8, 8, 6, 6, 6, 6, 10, 10, 8, 10, 9, 13, 14, 13 },
    { 12, 10, 9, 10, 8, 10, 8, 12, 4, 8 } };
  private static final int[][] altGlyphWidths = {{ 5, 6, 5, 6, 6, 4, 6, 6, 3, 3, 6, 3, 8, 6, 6, 6, 6, 4, 4, 4, 6, 5, 9, 7, 7, 5, 7, 6, 6, 7 },
    { 5, 5, 7, 7, 2, 5, 7, 6, 9, 7, 7, 6, 9, 7, 5, 6, 7, 7, 11, 7, 8, 7, 5, 6, 6, 3 },
    { 6, 6, 6, 4, 5, 6, 6, 5, 6, 6, 6, 6, 2, 2, 2, 2, 2, 4, 3, 8, 7, 5, 3, 3, 5, 1, 5, 3, 5, 4, 5, 5, 7, 4, 4, 6 },
    { 7, 7, 7, 7, 5, 5, 5, 6, 5, 5, 5, 6, 2, 3, 7, 7, 7, 7, 6, 6, 6, 7, 7, 6, 6, 5, 5, 6, 3 },
    { 4, 3, 4, 7, 7, 6, 8, 7, 9, 10, 9, 10, 7, 6, 7, 5, 7, 6, 8, 2, 4 } };

  private static Image fontImage;
  private static Image altFontImage;
  /**
   * Sheet x is in [0] and y in [1], indexed directly by character code; 384 entries cover every
   * code in charCodes.
   */
  private static int[][] glyphPos = null;
  private static int[] glyphAdvance = null;
  private static int rowHeight = 0;
  private static int[][] altGlyphPos = null;
  private static int[] altGlyphAdvance = null;
  private static int altRowHeight = 0;

  private static Image activeImage = null;
  public static int[] activeAdvance = null;
  private static int[][] activeGlyphPos = null;
  private static int spaceWidth = 0;
  public static int glyphHeight = 0;
  private static int resourceLength = 0;
  public static byte[] resourceData = null;

  public static void openStore(String recordStoreName) {
    try {
      recordStore = javax.microedition.rms.RecordStore.openRecordStore(recordStoreName, true);
    }
    catch(Exception e) {}
  }

  public static void closeStore() {
    try {
      recordStore.closeRecordStore();
    }
    catch(Exception e) {}
  }

  /**
   * Record IDs start at 1, so a next ID above 1 means a record exists and the newest one is
   * overwritten; otherwise the first record is added. Store errors are ignored.
   */
  public static void writeRecord(String data) {
    int id;
    byte[] b = data.getBytes();

    try {
      if((id = recordStore.getNextRecordID()-1)>0) recordStore.setRecord(id, b, 0, b.length);
      else recordStore.addRecord(b, 0, b.length);
    }
    catch(Exception e) {}
  }

  /**
   * Returns the newest record decoded with the platform default encoding, or null when nothing was
   * ever added or reading fails.
   */
  public static String readRecord() {
    int id;
    byte[] b = null;

    try {
      if((id = recordStore.getNextRecordID())-1>0) b = recordStore.getRecord(id-1);
    }
    catch(Exception e) {}

    if(b!=null) {
      return new String(b);
    }
    else return null;
  }

  /**
   * Edges are inclusive, so touching rectangles count as overlapping: with x1=0, w1=10 and x2=10
   * the test 10>10 is false and the method returns true when the y ranges also meet.
   */
  public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    if(x1>x2+w2) return false;
    if(x2>x1+w1) return false;
    if(y1>y2+h2) return false;
    if(y2>y1+h1) return false;

    return true;
  }

  public static void resetCursor() {
    pos = 0;
    eof = false;
  }

  private static void advance(int n) {
    if(pos+1>=dataLength) {
      eof = true;
      return;
    }

    pos++;
  }

  // Searches the data for the tag, followed by width, height and the map bytes column by column
  private static byte[][] searchLayer(String tag, int unit, boolean restart) {
    if(restart) resetCursor();
    int index = 0;

    try {
      while(!eof) {
        // Matches the tag byte by byte; on a mismatch the partial match restarts at 1 if this byte
        // equals the tag's first character, so the bytes "xxM!" still match the tag "xM!".
        if(data[pos] == (byte)tag.charAt(index)) {
          index++;
          if(index>=tag.length()) {
            advance(1);

            // Width and height are unsigned bytes, so each ranges from 0 to 255; the map is
            // indexed [column][row].
            int w = data[pos];
            if(w<0) w = 256+w;
            advance(1);

            int h = data[pos];
            if(h<0) h = 256+h;

            advance(1);
            byte[][] map = new byte[w][h];

            for(int row=0;row<h;row++) {
              for(int col=0;col<w;col++) {
                byte b = data[pos];
                advance(1);

                if(unit==1) {
                  if(b==255) b++;
                  // Unit-1 layers store each byte plus one, wrapping within the byte range: 5
                  // becomes 6 and 127 becomes -128.
                  map[col][row] = (byte)(b+1);
                }
                else map[col][row] = b;

                // Both unit modes then remap two values: -128 becomes 0x12 and -127 becomes 0x18,
                // so a raw 127 in a unit-1 layer ends up as 0x12.
                if(map[col][row]==-128) map[col][row] = 0x12;
                else if(map[col][row]==-127) map[col][row] = 0x18;
              }
            }

            return map;
          }
        }
        else index = data[pos] == (byte)tag.charAt(0) ? 1 : 0;

        advance(1);
      }

      // On reaching the end, the search starts over from the first byte, once.
      return restart ? null : searchLayer(tag, unit, true);
    }
    catch(Exception ex) {}

    return null;
  }

  /**
   * The tag is the prefix, then 'B', 'M' or 'E' for layer 0, 1 or 2, then '!'. For example, prefix
   * "x" with layer 1 searches for "xM!". Only layer 2 reads raw bytes.
   */
  public static byte[][] loadLayer(String prefix, int layer) {
    int unit = 1;
    if(layer==2) unit = 0;
    String s = prefix+suffixChars[layer]+'!';

    return searchLayer(s, unit, false);
  }

  public static void loadFonts(String image, String altImage) {
    int x, y, i;
    // Each sheet is sliced only while its image field is still null; later calls skip the slicing
    // but still make the main font active again.
    if((fontImage==null) && (image!="") && (image!=null)) {
      glyphPos = new int[2][];
      glyphPos[0] = new int[384];
      glyphPos[1] = new int[384];
      glyphAdvance = new int[384];
      fontImage = ImageLoader.getImage(image, false);
      rowHeight = fontImage.getHeight()/glyphWidths.length;

      i = 0;
      y = 0;
      for(int j=0;j<glyphWidths.length;j++) {
        x = 0;
        for(int k=0;k<glyphWidths[j].length;k++) {
          // Glyphs sit side by side in a row, so x is the running sum of widths: 'a' is at x=0
          // with width 8, 'b' at x=8 and 'c' at x=16.
          glyphPos[0][charCodes[i]] = x;
          glyphPos[1][charCodes[i]] = y;
          glyphAdvance[charCodes[i]] = glyphWidths[j][k];
          x += glyphWidths[j][k];
          i++;
        }
        y += rowHeight;
      }
    }

    if((altFontImage==null) && (altImage!="") && (altImage!=null)) {
      altGlyphPos = new int[2][];
      altGlyphPos[0] = new int[384];
      altGlyphPos[1] = new int[384];
      altGlyphAdvance = new int[384];
      altFontImage = ImageLoader.getImage(altImage, false);
      altRowHeight = altFontImage.getHeight()/altGlyphWidths.length;

      i = 0;
      y = 0;
      for(int j=0;j<altGlyphWidths.length;j++) {
        x = 0;
        for(int k=0;k<altGlyphWidths[j].length;k++) {
          altGlyphPos[0][charCodes[i]] = x;
          altGlyphPos[1][charCodes[i]] = y;
          altGlyphAdvance[charCodes[i]] = altGlyphWidths[j][k];
          x += altGlyphWidths[j][k];
          i++;
        }
        y += altRowHeight;
      }
    }

    activeImage = fontImage;
    activeGlyphPos = glyphPos;
    activeAdvance = glyphAdvance;
    spaceWidth = 10;
    glyphHeight = rowHeight;
  }

  /**
   * Type 0 selects the main font and type 1 the alternate font with a 3-pixel space; any other
   * value keeps the current font.
   */
  public static void selectFont(int type) {
    if(type==0) {
      activeImage = fontImage;
      activeGlyphPos = glyphPos;
      activeAdvance = glyphAdvance;
      spaceWidth = 10;
      glyphHeight = rowHeight;
    }
    else if(type==1) {
      activeImage = altFontImage;
      activeGlyphPos = altGlyphPos;
      activeAdvance = altGlyphAdvance;
      spaceWidth = 3;
      glyphHeight = altRowHeight;
    }
  }

  /**
   * Adds each glyph's advance plus one pixel of spacing, and spaceWidth for each space, the same
   * steps drawText takes. For example, "ab" in the main font gives 8+1+8+1 = 18.
   */
  public static int measureWidth(String txt) {
    int tw = 0, i = txt.length()-1;
    char c;

    while(i>=0) {
      c = txt.charAt(i);

      if(c==' ') tw += spaceWidth;
      else tw += activeAdvance[c]+1;

      i--;
    }

    return tw;
  }

  public static void drawText(Graphics g, String txt, int x, int y) {
    int cx, cy, cw, ch, dx, l, i, w, x1, y1;
    char c;
    int xx = 0;
    int yy = 0;
    int ww = 0;
    int hh = 0;

    dx = 0;
    // The caller's clip is saved because clipRect only narrows the clip; if it were not restored
    // after each glyph, later glyph rectangles would intersect to nothing.
    cx = g.getClipX();
    cy = g.getClipY();
    cw = g.getClipWidth();
    ch = g.getClipHeight();

    l = txt.length();
    i = 0;
    while(i<l) {
      c = txt.charAt(i);
      if(c==' ') dx += spaceWidth;
      else {
        w = activeAdvance[c];
        x1 = activeGlyphPos[0][c];
        y1 = activeGlyphPos[1][c];
        // Clips to one glyph cell, then draws the whole sheet shifted so that this glyph's sheet
        // position lands at (x+dx, y).
        g.clipRect(x+dx, y, w, glyphHeight);
        g.drawImage(activeImage, x-x1+dx, y-y1, Graphics.TOP|Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
        dx += w+1;
      }
      i++;
    }

  }

  /**
   * Reads the stream twice, first byte by byte to count its length and then into an array of that
   * size. resourceClass must be set, and any error returns false.
   */
  public static boolean loadResource(String filename) {
    int offset;
    InputStream in;

    try {
      offset = 0;
      resourceLength = 0;

      in = resourceClass.getResourceAsStream(filename);
      while(!(in.read()==-1)) resourceLength++;
      in.close();
      resourceData = new byte[resourceLength];

      in = resourceClass.getResourceAsStream(filename);
      // read may return fewer bytes than requested, so the loop adds each count to offset until
      // the array is full.
      while((offset += in.read(resourceData, offset, resourceLength-offset))<resourceLength) {}
      in.close();

      return true;
    }
    catch(Exception e) {}

    return false;
  }

  // Archive entries: name length, data length, name bytes, data bytes
  public static byte[] getResource(String filename) {
    // Walks the entries until a name matches and returns a copy of that entry's bytes. Only the
    // part after the last '/' is compared, so "/gfx/a.png" matches the entry "a.png".
    if(resourceData==null) return null;

    byte[] b = null;
    String entryName;
    int entryLen = 0;
    int dataLen = 0;
    int i, offset;

    offset = 0;
    try {
      while(true) {
        entryLen = readInt(resourceData, offset);
        dataLen = readInt(resourceData, offset+4);
        offset += 0x8;
        entryName = new String(resourceData, offset, entryLen);

        filename = filename.substring(filename.lastIndexOf('/')+1);
        offset += entryLen;
        if(entryName.compareTo(filename)==0) {
          b = new byte[dataLen];

          for(i=0;i<dataLen;i++) b[i] = resourceData[i+offset];

          return b;
        }
        else offset += dataLen;
      }
    }
    catch(Exception e) {}

    return null;
  }
  
  /**
   * Reads four bytes little-endian starting at o: the bytes 0x10, 0x02, 0, 0 give 16 + 512 = 528.
   */
  public static int readInt(byte[] table, int o) {
    int value = 0;
    int b1, b2, b3, b4;

    b1 = unsignedByte(table[o++]);
    b2 = unsignedByte(table[o++]);
    b3 = unsignedByte(table[o++]);
    b4 = unsignedByte(table[o]);

    value += b1;
    value += b2 << 0x8;
    value += b3 << 0x10;
    value += b4 << 0x18;

    return value;
  }

  private static int unsignedByte(byte b) {
    int i = b;
    if(b < 0) i = 256+b;

    return i;
  }
}
