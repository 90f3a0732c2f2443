import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles with the village's sparring master (武师, tile (18,14)): his 来吧 queues 山贼 and 野狼 and
 * starts the battle (flash 20, 22, then battle mode 19). The party is heroes 0, 1 and 3; the player
 * controls hero 0 and the others and the enemies act on their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() {
        GameHost.newGame();
    }

    /** Walks up to the sparring master, takes 来吧, and waits for the battle's own play (state 1). */
    private static void startBattle() {
        MapActor player = GameCanvas2.npcs[0];
        for (int i = 0; i < 6 && player.posX < 272; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        GameHost.press(GameHost.RIGHT);
        for (int i = 0; i < 20 && (GameCanvas.mode3 == 7 || GameCanvas.mode3 == 11); i++) {
            GameHost.press(GameHost.OK);
        }
        GameHost.waitMode(19, 10000);
        waitFor(1, 20000);
    }

    private static void waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (BattleScene.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("battle state " + state + " not reached; state is " + BattleScene.state);
            }
            GameHost.frames(1);
        }
    }

    /**
     * One press as a player fights: turns to and walks up to the nearest enemy standing, then
     * strikes. Enemies swing from up to their attackRadius away but reach only about 20 px, so a
     * hero that keeps its distance is never hit.
     */
    private static void playerStep() {
        if (BattleScene.state == 5) {
            // the controlled hero fell: pick the next one
            GameHost.press(57);
            GameHost.press(GameHost.OK);
            return;
        }
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        Fighter target = null;
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            Fighter e = BattleScene.enemies[i];
            if (e.health > 0 && (target == null || Math.abs(e.posX - hero.posX) < Math.abs(target.posX - hero.posX))) {
                target = e;
            }
        }
        int d = target == null ? 0 : target.posX - hero.posX;
        if (d > 12 || d > 0 && hero.facing != 1) {
            GameHost.press(GameHost.RIGHT);
        } else if (d < -12 || d < 0 && hero.facing != 3) {
            GameHost.press(GameHost.LEFT);
        } else {
            GameHost.press(GameHost.OK);
        }
    }

    /**
     * Weakens the enemies to one hit each, fights until every enemy is down, then pages the result
     * screen until the field is back.
     */
    private static void winBattle() {
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].health = Math.min(1, BattleScene.enemies[i].health);
        }
        for (int i = 0; i < 300 && GameCanvas.mode3 == 19 && (BattleScene.state == 1 || BattleScene.state == 5); i++) {
            playerStep();
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.mode3 != 7 && System.currentTimeMillis() < end) {
            if (GameCanvas.mode3 == 19 && BattleScene.state == 11) {
                GameHost.press(GameHost.OK);
            } else {
                GameHost.frames(2);
            }
        }
        GameHost.waitMode(7, 1000);
        GameHost.frames(20);
    }

    private static int sum(boolean experience) {
        int total = 0;
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            total += experience ? BattleScene.enemies[i].timer : BattleScene.enemies[i].speedFactor;
        }
        return total;
    }

    @Test
    public void a_aBattleFoughtAndWonReturnsToTheField() {
        int money = GameCanvas2.money;
        startBattle();
        assertTrue(GameCanvas2.inBattle);
        assertEquals(3, BattleScene.fighters.length);
        assertEquals(2, BattleScene.enemies.length);
        int gold = sum(false) * 100;
        winBattle();
        assertEquals(1, BattleScene.result);
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            assertEquals(0, BattleScene.enemies[i].health);
        }
        assertFalse(GameCanvas2.inBattle);
        assertEquals(65, GameCanvas2.viewport.mapId);
        assertEquals(272, GameCanvas2.npcs[0].posX);
        assertEquals(money + gold, GameCanvas2.money);
    }

    private static String dialog() throws Exception {
        return ((String[]) PartyMenuTest.shown("dialogLines"))[0];
    }

    @Test
    public void c_aSkillIsRefusedWhenActionPointsAreShort() throws Exception {
        startBattle();
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        int cost = BattleScene.damageFactors[GameCanvas2.playerIndex][1] * hero.dodgeRate / 100;
        // '0' opens the skill ring; the left skill would leave no action points
        GameHost.press(48);
        assertEquals(2, BattleScene.state);
        hero.mana = cost;
        GameHost.press(GameHost.LEFT);
        assertEquals("行动力不够!", dialog());
        assertEquals(1, BattleScene.state);
        assertTrue(hero.mana >= cost);
        assertTrue(hero.action != 8);
        assertEquals(hero.skillMaxCooldowns[0], hero.skillCooldowns[0]);
        // the toast holds keys back while it shows
        GameHost.frames(20);

        // with enough, the same skill is paid and starts its cooldown
        GameHost.press(48);
        hero.mana = hero.stamina;
        GameHost.press(GameHost.LEFT);
        assertEquals(hero.stamina - cost, hero.mana);
        assertEquals(8, hero.action);
        assertTrue(hero.skillCooldowns[0] < hero.skillMaxCooldowns[0]);
    }
}
