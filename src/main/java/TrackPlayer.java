abstract class TrackPlayer {

    // Lifecycle states for a TrackPlayer instance.
    private static final int IDLE = 0;
    private static final int FADING_IN = 1;
    private static final int PLAYING = 2;   // steady-state playing
    private static final int FADING_OUT = 3;
    private static final int PAUSED = 4;    // paused but will resume

    protected TrackDescriptor track;

    private int state;

    // Interpolation state for volume fades.
    private int currentLevel;   // Level last applied to the player.
    private int fadeFromLevel;  // Level at the start of the active fade.
    private int fadeStartTime;
    private int fadeDuration;
    private int targetLevel;    // Level the current fade moves towards.

    public abstract long getPosition();

    protected abstract boolean isStarted();

    protected abstract void openPlayer();

    protected abstract void closePlayer();

    protected abstract Object getPlayer();

    protected abstract boolean startPlayback(int volume);

    protected abstract void stopPlayer();

    protected abstract void applyVolume(int volume);

    public final void setTrack(TrackDescriptor track) {
        if (this.track != null) {
            closePlayer();
        }

        this.track = track;

        openPlayer();
    }

    public final void stopTrack(boolean dispose) {
        if (this.track == null)
            return;

        int resumeState = IDLE;
        // Only a looping track with a non-zero channel that is not already fading out or idle
        // is remembered as paused, so that resumeTrack can restart it later.
        if (this.track.soundChannel != 0 && this.track.looping && this.state != FADING_OUT && this.state != IDLE) {
            resumeState = PAUSED;
        }

        // beginStop with a zero duration stops at once; the state is then overwritten so that a
        // pause survives the stop.
        beginStop(0);
        this.state = resumeState;

        if (dispose) {
            closePlayer();
        }
    }

    public final void resumeTrack() {
        if (this.state != PAUSED || this.track == null)
            return;

        // A channel of 1 stays paused while sound is not allowed, and resumes on a later
        // call.
        if (this.track.soundChannel == 1 && !AppTHQsusi.isSoundAllowed())
            return;

        // Restarts without a fade at the targeted level, the last one set before or during the pause.
        play(0, targetLevel);
    }

    // A fadeDuration of 0 sets the level at once; otherwise the level moves to targetLevel over fadeDuration time units.
    public final void fadeTo(int fadeDuration, int targetLevel) {
        // With the level already at the target, no fade runs; a target of 0 counts as stopped, any
        // other as playing.
        if (this.currentLevel == targetLevel && this.state != PAUSED) {
            this.targetLevel = targetLevel;
            this.state = (targetLevel == 0) ? IDLE : PLAYING;
            return;
        }

        // While paused, only the stored levels change, so a later fade or start begins from them.
        if (this.state == PAUSED) {
            this.currentLevel = targetLevel;
            this.targetLevel = targetLevel;
            return;
        }

        if (fadeDuration != 0) {
            // The fade still uses the FADING_IN state even when it lowers the level; update
            // interpolates linearly from fadeFromLevel.
            this.state = FADING_IN;
            this.fadeFromLevel = this.currentLevel;
            this.targetLevel = targetLevel;
            this.fadeStartTime = AppTHQsusi.getElapsed();
            this.fadeDuration = fadeDuration;
        } else {
            this.state = PLAYING;
            applyLevel(targetLevel);
            this.targetLevel = targetLevel;
        }
    }

    public final boolean play(int fadeDuration, int targetLevel) {
        this.targetLevel = targetLevel;

        // A closed or never opened player is opened again before playing.
        if (getPlayer() == null)
            setTrack(this.track);

        if (fadeDuration != 0) {
            this.state = FADING_IN;
            this.fadeFromLevel = 0;
            this.currentLevel = 0;
        } else {
            this.state = PLAYING;
            this.currentLevel = targetLevel;
        }

        // The fade clock starts after the start call, so time spent starting the player does not
        // shorten the fade.
        boolean started = tryStart(this.currentLevel);
        this.fadeStartTime = AppTHQsusi.getElapsed();
        this.fadeDuration = fadeDuration;
        return started;
    }

    private boolean tryStart(int volume) {
        try {
            boolean started = this.startPlayback(volume);
            return started;
        } catch (Exception e) {
            return false;
            // unable to play
        }
    }

    private void resetPlayer() {
        try {
            this.currentLevel = 0;
            this.stopPlayer();
        } catch (Exception e) {
            // unable to reset the player
        }
    }

    public final boolean isActive(boolean includePaused) {
        if (!includePaused && this.state == PAUSED)
            return false;

        // A paused track, a looping track that is not idle, or a player that reports started all
        // count as active.
        if (this.track != null && (this.state == PAUSED || this.state != IDLE && this.track.looping || this.getPlayer() != null && this.isStarted())) {
            return true;
        }

        return false;
    }

    public final void beginStop(int fadeDuration) {
        if (this.state == IDLE)
            return;

        if (this.state == PAUSED) {
            this.state = IDLE;
            return;
        }

        // A non-zero duration fades to 0 through update, which stops the player once the level
        // reaches 0.
        if (fadeDuration != 0) {
            this.state = FADING_OUT;
            this.fadeFromLevel = this.currentLevel;
            this.fadeStartTime = AppTHQsusi.getElapsed();
            this.fadeDuration = fadeDuration;
            this.targetLevel = 0;
        } else {
            this.state = IDLE;
            this.resetPlayer();
        }
    }

    public final int getPriority() {
        if (this.state == IDLE)
            return 0;

        // During a fade-out, the level already reads as 0 after half the fade duration.
        if (this.state == FADING_OUT && AppTHQsusi.getElapsed() > this.fadeStartTime + (this.fadeDuration >> 1))
            return 0;

        return this.track.playPriority;
    }

    public final TrackDescriptor getTrack() {
        return this.track;
    }

    public final int getTargetLevel() {
        return this.targetLevel;
    }

    // Scales the level by the channel volume, clamps it to 1..100 and sends it to the player.
    protected final void applyLevel(int volumeLevel) {
        this.currentLevel = volumeLevel;

        // Example: a level of 80 with a channel volume of 2 gives 80*2/4 = 40. Any result is
        // clamped to 1..100, so the player is never set to 0.
        int scaledVolume = volumeLevel * AppTHQsusi.getChannelVolume(track.soundChannel);
        scaledVolume /= 4;
        scaledVolume = AppTHQsusi.clamp(scaledVolume, 1, 100);

        this.applyVolume(scaledVolume);
    }

    public final void update() {
        // A channel volume change is applied again even when no fade is running.
        if (AppTHQsusi.isChannelVolumeChanged(this.track.soundChannel)) {
            this.applyLevel(this.currentLevel);
        }

        if (this.state != PAUSED && this.currentLevel != this.targetLevel) {
            if (this.fadeDuration == 0) {
                this.applyLevel(this.targetLevel);
            } else {
                int elapsed = AppTHQsusi.min(AppTHQsusi.getElapsed() - this.fadeStartTime, this.fadeDuration);
                // Example: fading from 0 to 100 over 1000, with 250 elapsed, gives 0 +
                // 100*250/1000 = 25. Elapsed is capped at the duration, so the target is never
                // overshot.
                int newLevel = this.fadeFromLevel + (this.targetLevel - this.fadeFromLevel) * elapsed / this.fadeDuration;
                this.applyLevel(newLevel);
            }
        }

        if (this.state == FADING_IN && this.currentLevel == this.targetLevel) {
            this.state = PLAYING;
        }

        // Reaching level 0 during a fade-out ends playback and resets the player.
        if (this.state == FADING_OUT && this.targetLevel == 0 && this.currentLevel == 0) {
            this.state = IDLE;
            this.resetPlayer();
        }
    }
}
