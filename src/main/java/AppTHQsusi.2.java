import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static AppTHQsusi instance;
    private static Object lock = new Object();
    private static byte[] byteBuffer;
    private static int frameTick;
    protected static Graphics screenGraphics;
    protected static int screenWidth2;
    private static int displayWidth;
    private static int displayHeight;
    private static int[] tmpInts = new int[72];
    // Pending sound commands, each packed by packSoundCommand
    private static final int[] soundQueue = new int[16];
    private static int soundQueueSize;
    protected static final Object[] soundData = new Object[27];
    private static Sound[] sounds = new Sound[27];
    private static SoundPlayer[] players = new SoundPlayer[1];
    /**
     * Three channels indexed 0 to 2, matched against Sound.channel.
     */
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean soundsInitialized;
    private static boolean soundsLoaded;
    private static int[] channelVolume = {0, 3, 0};
    private static int[] savedVolume = {0, 3, 0};
    private static boolean[] channelPlaying = new boolean[3];
    private static int[] channelSound = {-1, -1, -1};
    private static String[] strings = new String[514];
    private static final int[] stringOffsets = new int[514];
    private static String checkReport;
    // Quarter sine wave, 16.16 fixed point
    private static int[] sineTable = new int[129];
    private static int[] loadProgress;
    private static byte[] readBuffer;
    private static DataInputStream resourceStream;
    private static int stringContext;
    private static int savedStringContext;
    private static int loadIndex;
    private static int streamPos;
    private static byte[][] byteTables;
    private static int loadStep;
    private static short[][] shortTables;
    private static byte[][] fontData;
    private static String statusText;
    private static int gameState;
    private static String languageSuffix;
    private static int currentLevel;
    private static int bufferSize;

    private static final void queueSound(int type, int soundId, int param, int delay) {
        int command = packSoundCommand(type, soundId, param, delay);
        // Commands beyond 16 pending are dropped without notice.
        if (soundQueueSize < 16) {
            soundQueue[soundQueueSize++] = command;
        }
    }

    // Layout: type in bits 28-31, sound id in bits 22-27, parameter from bit 15, delay in the low bits
    private static final int packSoundCommand(int type, int soundId, int param, int delay) {
        // No field is masked, so each must fit its slot or it spills into the next. Example:
        // packSoundCommand(5, 63, 0, 0) gives 0x50000000 | 0x0FC00000 = 0x5FC00000. Decoders use a
        // signed shift, so a type reads back unchanged only for 0 to 7.
        return type << 28 | soundId << 22 | param << 15 | delay;
    }

    /**
     * -1 matches any type or sound. Cleared slots become 0, and soundQueueSize does not shrink.
     */
    private static final void clearSoundCommands(int count, int type, int soundId) {
        for (int n = 0; n < count; n++) {
            if ((type == -1 || (soundQueue[n] & 0xf0000000) >> 28 == type) && (soundId == -1 || (soundQueue[n] & 0xfc00000) >> 22 == soundId)) {
                soundQueue[n] = 0;
            }
        }
    }

    private static final void stopAllSounds() {
        for (int n = 0; n < 1; n++) {
            if (players[0] != null && players[0].isPlaying(true)) {
                players[0].stop(0);
            }
        }
        channelSound[1] = -1;
    }

    private static final void stopSound(int command) {
        int soundId = (command & 0xfc00000) >> 22;
        int param = command & 0x7fff;
        int type = (command & 0xf0000000) >> 28;
        // Types 4 to 6 stop channels 0 to 2. Sound id 63 matches any sound on the channel.
        int channel = type - 4;
        for (int n = 0; n < 1; n++) {
            if (players[0] != null && players[0].isPlaying(true) && players[0].getSound().channel == channel
                    && (soundId == 63 || players[0].getSound().id == soundId)) {
                players[0].stop(param);
            }
        }
        // Channel 0 keeps no current sound.
        if (channel != 0) {
            channelSound[channel] = -1;
        }
    }

    static boolean isChannelPlaying(int channel) {
        return channelPlaying[channel];
    }

    private static void initSounds() {
        if (!soundsInitialized) {
            try {
                InputStream in = instance.getClass().getResourceAsStream("/audio");
                DataInputStream stream = new DataInputStream(in);
                stream.skipBytes(3);
                int count = stream.readUnsignedByte();
                // Three skipped bytes plus the count byte. Each entry adds one presence byte and
                // six field bytes. dataOffset points at the entry's length int. Example: a first
                // entry with 10 bytes of own data has dataOffset 11, and the next entry starts at
                // 25.
                int offset = 4;
                for (int n = 0; n < count; n++) {
                    offset++;
                    if (stream.readBoolean()) {
                        boolean loop = stream.readBoolean();
                        int type = stream.readUnsignedByte();
                        int channel = stream.readUnsignedByte();
                        int priority = stream.readUnsignedByte();
                        boolean preload = stream.readBoolean();
                        byte source = stream.readByte();
                        offset += 6;
                        // -1 means the sound carries its own data, otherwise it shares another sound's data
                        int dataIndex = source;
                        if (source == -1) {
                            dataIndex = n;
                        }
                        int dataOffset = offset;
                        if (dataIndex != n) {
                            // source must name an earlier entry that was present. Otherwise the
                            // exception ends parsing, and later sounds and the players stay null.
                            dataOffset = sounds[dataIndex].dataOffset;
                        }
                        sounds[n] = new Sound(n, type, channel, priority, loop,
                                preload, dataIndex, dataOffset);
                        if (source == -1) {
                            int length = stream.readInt();
                            stream.skipBytes(length);
                            offset += length + 4;
                        }
                    }
                }
                stream.close();
                for (int n = 0; n < 1; n++) {
                    players[n] = new DeviceSoundPlayer();
                }
            } catch (Exception e) {}
            // Set even when reading failed, so a failed read is never retried.
            soundsInitialized = true;
        }
    }

    private static final byte[] loadSoundData(Sound sound) {
        try {
            // Only forward moves work, so sounds must be read in increasing dataOffset order while
            // streamPos tracks the stream.
            resourceStream.skipBytes(sound.dataOffset - streamPos);
            int length = resourceStream.readInt();
            byte[] data = new byte[length];
            readFully(resourceStream, data, 0, length);
            streamPos = sound.dataOffset + 4 + length;
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static final boolean sharesData(int source, int index) {
        if (soundData[index] == null && sounds[index] != null && sounds[index].dataIndex == source) {
            return true;
        }
        return false;
    }

    /**
     * Handles one sound per call, so loading can be spread across frames. Shared data is read once
     * at the lowest index and handed to every later entry that uses it, even when the owner itself
     * is not needed. Returns true and closes the stream once all 27 are done.
     */
    private static boolean loadNextSound() {
        if (loadIndex < 27) {
            boolean needed = isSoundNeeded(loadIndex);
            boolean loadOwn = soundData[loadIndex] == null && needed;
            boolean shared = false;
            for (int n = loadIndex + 1; n < 27; n++) {
                if (sharesData(loadIndex, n)) {
                    shared = true;
                    break;
                }
            }
            if (loadOwn || shared) {
                Object data;
                // Data that is already loaded is reused, and it is read from the stream only when
                // still missing.
                if (!loadOwn && (!shared || soundData[loadIndex] != null)) {
                    data = soundData[loadIndex];
                } else {
                    data = loadSoundData(sounds[loadIndex]);
                }
                if (loadOwn) {
                    soundData[loadIndex] = data;
                }
                if (shared) {
                    for (int n = loadIndex + 1; n < 27; n++) {
                        if (sharesData(loadIndex, n)) {
                            soundData[n] = data;
                        }
                    }
                }
            }
            if (needed) {
                // Counts only needed sounds, so progress matches the needed total.
                loadProgress[1]++;
            }
            loadIndex++;
        }
        if (loadIndex == 27) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception e) {}
                resourceStream = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Only channels 1 and 2 restart. A stop command for the whole channel (type channel + 4) is
     * queued, then looping sounds are queued again as type channel + 1 at their current volume.
     * Example: channel 1 queues types 5 and 2.
     */
    static final void restartChannel(int channel) {
        if (channel != 1 && channel != 2) {
            return;
        }
        int soundId = channelSound[channel];
        if (soundId == -1) {
            return;
        }
        Sound sound = sounds[soundId];
        if (sound == null) {
            return;
        }
        SoundPlayer player = findPlayer(soundId);
        if (player == null) {
            return;
        }
        int volume = player.getVolume();
        queueSound(channel + 4, 63, 0, 0);
        if (sound.loop) {
            queueSound(channel + 1, soundId, volume, 0);
        }
    }

    private static boolean isSoundNeeded(int index) {
        if (sounds[index] != null && isFlagSet(flagIndex(7, index, 0))) {
            return true;
        }
        return false;
    }

    private static final SoundPlayer findPlayer(int soundId) {
        for (int n = 0; n < 1; n++) {
            SoundPlayer player = players[0];
            if (player != null && player.getSound() != null && player.getSound().id == soundId && player.isPlaying(true)) {
                return player;
            }
        }
        return null;
    }

    private static final void setChannelEnabled(boolean enabled, int channel) {
        // No-op when the state is unchanged. Disabling keeps the volume in savedVolume, and
        // enabling restores it, or 3 when it was 0.
        if (enabled != channelEnabled[channel]) {
            channelEnabled[channel] = enabled;
            if (enabled) {
                if (savedVolume[channel] != 0) {
                    channelVolume[channel] = savedVolume[channel];
                } else {
                    channelVolume[channel] = 3;
                }
                if (channel != 0) {
                    for (int n = 0; n < 1; n++) {
                        if (players[0] != null && players[0].getSound() != null && players[0].getSound().channel == channel) {
                            players[0].resume();
                            channelPlaying[channel] = true;
                        }
                    }
                    return;
                }
            } else {
                savedVolume[channel] = channelVolume[channel];
                channelVolume[channel] = 0;
                if (channel == 0) {
                    // Channel 0 is stopped through the queue rather than by halting the player.
                    queueSound(4, 63, 0, 0);
                    return;
                }
                for (int n = 0; n < 1; n++) {
                    if (players[0] != null && players[0].getSound() != null && players[0].getSound().channel == channel) {
                        players[0].halt(false);
                        channelPlaying[channel] = false;
                    }
                }
            }
        }
    }

    static final int getChannelVolume(int channel) {
        return channelVolume[channel];
    }

    static final String getString(int i) {
        // Negative ids give null. Ids of 514 or more throw.
        if (i < 0) {
            return null;
        }
        return strings[i];
    }

    private static String getLabel(int index) {
        if (index >= 62) {
            // From 62 on, extra labels are numbered from 1, so index 62 gives getExtraLabel(1).
            // Lower indexes start at strings[24].
            return getExtraLabel(index + 1 - 62);
        }
        return strings[index + 24];
    }

    private static void readStringIndex() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/susi").append(languageSuffix).toString()));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            int count = stream.readUnsignedShort();
            // Three header bytes plus the count short. Each record is an id short, a length short
            // and the bytes. The stored offset points at the length short. Example: the first id
            // at 5 stores offset 7, and with length 3 the next record starts at 12.
            int offset = 5;
            for (int n = 0; n < count; n++) {
                int id = stream.readUnsignedShort();
                offset += 2;
                // Real offsets are at least 7, so 0 means the string is not in the file. An id of
                // 514 or more throws and leaves the remaining offsets at 0.
                stringOffsets[id] = offset;
                int length = stream.readUnsignedShort();
                stream.skipBytes(length);
                offset += length + 2;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    // Drops strings that are no longer needed and counts the needed ones still to load
    private static int countMissingStrings() {
        int missing = 0;
        for (int n = 0; n < 514; n++) {
            if (isFlagSet(flagIndex(5, n, 0))) {
                if (strings[n] == null && stringOffsets[n] != 0) {
                    missing++;
                }
            } else {
                strings[n] = null;
            }
        }
        return missing;
    }

    private static void openStringStream() {
        if (resourceStream == null) {
            // resourceStream, streamPos and loadIndex are also used by sound loading, so string
            // and sound loading cannot run at the same time.
            resourceStream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append("/susi").append(languageSuffix).toString()));
            streamPos = 0;
            loadIndex = -1;
            nextStringIndex();
        }
    }

    private static boolean loadNextString() {
        // Reads at most one new string per call. Strings already held are skipped. Returns true
        // and closes the stream at the end.
        boolean loaded = false;
        while (loadIndex < 514 && !loaded) {
            try {
                // skipBytes only moves forward, so strings must be read in increasing offset order
                // from the position held in streamPos.
                resourceStream.skipBytes(stringOffsets[loadIndex] - streamPos);
                int length = resourceStream.readUnsignedShort();
                if (strings[loadIndex] == null) {
                    strings[loadIndex] = resourceStream.readUTF();
                    loadProgress[1]++;
                    loaded = true;
                } else {
                    resourceStream.skipBytes(length);
                }
                // The next skip is measured from streamPos, so the outer length must cover
                // everything readUTF consumed, including its own two-byte length.
                streamPos = stringOffsets[loadIndex] + 2 + length;
                nextStringIndex();
            } catch (Exception e) {}
        }
        if (loadIndex == 514) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
            return true;
        }
        return false;
    }

    // Checks every text against the size limits of the area it is shown in and builds a report
    // of the form "stringId=entry:code,...; ..."
    private static void runTextCheck() {
        // Works as a toggle: a second call clears the report and repaints instead of checking
        // again.
        if (checkReport != null) {
            checkReport = null;
            refresh(true);
            return;
        }
        savedStringContext = stringContext;
        // All strings are loaded with stringContext at -1, then the set for the saved context is
        // restored and loaded again at the end.
        stringContext = -1;
        countMissingStrings();
        openStringStream();
        while (!loadNextString()) {}
        StringBuffer report = new StringBuffer();
        StringBuffer entry = new StringBuffer();
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
            for (short stringId = stream.readShort(); stringId != -1; stringId = stream.readShort()) {
                byte count = stream.readByte();
                entry.setLength(0);
                for (int n = 0; n < count; n++) {
                    byte mode = stream.readByte();
                    int area = stream.readUnsignedByte();
                    byte font = stream.readByte();
                    byte altFont = font;
                    // Modes 1 and 2 wrap text and carry a second font byte. Mode 0 is a single
                    // line.
                    if (mode != 0) {
                        altFont = stream.readByte();
                    }
                    String text = getString(stringId);
                    if (text != null) {
                        boolean multiLine = mode == 2;
                        boolean wrapped = mode != 0;
                        // Width in the upper 16 bits, height in the lower 16 bits
                        long limits;
                        switch (area) {
                            case 2:
                                limits = 47256174614L;
                                break;
                            case 3:
                                limits = 11534544L;
                                break;
                            case 6:
                                limits = 11534385L;
                                break;
                            case 10:
                                limits = 2533339225194576L;
                                break;
                            case 11:
                                limits = 6755605607743612L;
                                break;
                            case 12:
                                limits = 6755605607743507L;
                                break;
                            case 15:
                                limits = 1689683089293325L;
                                break;
                            case 19:
                                limits = 845107841073169L;
                                break;
                            default:
                                // Unknown areas get -1, so both limits become 65535 and never
                                // fail.
                                limits = -1L;
                                break;
                        }
                        int maxHeight = (int) limits & 0xffff;
                        int maxWidth = (int) (limits >> 16) & 0xffff;
                        int result;
                        check: {
                            if (wrapped) {
                                if (!multiLine) {
                                    if (measureTextHeight(maxWidth, maxHeight, text, altFont, font) > maxHeight) {
                                        result = 5;
                                        break check;
                                    }
                                } else {
                                    // Text containing "{h}" is measured with altFont.
                                    if (getFontHeight(text.indexOf("{h}") >= 0 ? (int) altFont : (int) font) > maxHeight && maxHeight > 0) {
                                        result = 5;
                                        break check;
                                    }
                                }
                                result = checkLines(text, maxWidth, altFont, font, multiLine);
                            } else if (fontData[font][0] == 1 && hasMissingGlyph(text, 0, text.length(), font)) {
                                result = 2;
                            } else if (stringWidth(font, text) > maxWidth && maxWidth > 0) {
                                result = 4;
                            } else if (getFontHeight(font) > maxHeight && maxHeight > 0) {
                                result = 5;
                            } else {
                                result = 0;
                            }
                        }
                        // Codes: 2 missing glyph, 3 line broken after a character that allows no
                        // break, 4 too wide, 5 too tall, 6 too many lines. n is the entry's
                        // position for this string.
                        if (result != 0) {
                            if (entry.length() != 0) {
                                entry.append(",");
                            }
                            entry.append(n);
                            entry.append(":");
                            entry.append(result);
                        }
                    }
                }
                if (entry.length() != 0) {
                    if (report.length() != 0) {
                        report.append("; ");
                    }
                    report.append(stringId);
                    report.append("=");
                    report.append((Object) entry);
                }
            }
            stream.close();
            System.gc();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        } catch (Exception e) {}
        stringContext = savedStringContext;
        countMissingStrings();
        openStringStream();
        while (!loadNextString()) {}
        checkReport = report.toString();
    }

    private static void paintCheckReport(Graphics graphics, int width, int height) {
        // An empty report means nothing failed and draws a band over the top half. Otherwise the
        // report is drawn as wrapped lines over the whole area.
        if (checkReport != null) {
            if (checkReport.length() > 0) {
                graphics.setColor(16711680);
                fillRect(graphics, 0, 0, width, height);
                graphics.setColor(16777215);
                int length = checkReport.length();
                Font font = graphics.getFont();
                int pos = 0;
                int line = 0;
                int lineHeight = font.getHeight();
                while (pos < length) {
                    String text = checkReport;
                    int textLength = text.length();
                    int count = textLength - pos;
                    int lineLength;
                    // Break the line at the last space that still fits the width
                    measure: {
                        int space = text.indexOf(32, pos);
                        if (space >= 0) {
                            while (font.substringWidth(text, pos, space - pos) < width && space < textLength) {
                                // Each line keeps its trailing space. Text with no space left goes
                                // on one line.
                                count = space - pos + 1;
                                if ((space = text.indexOf(32, space + 1)) < 0) {
                                    space = textLength;
                                    if (font.substringWidth(text, pos, space - pos) < width) {
                                        lineLength = textLength - pos;
                                        break measure;
                                    }
                                }
                            }
                        }
                        lineLength = count;
                    }
                    graphics.drawSubstring(checkReport, pos, lineLength, 0, line * lineHeight, 0);
                    pos += lineLength;
                    line++;
                }
                return;
            }
            graphics.setColor(65280);
            fillRect(graphics, 0, 0, width, height >> 1);
        }
    }

    private static void nextStringIndex() {
        loadIndex++;
        // Skips strings that are not wanted or not in the file. Stops at 514.
        while (loadIndex < 514 && (!isFlagSet(flagIndex(5, loadIndex, 0)) || stringOffsets[loadIndex] == 0)) {
            loadIndex++;
        }
    }

    private static final int checkLines(String text, int width, int altFont, int font, boolean longText) {
        int length = text.length();
        int pos = 0;
        int lineFont = -1;
        int lines = 0;
        int lineLength;
        // A measured length of 0 ends the scan, so a line that cannot fit stops the loop rather
        // than repeating.
        while (pos < length && (lineLength = measureLine(lineFont = selectFont(lineFont, text, pos, altFont, font), width, text, pos)) != 0) {
            lines++;
            if (fontData[lineFont][0] == 1 && hasMissingGlyph(text, pos, lineLength, lineFont)) {
                return 2;
            }
            if ((pos += lineLength) >= length) {
                break;
            }
            char last;
            // A wrapped line may end only after a space, hyphen, soft hyphen, zero-width space or
            // '|'.
            if ((last = text.charAt(pos - 1)) != ' ' && last != '-' && last != '\u00ad' && last != '\u200b'
                    && last != '|') {
                return 3;
            }
        }
        // Multi-line text allows up to 170 lines, other wrapped text 20.
        if (longText && lines > 170 || !longText && lines > 20) {
            return 6;
        }
        return 0;
    }

    // Replaces each marker followed by four hex digits with the character they encode
    private static String unescape(String s, String marker) {
        StringBuffer buffer = new StringBuffer();
        if (s != null) {
            int index = s.indexOf(marker);
            // -2 means no marker was found, so the string is copied whole.
            int last = -2;
            int length = s.length();
            for (; index < length && index >= 0; index = s.indexOf(marker, index + 1)) {
                if (index > 0) {
                    buffer.append(s.substring(last >= 0 ? last + 6 : 0, index));
                }
                buffer.append(String.valueOf((char) Integer.parseInt(s.substring(index + 2,
                        index + 6).trim(), 16)));
                last = index;
            }
            if (last >= 0) {
                buffer.append(s.substring(last + 6));
            } else if (last == -2) {
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

    private static int sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    private static int abs(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }

    static final int max(int i, int i1) {
        if (i > i1) {
            return i;
        }
        return i1;
    }

    static final int min(int i, int i1) {
        if (i < i1) {
            return i;
        }
        return i1;
    }

    static final int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    // Integer square root
    private static int sqrt(int value) {
        int result = 0;
        // Starts at 2^28, the highest even bit an int can hold, and gives the floor root, for
        // example sqrt(10) = 3. Negative input gives 0.
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int trial = result + bit;
            result >>= 1;
            if (trial <= value) {
                value -= trial;
                result += bit;
            }
        }
        return result;
    }

    static final int cos(int angle, int radius) {
        // A quarter turn is 128 steps.
        return sin(angle + 128, radius);
    }

    // Angle in 512 steps per turn
    static final int sin(int angle, int radius) {
        // 512 steps per turn, so negative angles wrap as well, for example -128 acts as 384. Each
        // quarter is mirrored from the 129-entry table.
        int index = angle & 0x1ff;
        long value = 0L;
        switch (index >> 7) {
            case 0:
                value = sineTable[index];
                break;
            case 1:
                value = sineTable[256 - index];
                break;
            case 2:
                value = -sineTable[index - 256];
                break;
            case 3:
                value = -sineTable[512 - index];
                break;
            default:
                break;
        }
        // A long product keeps value times radius from overflowing before the 16.16 shift.
        return (int) (value * radius >> 16);
    }

    static final int random(int range) {
        // range must be nonzero, or the modulo throws ArithmeticException.
        return abs(RandomGenerator.nextInt()) % range;
    }

    // Replaces "{n}" with the given value, where n is the parameter number
    static final void replaceParam(StringBuffer buffer, int param, String value) {
        for (int n = 0; n < buffer.length(); n++) {
            if (buffer.charAt(n) == '{') {
                int number = 0;
                int end = n + 1;
                // Up to three digits are read. Example: "{1} of {2}" with param 2 and value "5"
                // becomes "{1} of 5".
                while (end < n + 4 && end < buffer.length()) {
                    int digit;
                    if ((digit = buffer.charAt(end) - 48) >= 0 && digit < 10) {
                        number = number * 10 + digit;
                        end++;
                        continue;
                    }
                    // 77 is '}' - '0'
                    if (digit == 77 && number == param) {
                        end++;
                        buffer.delete(n, end);
                        buffer.insert(n, value);
                        // Skips past the inserted value so it is not scanned again.
                        n += value.length() - 1;
                    }
                    break;
                }
            }
        }
    }

    private static String getListItem(String list, int index, char separator) {
        int length = list.length();
        int end;
        for (int start = 0; start < length - 1; start = end + 1) {
            // Splits on commas. Example: ("a,b,c", 1) returns "b". null comes back when index runs
            // past the items.
            if ((end = list.indexOf(44, start)) == -1) {
                end = length;
            }
            if (index == 0) {
                return list.substring(start, end);
            }
            index--;
        }
        return null;
    }

    private static String readAppProperty(String key) {
        String value;
        if ((value = instance.getAppProperty(key)) != null) {
            value = unescape(value, "\\u");
        }
        return value;
    }

    private static int directionX(int keys) {
        // Bit 2 gives +1 and bit 8 gives -1. Both together cancel to 0.
        return ((keys & 2) >> 1) - ((keys & 8) >> 3);
    }

    private static int directionY(int keys) {
        // Bit 4 gives +1 and bit 1 gives -1.
        return ((keys & 4) >> 2) - (keys & 1);
    }

    private static boolean isClockwise(int x0, int y0, int x1, int y1, int x2, int y2) {
        // The cross product is taken in long to avoid overflow. Collinear points count as true.
        if ((long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0) <= 0L) {
            return true;
        }
        return false;
    }

    private static int readResource(String path) {
        int read = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // Returns the count from a single read call, or 0 when the resource cannot be opened.
            read = stream.read(readBuffer);
            stream.close();
        } catch (Exception e) {}
        return read;
    }

    // Reads the chunk with the given index of a file of length-prefixed chunks into readBuffer
    private static int readChunk(String path, int index, boolean flag) {
        int length = 0;
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            // A chunk length of 0 ends the file, so an index past the last chunk returns 0. The
            // chunk must fit readBuffer.
            length = stream.readUnsignedShort();
            int chunk = 0;
            while (length > 0) {
                if (chunk == index) {
                    stream.readFully(readBuffer, 0, length);
                    break;
                }
                stream.skipBytes(length);
                length = stream.readUnsignedShort();
                chunk++;
            }
            stream.close();
            return length;
        } catch (Exception e) {}
        return length;
    }
}
