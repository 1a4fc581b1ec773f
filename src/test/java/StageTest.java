/*
 * Checks stage data and the map's event side: per-stage treasure tables and barrier units,
 * treasure pickups, barrier cells, the sorted store, the draw-command builders, done bits, resets
 * and the text table. Each test starts from a fresh stage 0 with its queued events cleared and
 * unit 0 as hero. Tests that need another stage or table state set GameCanvas.stage or call the
 * loaders by hand.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
    private Unit hero;

    @Before
    public void start() throws Exception {
        Phone.startStage();
        GameEvent.events.removeAllElements();
        hero = Unit.findById(0);
    }

    @Test
    public void eachStageTableSpawnsItsBarrier() {
        // For each stage, rows gives the treasure table's length, and barriers gives the cell of
        // unit 19 or null where that stage has none.
        int[] rows = {4, 9, 5, 8, 7, 4, 2, 1, 1, 4};
        int[][] barriers = {{7, 3}, {16, 4}, {12, 14}, null, null, {14, 2}, null, null, null, {0, 18}};
        for (int stage = 0; stage < 10; stage++) {
            // Emptying the units before each stage means unit 19 exists only if that stage's table
            // adds it.
            Unit.resetAll(true);
            GameCanvas.stage = stage;
            GameEvent.loadLevelTable(false);
            assertEquals(rows[stage], GameEvent.treasureTable.length);
            Unit barrier = Unit.findById(19);
            if (barriers[stage] == null) {
                assertNull(barrier);
            } else {
                assertEquals(barriers[stage][0], barrier.gridX);
                assertEquals(barriers[stage][1], barrier.gridY);
            }
        }
    }

    @Test
    public void treasureGivesGoldOnceAndItemsToTheUnitOrTheStore() {
        // At 2,3 the first pickup adds 3000 to the starting 3000 gold; the second adds nothing, so
        // the reward is given once.
        Unit.setGridPos(hero, 2, 3);
        GameEvent.applyTableRule(hero);
        GameEvent.applyTableRule(hero);
        assertEquals(6000, Unit.gold);
        assertEquals("Got 3000 gold", GameCanvas.secondaryText.elementAt(0));

        // At 15,11 the item lands in hero's third item slot; at 7,3 it goes to the store, and
        // firedMask 7 shows bits 0, 1 and 2 set for the three pickups.
        Unit.setGridPos(hero, 15, 11);
        GameEvent.applyTableRule(hero);
        assertEquals(29, ((byte[])hero.itemSlots.elementAt(2))[0]);

        Unit.setGridPos(hero, 7, 3);
        GameEvent.applyTableRule(hero);
        assertEquals(25, ((byte[])Unit.storeItems.elementAt(0))[0]);
        assertEquals(7, GameEvent.firedMask);

        // With perks 43 to 45 added and the store filled until addStoreItem refuses, the pickup at
        // 15,12 sets no new bit and shows text 59 filled with text 45.
        hero.addPerk((byte)43);
        hero.addPerk((byte)44);
        hero.addPerk((byte)45);
        while (Unit.addStoreItem(1)) {
        }
        Unit.setGridPos(hero, 15, 12);
        GameEvent.applyTableRule(hero);
        assertEquals(7, GameEvent.firedMask);
        assertEquals("Items and the store are full.", GameCanvas.secondaryText.elementAt(0));
    }

    @Test
    public void barrierCellOpensItsDialogOnce() {
        // 7,3 is stage 0's barrier cell. With true it is reported without opening the dialog; with
        // false the first call opens it and uses it up, so the next call fails until
        // rebuildCellList lists it again. 2,3 is no listed cell.
        assertTrue(GameEvent.tryTriggerCell(7, 3, true));
        assertFalse(GameCanvas.dialogOpen);
        assertFalse(GameEvent.tryTriggerCell(2, 3, false));
        assertTrue(GameEvent.tryTriggerCell(7, 3, false));
        assertTrue(GameCanvas.dialogOpen);
        assertFalse(GameEvent.tryTriggerCell(7, 3, false));
        GameEvent.rebuildCellList(false);
        assertTrue(GameEvent.tryTriggerCell(7, 3, true));
    }

    @Test
    public void storeKeepsItsOrderAndHoldsForty() {
        // The store stays sorted by item id: 20, 5, 12 become 5, 12, 20, and a new 12 goes in at
        // index 1, ahead of the stored 12.
        Unit.addStoreItem(20);
        Unit.addStoreItem(5);
        Unit.addStoreItem(12);
        byte[] entry = {12, 9};
        assertEquals(1, Unit.insertStoreItem(entry));
        assertEquals(12, ((byte[])Unit.storeItems.elementAt(2))[0]);
        // A null entry and item id 0 are refused with -1; id 30 goes last, at 4.
        assertEquals(-1, Unit.insertStoreItem(null));
        assertEquals(-1, Unit.insertStoreItem(new byte[] {0, 1}));
        assertEquals(4, Unit.insertStoreItem(new byte[] {30, 1}));
        // Forty entries is the limit: after that addStoreItem returns false and insertStoreItem
        // returns -1.
        while (Unit.storeItems.size() < 40) {
            assertTrue(Unit.addStoreItem(7));
        }
        assertFalse(Unit.addStoreItem(7));
        assertEquals(-1, Unit.insertStoreItem(new byte[] {3, 1}));
    }

    @Test
    public void popupsQueueTheirCommands() {
        GameEvent.addCommand(1, 2, 3, 4, 5);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5}, (short[])GameEvent.drawCommands.elementAt(0));
        // A slide needs homeUnit. With it, the queued array is 8, 32, 96, 0, the hp change, 0 and
        // the last argument; without it nothing is queued and secondActor stays null.
        Unit.homeUnit = hero;
        GameEvent.addSlideCommand(-50, 1);
        assertArrayEquals(new short[] {8, 32, 96, 0, -50, 0, 1}, (short[])GameEvent.drawCommands.elementAt(1));
        Unit.homeUnit = null;
        GameEvent.addSlideCommand(5, 1);
        assertNull(GameEvent.secondActor);
        assertEquals(2, GameEvent.drawCommands.size());

        // Notice 4 sets message to the turn text filled with turn 3; the text command keeps code 6
        // and the arguments 1, 7 and 8 and puts its text into secondaryText, wrapped once it is
        // too wide.
        GameCanvas.turn = 3;
        GameEvent.addNoticeCommand(4);
        assertEquals("Turn 3", GameEvent.message);
        GameEvent.addTextCommand(6, "Hello", 2, 1, 7, 8);
        assertArrayEquals(new short[] {6, 32, 1, 0, 7, 8}, (short[])GameEvent.drawCommands.elementAt(3));
        assertEquals("Hello", GameCanvas.secondaryText.elementAt(0));
        GameEvent.addTextCommand(6, "one two three four five six seven eight nine ten eleven twelve", 2, 1, 7, 8);
        assertTrue(GameCanvas.secondaryText.size() > 1);
        assertEquals("one", ((String)GameCanvas.secondaryText.elementAt(0)).substring(0, 3));

        GameEvent.addEffect(1, 2, 3, 4);
        assertTrue(GameEvent.effectsPending);
    }

    @Test
    public void doneBitsAndResets() {
        // markDoneBit writes the bit number into lastState only when the bit is newly set, so a
        // repeat leaves -1.
        GameCanvas.lastState = -1;
        GameEvent.markDoneBit(3);
        assertTrue(GameEvent.isDoneBit(3));
        assertFalse(GameEvent.isDoneBit(4));
        assertEquals(3, GameCanvas.lastState);
        GameCanvas.lastState = -1;
        GameEvent.markDoneBit(3);
        assertEquals(-1, GameCanvas.lastState);

        // resetAll(false) drops homeUnit but keeps units and gold; resetAll(true) empties allUnits
        // and puts gold back to 3000.
        Unit.homeUnit = hero;
        Unit.gold = 10;
        Unit.resetAll(false);
        assertNull(Unit.homeUnit);
        assertEquals(10, Unit.gold);
        assertSame(hero, Unit.findById(0));
        Unit.resetAll(true);
        assertEquals(0, Unit.allUnits.size());
        assertNull(Unit.findById(0));
        assertEquals(3000, Unit.gold);

        GameEvent.addEffect(1, 2, 3, 4);
        GameEvent.addCommand(1, 2, 3, 4, 5);
        GameEvent.clearAll();
        assertEquals(0, GameEvent.effects.size() + GameEvent.drawCommands.size());
    }

    @Test
    public void textsComeFromTheTableWithTheirArgument() {
        assertEquals("Turn 3", TextTable.getText(35, "3"));
        assertEquals("Items and the store are full.", TextTable.getText(59, TextTable.getText(45)));
        assertEquals("Knight", TextTable.getText(154 + 3));
        assertEquals("Herb", TextTable.getText(166 + 8));
        // updateName reads the current stage, so unit 20 is Raider on stage 0 and Bandit on stage
        // 3.
        Unit raider = Unit.findById(20);
        assertEquals("Raider", raider.displayName);
        GameCanvas.stage = 3;
        raider.updateName();
        assertEquals("Bandit", raider.displayName);
    }
}
