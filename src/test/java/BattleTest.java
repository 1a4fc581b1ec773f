/*
 * Checks combat through the game's static state. Each test starts a fresh stage 0 through Phone,
 * clears the event queue, and takes unit 0 as hero and unit 20 as enemy. Battle sequences are
 * queued as events owned by the enemy, then either run directly with runEvent or counted in canvas
 * ticks until they leave the queue. resolveCombat is called with actors set by hand to check the
 * draw commands it queues and the stats it changes. The last tests pin combat formulas and tile
 * scores to the numbers that stage 0's units give.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private GameCanvas canvas;
    private Unit hero;
    private Unit enemy;

    @Before
    public void start() throws Exception {
        canvas = Phone.startStage();
        // loadStage queues the stage's own events, so clearing them leaves only the events a test
        // adds.
        GameEvent.events.removeAllElements();
        hero = Unit.findById(0);
        enemy = Unit.findById(20);
    }

    /**
     * Builds an event of the given type with hero passed to the constructor and enemy set as
     * owner, and queues it.
     */
    private GameEvent battle(int type) {
        GameEvent event = new GameEvent((byte)type, 0, 0, hero);
        event.owner = enemy;
        GameEvent.events.addElement(event);
        return event;
    }

    /**
     * Ticks until the event leaves the queue, capped at 100 so that a sequence that never ends
     * fails the assertion instead of hanging.
     */
    private int ticksUntilDone(GameEvent event) {
        int ticks = 0;
        while (GameEvent.events.contains(event) && ticks < 100) {
            canvas.tick();
            ticks++;
        }
        return ticks;
    }

    @Test
    public void normalSequenceWaitsItsStepsAndItsEffect() {
        // Twenty direct runs with no tick in between leave count at 3, an effect pending and the
        // enemy as second actor.
        GameEvent event = battle(28);
        for (int i = 0; i < 20; i++) {
            GameEvent.runEvent(event);
        }
        assertEquals(3, event.count);
        assertTrue(GameEvent.effectsPending);
        assertSame(enemy, GameEvent.secondActor);

        // Clearing the queue and the leftover effects gives the second run a clean start; through
        // ticks the same sequence takes 14.
        GameEvent.events.removeAllElements();
        GameEvent.effects.removeAllElements();
        assertEquals(14, ticksUntilDone(battle(28)));
    }

    @Test
    public void simpleAndFullSequences() {
        assertEquals(8, ticksUntilDone(battle(29)));

        // On the battle screen (state 12), type 29 takes 31 ticks instead of 8, puts hero at homeX
        // and enemy mirrored at screenWidth - 40, on homeY.
        GameCanvas.screenState = 12;
        GameEvent.homeX = 40;
        GameEvent.homeY = 100;
        assertEquals(31, ticksUntilDone(battle(29)));
        assertEquals(40, hero.pixelX);
        assertEquals(GameCanvas.screenWidth - 40, enemy.pixelX);
        assertEquals(100, enemy.pixelY);
    }

    @Test
    public void levelUpOfTheRecruitGivesTheClassChangeNotice() {
        // With 90 spare the hero levels up to 1. The first command has code 5, so when writeBack
        // takes it off, unit cmd[5] = 0 gets spare cmd[1] = 5.
        GameEvent.battleActive = true;
        GameEvent.fastMode = false;
        hero.spare = 90;
        GameEvent.firstActor = hero;
        GameEvent.secondActor = enemy;
        GameEvent.resolveCombat();
        assertArrayEquals(new short[] {5, 5, 15, 0, 3, 0}, (short[])GameEvent.drawCommands.elementAt(0));
        assertEquals(1, hero.level);
        assertEquals(2, GameEvent.drawCommands.size());
        assertTrue(((String)GameCanvas.secondaryText.elementAt(0)).startsWith("Aren can"));
        assertSame(hero, Unit.homeUnit);
    }

    @Test
    public void levelUpRollsStatsUnderTheirCaps() {
        // The enemy is first actor and has tier 2, so writeBack's tier check sends the roll to the
        // squire, who is second actor.
        Unit squire = Unit.findById(2);
        squire.spare = 95;
        // Attack 30 must leave no room, so the roll's attack gain roll[1] is expected to be 0.
        squire.attack = 30;
        GameEvent.battleActive = true;
        GameEvent.firstActor = enemy;
        GameEvent.secondActor = squire;
        GameEvent.resolveCombat();
        assertEquals(2, squire.level);
        // The roll is the second command: code 2, then the eight gains in Phone.stats order, then
        // two more fields.
        short[] roll = (short[])GameEvent.drawCommands.elementAt(1);
        assertEquals(11, roll.length);
        assertEquals(2, roll[0]);
        assertEquals(0, roll[1]);
        assertEquals(0, roll[8]);
        assertEquals(0, roll[10]);

        // Showing every command runs writeBack: the experience command's rest becomes spare and
        // each gain is added to its stat.
        int rest = ((short[])GameEvent.drawCommands.elementAt(0))[1];
        byte[] before = Phone.stats(squire);
        Phone.showCommands(canvas);
        assertEquals(rest, squire.spare);
        byte[] after = Phone.stats(squire);
        for (int i = 0; i < 8; i++) {
            assertEquals(before[i] + roll[i + 1], after[i]);
        }

        // Two calls after perk 54 must agree, so getGrowthRates may not change what it reads.
        squire.addPerk((byte)54);
        int growth = Unit.getGrowthRates(squire, squire.typeId, squire.jobId)[0];
        assertEquals(growth, Unit.getGrowthRates(squire, squire.typeId, squire.jobId)[0]);
    }

    @Test
    public void cureSumsOverCandidatesAndSameSideOrIdleBattlesGiveNothing() {
        // Weapon 35 makes the priest cure; both candidates, the downed hero and unit 2, count
        // toward the 22 in the command's third field.
        Unit priest = Unit.findById(1);
        priest.weaponId = 35;
        hero.hp = 0;
        GameCanvas.candidateList.removeAllElements();
        GameCanvas.candidateList.addElement(hero);
        GameCanvas.candidateList.addElement(Unit.findById(2));
        GameEvent.battleActive = true;
        GameEvent.firstActor = priest;
        GameEvent.secondActor = enemy;
        GameEvent.resolveCombat();
        assertEquals(22, ((short[])GameEvent.drawCommands.elementAt(0))[2]);

        // Unit 21 against unit 20 is a same-side pair, and with battleActive false the priest's
        // fight is idle, so neither call queues a command.
        GameEvent.drawCommands.removeAllElements();
        GameEvent.firstActor = Unit.findById(21);
        GameEvent.resolveCombat();
        GameEvent.battleActive = false;
        GameEvent.firstActor = priest;
        GameEvent.resolveCombat();
        assertEquals(0, GameEvent.drawCommands.size());
    }

    @Test
    public void combatNumbers() {
        Unit priest = Unit.findById(1);
        // With stage 0 stats, moving the enemy to 10,12 lowers the hero's hit chance from 85 to
        // 57, and enemy accuracy 50 cuts the hero's damage from 7 to 1.
        assertEquals(12, Unit.getAttackPower(hero, false));
        assertEquals(24, Unit.getAttackPower(hero, true));
        assertEquals(16, Unit.getDefensePower(priest, false));
        assertEquals(85, Unit.getHitChance(hero, enemy));
        Unit.setGridPos(enemy, 10, 12);
        assertEquals(57, Unit.getHitChance(hero, enemy));
        assertEquals(7, Unit.getDamageDealt(hero, enemy, false));
        assertEquals(15, Unit.getCounterDamage(priest, enemy, false));
        assertEquals(-7, Unit.getRetaliation(hero, enemy, false));
        assertEquals(16, Unit.getRetaliation(priest, enemy, false));
        enemy.accuracy = 50;
        assertEquals(1, Unit.getDamageDealt(hero, enemy, false));

        // Unit 21 with typeId 100 against hero at attack 40 gives retaliation -10 and no counter
        // damage; attack goes back to 6 for the checks below.
        Unit boss = Unit.findById(21);
        boss.typeId = 100;
        hero.attack = 40;
        assertEquals(-10, Unit.getRetaliation(hero, boss, false));
        assertEquals(0, Unit.getCounterDamage(priest, boss, false));
        hero.attack = 6;

        Unit archer = Unit.findById(22);
        // The archer strikes twice only once its speed is raised to 13.
        assertFalse(Unit.canAttackTwice(archer, hero));
        archer.speed = 13;
        assertTrue(Unit.canAttackTwice(archer, hero));

        // Weapon 7 doubles the hero's 35 to 70; at level 5 it drops to 10, and the flag false
        // gives 8.
        assertEquals(15, Unit.getExperiencePercent(priest, enemy, true));
        assertEquals(35, Unit.getExperiencePercent(hero, enemy, true));
        hero.weaponId = 7;
        assertEquals(70, Unit.getExperiencePercent(hero, enemy, true));
        hero.weaponId = 1;
        hero.level = 5;
        assertEquals(10, Unit.getExperiencePercent(hero, enemy, true));
        assertEquals(8, Unit.getExperiencePercent(hero, enemy, false));
    }

    @Test
    public void tileScoreCountsFoesAgainstFriendsAndPrizesTilesSixAndSeven() {
        int archerPower = Unit.getTotalPower(Unit.findById(22));
        assertEquals(-archerPower + 8 + 15, Unit.scoreTile(hero, 15, 12));
        assertEquals(archerPower - 8 + 15, Unit.scoreTile(enemy, 15, 12));
        assertEquals(-archerPower + 10 + 25, Unit.scoreTile(hero, 10, 12));
        assertEquals(0, Unit.scoreTile(hero, 15, 0));
    }
}
