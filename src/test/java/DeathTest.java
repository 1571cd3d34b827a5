/*
 * Kills the hero while it holds 1000 gold, 5 exp of the current level and 105 total exp. After the
 * death dialog is closed, it checks the penalty, the respawn point, full hp and that play goes on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {

    /** Death costs a fifth of the gold and the exp of the level; the hero resumes at home with full hp. */
    @Test
    public void deathCostsTheLevelsExpAndAFifthOfTheGoldThenTheHeroResumesAtFullHp() throws Exception {
        Phone.newGame();
        Object hero = Phone.player();
        Phone.freeze();
        Phone.write(hero, "gold", 1000);
        Phone.write(hero, "exp", 5);
        Phone.write(hero, "totalExp", 105);
        Phone.call("applyDamage", hero, 1000);
        Phone.thaw();
        assertEquals(0, Phone.num(hero, "hp"));
        assertEquals("the death message", Boolean.TRUE, Phone.get("dialogOpen"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("play again", () -> Phone.state() == 12 && !(Boolean) Phone.get("dialogOpen"));
        // 1000 - 1000 / 5 = 800; likewise, totalExp loses the level's 5 exp, 105 - 5 = 100, and
        // exp drops to 0.
        assertEquals(800, Phone.num(hero, "gold"));
        assertEquals(0, Phone.num(hero, "exp"));
        assertEquals(100, Phone.num(hero, "totalExp"));
        assertEquals(1, Phone.num(hero, "level"));
        assertEquals(Phone.num(hero, "maxHp"), Phone.num(hero, "hp"));
        // back below the merchant of 1-1
        assertEquals(204, Phone.num(hero, "posX"));
        assertEquals(72, Phone.num(hero, "posY"));
        Phone.frames(3);
        // After three frames the game must still be running rather than left paused.
        assertEquals("the game goes on", Boolean.FALSE, Phone.get("gamePaused"));
    }
}
