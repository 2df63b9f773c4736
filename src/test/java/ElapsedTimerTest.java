import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ElapsedTimerTest {
    @Test
    public void pauseFreezesTheValueAndResumeLeavesThePauseOut() throws Exception {
        // A null parent gives the timer its own clock.
        ElapsedTimer timer = new ElapsedTimer(null);
        timer.start();
        Thread.sleep(60);
        timer.pauseTimer();
        int paused = timer.getElapsed();
        // 50 rather than 60 leaves slack for the sleep's timing.
        assertTrue(paused >= 50);
        Thread.sleep(80);
        timer.updateElapsed();
        assertEquals(paused, timer.getElapsed());
        // a second pause keeps the first one's start
        timer.pauseTimer();
        timer.start();
        Thread.sleep(30);
        timer.updateElapsed();
        int running = timer.getElapsed();
        // About 30 ms ran. The window allows slack but shuts out the 80 ms pause.
        assertTrue(running >= paused + 20 && running < paused + 75);
        timer.stop();
        assertEquals(0, timer.getElapsed());
        // a stopped timer does not pause; started again it counts from 0
        timer.pauseTimer();
        timer.start();
        assertTrue(timer.getElapsed() < 20);
    }

    @Test
    public void aChildCountsOnTheParentsClock() throws Exception {
        ElapsedTimer parent = new ElapsedTimer(null);
        ElapsedTimer child = new ElapsedTimer(parent);
        parent.start();
        Thread.sleep(30);
        // paused first: a pause takes the parent's time once more, which a started child would see
        parent.pauseTimer();
        child.start();
        Thread.sleep(50);
        child.updateElapsed();
        assertEquals(0, child.getElapsed());
    }
}
