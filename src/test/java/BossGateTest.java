/*
 * Plays chapter 5 to check the passage from stage 2 to stage 3 and the boss seal. With the zone
 * quest unfinished, walking into the passage must open a dialog and keep stage 2. Once the quest
 * is marked done, the same walk loads stage 3, where the boss sits in actors slot 1. The test then
 * shoots from below and stands beside the gate, expecting the boss to stay sealed, unhurt and
 * still, and finally walks into the gate to lift the seal.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BossGateTest {

    /**
     * The portal from 5-2 to 5-3 opens only once zone 5's quest is done; in 5-3 the boss stays
     * sealed (idle, unhurt) until the hero walks into the gate area (x 72..216, y 48..168).
     */
    @Test
    public void theBossStageOpensAfterTheQuestAndTheBossWakesAtTheGate() throws Exception {
        Phone.newGame();
        Phone.freeze();
        Phone.set("chapter", 5);
        Phone.call("resetGame", false, false);
        Phone.thaw();
        assertEquals("home of zone 5", 2, Phone.get("currentStage"));
        placeFacingUp(84, 60);
        Phone.hold(Phone.UP, 6);
        assertEquals("passage not open", Boolean.TRUE, Phone.get("dialogOpen"));
        assertEquals(2, Phone.get("currentStage"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("dialog closed", () -> !(Boolean) Phone.get("dialogOpen"));

        ((byte[][]) Phone.get("chapterProgress"))[4][0] = 2;
        placeFacingUp(84, 60);
        Phone.hold(Phone.UP, 6);
        // State 12 is play, as the other tests also expect once the game runs.
        Phone.waitFor("5-3", () -> Phone.state() == 12 && (Integer) Phone.get("currentStage") == 3);
        Object boss = Phone.sprite("actors", 1), hero = Phone.player();
        assertEquals(16, Phone.num(boss, "type"));
        int bossX = Phone.num(boss, "posX"), bossY = Phone.num(boss, "posY");
        // x 60 lies left of the gate's range of 72..216, so walking up here must not wake the
        // boss.
        placeFacingUp(60, 160);
        Phone.hold(Phone.UP, 6);
        assertEquals("left of the gate: sealed", Boolean.TRUE, Phone.get("bossSealed"));
        // x 180 is inside the gate's x range, but y 200 is below its y range of 48..168; the three
        // FIRE presses shoot upward at the boss.
        placeFacingUp(180, 200);
        int hp = Phone.num(hero, "hp");
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.FIRE);
        }
        Phone.frames(10);
        assertEquals("below the gate: sealed", Boolean.TRUE, Phone.get("bossSealed"));
        assertEquals("unhurt by arrows", Phone.num(boss, "maxHp"), Phone.num(boss, "hp"));
        assertEquals("idle", bossX, Phone.num(boss, "posX"));
        assertEquals("idle", bossY, Phone.num(boss, "posY"));
        assertEquals("not shooting", hp, Phone.num(hero, "hp"));
        // The same six-frame walk up is expected to carry the hero from y 200 into the gate area.
        Phone.hold(Phone.UP, 6);
        assertEquals("woken at the gate", Boolean.FALSE, Phone.get("bossSealed"));
        assertEquals("its words", Boolean.TRUE, Phone.get("dialogOpen"));
    }

    /** Places the hero at (x, y) facing up, with no monster but the boss. */
    private static void placeFacingUp(int x, int y) throws Exception {
        // Direction 2 is the value this test uses for facing up.
        Phone.freeze();
        Object hero = Phone.player();
        Phone.place(hero, x, y);
        Phone.write(hero, "direction", (byte) 2);
        Object actors = Phone.get("actors");
        // Starts at 1 to keep the hero in slot 0. Removing inside the loop is fine because
        // SpriteList.remove only empties a slot and leaves count and the other indices unchanged.
        for (int i = 1; i < Phone.num(actors, "count"); i++) {
            Object a = Phone.sprite("actors", i);
            if (a != null && Phone.num(a, "type") != 16) {
                // actors is only held as an Object here, so remove is called through reflection.
                actors.getClass().getMethod("remove", int.class).invoke(actors, i);
            }
        }
        Phone.thaw();
    }
}
