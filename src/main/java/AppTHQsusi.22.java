import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose static fields hold the incremental loader's state and the asset references that the
 * loader keeps or drops for each screen.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    static int frameDelay = 60;
    private static AppTHQsusi instance;
    private static int frameTick;
    protected static int screenWidth2;
    private static int coins;
    static final int EVENT_QUEUE_SIZE = 16;
    private static final int[] eventQueue = new int[EVENT_QUEUE_SIZE];
    protected static final Object[] loadedSounds = new Object[27];
    private static final int SPRITE_COUNT = 1;
    private static TrackPlayer[] sprites2 = new TrackPlayer[SPRITE_COUNT];
    private static boolean initialized;
    private static boolean gameReady;
    private static int[] barValues;
    private static DataInputStream dataStream;
    private static int currentIndex;
    private static int keyState2;
    private static int levelIndex;
    private static int[] indexTable;
    private static boolean busy2;
    private static boolean loaded;
    private static boolean sfxDone;
    private static boolean paused;
    private static long elapsedTicks;
    private static boolean initialized2;
    private static boolean paused2;
    private static byte[][] chunkData;
    private static byte[][] colors;
    private static Image[] images;
    private static byte[] imageFlags;
    private static int chunkCount;
    private static boolean hasPrevImage;
    private static short[][] glyphRanges;
    private static int scale;
    private static int bonusCount;
    private static int resultCode;
    private static boolean aborted;
    private static int cashBalance;
    private static int activeAction;
    private static int axValue;
    private static int ayValue;
    private static int phaseOne;
    private static int leftBarWidth;
    private static int leftIconId;
    private static int phaseFour;
    private static int phaseFive;
    private static int leftIconOffset;
    private static int phaseSeven;
    private static int baseWidth;
    private static int baseHeight;
    private static int phaseTen;
    private static int lastGain;
    private static int leftIndex;
    private static int currentState;
    private static boolean blocked;
    private static int[] levelTable;
    private static int navState;
    private static int phase;
    private static boolean canContinue;
    private static boolean isLoaded;
    private static int dataOffsetA;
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
    private static int pendingBits;
    private static int eventMask;

    /**
     * Advances one incremental load for stateId and should be called once per frame until it
     * returns true. mask selects the pending events, and indices names extra chunks to keep.
     * Returns false while work remains.
     */
    private static boolean loadAssets(int stateId, int mask, int[] indices) {
        eventMask = mask;
        int i;
        for (i = 0; i < SPRITE_COUNT; i++) {
            // While the player reports active, nothing loads on this call and the bar values are
            // set to 1 and 0.
            if (sprites2[0] != null && sprites2[0].isActive(true)) {
                break;
            }
        }
        boolean spriteActive = i < SPRITE_COUNT;
        if (spriteActive) {
            barValues[0] = 1;
            barValues[1] = 0;
        } else {
            long t = ElapsedTimer.currentTime();
            if (!initialized2) {
                elapsedTicks = t;
                initialized2 = true;
                // Only the low 24 bits count as events. For example, mask 528 is 512 + 16, so
                // tempMask becomes 2, while mask 0 leaves it at 0.
                int em = eventMask & 0x00ffffff;
                int tempMask = 0;
                if (em != 0) {
                    pendingBits |= em;
                    int m = em;
                    // count the set bits by clearing the lowest one each pass
                    while (m != 0) {
                        m &= m - 1;
                        tempMask++;
                    }
                }

                // States with bit 8 set, such as 9, keep the image fields; states 3, 5 and 16
                // clear them.
                if ((stateId & 8) == 0) {
                    overlayImage5 = null;
                    iconImage = null;
                    backgroundImage = null;
                    backgroundImage2 = null;
                    cursorImage = null;
                    overlayImage10 = null;
                    backgroundImage3 = null;
                    backgroundImage4 = null;
                    fgImage = null;
                    bulletImage = null;
                    enemyImage = null;
                    heroImage = null;
                    itemImage = null;
                    hudImage = null;
                    digitImage = null;
                    fontImage = null;
                    backImage = null;
                    arrowImage = null;
                    coinImage = null;
                    doorImage = null;
                    keyImage = null;
                    effectImage = null;
                    overlayImage27 = null;
                    overlayImage28 = null;
                    gemImage = null;
                    flagImage = null;
                    overlayImage31 = null;
                }
                // With no event bits, the event stage counts as already finished.
                if (!(paused = tempMask == 0)) {
                    barValues[0] = tempMask;
                    barValues[1] = 0;
                }
            } else {
                // The stage flags are rebuilt only when the state id or the chunk list differs
                // from the previous call. A repeat request for the same state with equal indices,
                // where two nulls count as equal, keeps the earlier progress.
                if (!paused2 && stateId == currentIndex) {
                    int[] a = indexTable;
                    int[] b = indices;
                    boolean changed;
                    if (a == null && b == null) {
                        changed = false;
                    } else if (a == null || b == null || a.length != b.length) {
                        changed = true;
                    } else {
                        changed = false;
                        for (int l = a.length - 1; l >= 0; l--) {
                            if (a[l] != b[l]) {
                                changed = true;
                                break;
                            }
                        }
                    }
                    if (!changed) {
                        if (busy2 && loaded && sfxDone && paused) {
                            // everything is loaded; finish once a second has passed
                            if (t - elapsedTicks >= 1000L) {
                                // Clearing initialized2 makes the next call start a fresh load
                                // with a new start time and event count.
                                initialized2 = false;
                                eventMask = 0;
                                resultCode = 76;
                                return true;
                            }
                        } else {
                            // load step by step until done or the frame time is used up
                            int limit = frameDelay;
                            // Each pass runs one step of the first unfinished stage, in the order
                            // images, audio, strings, events. At least one step runs per call. The
                            // loop stops once frameDelay milliseconds have passed since t or no
                            // stage has work left.
                            while (true) {
                                boolean didWork = false;
                                if (!loaded) {
                                    loaded = finishLoad();
                                    didWork = true;
                                } else if (!sfxDone) {
                                    // The audio stream opens on the first audio step, and
                                    // levelIndex and keyState2 restart at 0 with it.
                                    if (dataStream == null) {
                                        InputStream in = instance.getClass().getResourceAsStream("/audio");
                                        dataStream = new DataInputStream(in);
                                        levelIndex = 0;
                                        keyState2 = 0;
                                    }
                                    sfxDone = advanceLoad2();
                                    didWork = true;
                                } else if (!busy2) {
                                    openStringStream();
                                    busy2 = readNextString();
                                    didWork = true;
                                } else if (!paused) {
                                    paused = instance.processLoadEvents2();
                                    didWork = true;
                                }
                                if (!didWork) {
                                    break;
                                }
                                if (ElapsedTimer.currentTime() - t >= limit) {
                                    break;
                                }
                            }
                        }
                        return false;
                    }
                }
                paused2 = false;
                currentIndex = stateId;
                // The indices are copied, reusing the array when the lengths match, so later
                // changes to the caller's array do not affect the comparison above. The copy must
                // come before the marking loop, which reads indexTable.
                if (indices != null) {
                    if (indexTable == null || indexTable.length != indices.length) {
                        indexTable = new int[indices.length];
                    }
                    System.arraycopy(indices, 0, indexTable, 0, indices.length);
                } else {
                    indexTable = null;
                }
                if (paused) {
                    barValues[0] = 0;
                    barValues[1] = 0;
                }
                int count = 0;
                for (int idx = 0; idx < chunkCount; idx++) {
                    imageFlags[idx] = 0;
                }
                // mark the images used by every chunk that is needed in this state
                for (int idx = 0; idx < 171; idx++) {
                    boolean needed = false;
                    if (chunkData[idx] != null) {
                        if (checkFlag(readTableEntry(6, idx, 0))) {
                            needed = true;
                        } else if (indexTable != null) {
                            for (int j = indexTable.length - 1; j >= 0; j--) {
                                if (indexTable[j] == idx) {
                                    needed = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (needed) {
                        int entry = readBlockWord(idx);
                        for (int k = 0; k < entry; k++) {
                            int imgIdx = readOffsetEntry(idx, k);
                            imageFlags[imgIdx] = 1;
                        }
                    }
                }
                // Unneeded images are dropped, and only needed images not yet in memory count
                // toward the work left.
                for (int idx = 0; idx < chunkCount; idx++) {
                    if (imageFlags[idx] == 0) {
                        images[idx] = null;
                    } else if (images[idx] == null) {
                        count++;
                    }
                }
                keyState2 = 0;
                hasPrevImage = true;
                // The image stage counts as done only when every needed image is already present.
                loaded = count == 0;
                int soundCount = 0;
                for (int idx = 0; idx < 27; idx++) {
                    if (isLoadable(idx)) {
                        soundCount++;
                    } else {
                        loadedSounds[idx] = null;
                        // A sound that is no longer loadable also has any player using it closed
                        // and its track cleared.
                        for (int k2 = 0; k2 < SPRITE_COUNT; k2++) {
                            if (sprites2[k2] != null) {
                                TrackDescriptor info = sprites2[k2].getTrack();
                                if (info != null && info.dataIndex == idx) {
                                    sprites2[k2].closePlayer();
                                    sprites2[k2].track = null;
                                }
                            }
                        }
                    }
                }
                sfxDone = soundCount == 0;
                int stringCount = countLoadedStrings();
                busy2 = stringCount == 0;
                // barValues[0] gains the number of images, sounds and strings still to load. It
                // was zeroed above only when the event stage is done; otherwise it still includes
                // the event count.
                barValues[0] += count + soundCount + stringCount;
            }
        }

        return false;
    }

    private static void resetLoad() {
        blocked = false;
        int mask = 0;
        int stateId = 3;
        loadAssets(stateId, mask, null);
    }

    private static void advanceLoad() {
        if (navState == 5) {
            int mask = 1;
            int stateId = currentIndex;
            loadAssets(stateId, mask, levelTable);
        } else {
            int mask = 1;
            int stateId = currentIndex;
            loadAssets(stateId, mask, null);
        }
    }

    private static void startLoadAll() {
        canContinue = true;
        int stateId = 3;
        int mask = 256;
        loadAssets(stateId, mask, null);
    }

    private static void restartLoad() {
        canContinue = true;
        if (phase == 2 || phase == 3) {
            isLoaded = false;
            dataOffsetA = 0;
            ayValue = 0;
            cashBalance = -1;
        }
        int mask = 1;
        int stateId = 3;
        loadAssets(stateId, mask, null);
    }

    private void showTimedMenu() {
        if (dataOffsetA > 0) {
            activeAction = dataOffsetA;
            int mask = 528;
            int stateId = 5 | mapLevelToFlag(activeAction);
            loadAssets(stateId, mask, null);
        } else {
            int mask = 512;
            int stateId = 5;
            loadAssets(stateId, mask, null);
        }
    }

    private void showPanel() {
        if (activeAction > 0 && axValue < 1) {
            int mask = 16;
            int stateId = 5 | mapLevelToFlag(activeAction);
            loadAssets(stateId, mask, null);
        } else if (axValue > 0) {
            int mask = 32;
            int stateId = 5;
            loadAssets(stateId, mask, null);
        } else {
            int mask = 0;
            int stateId = 5;
            loadAssets(stateId, mask, null);
        }
    }

    /**
     * Levels 1 to 5 map to bits 128 to 2048, so level 2 gives state 5 | 256 = 261. Any other level
     * gives -1, and 5 | -1 is -1, which sets every state bit.
     */
    private static int mapLevelToFlag(int level) {
        switch (level) {
            case 1: return 128;
            case 2: return 256;
            case 3: return 512;
            case 4: return 1024;
            case 5: return 2048;
            default: return -1;
        }
    }

    private static void startMenuA() {
        canContinue = true;
        loadAssets(9, 0, levelTable);
    }

    private static void startMenuB() {
        canContinue = true;
        isLoaded = false;
        dataOffsetA = 0;
        ayValue = 0;
        loadAssets(9, 1, levelTable);
    }

    private static void startDemo() {
        canContinue = true;
        isLoaded = true;
        dataOffsetA = ayValue;
        cashBalance = -1;
        int mask = 129;
        int stateId = 3;
        loadAssets(stateId, mask, null);
    }

    private static void startSelect() {
        loadAssets(9, 1, levelTable);
    }

    private static void startGame3() {
        int mask = 1024;
        int stateId = currentIndex;
        loadAssets(stateId, mask, null);
    }

    private static void collectGarbage() {
        int mask = 1;
        int stateId = 16;
        // loadAssets returns true only on the call that completes the load, so collection runs
        // once per finished load.
        if (loadAssets(stateId, mask, null)) {
            System.gc();
        }
    }
}
