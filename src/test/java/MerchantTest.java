/*
 * Plays one game through the zone-1 merchant. A bump starts the zone quest, then the merchant menu
 * (state 14) buys armour (15) and sells it back (16). Once the zone quest is marked done, it
 * offers the side quest, and finally it teleports to zone 2 through state 25. The helpers hold
 * keys until a condition holds and read the progress, flag and item arrays straight from the
 * running game.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import org.junit.Test;

public class MerchantTest {

    @Test
    public void merchantTalksSellsBuysGivesQuestsAndTeleports() throws Exception {
        Phone.newGame();
        Object hero = Phone.player();
        Phone.freeze();
        Phone.call("resetGame", false, false); // back home ("return to town"): below the merchant
        Phone.write(hero, "gold", 20000);
        Phone.write(hero, "hp", 100000); // no death talk from a monster on the way
        // Lets zone 2 be chosen on the teleport screen.
        Phone.set("furthestChapter", 2);
        Phone.thaw();

        walkUntil(Phone.UP, () -> (Boolean) Phone.get("dialogOpen")); // bump: quest script
        // Progress 1 means the zone-1 quest has been started.
        assertEquals(1, progress()[0]);
        fireUntil("merchant menu", () -> Phone.state() == 14);

        Phone.key(Phone.FIRE); // 1 buy
        assertEquals(15, Phone.state());
        Phone.key(Phone.DOWN); // row 2: set-0 armour, 500
        Phone.key(Phone.FIRE);
        // 20000 - 500 = 19500, and the armour's item count becomes 1.
        assertEquals(19500, Phone.num(hero, "gold"));
        assertEquals(1, items()[0]);
        Phone.key(Phone.SOFT2);
        assertEquals(14, Phone.state());

        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // 2 sell: row 1 is the armour
        assertEquals(16, Phone.state());
        Phone.key(Phone.FIRE);
        // The armour sells back for 250, half its price: 19500 + 250 = 19750.
        assertEquals(19750, Phone.num(hero, "gold"));
        assertEquals(0, items()[0]);
        Phone.key(Phone.SOFT2);

        Phone.freeze();
        progress()[0] = 2; // zone quest done: option 3 offered
        Phone.thaw();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // 3 side quest
        assertEquals(12, Phone.state());
        assertTrue((Boolean) Phone.get("dialogOpen"));
        // Starting the side quest leaves a non-negative value in the zone's first flag.
        assertTrue(flags()[0] >= 0);
        fireUntil("quest text read", () -> !(Boolean) Phone.get("dialogOpen"));

        walkUntil(Phone.UP, () -> Phone.state() == 14);
        Phone.key(Phone.UP); // 4 teleport
        Phone.key(Phone.FIRE);
        assertEquals(25, Phone.state());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> Phone.state() == 12);
        assertEquals(2, Phone.get("chapter"));
        assertEquals(1, Phone.get("currentStage"));
        assertEquals(13, Phone.num(hero, "posX") / 24); // below the zone-2 merchant at (2, 13)
        // Dividing pixel positions by the 24-pixel tile size gives column 13 and row 3.
        assertEquals(3, (Phone.num(hero, "posY") - 1) / 24);
    }

    /**
     * Waits for any input lock to end first, since presses are ignored while it lasts. It then
     * holds the key until the condition holds, releases it and lets three frames pass.
     */
    private static void walkUntil(int key, Callable<Boolean> done) throws Exception {
        Phone.waitFor("input lock", () -> ((Integer) Phone.get("inputLockFrames")) <= 0);
        Phone.call("keyPressed", key);
        Phone.waitFor("walk", done);
        Phone.call("keyReleased", key);
        Phone.frames(3);
    }

    /**
     * Presses FIRE at most ten times, stopping early once the condition holds; the final assertion
     * fails with the given message if it never does.
     */
    private static void fireUntil(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 10 && !done.call(); i++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue(what, done.call());
    }

    /**
     * Row 0 of chapterProgress is zone 1.
     */
    private static byte[] progress() {
        return (byte[]) Phone.element(Phone.get("chapterProgress"), 0);
    }

    private static byte[] flags() {
        return (byte[]) Phone.element(Phone.get("chapterFlags"), 0);
    }

    private static byte[] items() {
        return (byte[]) Phone.get("itemCounts");
    }
}
