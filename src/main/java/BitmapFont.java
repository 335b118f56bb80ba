/*
 * Draws text from bitmap glyph strips: each font reads per-glyph widths and one image, turns every
 * pixel into a 3-bit gray index, and gives each glyph an x offset and a horizontal band of the
 * image. setColor picks or builds a color slot whose palette tints those indices, and drawChar
 * builds each band's image for that color on first use and copies the glyph region from it.
 * charToGlyph maps Unicode characters to glyph indices, with one table for the slot 0 fonts and
 * another table, or a loaded code list, for slot 1. loadFonts fills the two static slots and
 * empties any slot whose loading failed, or both when memory is low.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  /**
   * Number of color slots in pages; setColor reuses them round robin.
   */
  private int pageCount;

  /**
   * Number of bands, and so the number of band images each color slot holds.
   */
  private int imageCount;

  private int glyphCount;

  /**
   * Height of one band in pixels.
   */
  private int glyphHeight;

  /**
   * Slot taken by the last setColor miss; the next miss takes the one after it.
   */
  private int currentPage;

  /**
   * Gray index 0 to 7 for every image pixel, row by row, so band b starts at b times glyphHeight
   * times glyphWidth.
   */
  private byte[] pixelIndices;

  /**
   * Pixel width of each glyph; drawing advances by it plus spacing.
   */
  private byte[] glyphWidths;

  /**
   * Set for slot 0 when the data's first byte is non-negative; it enables 299 glyphs and the
   * Cyrillic mappings.
   */
  private boolean extendedCharset;

  private GlyphPage[] pages;

  /**
   * X offset of each glyph inside its band.
   */
  private int[] glyphX;

  /**
   * Band holding each glyph.
   */
  private int[] glyphPage;

  /**
   * Alpha for each gray index; index 0 always stays 0, so the image's lightest pixels are
   * transparent.
   */
  private int[] grayLevels;

  private int spacing;

  /**
   * Width of the whole image in pixels, which is also the width of each band.
   */
  private int glyphWidth;

  /**
   * Color slot drawChar uses; setColor must run before the first drawChar.
   */
  private GlyphPage currentPageCache;

  public static final String[] fontFileNames = new String[] { "F_b.ftb", "F_r.ftb", "F_b.png", "F_r.png", "cp.map", "cp.txt" };

  /**
   * Fonts built with the plain widths; index 0 is built in, index 1 comes from the fnt record.
   */
  public static final BitmapFont[] plainFonts = new BitmapFont[2];

  /**
   * The same two slots built from the atlas widths; getFont returns these when the low flag bit is
   * set.
   */
  public static final BitmapFont[] imageFonts = new BitmapFont[2];

  /**
   * Character code of each glyph index for slot 1, read after the plain image; null falls back to
   * the fixed table in charToGlyph.
   */
  private static int[] customCharCodes;

  /**
   * Scratch pixels shared by all fonts for building band images; grown to the largest band needed.
   */
  private static int[] rgbBuffer;

  /**
   * Reads both width sets, keeps the one chosen by useAtlas and loads the matching image; on
   * failure it sets the Settings failure flags and returns early, leaving the font for loadFonts
   * to discard.
   */
  private BitmapFont(int fontIndex, boolean useAtlas) {
    DataInputStream in = null;
    Image image = null;
    try {
      byte atlasImages;
      byte plainImages;
      byte atlasSpacing;
      byte plainSpacing;
      byte atlasPages;
      byte plainPages;
      byte[] plainWidths;
      byte[] atlasWidths;
      byte plainHeight;
      byte atlasHeight;
      if (fontIndex == 0) {
        in = Settings.openDataStream(0);
        // A non-negative first byte selects the extended set: 299 glyphs in 14 bands instead of
        // 225 in 10.
        this.extendedCharset = (in.readByte() >= 0);
        if (this.extendedCharset) {
          this.glyphCount = 299;
          atlasImages = 14;
          plainImages = 14;
        } else {
          this.glyphCount = 225;
          atlasImages = 10;
          plainImages = 10;
        }
        atlasSpacing = 0;
        plainSpacing = 0;
        atlasPages = 4;
        plainPages = 7;
        plainWidths = new byte[this.glyphCount];
        atlasWidths = new byte[this.glyphCount];
        int acc = 0;
        plainHeight = in.readByte();
        // plain widths are stored as running deltas
        for (int i = 0; i < this.glyphCount; i++) {
          // For stored bytes 5, 1 and -2 the widths become 5, 6 and 4.
          acc += in.readByte();
          plainWidths[i] = (byte) acc;
        }
        atlasHeight = in.readByte();
        // atlas widths are stored as offsets from the plain widths
        for (int i = 0; i < this.glyphCount; i++) {
          // A plain width of 6 with stored byte -1 gives an atlas width of 5.
          atlasWidths[i] = (byte) (plainWidths[i] + in.readByte());
        }
      } else {
        // Slot 1 needs the fnt record; without it only fontLoadFailed is set and no image is
        // loaded.
        if (!Settings.storeExists("fnt")) {
          Settings.fontLoadFailed = true;
          return;
        }
        byte[] fntData = Settings.readRecord("fnt");
        in = new DataInputStream(new ByteArrayInputStream(fntData));
        // The leading int of each block is read and ignored.
        in.readInt();
        // A first count byte from 128 to 255 is the count itself; 0 to 127 is the high byte of a
        // 16-bit count, so bytes 1 and 44 give 300.
        this.glyphCount = (short)(in.readByte() & 0xFF);
        if (this.glyphCount <= 127) {
          this.glyphCount = this.glyphCount << 8 & 0xFF00 | (short)(in.readByte() & 0xFF);
        }
        atlasImages = in.readByte();
        atlasHeight = in.readByte();
        atlasSpacing = in.readByte();
        atlasPages = in.readByte();
        atlasWidths = new byte[this.glyphCount];
        for (int i = 0; i < this.glyphCount; i++) {
          atlasWidths[i] = in.readByte();
        }
        // The plain block follows the atlas block with the same layout.
        in.readInt();
        this.glyphCount = (short)(in.readByte() & 0xFF);
        if (this.glyphCount <= 127) {
          this.glyphCount = this.glyphCount << 8 & 0xFF00 | (short)(in.readByte() & 0xFF);
        }
        plainImages = in.readByte();
        plainHeight = in.readByte();
        plainSpacing = in.readByte();
        plainPages = in.readByte();
        plainWidths = new byte[this.glyphCount];
        for (int i = 0; i < this.glyphCount; i++) {
          plainWidths[i] = in.readByte();
        }
      }
      if (useAtlas) {
        if (fontIndex == 0) {
          image = Settings.loadIconImage(4);
        } else {
          // After both blocks the record holds the atlas image as a length and PNG bytes, then the
          // plain image in the same form.
          byte[] pngData = new byte[in.readInt()];
          in.read(pngData);
          image = UiPainter.createImageFromBytes(pngData, 0, pngData.length);
        }
        glyphWidths = atlasWidths;
        spacing = atlasSpacing;
        glyphHeight = atlasHeight;
        pageCount = atlasPages;
        imageCount = atlasImages;
      } else {
        if (fontIndex == 0) {
          image = Settings.loadIconImage(5);
        } else {
          // Skips the atlas image to reach the plain one.
          in.skip(in.readInt());
          byte[] pngData = new byte[in.readInt()];
          in.read(pngData);
          image = UiPainter.createImageFromBytes(pngData, 0, pngData.length);
          int codeBytes;
          // An optional code list follows, given as a length in bytes with two bytes per code; a
          // missing length counts as no list.
          try {
            codeBytes = in.readInt();
          } catch (Exception e) {
            codeBytes = 0;
          }
          if (codeBytes > 0) {
            customCharCodes = new int[codeBytes >> 1];
            for (int i = 0; i < customCharCodes.length; i++) {
              customCharCodes[i] = in.readShort();
            }
          } else {
            customCharCodes = null;
          }
        }
        glyphWidths = plainWidths;
        spacing = plainSpacing;
        glyphHeight = plainHeight;
        pageCount = plainPages;
        imageCount = plainImages;
      }
    } catch (Exception e) {
      Settings.fontsBroken = true;
      Settings.fontLoadFailed = true;
    } finally {
      Settings.closeQuietly(in);
    }
    // Also reached after a caught failure, since image then stays null.
    if (image == null) {
      Settings.fontsBroken = true;
      Settings.fontLoadFailed = true;
      return;
    }
    this.glyphWidth = image.getWidth();
    int imgHeight = image.getHeight();
    pages = new GlyphPage[pageCount];
    for (int i = 0; i < pageCount; i++) {
      pages[i] = new GlyphPage();
    }
    currentPage = 0;
    int[] rgbCopy = new int[this.glyphWidth * imgHeight];
    image.getRGB(rgbCopy, 0, this.glyphWidth, 0, 0, this.glyphWidth, imgHeight);
    pixelIndices = new byte[this.glyphWidth * imgHeight];
    grayLevels = new int[8];
    // The low byte of each pixel, its blue channel, is cut to eight steps and inverted, so white
    // gives index 0 and black index 7; blue 64 gives 64 >> 5 = 2, index 5, alpha 191. Each index
    // keeps the alpha of the last pixel that mapped to it.
    for (int i = 0, n = rgbCopy.length; i < n; i++) {
      pixelIndices[i] = (byte) (7 - ((rgbCopy[i] & 0xFF) >> 5));
      grayLevels[pixelIndices[i]] = 255 - (rgbCopy[i] & 0xFF);
    }
    // Index 0 is forced transparent whatever pixels produced it.
    grayLevels[0] = 0;
    if (!Settings.antialias) {
      // Without Settings.antialias the levels are forced to two: index 3 and above is opaque and the
      // rest is transparent, so no antialiasing.
      for (int i = 0; i < grayLevels.length; i++) {
        grayLevels[i] = (i >= 3) ? 255 : 0;
      }
    }
    glyphX = new int[glyphCount];
    glyphPage = new int[glyphCount];
    int xPos = 0;
    byte pageIdx = 0;
    // Glyphs are packed left to right; one that would reach the image's right edge starts the next
    // band at x 0. With a 100-pixel image and widths 40, 40 and 30, the third glyph goes to band 1
    // at x 0, since 80 + 30 >= 100.
    for (int g = 0; g < glyphCount; g++) {
      if (xPos + glyphWidths[g] >= this.glyphWidth) {
        xPos = 0;
        pageIdx += 1;
      }
      glyphX[g] = xPos;
      glyphPage[g] = pageIdx;
      xPos += glyphWidths[g];
    }
    // Done after layout so positions use the full width; glyph 0 then advances by its original
    // width without the extra spacing, so width 4 with spacing 1 is stored as 3 and still advances
    // 4.
    glyphWidths[0] = (byte) (glyphWidths[0] - spacing);
  }

  /**
   * Maps a Unicode character to a glyph index; callers replace indices past the width table with
   * 120.
   */
  private int charToGlyph(int ch) {
    // For the slot 0 fonts, Latin-1 runs from glyph 0, so 'A' (65) is glyph 33, and when the set
    // is extended Cyrillic 1040 to 1103 follows at 224 to 287.
    if (this == plainFonts[0] || this == imageFonts[0]) {
      if (ch >= 32 && ch <= 255) {
        return ch - 32;
      }
      if (ch >= 1040 && ch <= 1103 && this.extendedCharset) {
        return ch - 816;
      }
      if (this.extendedCharset) {
        switch (ch) {
        case 1025:
          return 288;
        case 1030:
          return 296;
        case 1031:
          return 290;
        case 1038:
          return 292;
        case 1105:
          return 289;
        case 1110:
          return 297;
        case 1111:
          return 291;
        case 1118:
          return 293;
        case 1169:
          return 294;
        case 1170:
          return 295;
        }

      }
      // A few punctuation marks reuse fixed glyph slots; anything else falls back to the last
      // glyph.
      switch (ch) {
      case 8211:
        return 118;
      case 8212:
        return 119;
      case 8216:
        return 113;
      case 8217:
        return 114;
      case 8220:
        return 115;
      case 8221:
        return 116;
      case 8222:
        return 105;
      case 8224:
        return 103;
      case 8226:
        return 117;
      case 8230:
        return 101;
      case 8240:
        return 104;
      case 8364:
        return 102;
      case 8482:
        return 106;
      }

      return this.glyphCount - 1;
    }
    // A loaded code list is searched from the end, so with duplicate codes the highest index wins;
    // an unlisted character gets glyph 95.
    if (customCharCodes != null) {
      int idx = customCharCodes.length;
      while (--idx >= 0) {
        if (customCharCodes[idx] == ch) {
          return idx;
        }
      }
      return 95;
    }
    // Without a list, ASCII maps from glyph 0, Cyrillic 1040 to 1103 to glyphs 160 to 223, and the
    // table below covers other symbols; the rest get 95.
    if (ch >= 32 && ch <= 126) {
      return ch - 32;
    }
    if (ch >= 1040 && ch <= 1103) {
      return ch - 880;
    }
    switch (ch) {
    case 134:
    case 8224:
      return 102;
    case 135:
    case 8225:
      return 103;
    case 160:
      return 128;
    case 164:
      return 132;
    case 166:
      return 134;
    case 167:
      return 135;
    case 169:
      return 137;
    case 171:
      return 139;
    case 172:
      return 140;
    case 173:
      return 141;
    case 174:
      return 142;
    case 176:
      return 144;
    case 177:
      return 145;
    case 181:
      return 149;
    case 182:
      return 150;
    case 183:
      return 151;
    case 187:
      return 155;
    case 1025:
      return 136;
    case 1026:
      return 96;
    case 1027:
      return 97;
    case 1028:
      return 138;
    case 1029:
      return 157;
    case 1030:
      return 146;
    case 1031:
      return 143;
    case 1032:
      return 131;
    case 1033:
      return 106;
    case 1034:
      return 108;
    case 1035:
      return 110;
    case 1036:
      return 109;
    case 1038:
      return 129;
    case 1039:
      return 111;
    case 1105:
      return 152;
    case 1106:
      return 112;
    case 1107:
      return 99;
    case 1108:
      return 154;
    case 1109:
      return 158;
    case 1110:
      return 147;
    case 1111:
      return 159;
    case 1112:
      return 156;
    case 1113:
      return 122;
    case 1114:
      return 124;
    case 1115:
      return 126;
    case 1116:
      return 125;
    case 1118:
      return 130;
    case 1119:
      return 127;
    case 1168:
      return 133;
    case 1169:
      return 148;
    case 8211:
      return 118;
    case 8212:
      return 119;
    case 8216:
      return 113;
    case 8217:
      return 114;
    case 8218:
      return 98;
    case 8220:
      return 115;
    case 8221:
      return 116;
    case 8222:
      return 100;
    case 8226:
      return 117;
    case 8230:
      return 101;
    case 8240:
      return 105;
    case 8249:
      return 107;
    case 8250:
      return 123;
    case 8364:
      return 104;
    case 8470:
      return 153;
    case 8482:
      return 121;
    }

    return 95;
  }

  /**
   * Selects the color slot for later drawChar calls: the current slot or any slot already built in
   * this color is reused, otherwise the next slot round robin is cleared and given a new palette.
   */
  public final void setColor(int color) {
    if (currentPageCache != null && currentPageCache.pageImages != null && currentPageCache.color == color) {
      return;
    }
    for (int i = 0; i < pageCount; i++) {
      // Requiring built images skips slots never used, whose color field is still 0.
      if (color == pages[i].color && pages[i].pageImages != null) {
        currentPageCache = pages[i];
        return;
      }
    }
    // On a miss the slot's band images are dropped and rebuilt lazily by drawChar; since
    // currentPage starts at 0, the first miss fills slot 1.
    currentPage = (currentPage + 1) % pageCount;
    currentPageCache = pages[currentPage];
    currentPageCache.pageImages = new Image[imageCount];
    // The shared buffer must hold one full band.
    if (rgbBuffer == null || rgbBuffer.length < glyphWidth * glyphHeight) {
      rgbBuffer = new int[glyphWidth * glyphHeight];
    }
    currentPageCache.color = color;
    currentPageCache.palette = new int[8];
    for (int i = 0; i < 8; i++) {
      // Each palette entry puts the index's alpha above the color's RGB; color 0xFF0000 with alpha
      // 191 gives 0xBFFF0000.
      currentPageCache.palette[i] = grayLevels[i] << 24 | color & 0xFFFFFF;
    }
  }

  /**
   * Draws one character at x, y in the color set by setColor and returns its advance width; glyph
   * 0 is not drawn but still advances.
   */
  public final int drawChar(Graphics g, int ch, int x, int y) {
    int glyphIdx;
    if ((glyphIdx = charToGlyph(ch)) != 0) {
      // Indices beyond this font's table fall back to glyph 120.
      if (glyphIdx >= glyphWidths.length) {
        glyphIdx = 120;
      }
      int pageIdx = glyphPage[glyphIdx];
      // The band image for this color is built once from the gray indices through the palette and
      // kept in the slot.
      if (currentPageCache.pageImages[pageIdx] == null) {
        int pixelCount = glyphHeight * glyphWidth;
        int offset = pageIdx * pixelCount;
        for (int i = 0; i < pixelCount; i++) {
          rgbBuffer[i] = currentPageCache.palette[pixelIndices[i + offset]];
        }
        currentPageCache.pageImages[pageIdx] = UiPainter.createRgbImage(rgbBuffer, glyphWidth, glyphHeight, true);
      }
      g.drawRegion(currentPageCache.pageImages[pageIdx], glyphX[glyphIdx], 0, glyphWidths[glyphIdx], glyphHeight, 0, x, y, 0);
    }
    return glyphWidths[glyphIdx] + spacing;
  }

  /**
   * The low flag bit picks the atlas fonts, otherwise the plain ones; flags below 6 select slot 1
   * and the rest slot 0, so flags 1 gives imageFonts[1] and flags 8 gives plainFonts[0].
   */
  public static BitmapFont getFont(int flags) {
    boolean bold = (flags & 0x1) != 0;
    if (bold) {
      return (flags < 6) ? imageFonts[1] : imageFonts[0];
    }
    return (flags < 6) ? plainFonts[1] : plainFonts[0];
  }

  public static int getFontHeight(int flags) {
    return getFont(flags).glyphHeight;
  }

  public static int getCharWidth(int flags, int ch) {
    return getFont(flags).charWidth(ch);
  }

  /**
   * Sums the advance widths of len chars from offset without drawing, replacing out-of-range
   * indices with 120 as drawChar does.
   */
  public final int measureChars(char[] chars, int offset, int len) {
    int totalWidth = 0;
    for (int i = offset, end = offset + len; i < end; i++) {
      int glyphIdx = charToGlyph(chars[i]);
      totalWidth += glyphWidths[(glyphIdx < glyphWidths.length) ? glyphIdx : 120] + spacing;
    }
    return totalWidth;
  }

  public final int charWidth(int ch) {
    int glyphIdx = charToGlyph(ch);
    return glyphWidths[(glyphIdx < glyphWidths.length) ? glyphIdx : 120] + spacing;
  }

  public final int measureString(String str) {
    int totalWidth = 0;
    for (int i = 0, len = str.length(); i < len; i++) {
      int glyphIdx = charToGlyph(str.charAt(i));
      totalWidth += glyphWidths[(glyphIdx < glyphWidths.length) ? glyphIdx : 120] + spacing;
    }
    return totalWidth;
  }

  /**
   * Builds each missing font unless memory is low, building slot 1 only when Settings.activeIndex
   * is not -1.
   */
  public static void loadFonts() {
    try {
      if (!Settings.lowMemory) {
        if (plainFonts[0] == null) {
          plainFonts[0] = new BitmapFont(0, false);
        }
        if (imageFonts[0] == null) {
          imageFonts[0] = new BitmapFont(0, true);
        }
        if (Settings.activeIndex != -1 && plainFonts[1] == null) {
          plainFonts[1] = new BitmapFont(1, false);
        }
        if (Settings.activeIndex != -1 && imageFonts[1] == null) {
          imageFonts[1] = new BitmapFont(1, true);
        }
      }
    } catch (Throwable t) {
      // Any Throwable, such as running out of memory, switches to low-memory mode and releases the
      // reserve.
      System.gc();
      Settings.lowMemory = true;
      Settings.memoryReserve = null;
    }
    // Low memory or a broken slot 0 font empties slot 0.
    if (Settings.fontsBroken || Settings.lowMemory) {
      Settings.fontsBroken = false;
      plainFonts[0] = null;
      imageFonts[0] = null;
    }
    // Slot 1 is kept only when both of its fonts loaded; otherwise both are dropped with the code
    // list and activeIndex becomes -1, so later calls skip slot 1.
    if (Settings.fontLoadFailed || Settings.lowMemory || plainFonts[1] == null || imageFonts[1] == null) {
      Settings.fontLoadFailed = false;
      plainFonts[1] = null;
      imageFonts[1] = null;
      customCharCodes = null;
      Settings.activeIndex = -1;
    }
  }
}
