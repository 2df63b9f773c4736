/*
 * Checks that a queued track reaches a started MIDI player, and that TrackPlayer's fades, stops
 * and pauses give the expected volumes. Recorder replaces the player hooks, so the fade logic runs
 * against its started flag and last volume with no sound device. Time moves only when advance
 * sleeps and updates the game timer, and each update applies the elapsed part of a fade.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** A player that records the volumes it is given instead of playing. */
    static final class Recorder extends TrackPlayer {
        /**
         * -1 until a start or volume call sets it; afterwards the last level given.
         */
        int volume = -1;
        boolean started;
        /**
         * Set to the recorder when opened and null when closed, so getPlayer shows whether a
         * player is open.
         */
        Object player;

        public long getPosition() {
            return 0;
        }

        protected boolean isStarted() {
            return started;
        }

        protected void openPlayer() {
            player = this;
        }

        protected void closePlayer() {
            player = null;
        }

        protected Object getPlayer() {
            return player;
        }

        protected boolean startPlayback(int level) {
            started = true;
            volume = level;
            return true;
        }

        protected void stopPlayer() {
            started = false;
        }

        protected void applyVolume(int level) {
            volume = level;
        }
    }

    private static void advance(int millis) throws Exception {
        // A real sleep, then updateElapsed, so the game timer read by the fades has moved on.
        Thread.sleep(millis);
        ((ElapsedTimer) Game.get("gameTimer")).updateElapsed();
    }

    @Test
    public void aQueuedTrackStartsTheMidiPlayer() throws Exception {
        Game.mainMenu();
        // The player may start after this call returns, so the loop below polls for up to five
        // seconds.
        Game.call("playLoopingTrack", Game.INT3, 1, 100, 1000);
        TrackPlayer[] players = (TrackPlayer[]) Game.get("players");
        long end = System.currentTimeMillis() + 5000;
        while ((players[0] == null || players[0].getTrack() == null || players[0].getTrack().trackIndex != 1
                || !(players[0].getPlayer() instanceof Player)
                || ((Player) players[0].getPlayer()).getState() != Player.STARTED) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(players[0] instanceof MidiTrackPlayer);
        assertEquals(1, players[0].getTrack().trackIndex);
        assertEquals(Player.STARTED, ((Player) players[0].getPlayer()).getState());
    }

    @Test
    public void aFadeRisesToItsLevelScaledByTheChannelVolumeAndAStopFadesOut() throws Exception {
        Recorder recorder = new Recorder();
        recorder.setTrack(new TrackDescriptor(0, 1, 1, 80, false, false, 0, 0));
        recorder.play(300, 100);
        // play(300, 100) starts a 300 ms fade at volume 0 toward 100.
        assertEquals(0, recorder.volume);
        advance(150);
        recorder.update();
        int channel = ((Integer) Game.call("getChannelVolume", Game.INT, 1)).intValue();
        // Halfway through, the volume lies between 0 and the target, 100 scaled by the channel
        // volume out of 4, e.g. 75 for channel volume 3.
        assertTrue(recorder.volume > 0 && recorder.volume < 100 * channel / 4);
        advance(200);
        recorder.update();
        // After the fade the target is reached; Math.max keeps it at least 1, so channel volume 0
        // gives 1.
        assertEquals(Math.max(1, 100 * channel / 4), recorder.volume);
        recorder.beginStop(200);
        advance(250);
        // Once the 200 ms stop fade has passed, priority is 0 and the next update stops the
        // player.
        assertEquals(0, recorder.getPriority());
        recorder.update();
        assertTrue(!recorder.started);
        assertTrue(!recorder.isActive(true));
    }

    @Test
    public void aPausedLoopResumesAtTheLevelAskedForDuringThePause() throws Exception {
        Recorder recorder = new Recorder();
        recorder.setTrack(new TrackDescriptor(0, 2, 1, 80, true, false, 0, 0));
        recorder.play(0, 60);
        recorder.stopTrack(false);
        assertTrue(!recorder.started);
        // the same level asked for twice while paused
        recorder.fadeTo(0, 40);
        recorder.fadeTo(0, 40);
        // Resuming starts at the level last asked for, 40, not the 60 played before the pause.
        recorder.resumeTrack();
        assertTrue(recorder.started);
        assertEquals(40, recorder.volume);
    }
}
