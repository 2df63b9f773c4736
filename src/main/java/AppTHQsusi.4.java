import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
   private static AppTHQsusi instance;
   private static int frameTick;
   protected static Graphics screenGraphics;
   protected static int screenWidth2;
   private static int screenHeight;
   private static int[] barValues;
   private static byte[] dataBlob;
   private static DataInputStream dataStream;
   private static int currentIndex;
   private static int jCounter;
   private static int keyState2;
   private static int levelIndex;
   private static boolean loaded;
   private static byte[][] chunkData;
   private static byte[][] frames;
   private static byte[][] colors;
   private static byte[][] extras;
   private static Image[] images;
   private static byte[] imageFlags;
   private static int chunkCount;
   private static boolean hasPrevImage;
   private static byte[] cacheBytes;
   private static int cursorY2;
   private static int colCount;
   private static boolean needsRedraw2;
   private static byte[][] glyphAdvance;
   private static short[][] glyphRanges;
   private static byte[][] charWidths;
   private static Font[] fonts;
   private static char[] charBuffer;
   private static int scale;
   private static int cameraZ;
   private static int cameraY;
   private static int bitBuffer;
   private static Image overlayImage5;
   private static Image iconImage;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   private static Image cursorImage;
   private static Image overlayImage10;
   private static Image backgroundImage3;
   private static Image backgroundImage4;
   private static Image fgImage;
   private static Image bulletImage;
   private static Image enemyImage;
   private static Image heroImage;
   private static Image itemImage;
   private static Image hudImage;
   private static Image digitImage;
   private static Image fontImage;
   private static Image backImage;
   private static Image arrowImage;
   private static Image coinImage;
   private static Image doorImage;
   private static Image keyImage;
   private static Image effectImage;
   private static Image overlayImage27;
   private static Image overlayImage28;
   private static Image gemImage;
   private static Image flagImage;
   private static Image overlayImage31;

   private static boolean loadNextImage() {
      boolean old = false;

      try {
         if(dataStream == null) {
            // The stream is opened once and then only read forward, so entries must be handled in
            // index order.
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
            // Skips the 5-byte lead of the resource before the first entry.
            dataStream.skipBytes(5);
         }

         int headerWord = readHeaderWord(keyState2);
         // A new header word means the previous run's pixel data is still unread in the stream. It
         // must be consumed before the next width and height can be read.
         if(keyState2 != 0 && headerWord != readHeaderWord(keyState2 - 1)) {
            needsRedraw2 = false;
            if(hasPrevImage) {
               // skip the pixel data of the previous, unused picture
               cursorY2 = dataStream.readUnsignedShort();
               colCount = dataStream.readUnsignedShort();
               int skipLength = cursorY2 * colCount;
               dataStream.skipBytes(skipLength);
            }

            hasPrevImage = true;
         }

         Image newImage = null;
         // This is true only while cacheBytes holds pixels read for this same header word and an
         // earlier entry of the unbroken run already has an image. In that case the stream is not
         // read again.
         boolean sameImage = hasEarlierSameImage(headerWord, keyState2);
         if(imageFlags[keyState2] == 1 && images[keyState2] == null) {
            hasPrevImage = false;
            Image[] imageList = images;
            int index = keyState2;
            byte[] desc = frames[keyState2];
            // Bytes 0-1 form a big-endian index into colors and extras, so 0x01,0x02 gives 258.
            // Byte 2 is the decode mode and byte 5 the image type.
            int colorIndex = (desc[0] & 255) * 256 + (desc[1] & 255);
            int mode = desc[2] & 255;
            if(!sameImage) {
               cursorY2 = dataStream.readUnsignedShort();
               colCount = dataStream.readUnsignedShort();
               needsRedraw2 = true;
               cacheBytes = dataBlob;
               readBytes(dataStream, cacheBytes, 0, cursorY2 * colCount);
            }

            byte[] colorBytes = colors[colorIndex];
            byte[] extraBytes = extras[colorIndex];
            Image imageResult = null;
            int imageType;
            // Types 5 to 31 go to their own field and other nonzero types match no case. For every
            // nonzero type, imageResult stays null.
            if((imageType = desc[5] & 255) > 0) {
               int colorLen = colorBytes.length;
               int width = cursorY2;
               int height = colCount;
               byte[] cache = cacheBytes;
               int typeArg = imageType;
               switch(typeArg) {
               case 5:
                  overlayImage5 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 6:
                  iconImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 7:
                  backgroundImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 8:
                  backgroundImage2 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 9:
                  cursorImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 10:
                  overlayImage10 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 11:
                  backgroundImage3 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 12:
                  enemyImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 13:
                  heroImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 14:
                  itemImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 15:
                  hudImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 16:
                  digitImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 17:
                  fontImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 18:
                  backImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 19:
                  arrowImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 20:
                  backgroundImage4 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 21:
                  fgImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 22:
                  bulletImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 23:
                  coinImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 24:
                  doorImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 25:
                  keyImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 26:
                  effectImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 27:
                  overlayImage27 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 28:
                  overlayImage28 = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 29:
                  gemImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 30:
                  flagImage = loadImage(colorBytes, extraBytes, width, height, cache);
                  break;
               case 31:
                  overlayImage31 = loadImage(colorBytes, extraBytes, width, height, cache);
               }
            } else {
               imageResult = decodeImage(cacheBytes, cursorY2, colCount, colorBytes, extraBytes, mode);
            }

            newImage = imageResult;
            // This counts each entry that reaches the decode branch.
            ++barValues[1];
            imageList[index] = newImage;
            old = true;
         }
      } catch (Exception e) {
      }

      // The index advances even when decoding throws, so each call handles exactly one entry and a
      // failing entry is never retried.
      ++keyState2;
      return old;
   }

   private static boolean hasEarlierSameImage(int headerWord, int index) {
      // This walks back only through consecutive entries with the same header word and stops at
      // the first one that holds an image.
      return !needsRedraw2 || index <= 0 || headerWord != readHeaderWord(index - 1)?false:(images[index - 1] != null?true:hasEarlierSameImage(headerWord, index - 1));
   }

   private static int readHeaderWord(int idx) {
      // Bytes 3-4 of the frame form a big-endian word, so 0x01,0x2C gives 300.
      return (frames[idx][3] & 255) * 256 + (frames[idx][4] & 255);
   }

   private static int readBlockWord(int idx) {
      byte[] chunk = chunkData[idx];
      // The word follows a 15-byte lead and 7 bytes per getFrameCount entry, so with 3 entries it
      // starts at byte 36.
      int off = 15 + getFrameCount(idx) * 7;
      return (chunk[off] & 255) * 256 + (chunk[off + 1] & 255);
   }

   private static int readOffsetEntry(int idx, int pos) {
      byte[] chunk = chunkData[idx];
      int off = 15 + getFrameCount(idx) * 7;
      // pos wraps modulo the stored entry count, and each entry is 2 bytes after the 2-byte count.
      // With count 4 and pos 6 the entry starts at off + 2 + 4. A count of 0 throws
      // ArithmeticException.
      off += 2 + (pos % ((chunk[off] & 255) * 256 + (chunk[off + 1] & 255)) << 1);
      return (chunk[off] & 255) * 256 + (chunk[off + 1] & 255);
   }

   private static int drawString(int fontIndex, String text, int x, int y, int flags) {
      return drawStringOn(fontIndex, screenGraphics, text, x, y, flags);
   }

   private static int drawText(int fontIndex, Graphics graphics, Object text, int offset, int length, int x, int y, int additionalFlags) {
      int fontMode = charWidths[fontIndex][0];
      if(fontMode == 0) {
         if(length == 0) {
            return 0;
         } else {
            byte[] widths = charWidths[fontIndex];
            int color = (widths[2] & 255) * 65536 | (widths[3] & 255) * 256 | widths[4] & 255;
            graphics.setColor(color);
            Font font = fonts[fontIndex];
            graphics.setFont(font);
            // MIDP text anchors reject VCENTER (2), so it is swapped for TOP (16) and y moves up
            // by half the font height.
            if((additionalFlags & 2) != 0) {
               additionalFlags = (additionalFlags ^ 2) | 16;
               y -= fontHeight(fontIndex) / 2;
            }

            y += widths[6];
            boolean isString = text instanceof String;
            byte spacing;
            if((spacing = widths[5]) != 0) {
               int xx = x;
               if(isString) {
                  while(length > 0) {
                     char ch2 = ((String)text).charAt(offset);
                     graphics.drawChar(ch2, x, y, additionalFlags);
                     x += font.charWidth(ch2) + spacing;
                     ++offset;
                     --length;
                  }
               } else {
                  while(length > 0) {
                     char ch3 = ((char[])text)[offset];
                     graphics.drawChar(ch3, x, y, additionalFlags);
                     x += font.charWidth(ch3) + spacing;
                     ++offset;
                     --length;
                  }
               }

               // The last character adds no trailing spacing, so three 5-pixel characters with
               // spacing 2 return 19, not 21.
               return x - xx - spacing;
            } else {
               int width;
               if(!isString) {
                  graphics.drawChars((char[])text, offset, length, x, y, additionalFlags);
                  return font.charsWidth((char[])text, offset, length);
               } else {
                  String textStr = (String)text;
                  // The whole string is copied from index 0 so that offset lines up in the buffer.
                  // The buffer only ever grows, and to at least 1000 chars.
                  if(charBuffer == null || charBuffer.length < textStr.length()) {
                     charBuffer = new char[max(1000, textStr.length())];
                  }

                  textStr.getChars(0, textStr.length(), charBuffer, 0);
                  graphics.drawChars(charBuffer, offset, length, x, y, additionalFlags);
                  return (width = font.substringWidth(textStr, offset, length));
               }
            }
         }
      } else if(fontMode == 1) {
         if(length == 0) {
            return 0;
         } else {
            byte[] fontData = charWidths[fontIndex];
            boolean isString = text instanceof String;
            y += fontData[3];
            int baseline = readBaseline(fontData);
            int lineHeight = readLineHeight(fontData);
            boolean hasAccents = fontData[9] != 0;
            int lineWidth = measureLineWidth(fontIndex);
            int spriteWidth = getSpriteWidth(baseline);
            int letterSpacing = fontData[6];
            // Flags follow the Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
            // BASELINE. LEFT and TOP need no shift.
            if((additionalFlags & 8) > 0) {
               x -= measureTextWidth(fontIndex, text, offset, length);
            } else if((additionalFlags & 1) > 0) {
               x -= measureTextWidth(fontIndex, text, offset, length) >> 1;
            }

            if((additionalFlags & 32) > 0) {
               y -= lineWidth;
            } else if((additionalFlags & 2) > 0) {
               y -= lineWidth >> 1;
            } else if((additionalFlags & 64) > 0) {
               // BASELINE lifts y by the line height less fontData[4].
               y -= lineWidth - fontData[4];
            }

            int xStart = x;
            int i = 0;

            for(int pos = offset; pos < offset + length; ++pos) {
               // The bearing from the previous character is applied to this character's x, so i
               // always lags one character behind.
               int x2 = x + i;
               char ch = isString?((String)text).charAt(pos):((char[])text)[pos];
               int glyph = lookupGlyphIndex(fontIndex, ch);
               i = glyphLeftBearing(fontIndex, ch);
               if(glyph == -2) {
                  // missing glyph: draw a red box instead
                  graphics.setColor(16711680);
                  fillRectSafe(graphics, x2, y, spriteWidth, lineWidth);
               } else if(glyph != -1) {
                  drawSprite(graphics, baseline, x2, y, glyph);
                  if(hasAccents) {
                     byte tableIndex = charWidths[fontIndex][13];
                     int rangeIndex = findRangeIndex(glyphRanges[tableIndex], ch);
                     // The matching range gives a data offset, and ch minus the range start picks
                     // the byte within it. A value of -1 means the character has no accent.
                     byte accent = (byte)(rangeIndex >= 0?glyphAdvance[tableIndex][glyphRanges[tableIndex][rangeIndex * 3 + 2] + ch - glyphRanges[tableIndex][rangeIndex * 3]]:-1);
                     if(accent != -1) {
                        drawSprite(graphics, lineHeight, x2, y + letterSpacing, accent);
                     }
                  }
               }

               x = x2 + glyphXOffset(fontIndex, ch);
               // A final character with no glyph keeps its own bearing in the returned width.
               if(glyph == -1 && pos == offset + length - 1) {
                  x += i;
               }
            }

            int result;
            if(length == 0) {
               result = 0;
            } else {
               result = x - xStart;
            }

            return result;
         }
      } else {
         return 0;
      }
   }

   private static int drawStringOn(int fontIndex, Graphics graphics, String text, int x, int y, int flags) {
      return drawText(fontIndex, graphics, text, 0, text.length(), x, y, flags);
   }

   private static int charAdvance(int fontIndex, char ch) {
      int mode = charWidths[fontIndex][0];
      if(mode == 0) {
         return fonts[fontIndex].charWidth(ch);
      } else {
         // Font modes other than 0 and 1 have zero width.
         return mode == 1?glyphXOffset(fontIndex, ch):0;
      }
   }

   private static int textWidth(int fontIndex, Object text) {
      return text instanceof String?measureText(fontIndex, text, 0, ((String)text).length()):measureText(fontIndex, text, 0, ((char[])text).length);
   }

   private static int measureText(int fontIndex, Object text, int offset, int length) {
      int fontMode = charWidths[fontIndex][0];
      char ch;
      if(fontMode == 0) {
         if(length == 0) {
            return 0;
         } else {
            boolean isString = text instanceof String;
            int end = offset + length;
            // leading "{...}" blocks are markup and take no width
            boolean skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) == 123;

            while(offset < end && skip) {
               ++offset;
               skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) != 125;
               if(!skip && ++offset < end) {
                  skip = (ch = isString?((String)text).charAt(offset):((char[])text)[offset]) == 123;
               }
            }

            length = end - offset;
            // A single trailing space is not counted in the width.
            if((ch = isString?((String)text).charAt(offset + length - 1):((char[])text)[offset + length - 1]) == 32) {
               --length;
            }

            byte spacing = charWidths[fontIndex][5];
            int width;
            if(text instanceof String) {
               width = fonts[fontIndex].substringWidth((String)text, offset, length);
            } else {
               width = fonts[fontIndex].charsWidth((char[])text, offset, length);
            }

            // Spacing is added only between characters, so it is applied length - 1 times.
            return width + spacing * (length - 1);
         }
      } else if(fontMode == 1) {
         return measureTextWidth(fontIndex, text, offset, length);
      } else {
         return 0;
      }
   }

   static final int fontHeight(int fontIndex) {
      int fontMode = charWidths[fontIndex][0];
      if(fontMode == 0) {
         return fonts[fontIndex].getHeight();
      } else {
         return fontMode == 1?measureLineWidth(fontIndex):0;
      }
   }

   private static boolean hasUnsupportedChar(String text, int offset, int length, int fontIndex) {
      for(int i = offset; i < offset + length; ++i) {
         char ch;
         // Braces, the bar, the soft hyphen (173) and the zero-width space (8203) are never
         // checked for glyphs.
         if((ch = text.charAt(i)) != 123 && ch != 125 && ch != 124 && ch != 173 && ch != 8203) {
            int idx = lookupGlyphIndex(fontIndex, ch);
            if(idx == -2) {
               return true;
            }
         }
      }

      return false;
   }

   // Reads ranged glyph data; the table keeps start, end and data offset per range,
   // then the range count, the first start and the last end.
   private static final int loadGlyphTable(int fontIndex, byte[][] data, short[][] ranges, int offset) {
      short total = readShort2(dataBlob, offset);
      offset += 2;
      // When total is 0 or less, this font's arrays keep their old contents and only the 2-byte
      // total is consumed.
      if(total > 0) {
         // 27 shorts hold at most 8 ranges of 3 values plus the 3 summary values, so a count above
         // 8 runs past the table.
         short[] table = ranges[fontIndex] = new short[27];
         data[fontIndex] = new byte[total];
         int idx = 0;
         // The range count is read as a signed byte.
         int count = dataBlob[offset++];

         for(int i = 0; i < count; ++i) {
            short start = readShort2(dataBlob, offset);
            offset += 2;
            short end = readShort2(dataBlob, offset);
            offset += 2;
            // Ends are inclusive, so range 65 to 90 copies 26 bytes and the next range's data
            // starts at idx 26.
            int size = end - start + 1;
            System.arraycopy(dataBlob, offset, data[fontIndex], idx, size);
            offset += size;
            table[i * 3] = (short)start;
            table[i * 3 + 1] = (short)end;
            table[i * 3 + 2] = (short)idx;
            idx += size;
         }

         table[24] = (short)count;
         table[25] = table[0];
         table[26] = table[3 * (count - 1) + 1];
      }

      return offset;
   }

}
