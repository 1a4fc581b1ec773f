import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void stageZeroLoadsAndItsEventsRun() throws Exception {
        GameCanvas canvas = Phone.startStage();
        assertEquals(16, GameCanvas.mapCols);
        assertNotNull(Unit.findById(19));
        assertEquals(4, GameEvent.events.size());
        canvas.tick();
        assertTrue(GameCanvas.dialogOpen);
    }
}
