/*
 * Calls the game's damage, level-up and heal routines directly, with the loop frozen, on one game
 * started once for the whole class. Each test writes fields on the hero or a monster, calls a
 * routine and checks the results. thaw runs in finally, so a failed assertion does not leave the
 * loop stopped for later tests.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormulaTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.newGame();
    }

    /** Damage is dmg * (350 - defense) / 300, hp stops at 0, and only the hero's death is flagged. */
    @Test
    public void damageFollowsDefenceAndStopsAtZero() throws Exception {
        Phone.freeze();
        try {
            Object hero = Phone.player(), monster = Phone.sprite("actors", 1);
            Phone.write(hero, "hp", 1000);
            Phone.write(hero, "defense", 50);
            // 30 * (350 - 50) / 300 = 30, so hp goes from 1000 to 970.
            Phone.call("applyDamage", hero, 30);
            assertEquals(970, Phone.num(hero, "hp"));
            Phone.write(hero, "defense", 200);
            // 31 * 150 = 4650, and 4650 / 300 = 15 with integer division, so hp goes from 970 to
            // 955.
            Phone.call("applyDamage", hero, 31);
            assertEquals("31 * 150 / 300, rounded down", 955, Phone.num(hero, "hp"));
            Phone.write(monster, "hp", 10);
            // Far more than the monster's 10 hp: hp must clamp at 0, and heroDied must stay false
            // because the victim is not the hero.
            Phone.call("applyDamage", monster, 100);
            assertEquals(0, Phone.num(monster, "hp"));
            assertEquals(Boolean.FALSE, Phone.get("heroDied"));
            Phone.call("applyDamage", hero, 10000);
            assertEquals(0, Phone.num(hero, "hp"));
            assertEquals("the hero died", Boolean.TRUE, Phone.get("heroDied"));
        } finally {
            Phone.thaw();
        }
    }

    /** Levels need (level + 1)^3 exp; each gives +20 max hp, full hp and new attack and defence. */
    @Test
    public void levelUpsAndHealing() throws Exception {
        Phone.freeze();
        try {
            Object hero = Phone.player();
            Phone.write(hero, "level", (byte) 1);
            Phone.write(hero, "expToNext", 8);
            Phone.write(hero, "maxHp", 120);
            Phone.write(hero, "hp", 50);
            Phone.write(hero, "defense", 5);
            Phone.set("levelBase", 18);
            Phone.set("barScale", 27);
            Phone.write(hero, "exp", 7);
            Phone.call("checkLevelUp");
            assertEquals("not yet", 1, Phone.num(hero, "level"));
            // 38 exp pays 8 (2^3) for level 2 and 27 (3^3) for level 3, leaving 3; the next cost
            // is then 4^3 = 64.
            Phone.write(hero, "exp", 8 + 27 + 3);
            Phone.call("checkLevelUp");
            assertEquals(3, Phone.num(hero, "level"));
            assertEquals(3, Phone.num(hero, "exp"));
            assertEquals(64, Phone.num(hero, "expToNext"));
            // Two levels at +20 each take maxHp from 120 to 160, and hp is refilled to match.
            assertEquals(160, Phone.num(hero, "maxHp"));
            assertEquals(160, Phone.num(hero, "hp"));
            // barScale 33, levelBase 22: 33/3 + 1 + 22/5
            assertEquals(16, Phone.num(hero, "attack"));
            // Defence rises from 5 to 7 over the two levels.
            assertEquals(7, Phone.num(hero, "defense"));

            Phone.write(hero, "hp", 100);
            Phone.call("heal", hero, 30);
            assertEquals(130, Phone.num(hero, "hp"));
            // 130 + 300 goes past maxHp, so hp stops at 160.
            Phone.call("heal", hero, 300);
            assertEquals("capped", 160, Phone.num(hero, "hp"));
        } finally {
            Phone.thaw();
        }
    }
}
