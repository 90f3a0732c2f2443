import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The party menu (29) opened with the left soft key on the field, and its screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyMenuTest {
    @BeforeClass
    public static void start() {
        GameHost.newGame();
        // the elder's gift: 回春丹 x2, 200 money, 青铜剑, and the talents unlocked
        GameHost.press(GameHost.UP, 3);
        GameHost.press(GameHost.OK);
        GameHost.answer();
        assertEquals(2, ShopTest.inBag(0));
        assertEquals(1, equipmentInBag(0));
    }

    /** How many of equipment id the bag holds. */
    static int equipmentInBag(int id) {
        int n = 0;
        for (int i = 0; i < GameCanvas2.bagSlots.length; i++) {
            if (GameCanvas2.bagSlots[i][0] > 0 && GameCanvas2.bagSlots[i][1] == 0 && GameCanvas2.bagSlots[i][2] == id) {
                n += GameCanvas2.bagSlots[i][0];
            }
        }
        return n;
    }

    /** A private field of the canvas, for the text a screen shows. */
    static Object shown(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.instance);
    }

    /** From the field, the left soft key opens the party menu through the waiting screen 28. */
    static void openPartyMenu() {
        GameHost.waitMode(7, 10000);
        // a toast or a talk's end drops keys for a few frames
        GameHost.frames(20);
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.waitMode(29, 5000);
        GameHost.frames(10);
    }

    /** Picks entry row of the party menu and waits for its screen. */
    static void enter(int row, int mode) {
        GameHost.press(GameHost.DOWN, row);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(mode, 5000);
        GameHost.frames(10);
    }

    /** Back from the party menu to the field. */
    static void close() {
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 29);
        GameHost.frames(10);
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitMode(7, 5000);
    }

    @Test
    public void a_equippingTheSwordRaisesDamage() {
        Fighter hero = GameCanvas2.heroes[GameCanvas2.party[0]];
        assertEquals(30, hero.damage);
        openPartyMenu();
        enter(0, 33);
        // pick the first hero, then the weapon slot
        GameHost.press(GameHost.OK);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(56, 5000);
        // 装备 opens the bag's equipment tab
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(31, 5000);
        GameHost.frames(10);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(30, 5000);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(33, 5000);
        assertArrayEquals(new byte[] { 1, 0, 0 }, hero.equipment[0]);
        assertEquals(0, equipmentInBag(0));
        assertEquals(40, hero.damage);
    }

    @Test
    public void b_unequippingReturnsTheSwordAndTheDamage() {
        Fighter hero = GameCanvas2.heroes[GameCanvas2.party[0]];
        GameHost.frames(10);
        // the weapon slot is still chosen: its menu now offers 卸下 as the third entry
        GameHost.press(GameHost.OK);
        GameHost.waitMode(56, 5000);
        GameHost.press(GameHost.DOWN, 2);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(57, 5000);
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(33, 5000);
        assertEquals(0, hero.equipment[0][0]);
        assertEquals(1, equipmentInBag(0));
        assertEquals(30, hero.damage);
        close();
    }

    /** Opens the items screen on the usable tab, picks 回春丹 and 使用, and confirms on member 0. */
    static void usePillOnFirstMember() {
        openPartyMenu();
        enter(2, 31);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(35, 5000);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(37, 5000);
        GameHost.frames(10);
        GameHost.press(GameHost.OK);
        GameHost.frames(20);
    }

    @Test
    public void c_aPillOnAMemberAtFullHealthIsRefused() throws Exception {
        Fighter hero = GameCanvas2.heroes[GameCanvas2.party[0]];
        assertEquals(hero.maxHealth, hero.health);
        usePillOnFirstMember();
        assertArrayEquals(new String[] { "该角色血满，无须用药" }, (String[]) shown("dialogLines"));
        assertEquals(2, ShopTest.inBag(0));
        assertEquals(hero.maxHealth, hero.health);
        close();
    }

    @Test
    public void d_aPillHealsAHurtMemberAndIsUsedUp() throws Exception {
        Fighter hero = GameCanvas2.heroes[GameCanvas2.party[0]];
        assertEquals(300, hero.maxHealth);
        // as a battle would leave him
        hero.health = 100;
        usePillOnFirstMember();
        // 30% of 300 and 50
        assertEquals(240, hero.health);
        assertEquals(1, ShopTest.inBag(0));
        assertArrayEquals(new String[] { "使用成功！" }, (String[]) shown("dialogLines"));
        close();
    }

    /** Opens the skill tree on the first hero, opens the first talent and confirms it. */
    static void learnFirstTalent() {
        openPartyMenu();
        enter(3, 50);
        GameHost.press(GameHost.OK);
        GameHost.frames(5);
        GameHost.press(GameHost.OK);
        GameHost.frames(10);
    }

    @Test
    public void e_aTalentIsRefusedWithoutItsIronOre() throws Exception {
        int hero = GameCanvas2.party[0];
        assertEquals(0, ShopTest.inBag(2));
        assertEquals(3, GameTables.talentData[hero][0][3]);
        learnFirstTalent();
        assertEquals("缺少物品：铁矿石 1个", ((String[]) shown("labels"))[0]);
        assertEquals(3, GameTables.talentData[hero][0][3]);
        // confirm dismisses the message
        GameHost.press(GameHost.OK);
        close();
    }

    @Test
    public void f_aTalentIsLearntWithTheIronOreInTheBag() {
        int hero = GameCanvas2.party[0];
        GameHost.toScene(87);
        for (int i = 0; i < 40 && ShopTest.inBag(2) == 0; i++) {
            GameHost.frames(5);
        }
        assertEquals(1, ShopTest.inBag(2));
        // the got-an-item box waits for a key
        GameHost.pressUntil(GameHost.OK, 7);
        learnFirstTalent();
        assertEquals(2, GameTables.talentData[hero][0][3]);
        assertEquals(0, ShopTest.inBag(2));
        assertEquals(50, GameCanvas.screenMode);
        close();
    }

    @Test
    public void g_eachEntryOpensItsScreenAndBackReturnsToTheMenu() {
        openPartyMenu();
        // status, formation, items, skill tree, crafting, system, then the task log (with the elder's task)
        int[] rows = { 0, 1, 2, 3, 4, 6, 5 };
        int[] screens = { 33, 48, 31, 50, 49, 3, 47 };
        for (int i = 0; i < rows.length; i++) {
            enter(rows[i], screens[i]);
            GameHost.press(GameHost.SOFT_RIGHT);
            GameHost.waitMode(29, 5000);
            GameHost.frames(10);
        }
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.waitMode(7, 5000);
    }

    /** A private static field of the draw queue. */
    private static Object queued(String name) throws Exception {
        Field f = GameAssets.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The heights at which the status screen's figure (image 358) is queued over the next frames. */
    private static Set<Short> figureHeights() throws Exception {
        int from = (Integer) queued("drawIndex");
        GameHost.frames(10);
        int to = (Integer) queued("drawIndex");
        short[] ids = (short[]) queued("spriteId");
        short[] ys = (short[]) queued("posY");
        byte[] types = (byte[]) queued("drawType");
        Set<Short> heights = new HashSet<Short>();
        for (int i = from; i != to; i = (i + 1) % ids.length) {
            if (types[i] == 5 && ids[i] == 358) {
                heights.add(ys[i]);
            }
        }
        return heights;
    }

    @Test
    public void h_theStatusScreenDrawsAMemberAtTheHeightOfHisOwnRow() throws Exception {
        // the third member is hero 3: his row of the figure offsets lowers him 12 px, and row 2 * 3
        // (hero 2's) is 0
        int hero = GameCanvas2.party[2];
        assertEquals(3, hero);
        byte[] row = ((byte[][]) shown("figureOffsets"))[hero * 3 + GameCanvas2.heroes[hero].weaponLevel];
        row[3] = 12;
        openPartyMenu();
        enter(0, 33);
        GameHost.press(GameHost.RIGHT, 2);
        Set<Short> heights = figureHeights();
        row[3] = 0;
        close();
        assertEquals(Collections.singleton((short) (StageMap.cameraY + 129 + 12)), heights);
    }

    /** Drops the first entry of the open tab: 丢弃, then 是. */
    private static void dropFirst() {
        GameHost.press(GameHost.OK);
        GameHost.waitMode(35, 5000);
        GameHost.press(GameHost.DOWN, 2);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(36, 5000);
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(31, 5000);
        GameHost.frames(10);
    }

    @Test
    public void i_droppingItemsLeavesTheListOnTheRestOfTheBag() {
        // 青铜剑, 回春丹, 铁矿石 and 合气散: the usable tab lists 回春丹 and 合气散, from bag slots 1 and 3
        BattleTest.onlyInBag(new byte[] { 1, 0, 0 });
        GameCanvas2.addEntry(new byte[] { 1, 1, 0 }, GameCanvas2.bagSlots);
        GameCanvas2.addEntry(new byte[] { 1, 1, 2 }, GameCanvas2.bagSlots);
        GameCanvas2.addEntry(new byte[] { 1, 1, 1 }, GameCanvas2.bagSlots);
        openPartyMenu();
        enter(2, 31);
        GameHost.press(GameHost.RIGHT);
        dropFirst();
        assertArrayEquals(new String[] { "合气散" }, GameCanvas.instance.menuItems);
        dropFirst();
        assertEquals(0, ShopTest.inBag(0));
        assertEquals(0, ShopTest.inBag(1));
        assertEquals(1, ShopTest.inBag(2));
        assertEquals(1, equipmentInBag(0));
        close();
    }

    @Test
    public void j_usingUpAStackLeavesTheOtherRowsOnTheirOwnItems() {
        // 回春丹 x1, 铁矿石 and 合气散: once the pill is used up, the list's 合气散 is bag slot 1
        BattleTest.onlyInBag(new byte[] { 1, 1, 0 });
        GameCanvas2.addEntry(new byte[] { 1, 1, 2 }, GameCanvas2.bagSlots);
        GameCanvas2.addEntry(new byte[] { 1, 1, 1 }, GameCanvas2.bagSlots);
        GameCanvas2.heroes[GameCanvas2.party[0]].health = 100;
        usePillOnFirstMember();
        assertArrayEquals(new String[] { "合气散" }, GameCanvas.instance.menuItems);
        dropFirst();
        assertEquals(1, ShopTest.inBag(2));
        assertEquals(0, ShopTest.inBag(1));
        close();
    }
}
