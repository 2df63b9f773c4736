import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

	private static GameCanvas canvas;

	private static AppTHQsusi instance;

	private static int frameTick;

	private static int coins;

	private static int frameCounter;

	private static TrackPlayer[] tiles = new TrackPlayer[1];

	private static boolean[] slotEnabled = new boolean[] { false, true, false };

	private static boolean gameReady;

	private static int[] dirOffsets = { 0, 3, 0 };

	private static int currentIndex;

	private static int keyState2;

	private static boolean paused;

	private static boolean initialized2;

	private static boolean paused2;

	private static int chunkCount;

	private static boolean hasPrevImage;

	private static byte[] cacheBytes;

	private static int cursorY2;

	private static int colCount;

	private static boolean needsRedraw2;

	private static byte[][] glyphAdvance;

	private static byte[][] charWidths;

	private static byte[][] glyphBitmaps;

	private static short[][] tileMap;

	private static char[] charBuffer;

	private static int pageIndex;

	private static long elapsedMillis;

	private static byte[] bufferA;

	private static byte[] bonusBytes;

	private static byte[] dataBytes;

	private static int scale;

	private static int cursorRow;

	private static int fixedCount;

	private static byte[][] bitmapMasks;

	private static int boardX;

	private static int boardY;

	private static int comboCount;

	private static int bonusCount;

	// 1 while running, 2 while paused.
	private static volatile int loopPhase;

	private static volatile boolean running;

	private static byte[][] flagTable;

	private static int[] kLevels;

	private static final ElapsedTimer clock = new ElapsedTimer();

	private static int activeIndex;

	private static int pendingKey;

	private static int[] slots;

	private static boolean isPaused() {
		return loopPhase == 2;
	}

	private static int[] queue;

	private static int queueSize;

	private static int retries;

	private static int deadline;

	private static boolean actionLatched;

	private static boolean menuOpen;

	private static boolean soundMuted;

	private static Screen currentMenu;

	private static int cellSize;

	private static int selectedItem;

	private static boolean soundOn;

	private static boolean randomState;

	private static boolean gameOver;

	private static boolean isReady;

	private static void resume(final boolean b) {
		elapsedMillis = 0;
		// Keys held across the pause are dropped. The loopPhase check makes a repeated resume a
		// no-op.
		clearKeyStates();
		if (loopPhase == 2) {
			loopPhase = 1;
			// The clock restarts before the worker thread so the first tick sees a running clock.
			clock.start();
			startThread(4);
			gameReady = false;
			for (int i = 0; i < 1; i++) {
				if (tiles[0] != null) {
					tiles[0].resumePlayback();
				}
			}
			markDirty(true);
			canvas.repaint();
		}
	}

	private static void pause() {
		// This only acts while running, so pausing twice has no further effect.
		if (loopPhase == 1) {
			loopPhase = 2;
			elapsedMillis = 0;
			clearKeyStates();
			gameReady = true;
			for (int i = 0; i < 1; i++) {
				if (tiles[0] != null) {
					tiles[0].pausePlayback(true);
				}
			}
			markDirty(true);
			// The clock is paused after playback and the redraw request, and before the worker
			// slot is cleared.
			clock.pause();
			clearThreadSlot(4);
			canvas.repaint();
		}
	}

	private static int[] menuTargets;

	private static byte[] cellTypes;

	static int[] cellScores;

	static final int getElapsed() {
		return clock.getElapsed();
	}

	private static int[] itemPrices;

	private static int[] itemRows;

	private static boolean handleItem(final int i) {
		final int v = slots[i];
		// -128 marks an empty slot, and it is the same value getEntry returns past queueSize.
		if (v != -128) {
			handleKey(v);
			return true;
		} else {
			return false;
		}
	}

	static StringBuffer textBuffer;

	static final int getRemaining() {
		// This is time since entering the screen, capped at the total. With a start of 1000, a
		// deadline of 4000 and 6000 elapsed, the result is 3000.
		return min(clock.getElapsed() - retries, deadline - retries);
	}

	private static void storeEntry(final int v) {
		kLevels[activeIndex] = v;
		markDirty(false);
	}

	private static int getEntry(final int i) {
		if (queueSize <= i) {
			return -128;
		} else {
			return queue[i];
		}
	}

	static final int getTimeLeft() {
		if (deadline == Integer.MAX_VALUE) {
			return deadline;
		} else {
			// The result is clamped at 0, so a deadline of 5000 with 6200 elapsed gives 0.
			return max(deadline - clock.getElapsed(), 0);
		}
	}

	private static String authorName;

	private static byte[] challengeValues;

	private static byte[] challengeCounts;

	private static int pendingEvent;

	private static int leftIndex;

	private static int rightIndex;

	private static int minIdle;

	private static int dirX;

	private static int placedCount;

	private static int bonusValue;

	private static int cursorDelta;

	static int fadeTimer;

	/**
	 * Total time.
	 */
	static final int getTotalTime() {
		if (deadline == Integer.MAX_VALUE) {
			return deadline;
		} else {
			return deadline - retries;
		}
	}

	private static String infoText;

	private static int listScroll;

	private static byte[] visibleIndices;

	private static String firstItemName;

	private static int firstItemState;

	private static String secondItemName;

	private static int secondItemState;

	static final void markDirty(final boolean b) {
		actionLatched = true;
		// The full-redraw flag is sticky. A later markDirty(false) does not clear it.
		menuOpen = menuOpen || b;
	}

	static final boolean isActive() {
		return soundMuted || isPaused();
	}

	private static final void switchIndex(final int newCurrentIndex, final boolean isStartup) {
		final int oldCurrentIndex = activeIndex;
		if (!isStartup) {
			if (menuTargets[newCurrentIndex] != 0) {
				// When the target already has a back link, the chain is walked from the old index
				// and cleared until it reaches the target or 0, so returning to an earlier screen
				// discards the screens stacked after it. Otherwise the old index becomes the
				// target's back link.
				for (int i = oldCurrentIndex; (i != newCurrentIndex) && (i != 0);) {
					final int temp = menuTargets[i];
					menuTargets[i] = 0;
					i = temp;
				}
			} else {
				menuTargets[newCurrentIndex] = oldCurrentIndex;
			}
		} else {
			// At startup the current index gets no back link.
			menuTargets[oldCurrentIndex] = 0;
		}

		// isReady is true only while the screen switch is in progress.
		isReady = true;
		{
			{
				// The leave actions are read while activeIndex still names the old screen. The top
				// byte runs at most once until soundOn is reset below, and bits 8 to 15 run on
				// every leave.
				final int initBonus1 = readPackedBits(0, activeIndex, 0);

				if (!soundOn) {
					runAction(initBonus1 >>> 24);
					soundOn = true;
				}
				runAction((initBonus1 >> 8) & 0xFF);
			}

			if (currentMenu != null) {
				Screen.closeCurrent();
			}
			currentMenu = null;
			cellSize = 0;
			selectedItem = 0;
			refreshCells();
			scale = 0;
			cursorRow = 0;

			// Everything from here on reads the new screen's data. Bits 16 to 23 of field 0 are
			// its enter action.
			activeIndex = newCurrentIndex;
			soundOn = false;
			gameOver = false;
			randomState = false;

			{
				final int initBonus2 = readPackedBits(0, activeIndex, 0);
				runAction((initBonus2 >> 16) & 0xFF);
			}

			// Content type 1 shows a text, 2 a selectable list.
			final int contentFlag;
			// The low byte of field 2 selects the content. For a text screen, bits 16 to 23 pick a
			// fixed string (lineType + 85), and 0 builds the line per screen below.
			switch ((contentFlag = (readPackedBits(0, activeIndex, 2) & 0xFF))) {

			case 1: {
				final Screen tempScreen = getActiveHandle();
				currentMenu = tempScreen;

				final int lineType = ((readPackedBits(0, activeIndex, 2) >> 16) & 0xFF);
				String tempLine;
				if (lineType == 0) {
					switch (activeIndex) {
					case 3:
						tempLine = getString(21);
						break;
					case 6:
						tempLine = getString(511);
						break;
					case 8:
						setBuffer((String) null);
						if (firstItemState == 1) {
							textBuffer.append(getString(113));
						} else {
							textBuffer.append(getString(112));
						}
						substituteMarkers(textBuffer, 0, firstItemName);
						tempLine = textBuffer.toString();
						break;
					case 16:
						tempLine = getString(101);
						break;
					case 17:
						tempLine = getString(324);
						break;
					case 19:
						tempLine = getString(labelOffset(11, cursorDelta) + 487);
						break;
					case 20:
						switch (cursorDelta) {
						case 3:
							tempLine = getString(498);
							break;
						case 8:
							tempLine = getString(499);
							break;
						case 11:
							tempLine = getString(500);
							break;
						case 17:
							tempLine = getString(501);
							break;
						case 30:
							tempLine = getString(502);
							break;
						default:
							tempLine = null;
						}
						break;
					case 21:
						tempLine = getString(randomBelow(3) + 503);
						break;
					case 22:
						tempLine = getString(bonusValue);
						break;
					case 24:
						tempLine = getString(425 + cursorDelta);
						break;
					case 27:
						tempLine = getString(324 + fadeTimer + 1);
						break;
					case 31:
						tempLine = getString(277);
						break;
					case 32:
						tempLine = getString(97);
						break;
					case 33:
						tempLine = getString(98);
						break;
					case 54:
						tempLine = getString(20);
						break;
					case 56: {
						String version;
						// Missing application attributes come back as null and are shown as "Not
						// available".
						if ((version = readAppProperty("MIDlet-Version")) == null) {
							version = "Not available";
						}
						String name;
						if ((name = readAppProperty("MIDlet-Name")) == null) {
							name = "Not available";
						}
						setBuffer(getString(103));
						substituteMarkers(textBuffer, 0, version);
						substituteMarkers(textBuffer, 1, name);
						tempLine = textBuffer.toString();
						break;
					}
					case 58:
						tempLine = "";
						break;
					case 59:
						tempLine = getString(281);
						break;
					case 60:
						tempLine = isUnique() ? getString(268) : getString(267);
						break;
					case 61: {
						final byte artNum1 = visibleIndices[listScroll];
						setBuffer(getString(251));
						substituteMarkers(textBuffer, 0, String.valueOf(getHalfPrice(artNum1)));
						tempLine = textBuffer.toString();
						break;
					}
					case 62: {
						final byte artNum2 = visibleIndices[listScroll];
						setBuffer(getString(252));
						substituteMarkers(textBuffer, 0, String.valueOf(getPrice(artNum2)));
						tempLine = textBuffer.toString();
						break;
					}
					case 65:
						tempLine = getString(pendingEvent);
						break;
					case 67:
						tempLine = getString(250);
						break;
					case 68:
						tempLine = "";
						break;
					case 69:
						setBuffer("");
						if (leftIndex != -1) {
							textBuffer.append(getString(507));
							substituteMarkers(textBuffer, 0, getTitle(leftIndex));
						}
						if (rightIndex != -1) {
							textBuffer.append(getString(508));
							substituteMarkers(textBuffer, 0, getString(348 + rightIndex));
						}
						tempLine = textBuffer.toString();
						break;
					case 70:
						tempLine = buildStatsText();
						break;
					case 71:
						tempLine = getString(250);
						break;
					case 73:
						tempLine = comboCount == 0 ? buildTitle() : getString(89 + comboCount);
						break;
					case 75:
						tempLine = bonusCount == 0 ? buildTitle() : getString(89 + bonusCount);
						break;
					case 76:
						tempLine = buildTitle();
						break;
					case 78:
						tempLine = getString(97);
						break;
					case 79:
						tempLine = getString(98);
						break;
					case 80:
						tempLine = getString(509);
						break;
					case 81:
						tempLine = getString(510);
						break;
					case 82:
						tempLine = getString(512);
						break;
					case 83:
						tempLine = getString(511);
						break;
					case 85:
						setBuffer((String) null);
						textBuffer.append(getString(112));
						substituteMarkers(textBuffer, 0, authorName);
						tempLine = textBuffer.toString();
						break;
					case 87:
						tempLine = getString(274);
						break;
					case 88:
						tempLine = getString(275);
						break;
					case 89:
						tempLine = buildStatsText();
						break;
					case 90:
						tempLine = getString(511);
						break;
					case 92:
						setBuffer((String) null);
						if (secondItemState == 1) {
							textBuffer.append(getString(113));
						} else {
							textBuffer.append(getString(112));
						}
						substituteMarkers(textBuffer, 0, secondItemName);
						tempLine = textBuffer.toString();
						break;
					case 94: {
						setBuffer(getString(242));
						final byte artNum3 = visibleIndices[listScroll];
						substituteMarkers(textBuffer, 1, String.valueOf(getItemCost(artNum3)));
						substituteMarkers(textBuffer, 2, String.valueOf(challengeValues[artNum3]));
						// A count of -1 is shown as "--" instead of a number.
						if (challengeCounts[artNum3] == -1) {
							substituteMarkers(textBuffer, 3, "--");
						} else {
							substituteMarkers(textBuffer, 3, String.valueOf(challengeCounts[artNum3]));
						}
						tempLine = textBuffer.toString();
						break;
					}
					case 96: {
						final byte artNum4 = visibleIndices[listScroll];
						setBuffer(getString(253));
						// The value is 50 + 25 per entry index, so index 2 shows 100.
						substituteMarkers(textBuffer, 0, String.valueOf(50 + artNum4 * 25));
						tempLine = textBuffer.toString();
						break;
					}
					default:
						tempLine = null;
					}
				} else {
					tempLine = getString(lineType + 85);
				}
				tempScreen.setText(tempLine);
				break;
			}

			case 2: {
				cellSize = getSlotLimit();
				// The saved selection is clamped to the last entry when the list is now shorter,
				// and the clamped value is stored back.
				if ((selectedItem = readCurrentSlot()) >= cellSize) {
					writeCurrentSlot(selectedItem = cellSize - 1);
				}
				break;
			}
			}
		}
		{
			resetSelection();
			clock.updateElapsed();
			// The elapsed time at entry becomes the start point that getRemaining and getTotalTime
			// measure from.
			retries = clock.getElapsed();

			// The deadline changes only when this flag is set. Otherwise the previous deadline
			// stays in force.
			if (isFlagSet(encodeKey(65) & 0xFF)) {
				final int timeout;
				// The timeout is the unsigned top 16 bits of field 1. A timeout of 0 means no
				// limit, which is stored as Integer.MAX_VALUE and passed through unchanged by
				// getTimeLeft and getTotalTime.
				if ((timeout = (readPackedBits(0, activeIndex, 1) >>> 16)) > 0) {
					deadline = retries + timeout;
				} else {
					deadline = Integer.MAX_VALUE;
				}
			}
		}
		isReady = false;
		// A full redraw is requested only when the screen actually changed.
		markDirty(oldCurrentIndex != newCurrentIndex);
	}

	private static final boolean tryHandleItem(final int index) {
		if (slots[index] != -128) {
			handleItem(index);
			// Key states are cleared after the action so the same press is not handled again.
			clearKeyStates();
			return true;
		} else {
			return false;
		}
	}

	private static boolean handlePending() {
		if (pendingKey != -1) {
			return handleKey(pendingKey);
		}
		return false;
	}

	private static boolean handleKey(final int key1) {
		// The pending key is cleared first so handlePending never replays a key already being
		// handled.
		pendingKey = -1;

		if (cellSize > 0) {
			final int oldIndex = selectedItem;

			switch (activeIndex) {
			case 44:
			case 50:
			case 51:
			case 57:
			case 63:
			case 72:
			case 93:
				selectedItem = moveIndexByInputAlt(selectedItem, cellSize, true);
				break;
			case 74:
				selectedItem = moveIndexByInput(selectedItem, cellSize, true);
				break;
			default:
				break;
			}

			if (selectedItem != oldIndex) {
				markDirty(false);
				writeCurrentSlot(selectedItem);
			}
		}

		if (currentMenu != null && currentMenu.getActionKey() == key1) {
			currentMenu.performAction();
			updateSelection();
			return true;
		}

		final int oldCurrentIndex = activeIndex;

		final int packedByte;
		// Keys without a flagged mapping on this screen are not consumed.
		if (!isFlagSet((packedByte = encodeKey(key1)) & 0xFF)) {
			return false;
		}
		runAction((packedByte >> 8) & 0xFF);
		// When the action switched screens the key reports unconsumed. Otherwise bits 16 and up of
		// the mapping decide.
		if (oldCurrentIndex == activeIndex) {
			return isBitmaskOn((packedByte >> 16));
		}

		return false;
	}

}
