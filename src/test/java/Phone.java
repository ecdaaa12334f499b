import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMidlet the way the program runs, in the emulator (headless) through its MIDlet class
 * loader, presses its keys and reads what the game shows. Record stores are files under a home of
 * the test's own, so they outlast a restart.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object midlet;
    final Object canvas;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        this.canvas = get(midlet, "gameCanvas");
    }

    /** Starts the game and waits for the sound prompt. */
    static Phone start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            System.setProperty("phone.home", Files.createTempDirectory("phone").toString());
        }
        System.setProperty("user.home", System.getProperty("phone.home"));
        // What a MIDP 2.0 phone answers; the emulator leaves it to the JVM.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("javax.sound.midi.Synthesizer", "SilentSynthesizer");
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--rms", "file", "MainMidlet", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitFor(10);
        // The emulator's Timer thread can miss a task scheduled just as it starts, and then sleeps
        // until the next schedule call. The game schedules once, so wake it as that call would.
        Object tasks = get(get(phone.canvas, "timer"), "tasks");
        while (phone.num("frame") == 0) {
            synchronized (tasks) {
                tasks.notifyAll();
            }
            Thread.sleep(20);
        }
        return phone;
    }

    /** Starts the game and goes through the sound prompt (sound on) and the title to the menu. */
    static Phone toMenu() throws Exception {
        Phone phone = start();
        phone.press(LEFT_SOFT);
        phone.waitFor(11);
        phone.tick(3);
        phone.press('#');
        phone.waitFor(12);
        return phone;
    }

    /** From the menu: down n times, then select, and wait for the screen it opens. */
    void open(int downs, int screen) throws Exception {
        for (int i = 0; i < downs; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(screen);
    }

    /** From the menu: the settings at preset 1 (difficulty 1, speed 2), then a round. */
    void startRound() throws Exception {
        open(0, 89);
        press(LEFT);
        press(LEFT_SOFT);
        waitFor(90);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /** A key press and its release, then two timer ticks. */
    void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        tick(2);
    }

    void hold(int keyCode) {
        display().keyPressed(keyCode);
    }

    void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Waits about n ticks of the game's 83 ms timer. */
    void tick(int n) throws InterruptedException {
        Thread.sleep(83L * n + 20);
    }

    /** Waits until the canvas shows a screen and its slide is over. */
    void waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num("screen") != screen || (Boolean) get(canvas, "slide")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + num("screen") + " instead of " + screen);
            }
            Thread.sleep(20);
        }
        tick(1);
    }

    Object current() {
        return display().getCurrent();
    }

    /** The public goToScreen the game itself calls. */
    void goToScreen(int screen) throws Exception {
        canvas.getClass().getMethod("goToScreen", int.class).invoke(canvas, screen);
        waitFor(screen == 80 ? 51 : screen);
    }

    int num(String field) throws Exception {
        return ((Number) get(canvas, field)).intValue();
    }

    Object field(String name) throws Exception {
        return get(canvas, name);
    }

    /** A member of a class the MIDlet loaded, by name. */
    Object type(String className, String name) throws Exception {
        Class<?> c = Class.forName(className, true, canvas.getClass().getClassLoader());
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        field(canvas.getClass(), name).set(canvas, value);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Ends the MIDlet the way the emulator does. */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
    }
}
