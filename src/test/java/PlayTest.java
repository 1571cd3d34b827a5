/*
 * Plays stage 1-1 after one newGame shared by the whole class; every test reloads the stage
 * through scene so earlier tests leave no trace. The tests check walking and the wall at the left
 * edge, arrows killing a type 23 monster and the exp, level and gold that follow, an arrow that is
 * past its range, and that the hero and a monster show in the painted frame. Sprites are moved
 * only while the game is frozen, and pixel checks compare against the centre colour of the
 * placeholder images.
 */
import static org.junit.Assert.*;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;

/** Play in stage 1-1: walking, walls, arrows, a kill with its exp and level-up, and the drawing. */
public class PlayTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    @Test
    public void walkingMovesTheHeroAndTheEdgeWallStopsIt() throws Exception {
        // Hero at (120, 240) facing 2, with every monster removed so nothing blocks the walk.
        Object hero = scene(120, 240, 2, false);
        Phone.hold(Phone.RIGHT, 4);
        assertTrue("right", x(hero) > 120);
        int x = x(hero);
        Phone.hold(Phone.LEFT, 4);
        assertTrue("left", x(hero) < x);
        Phone.hold(Phone.UP, 4);
        assertTrue("up", y(hero) < 240);
        int y = y(hero);
        Phone.hold(Phone.DOWN, 4);
        assertTrue("down", y(hero) > y);
        // column 0 is wall (tile 5): the hero, 16 px wide, stops with its left edge at x 24
        scene(64, 240, 3, false);
        // Starts 40 px from the wall and holds LEFT for 8 frames, long enough to reach it and be
        // stopped.
        Phone.hold(Phone.LEFT, 8);
        assertEquals(32, x(hero));
    }

    @Test
    public void arrowsHitAndKillAMonsterWhoseExpRaisesTheLevel() throws Exception {
        // Facing 2 is up; only the monster in actors slot 1 is kept.
        Object hero = scene(120, 300, 2, true);
        Object monster = Phone.sprite("actors", 1);
        assertEquals(23, Phone.num(monster, "type"));
        Phone.freeze();
        // Puts the monster 70 px straight above the hero on the same x, in the line of the arrows.
        Phone.place(monster, 120, 230);
        Phone.thaw();
        Phone.key(Phone.FIRE);
        assertTrue("arrows flying", arrows() > 0);
        // Fires at most 40 more times; the null check after the loop tells a kill apart from
        // running out of tries.
        for (int i = 0; i < 40 && Phone.sprite("actors", 1) != null; i++) {
            Phone.key(Phone.FIRE);
        }
        assertNull("the monster died and left the actors", Phone.sprite("actors", 1));
        // The monster object can still be read after it has left the list, because the test kept
        // its reference.
        assertTrue(Phone.num(monster, "hp") <= 0);
        // type 23 gives (3 + 3 * 3) * 3 = 36 exp: level 1 -> 2 (8 exp) -> 3 (27 exp), 1 exp left
        assertEquals(36, Phone.num(hero, "totalExp"));
        assertEquals(3, Phone.num(hero, "level"));
        assertEquals(1, Phone.num(hero, "exp"));
        assertEquals(64, Phone.num(hero, "expToNext"));
        assertEquals(50, Phone.num(hero, "gold"));
    }

    /** An arrow that runs past its range in this frame is gone: it hurts no monster on its way. */
    @Test
    public void anArrowPastItsRangeHurtsNothing() throws Exception {
        scene(120, 300, 2, true);
        Object monster = Phone.sprite("actors", 1);
        Phone.freeze();
        // Puts the monster away from the hero's line of fire, so the first volley cannot hit it.
        Phone.place(monster, 200, 100);
        Phone.thaw();
        Phone.key(Phone.FIRE);
        Phone.freeze();
        int hp = Phone.num(monster, "hp");
        for (int i = 0; i < Phone.num(Phone.get("shots"), "count"); i++) {
            Object arrow = Phone.sprite("shots", i);
            if (arrow != null && Phone.num(arrow, "type") == 1) {
                // Gives the arrow an age equal to its range, so this frame takes it past its
                // range, and puts the monster one speed step further up its path, where the arrow
                // would land next.
                Phone.write(arrow, "age", Phone.num(arrow, "range"));
                Phone.place(monster, x(arrow), y(arrow) - Phone.num(arrow, "speed"));
            }
        }
        Phone.thaw();
        // After one more frame the monster's hp must be unchanged.
        Phone.frames(1);
        assertEquals(hp, Phone.num(monster, "hp"));
    }

    /** Chapter 1 has a front layer, and the sprites must still be drawn. */
    @Test
    public void heroAndMonstersAreDrawnInChapterOne() throws Exception {
        Object hero = scene(120, 300, 2, true);
        Object monster = Phone.sprite("actors", 1);
        Phone.freeze();
        Phone.place(monster, 200, 170);
        Phone.thaw();
        Phone.frames(3);
        Phone.freeze();
        // viewX and viewY turn world positions into screen pixels; each sample is taken 12 px
        // above the sprite's position.
        int vx = (Integer) Phone.get("viewX"), vy = (Integer) Phone.get("viewY");
        int heroAt = Phone.pixel(x(hero) - vx, y(hero) - 12 - vy);
        int monsterAt = Phone.pixel(x(monster) - vx, y(monster) - 12 - vy);
        Phone.thaw();
        // Compared as hex strings so a failure shows both colours readably.
        assertEquals("hero", colour("zhujiao"), Integer.toHexString(heroAt));
        assertEquals("monster", colour("monster_3"), Integer.toHexString(monsterAt));
    }

    /** Reloads 1-1 with the hero at (x, y) facing dir; without monsters unless asked. */
    private static Object scene(int x, int y, int dir, boolean oneMonster) throws Exception {
        // The hero is placed and turned before loadStage, which gets the same coordinates;
        // direction is written as a byte because Field.set will not narrow an int.
        Phone.freeze();
        Object hero = Phone.player();
        Phone.place(hero, x, y);
        Phone.write(hero, "direction", (byte) dir);
        Phone.call("loadStage", 1, 1, x, y);
        Object actors = Phone.get("actors");
        // Slot 0 is never removed; removal starts at slot 2 when one monster is kept, else at slot
        // 1, and count is read again on each pass.
        for (int i = oneMonster ? 2 : 1; i < Phone.num(actors, "count"); i++) {
            actors.getClass().getMethod("remove", int.class).invoke(actors, i);
        }
        Phone.thaw();
        // Waits 3 frames so the reloaded stage has been painted before the test looks at it.
        Phone.frames(3);
        return hero;
    }

    private static int arrows() throws Exception {
        Object list = Phone.get("shots");
        int n = 0;
        for (int i = 0; i < Phone.num(list, "count"); i++) {
            Object s = Phone.sprite("shots", i);
            // Only non-null shots of type 1 are counted as arrows.
            n += s != null && Phone.num(s, "type") == 1 ? 1 : 0;
        }
        return n;
    }

    private static int x(Object s) {
        return Phone.num(s, "posX");
    }

    private static int y(Object s) {
        return Phone.num(s, "posY");
    }

    /** The fill colour at the middle of a placeholder image. */
    private static String colour(String image) throws Exception {
        // The path is relative to the working directory, so the test needs to run from the project
        // root.
        java.awt.image.BufferedImage png = ImageIO.read(new File("src/main/resources/" + image + ".png"));
        return Integer.toHexString(png.getRGB(png.getWidth() / 2, png.getHeight() / 2) & 0xffffff);
    }
}
