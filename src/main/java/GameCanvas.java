import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen. paint is a plain stand-in for the missing art: tiles, units, effects and
 * popups are drawn as shapes and text.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** The turn number. */
    public static int turn;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean blinkOn;
    /** 12 on the battle screen. */
    public static int screenState;
    public static boolean dialogOpen;
    /** The units that a cure or revive covers. */
    public static Vector candidateList = new Vector();
    /** The stage number, 0..9. */
    public static int stage;
    public static int lastState;
    /** The option picked in the class-change menu. */
    public static int selectedOption;
    public static int command;
    public static int mapCols;
    public static int mapRows;
    // Rows of tile codes, map[y][x].
    public static byte[][] map;
    public static int viewX;
    public static int viewY;
    public static Vector secondaryText = new Vector();
    // Blank placeholders: the sprite and portrait art is missing.
    public static byte[][] weaponSprites = new byte[6][0];
    public static byte[][] portraits = new byte[4][0];
    // The tile where a barrier stands; rebuildCellList lists these cells.
    public static final byte BARRIER_TILE = 8;
    // Dodge bonus per tile code: 0 plain, 1 road, 2 forest, 3 hill, 4 water, 5 wall, 6 fort,
    // 7 castle, 8 barrier.
    private static final byte[] terrainBonuses = {0, 0, 15, 10, 0, 0, 20, 30, 0};
    /**
     * Indexed by tile code, like terrainBonuses; a code outside 0..8 throws in paint.
     */
    private static final int[] tileColors = {0x60b040, 0xc8b070, 0x207020, 0x908050, 0x3060d0,
                                             0x505050, 0xa06030, 0xe0e0e0, 0x800080};
    private static final Random random = new Random();
    /**
     * Without a key, a draw command stays 15 ticks, about 1.5 s at 100 ms a tick.
     */
    private static final int commandTicks = 15;
    private String dialogName;
    private Vector dialogLines;
    private int key;
    private int shownTicks;
    // The loop's thread; the loop ends when this is no longer it.
    private Thread loop;

    /**
     * The size is read once; centerView, showDialog and paintBox use these static copies.
     */
    public GameCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Reads /stage{stage}.dat: the map's size and tiles, the units, then the events.
     */
    public final void loadStage() throws Exception {
        DataInputStream in = new DataInputStream(
            getClass().getResourceAsStream(new StringBuffer().append("/stage").append(stage).
                                           append(".dat").toString()));
        // Sizes are signed bytes, so at most 127 columns or rows.
        mapCols = in.readByte();
        mapRows = in.readByte();
        map = new byte[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            // Each row is mapCols bytes; a file that ends early throws EOFException.
            in.readFully(map[row]);
        }
        // Units and then events follow the tiles in the same stream, so this read order is fixed.
        Unit.load(in);
        GameEvent.load(in);
        in.close();
        GameEvent.loadLevelTable(false);
        // Runs after the map is in place, since barrier cells are found on it.
        GameEvent.rebuildCellList(false);
        // The unit in slot 0 starts selected.
        Unit.setSelected(Unit.unitSlots[0]);
    }

    /**
     * A new thread per call; an older thread sees loop changed and leaves at its next check, so
     * start right after stop leaves one loop.
     */
    public final void start() {
        loop = new Thread(this);
        loop.start();
    }

    /**
     * The loop is not interrupted; it ends after its current sleep, at most one tick later.
     */
    public final void stop() {
        loop = null;
    }

    /**
     * About ten ticks a second: one tick, one finished paint, then 100 ms of sleep. An interrupt
     * ends the loop.
     */
    public void run() {
        while (loop == Thread.currentThread()) {
            tick();
            repaint();
            // Blocks until this tick's frame is painted, so tick never changes state under a paint
            // that is still drawing.
            serviceRepaints();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Order matters: the key is read first, then the effect queue, then the draw commands, then
     * events, so a press is used by one step at most.
     */
    public final void tick() {
        blinkOn = !blinkOn;
        // A key closes the dialog, or else takes off the shown popup.
        boolean pressed = key != 0;
        key = 0;
        if (pressed && dialogOpen) {
            dialogOpen = false;
            pressed = false;
        }

        // The effect painted last tick has been shown.
        if (GameEvent.effects.size() > 0) {
            // paint draws only effect 0, so one effect leaves per tick; serviceRepaints in run
            // ensures it was painted before it goes.
            GameEvent.effects.removeElementAt(0);
        }
        // effectsPending stays set until the queue is empty.
        if (GameEvent.effects.size() == 0) {
            GameEvent.effectsPending = false;
        }

        // While a dialog is open, draw commands wait. Otherwise a command leaves on a press or
        // after commandTicks ticks; shownTicks counts only unpressed ticks.
        if (!dialogOpen && drawCommandShown() && (pressed || ++shownTicks >= commandTicks)) {
            // The values must reach the unit before the command leaves, because paint shows the
            // command first.
            writeBack((short[])GameEvent.drawCommands.elementAt(0));
            GameEvent.drawCommands.removeElementAt(0);
            shownTicks = 0;
        }

        // Every queued event runs once; a dialog that opens holds the rest.
        GameEvent[] queued = new GameEvent[GameEvent.events.size()];
        GameEvent.events.copyInto(queued);
        for (int i = 0; i < queued.length && !dialogOpen; i++) {
            GameEvent.runEvent(queued[i]);
        }
        for (int i = 0; i < GameEvent.finishedEvents.size(); i++) {
            GameEvent.events.removeElement(GameEvent.finishedEvents.elementAt(i));
        }
        GameEvent.finishedEvents.removeAllElements();
    }

    // A slide's new hp, an experience command's rest and a roll's gains go to their unit as the
    // command is taken off; the roll is for the unit that resolveCombat takes as the attacker.
    private static final void writeBack(short[] cmd) {
        if (cmd[0] == 8) {
            GameEvent.secondActor.hp = (byte)cmd[5];
        } else if (cmd[0] == 5) {
            // For {5, 5, 15, 0, 3, 0}, unit 0 gets spare 5.
            Unit.findById(cmd[5]).spare = (byte)cmd[1];
        } else if (cmd[0] == 2) {
            // When the first actor is on the enemy side the gains go to the second actor. For
            // example, an enemy attacking a squire levels the squire.
            Unit unit = GameEvent.firstActor.tier == 2 ? GameEvent.secondActor : GameEvent.firstActor;
            // cmd[1..8] are in the order of Phone.stats. Each += on a byte field narrows the sum
            // back to a byte.
            unit.attack += cmd[1];
            unit.defense += cmd[2];
            unit.speed += cmd[3];
            unit.accuracy += cmd[4];
            unit.magic += cmd[5];
            unit.luck += cmd[6];
            unit.maxHp += cmd[7];
            unit.moveRange += cmd[8];
        }
    }

    private static final boolean drawCommandShown() {
        return GameEvent.drawCommands.size() > 0;
    }

    /**
     * Only the last key before a tick is kept; code 0 counts as no press.
     */
    protected void keyPressed(int keyCode) {
        key = keyCode;
    }

    public final void clearInput() {
        key = 0;
    }

    /**
     * An unknown unit id gives an empty name. Width 8 less than the screen leaves the 4 px margin
     * paintBox draws at.
     */
    public final void showDialog(int unitId, int textId) {
        Unit unit = Unit.findById(unitId);
        dialogName = unit == null ? "" : unit.displayName;
        dialogLines = wrap(TextTable.getText(textId), screenWidth - 8);
        dialogOpen = true;
    }

    /**
     * Replaces the earlier text rather than adding to it.
     */
    public static final void setSecondaryText(String text, int width) {
        secondaryText = wrap(text, width);
    }

    public static final void setCommand(int c) {
        command = c;
    }

    /**
     * Breaks text into lines that fit width, at a space where the line has one and at '\n'.
     */
    private static final Vector wrap(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // Always yields at least one line; empty text gives one empty line, and a trailing '\n'
        // gives a last empty line.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            // Length above 1 keeps a single too-wide character on its line instead of adding an
            // empty one.
            if (font.stringWidth(line.toString()) > width && line.length() > 1) {
                String s = line.toString();
                int cut = s.lastIndexOf(' ');
                // With no space, or a space only at 0, the last character moves to the next line.
                if (cut <= 0) {
                    cut = s.length() - 1;
                }
                lines.addElement(s.substring(0, cut));
                line.setLength(0);
                // A space at the cut is dropped. For example, if "ab c" is too wide, "ab" is kept
                // and "c" carries over.
                line.append(s.substring(s.charAt(cut) == ' ' ? cut + 1 : cut));
            }
        }
        lines.addElement(line.toString());
        return lines;
    }

    /**
     * Both ends are included: (1, 3) gives 1, 2 or 3. max below min makes nextInt throw
     * IllegalArgumentException.
     */
    public static final int randomRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Moves the view so that the pixel point is in the middle of the screen, kept inside the map.
     */
    public static final void centerView(int px, int py) {
        // Tiles are 16 px and +8 centres on the tile. Example: screen 240, 20 columns (320 px), px
        // 160 gives 160 + 8 - 120 = 48, under the cap 80. On a map narrower than the screen the
        // cap is negative and max gives 0.
        viewX = Math.max(0, Math.min(px + 8 - screenWidth / 2, mapCols * 16 - screenWidth));
        viewY = Math.max(0, Math.min(py + 8 - screenHeight / 2, mapRows * 16 - screenHeight));
    }

    /**
     * Cells outside the map read as tile 0.
     */
    public static final int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return 0;
        }
        return map[y][x];
    }

    public static final boolean isSpecialTerrain(int x, int y) {
        return tileAt(x, y) == BARRIER_TILE;
    }

    public static final int terrainBonus(int tile) {
        // tile must be 0..8.
        return terrainBonuses[tile];
    }

    /**
     * Tier 2 is the enemy side; every other tier is the player's.
     */
    public static final boolean isFriendly(Unit a, Unit b) {
        // Two tier-2 units count as friendly.
        return (a.tier == 2) == (b.tier == 2);
    }

    /**
     * Drawn back to front: tiles, units, the player's cursor, the current effect, then any box on
     * top.
     */
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                g.setColor(tileColors[map[row][col]]);
                g.fillRect(col * 16 - viewX, row * 16 - viewY, 16, 16);
            }
        }

        // unitSlots is null before a stage loads; inactive slots are not drawn.
        for (int i = 0; Unit.unitSlots != null && i < Unit.unitSlots.length; i++) {
            Unit unit = Unit.unitSlots[i];
            if (unit.active) {
                g.setColor(unit.tier == 2 ? 0xd02020 : 0x2040e0);
                g.fillRoundRect(unit.pixelX - viewX + 2, unit.pixelY - viewY + 2, 12, 12, 6, 6);
            }
        }
        g.setColor(0xffff00);
        // Width 15 covers 16 px, since drawRect spans width + 1.
        g.drawRect(Unit.player.pixelX - viewX, Unit.player.pixelY - viewY, 15, 15);

        if (GameEvent.effects.size() > 0) {
            short[] effect = (short[])GameEvent.effects.elementAt(0);
            g.setColor(0xffffff);
            // A 16 px circle centred 8 px above the effect's point.
            g.drawArc(effect[1] - viewX - 8, effect[2] - viewY - 16, 16, 16, 0, 360);
        }

        if (dialogOpen) {
            // One row more than the lines for the name, with the box's bottom 4 px above the
            // screen's.
            paintBox(g, dialogName, dialogLines, getHeight() - 4 - (dialogLines.size() + 1) * Font.getDefaultFont().getHeight());
        } else if (drawCommandShown()) {
            short[] cmd = (short[])GameEvent.drawCommands.elementAt(0);
            // A notice carries only its code; its text is GameEvent.message.
            if (cmd.length == 4) {
                paintBox(g, GameEvent.message, new Vector(), 4);
            } else if (cmd[0] == 6) {
                paintBox(g, null, secondaryText, 4);
            }
        }
    }

    /**
     * Full screen width with 2 px above and below the rows; the title row is yellow.
     */
    private static final void paintBox(Graphics g, String title, Vector lines, int y) {
        int height = Font.getDefaultFont().getHeight();
        int rows = lines.size() + (title == null ? 0 : 1);
        g.setColor(0x102040);
        g.fillRect(0, y - 2, screenWidth, rows * height + 4);
        g.setColor(0xffffff);
        g.drawRect(0, y - 2, screenWidth - 1, rows * height + 3);
        if (title != null) {
            g.setColor(0xffff00);
            g.drawString(title, 4, y, Graphics.TOP | Graphics.LEFT);
            y += height;
        }
        g.setColor(0xffffff);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String)lines.elementAt(i), 4, y + i * height, Graphics.TOP | Graphics.LEFT);
        }
    }
}
