import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FieldTest {
    private static void waitForMap(int id) {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas2.viewport.mapId != id && System.currentTimeMillis() < end) {
            GameHost.frames(2);
        }
        assertEquals(id, GameCanvas2.viewport.mapId);
    }

    @Test
    public void newGameStepTalkAndSceneChange() {
        GameHost.startToTitle();
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.OK);
        GameHost.waitMode(7, 20000);
        assertEquals(65, GameCanvas2.viewport.mapId);
        MapActor player = GameCanvas2.npcs[0];
        assertEquals(224, player.posX);
        assertEquals(240, player.posY);

        // two steps up, then the elder blocks the way
        GameHost.press(GameHost.UP, 3);
        assertEquals(208, player.posY);

        // talking to the elder shows his words, then asks a choice; the first answer pays the gift once
        GameHost.pressUntil(GameHost.OK, 11);
        GameHost.press(GameHost.OK);
        long end = System.currentTimeMillis() + 10000;
        while (SceneLoader.scratch[120] != 1 && System.currentTimeMillis() < end) {
            GameHost.press(GameHost.OK);
        }
        assertEquals(1, SceneLoader.scratch[120]);
        assertEquals(200, GameCanvas2.money);

        // the cave tile south of the village leads to the other scene
        GameHost.answer();
        GameHost.press(GameHost.DOWN, 10);
        waitForMap(66);

        // and its exit leads back
        GameHost.waitMode(7, 20000);
        GameHost.press(GameHost.UP, 3);
        waitForMap(65);

        // hidden by the phone, the game pauses; a key resumes it
        GameHost.waitMode(7, 20000);
        GameCanvas.instance.hideNotify();
        assertEquals(9, GameCanvas.screenMode);
        GameHost.pressUntil(GameHost.OK, 7);
        GameHost.waitMode(7, 5000);
    }
}
