import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator's headless mode inside the test JVM. Its classes are loaded
 * by the emulator's MIDlet class loader, as on the phone; state is read and keys are pressed by
 * reflection through that loader.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final ClassLoader loader;
    private final Object canvas;

    private Phone(Object midlet) throws Exception {
        loader = midlet.getClass().getClassLoader();
        canvas = waitFor(() -> get("GloftFAR2", "canvas"), 10000);
    }

    /**
     * Starts the MIDlet with the project's JAD, less the lines that start with one of drop. Record
     * stores are files (under the test JVM's user.home), as on a phone they outlive the MIDlet; a
     * start with keepSaves false deletes the game's store first.
     */
    static Phone start(boolean keepSaves, String... drop) throws Exception {
        Path jad = Files.createTempFile("game", ".jad");
        for(String line : Files.readAllLines(Path.of(System.getProperty("jad")))) {
            boolean keep = true;
            for(String d : drop) {
                keep &= !line.startsWith(d);
            }
            if(keep) {
                Files.writeString(jad, line + "\n", java.nio.file.StandardOpenOption.APPEND);
            }
        }
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "--propertiesjad", jad.toString(), "GloftFAR2"});
        Phone phone = new Phone(waitFor(() -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m != old && m != null && m.getClass().getName().equals("GloftFAR2") ? m : null;
        }, 10000));
        if(!keepSaves) {
            try {
                RecordStore.deleteRecordStore("GR");
            } catch(RecordStoreException ex) {
            }
        }
        return phone;
    }

    /** Runs to the main menu with sound off, the intro timers hurried along. */
    static Phone atMainMenu(String... drop) throws Exception {
        return atMainMenu(false, drop);
    }

    static Phone atMainMenu(boolean keepSaves, String... drop) throws Exception {
        Phone phone = start(keepSaves, drop);
        phone.waitState(19);
        while(phone.state() == 19) {
            phone.set("GameCanvas", "titleTimer", 0L);
            Thread.sleep(50);
        }
        phone.waitState(10);
        phone.press(RIGHT_SOFT);
        phone.waitState(11);
        phone.press('5');
        phone.waitState(12);
        return phone;
    }

    static <T> T waitFor(Callable<T> found, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while(true) {
            T value = found.call();
            if(value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if(System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    private Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    Object get(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    void set(Object obj, String name, Object value) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(obj, value);
    }

    Object call(String className, String name, Object... args) throws Exception {
        for(Method m : loader.loadClass(className).getDeclaredMethods()) {
            if(m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int state() throws Exception {
        return (Integer)get("GameCanvas", "gameState");
    }

    int frame() throws Exception {
        return (Integer)get("GameCanvas", "frameTick");
    }

    void waitState(int state) throws Exception {
        waitFor(() -> state() == state, 20000);
    }

    /** Waits until the game loop has drawn n more frames (the count goes up before each paint). */
    void frames(int n) throws Exception {
        int end = frame() + n + 1;
        waitFor(() -> frame() >= end, 20000);
    }

    /** Calls the canvas's key method with the code; hideNotify and showNotify take none. */
    void key(String method, int code) throws Exception {
        Method m = method.endsWith("Notify") ? canvas.getClass().getDeclaredMethod(method) : canvas.getClass().getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, method.endsWith("Notify") ? new Object[0] : new Object[] {code});
    }

    /** Holds a key for n frames, then lets it go. */
    void hold(int code, int n) throws Exception {
        key("keyPressed", code);
        frames(n);
        key("keyReleased", code);
        frames(1);
    }

    void press(int code) throws Exception {
        hold(code, 2);
    }

    void press(String keys) throws Exception {
        for(char c : keys.toCharArray()) {
            press(c);
        }
    }

    /** Moves down a menu to the item and selects it. */
    void select(int item) throws Exception {
        while((Integer)get("GameCanvas", "menuSelection") != item) {
            press(DOWN);
        }
        press('5');
    }

    /** New game from the main menu, on the given mission: runs until its level is in play. */
    void newGame(int level) throws Exception {
        select(1);
        waitState(16);
        set("GameCanvas", "selectedLevel", level);
        press('5');
        waitState(3);
    }

    /** Exit from the main menu, confirmed: the MIDlet ends. */
    void exit() throws Exception {
        select(7);
        waitState(21);
        key("keyPressed", LEFT_SOFT);
        waitState(-1);
    }

    /**
     * Fills the game's sound slots with players that only keep the state start and stop give them,
     * as there is no sound device here. The game empties a slot when it closes its player.
     */
    void fakeSound() throws Exception {
        Class<?> type = loader.loadClass("javax.microedition.media.Player");
        Object[] players = (Object[])get("GameCanvas", "players");
        for(int i = 0; i < players.length; i++) {
            int[] state = {300};
            players[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if(method.getName().equals("getState")) {
                    return state[0];
                }
                state[0] = method.getName().equals("start") ? 400 : method.getName().equals("stop") ? 300 : state[0];
                return null;
            });
        }
    }

    Object obj(int slot) throws Exception {
        return ((Object[])get("GameObject", "objects"))[slot];
    }

    Object player() throws Exception {
        return get("GameObject", "player");
    }

    int[] pos(Object obj) throws Exception {
        return (int[])get(obj, "pos");
    }

    /** Puts an object at a pixel position. */
    void place(Object obj, int x, int y) throws Exception {
        pos(obj)[0] = x << 8;
        pos(obj)[1] = y << 8;
    }

    String text(int index) throws Exception {
        return ((String[])get("GameCanvas", "strings"))[index];
    }

    /** Ends the game loop without the save it makes on leaving, which would land in the next start's store. */
    void stop() throws Exception {
        set("GameCanvas", "returnMode", -1);
        set("GameCanvas", "gameState", -1);
    }
}
