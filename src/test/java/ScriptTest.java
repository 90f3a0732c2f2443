import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/**
 * Each group of script commands runs in a test scene (src/test/resources/scenes), entered from
 * the field; the player answers its texts with OK until the event has returned.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    @BeforeClass
    public static void start() {
        GameHost.newGame();
    }

    private static void run(int scene, int eventId) {
        GameHost.toScene(scene);
        finish(eventId);
    }

    /** Answers the event's texts until it has set its flag. */
    private static void finish(int eventId) {
        for (int i = 0; i < 100 && SceneLoader.scratch[eventId] == 0; i++) {
            if (GameCanvas.screenMode != 7 || GameCanvas.textChars != null) {
                GameHost.press(GameHost.OK);
            } else {
                GameHost.frames(5);
            }
        }
        assertEquals(1, SceneLoader.scratch[eventId]);
    }

    @Test
    public void a_textChoicesAndInput() {
        run(91, 201);
        assertEquals(0, SceneLoader.scratch[231]);
        // temp is ^3*^5: a leading '^' negates the left side, 3, as the other negates the 5
        assertEquals(15, SceneLoader.scratch[232]);
        assertTrue(SceneLoader.scratch[233] >= 3 && SceneLoader.scratch[233] <= 7);
        assertEquals(0, SceneLoader.scratch[234]);
        assertEquals(2, SceneLoader.scratch[235]);
        assertEquals(3, SceneLoader.scratch[236]);
        assertEquals(7, SceneLoader.scratch[237]);
    }

    @Test
    public void b_peopleOnTheMap() {
        run(92, 202);
        MapActor[] npcs = GameCanvas2.npcs;
        assertEquals(3, npcs[1].heading);
        assertEquals(5, npcs[1].depthOffset);
        assertEquals(192, npcs[3].posX);
        assertEquals(224, npcs[3].posY);
        assertTrue(npcs[3].visible);
        // npc 4 starts on its second attrib rectangle (defaultPos 1), then steps a tile left
        assertEquals(272, npcs[4].posX);
        assertEquals(3, npcs[4].spriteType);
        assertArrayEquals(new short[] { 100, 200, 1 }, SceneLoader.npcPositions[2]);
        assertEquals(224, npcs[0].posX);
        assertEquals(272, npcs[0].posY);
    }

    @Test
    public void c_partyAndGoods() {
        int money = GameCanvas2.money;
        run(93, 203);
        assertArrayEquals(new byte[] { 2, 4 }, GameCanvas2.party);
        assertArrayEquals(new byte[] { 2, 4 }, GameCanvas2.formation);
        assertArrayEquals(new byte[] { 2, 1, 0 }, GameCanvas2.bagSlots[0]);
        assertArrayEquals(new byte[] { 1, 0, 1 }, GameCanvas2.bagSlots[1]);
        assertEquals(money + 150, GameCanvas2.money);
        Fighter[] heroes = GameCanvas2.heroes;
        assertEquals(30, heroes[0].exp);
        assertArrayEquals(new byte[] { 7 }, heroes[0].extraData);
        assertEquals(5, heroes[1].rank);
        for (int i = 0; i < heroes.length; i++) {
            assertEquals(heroes[i].maxHealth, heroes[i].health);
        }
    }

    @Test
    public void d_battles() {
        run(94, 204);
        for (int i = 0; i < 400 && SceneLoader.scratch[242] == 0; i++) {
            GameHost.frames(1);
        }
        GameHost.waitMode(7, 20000);
        assertEquals(1, BattleScene.result);
        assertEquals(60, BattleScene.unitOverrides[0][0]);
        assertEquals(50, BattleScene.enemies[0].maxHealth);
        assertEquals(150, BattleScene.enemies[0].posX);
        assertEquals(3, BattleScene.fighters[0].moveSpeed);
    }

    @Test
    public void e_sceneAndStory() {
        GameHost.toScene(95);
        GameHost.waitMode(12, 10000);
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
        for (int i = 0; i < 400 && GameCanvas2.currentScene != 66; i++) {
            GameHost.frames(1);
        }
        GameHost.waitMode(7, 20000);
        assertEquals(1, SceneLoader.scratch[205]);
        assertEquals(0, SceneLoader.scratch[251]);
        assertEquals(66, GameCanvas2.currentScene);
        assertEquals(160, GameCanvas2.npcs[0].posX);
        assertEquals(64, GameCanvas2.npcs[0].posY);
    }

    /** The colour the emulator's display shows at (x, y). */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void f_picturesLogAndMusic() {
        // setSenceBG 1 covers the scene while its text waits; setSenceBG 0 takes the cover away
        GameHost.toScene(96);
        for (int i = 0; i < 100 && GameCanvas.textChars == null; i++) {
            GameHost.frames(1);
        }
        GameHost.frames(5);
        assertEquals(0xBEBEBE, pixel(120, 40));
        finish(206);
        assertTrue(pixel(120, 40) != 0xBEBEBE);
        assertEquals(1, SceneLoader.scratch[261]);
        assertFalse(StageMap.showingCg);
        assertEquals(2, GameCanvas.openTasks[0]);
        assertEquals(1, GameCanvas.openTaskCount);
        assertTrue(GameCanvas2.mobsDisabled);
    }

    @Test
    public void g_gameOverShowsTheEndingThenTheTitle() {
        GameHost.toScene(97);
        GameHost.waitMode(16, 20000);
        GameHost.waitMode(2, 20000);
    }

    @Test
    public void h_scenesStoredPastTheFirst8KBAreReadWhole() throws Exception {
        // scene 89's long talk puts the scenes after it past the first 8 KB of scene.dat, which the
        // game reads through a buffered stream
        for (File file : new File(ScriptTest.class.getResource("/scenes").toURI()).listFiles()) {
            assertArrayEquals(file.getName(), GameHost.read(file), GameAssets.readMapEntryByKey("/scene.dat", file.getName().replace(".txt", "")));
        }
    }

    @Test
    public void i_aWonChallengeTakesTheCardsTicketsAndGivesItsRewards() {
        // scene 90 gives one 招待券 and opens the cards on 山贼, for 1; two steps down, one more
        GameHost.newGame();
        GameHost.toScene(90);
        GameHost.pressUntil(GameHost.OK, 34);
        GameHost.frames(10);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(19, 10000);
        assertEquals(0, ShopTest.inBag(53));
        BattleTest.waitFor(1, 20000);
        BattleTest.winBattle(54);
        assertEquals(2, ShopTest.inBag(0));
        assertEquals(1, ShopTest.inBag(2));
        // the next card, 野狼, asks for 2
        GameHost.press(GameHost.OK);
        GameHost.waitMode(7, 1000);
        GameHost.frames(20);
        GameHost.press(GameHost.DOWN, 2);
        GameHost.pressUntil(GameHost.OK, 34);
        GameHost.frames(10);
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.OK);
        GameHost.frames(20);
        assertEquals(34, GameCanvas.screenMode);
        assertEquals(1, ShopTest.inBag(53));
        GameHost.pressUntil(GameHost.SOFT_RIGHT, 7);
        finish(217);
    }
}
