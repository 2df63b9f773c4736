import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
  /**
   * Target frame length in milliseconds for the loop in slot 4.
   */
  static int frameDelay = 60;

  private static GameCanvas canvas;

  private static AppTHQsusi instance;

  /**
   * Guards the event queue and the per-frame state shared by the loader and the frame loop.
   */
  private static Object lock = new Object();

  private static byte[] byteBuffer;

  private static int frameTick;

  protected static int screenWidth2;

  private static int auxValue;

  private static int frameCounter;

  // Stack of clip rectangles, stored as x, y, ..., width, height entries
  private static int[] clipStack = new int[72];

  private static int clipTop;

  /**
   * Holds at most 16 packed events. Zero marks a free or handled entry.
   */
  private static final int[] eventQueue = new int[16];

  private static int eventCount;

  private static TrackDescriptor[] tracks = new TrackDescriptor[27];

  private static TrackPlayer[] players = new TrackPlayer[1];

  private static boolean[] slotEnabled = {false, true, false};

  private static boolean gameReady;

  private static int[] channelLevels = {0, 3, 0};

  private static boolean[] channelActive = new boolean[3];

  /**
   * -1 means no track is recorded on that channel.
   */
  private static int[] lastChannelIndex = {-1, -1, -1};

  private static int currentIndex;

  private static int jCounter;

  private static int keyState2;

  private static int levelIndex;

  private static boolean sfxDone;

  private static boolean paused2;

  private static byte[] imageFlags;

  private static boolean hasPrevImage;

  private static byte[] cacheBytes;

  private static int cursorY2;

  private static int colCount;

  private static boolean needsRedraw2;

  private static short[][] tileMap;

  private static long energy;

  private static byte[] bonusBytes;

  private static int scale;

  private static int animTimer;

  private static int blinkCounter;

  private static short[] lineBreaks;

  private static int localeCount;

  private static short[] kerningTable;

  // Alignment tag of the current line: 'l', 'c', 'i' or '\0'
  private static char alignMode;

  private static int localeIndex;

  private static int itemIndex;

  private static int groupIndex;

  private static int fallTimer;

  private static int currentLevel;

  private static int comboCount;

  private static int bonusCount;

  private static int deathTimer;

  private static Thread[] threads;

  static int animFrame2;

  private static volatile boolean running;

  private static int[] slotValues;

  private static final ElapsedTimer clock;

  private static int currentScreen;

  private static int[] slotNames;

  private static int defaultSlotCount;

  private static boolean goFading;

  private static boolean menuVisible;

  private static int menuOffset;

  private static int vSpeed;

  private static int hSpeed;

  private static int fallSpeed;

  private static int bossActive;

  static int fadeTimer;

  private static int[] rowWidths;

  private static Image backgroundImage;

  static final void drawLines(Graphics graphics, int x, int y, String text, int startIndex, short[] widths, int widthOffset, int widthStart, int count, int a, int b, int c, boolean wrap) {
    int pos = startIndex;
    int marker = -1;
    for (int i = 0; i < count; i++) {
      int width = widths[widthStart + i];
      // The alignment tag is looked up backwards from near the end of this line, so a tag earlier
      // in the same '|'-delimited paragraph still applies.
      scanAlignMarker(text, pos + width - 2);
      marker = pickMarkerValue(marker, text, pos, a, b);
      int cursor;
      // Without a pushed clip rectangle the full 176x208 screen is used
      drawWrappedText(graphics, marker, text, pos, width, widthOffset, 0, y, c, wrap,
              unpackWidth((cursor = clipTop) < 6 ? packRect(0, 0, 176, 208)
                : packRect(clipStack[cursor - 6], clipStack[cursor - 5], clipStack[cursor - 2], clipStack[cursor - 1])));
      y += fontHeight(marker);
      pos += width;
    }
  }

  static final int pickMarkerValue(int current, String text, int index, int onMatch, int onOther) {
    int length = text.length();
    // With no current value, this scans back to the start of the enclosing segment and matches
    // only "{h}" at the very start of that segment, either at index 0 or right after '|'.
    if (current < 0) {
      if (length - index > 2) {
        char charAt = text.charAt(index + 1);
        char charAt1 = text.charAt(index + 2);
        for (int i = index; i >= 0; i--) {
          char charAt2;
          if ((charAt2 = text.charAt(i)) == '{' && charAt == 'h' && charAt1 == '}'
                  && (i == 0 || text.charAt(i - 1) == '|')) {
            return onMatch;
          }
          if (charAt2 == '|') {
            return onOther;
          }
          charAt1 = charAt;
          charAt = charAt2;
        }
      }
      return onOther;
    }
    // Inside a segment the previous value is kept. It is re-evaluated only where a new segment
    // begins.
    if (index > 0 && text.charAt(index - 1) != '|') {
      return current;
    }
    if (length - index > 2 && text.charAt(index) == '{' && text.charAt(index + 1) == 'h' && text.charAt(index + 2) == '}') {
      return onMatch;
    }
    return onOther;
  }

  static final int findTag(String text, char tag, int from, int to) {
    // A tag counts only if its closing '}' lies before to. It returns -1 when no such tag exists.
    for (int indexOf = text.indexOf(123, from); indexOf >= from && indexOf < to - 2; indexOf = text.indexOf(123, indexOf + 3)) {
      if (text.charAt(indexOf + 1) == tag && text.charAt(indexOf + 2) == '}') {
        return indexOf;
      }
    }
    return -1;
  }

  static final boolean hasSoftHyphen(String text) {
    // True if the text holds a soft hyphen (U+00AD) or a zero-width space (U+200B).
    if (text.indexOf(173) < 0 && text.indexOf(8203) < 0) {
      return false;
    }
    return true;
  }

  private static final void drawWrappedText(Graphics graphics, int x, String text, int start, int length, int width, int a, int b, int c, boolean wrap, int lineSpacing) {
    int end;
    char charAt;
    // end is the extent used for measuring, and length is the extent drawn. Both lose trailing
    // spaces, tabs and '|'.
    for (end = length; end > 0 && ((charAt = text.charAt(start + end - 1)) == ' ' || charAt == '\t' || charAt == '|'); end--) {
    }
    // A non-negative width replaces the given length before trimming.
    if (width >= 0)
      length = width;
    char charAt1;
    for (; length > 0 && ((charAt1 = text.charAt(start + length - 1)) == ' ' || charAt1 == '\t' || charAt1 == '|'); length--) {
    }
    if (wrap) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < length; i++) {
        char charAt2;
        // Soft hyphens (U+00AD) and zero-width spaces (U+200B) are dropped, except as the last
        // character of the line. There a soft hyphen shows as '-' and a zero-width space as ' '.
        if ((charAt2 = text.charAt(start + i)) != '\u00ad' && charAt2 != '\u200b') {
          buffer.append(charAt2);
        } else if (i == length - 1) {
          if (charAt2 == '\u00ad') {
            buffer.append('-');
          } else {
            buffer.append(' ');
          }
        }
      }
      text = buffer.toString();
      start = 0;
      end = length = text.length();
    }
    int stop = start + length;
    int tag;
    // Text after a "{r}" tag is cut from this pass and drawn by the recursive call at the end,
    // right-aligned on the same row.
    if ((tag = findTag(text, 'r', start, stop)) >= start) {
      stop = tag + 3;
    }
    if (alignMode != '\0') {
      if (alignMode == 'c') {
        int i10;
        // c holds Graphics anchor bits: 'c' sets HCENTER (1) and clears LEFT (4) and RIGHT (8);
        // the other tags set LEFT and clear HCENTER and RIGHT.
        c = (i10 = c | 0x1) & 0xFFFFFFF3;
      } else {
        int i10;
        c = (i10 = c | 0x4) & 0xFFFFFFF6;
        if (alignMode == 'i') {
          int indexOf = text.indexOf("{i}", start);
          int i11;
          // An 'i' line is indented 17 pixels unless "{i}" sits inside the line and directly after
          // ordinary text rather than after another tag's '}'.
          if ((i11 = start < indexOf && indexOf < start + length ? text.charAt(indexOf - 1) != '}' ? 1 : 0 : 0) == 0)
            a += 17;
        }
      }
    }
    if ((c & 0x1) != 0) {
      // Centring is turned into an explicit left offset. For example, an available width of 176
      // and a measured text of 100 move a by 38, and drawing then continues LEFT-anchored.
      a += (lineSpacing - measureText(x, text, start, end) >> 1);
      int i10;
      c = (i10 = c & 0xFFFFFFFE) | 0x4;
    } else if ((c & 0x8) != 0) {
      a += lineSpacing;
    }
    int pos = start;
    // Text between tags is drawn piece by piece, with each call's return added to a. If a tag is
    // unterminated before stop, the text from its '{' to stop is not drawn.
    for (int indexOf = text.indexOf(123, pos); indexOf >= 0 && indexOf < stop; indexOf = text.indexOf(123, pos)) {
      a += drawText(x, graphics, text, pos, indexOf - pos, a, b, c);
      if ((pos = text.indexOf(125, pos)) < 0 || pos >= stop) {
        pos = stop;
        break;
      }
      if (text.charAt(pos - 1) == 't') {
        int i11 = 0;
        // A "{t}" tag jumps to the next multiple of 17 and always moves forward: 40 becomes 51,
        // and 34 also becomes 51.
        a = (a / 17 + 1) * 17;
      }
      pos++;
    }
    drawText(x, graphics, text, pos, stop - pos, a, b, c);
    if (stop < start + length) {
      char keep = alignMode;
      alignMode = '\0';
      // The remainder is drawn with anchor 24 (TOP | RIGHT) and no alignment tag, so it ends at
      // the right edge of the available width.
      drawWrappedText(graphics, x, text, stop, length + start - stop, width, 0, b, 24, wrap, lineSpacing);
      alignMode = keep;
    }
  }

  private static final void scanAlignMarker(String text, int index) {
    // The nearest '|' or "{l}", "{c}", "{i}" tag before index wins, and '|' means no alignment. A
    // tag counts only if its '}' is at or before index.
    for (int i = index; i >= 0; i--) {
      char charAt;
      if ((charAt = text.charAt(i)) == '|') {
        alignMode = '\0';
        return;
      }
      char charAt1;
      if (charAt == '}' && i > 1 && text.charAt(i - 2) == '{'
              && ((charAt1 = text.charAt(i - 1)) == 'l' || charAt1 == 'c' || charAt1 == 'i')) {
        alignMode = charAt1;
        return;
      }
    }
    alignMode = '\0';
  }

  private static Screen createHandle() {
    return new Screen(2);
  }

  private static int readCurrentSlot() {
    switch (currentScreen) {
      case 44:
        return localeIndex;
      case 50:
        return groupIndex;
      case 51:
        return itemIndex;
      case 57:
        return currentLevel;
      case 63:
        return fallTimer;
      case 72:
        return comboCount;
      case 74:
        return bonusCount;
      case 93:
        return deathTimer;
      default:
        // Screens without a dedicated field read slotValues indexed by the screen number itself.
        return slotValues[currentScreen];
    }
  }

  private static void writeCurrentSlot(int value) {
    int currentValue = readCurrentSlot();
    switch (currentScreen) {
      case 44:
        localeIndex = value;
        break;
      case 50:
        groupIndex = value;
        break;
      case 51:
        itemIndex = value;
        break;
      case 57:
        currentLevel = value;
        break;
      case 63:
        fallTimer = value;
        break;
      case 72:
        comboCount = value;
        break;
      case 74:
        bonusCount = value;
        break;
      case 93:
        deathTimer = value;
        break;
      default:
        storeEntry(value);
        break;
    }
    // onSlotChanged fires only when the value actually changes.
    if (value != currentValue)
      onSlotChanged();
  }

  private static int getSlotLimit() {
    switch (currentScreen) {
      case 44:
        return localeCount;
      case 50:
        // On screen 50 there is one more choice than fadeTimer.
        return fadeTimer + 1;
      case 51:
        {
          int i = groupIndex;
          return rowWidths[i];
        }
      case 57:
        return 3;
      case 63:
        return 2;
      case 72:
        return 8;
      case 74:
        return 8;
      case 93:
        return 3;
    }
    return defaultSlotCount;
  }

  private static String getSlotText(int index) {
    switch (currentScreen) {
      case 44:
        {
          int slot = index;
          String[] labels = new String[localeCount];
          for (int i = 0; i < localeCount; i++)
            labels[i] = getLocaleLabel(i);
          return labels[slot];
        }
      case 50:
        return getString(index + 472);
      case 51:
        {
          int slot = index;
          int sum;
          // The item index within the group becomes a global index by adding the summed widths of
          // the rows for groupIndex.
          return buildDescription(sum = index + sumRowWidths(groupIndex));
        }
      case 57:
        return getString(index + 117);
      case 63:
        return getString(index + 346);
      case 72:
        // Screens 72 and 74 share the same string base, 104.
        return getString(index + 104);
      case 74:
        return getString(index + 104);
      case 93:
        return getString(index + 114);
    }
    return lookupString(slotNames[index]);
  }

  public final void run() {
    if (threads == null)
      return;
    int slot;
    // Each thread finds its role by its index in threads (0 to 4). A thread not registered there
    // exits at once.
    synchronized (threads) {
      Thread thread = Thread.currentThread();
      int i = 0;
      int found;
      while (true) {
        if (i >= 5) {
          found = -1;
          break;
        }
        if (threads[i] == thread) {
          found = i;
          break;
        }
        i++;
      }
      slot = found;
      if (found == -1)
        return;
    }
    try {
      int mode = slot;
      AppTHQsusi app = this;
      switch (mode) {
        case 1:
          {
            AppTHQsusi app1 = app;
            try {
              sleepFor(500);
            } catch (Exception e1) {
            }
            loadFonts();
            loadOutfits();
            Screen first;
            (first = new Screen(0)).autoStart = true;
            registerHandle(first, 0, 6755605607743612L, 4, 0, 12);
            registerHandle(new Screen(0), 1, 6755605607743612L, 1, 0, 12);
            registerHandle(createHandle(), 2, 4785766103842844L, 1, 0, 12);
            Screen second;
            (second = new Screen(1)).setShared(true);
            second.buffered = true;
            second.persistent = true;
            registerHandle(second, 3, 6755605607743612L, 1, 0, -128);
            registerHandle(createHandle(), 4, 2533339225194576L, 1, 0, 12);
            loadAudioConfig();
            loadStringOffsets();
            // Keep loading until at least about 9 seconds have passed
            for (int wait = 9000 - elapsedMillis(); wait >= 100; wait = 9000 - elapsedMillis()) {
              try {
                sleepFor(wait);
              } catch (Exception e1) {
              }
            }
            // The first key event and the running flag are set under lock, so the frame loop never
            // sees a half-finished start.
            synchronized (lock) {
              handleKey(74);
              running = true;
              break;
            }
          }
        case 4:
          // The loop runs only while slot 4 holds this thread. destroyApp clears that slot to end
          // it.
          while (!isThreadNotCurrent(4)) {
            long startTime = ElapsedTimer.currentTime();
            synchronized (lock) {
              animFrame2++;
              if (eventCount != 0) {
                // Event layout: bits 28-31 type, 22-27 track (63 = any), 15-21 and 0-14 parameters
                for (int i = eventCount - 1; i >= 0; i--) {
                  int i3;
                  if ((i3 = (eventQueue[i] & 0xFC00000) >> 22) == 63)
                    i3 = -1;
                  switch ((eventQueue[i] & 0xF0000000) >> 28) {
                    case 2:
                      removeEvents(i, 2, i3);
                      break;
                    case 5:
                      removeEvents(i, 2, -1);
                      removeEvents(i, 5, i3);
                      break;
                    case 7:
                      removeEvents(i, -1, -1);
                      break;
                  }
                }
                int count = eventCount;
                for (int i = 0; i < count; i++) {
                  switch ((eventQueue[i] & 0xF0000000) >> 28) {
                    case 2:
                      {
                        int i3;
                        int i4 = ((i3 = eventQueue[i]) & 0xFC00000) >> 22;
                        int i5 = (i3 & 0x3F8000) >> 15;
                        int i6 = i3 & 0x7FFF;
                        int i7;
                        // For a type 2 event, i8 is 1, and this indexes the per-channel arrays
                        // slotEnabled, channelLevels and lastChannelIndex.
                        int i8 = (i7 = (i3 & 0xF0000000) >> 28) - 1;
                        int i9;
                        l5:
                        {
                          // i9 != 0 means the event is finished and is dropped. Events for missing
                          // track descriptors are always dropped.
                          if (tracks[i4] == null) {
                            i9 = 1;
                          } else {
                            l6:
                            {
                              if (i7 != 1) {
                                if (i4 != lastChannelIndex[1] && i4 != lastChannelIndex[2]) {
                                  int i10 = 0;
                                  while (true) {
                                    if (i10 >= 1)
                                      break l6;
                                    TrackDescriptor lc;
                                    if (players[0] != null && players[0].isPlaying(true)) {
                                      if ((lc = players[0].getTrack()).dataIndex == i4) {
                                        findPlayer(i4).adjust(i6, i5);
                                        lastChannelIndex[i8] = i4;
                                        i9 = 1;
                                        break l5;
                                      }
                                    }
                                    i10++;
                                  }
                                }
                                if (!gameReady) {
                                  TrackPlayer lb;
                                  if ((lb = findPlayer(i4)) != null) {
                                    lb.adjust(i6, i5);
                                    i9 = 1;
                                    break l5;
                                  }
                                  i9 = 0;
                                  break l5;
                                }
                                i9 = 0;
                                break l5;
                              }
                              if (gameReady) {
                                i9 = 1;
                                break l5;
                              }
                            }
                            TrackDescriptor lc;
                            if (!gameReady) {
                              int i10 = i8;
                              // When the channel is off or its level is 0, non-looping requests
                              // are dropped, while looping ones stay queued to be tried again next
                              // frame.
                              if ((slotEnabled[i10] && channelLevels[i10] != 0)) {
                                TrackDescriptor lc1;
                                if (i8 != 0 && lastChannelIndex[i8] != -1
                                        && findPlayer(lastChannelIndex[i8]).getLevel() > (lc1 = tracks[i4]).volume) {
                                  i9 = 1;
                                } else {
                                  TrackPlayer lb = null;
                                  for (int i11 = 0; i11 < 1; i11++) {
                                    TrackPlayer lb1;
                                    if ((lb1 = players[0]) != null && !lb1.isPlaying(true)) {
                                      if (lb1.getTrack() == tracks[i4]) {
                                        if (lb1.play(i6, i5)) {
                                          if (i8 != 0)
                                            lastChannelIndex[i8] = i4;
                                          i9 = 1;
                                          break l5;
                                        }
                                        i9 = 0;
                                        break l5;
                                      }
                                      lb = lb1;
                                    }
                                  }
                                  if (lb == null) {
                                    TrackDescriptor lc2 = tracks[i4];
                                    TrackDescriptor lc3 = lc2;
                                    TrackDescriptor lc4 = lc2;
                                    int eZ = lc2.volume;
                                    TrackDescriptor lc5 = lc3;
                                    int eY = lc3.effectType;
                                    int i11 = -1;
                                    int i12 = Integer.MAX_VALUE;
                                    for (int i13 = 0; i13 < 1; i13++) {
                                      if (players[0] != null && players[0].isPlaying(true)) {
                                        int n = players[0].getLevel();
                                        TrackDescriptor lc6;
                                        int eY1;
                                        // The busy player is taken over only when its level does
                                        // not exceed the new track's volume. When the new track
                                        // has effect type 0 and the old one does not, the new
                                        // volume must be strictly higher.
                                        if ((eY1 = (lc6 = players[0].getTrack()).effectType) == 0 && n <= eZ && n <= i12 || (eY1 != 0 && eY == 0 && n < eZ && n < i12) || (eY1 != 0 && eY != 0 && n <= eZ && n < i12))
                                          i11 = 0;
                                      }
                                    }
                                    TrackPlayer lb1;
                                    if (i11 != -1) {
                                      TrackDescriptor lc6;
                                      boolean looping = (lc6 = players[0].getTrack()).looping;
                                      TrackDescriptor lc7;
                                      int eW = (lc7 = players[0].getTrack()).dataIndex;
                                      TrackDescriptor lc8;
                                      int eY1 = (lc8 = players[0].getTrack()).effectType;
                                      int o = players[0].getTargetLevel();
                                      applyEvent(packEvent(eY1 + 4, eW, 0, 0));
                                      // A preempted looping track of another effect type is queued
                                      // to resume at its target level. This is skipped if a
                                      // stop-all, a stop for it or a resume for it is already
                                      // queued.
                                      if (looping && eY1 != eY) {
                                        int i13 = 1;
                                        for (int i14 = 0; i14 < eventCount; i14++) {
                                          int i15 = (eventQueue[i14] & 0xF0000000) >> 28;
                                          int i16 = (eventQueue[i14] & 0xFC00000) >> 22;
                                          if (i15 == 7 || (i15 == eY1 + 4 && (i16 == -1 || i16 == eW)) || (i15 == eY1 + 1 && i16 == eW)) {
                                            i13 = 0;
                                            break;
                                          }
                                        }
                                        if (i13 != 0)
                                          addEvent(eY1 + 1, eW, o, 0);
                                      }
                                      lb1 = players[0];
                                    } else {
                                      lb1 = null;
                                    }
                                    lb = lb1;
                                  }
                                  if (lb != null) {
                                    lb.setTrack(tracks[i4]);
                                    if (lb.play(i6, i5)) {
                                      if (i8 != 0)
                                        lastChannelIndex[i8] = i4;
                                      i9 = 1;
                                    } else {i9 = 0;}
                                  } else {i9 = 0;}
                                }
                              } else {
                                i9 = !(lc = tracks[i4]).looping ? 1 : 0;
                              }
                            } else {
                              i9 = !(lc = tracks[i4]).looping ? 1 : 0;
                            }
                          }
                        }
                        if (i9 != 0)
                          eventQueue[i] = 0;
                        break;
                      }
                    case 5:
                      applyEvent(eventQueue[i]);
                      eventQueue[i] = 0;
                      break;
                    case 7:
                      stopPlayers();
                      eventQueue[i] = 0;
                      break;
                  }
                }
                // Drop handled events and close the gaps
                int remainingEvents = eventCount;
                eventCount = 0;
                for (int i = 0; i < remainingEvents; i++) {
                  if (eventQueue[i] == 0) {
                    for (int i3 = i + 1; i3 < remainingEvents; i3++)
                      eventQueue[i3 - 1] = eventQueue[i3];
                    eventQueue[remainingEvents - 1] = 0;
                    remainingEvents--;
                    i--;
                    continue;
                  }
                  eventCount++;
                }
              }
              for (int i = 0; i < 1; i++) {
                TrackPlayer lb;
                // A player that exists and reports playing but has position -1 pauses the app.
                if ((lb = players[0]) != null && lb.getPlayer() != null && lb.isPlaying(false) && lb.getPosition() == -1L) {
                  pause();
                  break;
                }
                if (lb != null && lb.isPlaying(true))
                  lb.update();
              }
              for (int i = 0; i < 3; i++)
                channelActive[i] = false;
            }
            int elapsed = (int) (ElapsedTimer.currentTime() - startTime);
            GameCanvas gameCanvas;
            (gameCanvas = canvas).repaint();
            // The frame sleeps for the rest of frameDelay but never less than 10 ms. With 60 ms
            // and 25 ms of work it sleeps 35 ms.
            int max = max(10, frameDelay - elapsed);
            try {
              Thread.sleep(max);
            } catch (Exception e1) {
            }
          }
          break;
      }
    } catch (Exception e1) {
    }
    if (threads == null)
      return;
    synchronized (threads) {
      // The slot is cleared only if it still holds this thread, so a thread started later in the
      // same slot is left alone.
      if (!isThreadNotCurrent(slot))
        clearThreadSlot(slot);
    }
  }

  private static boolean isThreadNotCurrent(int index) {
    // Without a thread table every loop treats itself as no longer current and stops.
    if (threads == null)
      return true;
    boolean notCurrent;
    synchronized (threads) {
      notCurrent = (threads[index] != Thread.currentThread());
    }
    return notCurrent;
  }

  private static void clearThreadSlot(int index) {
    synchronized (threads) {
      threads[index] = null;
    }
  }

  private static void startThread(int index) {
    int priority = 1;
    int slot = index;
    Thread thread;
    (thread = new Thread(instance)).setPriority(1);
    synchronized (threads) {
      // The slot is filled before start(), so run() can always find the new thread.
      threads[slot] = thread;
    }
    thread.start();
  }

  private static void sleepFor(int millis) {
    int now;
    // Sleeps until millis after the call, retrying after early wake-ups. The loop exits only once
    // the target has passed.
    for (int remaining = (now = (int) ElapsedTimer.currentTime()) + millis - (int) ElapsedTimer.currentTime(); remaining >= 0; remaining = now + millis - (int) ElapsedTimer.currentTime()) {
      try {
        Thread.sleep(remaining);
      } catch (Exception e1) {
      }
    }
  }

  public void destroyApp(boolean unconditional) {
    AppTHQsusi app = this;
    synchronized (lock) {
      clock.stop();
      // Clearing slot 4 ends the frame loop.
      clearThreadSlot(4);
      // Sound teardown happens only once loading has finished and set running.
      if (!running)
        return;
      stopPlayers();
      resetSoundChannel();
      return;
    }
  }
}
