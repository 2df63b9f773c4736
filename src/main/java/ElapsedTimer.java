/*
 * Measures milliseconds through start, pause and stop. It reads the system clock or, when built
 * with a parent, the parent's cached elapsed value, so a child timer advances only when its
 * parent's updateElapsed runs. getElapsed returns what the last updateElapsed stored. A static
 * Random and a clock helper serve callers that need a shared source.
 */
import java.util.Random;

final class ElapsedTimer {
    private long startTime;
    private long pauseStartTime;
    private long pausedTotal;
    private int elapsedMs;
    /**
     * 0 is stopped, 1 running and 2 paused; start moves any state to running.
     */
    private int timerState = 0;
    private ElapsedTimer parent;
    private static Random random = new Random();

    ElapsedTimer(ElapsedTimer parent) {
        this.parent = parent;
    }

    final int getElapsed() {
        return this.elapsedMs;
    }

    static final long currentTime() {
        return System.currentTimeMillis();
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    final void start() {
        long current;
        switch (this.timerState) {
            case 0:
                this.startTime = readClock();
                break;
            case 2:
                current = readClock();
                // Resuming adds the pause length to pausedTotal, so paused time is left out:
                // paused at clock 1000 and resumed at 1500 adds 500.
                this.pausedTotal += current - this.pauseStartTime;
        }

        this.timerState = 1;
        this.updateElapsed();
    }

    final void pauseTimer() {
        // The value is frozen at pause time, and updateElapsed changes it only while running. Only
        // a running timer pauses, so a second pause keeps the first one's start.
        if (this.timerState != 1) {
            return;
        }
        this.updateElapsed();
        this.pauseStartTime = readClock();
        this.timerState = 2;
    }

    final void stop() {
        this.elapsedMs = 0;
        this.pauseStartTime = 0L;
        this.startTime = 0L;
        this.pausedTotal = 0L;
        this.timerState = 0;
    }

    final void updateElapsed() {
        if (this.timerState == 1) {
            long current = readClock();
            // Narrowed to int, so spans longer than about 24.8 days wrap around.
            this.elapsedMs = (int) (current - this.startTime - this.pausedTotal);
        }
    }

    private final long readClock() {
        if (this.parent == null) {
            return System.currentTimeMillis();
        } else {
            return this.parent.elapsedMs;
        }
    }
}
