/*
 * JUnit tests for the Unit roster, run against the stage that Phone.startStage builds before each
 * test. Most of the state under test is static: the unit slots, the cursor, the view and the
 * GameEvent queues, so every test starts from a fresh stage. Several actions only queue draw
 * commands or events, and the tests then run Phone.showCommands or canvas.tick before checking the
 * result. Item and perk entries are byte arrays whose index 0 is the id and whose index 1 is a
 * count that drops with use.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

public class UnitTest {
    private GameCanvas canvas;
    private Unit hero;

    @Before
    public void start() throws Exception {
        canvas = Phone.startStage();
        // GameEvent.events is static, so events queued in one test would otherwise carry into the
        // next.
        GameEvent.events.removeAllElements();
        // Unit 0 is the main subject: it starts with 22 hp and two items, and its first item has
        // id 1.
        hero = Unit.findById(0);
    }

    /**
     * The lists are raw Vectors, so each element has to be cast back to the byte array it holds.
     */
    private static byte[] entry(Vector list, int index) {
        return (byte[])list.elementAt(index);
    }

    @Test
    public void loadBuildsNewUnitsWholeAndOnlyMovesAndRevivesOldOnes() throws Exception {
        assertEquals(22, hero.hp);
        assertEquals(2, hero.itemSlots.size());
        assertEquals(1, entry(hero.itemSlots, 0)[0]);
        assertEquals(1, hero.weaponId);
        assertEquals("Recruit", hero.jobName);
        assertNotNull(hero.sprite);
        assertEquals(41, entry(Unit.findById(2).perks, 0)[0]);

        // Unit 0 is set to 0 hp and inactive before loading, to show that loading an existing id
        // revives it.
        hero.hp = 0;
        hero.active = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream starts with a record count of 2, then has one record each for ids 0 and 5: 15
        // bytes, an int and 10 more bytes.
        out.writeByte(2);
        for (int id = 0; id <= 5; id += 5) {
            out.write(new byte[] {(byte)id, 0, 0, 1, 0, 9, 9, 9, 9, 30, 9, 5, 2, 0, 0});
            out.writeInt(1);
            out.write(new byte[] {0, 1, 6, 2, 0, 0, 0, 0, 0, 0});
        }
        Unit.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Unit 0 takes its new position (96) and is active again, but its hp stays at 22 instead
        // of the record's value. Unit 5, which did not exist before, is built whole from its
        // record.
        assertEquals(96, hero.pixelX);
        assertEquals(22, hero.hp);
        assertTrue(hero.active);
        assertEquals(6, hero.attack);
        Unit fenna = Unit.findById(5);
        assertEquals("Fenna", fenna.displayName);
        assertEquals(30, fenna.hp);
        assertEquals(2, fenna.weaponId);
    }

    @Test
    public void itemsAndPerksHoldThreeAndEquipNeedsTheClassBit() {
        // Id 0 is refused even though a slot is free. The third item fills the list, so id 2 is
        // refused at three entries.
        assertFalse(hero.addItem((byte)0));
        assertTrue(hero.addItem((byte)10));
        assertFalse(hero.addItem((byte)2));
        byte[] lance = entry(hero.itemSlots, 2);
        // Equipping fails while actionMask lacks the bit for this item. Once it succeeds, the item
        // moves to slot 0 and becomes the weapon.
        assertFalse(Unit.equipItem(lance, hero));
        hero.actionMask = 3;
        assertTrue(Unit.equipItem(lance, hero));
        assertSame(lance, entry(hero.itemSlots, 0));
        assertEquals(10, hero.weaponId);

        Unit squire = Unit.findById(2);
        // The squire starts with perk 41, so the list holds three perks after 42 and 43, and 44 is
        // refused.
        assertTrue(squire.addPerk((byte)42));
        assertTrue(squire.addPerk((byte)43));
        assertFalse(squire.addPerk((byte)44));
    }

    @Test
    public void chooseWeaponSkipsCureAndReviveOnlyWhenAsked() {
        Unit priest = Unit.findById(1);
        priest.itemSlots.removeAllElements();
        priest.addItem((byte)35);
        priest.addItem((byte)29);
        priest.actionMask = 16;
        // Without the flag, the first usable item (35) is chosen. With the flag, 35 is passed over
        // and 29 is chosen and moved to slot 0.
        assertTrue(Unit.chooseWeapon(priest, false));
        assertEquals(35, priest.weaponId);
        assertTrue(Unit.chooseWeapon(priest, true));
        assertEquals(29, priest.weaponId);
        assertEquals(29, entry(priest.itemSlots, 0)[0]);
        priest.actionMask = 0;
        // With actionMask 0 no item qualifies, so the weapon id drops to 0 and the sprite is
        // cleared.
        assertFalse(Unit.chooseWeapon(priest, false));
        assertEquals(0, priest.weaponId);
        assertNull(priest.sprite);
    }

    @Test
    public void weaponUsesCountDownUnlessPerk56() {
        byte[] sword = entry(hero.itemSlots, 0);
        // One use takes the sword from 50 to 49 and gives 1 experience. While perk 56 is held, the
        // count does not drop.
        hero.useItemAt(0);
        assertEquals(49, sword[1]);
        assertEquals(1, hero.experience);
        hero.addPerk((byte)56);
        hero.useItemAt(0);
        assertEquals(49, sword[1]);
        hero.perks.removeAllElements();
        sword[1] = 1;
        // At a count of 1, a use leaves the unit unarmed, but the spent array stays in slot 0.
        hero.useItemAt(0);
        assertEquals(0, hero.weaponId);
        assertSame(sword, entry(hero.itemSlots, 0));
    }

    @Test
    public void healingIsRefusedAtFullHpAndBoostersRaiseTheirStat() {
        byte[] herb = entry(hero.itemSlots, 1);
        Unit.homeUnit = hero;
        // At full hp the herb is refused with a message, and its count stays at 55.
        assertFalse(hero.useItem(herb));
        assertEquals(55, herb[1]);
        assertEquals("HP is already full.", GameCanvas.secondaryText.elementAt(0));
        GameEvent.drawCommands.removeAllElements();

        hero.hp = 10;
        // The herb is spent at once, but hp only reaches 22 after Phone.showCommands runs the
        // queued draw command.
        assertTrue(hero.useItem(herb));
        assertEquals(54, herb[1]);
        assertArrayEquals(new short[] {8, 32, 96, 0, 15, 22, 1}, (short[])GameEvent.drawCommands.elementAt(0));
        assertEquals(11, ((short[])GameEvent.effects.elementAt(0))[0]);
        Phone.showCommands(canvas);
        assertEquals(22, hero.hp);

        hero.addPerk((byte)43);
        hero.attack = 98;
        // Perk 43 raises attack from 98 to 99 and is then removed from the perk list.
        assertTrue(hero.useItem(entry(hero.perks, 0)));
        assertEquals(99, hero.attack);
        assertEquals(0, hero.perks.size());
        hero.removeEntry(herb);
        assertEquals(1, hero.itemSlots.size());
    }

    @Test
    public void crestPromotesWithTheFixedGains() {
        Unit squire = Unit.findById(2);
        squire.addPerk((byte)52);
        byte[] crest = entry(squire.perks, 1);
        // Crest 52 sets job 3 at once and removes the crest. The stat gains wait in the last draw
        // command.
        assertTrue(squire.useItem(crest));
        assertEquals(3, squire.jobId);
        assertEquals("Knight", squire.jobName);
        short[] roll = (short[])GameEvent.drawCommands.lastElement();
        assertArrayEquals(new short[] {2, 3, 4, 3, 3, 2, 2, 4, 1, 0, 1}, roll);
        assertFalse(squire.perks.contains(crest));

        byte[] before = Phone.stats(squire);
        Phone.showCommands(canvas);
        byte[] after = Phone.stats(squire);
        byte[] gains = Unit.getClassChangeGains(squire.jobId);
        // After showCommands, each of the first eight stats rises by exactly the gain that
        // getClassChangeGains gives for the new job.
        for (int i = 0; i < 8; i++) {
            assertEquals(before[i] + gains[i], after[i]);
        }
    }

    @Test
    public void chosenClassResetsStatsFromItsRow() {
        // With option 2 selected, the job becomes 7, attack is read from statTable row 7, and
        // level is reset to 0.
        GameCanvas.selectedOption = 2;
        hero.changeJob(true);
        assertEquals(7, hero.jobId);
        assertEquals("Archer", hero.jobName);
        assertEquals(Unit.statTable[7][0], hero.attack);
        assertEquals(0, hero.level);
        assertEquals(22, hero.weaponId);
    }

    @Test
    public void pendingClassChangeNeedsTheCrestAndTheLevel() {
        Unit squire = Unit.findById(2);
        squire.level = 7;
        // At level 7 with no crest, no change is pending. Perk 51 is not found as a crest, while
        // 52 is found in slot 2, after perks 41 and 51.
        assertFalse(squire.hasPendingClassChange(false));
        squire.addPerk((byte)51);
        assertEquals(-1, squire.findCrestSlot());
        squire.addPerk((byte)52);
        assertEquals(2, squire.findCrestSlot());
        assertTrue(squire.hasPendingClassChange(true));
        // With the crest held, the true form holds at level 7 but not at level 8, and the false
        // form holds at level 8.
        squire.level = 8;
        assertFalse(squire.hasPendingClassChange(true));
        assertTrue(squire.hasPendingClassChange(false));
        assertTrue(squire.matchesCrest(52));
        assertFalse(squire.matchesCrest(51));

        Unit priest = Unit.findById(1);
        priest.addPerk((byte)52);
        // The same crest 52 is not found for the priest.
        assertEquals(-1, priest.findCrestSlot());
        assertFalse(hero.hasPendingClassChange(true));
        hero.level = 1;
        assertTrue(hero.hasPendingClassChange(true));
    }

    @Test
    public void spawnedUnitTakesAFreeIdAndAppearsThroughItsActivateEvent() {
        Unit template = Unit.findById(20);
        // The spawned unit takes id 74 and stays inactive until canvas.tick runs its activate
        // event.
        Unit.spawnUnit(template, 4, 2);
        Unit spawned = Unit.findById(74);
        assertFalse(spawned.active);
        assertEquals(template.attack, spawned.attack);
        assertEquals(16, spawned.weaponId);
        canvas.tick();
        assertTrue(spawned.active);

        // A repeated spawn at (4, 2) creates no id 75. Once unit 74 is inactive with 0 hp, its id
        // goes to a new object at column 5.
        Unit.spawnUnit(template, 4, 2);
        assertNull(Unit.findById(75));
        spawned.active = false;
        spawned.hp = 0;
        Unit.spawnUnit(template, 5, 2);
        assertNotSame(spawned, Unit.findById(74));
        assertEquals(5, Unit.findById(74).gridX);

        Unit.spawnBarrier(1, 1, (byte)1);
        assertEquals(7, Unit.findById(19).gridX);
    }

    @Test
    public void generatedEnemyIsNearItsParentsLevel() {
        // The generated unit's typeId ranges over 101 to 104, and typeId minus 101 indexes jobs,
        // so type 103 gets job 8.
        Unit made = Unit.generateUnit(Unit.findById(20));
        assertEquals(2, made.tier);
        assertTrue(made.level >= 0 && made.level <= 3);
        int[] jobs = {5, 6, 8, 7};
        assertEquals(jobs[made.typeId - 101], made.jobId);
        assertTrue(made.hasActionBit(Unit.getBitFor(made.weaponId)));
        assertEquals(made.maxHp, made.hp);
    }

    @Test
    public void lookupsStatsAndFlags() {
        assertNull(Unit.findById(999));
        assertSame(hero, Unit.findAt(2, 5));
        assertNull(Unit.findAt(7, 3));
        assertEquals(22, Unit.getStatOf(0, 1));
        // 999 is returned both for an unknown unit and for stat 2 of unit 0.
        assertEquals(999, Unit.getStatOf(999, 1));
        assertEquals(999, Unit.getStatOf(0, 2));
        // For stat 1 the value is added: 22 + (-2) = 20. For stat 13, 6 gives pixelX 96, which is
        // 6 * 16.
        Unit.setStatOf(0, 1, -2);
        assertEquals(20, hero.hp);
        Unit.setStatOf(0, 13, 6);
        assertEquals(96, hero.pixelX);
        Unit.setStatOf(0, 8, 1);
        assertEquals(1, Unit.getStatOf(0, 8));

        hero.setFlag((byte)8);
        // Flag 8 lands on the sign bit, so flags turns negative.
        assertTrue(hero.flags < 0);
        assertTrue(hero.hasFlag((byte)8));
        hero.clearFlag((byte)8);
        assertEquals(0, hero.flags);
        // The false form sets flag 7 on unit 20 but not on the hero, and the true form clears it
        // again.
        Unit.updateTargetFlags(false);
        assertFalse(hero.hasFlag((byte)7));
        assertTrue(Unit.findById(20).hasFlag((byte)7));
        Unit.updateTargetFlags(true);
        assertFalse(Unit.findById(20).hasFlag((byte)7));
    }

    @Test
    public void cursorFollowsSelectionAndPendingMoves() {
        Unit.setSelected(Unit.findById(22));
        // Unit 22 puts the cursor at pixelX 208, which is 13 * 16. The view is clamped to the map
        // width and keeps the cursor on screen.
        assertEquals(208, Unit.player.pixelX);
        assertTrue(GameCanvas.viewX + GameCanvas.screenWidth <= GameCanvas.mapCols * 16);
        assertTrue(Unit.player.pixelX - GameCanvas.viewX < GameCanvas.screenWidth);
        // Moving the cursor to (1, 1) deselects and scrolls the view back to the origin.
        Unit.setPlayerPos(1, 1);
        assertNull(Unit.selected);
        assertEquals(0, GameCanvas.viewX);
        assertEquals(0, GameCanvas.viewY);

        Unit.clearTarget();
        assertFalse(Unit.hasPendingPos());
        Unit.setPendingPos(4, 12);
        assertTrue(Unit.hasPendingPos());
        // The pending cell (4, 12) moves the hero to pixelY 192 (12 * 16), and the cursor and
        // selection follow. The slots are then ordered by pixelY.
        Unit.moveSelected(hero);
        assertEquals(192, hero.pixelY);
        assertEquals(4, Unit.player.gridX);
        assertSame(hero, Unit.selected);
        for (int i = 1; i < Unit.unitSlots.length; i++) {
            assertTrue(Unit.unitSlots[i - 1].pixelY <= Unit.unitSlots[i].pixelY);
        }
    }

    @Test
    public void shopListsAndPrices() {
        // Kind 5 with the flag lists 15 entries, starting with {8, 55}. Kind 10 gives null rather
        // than an empty list.
        Vector list = Unit.getAllowedActions((byte)5, true);
        assertEquals(15, list.size());
        assertArrayEquals(new byte[] {8, 55}, entry(list, 0));
        assertEquals(11, Unit.getAllowedActions((byte)1, false).size());
        assertNull(Unit.getAllowedActions((byte)10, false));
        assertEquals(1000, Unit.getPrice((byte)1));
        assertEquals(10000, Unit.getPrice((byte)56));
        // Id 0 is priced at 0.
        assertEquals(0, Unit.getPrice((byte)0));
    }
}
