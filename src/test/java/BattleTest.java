import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
    /** Each hero's maximum health in the first new game. */
    private static int[] firstMaxHealth = new int[5];

    @BeforeClass
    public static void start() {
        GameHost.newGame();
        for (int i = 0; i < firstMaxHealth.length; i++) {
            firstMaxHealth[i] = GameCanvas2.heroes[i].maxHealth;
        }
    }

    /** Walks up to the sparring master, takes 来吧, and waits for the battle's own play (state 1). */
    private static void startBattle() {
        MapActor player = GameCanvas2.npcs[0];
        for (int i = 0; i < 6 && player.posX < 272; i++) {
            GameHost.press(GameHost.RIGHT);
        }
        GameHost.press(GameHost.RIGHT);
        for (int i = 0; i < 20 && (GameCanvas.screenMode == 7 || GameCanvas.screenMode == 11); i++) {
            GameHost.press(GameHost.OK);
        }
        GameHost.waitMode(19, 10000);
        waitFor(1, 20000);
    }

    static void waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (BattleScene.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("battle state " + state + " not reached; state is " + BattleScene.state);
            }
            GameHost.frames(1);
        }
    }

    /**
     * One press as a player closes in: turns to and walks up to the nearest enemy standing.
     * Enemies swing from up to their attackRadius away but reach only about 20 px, so a hero that
     * keeps its distance is never hit. Returns false, pressing nothing, once the hero is there.
     */
    private static boolean closeIn() {
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        Fighter target = null;
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            Fighter e = BattleScene.enemies[i];
            if (e.health > 0 && (target == null || Math.abs(e.posX - hero.posX) < Math.abs(target.posX - hero.posX))) {
                target = e;
            }
        }
        int d = target == null ? 0 : target.posX - hero.posX;
        // far off, the hero walks on; near, it steps
        int frames = Math.abs(d) > 40 ? 6 : 1;
        if (d > 12 || d > 0 && hero.facing != 1) {
            GameHost.hold(GameHost.RIGHT, frames);
        } else if (d < -12 || d < 0 && hero.facing != 3) {
            GameHost.hold(GameHost.LEFT, frames);
        } else {
            return false;
        }
        return true;
    }

    /** One press as a player fights: closes in, then strikes; a fallen hero is swapped first. */
    private static void playerStep() {
        if (BattleScene.state == 5) {
            // the controlled hero fell: pick the next one
            GameHost.press(57);
            GameHost.press(GameHost.OK);
        } else if (!closeIn()) {
            GameHost.press(GameHost.OK);
        }
    }

    /**
     * Weakens the enemies to one hit each, fights until every enemy is down, then pages the result
     * screen until the field is back.
     */
    private static void winBattle() {
        winBattle(7);
    }

    /** As winBattle, paging the result screen until mode, the field or a challenge's rewards (54). */
    static void winBattle(int mode) {
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].health = Math.min(1, BattleScene.enemies[i].health);
        }
        for (int i = 0; i < 300 && GameCanvas.screenMode == 19 && (BattleScene.state == 1 || BattleScene.state == 5); i++) {
            playerStep();
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenMode != mode && System.currentTimeMillis() < end) {
            if (GameCanvas.screenMode == 19 && BattleScene.state == 11) {
                GameHost.press(GameHost.OK);
            } else {
                GameHost.frames(2);
            }
        }
        GameHost.waitMode(mode, 1000);
        GameHost.frames(20);
    }

    /** The enemies' blows and shots take no health. */
    private static void hitForNothing() {
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].damage = 0;
            BattleScene.enemies[i].projectileDamage = 0;
        }
    }

    /** The enemies have so much health that the battle goes on however long the test waits. */
    private static void holdOut() {
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].health = BattleScene.enemies[i].maxHealth = 30000;
        }
    }

    /** The bag holds only this entry. */
    static void onlyInBag(byte[] entry) {
        for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
            GameCanvas2.bagSlots[i] = new byte[] { 0, 0, -1 };
        }
        GameCanvas2.addEntry(entry, GameCanvas2.bagSlots);
    }

    /** Every fighter of the party is wounded to half its health, so the others reach for medicine. */
    private static void halfHealth() {
        for (int i = 0; i < BattleScene.fighters.length; i++) {
            BattleScene.fighters[i].health = BattleScene.fighters[i].maxHealth / 2;
        }
    }

    /** Wounds the party to half health and waits until the others have drunk the bag's first stack to its end. */
    private static void drinkTheLastPill() {
        halfHealth();
        for (int i = 0; i < 100 && GameCanvas2.bagSlots[0][0] > 0; i++) {
            GameHost.frames(1);
        }
        assertEquals(0, GameCanvas2.bagSlots[0][0]);
    }

    private static int sum(boolean experience) {
        int total = 0;
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            total += experience ? BattleScene.enemies[i].exp : BattleScene.enemies[i].gold;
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

    /** The percentage a fighter's power cuts from a hit, as Fighter.takeDamage reads it. */
    private static int cut(int power) {
        return power <= 25 ? power : power <= 45 ? 25 + (power - 25) / 2 : 35 + (power - 45) / 3;
    }

    @Test
    public void b_blowsTakeTheDamageShownAndKill() {
        startBattle();
        // the hero stands by an enemy until it strikes; however long that takes, neither side falls
        holdOut();
        for (int i = 0; i < BattleScene.fighters.length; i++) {
            BattleScene.fighters[i].health = 30000;
        }
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        int health = hero.health;
        long end = System.currentTimeMillis() + 60000;
        while (hero.health == health && System.currentTimeMillis() < end) {
            if (!closeIn()) {
                GameHost.frames(1);
            }
        }
        // an enemy's damage, less the hero's power in percent (doubled on a critical), is shown
        // and taken
        int lost = health - hero.health;
        assertTrue("the hero was not hit", lost > 0);
        assertEquals(hero.lastDamage, lost);
        boolean matches = false;
        for (int e = 0; e < BattleScene.enemies.length; e++) {
            int dealt = BattleScene.enemies[e].damage * (100 - cut(hero.power)) / 100;
            matches |= lost == dealt || lost == 2 * dealt;
        }
        assertTrue(lost + " taken", matches);

        // a wounded enemy dies on the hero's next blow
        Fighter dead = null;
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].health = 1;
        }
        for (int i = 0; i < 200 && dead == null; i++) {
            playerStep();
            for (int e = 0; e < BattleScene.enemies.length; e++) {
                if (BattleScene.enemies[e].health <= 0) {
                    dead = BattleScene.enemies[e];
                }
            }
        }
        GameHost.frames(2);
        assertEquals(0, dead.health);
        assertEquals(4, dead.action);
        winBattle();
        assertEquals(1, BattleScene.result);
    }

    private static String dialog() throws Exception {
        return ((String[]) PartyMenuTest.shown("dialogLines"))[0];
    }

    @Test
    public void c_aSkillIsRefusedWhenActionPointsAreShort() throws Exception {
        startBattle();
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        int cost = BattleScene.actionCosts[GameCanvas2.playerIndex][1] * hero.skillCostRate / 100;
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
        hero.mana = hero.maxMana;
        GameHost.press(GameHost.LEFT);
        assertEquals(hero.maxMana - cost, hero.mana);
        assertEquals(8, hero.action);
        assertTrue(hero.skillCooldowns[0] < hero.skillMaxCooldowns[0]);
        winBattle();
    }

    @Test
    public void d_experiencePaysAndLevelUpsRaiseStats() {
        startBattle();
        Fighter[] party = BattleScene.fighters;
        Fighter[] stored = new Fighter[party.length];
        int[] rank = new int[party.length], maxHealth = new int[party.length], damage = new int[party.length];
        for (int i = 0; i < party.length; i++) {
            stored[i] = GameCanvas2.heroes[party[i].kind];
            rank[i] = stored[i].rank;
            maxHealth[i] = stored[i].maxHealth;
            damage[i] = stored[i].damage;
            // one point short of the next level
            party[i].exp = party[i].nextLevelExp - 1;
            stored[i].exp = stored[i].nextLevelExp - 1;
        }
        // every hero must survive to be paid
        hitForNothing();
        int gain = sum(true);
        winBattle();
        for (int i = 0; i < party.length; i++) {
            byte[] growth = GameTables.rankGrowth[party[i].kind];
            assertEquals(rank[i] + 1, stored[i].rank);
            assertEquals(gain - 1, stored[i].exp);
            assertEquals(GameCanvas2.levelCost(rank[i] + 1), stored[i].nextLevelExp);
            assertEquals(maxHealth[i] + growth[0], stored[i].maxHealth);
            assertEquals(damage[i] + growth[1] * 10, stored[i].damage);
            assertEquals(stored[i].maxHealth, stored[i].health);
        }
    }

    @Test
    public void e_aLostBattleEndsInGameOverThenTheTitle() {
        startBattle();
        for (int i = 0; i < BattleScene.fighters.length; i++) {
            BattleScene.fighters[i].health = 1;
        }
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].damage = 999;
        }
        holdOut();
        // each hero in turn stands by an enemy, striking nothing, until it falls
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.screenMode == 19 && BattleScene.state != 11 && System.currentTimeMillis() < end) {
            if (BattleScene.state == 5) {
                playerStep();
            } else if (!closeIn()) {
                GameHost.frames(1);
            }
        }
        assertEquals(11, BattleScene.state);
        assertTrue(BattleScene.allFightersDown());
        GameHost.waitMode(8, 20000);
        assertEquals(0, BattleScene.result);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(2, 10000);
    }

    @Test
    public void f_aNewGameAfterTheLostBattleStartsTheHeroesAfresh() {
        // test d raised every hero's level and test e lost the party's health
        GameHost.newGame();
        for (int i = 0; i < GameCanvas2.heroes.length; i++) {
            Fighter hero = GameCanvas2.heroes[i];
            assertEquals(1, hero.rank);
            assertEquals(0, hero.exp);
            assertEquals(firstMaxHealth[i], hero.maxHealth);
            assertEquals(hero.maxHealth, hero.health);
        }
    }

    @Test
    public void g_shiMengPlaysHisLongestAttacksToTheEnd() {
        // the formation puts 石猛 (hero 2, first in the reserve) in front: pick slot 0, then slot 3, 是
        PartyMenuTest.openPartyMenu();
        PartyMenuTest.enter(1, 48);
        GameHost.press(GameHost.OK);
        GameHost.press(GameHost.RIGHT, 3);
        GameHost.press(GameHost.OK);
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.OK);
        PartyMenuTest.close();
        assertEquals(2, GameCanvas2.party[0]);
        startBattle();
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        assertEquals(2, hero.kind);
        hitForNothing();
        holdOut();
        // his slot 1 skill from the skill ring spins for 40 ticks, past its 16th step, and ends
        hero.mana = hero.maxMana;
        GameHost.press(48);
        GameHost.press(GameHost.UP);
        assertEquals(9, hero.action);
        long end = System.currentTimeMillis() + 20000;
        while (hero.action == 9 && System.currentTimeMillis() < end) {
            GameHost.frames(1);
        }
        assertTrue(hero.action != 9);
        // his up-key attack, as long as his attacks come, plays to its last step; a blow cuts it
        // short, and it starts again
        int last = GameTables.animationTable[2][15].length - 1;
        int reached = -1;
        end = System.currentTimeMillis() + 60000;
        while (reached < last && System.currentTimeMillis() < end) {
            if (hero.action == 15) {
                reached = Math.max(reached, hero.frame);
                GameHost.frames(1);
            } else if (hero.action == 0 && BattleScene.state == 1) {
                hero.mana = hero.maxMana;
                GameHost.press(GameHost.UP);
            } else {
                GameHost.frames(1);
            }
        }
        assertEquals(last, reached);
        winBattle();
        assertEquals(1, BattleScene.result);
    }

    @Test
    public void h_computerRunHeroesLeaveEquipmentInTheBag() {
        // the bag holds only 布衣, and a wounded hero sends the others (常用药) to the bag
        onlyInBag(new byte[] { 1, 0, 1 });
        startBattle();
        halfHealth();
        // so that the wounded party wins however long the battle takes
        hitForNothing();
        GameHost.frames(100);
        winBattle();
        assertArrayEquals(new byte[] { 1, 0, 1 }, GameCanvas2.bagSlots[0]);
    }

    @Test
    public void i_computerRunHeroesDrinkTheLastMedicineOfAStack() {
        // no item list has been opened in this game; the bag holds one 回春丹
        assertNull(GameCanvas.instance.menuItems);
        onlyInBag(new byte[] { 1, 1, 0 });
        startBattle();
        hitForNothing();
        String log = GameHost.errorsWhile(() -> {
            drinkTheLastPill();
            // the battle ticks on after the stack is used up
            GameHost.frames(20);
        });
        assertFalse(log, log.contains("BattleScene.tick"));
        winBattle();
        assertEquals(1, BattleScene.result);
        // once the party menu's items screen has shown an empty tab, the last 回春丹 drunk leaves the
        // player's list cursor and visibleRow where they were
        PartyMenuTest.openPartyMenu();
        PartyMenuTest.enter(2, 31);
        PartyMenuTest.close();
        assertEquals(0, GameCanvas.instance.menuItems.length);
        onlyInBag(new byte[] { 1, 1, 0 });
        startBattle();
        hitForNothing();
        drinkTheLastPill();
        assertEquals(0, GameCanvas.cursor);
        assertEquals(0, GameCanvas.visibleRow);
        winBattle();
    }

    @Test
    public void j_yueHuasBuffIsRefusedWhenActionPointsAreShort() throws Exception {
        startBattle();
        hitForNothing();
        holdOut();
        // '*' and '9' hand the player 月华 (hero 3), whose slot 1 skill buffs an ally
        GameHost.press(42);
        for (int i = 0; i < 3 && BattleScene.fighters[GameCanvas2.playerIndex].kind != 3; i++) {
            GameHost.press(57);
        }
        GameHost.press(GameHost.OK);
        assertEquals(1, BattleScene.state);
        Fighter hero = BattleScene.fighters[GameCanvas2.playerIndex];
        assertEquals(3, hero.kind);
        int cost = BattleScene.actionCosts[GameCanvas2.playerIndex][2] * hero.skillCostRate / 100;
        GameHost.press(48);
        GameHost.press(GameHost.UP);
        assertEquals(3, BattleScene.state);
        Fighter ally = BattleScene.fighters[BattleScene.buffTarget];
        int damage = ally.damage;
        hero.mana = cost;
        GameHost.press(GameHost.OK);
        assertEquals("行动力不够!", dialog());
        assertEquals(1, BattleScene.state);
        assertTrue(hero.mana >= cost);
        assertEquals(0, ally.buffTimer);
        assertEquals(damage, ally.damage);
        GameHost.frames(20);

        // with enough, the buff is paid and raises the ally's damage by 5%
        GameHost.press(48);
        GameHost.press(GameHost.UP);
        hero.mana = hero.maxMana;
        GameHost.press(GameHost.OK);
        assertEquals(hero.maxMana - cost, hero.mana);
        assertTrue(ally.buffTimer > 0);
        assertEquals(damage * 105 / 100, ally.damage);
        winBattle();
    }

    @Test
    public void k_theLootGrantsNoDropNotRolledAndRewardsTheFormationHeroesOutOfTheBattle() throws Exception {
        onlyInBag(new byte[] { 1, 0, 1 });
        startBattle();
        hitForNothing();
        // drops are granted on every other battle: this is one, and no enemy passes the roll
        Field cycle = BattleScene.class.getDeclaredField("cycleCount");
        cycle.setAccessible(true);
        cycle.setInt(GameCanvas2.instance.scene, 0);
        for (int i = 0; i < BattleScene.enemies.length; i++) {
            BattleScene.enemies[i].looted = true;
        }
        // the formation heroes out of this battle have their reward due (12 battles won)
        int[] out = new int[GameCanvas2.formation.length];
        int count = 0;
        for (int j = 0; j < GameCanvas2.formation.length; j++) {
            boolean in = false;
            for (int i = 0; i < BattleScene.fighters.length; i++) {
                in |= BattleScene.fighters[i].kind == GameCanvas2.formation[j];
            }
            if (!in) {
                out[count++] = GameCanvas2.formation[j];
                GameCanvas2.heroes[GameCanvas2.formation[j]].battlesWon = 12;
            }
        }
        assertTrue(count > 0);
        winBattle();
        assertEquals(0, ShopTest.inBag(0));
        for (int j = 0; j < count; j++) {
            // each gets its token, 37 + hero with 38 and 40 swapped, and starts counting again
            int k = out[j];
            assertEquals(1, ShopTest.inBag(37 + (k == 1 ? 3 : k == 3 ? 1 : k)));
            assertEquals(0, GameCanvas2.heroes[k].battlesWon);
        }
    }
}
