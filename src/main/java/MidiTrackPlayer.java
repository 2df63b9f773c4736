/*
 * Plays one TrackDescriptor's sound through the MIDP media API and supplies the player hooks that
 * TrackPlayer drives. openPlayer builds a Player from the byte array at soundData[trackIndex],
 * picks a content type from mediaType, sets looping and prepares it. Later calls start, stop,
 * rewind or set the volume on that stored player. Player states are compared as MMAPI numbers: 0
 * is CLOSED, 100 UNREALIZED and 400 STARTED. The class also listens to its own player and reports
 * when the device becomes available.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class MidiTrackPlayer extends TrackPlayer implements PlayerListener {
    private Player player;

    protected final void openPlayer() {
        byte[] audioData =
            (byte[])AppTHQsusi.soundData[super.track.trackIndex];

        try {
            ByteArrayInputStream inputStream =
                new ByteArrayInputStream(audioData);
            Player loadedPlayer;
            String mediaContentType;

            // 1, 2 and 3 select MIDI, WAV and MPEG; any other value passes a null content type to
            // createPlayer.
            switch (super.track.mediaType) {
                case 1:
                    mediaContentType = "audio/midi";
                    break;
                case 2:
                    mediaContentType = "audio/x-wav";
                    break;
                case 3:
                    mediaContentType = "audio/mpeg";
                    break;
                default:
                    mediaContentType = null;
            }

            loadedPlayer =
                Manager.createPlayer(inputStream, mediaContentType);
            // A loop count of -1 repeats without end; 1 plays once.
            loadedPlayer.setLoopCount(super.track.looping ? -1 : 1);
            loadedPlayer.addPlayerListener(this);

            // If realize or prefetch fails, the player is still stored, so later calls work on an
            // unprepared player.
            try {
                loadedPlayer.realize();
                loadedPlayer.prefetch();
            } catch (Exception prepareError) {
                // Preparation errors are ignored.
            }

            // The stream is closed only after prefetch has run.
            inputStream.close();
            this.player = loadedPlayer;
        } catch (Exception openError) {
            // The player stays unset if it cannot be created.
        }
    }

    protected final void closePlayer() {
        // Skips close on a player that is already CLOSED (state 0); the field is cleared either
        // way, so openPlayer can build a new one.
        if (this.player != null && this.player.getState() != 0) {
            this.player.close();
        }

        this.player = null;
    }

    protected final Object getPlayer() {
        return this.player;
    }

    protected final boolean startPlayback(int volume) {
        try {
            // Rewinds first so every start plays from the beginning. Any exception, including one
            // from a null player, returns false.
            this.player.setMediaTime(0L);
            super.applyLevel(volume);
            this.player.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected final void stopPlayer() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }
    }

    protected final void applyVolume(int volume) {
        // An UNREALIZED player (state 100) is not asked for controls, so no level is set.
        if (this.player.getState() == 100) {
            return;
        }

        Control control = this.player.getControl("VolumeControl");
        if (control != null) {
            ((VolumeControl)control).setLevel(volume);
        }
    }

    protected final boolean isStarted() {
        // 400 is the STARTED state.
        return this.player.getState() == 400;
    }

    public final long getPosition() {
        return this.player.getMediaTime();
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        // Only deviceAvailable is acted on, reporting the channel of this track.
        if ("deviceAvailable".equals(event)) {
            // The channel sent is the track's soundChannel, not an index into the players.
            AppTHQsusi.onDeviceAvailable(super.track.soundChannel);
        } else if ("deviceUnavailable".equals(event)) {
            // No action.
        } else if ("endOfMedia".equals(event)) {
            // No action.
        }
    }

}
