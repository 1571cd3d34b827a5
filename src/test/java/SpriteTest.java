/*
 * Checks the Sprite class in two ways, all through reflection. Sprites loaded from the game's .sfb
 * resources via loadSprite are compared with known sizes. A hand-built sprite whose tables go
 * straight to init is used to trace frame timing tick by tick. That tracing goes through
 * showAction, isActionFinished and reset.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.start();
    }

    /** loadSprite reads the actions, offsets, module size and image slot of a .sfb file. */
    @Test
    public void sfbFilesLoadTheirActionsModulesAndImages() throws Exception {
        Phone.freeze();
        Object hero, monster;
        try {
            // The try and finally keep freeze and thaw paired even when a load throws.
            hero = Phone.call("loadSprite", "zhujiao", 16, 24);
            monster = Phone.call("loadSprite", "monster2", 25, 40);
        } finally {
            Phone.thaw();
        }
        assertEquals(8, ((short[][]) Phone.read(hero, "actionInfo")).length);
        assertEquals(4, ((short[][]) Phone.read(monster, "actionInfo")).length);
        // offsetX and offsetY come back as the two numbers passed to loadSprite: 16 for zhujiao
        // and 40 for monster2.
        assertEquals(16, Phone.num(hero, "offsetX"));
        assertEquals(40, Phone.num(monster, "offsetY"));
        assertArrayEquals("module 0 is the whole image", new short[] {0, 0, 50, 40},
                ((short[][]) Phone.read(monster, "modules"))[0]);
        assertEquals("image slot of zhujiao", 0, ((byte[][]) Phone.read(hero, "frameData"))[0][1]);
        assertEquals("image slot of mosnter_2", 3, ((byte[][]) Phone.read(monster, "frameData"))[3][1]);
    }

    /** Entries show for their ticks; a non-looping action ends on its last entry; reset restarts. */
    @Test
    public void actionsAdvanceByTicksEndAndRestart() throws Exception {
        Object s = Phone.game.getClassLoader().loadClass("Sprite").newInstance();
        // action 0: three entries of 1, 2 and 1 ticks, not looping; action 1: two entries, looping
        short[][] entries = {{0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 1, 0, 0, 0, 0, 1}};
        short[][] actions = {{3, 0}, {2, 1}};
        s.getClass().getMethod("init", short[][].class, short[][].class, byte[][].class, short[][].class, short[][].class)
                .invoke(s, entries, actions, new byte[][] {{0, 0, 0, 0, 0, 0}}, new short[][] {{1, 0, 0}},
                        new short[][] {{0, 0, 8, 8}});
        int[] shown = new int[5];
        boolean[] dead = new boolean[5];
        for (int t = 0; t < 5; t++) {
            image(s, 0, true);
            shown[t] = Phone.num(s, "frameIndex");
            dead[t] = isFinished(s);
        }
        // Entry 0 lasts one tick and entry 1 lasts two, so the index reads 1, 1, 2, 2, 2. Entry 2
        // is the last of a non-looping action, so the action is finished from the fourth call on
        // and the index stays at 2.
        assertArrayEquals(new int[] {1, 1, 2, 2, 2}, shown);
        assertArrayEquals(new boolean[] {false, false, false, true, true}, dead);
        s.getClass().getMethod("reset").invoke(s);
        assertEquals(0, Phone.num(s, "frameIndex"));
        assertFalse(isFinished(s));
        // Showing without advance keeps the index where reset left it.
        image(s, 0, false);
        assertEquals("no advance", 0, Phone.num(s, "frameIndex"));

        for (int t = 0; t < 5; t++) {
            image(s, 1, true);
        }
        assertFalse("a looping action never ends", isFinished(s));
        // Five one-tick steps over two looping entries go 1, 0, 1, 0, 1 and end on entry 1.
        assertEquals(1, Phone.num(s, "frameIndex"));
    }

    private static void image(Object s, int action, boolean advance) throws Exception {
        s.getClass().getMethod("showAction", int.class, boolean.class).invoke(s, action, advance);
    }

    private static boolean isFinished(Object s) throws Exception {
        return (Boolean) s.getClass().getMethod("isActionFinished").invoke(s);
    }
}
