/*
 * Test helper that sets up MicroEmulator's default device once per JVM, so that Font and the other
 * lcdui classes work with no window. The EmulatorContext gives a no-UI display, J2SE input,
 * display and fonts, and resources from the test classpath. Each startStage resets the game's
 * static state, namely units, events, both masks, stage, turn, dialog and screen state, then loads
 * stage 0 into a new canvas kept in GameMIDlet.canvas, as startApp does. Because all game state is
 * static, each test calls it before touching units or events.
 */
import java.io.InputStream;
import java.util.ArrayList;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default device, set up once as its Headless start does, and a
 * fresh game on stage 0, made and loaded as GameMIDlet.startApp does.
 */
public final class Phone {
    private static boolean ready;

    public static GameCanvas startStage() throws Exception {
        // The ready flag keeps device setup to the first call; later tests reuse the same device.
        if (!ready) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Emulator resource lookups resolve from the test classpath, where the stage and
                // text files sit.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            ready = true;
        }
        // The reset comes before loading, so no unit, event, mask bit or open dialog from an
        // earlier test carries into stage 0.
        Unit.resetAll(true);
        GameEvent.clearAll();
        GameEvent.firedMask = 0;
        GameEvent.doneMask = 0;
        GameCanvas.stage = 0;
        GameCanvas.turn = 0;
        GameCanvas.dialogOpen = false;
        GameCanvas.screenState = 0;
        GameMIDlet.canvas = new GameCanvas();
        GameMIDlet.canvas.loadStage();
        return GameMIDlet.canvas;
    }

    /** Ticks the canvas until it has shown and taken off every queued draw command. */
    public static void showCommands(GameCanvas canvas) {
        // A command left alone is taken off after 15 ticks, so 200 ticks cover about thirteen; the
        // cap turns a queue that never drains into a failed assertion instead of a hang.
        for (int i = 0; i < 200 && GameEvent.drawCommands.size() > 0; i++) {
            canvas.tick();
        }
        org.junit.Assert.assertEquals(0, GameEvent.drawCommands.size());
    }

    /** The eight stats in the order of a roll command's gains. */
    public static byte[] stats(Unit u) {
        // Same order as writeBack adds a roll's gains, cmd[1] to cmd[8].
        return new byte[] {u.attack, u.defense, u.speed, u.accuracy, u.magic, u.luck, u.maxHp, u.moveRange};
    }
}
