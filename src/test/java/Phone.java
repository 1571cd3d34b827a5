/*
 * Runs the game MIDlet in a windowless MicroEmulator and gives tests reflective access to
 * GameCanvas statics, game objects, key input and painted frames. start builds an EmulatorContext
 * whose display component paints every repaint request into the shared screen image and counts it
 * in painted; frames and waitFor poll those counters, while get, set, read, write and call all go
 * through field or a reflective method lookup. freeze and thaw take and release the game's
 * paintLocked flag, so tests can edit state or call game methods between two frames. All state is
 * static and shared by every test class in the JVM, so start only boots the emulator once.
 */
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: GTSMIDlet started in MicroEmulator inside the test JVM, with no window. The
 * emulator loads the game's classes in its own class loader, so the game's state is read through
 * reflection. Every repaint is painted into {@link #screen}.
 */
final class Phone {

    /**
     * Key codes handed unchanged to GameCanvas.keyPressed and keyReleased by key, hold and the
     * tests' own press helpers.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /**
     * Same 240x320 size as the resizable device passed to initParams and the area painted in
     * repaintRequest, so pixel coordinates are screen coordinates.
     */
    static final BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    /**
     * Null until start has run; start uses a non-null value to return early, which keeps one
     * MIDlet per JVM.
     */
    static MIDlet midlet;
    /** Frames painted so far. */
    static volatile int painted;
    /**
     * Loaded through the MIDlet's class loader, because a GameCanvas seen by the test's own loader
     * would be a different class with different statics.
     */
    static Class<?> game;
    /**
     * The displayable shown once the title menu is up; call uses it as the receiver for instance
     * methods, and tests compare current() with it to tell the game screen apart from a Form.
     */
    static Object canvas;

    /** Starts the MIDlet once per JVM and waits for the title menu. */
    static synchronized void start() throws Exception {
        if (midlet != null) {
            return;
        }
        final Object[] display = new Object[1];
        // Supplies the emulator's display, input, fonts and resources without opening a window.
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public MutableImage getDisplayImage() {
                    return null;
                }

                // Ignores the requested region and repaints the whole 240x320 display each time,
                // then bumps painted so frames can count repaints.
                public void repaintRequest(int x, int y, int w, int h) {
                    Graphics2D g = screen.createGraphics();
                    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 240, 320);
                    g.dispose();
                    painted++;
                }
            };
            final InputMethod input = new J2SEInputMethod();
            // The device display is given this context, so its paint calls reach the component
            // above.
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resolves resources through the running MIDlet's class, which looks them up through
            // the game's class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        // "--rms memory" keeps record stores in memory, so each JVM starts with no save; the
        // device is resized to the 240x320 screen and GTSMIDlet names the class to start.
        emulator.initParams(new java.util.ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320", "GTSMIDlet")), device,
                J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // Waits for gameState 3 before reading current(), so the canvas saved is the game's own
        // displayable rather than whatever was shown earlier.
        waitFor("title menu", () -> state() == 3);
        canvas = current();
    }

    /**
     * May return a Form instead of the canvas while the portal screen is up.
     */
    static Displayable current() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    static int state() {
        // Unboxed through Integer, so this needs gameState to be an int field.
        return (Integer) get("gameState");
    }

    /** A static field of GameCanvas. */
    static Object get(String name) {
        return read(null, name);
    }

    static void set(String name, Object value) {
        try {
            // Field.set unboxes and widens but never narrows, so a byte field needs a Byte value,
            // as in the (byte) casts used by the tests.
            field(game, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of obj (a game object), or of GameCanvas when obj is null. */
    static Object read(Object obj, String name) {
        try {
            // getDeclaredField only searches the runtime class itself, so a field inherited from a
            // superclass is not found and field throws IllegalArgumentException.
            return field(obj == null ? game : obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Object obj, String name, Object value) {
        try {
            field(obj.getClass(), name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object obj, String name) {
        // Accepts byte, short and int fields alike through Number.
        return ((Number) read(obj, name)).intValue();
    }

    static Object player() {
        return get("player");
    }

    /**
     * Follows each index in turn: element(a, 2, 3) returns a[2][3], and with no index the array
     * itself comes back.
     */
    static Object element(Object array, int... index) {
        for (int i : index) {
            array = Array.get(array, i);
        }
        return array;
    }

    /** Entry i of the SpriteList held in the GameCanvas field list ("actors", "shots"). */
    static Object sprite(String list, int i) throws Exception {
        Object l = get(list);
        // Invokes the list's public get(int); tests treat a null result as an empty slot.
        return l.getClass().getMethod("get", int.class).invoke(l, i);
    }

    static void place(Object sprite, int x, int y) throws Exception {
        sprite.getClass().getMethod("setPosition", int.class, int.class).invoke(sprite, x, y);
    }

    /**
     * Argument order is layer, row, column, as passed to getTile.
     */
    static int tile(Object map, int layer, int row, int col) throws Exception {
        return (Integer) map.getClass().getMethod("getTile", int.class, int.class, int.class).invoke(map, layer, row, col);
    }

    /** The text the game's text engine holds. */
    static String shownText() {
        // Only the first textLength chars of the buffer are the live text.
        return new String((char[]) get("text"), 0, num(null, "textLength"));
    }

    /** The section of /script.txt between the first two closing tags named tag, read here with the JDK. */
    static String section(String tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole resource is buffered before decoding, since UTF-16 cannot be decoded reliably
        // chunk by chunk.
        try (InputStream in = Phone.class.getResourceAsStream("/script.txt")) {
            byte[] b = new byte[4096];
            // Loops until read returns -1; with a non-empty buffer it never returns 0.
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
        }
        // Line breaks are stripped so that the regex's '.' can match a section that spans several
        // lines.
        String all = new String(out.toByteArray(), StandardCharsets.UTF_16).replace("\r", "").replace("\n", "");
        // The reluctant group stops at the next closing tag; the tag name is used as a regex
        // unescaped.
        Matcher m = Pattern.compile("</" + tag + ">(.+?)</" + tag + ">").matcher(all);
        assertTrue(tag, m.find());
        return m.group(1);
    }

    /**
     * setAccessible lets private fields be read; an unknown name becomes an
     * IllegalArgumentException carrying that name.
     */
    private static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Calls a static method of GameCanvas on the game's thread side; use only while the loop waits. */
    static Object call(String name, Object... args) throws Exception {
        // Matches by name and argument count only, taking the first such method in
        // getDeclaredMethods order; invoke unboxes the arguments.
        for (java.lang.reflect.Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // Static methods get a null receiver, instance methods run on canvas; an exception
                // in the game comes back wrapped in InvocationTargetException.
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key as the phone does, once the input lock has run out. */
    static void key(int code) throws Exception {
        // Waits until the game's inputLockFrames counter is 0 or below, presses and releases at
        // once from the test thread, then lets 3 frames be painted for the game to act on it.
        waitFor("input lock", () -> ((Integer) get("inputLockFrames")) <= 0);
        call("keyPressed", code);
        call("keyReleased", code);
        frames(3);
    }

    /** Holds a key down for n frames. */
    static void hold(int code, int n) throws Exception {
        // Unlike key, the release comes only after n painted frames, followed by 2 more frames.
        waitFor("input lock", () -> ((Integer) get("inputLockFrames")) <= 0);
        call("keyPressed", code);
        frames(n);
        call("keyReleased", code);
        frames(2);
    }

    /** Starts a new game from the title menu and waits for play in stage 1-1. */
    static void newGame() throws Exception {
        start();
        // start returns at once after the first call, so this also waits for gameState 3 with
        // menuBarHeight at 30 before picking option 1.
        waitFor("title menu", () -> state() == 3 && ((Integer) get("menuBarHeight")) == 30);
        set("mainMenuSelection", 1);
        key(FIRE);
        waitFor("intro text", () -> state() == 26);
        key(FIRE);
        waitFor("play", () -> state() == 12);
    }

    /** Holds the game between two frames, so that its methods can be called from the test. */
    static void freeze() throws Exception {
        do {
            // Waits until the game has cleared paintLocked, takes it, sleeps 120 ms and checks it
            // is still set; if the game cleared it during the sleep, the loop takes it again, so
            // on return the flag is held by the test.
            waitFor("end of frame", () -> !((Boolean) get("paintLocked")));
            set("paintLocked", true);
            Thread.sleep(120);
        } while (!((Boolean) get("paintLocked")));
    }

    /**
     * Clearing paintLocked lets the game's loop carry on.
     */
    static void thaw() {
        set("paintLocked", false);
    }

    /** Waits until n more frames have been painted. */
    static void frames(int n) throws Exception {
        // Counts from the repaints seen at the time of the call, not from the start of a frame.
        final int until = painted + n;
        waitFor(n + " frames", () -> painted >= until);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s; the timeout message includes the current gameState.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** The colour of a pixel of the last painted frame. */
    static int pixel(int x, int y) {
        // getRGB on a TYPE_INT_RGB image sets the alpha byte, so the mask leaves plain 0xRRGGBB
        // for comparing with colour constants.
        return screen.getRGB(x, y) & 0xffffff;
    }
}
