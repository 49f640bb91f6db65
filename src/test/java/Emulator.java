/*
 * Hosts the MIDlet in this process and gives tests key presses and reflective field reads on
 * Midlet.game. start runs MicroEmulator's Headless on a daemon thread with in-memory record
 * stores, the system class loader and a 240x320 resizable device, then polls until Midlet.game is
 * set. Every other method dereferences that object, so start must come first.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM, and presses keys on the game
 * canvas as the device would send them. Each test class runs in a JVM of its own (pom.xml).
 */
public final class Emulator {
    /**
     * Negative codes are the arrows, FIRE and the soft keys as the canvas receives them; digits
     * and '*' are passed as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet once and waits for the title menu. */
    public static Game start() throws Exception {
        // Later calls skip the launch and only wait for the title.
        if (Midlet.game == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "320", "Midlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            // Up to 100 polls of 100 ms (10 s) for the MIDlet to publish its Game.
            for (int i = 0; i < 100 && Midlet.game == null; i++) {
                Thread.sleep(100);
            }
        }
        waitFor("screenState", 1);
        return Midlet.game;
    }

    /** A press and release, with a game tick on each side. */
    public static void press(int code) throws Exception {
        Midlet.game.keyPressed(code);
        Thread.sleep(150);
        Midlet.game.keyReleased(code);
        Thread.sleep(150);
    }

    public static void hold(int code, int millis) throws Exception {
        Midlet.game.keyPressed(code);
        Thread.sleep(millis);
        Midlet.game.keyReleased(code);
        Thread.sleep(150);
    }

    public static Object get(Object owner, String name) throws Exception {
        // A Class owner reads a static field with null as the object; any other owner reads a
        // field declared on its own class, since getDeclaredField finds no inherited ones.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(Midlet.game, name)).intValue();
    }

    /** Waits up to 10 seconds for a Game field to take a value. */
    public static void waitFor(String name, int value) throws Exception {
        // 200 polls of 50 ms; if the value never comes it returns silently, and the next step
        // fails instead.
        for (int i = 0; i < 200 && getInt(name) != value; i++) {
            Thread.sleep(50);
        }
    }
}
