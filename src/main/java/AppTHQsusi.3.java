import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// This file is an excerpt of the AppTHQsusi class. It holds the sprite drawing code,
// the outfit and image loading code, and a few small readers. Members it calls that
// are declared in the other parts of the class include:
// static final int max(int a, int b)
// static final int min(int a, int b)
// private static int readBlockWord(int index)
// private static int readOffsetEntry(int sprite, int cell)
// private static int readPackedBits(int a, int b, int c)
// private static short readShort2(byte[] data, int offset)
// private static boolean loadNextImage()
// readUnsignedShort2(byte[], int)
// drawFramedRect(int, Graphics, int, int, int, int, int)
// drawBevel(Graphics, int, int, int, int, int)
// setClipRect(Graphics, int, int, int, int)
// drawImageDirect(Graphics, Image, int, int, int, int)
public class AppTHQsusi extends MIDlet implements Runnable
{

    //--- Graphic ---
    private static AppTHQsusi instance;
    private static int frameTick;
    protected static int screenWidth2;

    //--- Data ---
    private static DataInputStream dataStream;
    private static int currentIndex;
    private static int jCounter;
    private static int keyState2;
    private static boolean busy2;
    private static boolean loaded;
    private static byte[][] chunkData;
    private static byte[][] frames;
    private static byte[][] colors;
    private static byte[][] extras;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int chunkCount;
    private static short[][] glyphRanges;
    private static int scale;
    private static int cameraZ;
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

    //--- I/O helpers ---
    private static int readBytes(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException
    {
        // readFully throws EOFException rather than returning a short read, so the returned count
        // always equals length.
        stream.readFully(buffer, offset, length);
        return length;
    }

    /**
     * True when the value from readPackedBits shares any set bit with currentIndex.
     */
    private static boolean hasFlag(int flag)
    {
        int current = currentIndex;
        if ((readPackedBits(8, flag, 0) & current) != 0)
        {
            return true;
        }
        return false;
    }

    //--- Sprite rendering ---
    static final void drawSprite(Graphics graphics, int index, int x, int y)
    {
        // Draws frame 0, which selects the first frame entry.
        drawSprite(graphics, index, x, y, 0);
    }

    static final void drawSprite(Graphics graphics, int index, int spriteX, int spriteY, int frame)
    {
        byte[] data = chunkData[index];
        int frameIndex = frame;
        int posY = spriteY;
        int posX = spriteX;
        byte[] bytes = data;
        int sprite = index;
        Graphics g = graphics;
        // The signed shorts at bytes 4 and 6 shift the sprite from the given position before any
        // anchor or frame offset is applied.
        int left = posX + readShort2(chunkData[sprite], 4);
        int top = posY + readShort2(chunkData[sprite], 6);
        int spriteWidth = getSpriteWidth(sprite);
        int spriteHeight = getSpriteHeight(sprite);
        byte anchor = bytes[2];
        int frameTotal = getFrameCount(sprite);

        // A non-zero kind draws a framed box, a bevel or one of the fixed overlay images
        int kind;
        // Kinds are tested before any frame data is read. These shapes therefore ignore the
        // anchor, the frames and the cell tags, and any kind above 31 draws nothing.
        if ((kind = bytes[12] & 255) > 0)
        {
            int fIdx = frameIndex;
            int hgt = spriteHeight;
            int wid = spriteWidth;
            int topPos = top;
            int leftPos = left;
            Graphics g2 = g;

            switch (kind)
            {
                // Kinds 1 and 2 draw the same framed rectangle, and kinds 3 and 4 the same bevel;
                // the frame number is passed through.
                case 1:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawFramedRect(15781321, gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 2:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawFramedRect(15781321, gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 3:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawBevel(gg, lp, tp, wi, hg, fr);
                    return;
                }

                case 4:
                {
                    final AppTHQsusi instance1 = instance;
                    final int fr = fIdx;
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    final AppTHQsusi app = instance1;
                    drawBevel(gg, lp, tp, wi, hg, fr);
                    return;
                }

                // Kinds 5 and 9 to 31 centre their image on half the sprite width and put its
                // bottom edge at top. Kinds 6 to 8 hang the image from top instead. Anchor 0 is
                // treated as TOP|LEFT.
                case 5:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage5, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 6:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(iconImage, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 7:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 8:
                {
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage2, lp - (wi >> 1), tp, 0);
                    return;
                }

                case 9:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(cursorImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 10:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage10, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 11:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage3, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 12:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(enemyImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 13:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(heroImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 14:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(itemImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 15:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(hudImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 16:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(digitImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 17:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(fontImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 18:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 19:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(arrowImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 20:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(backgroundImage4, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 21:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(fgImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 22:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(bulletImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 23:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(coinImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 24:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(doorImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 25:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(keyImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 26:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(effectImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 27:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage27, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 28:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage28, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 29:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(gemImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 30:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(flagImage, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                case 31:
                {
                    final int hg = hgt;
                    final int wi = wid;
                    final int tp = topPos;
                    final int lp = leftPos;
                    final Graphics gg = g2;
                    gg.drawImage(overlayImage31, lp - (wi >> 1), tp - hg, 0);
                    return;
                }

                default:
                    return;
            }
        }

        byte sizeByte;
        int count;
        // With the high bit set, the low seven bits count tens: 0x83 gives 30 ticks per frame,
        // while 0x03 gives 3. The result must be non-zero whenever the sprite has frames, because
        // the frame lookup divides by it.
        if (((sizeByte = bytes[3]) & 128) != 0)
        {
            count = (sizeByte & 127) * 10;
        }
        else
        {
            count = sizeByte & 127;
        }

        int cell = frameIndex;
        byte cellTag = 0;
        if (frameTotal > 0)
        {
            // Frame entries are 7 bytes each and follow the 15-byte header
            int entry = 15 + frameIndex / count % frameTotal * 7;

            // A frame entry holds the cell at +0, a transform tag at +2, and signed x and y
            // offsets at +3 and +5. The frame number is divided by count and wrapped by the frame
            // total. For example, frame 25 with count 10 and 4 frames reads entry 2, at byte 29.
            cellTag = bytes[entry + 2];
            left += readShort2(bytes, entry + 3);
            top += readShort2(bytes, entry + 5);
            cell = readShort2(bytes, entry + 0);
        }

        boolean clipNeeded = true;
        Image image = null;
        int pad1 = 0;
        int pad2 = 0;

        // The record ends with a two-byte sub count and two bytes per sub entry. So this holds
        // only when the sprite has at most one sub entry: a single image that may be a sheet of
        // cells. With more entries each cell has its own image and is drawn without clipping.
        if (bytes.length <= 15 + frameTotal * 7 + 2 + 3)
        {
            int width = (image = getImage(sprite, 0)).getWidth();
            int height = image.getHeight();

            // No clip is needed when the sprite has no size, or when the image already fits its
            // box, upright or turned a quarter. Then the whole image is drawn at the sprite's
            // anchor below.
            if (spriteWidth == 0 || spriteHeight == 0 || width <= spriteWidth && height <= spriteHeight || height <= spriteWidth && width <= spriteHeight)
            {
                clipNeeded = false;
            }
        }
        else
        {
            clipNeeded = false;
        }

        // The image is a sheet of cells: draw the wanted cell through a clip rectangle
        if (clipNeeded)
        {
            // Bits 8 and 32 are the Graphics RIGHT and BOTTOM anchors, and 1 and 2 are HCENTER and
            // VCENTER. They are folded into left and top here because the sheet is drawn with
            // TOP|LEFT (20).
            if ((anchor & 8) > 0)
            {
                left -= spriteWidth;
            }
            else if ((anchor & 1) > 0)
            {
                left -= spriteWidth >> 1;
            }

            if ((anchor & 32) > 0)
            {
                top -= spriteHeight;
            }
            else if ((anchor & 2) > 0)
            {
                top -= spriteHeight >> 1;
            }

            byte tag = cellTag;
            int cellIdx = cell;
            Image image1 = image;
            int sprH = spriteHeight;
            int sprW = spriteWidth;
            int dy = top;
            int dx = left;
            Graphics g3 = g;

            int clipX = g3.getClipX();
            int clipY = g3.getClipY();
            int clipWidth = g3.getClipWidth();
            int clipHeight = g3.getClipHeight();
            int _drawClipX = clipX;
            int _drawClipY = clipY;
            int _drawClipW = clipWidth;
            int _drawClipH = clipHeight;
            int cols = image1.getWidth();
            int rows = image1.getHeight();
            // Cells run left to right, then top to bottom. Example: a 64-pixel-wide sheet with
            // 16-pixel cells holds 4 per row, so cell 6 sits at x = 32, y = 16. The modulo by rows
            // wraps cells past the bottom back to the top.
            int x = cellIdx % (cols / sprW) * sprW;
            int y = cellIdx / (cols / sprW) * sprH % rows;
            int x0 = max(dx, _drawClipX);
            int y0 = max(dy, _drawClipY);
            // Narrows the clip to the part of the cell's box that lies inside the current clip, so
            // neighbouring cells of the sheet stay hidden.
            setClipRect(g3, x0, y0, min(dx + sprW, _drawClipX + _drawClipW) - x0, min(dy + sprH, _drawClipY + _drawClipH) - y0);
            int swapped = 0;

            // Moves the cell's top-left corner into the rotated sheet's coordinates. Swapped marks
            // the quarter turns, where width and height exchange.
            switch (tag & 3)
            {
                case 1:
                {
                    int tmp = y;
                    y = cols - x - sprW;
                    x = tmp;
                    swapped = 1;
                    break;
                }

                case 2:
                    x = cols - x - sprW;
                    y = rows - y - sprH;
                    break;

                case 3:
                {
                    int tmp = rows - y - sprH;
                    y = x;
                    x = tmp;
                    swapped = 1;
                    break;
                }
            }

            int dstX;
            int dstY;

            // The transformed sheet is drawn whole, offset so that the wanted cell lands on dx,
            // dy. Mirroring measures the cell from the far edge. After a quarter turn the sheet is
            // rows wide and cols high, which is why the lengths trade places when swapped is set.
            switch (tag & 12)
            {
                case 4:
                    dstX = dx - (swapped != 0 ? rows - (x + sprH) : cols - (x + sprW));
                    dstY = dy - y;
                    break;

                case 8:
                    dstX = dx - x;
                    dstY = dy - (swapped != 0 ? cols - (y + sprW) : rows - (y + sprH));
                    break;

                case 12:
                    dstX = dx - (swapped != 0 ? rows - (x + sprH) : cols - (x + sprW));
                    dstY = dy - (swapped != 0 ? cols - (y + sprW) : rows - (y + sprH));
                    break;

                default:
                    dstX = dx - x;
                    dstY = dy - y;
                    break;
            }

            // Low two bits give the rotation in quarter turns, bits 2 and 3 the mirroring
            int transform;

            // The transform ORs the angle from the low two bits (0, 90, 180 or 270) with bit 2
            // shifted to 8192 and bit 3 shifted to 16384. For example, tag 5 gives 90 | 8192 =
            // 8282. Zero means no rotation or mirroring, so the plain Graphics call is used.
            if ((transform = (tag & 3) * 90 | (tag & 12) << 11) == 0)
            {
                g3.drawImage(image1, dstX, dstY, 20);
            }
            else
            {
                drawImageDirect(g3, image1, dstX, dstY, 20, transform);
            }

            // Restores the caller's clip. Without this, every later draw on this Graphics would
            // stay clipped to the cell.
            setClipRect(g3, clipX, clipY, clipWidth, clipHeight);
            return;
        }

        Image image1 = getImage(sprite, cell);
        int rotation;

        // Uses the same tag encoding as the clip path. The sprite's own anchor byte is passed on,
        // so it must be a valid Graphics anchor or drawImage throws IllegalArgumentException.
        if ((rotation = (cellTag & 3) * 90 | (cellTag & 12) << 11) == 0)
        {
            g.drawImage(image1, left, top, anchor);
        }
        else
        {
            drawImageDirect(g, image1, left, top, anchor, rotation);
        }
    }

    static final int getFrameCount(int index)
    {
        // This is the big-endian count of 7-byte frame entries, which loadOutfits writes at bytes
        // 13 and 14.
        return readUnsignedShort2(chunkData[index], 13);
    }

    private static int getSpriteWidth(int index)
    {
        return readUnsignedShort2(chunkData[index], 8);
    }

    private static int getSpriteHeight(int index)
    {
        return readUnsignedShort2(chunkData[index], 10);
    }

    private static Image getImage(int sprite, int cell)
    {
        // readOffsetEntry maps a sprite's cell to an index in images.
        int imageIndex = readOffsetEntry(sprite, cell);
        return images[imageIndex];
    }

    //--- Data loading ---
    private static void loadOutfits()
    {
        // Any failure, including a missing resource, is swallowed. The arrays then stay filled
        // only as far as reading got.
        try
        {
            Class cls = instance.getClass();
            Object placeholder = null;
            String path = "/outfits";
            String pathCopy = path;
            DataInputStream stream;
            (stream = new DataInputStream(cls.getResourceAsStream(path))).skipBytes(3);
            frames = new byte[chunkCount = stream.readUnsignedShort()][];
            imageFlags = new byte[chunkCount];
            images = new Image[chunkCount];

            // Each image record keeps its three stored bytes at positions 2 to 4. Positions 0, 1
            // and 5 are filled later from the sprites that refer to it.
            for (int index = 0; index < chunkCount; ++index)
            {
                int pad = 0;
                byte[] buf = new byte[6];
                readBytes(stream, buf, 2, 3);
                frames[index] = buf;
            }

            int spriteCount;
            spriteCount = stream.readUnsignedShort();
            // One byte between the sprite count and the sprite records is skipped.
            stream.readByte();

            for (int index = 0; index < spriteCount; ++index)
            {
                byte[] header = new byte[13];
                readBytes(stream, header, 0, 13);
                int stepCount = stream.readUnsignedShort();
                byte[] steps = new byte[stepCount * 7];
                readBytes(stream, steps, 0, stepCount * 7);
                int subCount;
                byte[] subs = new byte[(subCount = stream.readUnsignedShort()) << 1];
                readBytes(stream, subs, 0, subCount << 1);
                // Rebuilds the record in this layout: a 13-byte header, the step count at 13,
                // 7-byte steps from 15, then the sub count and 2-byte subs. For example, 2 steps
                // and 3 subs give 15 + 14 + 2 + 6 = 37 bytes.
                byte[] spriteData = new byte[15 + stepCount * 7 + 2 + (subCount << 1)];
                // chunkData is not allocated here, so it must already have at least spriteCount
                // slots. The record is stored before the calls to readBlockWord and
                // readOffsetEntry below, which read it through chunkData.
                chunkData[index] = spriteData;
                System.arraycopy(header, 0, spriteData, 0, 13);
                int stepCopy = stepCount;
                byte[] spriteAlias = spriteData;
                int stepValue = stepCopy;
                int pos = 15 - 2;
                byte[] spriteAlias2 = spriteAlias;
                spriteAlias[pos++] = (byte) (stepValue >> 8);
                spriteAlias2[pos++] = (byte) stepValue;
                int afterSteps = pos;
                System.arraycopy(steps, 0, spriteData, 15, stepCount * 7);
                spriteData[15 + stepCount * 7] = (byte) (subCount >> 8);
                spriteData[15 + stepCount * 7 + 1] = (byte) subCount;
                System.arraycopy(subs, 0, spriteData, 15 + stepCount * 7 + 0 + 2, subCount << 1);
                int count = readBlockWord(index);

                // Every image this sprite refers to receives header bytes 0, 1 and 12. An image
                // shared by several sprites keeps the values of the last sprite read.
                for (int n = 0; n < count; ++n)
                {
                    int off = readOffsetEntry(index, n);
                    frames[off][0] = header[0];
                    frames[off][1] = header[1];
                    frames[off][5] = header[12];
                }
            }

            int colorCount = stream.readUnsignedShort();
            colors = new byte[colorCount][];
            extras = new byte[colorCount][];

            for (int index = 0; index < colorCount; ++index)
            {
                int colorLen;
                // Each colour entry takes three bytes. A zero extra length leaves extras[index]
                // null.
                byte[] color = new byte[colorLen = stream.readUnsignedShort() * 3];
                readBytes(stream, color, 0, colorLen);
                colors[index] = color;
                int extraLen;
                if ((extraLen = stream.readUnsignedShort()) > 0)
                {
                    byte[] extra = new byte[extraLen];
                    readBytes(stream, extra, 0, extraLen);
                    extras[index] = extra;
                }
            }

            stream.close();
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Loads images until loadNextImage returns true or keyState2 reaches chunkCount. Returns true
     * only once every image is counted, after closing and dropping dataStream. A false result
     * means it must be called again.
     */
    private static boolean finishLoad()
    {
        boolean done = false;

        // loadNextImage must either advance keyState2 or return true; otherwise this loop never
        // ends.
        while (keyState2 < chunkCount && !done)
        {
            done = loadNextImage();
        }

        if (keyState2 == chunkCount)
        {
            try
            {
                // If this is called again after completion, dataStream is already null. The
                // resulting exception is caught and true is returned again.
                dataStream.close();
            }
            catch (Exception _eat)
            {
            }

            dataStream = null;
            return true;
        }

        return false;
    }
}
