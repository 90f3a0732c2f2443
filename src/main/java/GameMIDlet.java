import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start. The canvas has no thread of its own: each paint() is one frame, so the MIDlet
 * repaints it, waits for the paint and sleeps frameDelay, over and over, until exitApp.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    static GameMIDlet instance;
    // 支付页面在发送短信时等待于此
    Object lock = new Object();
    // 每帧的毫秒数：战斗中 60，其余 45
    static int frameDelay = 45;
    static PortalHandler handler = new PortalHandler();
    private static boolean running;
    private GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    public void run() {
        while (running) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    static void exitApp() {
        running = false;
        instance.notifyDestroyed();
    }
}
