/*
 * Drives the canvas tick loop on stage 0 and checks event types one by one. Events come from the
 * stage itself, from the constructor, or from integer rows that a local encoder writes in the byte
 * layout that GameEvent.load reads, so each test queues exactly the events it needs. Most checks
 * tick the canvas and then look at the queue, unit positions and flags. One test starts the real
 * thread to check that a pause and a quick resume leave a single loop.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Phone.startStage();
    }

    @Test
    public void stageZeroLoadsAndItsTicksRunItsEvents() {
        // Stage 0 has Aren as unit 0, an enemy-tier unit 20, an inactive barrier unit 19, one
        // barrier cell at 7,3 and four queued events.
        assertEquals("Aren", Unit.findById(0).displayName);
        assertEquals(2, Unit.findById(20).tier);
        assertFalse(Unit.findById(19).active);
        assertArrayEquals(new byte[] {7, 3}, GameEvent.cells[0]);
        assertEquals(1, GameEvent.cells.length);
        assertEquals(4, GameEvent.events.size());

        // The first tick opens a dialog. While it is open, tick runs no event, so unit 0 stays at
        // column 2.
        canvas.tick();
        assertTrue(GameCanvas.dialogOpen);
        for (int i = 0; i < 5; i++) {
            canvas.tick();
        }
        Unit walker = Unit.findById(0);
        assertEquals(2, walker.gridX);

        // The key closes the dialog on the next tick and takes off no popup; the remaining ticks
        // walk unit 0 to column 5, pixel 80 at 16 pixels a cell, and two events finish.
        canvas.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; i < 15; i++) {
            canvas.tick();
        }
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(5, walker.gridX);
        assertEquals(80, walker.pixelX);
        assertEquals(2, GameEvent.events.size());

        GameEvent.events.removeAllElements();
        // One tick takes the only effect off and clears effectsPending. The key then takes the
        // text command off at once, and the notice left over goes by itself after 15 more ticks.
        GameEvent.addEffect(11, 0, 0, 0);
        GameEvent.addTextCommand(6, "a", 2, 0, 0, 0);
        GameEvent.addNoticeCommand(3);
        canvas.tick();
        assertFalse(GameEvent.effectsPending);
        assertEquals(0, GameEvent.effects.size());
        canvas.keyPressed(Canvas.KEY_NUM5);
        canvas.tick();
        assertEquals(1, GameEvent.drawCommands.size());
        for (int i = 0; i < 15; i++) {
            canvas.tick();
        }
        assertEquals(0, GameEvent.drawCommands.size());
    }

    @Test
    public void resumeRightAfterPauseRunsOneLoop() throws Exception {
        // start, stop, start in a row: the first thread finds loop is no longer itself after its
        // sleep and leaves run, so after 400 ms only one thread is in run.
        canvas.start();
        canvas.stop();
        canvas.start();
        Thread.sleep(400);
        int loops = 0;
        Object[] traces = Thread.getAllStackTraces().values().toArray();
        for (int i = 0; i < traces.length; i++) {
            StackTraceElement[] frames = (StackTraceElement[])traces[i];
            for (int j = 0; j < frames.length; j++) {
                if (frames[j].getClassName().equals("GameCanvas") && frames[j].getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        // Stopping and waiting lets the loop end before the next test builds a new stage.
        canvas.stop();
        Thread.sleep(200);
        assertEquals(1, loops);
    }

    @Test
    public void blinkTogglesItsTargetAndEnds() {
        GameEvent.events.removeAllElements();
        Unit enemy = Unit.findById(20);
        // Type 1 with count 2 on the enemy hides it, shows it again, then leaves the queue, one
        // step per tick.
        GameEvent.events.addElement(new GameEvent((byte)1, 0, 2, enemy));
        canvas.tick();
        assertFalse(enemy.active);
        canvas.tick();
        assertTrue(enemy.active);
        canvas.tick();
        assertEquals(0, GameEvent.events.size());
    }

    /** type, delay, count, target, owner, shortArg, byteArg1..4, spread, areaX, areaY, areaWidth,
     *  areaHeight, mode, cycleLength, checkStep, deltaMain, deltaCross; missing fields are 0. */
    private static GameEvent[] load(int[]... rows) throws Exception {
        // Clearing the queue first makes the copied array hold only the rows loaded here, in
        // order.
        GameEvent.events.removeAllElements();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a count byte, then per row a type byte, delay and count shorts, target and owner
        // bytes, a shortArg short, and fourteen bytes for the rest, except spread (index 10),
        // which is a short.
        out.writeByte(rows.length);
        for (int[] given : rows) {
            // Shorter rows are padded with zeros by copying them into a fresh array of 20.
            int[] r = new int[20];
            System.arraycopy(given, 0, r, 0, given.length);
            out.writeByte(r[0]);
            out.writeShort(r[1]);
            out.writeShort(r[2]);
            out.writeByte(r[3]);
            out.writeByte(r[4]);
            out.writeShort(r[5]);
            for (int i = 6; i < 20; i++) {
                if (i == 10) {
                    out.writeShort(r[i]);
                } else {
                    out.writeByte(r[i]);
                }
            }
        }
        GameEvent.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        GameEvent[] loaded = new GameEvent[rows.length];
        GameEvent.events.copyInto(loaded);
        return loaded;
    }

    @Test
    public void hpConditionWaitsThenShiftsDelaysWithinSpread() throws Exception {
        // e[0] and e[4] are type 16 and differ only in byteArg1; e[1] to e[3] are type 23 with
        // delays 25, 130 and 10.
        GameEvent[] e = load(new int[] {16, 0, 0, -1, -1, 0, 0, 1, 5, 10, 20},
                             new int[] {23, 25, 5}, new int[] {23, 130, 5}, new int[] {23, 10, 5},
                             new int[] {16, 0, 0, -1, -1, 0, 99, 1, 5, 10, 20});
        // One tick lowers e[1]'s delay to 24 while e[0] waits, and e[4], with byteArg1 99, leaves
        // at once.
        canvas.tick();
        assertTrue(GameEvent.events.contains(e[0]));
        assertFalse(GameEvent.events.contains(e[4]));
        assertEquals(24, e[1].delay);

        // With unit 0 at 5 hp, e[0] fires and leaves; the type 23 delays then read 3, 128 and 8.
        Unit.findById(0).hp = 5;
        canvas.tick();
        assertFalse(GameEvent.events.contains(e[0]));
        assertEquals(3, e[1].delay);
        assertEquals(128, e[2].delay);
        assertEquals(8, e[3].delay);
    }

    @Test
    public void statEffectAndPositionApply() throws Exception {
        // Two type 17 rows with shortArg -5 leave unit 0 at 17 hp, and a type 5 row moves the
        // player to 4,6; all three finish in one tick.
        load(new int[] {17, 0, 0, -1, -1, -5, 0, 0, 1}, new int[] {17, 0, 0, -1, -1, -5, 0, 1, 1},
             new int[] {5, 0, 0, -1, -1, 0, 4, 6});
        canvas.tick();
        assertEquals(17, Unit.findById(0).hp);
        assertEquals(4, Unit.player.gridX);
        assertEquals(6, Unit.player.gridY);
        assertEquals(0, GameEvent.events.size());
    }

    @Test
    public void areaTurnAndEnemiesDownWaitForTheirCondition() throws Exception {
        // Type 20 watches unit 0 in the 2 by 1 area at 3,5, type 22 has byteArg1 3, and type 9
        // waits for enemies; on turn 3, with unit 0 outside the area, none fires.
        GameEvent[] e = load(new int[] {20, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 3, 5, 2, 1},
                             new int[] {22, 0, 0, -1, -1, 0, 3}, new int[] {9});
        GameCanvas.turn = 3;
        canvas.tick();
        assertEquals(3, GameEvent.events.size());

        // Unit 0 at 4,5 inside the area, turn 4 and units 20 and 21 at 0 hp let two events finish;
        // type 9 waits until unit 22 is down too.
        Unit.setGridPos(Unit.findById(0), 4, 5);
        GameCanvas.turn = 4;
        Unit.findById(20).hp = 0;
        Unit.findById(21).hp = 0;
        canvas.tick();
        assertEquals(1, GameEvent.events.size());
        Unit.findById(22).hp = 0;
        canvas.tick();
        assertEquals(0, GameEvent.events.size());
    }

    @Test
    public void moveThatRemovesItsOwner() throws Exception {
        // Type 13 with count 2 and owner 21: after one tick unit 21 is still listed, after the
        // second it stands at row 6, pixel 96, and is gone from allUnits.
        load(new int[] {13, 0, 2, -1, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 16, 1});
        Unit owner = Unit.findById(21);
        canvas.tick();
        assertSame(owner, Unit.findById(21));
        canvas.tick();
        assertEquals(6, owner.gridY);
        assertEquals(96, owner.pixelY);
        assertNull(Unit.findById(21));
        assertFalse(Unit.allUnits.contains(owner));
    }
}
