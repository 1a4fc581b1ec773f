/*
 * Runs scripted map events and queues the short arrays that describe battle animations, effects
 * and on-screen text. Each GameEvent sits in the static events vector, and runEvent advances it by
 * one call: first it counts down delay, then it dispatches on type. A handler ends its event
 * either by removing it from events or by appending it to finishedEvents, which this class only
 * appends to and clears. Attack sequences keep their phase in count and use step as a wait
 * counter, so they spread over many calls. Per-stage treasure rules and special-terrain cells
 * record which rows have already fired in the int bitmasks firedMask and usedMask. load fills the
 * queue from a stream, and clearAll empties every vector.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Nearly all state is static, so there is one shared event system. Instance fields hold only what
 * a single queued event needs between calls.
 */
public final class GameEvent {
    /**
     * Handlers remove their own event from this vector while it is being processed. Insertions
     * from addDialogEvent can shift the positions of later events.
     */
    public static Vector events = new Vector();
    /**
     * Appending an event here does not take it out of events. Only the handlers that call
     * removeElement do that.
     */
    public static Vector finishedEvents = new Vector();
    /**
     * Chooses the handler in runEvent. Types that have no case do nothing and stay queued.
     */
    public byte type;
    /**
     * Number of runEvent calls to skip before the handler runs. requeueAndShift may lower it.
     */
    public short delay;
    /**
     * The meaning of shortArg and the byteArg fields depends on type. Dialog events use byteArg1
     * as the unit and shortArg as the text. checkCondition reads byteArg1 to byteArg4 as x, y, op
     * and threshold. applyEffect reads shortArg as the value, byteArg1 as the stat, byteArg2 as
     * the flag and byteArg3 as the index.
     */
    private short shortArg;
    private byte byteArg1;
    private byte byteArg2;
    private byte byteArg3;
    private byte byteArg4;
    /**
     * Size of the delay window that requeueAndShift pulls forward, and the amount it subtracts.
     */
    private int spread;
    /**
     * Rectangle in grid tiles that checkAreaTrigger tests. It is half-open: from areaX inclusive
     * to areaX + areaWidth exclusive, and the same for Y.
     */
    public int areaX;
    public int areaY;
    public int areaHeight;
    public int areaWidth;
    /**
     * Set when a dialog is queued. openDialog clears it only after the last queued type 7 event
     * has opened.
     */
    public static boolean eventRunning = false;
    public Unit target;
    /**
     * Reused by each handler: remaining calls for blink, move, countdown and activate events, or
     * the current phase for the attack sequences.
     */
    public int count;
    /**
     * Blink parity in blinkTick, position within the movement cycle in stepMove, and a countdown
     * of idle calls in runEventStep.
     */
    public int step;
    public Unit owner = null;
    /**
     * Direction for stepMove: 0 subtracts from Y, 1 adds to Y, 2 subtracts from X and 3 adds to X.
     * Any other value moves nothing.
     */
    private byte mode;
    private boolean triggered;
    /**
     * Counts tickAnimation calls. It is never reset here.
     */
    private int tick;
    /**
     * Number of steps before step wraps back to 0 in stepMove.
     */
    private int cycleLength;
    /**
     * The step value on which stepMove also changes the grid coordinate by deltaCross.
     */
    private int checkStep;
    private int deltaMain;
    private int deltaCross;
    /**
     * Each entry is a short array with the opcode first. The arrays have different lengths
     * depending on which add method built them.
     */
    public static Vector drawCommands = new Vector();
    /**
     * Copied from event.value by runEventStep. queueSpriteCommand passes it to addSlideCommand as
     * the hp delta.
     */
    public static int savedValue = 0;
    public int value = 0;
    public static String message = null;
    /**
     * swapPositionsAndStep places one actor at homeX and the other at screenWidth - homeX, both at
     * homeY.
     */
    public static int homeX;
    public static int homeY;
    /**
     * Holds arrays of 4 or 5 shorts. Adding one sets effectsPending.
     */
    public static Vector effects = new Vector();
    /**
     * queueSpriteCommand uses it as the first effect value. A nonzero value makes runFullSequence
     * skip its retreat and dash phases.
     */
    public byte kind;
    public boolean skipTurn = false;
    public boolean silent = false;
    /**
     * secondActor and firstActor are set from owner and target on every runEventStep call, so they
     * describe the event being run most recently.
     */
    public static Unit secondActor;
    public static Unit firstActor;
    public static boolean skipFlag;
    /**
     * True when the target is left of the owner, or at the same X while not tier 2. It chooses the
     * dash side, the mirrored home positions and the -16 effect offset.
     */
    public static boolean facingLeft;
    public static boolean withNotice;
    public static boolean animating;
    public static boolean blocked = false;
    /**
     * Only ever set to true in this class. The sequences stay in their waiting phase until
     * something else clears it.
     */
    public static boolean effectsPending = false;
    public static int selectedRow;
    public static int selectedCol;
    public static boolean inTransition = false;
    /**
     * Number of idle calls left, as seen on the last waiting call of runEventStep.
     */
    public static int waitTicks = 0;
    /**
     * When false, resolveCombat does nothing.
     */
    public static boolean battleActive;
    public static boolean fastMode;
    public static boolean levelUp;
    // Rows: {rule type, tile x, tile y, item or amount}
    public static byte[][] treasureTable = new byte[][] {{0, -1, -1, 0}};
    /**
     * Bit i marks row i of treasureTable as already fired. One int covers up to 32 rows.
     */
    public static int firedMask = 0;
    public static int doneMask = 0;
    /**
     * One {col, row} pair per special-terrain tile, in row-major order, or null when the map has
     * none.
     */
    public static byte[][] cells = null;
    /**
     * Bit i marks cells[i] as used. Its meaning depends on the order that rebuildCellList
     * produces.
     */
    public static int usedMask = 0;

    public GameEvent(byte type) {
        this.type = type;
    }

    public GameEvent(byte type, int unitId, int textId) {
        this.type = type;
        // unitId is narrowed to byte and textId to short, so values outside those ranges wrap.
        this.byteArg1 = (byte)unitId;
        this.shortArg = (short)textId;
    }

    /**
     * delay is narrowed to short, so values outside the short range wrap.
     */
    public GameEvent(byte type, int delay, int count, Unit unit) {
        this.type = type;
        this.delay = (short)delay;
        this.count = count;
        this.target = unit;
    }

    /**
     * An index of -1 appends the event. Any other index inserts it at that position and shifts
     * later events back. insertElementAt throws if the index is past the end.
     */
    public static final void addDialogEvent(int unitId, int textId, int index) {
        eventRunning = true;

        GameEvent event = new GameEvent((byte)7, unitId, textId);
        if (index != -1) {
            events.insertElementAt(event, index);
        } else {
            events.addElement(event);
        }
    }

    /**
     * Nothing is queued when Unit.findAt returns a unit for the target's own tile.
     * addDeactivateEvent makes no such check.
     */
    public static final void addActivateEvent(int delay, int count, Unit unit) {
        if (Unit.findAt(unit.gridX, unit.gridY) != null) {
            return;
        }

        GameEvent event = new GameEvent((byte)4, delay, count, unit);
        events.addElement(event);
    }

    public static final void addDeactivateEvent(int delay, int count, Unit unit) {
        GameEvent event = new GameEvent((byte)30, delay, count, unit);
        events.addElement(event);
    }

    /**
     * A delay of 2 spends two calls counting down, and the handler runs on the third call.
     * Decrementing before the switch is why a delayed event never runs in the same call that
     * lowers its delay.
     */
    public static final void runEvent(GameEvent event) {
        if (event.delay > 0) {
            event.delay--;
            return;
        }

        switch (event.type) {
            case 1:
                blinkTick(event);
                break;
            case 2:
                stepMove(event);
                break;
            case 3:
                markTriggered(event);
                break;
            case 4:
                activateTarget(event);
                break;
            case 5:
                applyPositionEffect(event);
                break;
            case 6:
                runRequeuedStep(event);
                break;
            case 7:
                openDialog(event);
                break;
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 18:
            case 19:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            default:
                break;
            case 9:
                checkEnemiesDown(event);
                break;
            case 13:
                stepAndRemoveOwner(event);
                break;
            case 16:
                checkCondition(event);
                break;
            case 17:
                applyEffect(event);
                break;
            case 20:
                checkAreaTrigger(event);
                break;
            case 22:
                checkTurnAbove(event);
                break;
            case 23:
                countDown(event);
                break;
            case 28:
                runEventStep(event, false);
                break;
            case 29:
                runEventStep(event, true);
                break;
            case 30:
                deactivateTarget(event);
                break;
            case 31:
                removeIfNotState(event);
        }
    }

    /**
     * With count 3 and step 0, the target's active flag goes false, true, false over three calls,
     * and the fourth call sends the event to finishedEvents. Targets with hp at or below 0 still
     * count down but are not toggled.
     */
    private static final void blinkTick(GameEvent event) {
        event.count--;
        if (event.count < 0) {
            finishedEvents.addElement(event);
            return;
        }

        // Masking with 1 keeps step alternating between 0 and 1.
        event.step = (event.step + 1) & 1;
        if (event.target.hp > 0) {
            event.target.active = event.step == 0;
        }
    }

    private static final void markTriggered(GameEvent event) {
        if (!event.triggered) {
            event.triggered = true;
        }
    }

    /**
     * Moves owner by deltaMain pixels each call and by deltaCross tiles once per cycle, then
     * returns true once it has removed the event. For example, with mode 3, count 8, cycleLength
     * 4, checkStep 0, deltaMain 4 and deltaCross 1, pixelX grows by 32 and gridX by 2, because
     * step hits 0 on the first call and again on the fifth. A count that is already 0 or below
     * removes the event without moving anything.
     */
    private static final boolean stepMove(GameEvent event) {
        if (event.count <= 0) {
            events.removeElement(event);
            return true;
        }

        switch (event.mode) {
            case 0:
                event.owner.pixelY -= event.deltaMain;
                if (event.step == event.checkStep) {
                    event.owner.gridY -= event.deltaCross;
                }
                break;
            case 1:
                event.owner.pixelY += event.deltaMain;
                if (event.step == event.checkStep) {
                    event.owner.gridY += event.deltaCross;
                }
                break;
            case 2:
                event.owner.pixelX -= event.deltaMain;
                if (event.step == event.checkStep) {
                    event.owner.gridX -= event.deltaCross;
                }
                break;
            case 3:
                event.owner.pixelX += event.deltaMain;
                if (event.step == event.checkStep) {
                    event.owner.gridX += event.deltaCross;
                }
        }

        // The view is recentred after every step, including steps with an unknown mode that move
        // nothing.
        GameCanvas.centerView(event.owner.pixelX, event.owner.pixelY);
        event.step++;
        if (event.step >= event.cycleLength) {
            event.step = 0;
        }

        event.count--;
        // Checking again after the decrement ends the event on its last moving call, so the caller
        // learns it is finished in that same call.
        if (event.count <= 0) {
            events.removeElement(event);
            return true;
        }
        return false;
    }

    /**
     * The owner leaves Unit.allUnits only after the whole movement has finished. rebuildSlots
     * follows the removal so the slots match the shortened list.
     */
    private static final void stepAndRemoveOwner(GameEvent event) {
        if (stepMove(event)) {
            Unit.allUnits.removeElement(event.owner);
            Unit.rebuildSlots();
        }
    }

    /**
     * The first call records the selected unit's position before anything moves. triggered keeps
     * this from happening again. When stepMove finishes, the event is removed from events and also
     * appended to finishedEvents.
     */
    private static final void runRequeuedStep(GameEvent event) {
        if (!event.triggered) {
            if (Unit.selected != null) {
                Unit.setPlayerPos(Unit.selected.gridX, Unit.selected.gridY);
            }
            event.triggered = true;
        }

        if (stepMove(event)) {
            finishedEvents.addElement(event);
        }
    }

    /**
     * Each call selects the target and makes it active. Because count is decremented before the
     * test, count 1 removes the event after its first call, and count must start positive to reach
     * 0.
     */
    private static final void activateTarget(GameEvent event) {
        if (event.target == null) {
            events.removeElement(event);
            return;
        }

        Unit.setSelected(event.target);
        event.target.active = true;
        if (--event.count == 0) {
            events.removeElement(event);
        }
    }

    /**
     * Works like activateTarget but clears the active flag.
     */
    private static final void deactivateTarget(GameEvent event) {
        if (event.target == null) {
            events.removeElement(event);
            return;
        }

        Unit.setSelected(event.target);
        event.target.active = false;
        if (--event.count == 0) {
            events.removeElement(event);
        }
    }

    /**
     * The event stays queued for as long as Unit.selectedId equals 18, and is removed on the first
     * call where it does not.
     */
    private static final void removeIfNotState(GameEvent event) {
        if (Unit.selectedId != 18) {
            events.removeElement(event);
        }
    }

    private static final void applyPositionEffect(GameEvent event) {
        // byteArg1 and byteArg2 are passed as the x and y arguments.
        Unit.setPlayerPos(event.byteArg1, event.byteArg2);
        finishedEvents.addElement(event);
    }

    private static final void openDialog(GameEvent event) {
        GameMIDlet.canvas.showDialog(event.byteArg1, event.shortArg);
        // The event is removed before the scan so that it does not count itself as a remaining
        // dialog.
        events.removeElement(event);

        int none = 1;
        for (int i = 0; i < events.size(); i++) {
            GameEvent other = (GameEvent)events.elementAt(i);
            if (other.type == 7) {
                none = 0;
                break;
            }
        }

        if (none != 0) {
            eventRunning = false;
        }
    }

    /**
     * Count 1 finishes on the first call. A count of 0 or below finishes immediately.
     */
    private static final void countDown(GameEvent event) {
        if (--event.count <= 0) {
            finishedEvents.addElement(event);
        }
    }

    /**
     * Compares Unit.getStatOf(x, y) with threshold. Op 0 tests ==, 1 tests !=, 2 tests >=, 3 tests
     * <=, 4 tests > and 5 tests <. For example, op 2 with threshold 5 and a value of 7 fires
     * requeueAndShift. An unknown op never fires, so the event stays queued and is checked again
     * on every call.
     */
    private static final void checkCondition(GameEvent event) {
        byte x = event.byteArg1;
        byte y = event.byteArg2;
        byte op = event.byteArg3;
        byte threshold = event.byteArg4;

        int value;
        // A result of 999 finishes the event without comparing and without shifting any delays.
        if ((value = Unit.getStatOf(x, y)) == 999) {
            finishedEvents.addElement(event);
            return;
        }

        int met = 0;
        switch (op) {
            case 0:
                if (value == threshold) {
                    met = 1;
                }
                break;
            case 1:
                if (value != threshold) {
                    met = 1;
                }
                break;
            case 2:
                if (value >= threshold) {
                    met = 1;
                }
                break;
            case 3:
                if (value <= threshold) {
                    met = 1;
                }
                break;
            case 4:
                if (value > threshold) {
                    met = 1;
                }
                break;
            case 5:
                if (value < threshold) {
                    met = 1;
                }
                break;
        }

        if (met == 1) {
            requeueAndShift(event);
        }
    }

    /**
     * A nonzero flag skips the write, but the event still finishes.
     */
    private static final void applyEffect(GameEvent event) {
        short value = event.shortArg;
        byte stat = event.byteArg1;
        byte flag = event.byteArg2;
        byte index = event.byteArg3;

        if (flag == 0) {
            Unit.setStatOf(stat, index, value);
        }

        finishedEvents.addElement(event);
    }

    /**
     * A null target finishes the event without shifting anything. For example, areaX 3 with
     * areaWidth 2 matches gridX 3 and 4 but not 5.
     */
    private static final void checkAreaTrigger(GameEvent event) {
        if (event.target == null) {
            finishedEvents.addElement(event);
            return;
        }

        if ((event.target.gridX >= event.areaX) && (event.target.gridX < event.areaX + event.areaWidth) &&
            (event.target.gridY >= event.areaY) && (event.target.gridY < event.areaY + event.areaHeight)) {
            requeueAndShift(event);
        }
    }

    private static final void checkTurnAbove(GameEvent event) {
        byte threshold = event.byteArg1;
        // Fires when the turn is strictly greater than byteArg1. Equal does not fire.
        if (GameCanvas.turn > threshold) {
            requeueAndShift(event);
        }
    }

    /**
     * Fires when no side-0 unit of tier 2 has hp above 0, which includes the case where none
     * exist. Until then it is checked again on every call.
     */
    private static final void checkEnemiesDown(GameEvent event) {
        int size = Unit.allUnits.size();

        for (int i = 0; i < size; i++) {
            Unit unit;
            if ((unit = (Unit)Unit.allUnits.elementAt(i)).side == 0) {
                if (unit.tier == 2 && unit.hp > 0) {
                    return;
                }
            }
        }

        requeueAndShift(event);
    }

    // Pulls queued events whose delay lies within [spread, spread + 100) forward by spread.
    private static final void requeueAndShift(GameEvent event) {
        // With spread 50, a delay of 60 becomes 10, while delays of 40 and 150 stay unchanged.
        // Spread 0 changes nothing. The result is narrowed back to short.
        int size = events.size();

        for (int i = 0; i < size; i++) {
            GameEvent other = (GameEvent)events.elementAt(i);
            if ((other.delay >= event.spread) && (other.delay < event.spread + 100)) {
                other.delay -= event.spread;
            }
        }

        finishedEvents.addElement(event);
    }

    /**
     * Every argument is narrowed to short. The three overloads differ only in array length (5, 6
     * or 7), which whatever reads drawCommands must tell apart.
     */
    public static final void addCommand(int opcode, int arg1, int arg2, int arg3, int arg4) {
        short[] cmd = new short[5];
        cmd[0] = (short)opcode;
        cmd[1] = (short)arg1;
        cmd[2] = (short)arg2;
        cmd[3] = (short)arg3;
        cmd[4] = (short)arg4;
        drawCommands.addElement(cmd);
    }

    public static final void addCommand(int opcode, int arg1, int arg2, int arg3, int arg4, int arg5) {
        short[] cmd = new short[6];
        cmd[0] = (short)opcode;
        cmd[1] = (short)arg1;
        cmd[2] = (short)arg2;
        cmd[3] = (short)arg3;
        cmd[4] = (short)arg4;
        cmd[5] = (short)arg5;
        drawCommands.addElement(cmd);
    }

    public static final void addCommand(int opcode, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        short[] cmd = new short[7];
        cmd[0] = (short)opcode;
        cmd[1] = (short)arg1;
        cmd[2] = (short)arg2;
        cmd[3] = (short)arg3;
        cmd[4] = (short)arg4;
        cmd[5] = (short)arg5;
        cmd[6] = (short)arg6;
        drawCommands.addElement(cmd);
    }

    /**
     * Builds opcode 8 with the new hp clamped to the range 0 to maxHp. It does not change
     * secondActor.hp. For example, hp 10 with maxHp 30 gives 0 for a delta of -15 and 30 for a
     * delta of +25. secondActor must already be set.
     */
    public static final void addSlideCommand(int delta) {
        int newHp;
        if ((newHp = secondActor.hp + delta) < 0) {
            newHp = 0;
        }

        if (newHp > secondActor.maxHp) {
            newHp = secondActor.maxHp;
        }

        addCommand(8, secondActor.pixelX, secondActor.pixelY + 16, 0, delta, newHp, 0);
    }

    /**
     * secondActor is replaced by Unit.homeUnit before the null check, so a null homeUnit leaves
     * secondActor null and queues nothing.
     */
    public static final void addSlideCommand(int delta, int flag) {
        secondActor = Unit.homeUnit;
        if (secondActor == null) {
            return;
        }

        int newHp;
        if ((newHp = secondActor.hp + delta) < 0) {
            newHp = 0;
        }

        if (newHp > secondActor.maxHp) {
            newHp = secondActor.maxHp;
        }

        addCommand(8, secondActor.pixelX, secondActor.pixelY + 16, 0, delta, newHp, flag);
    }

    public static final void addNoticeCommand(int code) {
        // Also sets the shared message from text 35 formatted with the current turn number. The
        // queued array carries only the code and three zeros.
        message = TextTable.getText(35, String.valueOf(GameCanvas.turn));
        short[] cmd = new short[4];
        cmd[0] = (short)code;
        cmd[1] = 0;
        cmd[2] = 0;
        cmd[3] = 0;
        drawCommands.addElement(cmd);
    }

    public static final void addTextCommand(int opcode, String text, int x, int y, int style, int fill) {
        // Sets the canvas text as a side effect. The queued command stores x shifted right by 30
        // and a 0 in slot 3.
        GameCanvas.setSecondaryText(text, GameCanvas.screenWidth);
        short[] cmd = new short[6];
        cmd[0] = (short)opcode;
        cmd[1] = (short)(x + 30);
        cmd[2] = (short)y;
        cmd[3] = 0;
        cmd[4] = (short)style;
        cmd[5] = (short)fill;
        drawCommands.addElement(cmd);
    }

    /**
     * The array holds the opcode, one entry per growth rate, then 0, then 1 when fixed gains were
     * used. In the fixed path, getClassChangeGains must return at least as many entries as
     * getGrowthRates. In the random path, a chance of 40 gives 1 whenever randomRange(1, 100)
     * returns at most 40.
     */
    public static final void addRollCommand(int opcode, Unit unit, boolean useFixed) {
        byte[] chances = Unit.getGrowthRates(unit, unit.typeId, unit.jobId);
        int length = chances.length;
        short[] cmd = new short[length + 3];
        cmd[0] = (short)opcode;
        if (useFixed) {
            byte[] fixed = Unit.getClassChangeGains(unit.jobId);
            for (int i = 0; i < length; i++) {
                cmd[i + 1] = fixed[i];
            }
        } else {
            for (int j = 0; j < length; j++) {
                if (GameCanvas.randomRange(1, 100) <= chances[j]) {
                    cmd[j + 1] = 1;
                    switch (j) {
                        case 0:
                            // A stat already at or above its statCaps entry gets 0 even
                            // after a successful roll. Indices past 7 keep the rolled 1.
                            if (unit.attack >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 1:
                            if (unit.defense >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 2:
                            if (unit.speed >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 3:
                            if (unit.accuracy >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 4:
                            if (unit.magic >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 5:
                            if (unit.luck >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 6:
                            if (unit.maxHp >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                            break;
                        case 7:
                            if (unit.moveRange >= Unit.statCaps[j]) {
                                cmd[j + 1] = 0;
                            }
                    }
                } else {
                    cmd[j + 1] = 0;
                }
            }
        }

        cmd[length + 1] = 0;
        cmd[length + 2] = useFixed ? (short)1 : 0;
        drawCommands.addElement(cmd);
    }

    /**
     * In runEventStep a step of n means n - 1 idle calls, after which the next phase runs. For
     * example, step 5 waits four calls and acts on the fifth.
     */
    public static final void setStep(GameEvent event, int step) {
        event.step = step;
    }

    /**
     * For calls with tick 1 to 9 the target's pose follows GameCanvas.blinkOn. From tick 10 onward
     * every call increments count, which moves runFullSequence from phase 0 to phase 1. Because
     * tick is never reset, a reused event skips the blinking.
     */
    public static final void tickAnimation(GameEvent event) {
        if (++event.tick < 10) {
            if (GameCanvas.blinkOn) {
                event.target.pose = 0;
            } else {
                event.target.pose = 1;
            }
        } else {
            event.count++;
        }
    }

    public static final void setPhaseAttack(GameEvent event, int phase) {
        event.target.pose = 2;
        setStep(event, phase);
    }

    public static final void setPhaseRetreat(GameEvent event, int phase) {
        event.target.pose = -1;
        setStep(event, phase);
    }

    /**
     * Places the target 37 pixels (32 + 5) beside the owner: to the left when facingLeft is set,
     * otherwise to the right.
     */
    public static final void setPhaseDash(GameEvent event, int phase) {
        event.target.pose = 3;
        if (facingLeft) {
            event.target.pixelX = event.owner.pixelX - 32 - 5;
        } else {
            event.target.pixelX = event.owner.pixelX + 32 + 5;
        }
        setStep(event, phase);
    }

    /**
     * Restores both poses and mirrors the actors around the screen: the target goes to homeX when
     * facingLeft is set and to screenWidth - homeX otherwise, and the owner takes the other spot.
     */
    public static final void swapPositionsAndStep(GameEvent event, int phase) {
        event.target.pose = 0;
        event.owner.pose = 0;
        if (facingLeft) {
            event.target.pixelX = homeX;
            event.target.pixelY = homeY;
            event.owner.pixelX = GameCanvas.screenWidth - homeX;
            event.owner.pixelY = homeY;
        } else {
            event.target.pixelX = GameCanvas.screenWidth - homeX;
            event.target.pixelY = homeY;
            event.owner.pixelX = homeX;
            event.owner.pixelY = homeY;
        }
        setStep(event, phase);
    }

    /**
     * The effect sits 16 pixels below secondActor, except in screen state 12, where it sits at
     * secondActor's own Y and is shifted 16 pixels left when facingLeft is set. For kind 2, weapon
     * ids 36 and 37 queue a slide of savedValue, and with withNotice set also call setCommand(5).
     * Every other weapon makes the event wait via step 25 instead.
     */
    public static final void queueSpriteCommand(GameEvent event) {
        int px = secondActor.pixelX;
        int py = secondActor.pixelY + 16;
        if (GameCanvas.screenState == 12) {
            px = secondActor.pixelX;
            if (facingLeft) {
                px = secondActor.pixelX - 16;
            }
            py = secondActor.pixelY;
        }
        addEffect(event.kind, px, py, 0);
        if (event.kind == 2) {
            if ((firstActor.weaponId == 36) || (firstActor.weaponId == 37)) {
                addSlideCommand(savedValue);
                if (withNotice) {
                    GameCanvas.setCommand(5);
                    return;
                }
            } else {
                setStep(event, 25);
            }
        }
    }

    /**
     * Uses the same position rule as queueSpriteCommand and adds secondActor.typeId as a fifth
     * value.
     */
    public static final void queueActorCommand(byte kind) {
        int px = secondActor.pixelX;
        int py = secondActor.pixelY + 16;
        if (GameCanvas.screenState == 12) {
            px = secondActor.pixelX;
            if (facingLeft) {
                px = secondActor.pixelX - 16;
            }
            py = secondActor.pixelY;
        }
        addEffect(kind, px, py, 0, secondActor.typeId);
    }

    /**
     * Every effect sets effectsPending, which holds the sequences in their waiting phase.
     */
    public static final void addEffect(int x, int y, int z, int w) {
        short[] cmd = new short[4];
        cmd[0] = (short)x;
        cmd[1] = (short)y;
        cmd[2] = (short)z;
        cmd[3] = (short)w;
        effects.addElement(cmd);
        effectsPending = true;
    }

    public static final void addEffect(int x, int y, int z, int w, int v) {
        short[] cmd = new short[5];
        cmd[0] = (short)x;
        cmd[1] = (short)y;
        cmd[2] = (short)z;
        cmd[3] = (short)w;
        cmd[4] = (short)v;
        effects.addElement(cmd);
        effectsPending = true;
    }

    /**
     * Copies the event's actors and flags into the statics on every call, even idle ones, so the
     * helpers called later can read them. While step counts down, the method returns false without
     * advancing a phase. Otherwise screen state 12 selects the full sequence, and simple selects
     * between the other two. It returns true only on the call where the sequence removes its
     * event.
     */
    public static final boolean runEventStep(GameEvent event, boolean simple) {
        GameMIDlet.canvas.clearInput();
        firstActor = event.target;
        secondActor = event.owner;
        skipFlag = event.skipTurn;
        withNotice = event.silent;
        savedValue = event.value;

        facingLeft = false;
        if (event.target.pixelX < event.owner.pixelX) {
            facingLeft = true;
        } else if (event.target.pixelX == event.owner.pixelX && event.target.tier != 2) {
            facingLeft = true;
        }

        // The short-circuit keeps a step of 0 from being decremented to -1. It only waits when the
        // decremented value is still above 0.
        if ((event.step > 0) && (--event.step > 0)) {
            waitTicks = event.step;
            return false;
        }

        if (GameCanvas.screenState == 12) {
            return runFullSequence(event);
        }

        if (simple) {
            return runSimpleSequence(event);
        }
        return runNormalSequence(event);
    }

    /**
     * Phase 3 waits until effectsPending is false. Phase 5 sets step 2, which gives one idle call
     * before phase 6 removes the event.
     */
    public static final boolean runSimpleSequence(GameEvent event) {
        switch (event.count) {
            case 0:
                inTransition = true;
                GameCanvas.dialogOpen = false;
                event.count++;
                break;
            case 1:
                event.count++;
                break;
            case 2:
                animating = false;
                addEffect(12, secondActor.pixelX, secondActor.pixelY + 16, 0);
                event.count++;
                break;
            case 3:
                if (!effectsPending) {
                    event.count++;
                }
                break;
            case 4:
                event.count++;
                break;
            case 5:
                event.target.pose = 0;
                event.owner.pose = 0;
                setStep(event, 2);
                event.count++;
                break;
            default:
                events.removeElement(event);
                return true;
        }
        return false;
    }

    /**
     * Phase 1 sets step 5, which gives four idle calls before phase 2 queues the sprite effect.
     * Phase 4 waits two idle calls and phase 5 waits one before removal.
     */
    public static final boolean runNormalSequence(GameEvent event) {
        switch (event.count) {
            case 0:
                inTransition = true;
                GameCanvas.dialogOpen = false;
                if (GameCanvas.blinkOn) {
                    event.target.pose = 0;
                } else {
                    event.target.pose = 1;
                }
                event.count++;
                break;
            case 1:
                animating = event.silent;
                setPhaseAttack(event, 5);
                event.count++;
                break;
            case 2:
                animating = false;
                event.target.pose = 3;
                queueSpriteCommand(event);
                event.count++;
                break;
            case 3:
                if (!effectsPending) {
                    event.count++;
                }
                break;
            case 4:
                event.target.pose = 2;
                setStep(event, 3);
                event.count++;
                break;
            case 5:
                event.target.pose = 0;
                event.owner.pose = 0;
                setStep(event, 2);
                event.count++;
                break;
            default:
                events.removeElement(event);
                return true;
        }
        return false;
    }

    /**
     * The attacker is whichever actor is not tier 2. When neither is tier 2, firstActor attacks,
     * and when both are, nothing happens. An attacker at level 19 gains nothing.
     */
    public static final void resolveCombat() {
        Unit attacker = null;
        Unit defender = null;
        if (!battleActive) {
            return;
        }

        if ((firstActor.tier == 2) && (secondActor.tier == 2)) {
            return;
        }

        if (firstActor.tier == 2) {
            attacker = secondActor;
            defender = firstActor;
        } else if (secondActor.tier == 2) {
            attacker = firstActor;
            defender = secondActor;
        } else {
            attacker = firstActor;
            defender = secondActor;
        }

        if (attacker.level == 19) {
            return;
        }

        int total = 0;
        int gained;
        if (!attacker.isCure() && !attacker.isRevive()) {
            gained = Unit.getExperiencePercent(attacker, defender, fastMode);
        } else {
            // For cure or revive attackers, the gain is summed over GameCanvas.candidateList: the
            // full percent for units at hp 0 or below and half the percent for the others. For
            // example, a downed unit worth 30 and a living one worth 20 give 30 + 10 = 40.
            for (int i = 0; i < GameCanvas.candidateList.size(); i++) {
                Unit unit;
                if ((unit = (Unit)GameCanvas.candidateList.elementAt(i)).hp <= 0) {
                    total += Unit.getExperiencePercent(attacker, unit, true);
                } else {
                    total += Unit.getExperiencePercent(attacker, unit, false) / 2;
                }
            }

            // The sum is capped at 199.
            if (total >= 199) {
                total = 199;
            }
            gained = total;
        }

        // Example: gained 10 gives share 2, gained 3 gives share 1, and gained 0 gives share 0.
        int share = gained / 4;
        if (gained != 0 && share < 1) {
            share = 1;
        }

        // Example: spare 80 plus gained 35 gives rest 15 and a level-up. Only the command carries
        // rest; attacker.spare is not written here.
        int rest = (attacker.spare + gained) % 100;
        if (attacker.spare + gained >= 100) {
            levelUp = true;
        } else {
            levelUp = false;
        }

        // Opcode 5 carries rest, gained, 0, share and the attacker's typeId.
        Unit.setSelected(attacker);
        addCommand(5, rest, gained, 0, share, attacker.typeId);
        if (levelUp) {
            attacker.level++;
            // A pending class change with jobId 2 queues a text message, stores the attacker in
            // Unit.homeUnit and skips the stat roll. The level has already been raised by then.
            if (attacker.hasPendingClassChange(true) && attacker.jobId == 2) {
                addTextCommand(6, new StringBuffer().append(attacker.displayName).
                                               append(TextTable.getText(54)).toString(),
                               2, 1, 16777215, 16776960);
                Unit.homeUnit = attacker;
                return;
            }
            addRollCommand(2, attacker, false);
        }
    }

    /**
     * Phase 0 repeats until tickAnimation pushes count to 1. A nonzero kind jumps from phase 1 to
     * phase 4, skipping retreat and dash, and from phase 6 to phase 8, skipping the second
     * retreat. Phase 8 swaps the positions and waits five idle calls, then the default case
     * removes the event.
     */
    public static final boolean runFullSequence(GameEvent event) {
        switch (event.count) {
            case 0:
                tickAnimation(event);
                break;
            case 1:
                animating = event.silent;
                setPhaseAttack(event, 5);
                event.count++;
                if (event.kind != 0) {
                    event.count += 2;
                }
                break;
            case 2:
                animating = false;
                setPhaseRetreat(event, 1);
                event.count++;
                break;
            case 3:
                animating = false;
                setPhaseDash(event, 2);
                event.count++;
                break;
            case 4:
                animating = false;
                event.target.pose = 3;
                queueSpriteCommand(event);
                event.count++;
                break;
            case 5:
                if (!effectsPending) {
                    event.count++;
                }
                break;
            case 6:
                event.target.pose = 2;
                setStep(event, 3);
                event.count++;
                if (event.kind != 0) {
                    event.count++;
                }
                break;
            case 7:
                setPhaseRetreat(event, 1);
                event.count++;
                break;
            case 8:
                swapPositionsAndStep(event, 6);
                event.count++;
                break;
            default:
                events.removeElement(event);
                return true;
        }
        return false;
    }

    public static final void loadLevelTable(boolean keep) {
        // With keep set, rows already fired stay fired, so the new table must list rows in the
        // same order. A stage outside 0 to 9 keeps the previous table.
        if (!keep) {
            firedMask = 0;
        }

        // Rule type 1 rows award amount × 1000 points, and type 0 rows hand out item id amount, as
        // applyTableRule shows.
        switch (GameCanvas.stage) {
            case 0:
                byte[][] table = new byte[][] {
                    {1, 2, 3, 3},
                    {0, 7, 3, 25},
                    {0, 15, 11, 29},
                    {0, 15, 12, 52}
                };
                // Barrier tiles match the cells that tryTriggerCell checks for each stage.
                Unit.spawnBarrier(7, 3, (byte)1);
                treasureTable = table;
                break;
            case 1:
                byte[][] table1 = new byte[][] {
                    {0, 3, 3, 9},
                    {0, 4, 3, 51},
                    {0, 8, 2, 37},
                    {1, 14, 4, 5},
                    {0, 16, 4, 19},
                    {0, 8, 8, 54},
                    {0, 1, 11, 43},
                    {0, 2, 11, 47},
                    {0, 17, 15, 53}
                };
                Unit.spawnBarrier(16, 4, (byte)1);
                treasureTable = table1;
                break;
            case 2:
                byte[][] table2 = new byte[][] {
                    {0, 6, 9, 52},
                    {0, 12, 14, 38},
                    {0, 8, 15, 55},
                    {0, 15, 14, 40},
                    {0, 15, 5, 53}
                };
                Unit.spawnBarrier(12, 14, (byte)1);
                treasureTable = table2;
                break;
            case 3:
                treasureTable = new byte[][] {
                    {0, 3, 0, 53},
                    {0, 7, 14, 44},
                    {0, 22, 10, 50},
                    {1, 21, 12, 5},
                    {0, 23, 13, 56},
                    {0, 8, 4, 48},
                    {0, 14, 8, 49},
                    {0, 0, 0, 39}
                };
                break;
            case 4:
                treasureTable = new byte[][] {
                    {0, 10, 1, 20},
                    {0, 3, 7, 51},
                    {0, 16, 7, 47},
                    {0, 17, 7, 48},
                    {0, 16, 8, 49},
                    {0, 18, 19, 46},
                    {0, 19, 19, 45}
                };
                break;
            case 5:
                byte[][] table3 = new byte[][] {
                    {0, 14, 2, 7},
                    {0, 0, 1, 34},
                    {0, 7, 6, 45},
                    {0, 7, 7, 44}
                };
                Unit.spawnBarrier(14, 2, (byte)1);
                treasureTable = table3;
                break;
            case 6:
                treasureTable = new byte[][] {
                    {0, 1, 16, 45},
                    {0, 7, 16, 43}
                };
                break;
            case 7:
                treasureTable = new byte[][] {
                    {1, 5, 3, 100}
                };
                break;
            case 8:
                treasureTable = new byte[][] {
                    {0, 9, 13, 44}
                };
                break;
            case 9:
                byte[][] table4 = new byte[][] {
                    {0, 0, 7, 46},
                    {0, 0, 18, 8},
                    {0, 15, 15, 48},
                    {0, 15, 17, 47}
                };
                Unit.spawnBarrier(0, 18, (byte)1);
                treasureTable = table4;
        }
    }

    /**
     * Only the first row on the unit's tile counts. A row that has already fired stops the search
     * even if a later row has the same tile. An item row whose item could not be placed stays
     * unfired, so it can be tried again on a later visit.
     */
    public static final void applyTableRule(Unit unit) {
        for (int index = 0; index < treasureTable.length; index++) {
            byte ruleType = treasureTable[index][0];
            byte tileX = treasureTable[index][1];
            byte tileY = treasureTable[index][2];
            byte amount = treasureTable[index][3];

            if (unit.gridX != tileX || unit.gridY != tileY) {
                continue;
            }

            if (isRuleUnfired(index)) {
                if (ruleType == 1) {
                    // Example: amount 5 adds 5000 points. Amount 100 adds 100000.
                    addScore(amount * 1000);
                    markRuleFired(index);
                    return;
                }

                if (tryApplyItem(unit, amount)) {
                    markRuleFired(index);
                    return;
                }
                return;
            }
            break;
        }
    }

    /**
     * Bit index of firedMask is clear.
     */
    private static final boolean isRuleUnfired(int index) {
        if ((firedMask & (1 << index)) == 0) {
            return true;
        }
        return false;
    }

    private static final void markRuleFired(int index) {
        firedMask |= 1 << index;
    }

    public static final void addScore(int points) {
        // Points are added to Unit.gold and announced with one text command that shows the number.
        Unit.gold += points;
        addTextCommand(6, new StringBuffer().append(TextTable.getText(55)).append(
                          String.valueOf(points)).append(TextTable.getText(56)).
                          toString(), 2, 0, 16777215, 16776960);
    }

    public static final boolean tryApplyItem(Unit unit, byte item) {
        boolean stored = false;

        boolean added;
        // Item ids 41 and up are perks. Only when adding fails is addStoreItem tried. Returns
        // false only when neither succeeds.
        if (item >= 41) {
            added = unit.addPerk(item);
        } else {
            added = unit.addItem(item);
        }

        if (!added) {
            stored = Unit.addStoreItem(item);
        }

        if (!added && !stored) {
            // When neither the unit nor the store can take the item, a failure message is queued
            // in white.
            addTextCommand(6, TextTable.getText(59, TextTable.getText(45)), 2, 0, 16777215, 16777215);
            return false;
        }

        if (added) {
            // The item's name comes from text id 166 + item.
            addTextCommand(6, new StringBuffer().append(TextTable.getText(55)).append(
                              TextTable.getText(166 + item)).toString(), 2, 0, 16777215, 16776960);
        }

        if (stored) {
            addTextCommand(6, new StringBuffer().append(TextTable.getText(55)).append(
                              TextTable.getText(166 + item)).append("\n").append(TextTable.getText(57)).
                              append("，").append(TextTable.getText(58, TextTable.getText(45))).toString(),
                              12, 0, 16777215, 16776960);
        }

        return true;
    }

    public static final boolean isDoneBit(int bit) {
        if ((doneMask & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * GameCanvas.lastState is written only the first time a bit is set. Marking a bit again
     * changes nothing.
     */
    public static final void markDoneBit(int bit) {
        if (isDoneBit(bit)) {
            return;
        }
        GameCanvas.lastState = bit;
        doneMask |= 1 << bit;
    }

    private static final boolean isCellFree(int index) {
        if ((usedMask & (1 << index)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when cells is null or the tile is not special terrain. The first free cell on
     * the tile returns true. With dryRun set, it only reports this, with no dialog and no marking.
     * A cell that is already used is skipped, so the result is false unless another entry matches.
     * The five fixed tiles show their stage's dialog before the cell is marked.
     */
    public static final boolean tryTriggerCell(int x, int y, boolean dryRun) {
        if (cells == null) {
            return false;
        }

        if (!GameCanvas.isSpecialTerrain(x, y)) {
            return false;
        }

        for (int index = 0; index < cells.length; index++) {
            byte cellX = cells[index][0];
            byte cellY = cells[index][1];
            if (cellX != x || cellY != y) {
                continue;
            }

            if (isCellFree(index)) {
                if (!dryRun) {
                    if (GameCanvas.stage == 0 && cellX == 7 && cellY == 3) {
                        GameMIDlet.canvas.showDialog(19, 13);
                    }
                    if (GameCanvas.stage == 1 && cellX == 16 && cellY == 4) {
                        GameMIDlet.canvas.showDialog(19, 28);
                    }
                    if (GameCanvas.stage == 2 && cellX == 12 && cellY == 14) {
                        GameMIDlet.canvas.showDialog(19, 46);
                    }
                    if (GameCanvas.stage == 5 && cellX == 14 && cellY == 2) {
                        GameMIDlet.canvas.showDialog(19, 79);
                    }
                    if (GameCanvas.stage == 9 && cellX == 0 && cellY == 18) {
                        GameMIDlet.canvas.showDialog(19, 106);
                    }
                    markCellUsed(index);
                }
                return true;
            }
        }

        return false;
    }

    private static final void markCellUsed(int index) {
        usedMask |= 1 << index;
    }

    /**
     * Scans rows in the outer loop, so cells is in row-major order. usedMask bits refer to that
     * order, which means keep is only meaningful when the terrain layout is unchanged. Coordinates
     * are stored as bytes.
     */
    public static final void rebuildCellList(boolean keep) {
        if (!keep) {
            usedMask = 0;
        }

        Vector list = new Vector();

        for (int row = 0; row < GameCanvas.mapRows; row++) {
            for (int col = 0; col < GameCanvas.mapCols; col++) {
                if (GameCanvas.isSpecialTerrain(col, row)) {
                    list.addElement(new byte[] {
                                        (byte)col, (byte)row
                                    });
                }
            }
        }

        // An empty scan sets cells to null rather than to an empty array. tryTriggerCell checks
        // for that null.
        if (list.size() <= 0) {
            cells = null;
            return;
        }

        cells = new byte[list.size()][];
        list.copyInto(cells);
    }

    /**
     * The field order must match the stage file byte for byte (see README). Unit ids that find no
     * unit, such as -1, leave target or owner null, so Unit.load must come first.
     */
    public static final void load(DataInputStream in) throws Exception {
        // The count is a signed byte, so a negative value loads no events.
        int cnt = in.readByte();
        for (int i = 0; i < cnt; i++) {
            // Java evaluates the arguments left to right, so the stream order is type byte, delay
            // short, count short, then target id byte.
            GameEvent event = new GameEvent(in.readByte(), in.readShort(), in.readShort(),
                                            Unit.findById(in.readByte()));
            event.owner = Unit.findById(in.readByte());
            event.shortArg = in.readShort();
            event.byteArg1 = in.readByte();
            event.byteArg2 = in.readByte();
            event.byteArg3 = in.readByte();
            event.byteArg4 = in.readByte();
            event.spread = in.readShort();
            event.areaX = in.readByte();
            event.areaY = in.readByte();
            event.areaWidth = in.readByte();
            event.areaHeight = in.readByte();
            event.mode = in.readByte();
            event.cycleLength = in.readByte();
            event.checkStep = in.readByte();
            event.deltaMain = in.readByte();
            event.deltaCross = in.readByte();
            events.addElement(event);
        }
    }

    /**
     * Only the four vectors and the two actors are cleared. The masks, cells, treasureTable and
     * flags keep their values.
     */
    public static final void clearAll() {
        events.removeAllElements();
        finishedEvents.removeAllElements();
        drawCommands.removeAllElements();
        effects.removeAllElements();

        secondActor = null;
        firstActor = null;

        System.gc();
    }
}
