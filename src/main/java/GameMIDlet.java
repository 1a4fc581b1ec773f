/*
 * Runs the game as a MIDlet. The first start makes the canvas and loads its stage; every start
 * shows the canvas and starts its loop, and pause or destroy stops the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {
    public static GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        // Only the first start builds and loads, so a resume after a pause keeps the canvas and
        // its game state.
        if (canvas == null) {
            canvas = new GameCanvas();
            try {
                canvas.loadStage();
            } catch (Exception e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
