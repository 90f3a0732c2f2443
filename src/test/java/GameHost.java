import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the README does, in MicroEmulator's headless entry inside the test JVM, and
 * sends keys through the emulator's display, as its window does. Each test class runs in a JVM of
 * its own, so each starts a new game.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHost() {
    }

    /** Starts the game once and answers the sound prompt, then waits for the title menu. */
    static synchronized void startToTitle() {
        if (GameMIDlet.instance == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory",
                            "--appclassloader", "system", "GameMIDlet" });
                }
            });
            host.setDaemon(true);
            host.start();
            waitMode(-2, 30000);
            press(OK);
        }
        waitMode(2, 30000);
    }

    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        // held for a few frames, as a player's press is: the field reads keys in its update
        display.keyPressed(key);
        frames(3);
        display.keyReleased(key);
        frames(3);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses the key until the mode is reached, as a player pages through texts. */
    static void pressUntil(int key, int mode) {
        for (int i = 0; i < 40 && GameCanvas.mode3 != mode; i++) {
            press(key);
        }
        waitMode(mode, 1000);
    }

    /** Waits about n frames. */
    static void frames(int n) {
        try {
            Thread.sleep(n * 50L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitMode(int mode, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameMIDlet.instance == null || GameCanvas.instance == null || GameCanvas.mode3 != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached; mode is " + GameCanvas.mode3);
            }
            frames(1);
        }
    }
}
