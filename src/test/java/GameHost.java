import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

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
            writeTestScenes();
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

    /**
     * Test scenes: each file scenes/N.txt under the test resources becomes scene N. They go into a
     * scene.dat on the test class path, after the game's own scenes and in name order, before the
     * game starts.
     */
    private static void writeTestScenes() {
        try {
            File dir = new File(GameHost.class.getResource("/scenes").toURI());
            DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/scene.dat"));
            in.readShort();
            int count = in.readShort();
            String[] names = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] name = new byte[in.readByte()];
                in.readFully(name);
                names[i] = new String(name, "UTF-8");
            }
            byte[][] blobs = new byte[count][];
            for (int i = 0; i < count; i++) {
                blobs[i] = new byte[-in.readInt() + in.readInt()];
            }
            for (int i = 0; i < count; i++) {
                in.readFully(blobs[i]);
            }
            in.close();
            File[] files = dir.listFiles();
            Arrays.sort(files);
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir.getParentFile(), "scene.dat")));
            out.writeShort(65);
            out.writeShort(count + files.length);
            DataOutputStream offsets = new DataOutputStream(table);
            for (int i = 0; i < count + files.length; i++) {
                String name = i < count ? names[i] : files[i - count].getName().replace(".txt", "");
                byte[] blob = i < count ? blobs[i] : read(files[i - count]);
                byte[] nameBytes = name.getBytes("UTF-8");
                out.writeByte(nameBytes.length);
                out.write(nameBytes);
                offsets.writeInt(data.size());
                data.write(blob);
                offsets.writeInt(data.size());
            }
            out.write(table.toByteArray());
            out.write(data.toByteArray());
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] bytes = new byte[(int) file.length()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    /** From the field, goes to scene id at the village's start, as a script's setScene and return do. */
    static void toScene(int id) {
        waitMode(7, 10000);
        GameCanvas2.setPendingPosition(224, 240, 2, true);
        GameCanvas2.requestScene(id);
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas2.currentScene != id || GameCanvas.screenMode != 7) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + id + " not reached");
            }
            frames(1);
        }
    }

    /** From the title menu, starts a new game and waits for the field. */
    static void newGame() {
        startToTitle();
        press(RIGHT);
        press(OK);
        waitMode(7, 20000);
        // keys are dropped for the field's first painted frames (GameCanvas.keyDelay)
        frames(10);
    }

    static void press(int key) {
        // held for a frame, as a player's press is: the field reads keys in its update, and a longer
        // hold walks on
        hold(key, 1);
    }

    /** Holds the key down for about n frames, as a player walks on. */
    static void hold(int key, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        display.keyPressed(key);
        frames(n);
        display.keyReleased(key);
        frames(5);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses the key until the mode is reached, as a player pages through texts. */
    static void pressUntil(int key, int mode) {
        for (int i = 0; i < 40 && GameCanvas.screenMode != mode; i++) {
            press(key);
        }
        waitMode(mode, 1000);
    }

    /** Answers a talk with OK, taking each first choice, until the event has ended. */
    static void answer() {
        for (int i = 0; i < 60 && !(GameCanvas.screenMode == 7 && SceneLoader.ready); i++) {
            press(OK);
        }
        waitMode(7, 1000);
        // keys are dropped while the last toast's key lock runs down
        frames(20);
    }

    /** Waits about n frames. */
    static void frames(int n) {
        try {
            Thread.sleep(n * 50L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the steps and returns what they printed to stderr. */
    static String errorsWhile(Runnable steps) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            steps.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    static void waitMode(int mode, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameMIDlet.instance == null || GameCanvas.instance == null || GameCanvas.screenMode != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached; mode is " + GameCanvas.screenMode);
            }
            frames(1);
        }
    }
}
